/*
 * Lets scripts clear the web view's cache and history, wipe the application's data, and, after a
 * confirmation dialog, wipe data and relaunch the app. WebView calls are posted to the UI thread,
 * since WebView methods must run there. The confirmation dialog also watches key presses for a
 * hidden sequence that opens a local app screen.
 */
package com.prisavo.wae.jsobject.DATA;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.talmefen.tools.DataCleanManager;
import com.prisavo.wae.WaeAbstractJsObject;

public class DataCleaner extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}

	public void cleanCache() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.clearCache(true);
			}
		});
	}

	public void cleanHistory() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.clearHistory();
			}
		});
	}
	public void cleanAllViewsHistory() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Clears every web view held in the activity's views, not only the one this object
				// is bound to.
				for(WebView webview:view.activity.views){
					webview.clearHistory();
				}
			}
		});
	}

	public void cleanAppNow() {
		// Runs on the caller's thread and does not restart the app.
		DataCleanManager.cleanApplicationData(view.activity);
	}

	/**
	 * Holds one "u" per consecutive D-pad up press in the dialog. It keeps its value between
	 * dialogs from the same object until another key or the trigger resets it.
	 */
	String debugHotKeys="";

	public void cleanApp(String title, String yesmsg) {

		AlertDialog.Builder confirmdialog = new AlertDialog.Builder(view.activity);
		confirmdialog.setTitle(title);
		confirmdialog.setMessage(yesmsg);
		confirmdialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				DataCleanManager.cleanApplicationData(view.activity);
				Context context = view.activity.getBaseContext();
				Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				// FLAG_ONE_SHOT lets the pending intent fire once; it relaunches the app's
				// launcher activity.
				PendingIntent restartIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, i, PendingIntent.FLAG_ONE_SHOT);
				//退出程序
				AlarmManager manager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
				// The alarm must be set before System.exit, because the process ends there and
				// only the alarm brings the app back 300 ms later.
				manager.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent); // 300毫秒后重启应用
				System.exit(0);
			}
		});
		confirmdialog.setNegativeButton("No", null);
		confirmdialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent dlgKeyEvent) {
				int action = dlgKeyEvent.getAction();
				if (action == KeyEvent.ACTION_DOWN) {
					if (dlgKeyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
						debugHotKeys += "u";
					} else {
						debugHotKeys = "";
					}
					// Ten D-pad up presses in a row trigger it. For example, nine ups followed by
					// any other key resets the count to zero.
					if (debugHotKeys.contains("uuuuuuuuuu")) {
						Log.d("TvLauncher", "TvLauncher debugHotKeys ... ");
						debugHotKeys = "";
						Intent intent = new Intent();
						intent.setClassName(view.activity,"com.prisavo.wae.localapp.LocalAppActivity");
						view.activity.startActivity(intent);
						dialog.dismiss();
					}
				}
				// Returning false leaves every key to the dialog's normal handling, so the presses
				// still move focus.
				return false;
			}
		});
		AlertDialog alert = confirmdialog.create();
		alert.show();
	}
}
