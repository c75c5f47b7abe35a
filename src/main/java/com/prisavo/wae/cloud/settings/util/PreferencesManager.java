/*
 * Static helpers that read and write int and string values in one private SharedPreferences file,
 * named by defaultName.
 */
package com.prisavo.wae.cloud.settings.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	/**
	 * Public and mutable, so changing it redirects every later read and write to another
	 * preferences file.
	 */
	public static String defaultName = "setting";

	public static SharedPreferences getSharePreference(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
	
	public static void writeInteger(Context context, String key, int value) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		SharedPreferences.Editor editor = preferrence.edit();
		editor.putInt(key, value);
		// commit writes synchronously and blocks the caller until the value is stored.
		editor.commit();
	}
	
	public static int getInteger(Context context, String key, int defvalue) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		// Returns defvalue when the key is absent, and throws ClassCastException if the key holds
		// a non-int value.
		return preferrence.getInt(key, defvalue);
	}
	
	public static void writeString(Context context, String key, String value) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		SharedPreferences.Editor editor = preferrence.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(Context context, String key, String defvalue) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		return preferrence.getString(key, defvalue);
	}
}
