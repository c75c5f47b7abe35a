/*
 * Answers script queries about package integrity, SD card writability, network connectivity and
 * two status strings read from content providers, and also opens the display settings. init builds
 * the helper objects and the Handler that the helper-backed methods use, so it must run before
 * them. getNetState reports asynchronously: a background check, one delayed retry and a 30 second
 * timeout all share the isSendNetState flag, so the first of them to finish sends the netstate
 * message.
 */
package com.prisavo.wae.jsobject.plugins;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.cloud.launcher.tools.NetWorkUtil;
import com.prisavo.wae.cloud.launcher.tools.SystemInitUtil;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class SystemInitExpands extends WaeAbstractJsObject {

	SystemInitUtil siu;
	NetWorkUtil nmu;

	public SystemInitExpands() {

	}

	@Override
	protected void init() {
		siu = new SystemInitUtil(view.activity);
		nmu = new NetWorkUtil(view.activity);
		mHandler = new Handler();
	}

	public String isSystemIntegrity() {
		// The package list comes from the activity's values map under check_package_list and is
		// passed unchanged to the integrity check.
		String packageList = view.activity.values.get("check_package_list");
		String returnstr = siu.isSystemIntegrity(packageList);
		Log.i("SystemInitExpands", "isSystemIntegrity returnstr = " + returnstr);
		return returnstr;
	}

	public boolean checkSdcardWriteable() {
		boolean sdcardEnable = siu.checkSdcardWriteable();
		Log.i("SystemInitExpands", "checkSdcardWriteable sdcardEnable = " + sdcardEnable);
		return sdcardEnable;
	}

	Handler mHandler;
	private boolean isSendNetState;
	private final String key = "netstate";

	/**
	 * Reports through a netstate message, not a return value. Example: if the first check finds no
	 * network, getNetStateRunnable checks again at about 2 s and sends whatever it finds; if
	 * neither has sent by 30 s, the timeout sends false and cancels any pending retry.
	 */
	public void getNetState() {
		// Resetting the flag and re-posting the timeout lets a later call start a fresh round.
		isSendNetState = false;
		mHandler.removeCallbacks(netStateOverTimeRunnable);
		mHandler.postDelayed(netStateOverTimeRunnable, 30 * 1000);
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean state = nmu.getNetState();
				if (!isSendNetState) {
					if (state) {
						Log.i("SystemInitExpands", "getNetState state = " + state);
						mHandler.removeCallbacks(netStateOverTimeRunnable);
						MessageManager.sendMessage(view, objectId, key, state);
						isSendNetState = true;
					} else {
						mHandler.postDelayed(getNetStateRunnable, 2000);
					}
				}
			}
		}).start();
	}

	/**
	 * The retry sends its result whether true or false, so one call makes at most two checks
	 * before the timeout.
	 */
	private Runnable getNetStateRunnable = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean state = nmu.getNetState();
					if (!isSendNetState) {
						mHandler.removeCallbacks(netStateOverTimeRunnable);
						MessageManager.sendMessage(view, objectId, key, state);
						isSendNetState = true;
					}
				}
			}).start();
		}
	};

	private Runnable netStateOverTimeRunnable = new Runnable() {
		@Override
		public void run() {
			Log.i("SystemInitExpands", "getNetState state over will send false");
			mHandler.removeCallbacks(getNetStateRunnable);
			if (!isSendNetState) {
				MessageManager.sendMessage(view, objectId, key, false);
				isSendNetState = true;
			}
		}
	};

	public String getVerfyState() {
		// Returns the first column of the first row from the provider, or the literal string null
		// when the cursor is null or empty.
		String verfyState = "null";
		ContentResolver contentResolver = view.activity.getContentResolver();
		Uri uri = Uri.parse("content://com.talmefen.db.localboss.providers/errorstate");
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		if(cursor != null) {
			try {
				while (cursor.moveToNext()) {
					return cursor.getString(0);
				}
			} finally {
					cursor.close();
			}
		}

		return verfyState;
	}

	public void gotoDisplaySettings() {
		if (Build.VERSION.SDK_INT >= 14) {
			Intent intent = new Intent("com.android.settings.DISPLAY_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			ActivityIntentUtil.startActivity(view.activity, intent);
		} else {
			ActivityIntentUtil.startActivity(view.activity, "com.android.settings",
					"com.android.settings.DisplaySettings");
		}
	}

	public String getZipDownloadState() {
		// Yields -1 when the provider returns no cursor or no rows, or when querying throws;
		// otherwise the first column of the first row.
		String errorMsg = "-1";
		ContentResolver contentResolver = view.activity.getContentResolver();
		Cursor cursor = null;
		try {
			Uri uri = Uri.parse("content://com.talmefen.db.network.providers/downloadstate");
			cursor = contentResolver.query(uri, null, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				errorMsg = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return errorMsg;
	}
}
