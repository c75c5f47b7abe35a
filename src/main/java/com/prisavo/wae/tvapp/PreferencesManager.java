/*
 * Provides static typed get and put helpers over a single private SharedPreferences file named by
 * defaultName. Each call looks the file up again through the given Context. Each write commits at
 * once. getSharePreference can open any named file, but the typed helpers always use defaultName.
 */
package com.prisavo.wae.tvapp;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	/**
	 * Changing this redirects every later read and write to another file; values already stored
	 * remain in the old one.
	 */
	public static String defaultName = "waebo";

	public static SharedPreferences getSharePreference(Context context, String preferenceName) {
		return context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
	}

	public static void writeInteger(Context context, String name, int value) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		SharedPreferences.Editor editor = preferrence.edit();
		editor.putInt(name, value);
		// commit() writes synchronously on the calling thread, unlike apply(), and its boolean
		// result is not checked.
		editor.commit();
	}

	public static int getInteger(Context context, String name, int defvalue) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		// defvalue is returned only when the key is absent; a key stored with another type makes
		// getInt throw ClassCastException.
		return preferrence.getInt(name, defvalue);
	}

	public static long getLong(Context context, String name, long defvalue) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		return preferrence.getLong(name, defvalue);
	}

	public static void writeLong(Context context, String name, long value) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		SharedPreferences.Editor editor = preferrence.edit();
		editor.putLong(name, value);
		editor.commit();
	}

	public static void writeString(Context context, String key, String value) {
		SharedPreferences preferrence = getSharePreference(context, defaultName);
		SharedPreferences.Editor editor = preferrence.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getString(Context context, String name, String defvalue) {
		SharedPreferences preferrence =getSharePreference(context,defaultName);
		return preferrence.getString(name, defvalue);
	}
}
