package com.prisavo.wae.tvapp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.talmefen.ott.v2017.R;
import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.UI.UISettings;
import com.prisavo.wae.pak.WaePackage;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

@SuppressLint("NewApi")
public class TvAppActivity extends WaeActivity {

	/**
	 * Appended after "wae/release/" on the server address to form the package config URL.
	 */
	public static String config_name = "ZIP_CONFIG.xml";

	public String mUrl = "";
	public String mIntentUrl = "";

	WaeWebView web = null;

	public int k = 0;

	public boolean mark = false;
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;

	HttpGet httpRequest;
	HttpResponse httpResponse;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		//check stop
		Intent curIntent = getIntent();
		Bundle bd = curIntent.getExtras();
		if (bd != null) {
			// Null when the intent carries no "url" extra.
			mIntentUrl = bd.getString("url");
			// The literal is the receiver, so a missing "stop" extra compares false instead of
			// throwing.
			if ("force".equalsIgnoreCase(bd.getString("stop"))) {
				// Activity requires super.onCreate even when finishing at once; skipping it throws
				// SuperNotCalledException.
				super.onCreate(savedInstanceState);
				finish();
				return;
			}
		}
		// Set before super.onCreate so the limit is already in place when the base setup runs.
		WaePackage.UPDATE_MAX_TRIES = 4;
		super.onCreate(savedInstanceState);
		WaePackage.downloadFailMsg1 = getString(R.string.downloadfail1);
		WaePackage.downloadFailMsg2 = getString(R.string.downloadfail2);
		WaePackage.downloadFailMsg3 = getString(R.string.downloadfail3);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String value = WaeSettings.s().permissions.get("default");
		value += values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", value);
		WaeSettings.s().permissions.put("default", value);
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;

		if (mIntentUrl != null && (mIntentUrl.indexOf("://") > 0 || mIntentUrl.indexOf("file:") >= 0)) {
			mUrl = mIntentUrl;
		} else {
			String tmpUrl = WaeActivity.getServerAddr(this);
			if (tmpUrl == null || tmpUrl.length() == 0) {
				tmpUrl = InitDefaultDBService.mDefaultServerUrl;
			}
			if (tmpUrl != null)
				tmpUrl = tmpUrl.replaceFirst("^http", "tva");
			else
				tmpUrl = "tva://www.provider.example/";
			
			String ZIP_URL_CONFIG = tmpUrl + "wae/release/" + config_name;
			String ZIP_PAGE = "index.html";

			String hashstr = "#";

			if (WaeSettings.s().forceTvaUpdateInForegrond) {
				hashstr = "##";
			}
			if (mIntentUrl != null && !mIntentUrl.equals("")) {
				mUrl = ZIP_URL_CONFIG + hashstr + mIntentUrl;
			} else {
				mUrl = ZIP_URL_CONFIG + hashstr + ZIP_PAGE;
			}

		}

		web = startWebView(R.layout.main, R.id.main, mUrl);
		// getInt returns 0 for a missing "viewport" extra, which makes setInitialUIMode fall back
		// to the uimode setting.
		setInitialUIMode(bd != null ? bd.getInt("viewport") : 0);
		web.hookJsKey();

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		return;
	}

	/**
	 * A positive argument is used directly as the viewport width. Otherwise uimode chooses: SKIP
	 * returns without setting any scale, AUTO picks 1280 only when the saved resolution is "720",
	 * and UI1080/UI720 pick 1920/1280. It must run after web is assigned.
	 */
	public void setInitialUIMode(int force_viewport_size) {
		int viewportwidth = force_viewport_size;
		if (viewportwidth <= 0) {
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.SKIP)
				return;
			if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.AUTO) {
				String resolution = UISettings.getSavedResolution(this);
				Log.d("UISetting", "UISettings.getSavedResolution " + resolution);
				if (!resolution.equals("720")) {
					viewportwidth = 1920;
				} else {
					viewportwidth = 1280;
				}
			} else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI1080) {
				viewportwidth = 1920;
			} else if (WaeSettings.s().uimode == WaeSettings.FORCE_TV_UI.UI720) {
				viewportwidth = 1280;
			}
		}

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.d("Tvluancher", "launcher tvapp get ui resolution metrics density: " + metrics.density + " densityDpi: " + metrics.densityDpi + " scaledDensity: "
				+ metrics.scaledDensity);
		// E.g. 1280 px wide with a 1920 viewport gives 128000/1920 = 66 by integer division.
		int rate = 100 * metrics.widthPixels / viewportwidth;
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate " + rate + " : " + viewportwidth + " metrics.widthPixels: " + metrics.widthPixels
				+ " metrics.scaledDensity : " + metrics.scaledDensity);
		// int divided by float yields a float that the cast truncates, e.g. 66/1.5 = 44.
		rate = (int) (rate / metrics.scaledDensity);
		Log.d("Tvluancher", "launcher get ui setting resolution scale rate 2 " + rate);
		web.setInitialScale((int) rate);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.d("TVapp", "onNewIntent");
		super.onNewIntent(intent);
		if (intent != null) {
			Bundle bd = intent.getExtras();
			if (bd != null) {
				mIntentUrl = bd.getString("url");

				// Any later intent can also close the activity this way.
				if ("force".equalsIgnoreCase(bd.getString("stop"))) {
					finish();
					return;
				}

				if (mIntentUrl != null && mIntentUrl != "") {
					// Unlike onCreate, only "://" URLs are taken directly here, so a bare "file:"
					// URL goes through the config path. The fragment separator is always a single
					// "#", whatever forceTvaUpdateInForegrond is.
					if (mIntentUrl.indexOf("://") > 0) {
						mUrl = mIntentUrl;
					} else {
						String tmpUrl = WaeActivity.getServerAddr(this);
						if (tmpUrl == null || tmpUrl.length() == 0) {
							tmpUrl = InitDefaultDBService.mDefaultServerUrl;
						}
						if (tmpUrl != null)
							tmpUrl = tmpUrl.replaceFirst("^http", "tva");
						else
							tmpUrl = "tva://www.provider.example/";
						String ZIP_URL_CONFIG = tmpUrl + "wae/release/" + config_name;
						String ZIP_PAGE = "index.html";
						if (mIntentUrl != null && !mIntentUrl.equals("")) {
							mUrl = ZIP_URL_CONFIG + "#" + mIntentUrl;
						} else {
							mUrl = ZIP_URL_CONFIG + "#" + ZIP_PAGE;
						}
					}
					Log.d("TAG", "onNewIntent mUrl>>>" + mUrl);
					// Clearing the back/forward list first keeps Back from returning to pages of
					// the previously loaded URL.
					web.clearHistory();
					web.loadUrl(mUrl);

				}
			}
		}
	}

	@Override
	protected void onResume() {
		Log.d("TVapp", "onResume");
		super.onResume();
	}

	public void checkInter() {
		Toast toast = Toast.makeText(this, "Starting check network...", Toast.LENGTH_LONG);
		toast.show();
		// Shows a long toast and raises mark; no network check happens in this method itself.
		mark = true;
	}

	/**
	 * OK dismisses and finishes the activity; Cancel only dismisses the dialog.
	 */
	public void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exit?");
		builder.setTitle("Message");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	protected void onPause() {
		Log.i("TVAPP", "onPause()");
		// Unlike the player activities, pausing does not finish this one, so it stays alive in the
		// background.
		super.onPause();
	}
}
