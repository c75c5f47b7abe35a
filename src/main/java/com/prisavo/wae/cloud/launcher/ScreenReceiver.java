/*
 * Reacts to screen-on and screen-off broadcasts by bringing a registered activity to the front and
 * notifying a registered WebView's page. Callers register the activity and WebView through the
 * setters before the broadcasts arrive; a null reference only skips that step. On screen off the
 * page hook runs and then WebView timers pause. On screen on the timers resume first and then the
 * page hook runs.
 */
package com.prisavo.wae.cloud.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebView;

@SuppressLint("NewApi")
public class ScreenReceiver extends BroadcastReceiver {

	/**
	 * Refreshed on every onReceive and used by the screen handlers to reach the application
	 * context; it stays null until the first broadcast.
	 */
	Context context = null;
	Activity mainActivity = null;
	WebView mainWebview = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("Wae", "ScreenReceiver onReceive ...." + intent);
		this.context = context;
		// Any action other than screen on or screen off is only logged and otherwise ignored.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			 onScreenOn();
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			onScreenOff();
		}

	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public void setMainActivity(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}
	
	
	public void setMainWebview(WebView v) {
		this.mainWebview = v;
	}

	private void onScreenOff() {
		Log.d("Wae", "ScreenReceiver onScreenOff ....");
		if (this.mainActivity != null) {
			Log.d("Wae", "ScreenReceiver onScreenOff try bring to top...." + mainActivity.getClass());
			// The intent targets the registered activity's own class. NEW_TASK is required because
			// it is started from the application context rather than from an activity, and
			// REORDER_TO_FRONT brings an existing instance forward.
			Intent intent = new Intent(context.getApplicationContext(), mainActivity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.getApplicationContext().startActivity(intent);
			
		}
		
		if (this.mainWebview != null) {
			Log.d("Wae", "ScreenReceiver onScreenOff try run script on webview...." + mainWebview +" : " + mainWebview.getUrl());
			// The page hook is dispatched before pauseTimers, while its timers are still running.
			mainWebview.evaluateJavascript("wae.onScreenOff();", null);
			mainWebview.pauseTimers();
			
		}
	}

	private void onScreenOn() {
		Log.d("Wae", "ScreenReceiver onScreenOn ....");
		if (this.mainActivity != null) {
			Log.d("Wae", "ScreenReceiver onScreenOn try bring to top...." + mainActivity.getClass());
			Intent intent = new Intent(context.getApplicationContext(), mainActivity.getClass());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.getApplicationContext().startActivity(intent);
		}
		
		if (this.mainWebview != null) {
			Log.d("Wae", "ScreenReceiver onScreenOn try run script on webview...." + mainWebview +" : " + mainWebview.getUrl());
			// Timers resume before the page hook runs, the reverse of the order in onScreenOff, so
			// the page can use timers straight away.
			mainWebview.resumeTimers();
			mainWebview.evaluateJavascript("wae.onScreenOn();", null);
		} 
	}
}
