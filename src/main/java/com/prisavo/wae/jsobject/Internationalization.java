package com.prisavo.wae.jsobject;

/**
 * Texts of the engine's own prompts. The application ships no translations of them, so each
 * prompt is given in the default that its caller names.
 */
public class Internationalization {

	public static String get(String key, String def) {
		return def;
	}
}
