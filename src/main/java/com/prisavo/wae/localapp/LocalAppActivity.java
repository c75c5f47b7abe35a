package com.prisavo.wae.localapp;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.io.IOException;

public class LocalAppActivity extends WaeActivity {

	private static final String TAG = "TalmefenLocalApps";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// This runs before super.onCreate; if the asset cannot be opened, the stack trace is
			// printed and startup continues without it.
			initConfig(getAssets().open("config.xml"));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String value = WaeSettings.s().permissions.get("default");
		value += values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", value);
		WaeSettings.s().permissions.put("default", value);
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;
		
		String indexUrl = "index.html";
		String url = getString(R.string.localapp_url);

		WaeWebView web = startWebView(R.layout.main, R.id.main, url + indexUrl);
		web.getSettings().setUseWideViewPort(false);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// scale the page, which is laid out for a 1280 px wide screen
		int scaleRate = (int) metrics.widthPixels * 100 / 1280;
		// The cast applies to widthPixels alone and the division is integer, e.g. 1920 px wide
		// gives 1920*100/1280 = 150, so the page opens at 150%.
		web.setInitialScale(scaleRate);
		web.hookJsKey();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on every pause means that coming back always runs onCreate again.
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

}
