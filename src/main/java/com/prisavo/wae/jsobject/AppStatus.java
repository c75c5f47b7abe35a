/*
 * Lets scripts query and end the launcher's loading screen, wait for the load to finish, and
 * detect the first load after boot. The loading methods act only when the hosting activity is a
 * TvLauncherActivity, using its hasClosedWelcome flag, showWeb and external_loaded_runnable. Under
 * any other activity isLoading returns false, hideLoading does nothing and waitLoad sends "Fail".
 */
package com.prisavo.wae.jsobject;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class AppStatus extends WaeAbstractJsObject {


	@Override
	protected void init() {
	}
	
	public  boolean isLoading()
	{
		if (view.activity instanceof TvLauncherActivity) {
			TvLauncherActivity a=(TvLauncherActivity)view.activity;
			return !a.hasClosedWelcome;
		}
		return false;
		
	}
	
	public  void hideLoading()
	{

		if (view.activity instanceof TvLauncherActivity) {
			TvLauncherActivity a=(TvLauncherActivity)view.activity;
			a.showWeb();
		}
		
		
	}	
	

	public  void setLoadingImage(String path)
	{
		
	}
	

	public  void setLoadingVideo(String path)
	{
		
	}

	/**
	 * When the welcome screen is already closed, "Load" is sent at once and the runnable is still
	 * installed, so running it later sends "Load" a second time. Each call replaces the runnable
	 * set by an earlier one.
	 */
	public  void waitLoad()
	{
		if (view.activity instanceof TvLauncherActivity) {
			TvLauncherActivity a=(TvLauncherActivity)view.activity;
			if(a.hasClosedWelcome)
			{
				MessageManager.sendMessage(view, objectId, "Load", "");
			}
			Runnable r=new Runnable() {
				@Override
				public void run() {
					MessageManager.sendMessage(view, objectId, "Load", "");					
				}
			};
			a.external_loaded_runnable=r;
		}
		else {
			MessageManager.sendMessage(view, objectId, "Fail", "");
		}
		
	}
	
	/**
	 * Stores the current uptime on every call, so within one boot only the first call returns
	 * true. For example, a stored 500000 ms against a current 20000 ms gives true. A stored 0, as
	 * on the very first run, also gives true.
	 */
	public boolean isFirstLoadAfterBoot()
	{
		long uptime=SystemClock.elapsedRealtime();
		SharedPreferences sp=view.activity.getSharedPreferences("AppStatus", 0);
		long  lastUptime=sp.getLong("lastUptime", 0);
		SharedPreferences.Editor edit = sp.edit();
		edit.putLong("lastUptime", uptime);
		edit.commit();
		// an uptime lower than the stored one means the device has rebooted
		if(lastUptime==0 ||lastUptime>uptime)
		{

			return true;
		}
		return false;
	}
	

}
