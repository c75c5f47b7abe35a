package com.prisavo.wae.jsobject;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.DownloadService;

public class StreamDownloader extends WaeAbstractJsObject {

	/**
	 * Seeded from the clock and incremented per call. Each delay() thus gets its own
	 * PendingIntent, and FLAG_UPDATE_CURRENT does not replace an earlier pending download.
	 */
	private static final AtomicInteger nextRequestCode = new AtomicInteger(
			(int) System.currentTimeMillis());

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

		PendingIntent pi = PendingIntent.getService(view.activity,
				nextRequestCode.getAndIncrement(),
				intentService, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) view.activity
				.getSystemService(Context.ALARM_SERVICE);
		// delaySec * 1000 is int arithmetic, so 60 gives 60000 ms. Values above 2147483 overflow.
		// RTC_WAKEUP wakes the device when the alarm fires.
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delaySec
				* 1000, pi);
	}

	public int rate(String path) {
		// Always 0, whatever the path.
		return 0;
	}
}
