package com.prisavo.wae.jsobject.WAE;

import android.content.SharedPreferences;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.pak.WaePackage;

public class AppPackage extends WaeSingletonJsObject {
	@Override
	protected void init() {
	}
	public AppPackage() {
	}

	public int count() {
		return 0;
	}
	public String getAppAt(int idx) {
		return "";
	}

	public void setHome(String url) {
		// Stored in the private preferences file "TVA_APP_CONF" under key "APPHOME"; commit writes
		// it synchronously.
		SharedPreferences settings = view.activity.getSharedPreferences("TVA_APP_CONF", 0);
		settings.edit().putString("APPHOME", url).commit();
	}
	public int getUpdateTime() {
		return WaePackage.getUpdateTime();
	}
	public int getIdleTime() {
		return WaePackage.getIdleTime();
	}
	
	public String getUpdateError() {
		return WaePackage.errorMessage;
	}
	public String getUpdateUrl() {
		return WaePackage.lastUrl;
	}
	public int  getUpdateRate() {
		return WaePackage.update_rate;
	}
	public void checkUpdate(final String url) {
		Runnable r = new Runnable() {
			
			public void run() {
				String tpath = "";
				String turl = url;
				int sep = url.indexOf('#');
				if (sep > 0)
				{
					turl = url.substring(0, sep);
					tpath = url.substring(sep+1);
					if (tpath != null && tpath.startsWith("#")) {
						tpath = tpath.substring(1);
					}
				}
				turl = turl.replace("tva://", "http://").replace("tvas://", "https://");
				WaePackage pak = new WaePackage(view.activity, turl, url);
				// needUpdate runs inside the Runnable handed to WaeApplication.execute, and its
				// boolean reaches script as the single argument of a CheckUpdate event.
				boolean res = pak.needUpdate();
				MessageManager.sendMessage(view, objectId, "CheckUpdate", res);
			}
		};
		WaeApplication.execute(r);
	}
	public void updataOnBG(String url)
	{
		String tpath = "";
		String turl = url;
		int sep = url.indexOf('#');
		if (sep > 0)
		{
			turl = url.substring(0, sep);
			tpath = url.substring(sep+1);
			if (tpath != null && tpath.startsWith("#")) {
				tpath = tpath.substring(1);
			}
		}
		turl = turl.replace("tva://", "http://").replace("tvas://", "https://");
		WaePackage pak = new WaePackage(view.activity, turl, url);
		pak.updateOnBg(view.activity.uiHandler, view.updateOverRunnable);
	}
}
