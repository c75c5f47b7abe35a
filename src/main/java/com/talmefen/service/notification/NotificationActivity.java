/*
 * Shows the settings screen built from the settings XML resource and, on creation, starts
 * NotificationService when its static isRunning flag is false. The static getters read integer
 * settings from the default shared preferences. On the first read they also write the default into
 * the store, so later reads and the preference screen find the key present.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class NotificationActivity extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		//当Service没有运行的时候->启动服务
		if (!NotificationService.isRunning) {
			Log.d("TAG", "NotificationService");
			Intent intent = new Intent();
			intent.setClass(this, NotificationService.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startService(intent);
		}
	}

	public static int getFetchCycle(Context context)
	{
		return getInteger(context, "fetch_cycle", 5*60);//NOTE 缺省5分钟采集一次
	}
	public static int getNoticeInterval(Context context)
	{
		return getInteger(context, "notice_interval", 5*60);//NOTE 滚动、插播的时间间隔 - 缺省5分钟
	}
	public static int getNoticeDuration(Context context)
	{
		return getInteger(context, "notice_duration", 10);//NOTE 滚动持续、插播显示的时间长度 -缺省10秒
	}
	
	/**
	 * Same read-or-seed pattern as getInteger, for boolean keys; returns false without seeding
	 * when no preferences object is available.
	 */
	private static boolean getBoolean(Context context, String key, boolean def)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean bRet = false;
        if (null != sp) {
            if (!sp.contains(key)) {
                Log.v("Settings", "Default Value");
                SharedPreferences.Editor sped = sp.edit();
                sped.putBoolean(key, def);
                sped.commit();
            }

            bRet = sp.getBoolean(key, def);
        }

        return bRet;
    }
     
	private static int getInteger(Context context, String key, int def)
	{
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
	    // Stays 0 if no preferences object is returned, so callers get 0 rather than the default
	    // in that case.
	    int bRet = 0;
	    if (null != sp) {
	        // commit writes synchronously, so the seeded value is stored before getInt runs; e.g.
	        // the first getFetchCycle call stores 300 under fetch_cycle and returns it.
	        if (!sp.contains(key)) {
	            Log.v("Settings", "Default Value");
	            SharedPreferences.Editor sped = sp.edit();
	            sped.putInt(key, def);
	            sped.commit();
	        }

	        // The key must hold an int; a value stored under it with another type makes getInt
	        // throw ClassCastException.
	        bRet = sp.getInt(key, def);
	    }

	    return bRet;
	}
}
