/*
 * Holds process-wide configuration in one lazily created instance reached through s(). The first
 * s() call fills in defaults: below API 19 it turns off useNewEvalFeature, it reads wae_init.js
 * from the classpath into preloadScripts under "_js_pageinit", sets the default permission strings
 * and then calls load(). WaeJsObjectHelper adds per-object scripts to the same preloadScripts map.
 * The class also resolves the TVA home directory from a TVA_HOME_TYPE and provides a
 * JavaScript-style encodeURIComponent.
 */
package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.prisavo.tools.file.FileOperateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

public class WaeSettings implements Parcelable {

    public enum BackAction {
        DO_NOTHING, RETAIN_SOLE_WEBVIEW, SKIP, EXIT, EXIT_LAST, CONFIRM, EXIT_DBBACK_LAST
    }

    public enum LOADMODE {
        SYNC, FAST, AUTO
    }

    public enum FORCE_TV_UI {
        SKIP, AUTO, UI1080, UI720
    }

    public enum ActionForSystemBar {
        FORCE_HIDE, AUTO_HIDE, SKIP
    }

    public enum TVA_LICENSE_TYPE {
        INIT_ONLY, EACH_TIME_BYDEV, EACH_TIME_BYSERVER
    }

    public enum ResReleaseAction {
        NONE, CLEARALL
    }

    public enum TVA_HOME_TYPE {
        INTERNAL, EXTERNAL, AUTO, FORCE_SDCARD
    }

    public int minKeyRepeatMS = 0;
    public boolean force_Reset_Font = true;
    public boolean isDebugMode = false;
    public TVA_LICENSE_TYPE tvLicenseType = TVA_LICENSE_TYPE.INIT_ONLY;
    public boolean Use_Padding_Compatiable_TVSize = false;
    public int Use_Padding_Compatiable_TVSize_PaddingX = 0;
    public int Use_Padding_Compatiable_TVSize_PaddingY = 0;
    public boolean Dialog_Enable_Go = false; // 弹出单输入框页面，是否开启go功能
    public boolean Dialog_Enable_Search = true; // 弹出单输入框页面，是否开启search功能

    /**
     * Static, so getTVAHOME creates the FORCE_SDCARD directory only on its first FORCE_SDCARD call
     * in the process.
     */
    public static boolean tvaHomeSdcardInitialized = false;
    private TVA_HOME_TYPE tvaHomeType = TVA_HOME_TYPE.INTERNAL;

    public boolean forceHandleKeyEvent = false;

    public static int defaultBackgroundColor = 0;
    public ActionForSystemBar actionForSystemBar = ActionForSystemBar.SKIP;

    public LOADMODE loadmode = LOADMODE.AUTO;
    public FORCE_TV_UI uimode = FORCE_TV_UI.UI1080;
    public boolean useLocalImageCache = true; // if true then use localImageCachePath as image root when ctor Image object

    public boolean isDialogAllowCancel = false; // confirm& alert dialog will call ok when back key clicked

    public BackAction backAction = BackAction.CONFIRM;
    public boolean forceTvaUpdateInForegrond = true; // force upgrading in foreground
    public boolean hideTvaUpdateProgress = false;

    public boolean enableExtraMediaTracker = false;

    /**
     * Static, and loadDefaultValues sets it to false on API levels below 19.
     */
    public static boolean useNewEvalFeature = true;

    public ResReleaseAction resReleaseAction = ResReleaseAction.NONE;

    public boolean needPlayKeySound = false;

    public boolean btnEnterToOK = true; // in tva ui , when user click "Enter" key , simulate click OK button
    public boolean btnDelToBack = true; // in tva ui , when user click "Del"(Back) key , simulate click Back button

    public String alertTitle = null;
    public String confirmTitle = null;
    public String promptTitle = null;

    public int maxObjectsInPage = 200;
    public int maxViewCount = 5;

    public boolean loadJsOnLoading = true;

    /**
     * Filled by loadDefaultValues. Each value lists object names separated by colons, with a colon
     * at both ends.
     */
    public HashMap<String, String> permissions = new HashMap<String, String>();
    public HashMap<String, String> preloadScripts = new HashMap<String, String>(); // script name => script

    int maxCacheSize = 16 * 1024 * 1024; // web cache size : 16M ;
    int maxDbSize = 4 * 1024 * 1024; // web db size : 4M
    public String localImageCacheRoot = null;

    Runnable tvaPathErrorRunnable = null;
    String tvaPathErrorUrl = null;
    /**
     * Created on the first s() call and returned by every later call.
     */
    private static WaeSettings _s = null;

    /**
     * Private, so instances come only from s(), which also loads the defaults.
     */
    private WaeSettings() {

    }

    public void setDebugMode(boolean f) {
        this.isDebugMode = f;
    }

    /**
     * Stores the type before resolving the path so that getTVAHOME uses it; returns whatever
     * FileOperateUtil.safeSetRootPath returns.
     */
    public boolean initTVAHomePath(Context context, TVA_HOME_TYPE nType) {
        tvaHomeType = nType;
        String tvaRootPath = getTVAHOME(context);
        boolean r = FileOperateUtil.safeSetRootPath(tvaRootPath);
        WaeApplication.log("FileOperateUtil.safeSetRootPath return " + r + " : " + FileOperateUtil.getFileOperateUtil(context).getRootCachePath());
        return r;
    }

    public TVA_HOME_TYPE getHomeType() {
        return tvaHomeType;
    }

    /**
     * Resolves the home directory from tvaHomeType. FORCE_SDCARD gives /sdcard/tva/<package> and
     * EXTERNAL gives the app's external cache dir. AUTO gives the external cache dir when storage
     * is mounted or not removable, otherwise the internal cache dir. INTERNAL falls back to
     * /data/data/<package>, as do EXTERNAL and AUTO when no external cache dir is available.
     */
    @SuppressLint("NewApi")
    public String getTVAHOME(Context context) {
        // External app cache dir:
        // API 8 :context.getExternalCacheDir() => <sdcard>/Android/data/<package_name>/cache/

        if (this.tvaHomeType == TVA_HOME_TYPE.FORCE_SDCARD) {
            String path = String.format("/sdcard/tva/%1$s", context.getPackageName());
            if (!tvaHomeSdcardInitialized) {
                File f = new File(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
                tvaHomeSdcardInitialized = true;
            }
            return path;
        }

        if (this.tvaHomeType == TVA_HOME_TYPE.EXTERNAL) {
            File extCacheDir = context.getExternalCacheDir();
            if (extCacheDir != null)
                return extCacheDir.getPath();
        }

        if (this.tvaHomeType == TVA_HOME_TYPE.AUTO) {
            String cachePath = null;
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                    || !Environment.isExternalStorageRemovable()) {
                if (context.getExternalCacheDir() != null)
                    cachePath = context.getExternalCacheDir().getPath();
            } else {
                cachePath = context.getCacheDir().getPath();
            }
            if (cachePath != null) {
                return cachePath;
            }
        }
        String tvaRootPath = String.format("/data/data/%1$s", context.getPackageName());
        return tvaRootPath;
    }

    public void setTvaPathErrorRunnable(Runnable r) {
        tvaPathErrorRunnable = r;
    }

    public void setTvaPathErrorUrl(String u) {
        tvaPathErrorUrl = u;
    }

    private void loadDefaultValues() {

        if (android.os.Build.VERSION.SDK_INT < 19)
            useNewEvalFeature = false;

        InputStream in;
        String initJs = "" ;
        try {
        	// Builds /com/prisavo/wae/wae_init.js from the package name by turning its dots into
        	// slashes.
        	String resPath = "/"+WaeSettings.class.getPackage().getName();
        	String jsPath = resPath.replace(".", "/")+"/wae_init.js" ;  
            in = this.getClass().getResourceAsStream(jsPath);

            if (in != null) {  
            	InputStreamReader inputReader = new InputStreamReader(in);
                BufferedReader bufReader = new BufferedReader(inputReader);
                String line = "";
                while ((line = bufReader.readLine()) != null) {
                    initJs += line + "\n";
                }
                // Logs only when the resource exists but yields no text.
                if (initJs == null || initJs.length() == 0) {
                    Log.e("wae", "-------read wae_init.js cause Error------->" + initJs);
                }
            }
        } catch (Exception e) { 
        }
        
        // Stored even when empty or only partly read, because the exceptions above are ignored.
        this.preloadScripts.put("_js_pageinit", initJs) ;
        
        this.permissions.put("default", ":WAE.Permission:WAE.Window:");
        this.permissions.put("file://", ":WAE.Permission:WAE.Window:");

        // Called last, after every default has been set.
        this.load();
    }

    public void save() {
    }

    public void load() {
    }

    public static WaeSettings s() {
        if (_s == null) {
            _s = new WaeSettings();
            _s.loadDefaultValues();
        }
        return _s;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<WaeSettings> CREATOR = new Parcelable.Creator<WaeSettings>() {
        public WaeSettings createFromParcel(Parcel in) {
            return null;
        }

        public WaeSettings[] newArray(int size) {
            return null;
        }
    };

    // /< 实现类似JavaScript的功能
    public static String encodeURIComponent(String s) {
        String result;
        // URLEncoder does form encoding, so spaces become '+'. The replacements turn '+' into %20
        // and restore ! ' ( ) ~, as JavaScript's encodeURIComponent leaves them. Example: "a b!"
        // encodes to a+b%21, then becomes a%20b!. A literal '+' in the input is already %2B, so it
        // is kept. null gives null.
        try {
            result = s == null ? null : URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~").replaceAll("\"", "\\\"");

        } catch (UnsupportedEncodingException e) {
            // The single-argument encode uses the platform default charset.
            result = URLEncoder.encode(s).replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~")
                    .replaceAll("\"", "\\\"");
        }
        return result;
    }

    private String mUserAgent = null;

    public void setWebViewUserAgent(String userAgentStr) {
        mUserAgent = userAgentStr;
    }

    public String getWebViewUserAgent() {
        return mUserAgent;
    }

}
