/*
 * Web-based app store screen. It loads the asset config, adds configured permissions, and picks
 * the market URL, or a local debug path in debug mode. It then joins that URL with a page path
 * taken from the intent's "url" extra and loads the result into the WebView. The activity finishes
 * whenever it stops, the menu key triggers a zip data update, and each resume passes control to
 * the download manager's install resume.
 */
package com.prisavo.wae.cloud.market;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.cloud.launcher.TvLauncherActivity;
import com.prisavo.wae.cloud.market.core.AppDownloadManager;
import com.prisavo.wae.pak.WaePackage;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import java.io.IOException;

public class TvAppStoreActivity extends WaeActivity {

    private static final String TAG = "TalmefenMarket";
    AppDownloadManager adm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The config is loaded before super.onCreate; an IOException is only printed and
            // start-up continues.
            initConfig(this.getAssets().open("config.xml"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //update permission settings
        String permissionList = WaeSettings.s().permissions.get("default");
        String permissions = values.get("PERMISSIONS_CONFIG");
        WaeSettings.s().permissions.put("file://", permissionList + permissions);
        WaeSettings.s().permissions.put("default", permissionList + permissions);
        WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;

        String url = null;
        String path = null;
        url = this.getString(R.string.market_url);
        boolean isdebug = TvLauncherActivity.checkDebug(this);
        if (isdebug) {
            url = "file://" + WaePackage.debug_root_path + "/market/";
            WaeWebChromeClient.isOutputConsoleMessage = true;
        }

        Intent curIntent = getIntent();
        Bundle bundle = curIntent.getExtras();
        if (bundle != null) {
            path = bundle.getString("url");
        }
        // With no extra, or an empty one, the page defaults to "app.html".
        if (path == null || "".equals(path)) {
            path = "app.html";
        }
        // Strips every leading slash so the path joins cleanly onto a base ending in "/", for
        // example "//list.html" becomes "list.html".
        while (path != null && path.startsWith("/")) {
            path = path.replaceFirst("/", "");
        }

        Log.v("WAE", "load-->" + url + path);
        WaeWebView web = startWebView(R.layout.main, R.id.main, url + path);
        web.hookJsKey();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing on stop means the store is never kept in the background; coming back to it
        // goes through onCreate again.
        finish();
    }

    @Override
    protected void onDestroy() {
        Log.v(TAG, "OnDestroy");
        super.onDestroy();
    }

    // The menu key triggers a zip data update instead of the default handling
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean checkFlag = true;
        // The menu key runs updateZipData and returns false without calling super; every other key
        // goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            checkFlag = false;
            updateZipData();
        }
        if (checkFlag) {
            return super.onKeyDown(keyCode, event);
        } else {
            return false;
        }
    }

    @Override
    protected void onResume() {
        // The download manager is looked up only while adm is null. It is kept only when the
        // plugin adapter exists and supplies an AppDownloadManager; otherwise the lookup is tried
        // again on the next resume.
        if (adm == null) {
            MarketPluginAdapter adpt = MarketPluginAdapter.getInstance();
            if (adpt != null) {
                com.prisavo.wae.utils.Market.IAppDownloadManager download = adpt.getAppDownloadManager();
                if (download instanceof AppDownloadManager) {
                    adm = (AppDownloadManager) download;
                }
            }
        }

        if (adm != null) {
            // onInstallResume runs before super.onResume.
            adm.onInstallResume();
        }
        super.onResume();
    }
}
