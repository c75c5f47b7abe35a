package com.prisavo.wae.cloud.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.db.InitDefaultDBService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;

import java.io.IOException;
import java.io.InputStream;

/**
 * Main Activity class of the Application
 * 
 */
public class StartActivity extends WaeActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A config read failure is only printed; creation carries on without it.
		try {
			InputStream is = getAssets().open("config.xml");
			initConfig(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		super.onCreate(savedInstanceState);
		
		// 去掉Activity上面的标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		startService();
		
		String permissionList = WaeSettings.s().permissions.get("default");
		String permissions = values.get("PERMISSIONS_CONFIG");
		WaeSettings.s().permissions.put("file://", permissionList + permissions);
		WaeSettings.s().permissions.put("default", permissionList + permissions);
		
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;
		
		String baseUrl = "file:///android_asset/html/settings/index.html";
		startWebView(R.layout.main, R.id.main, baseUrl);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}



	
	/**
	 * Own no-argument helper that passes this app's package name to InitDefaultDBService through
	 * the PACKAGE_NAME extra.
	 */
	void startService(){
		Intent intent = new Intent(this,InitDefaultDBService.class);
		intent.putExtra("PACKAGE_NAME", "com.prisavo.wae.cloud.settings");
		startService(intent);
	}
}
