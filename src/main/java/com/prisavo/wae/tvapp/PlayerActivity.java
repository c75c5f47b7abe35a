package com.prisavo.wae.tvapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;

@SuppressLint("NewApi")
public class PlayerActivity extends WaeActivity {

	public String mUrl = "";
	public static String default_pkgurl = "tva://media.provider.example/wae3/player/vodplayer.xml";

	WaeWebView web = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so it is already set during the base setup.
		WaeActivity.dbMode = 2;
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		String value = WaeSettings.s().permissions.get("default");
		value += values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", value);
		WaeSettings.s().permissions.put("default", value);
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;

		TvLauncherActivity.checkDebug(this);
		mUrl = default_pkgurl;
		
		web = startWebView(R.layout.main, R.id.main, mUrl);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Integer division comes first, e.g. 1920 px at scaledDensity 2 gives 100, then 100/2 =
		// 50.
		int scaleRate = (int) (100 * metrics.widthPixels / 1920 / metrics.scaledDensity);
		web.setInitialScale(scaleRate);

		web.hookJsKey();

		return;
	}
}
