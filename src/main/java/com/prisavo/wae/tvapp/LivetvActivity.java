package com.prisavo.wae.tvapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

@SuppressLint("NewApi")
public class LivetvActivity extends WaeActivity {

	public String mUrl = "";
	public static String default_pkgurl = "tva://media.provider.example/wae3/player/livetvplayer.xml";

	WaeWebView web = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// This static is assigned before super.onCreate, so it is already in place while the base
		// setup runs.
		WaeActivity.dbMode = 2;
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String value = WaeSettings.s().permissions.get("default");
		value += values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", value);
		WaeSettings.s().permissions.put("default", value);
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;

		boolean isdebug = TvLauncherActivity.checkDebug(this);
		mUrl = default_pkgurl;
		if (isdebug) {
			WaeWebChromeClient.isOutputConsoleMessage = true;
		}

		web = startWebView(R.layout.main, R.id.main, mUrl);

		web.getSettings().setUseWideViewPort(false);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// 100*width/1920 is integer division before the float divide, e.g. 1280 px at
		// scaledDensity 1.5 gives 128000/1920 = 66, then 66/1.5 = 44.
		int scaleRate = (int) (100 * metrics.widthPixels / 1920 / metrics.scaledDensity);
		web.setInitialScale(scaleRate);

		web.hookJsKey();

		// Sets ALT_FOCUSABLE_IM, which changes how the window interacts with the on-screen
		// keyboard.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

		return;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		Log.i("TVAPP", "onPause()");
		super.onPause();
		// Any pause ends the activity, so returning to it always starts the player afresh.
		finish();
	}

	/**
	 * Builds the absolute resource path "/com/prisavo/wae/tvapp/peerconfig.ini" from the package
	 * name and returns its whole text, or "" if reading fails.
	 */
	public static String readP2Pconfig() {
		String tmp = LivetvActivity.class.getPackage().getName();
		tmp = "/" + tmp;
		tmp = tmp.replace(".", "/");
		String config_name = "peerconfig.ini";
		tmp = tmp + "/" + config_name;
		InputStream istr = LivetvActivity.class.getResourceAsStream(tmp);
		String rtn = "";
		try {
			// IOUtils.toString(InputStream) decodes with the platform default charset.
			rtn = IOUtils.toString(istr);
		} catch (IOException e) {
		} finally {
			try {
				istr.close();
			} catch (IOException e) {
			}
		}
		return rtn;
	}
}
