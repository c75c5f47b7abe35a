package com.prisavo.wae.jsobject;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.DownloadService;

public class StreamDownloader extends WaeAbstractJsObject {

	@Override
	protected void init() {
		
	}

	public void start(String url, String path, int duration) {	
		Intent intentService = new Intent(view.activity, DownloadService.class);
		intentService.putExtra("url", url);
		intentService.putExtra("path", path);
		intentService.putExtra("duration", duration);
		view.activity.startService(intentService);
	}

	public void delay(String url, String path, int duration, int delaySec) {
		Intent intentService = new Intent(view.activity, DownloadService.class);
		intentService.putExtra("url", url);
		intentService.putExtra("path", path);
		intentService.putExtra("duration", duration);

		PendingIntent pi = PendingIntent.getService(view.activity, 2,
				intentService, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) view.activity
				.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySec
				* 1000, pi);
	}

	public int rate(String path) {
		return 0;
	}
}
