/*
 * Static helpers that read and write int, long and string values in one private SharedPreferences
 * file named by defaultName. The file is opened on every call.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {
	public static String defaultName="waebo";
	/**
	 * MODE_PRIVATE limits the file to this app's user id.
	 */
	public static SharedPreferences getSharePreference(Context context,String name){
        return context.getSharedPreferences(
                name, Context.MODE_PRIVATE);
    }
    public static void writeInteger(Context context, String key, int value){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor = preferrence.edit();
        editor.putInt(key, value);
        // commit writes to disk synchronously on the calling thread, and its success flag is
        // ignored here.
        editor.commit();
    }

    public static int getInteger(Context context,String key,int defvalue ){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        // defvalue is returned when the key is absent. A key stored with another type makes the
        // read throw ClassCastException.
        return preferrence.getInt(key,defvalue);
    }

    public static long getLong(Context context,String key,long defvalue ){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        return preferrence.getLong(key,defvalue);
    }

    public static void writeLong(Context context, String key,long value){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor = preferrence.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public static void writeString(Context context, String key, String value){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        SharedPreferences.Editor editor = preferrence.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public static  String getString(Context context,String key,String defvalue){
        SharedPreferences preferrence = getSharePreference(context,defaultName);
        return preferrence.getString(key,defvalue);
    }
}
