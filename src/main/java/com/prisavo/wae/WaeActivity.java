/*
 * Hosts one or more WaeWebView pages in an ActivityGroup and sits between platform input, the page
 * views and the page scripts. onCreate prepares abs_layout and optional 16:9 padding; a
 * startWebView overload then picks the container waelayout, pushes a new view onto the front of
 * views, makes it topView through showView and loads a URL. Keys pass through a repeat throttle,
 * hotkeys, HoldKeyView, topView, normal dispatch and finally the front of views, while touch,
 * gesture and wheel input can be redirected to JTouchEvent objects. Lifecycle callbacks call
 * wae.onPause or wae.onResume in every page, and onBackPressed walks history, closes extra pages
 * or exits according to WaeSettings.backAction. Overlay views are added to the root FrameLayout
 * through show, hide and remove, which keep per-view show counts.
 */
package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityGroup;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.tools.res.StringUtils;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.app.IOccurDoubleEventListener;
import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.JTouchEvent;
import com.prisavo.wae.jsobject.UI.WaePopupWebView;
import com.prisavo.wae.jsobject.WAE.ActivityListener;
import com.prisavo.wae.uiAcceleration.IRender;
import com.prisavo.wae.uiAcceleration.RenderService;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Set;

/**
 * ActivityGroup subclass whose fields views, topView and waelayout are shared by the lifecycle,
 * input and navigation methods below.
 */
@SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" })
public class WaeActivity extends ActivityGroup {
    /*
     * 设置持久化模式：
     * DBMODE_DAO: 完全用旧的方法，即无论server
     * addr是否在sp中有持久化， 都不使用缺省值
     * DBMODE_PERF_FIRST: 优先使用缺省值，如果sp中没有数据，
     * 则再会使用老的DAO保存的serveraddr
     * DBMODE_PERF_ONLY： 仅仅使用外部配置文件提供的serveraddr
     * 
     * 缺省值为： DBMODE_PERF_ONLY，即仅使用外部配置
     */
    public static final int DBMODE_DAO = 0;
    public static final int DBMODE_PERF_FIRST = 1;
    public static final int DBMODE_PERF_ONLY = 2;
    // Static and read on every getServerAddr call, so changing it affects all later lookups in the
    // process; a value other than the three constants takes the same path as DBMODE_DAO.
    public static int dbMode = DBMODE_PERF_ONLY;

    // Script text that checkJsUpdate evaluates in topView; it appends an async script element to
    // the page body, so it runs inside whatever page topView holds at that moment.
    public static String update_jscode = "var s=document.createElement('script'); s.type='text/javascript';s.async = 'async'; s.src='https://update.provider.example/check_update.js'; document.body.appendChild(s)";
    // Pages owned by this activity. startWebView overloads add at the front and
    // startWebViewInFlipper appends, and the first element is treated as the current main page by
    // dispatchKeyEvent, onKeyDown and onBackPressed; onDestroy destroys every entry and empties
    // the list.
    public LinkedList<WaeWebView> views = new LinkedList<WaeWebView>();
    // Container that showView empties and refills with one child at a time; set by the
    // LinearLayout startWebView overload and required to be non-null before showView runs.
    public LinearLayout waelayout = null;
    // Full-screen transparent layer built in onCreate; it becomes the content view only when
    // startWebView inflates a layout resource into it.
    public AbsoluteLayout abs_layout = null;
    public WaeApplication application = null;
    // Settings filled by initConfig; updateZipData reads its ZIP_URL_CONFIG entry.
    public HashMap<String, String> values = new HashMap<String, String>(10, 1f);
    public int web_load_count = 0;

    // 处理延迟发送的点击消息
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // HANDLE_CLICK_TAG turns pending clicks into input on clickWebView: a count of 1
            // becomes a DPAD_CENTER down/up pair with a click sound, and 2 or more replays the
            // three saved MotionEvents as touches. clickCount, clickWebView and, for the replay,
            // all three clickEvent slots must be filled before the message is posted. While
            // canHandleclick is false the message is posted again every 100 ms with clickCount
            // untouched.
            switch (msg.what) {
            case HANDLE_CLICK_TAG:
                if (clickCount == 1) {
                    playSoundEffect(AudioManager.FX_KEY_CLICK, -1.0f);
                    clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
                    clickWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
                    clickCount = 0;
                } else if (clickCount >= 2) {
                    if (canHandleclick) {
                        // The flag is false only while the saved events are re-dispatched and is
                        // then set to true whatever it held before.
                        isHandleClickByMyself = false;
                        clickWebView.dispatchTouchEvent(clickEvent[0]);
                        clickWebView.dispatchTouchEvent(clickEvent[1]);
                        clickWebView.dispatchTouchEvent(clickEvent[2]);
                        // The recycled events go back to the pool, so these slots must be refilled
                        // before another replay.
                        clickEvent[0].recycle();
                        clickEvent[1].recycle();
                        clickEvent[2].recycle();
                        clickCount = 0;
                        isHandleClickByMyself = true;
                    } else {
                        log("double click will change to click and send delayed 100 millisecond");
                        uiHandler.sendEmptyMessageDelayed(HANDLE_CLICK_TAG, 100);
                    }
                }
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };

    public static String getServerAddr(Context context) {
        String serverAddr = null;
        
        // Both preference modes read "mainhosturl" from the JS_CONFIG preferences with an empty
        // default; in PERF_ONLY mode an empty value stays empty.
        if (dbMode == DBMODE_PERF_FIRST || dbMode == DBMODE_PERF_ONLY) {
            // MODE_MULTI_PROCESS makes the platform reload the file when another process has
            // changed it, so each call can see a value written elsewhere.
            SharedPreferences sp = context.getSharedPreferences("JS_CONFIG",
                    Context.MODE_MULTI_PROCESS);

            serverAddr = sp.getString("mainhosturl", "");
        }

        if (dbMode == DBMODE_PERF_ONLY) {
            Log.d("TvaConfig", "DBMODE_PERF_ONLY: getServerAddr null");
            if (serverAddr != null && serverAddr.length() > 0) {
                if (!serverAddr.endsWith("/")) {
                    serverAddr += "/";
                }
            }
        } else {
            // In DBMODE_DAO the preference block above was skipped, so serverAddr is still null
            // and the DAO is the only source; in PERF_FIRST the DAO is only the fallback for an
            // empty preference.
            if (dbMode == DBMODE_DAO || (serverAddr == null || serverAddr.length() <= 0)) {
                Log.w("TvaConfig", "getServerAddr use old mode, it just running for old system!!!");
                DataParams dp = GlobalDataParamsDAO.getGlobalDataParamsDAO(context)
                        .find("mainhosturl");
                if (dp != null) {
                    serverAddr = dp.value;
                }
            }

            //保持服务器地址结尾必须有一个/
            if (serverAddr == null || serverAddr.isEmpty()) {
                // Both sources empty yields "" rather than a lone "/".
                Log.d("TvaConfig", "getServerAddr null");
                return "";
            }
            if (!serverAddr.endsWith("/")) {
                serverAddr += "/";
            }
        }

        return serverAddr;
    }

    // Parsing of the stream into values is left to StringUtils.putAll; it must run before
    // updateZipData for ZIP_URL_CONFIG to be found.
    public void initConfig(InputStream ins) {
        StringUtils.putAll(ins, values);
    }

    // Debug output is emitted only while WaeWebChromeClient.isOutputConsoleMessage is true.
    public void log(String msg) {
        if (WaeWebChromeClient.isOutputConsoleMessage) {
            Log.d("WaeActivity", msg);
        }
    }

    // Starts WaeHtmlResDownloadService with the configured ZIP address and folder tag 1; a missing
    // or blank ZIP_URL_CONFIG returns without starting anything. onKeyDown calls it after a quick
    // MENU-key sequence.
    public void updateZipData() {
        String zipUrl = values.get("ZIP_URL_CONFIG");
        if (zipUrl == null || zipUrl.trim().length() == 0) {
            return;
        }

        Intent dataUpdataIntent = new Intent(this, WaeHtmlResDownloadService.class);
        dataUpdataIntent.putExtra("ZIP_CONFIG_ADDR", zipUrl);
        dataUpdataIntent.putExtra("FOLDER_NAME_TAG", 1);

        showDebugVersion(zipUrl);
        
        startService(dataUpdataIntent);
    }

    private void showDebugVersion(String zip_config_url) {
    }

    @Deprecated
    private TextView getNoticeInfoTextView(Context context) {
        TextView infoNotice_TV = new TextView(context);
        Drawable drawable = WidgetBackgroundUtil.getRadiusBackground(6, 6.0f, 0x99222222);
        infoNotice_TV.setBackgroundDrawable(drawable);
        infoNotice_TV.setTextSize(18);
        infoNotice_TV.setSingleLine(true);
        infoNotice_TV.setClickable(false);
        infoNotice_TV.setFocusable(false);
        infoNotice_TV.setFocusableInTouchMode(false);
        infoNotice_TV.setEnabled(false);
        infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
        infoNotice_TV.setTextColor(0xffffffff);
        infoNotice_TV.setGravity(Gravity.BOTTOM | Gravity.LEFT);
        infoNotice_TV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));
        return infoNotice_TV;
    }

    // Number of WaeWebViews that startWebViewInFlipper creates up front.
    public static final int CONTAINER_SIZE = 3;
    public static final String VIEWTAG_MOVEWITHHTML = "MOVEWITHHTML";
    // View that receives keys before normal dispatch and that onBackPressed compares with the
    // front page; set by showView and cleared by dispatchKeyEvent once it is invisible and by
    // onDestroy.
    public View topView;
    public LinearLayout pic_flipper_layout;

    // When view is not already the focused child, waelayout is emptied and view is moved into it;
    // in every case it becomes topView and takes focus, so calling it for the current view only
    // re-requests focus.
    public void showView(View view) {
        if (waelayout.getFocusedChild() != view) {
            waelayout.removeAllViews();

            // A view that still has a parent would make addView throw, so it is detached from its
            // old container first.
            if (view.getParent() != null) {
                ViewGroup vparent = (ViewGroup) view.getParent();
                vparent.removeView(view);
            }

            waelayout.addView(view);

            view.setVisibility(View.VISIBLE);
        }
        topView = view;
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    // Offsets computed by setDefaultPadding; both stay 0 when the usable area is exactly 16:9 or
    // not positive.
    public int xpadding = 0;
    public int ypadding = 0;

    // Pads the root so content keeps a 16:9 shape, working in units of a 1920x1080 frame. Example
    // with configured padding 0: a 1920x1200 screen has ratio 1.6, so ypadding = (1200*1920/1920 -
    // 1080)/2 = 60. With configured padding 40x20 on 2000x1000, sw=1920 and sh=960 give ratio 2.0,
    // so xpadding = (1920*1080/960 - 1920)/2 + 40 = 160.
    public void setDefaultPadding() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels;
        int sh = dm.heightPixels;
        int def_xpadding = WaeSettings.s().Use_Padding_Compatiable_TVSize_PaddingX;
        int def_ypadding = WaeSettings.s().Use_Padding_Compatiable_TVSize_PaddingY;
        sw -= def_xpadding * 2;
        sh -= def_ypadding * 2;
        Log.d("WAE", "window metrics fixed " + sw + " x " + sh);
        // Leaving here when either side is not positive also keeps the divisions below from
        // dividing by zero.
        if (sw <= 0 || sh <= 0) {
            return;
        }
        // 按16:9补齐左右或上下的边距
        if (sw * 1.0 / sh > 1.7777777777777777) {
        	// Integer division truncates, so an odd difference such as 241 yields 120 per side
        	// before the configured padding is added.
        	xpadding = ((sw * 1080 / sh - 1920) / 2 + def_xpadding);
        }else if (sw * 1.0 / sh < 1.7777777777777777) {
            ypadding = (sh * 1920 / sw - 1080) / 2 + def_ypadding;
        }

        // A LinearLayout root gets the offsets as margins on all four sides; any other root gets
        // them as padding.
        View rootview = getRootView();
        Log.d("WAE", "window metrics rootview is  " + rootview);
        if (rootview instanceof LinearLayout) {
            ViewGroup.LayoutParams lp = rootview.getLayoutParams();
            LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
            llp.setMargins(xpadding, ypadding, xpadding, ypadding);
        } else {
            rootview.setPadding(xpadding, ypadding, xpadding, ypadding);
        }
    }
    
    // Forces fontScale 1.0 and a densityDpi of 260 on the live Configuration object and pushes it
    // with updateConfiguration, so text sizes no longer follow the user's font-scale setting.
    public void resetFontAndDisplay() {
    	
    	Resources res = getResources(); 
    	Configuration config = res.getConfiguration(); 
    	Log.d("WaeActivity", "config fontScale: " + config.fontScale + " : " + config.densityDpi); 
    	config.fontScale = 1.0f;
    	config.densityDpi = 260;
    	
    	DisplayMetrics dm = res.getDisplayMetrics();
    	Log.d("WaeApp", "config fontScale DisplayMetrics: " + " " + dm.toString());
    	Log.d("WaeActivity", "config fontScale ->: " + config.fontScale + " : " + config.densityDpi);
    	res.updateConfiguration(config, dm); 
    	return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Running before super.onCreate and before any view is built means every view this
    	// activity creates later reads the overridden configuration.
    	if( WaeSettings.s().force_Reset_Font ) {
    		resetFontAndDisplay();
    	}    	
        this.application = (WaeApplication) this.getApplication();
        // activityResult is created here, before any onActivityResult call can reach it.
        super.onCreate(savedInstanceState);
        activityResult = new ActivityResult(this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Only built here; it is not shown until startWebView inflates a layout into it and makes
        // it the content view.
        abs_layout = new AbsoluteLayout(this);
        abs_layout.setLayoutParams(new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        abs_layout.setBackgroundColor(Color.TRANSPARENT);

        WaeSettings settings = WaeSettings.s();
        if (settings.Use_Padding_Compatiable_TVSize) {
            // 4k 兼容过滤独立启用的配置，对所有层启用
            setDefaultPadding();
        }
    }

    // Decides on every focus change whether to hide the system bars. AUTO_HIDE hides them only
    // when the width is exactly 1920 or 1280 and the height falls short of 1080 or 720, e.g.
    // 1920x1032; FORCE_HIDE always hides; any other setting leaves them alone.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	
        super.onWindowFocusChanged(hasFocus);

        boolean needHideBar = false;
        if (WaeSettings.s().actionForSystemBar == WaeSettings.ActionForSystemBar.AUTO_HIDE) {
        	DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Log.d("WaeActivity", "checkSystemBar w: " + metrics.widthPixels + " h: " + metrics.heightPixels);

            if (metrics.widthPixels == 1920 && metrics.heightPixels < 1080) {
                needHideBar = true;
            } else if (metrics.widthPixels == 1280 && metrics.heightPixels < 720) {
                needHideBar = true;
            } 
        } else if (WaeSettings.s().actionForSystemBar == WaeSettings.ActionForSystemBar.FORCE_HIDE) {
        	needHideBar = true;
        }
        
        Log.d("WaeActivity", "checkSystemBar : needHideBar : " + needHideBar);
        if (needHideBar) {
            Log.d("WaeActivity", "checkSystemBar : hasFocus : " + hasFocus);

            // The flags are applied only on gaining focus and only on API 19 or later, where
            // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists; reapplying on each focus gain hides bars the
            // system has shown again.
            if (hasFocus && Build.VERSION.SDK_INT >= 19) {
                Log.d("WaeActivity", "checkSystemBar : setSystemUiVisibility : ");
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            }
        }

    }

    // Returns null until RenderService connects and again after it disconnects.
    public IRender getUiAcclerationRender() {
        return this.render;
    }

    ServiceConnection connection;
    IRender render;
    boolean connected = false;

    // Starts RenderService and binds to it; the binder is cast straight to IRender on connect,
    // which holds only when the service hands back an IRender object. Starting as well as binding
    // keeps the service alive after unbinding until it is stopped.
    void initUiAcceleration() {

        connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                render = (IRender) service;
                connected = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                connected = false;
                render = null;
            }
        };

        // Binding is skipped while a connection is already reported; render stays null until
        // onServiceConnected runs.
        if (!connected) {
            Intent it = new Intent();
            it.setClass(this, RenderService.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startService(it);
            bindService(it, connection, Context.BIND_AUTO_CREATE);
        }
    }

    // Stops the render and then unbinds; onDestroy calls it. An unbind failure is only printed, so
    // teardown continues.
    void releaseUiAcceleration() {
        if (render != null) {
            render.stop();
        }

        try {
            if (connected) {
                unbindService(connection);
                connected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True from onPause or onStop until the next onStart or onResume.
    public boolean isPaused = false;
    // -1 means no update check has been scheduled yet; otherwise it holds the time in milliseconds
    // of the last script run by checkJsUpdate.
    public long last_checkupdate_time = -1;
    // Listeners notified from onPause and onResume; either may be null.
    public ActivityListener pauseListener = null;
    public ActivityListener resumeListener = null;

    @Override
    protected void onStart() {
        isPaused = false;
        if (views != null && views.size() > 0) {
            for (WaeWebView view : views) {
            }
        }
        CookieSyncManager.getInstance().startSync();
        super.onStart();
    }

    // Each page's wae.onResume runs through a javascript: URL wrapped in try/catch, so a page
    // without the wae object only logs the error. The listener is told next, then checkJsUpdate
    // may schedule the update script.
    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();

        String js = "javascript:try{wae.onResume();}catch(e){console.log(e);}";
        for (WaeWebView one : views) {
            one.loadUrl(js);
        }

        if (resumeListener != null) {
            resumeListener.sendResume();
        }

        checkJsUpdate();
    }
    
    // Runs the update script at most about once an hour and only while topView is a WebView.
    // Example: the first call at time T stores T minus 58 minutes and runs nothing; a resume at
    // T+2 min sees 60 minutes passed and posts the script for 3 s later. The time is stored only
    // when the script actually ran, so a skipped run is retried on the next resume.
    void checkJsUpdate() {
        if (topView instanceof WebView) {
            if (last_checkupdate_time == -1) {
                last_checkupdate_time = System.currentTimeMillis() - 1000 * 60 * 58;
            } else {
                long dT = System.currentTimeMillis() - last_checkupdate_time;
                if (dT >= 1000 * 3600 ) {
                    this.uiHandler.postDelayed(new Runnable() {
                        @SuppressLint("NewApi")
                        @Override
                        public void run() {
                            // topView is checked again because it may have changed during the 3 s
                            // delay.
                            if (topView instanceof WebView) {
                                ((WebView) topView).evaluateJavascript(update_jscode, null);
                                last_checkupdate_time = System.currentTimeMillis();
                            }
                        }
                        
                    }, 3000);
                }
            }
        }
    }

    // Cookies are flushed with sync, every page gets wae.onPause the same way onResume delivers
    // wae.onResume, and pauseListener hears about it, all before super.onPause.
    @Override
    protected void onPause() {
        isPaused = true;
        CookieSyncManager.getInstance().sync();

        String js = "javascript:try{wae.onPause();}catch(e){console.log(e);}";
        for (WaeWebView one : views) {
            one.loadUrl(js);
        }

        if (pauseListener != null) {
            pauseListener.sendPause();
        }

        super.onPause();

    }

    // stopSync runs 200 ms later through uiHandler, after super.onStop has returned. Only pages
    // whose progress is 100 are stopped and trimmed; pages still loading keep loading.
    @Override
    protected void onStop() {
        isPaused = true;
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                CookieSyncManager.getInstance().stopSync();
            }
        }, 200);

        if (views != null && views.size() > 0) {
            for (WaeWebView view : views) {
                int progress = view.getProgress();

                if (progress == 100) {
                    view.stopLoading();
                    view.destroyDrawingCache();
                    view.freeMemory();
                }
            }
        }

        super.onStop();
    }

    // Teardown order: release the render service, empty waelayout and the root FrameLayout,
    // destroy each page and clear views, drop the flipper container and list, run super.onDestroy,
    // and with ResReleaseAction.CLEARALL kill the whole process last.
    @Override
    protected void onDestroy() {
        releaseUiAcceleration();

        topView = null;
        if (waelayout != null) {
            waelayout.removeAllViews();
        }

        getRootView().removeAllViews();
        if (views != null && views.size() > 0) {
            for (WaeWebView view : views) {
                view.destroy();
            }
            views.clear();
        }
        if (mWebViewAnimationContainer != null) {
            mWebViewAnimationContainer.removeAllViews();
            mWebViewAnimationContainer = null;
        }
        if (WebViewContainerList != null) {
            WebViewContainerList.clear();
            WebViewContainerList = null;
        }

        super.onDestroy();
        
        // Killing the process after super.onDestroy lets the activity finish its own teardown
        // first.
        if(WaeSettings.s().resReleaseAction == WaeSettings.ResReleaseAction.CLEARALL) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    // Unlike onStop, every page is stopped and trimmed regardless of its load progress.
    @Override
    public void onLowMemory() {
        Log.w("wae", this + "onLowMemory ");
        if (views != null) {
            for (WebView webview : views) {
                webview.stopLoading();
                webview.destroyDrawingCache();
                webview.freeMemory();
            }
        }
        super.onLowMemory();
    }

    /**
     * 加载WaeWebView
     */
    public WaeWebView startWebView(int view_id, int layout_id, String path) {
        // Passes false, and the next overload treats view_id as a layout resource to inflate.
        return startWebView(view_id, layout_id, path, false);
    }

    // Inflates layoutId as a LinearLayout, adds it full size at 0,0 to abs_layout, makes
    // abs_layout the content view and then runs the LinearLayout overload, so each call stacks one
    // more layer in abs_layout.
    public WaeWebView startWebView(int layoutId, int layout_id, String path, boolean useAddingView) {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout ll = (LinearLayout) inflater.inflate(layoutId, null);
        abs_layout.addView(ll, new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, 0, 0));
        setContentView(abs_layout);

        return startWebView(ll, path, false);
    }

    public WaeWebView startWebView(int layout_id, String path) {
        return startWebView(layout_id, path, false);
    }

    // layout_id must name a LinearLayout in the content view that is already set; it becomes
    // waelayout, which showView dereferences.
    public WaeWebView startWebView(int layout_id, String path, boolean useAddingView) {
        LinearLayout ll = (LinearLayout) findViewById(layout_id);
        return startWebView(ll, path);
    }

    public WaeWebView startWebView(LinearLayout mainLayout, String path) {
        return startWebView(mainLayout, path, false);
    }

    // Core path for the other overloads. The new page goes to the front of views, so it becomes
    // the target of back and fallback key handling, and it is shown and focused before its URL
    // starts loading.
    public WaeWebView startWebView(LinearLayout mainLayout, String path, boolean useAddingView) {
        waelayout = mainLayout;
        WaeWebView view = new WaeWebView(this);
        // addingView is created when requested and absent and dropped when not requested, so it
        // always follows the last call's flag.
        if (useAddingView && addingView == null) {
            addingView = new AddingView(this);
        } else if (!useAddingView && addingView != null) {
            addingView = null;
        }
        views.addFirst(view);
        showView(view);
        view.loadUrl(path);
        Log.v("wae", "starting wae webview...");

        return view;
    }

    public WaeWebView startWebView(View contentView, LinearLayout mainLayout, String path) {
        return startWebView(contentView, mainLayout, path, false);
    }

    public WaeWebView startWebView(View contentView, LinearLayout mainLayout, String path,
            boolean useAddingView) {
        setContentView(contentView);
        return startWebView(mainLayout, path, useAddingView);
    }

    /**
     * 如果需要对WebView进行单页切换动画，可以在WaeActivity初始化的时候调用 startWebViewInFlipper 设定好动画容器
     */
    private ViewGroup mWebViewAnimationContainer = null;

    // Null until startWebViewInFlipper runs and again after onDestroy.
    public ViewGroup getWebViewAnimationContainer() {
        return mWebViewAnimationContainer;
    }

    // 用来存储显示的WebView对象
    public ArrayList<WaeWebView> WebViewContainerList = null;

    // 开启Flipper，只在Activity中需要的地方设定即可
    public WaeWebView startWebViewInFlipper(ViewGroup mainLayout, String path) {
        // mainLayout becomes the content view and gets CONTAINER_SIZE full-size focusable pages,
        // each also appended to views and WebViewContainerList. Only the first loads path; the
        // others are marked as not in the foreground. waelayout and topView are not set here, and
        // since views is appended to, a page made earlier by startWebView stays first in views.
        mWebViewAnimationContainer = mainLayout;
        setContentView(mWebViewAnimationContainer);
        WebViewContainerList = new ArrayList<WaeWebView>(CONTAINER_SIZE);
        // 提前创建CONTAINER_SIZE个WebView
        for (int i = 0; i < CONTAINER_SIZE; i++) {
            WaeWebView tempWebView = new WaeWebView(this);
            tempWebView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            tempWebView.setFocusable(true);
            tempWebView.setFocusableInTouchMode(true);
            WebViewContainerList.add(tempWebView);
            views.add(tempWebView);
            mWebViewAnimationContainer.addView(tempWebView);
        }
        WebViewContainerList.get(0).loadUrl(path);

        for (int i = 1; i < CONTAINER_SIZE; i++) {
            WebViewContainerList.get(i).isForeground = false;
        }
        return WebViewContainerList.get(0);
    }

    // 开启Flipper，仅在首页的代码中调用即可
    public WaeWebView startWebViewInFlipper(String path) {
        // A ViewFlipper displays one child at a time, so only the first prepared page is visible
        // at start.
        ViewFlipper  flipper = new ViewFlipper (this); 
        flipper.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        flipper.setVisibility(View.VISIBLE);
        flipper.setBackgroundColor(Color.TRANSPARENT);
        return startWebViewInFlipper(flipper, path);
    }

    private ActivityResult activityResult;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("WaeActivity", "onActivityResult");
        // Results are routed through activityResult, which reacts only to the request code of its
        // latest start call.
        activityResult.run(requestCode, resultCode, data);
    }

    // Tracks a single outstanding startActivityForResult request. Each start raises the request
    // code and replaces the listener; run calls the listener only for the newest code, then clears
    // it. Example: start gives code 1, a second start gives code 2, so a result for 1 is ignored
    // and the result for 2 reaches the second listener once.
    public static class ActivityResult {
        private int mRequestCode = 0;
        private ActivityResultListener mListener = null;
        private final Context mContext;

        public ActivityResult(Context context) {
            mContext = context;
        }

        /**
         * mContext must be an Activity, because the request is launched through a cast to
         * Activity.
         */
        public void start(Intent startIntent, ActivityResultListener listener) {
            mRequestCode++;
            mListener = listener;
            ((Activity) mContext).startActivityForResult(startIntent, mRequestCode);
        }

        public void run(int requestCode, int resultCode, Intent resultIntent) {
            if (requestCode == mRequestCode && mListener != null) {
                mListener.run(resultCode, resultIntent);
                mListener = null;
            }
        }

        public interface ActivityResultListener {
            public void run(int resultCode, Intent resultIntent);
        }
    }

    public ActivityResult getActivityResult() {
        return activityResult;
    }

    private FrameLayout frameLayout = null;

    // 获取最底层的容器
    public FrameLayout getRootView() {
        // Finds the base FrameLayout once and caches it: the decor view's first child when that is
        // a FrameLayout, otherwise the last child of that first child when that is a FrameLayout.
        // If neither matches, null is returned and the lookup repeats on the next call.
        if (frameLayout == null) {
            ViewGroup group = (ViewGroup)this.getWindow().getDecorView();
            if (group.getChildAt(0) instanceof FrameLayout) {
                frameLayout = (FrameLayout) group.getChildAt(0);
            } else {
                // 顶层的容器可能是其他的Layout，取其最后一个FrameLayout子View
                ViewGroup firstLevelview = (ViewGroup) group.getChildAt(0);
                if (firstLevelview.getChildAt(firstLevelview.getChildCount() - 1) instanceof FrameLayout) {
                    frameLayout = (FrameLayout) firstLevelview.getChildAt(firstLevelview.getChildCount() - 1);
                }
            }
        }

        return frameLayout;
    }

    // Show counts keyed by each view's toString() text; show raises them, hide and remove lower
    // them, and the view is hidden or detached only when its count drops from 1.
    public HashMap<String, Integer> showAndHideViews = new HashMap<String, Integer>(10);

    // 设置为public, 以便外部支持重复show
    public boolean show(View view, boolean isForceChange) {
        // The count rises only when the view already has an entry and a non-null tag other than
        // "SINGLE"; otherwise it is set to 1. A view tagged "A" shown twice has count 2, so one
        // hide leaves it visible. Returns true when the view was newly added to the root or
        // isForceChange was true, and false for a null view; a view that already has a parent
        // stays where it is.
        String viewID = null;
        if (view == null)
            isForceChange = false;
        else {
            viewID = view.toString();
            if (showAndHideViews.containsKey(viewID) && view.getTag() != null
                    && !view.getTag().equals("SINGLE")) {
                showAndHideViews.put(viewID, showAndHideViews.get(viewID) + 1);
            } else {
                showAndHideViews.put(viewID, 1);
            }

            view.setVisibility(View.VISIBLE);
            if (view.getParent() == null) {
                getRootView().addView(view);
                isForceChange = true;
            } else if (isForceChange) {
                isForceChange = true;
            }
        }

        return isForceChange;
    }
    
    private Set<ChildView> childViews = new HashSet<ChildView>();

    /**
     * 设置为public, 以便外部支持重复show
     * @param view      控件
     * @param index     窗口索引（假如窗口已show则不再show）
     * @param isForceChange
     */
    public boolean show(View view, int index, boolean isForceChange) {
        
        // A null view returns isForceChange unchanged, whereas the two-argument overload returns
        // false for it.
        if (view == null) return isForceChange;
        view.setVisibility(View.VISIBLE);
        
        String viewID = view.toString();
        if (showAndHideViews.containsKey(viewID) && view.getTag() != null
                && !view.getTag().equals("SINGLE")) {
            showAndHideViews.put(viewID, showAndHideViews.get(viewID) + 1);
        } else {
            showAndHideViews.put(viewID, 1);
        }

        // A newly attached or forced view is recorded with its index and added as the last root
        // child, then bringOneToFront raises the view with the highest index, so a lower-index
        // window shown later still ends up beneath it. Because childViews compares by view only,
        // showing an already recorded view again keeps its first index.
        if (view.getParent() == null) {
            childViews.add(new ChildView(index, view));
            getRootView().addView(view); // 下一个show
            bringOneToFront();
            isForceChange = true;
        } else if (isForceChange) {
            childViews.add(new ChildView(index, view));
            getRootView().removeView(view); // 上一个remove
            getRootView().addView(view); // 下一个show
            bringOneToFront();
            isForceChange = true;
        }
        return isForceChange;
    }
    
    
    // Collections.max uses ChildView.compareTo, so the view with the largest index wins; the set
    // is never empty here because both callers add to it first. Example: with indexes 2 and 5
    // recorded, showing index 3 still brings index 5 to the front.
    private void bringOneToFront(){
        ChildView childView = Collections.max(childViews);
        childView.view.setVisibility(View.VISIBLE);
        childView.view.bringToFront();
    }

    // Lowers the show count; while it stays above 0 the view remains visible. At count 1, or for
    // an untracked view, the entry goes and the view turns INVISIBLE but stays attached.
    public void hide(View view) {
        if (view == null) return;
        String viewID = view.toString();
        if (showAndHideViews.containsKey(viewID)) {
            if (showAndHideViews.get(viewID) > 1) {
                showAndHideViews.put(viewID, showAndHideViews.get(viewID) - 1);
                return;
            } else {
                showAndHideViews.remove(viewID);
            }
        }
        if (view != null) view.setVisibility(View.INVISIBLE);
    }

    // Same counting as hide, but when the last show is undone the view leaves childViews and is
    // detached from the root FrameLayout.
    public void remove(View view) {
        if (view == null) return;
        String viewID = view.toString();
        if (showAndHideViews.containsKey(viewID)) {
            if (showAndHideViews.get(viewID) > 1) {
                showAndHideViews.put(viewID, showAndHideViews.get(viewID) - 1);
                return;
            } else {
                showAndHideViews.remove(viewID);
            }
        }
        if (view != null) {
            // The index 0 is only a placeholder: ChildView equality and hash use the view alone,
            // so this finds the entry whatever index it was shown with.
            childViews.remove(new ChildView(0, view));
            getRootView().removeView(view);
        }
    }

    // Message code handled by uiHandler for delayed clicks.
    private static final int HANDLE_CLICK_TAG = 1;
    @SuppressWarnings("unused")
    private static final int KEY_AUDIO_VOLUME = -1;

    // ---------------------------------------------变量
    public int mTouchTimeSpaceInterval = 300;
    public long mKeySpacingInterval = 0;

    // 点击次数
    private int clickCount = 0;
    // 处理点击的event
    MotionEvent[] clickEvent = new MotionEvent[3];

    public boolean isHandleClickByMyself = false;

    public Hashtable<Integer, Message> keyEventGetterPool = new Hashtable<Integer, Message>(10);

    // While visible, this view takes every key that no hotkey consumed; dispatchKeyEvent drops it
    // once it is found invisible.
    public View HoldKeyView = null;

    // Gate and target for the click replay in uiHandler; while the gate is false, replay is
    // postponed in 100 ms steps.
    private boolean canHandleclick = true;
    private WebView clickWebView = null;

    public void setHandleClickByMyself(boolean isHandleClickByMyself) {
        this.isHandleClickByMyself = isHandleClickByMyself;
    }

    // ------------------------------------------------
    GestureDetector gestureDetector = null;
    // 为了兼容电视发送MotionEnvent, 让其触发对应的KeyEnvent操作
    public JTouchEvent jTouchEventGestureObj = null;

    // When set, onTouchEvent sends touches here instead of to super.onTouchEvent.
    public JTouchEvent jTouchEvent = null;

    // When set, pointer scroll events go here as wheel events.
    public JTouchEvent jTouchEventWheel = null;

    // Records activity time in whole seconds; while jTouchEventGestureObj is set, every touch goes
    // only to the gesture detector and super.dispatchTouchEvent is skipped, so views receive none
    // of them.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        lastActivedSecond = System.currentTimeMillis() / 1000; // 记录最近一次活动时间
        if (jTouchEventGestureObj != null) {
            return processGesture(ev);
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    // The detector is built on the first call and reused. Down and scroll events are passed on as
    // they come; a fling becomes a DPAD key when EmuKeyFlag is set, otherwise a fling event with
    // start-minus-end distances and the velocities.
    public boolean processGesture(MotionEvent ev) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(this, new GestureDetector.OnGestureListener() {
                private int minDistance = 20;
                private int minVelocity = 0;

                @Override
                public boolean onDown(MotionEvent e) {
                    if (jTouchEventGestureObj != null) {
                        jTouchEventGestureObj.fireGestureDownEvent();
                    }
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                        float distanceY) {
                    if (jTouchEventGestureObj != null) {
                        jTouchEventGestureObj.fireScrollEvent(distanceX, distanceY);
                    }
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                        float velocityY) {
                    if (jTouchEventGestureObj != null) {
                        // EmuKeyFlag 时把滑动转换成方向键
                        if (jTouchEventGestureObj.EmuKeyFlag) {
                            // Horizontal checks come first, so a fling from (100,100) to (50,300)
                            // moves 50 px left, passes the 20 px minimum and becomes DPAD_LEFT
                            // even though the vertical move is larger. With minVelocity 0, only a
                            // velocity of exactly 0 fails.
                            if (e1.getX() - e2.getX() > minDistance
                                    && Math.abs(velocityX) > minVelocity) {
                                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling left");
                                WaeEventSender.getEventSender().postKeyEvent(new int[] {
                                    KeyEvent.KEYCODE_DPAD_LEFT
                                });
                            } else if (e2.getX() - e1.getX() > minDistance
                                    && Math.abs(velocityX) > minVelocity) {
                                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling right");
                                WaeEventSender.getEventSender().postKeyEvent(new int[] {
                                    KeyEvent.KEYCODE_DPAD_RIGHT
                                });
                            } else if (e1.getY() - e2.getY() > minDistance
                                    && Math.abs(velocityY) > minVelocity) {
                                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling up");
                                WaeEventSender.getEventSender().postKeyEvent(new int[] {
                                    KeyEvent.KEYCODE_DPAD_UP
                                });
                            } else if (e2.getY() - e1.getY() > minDistance
                                    && Math.abs(velocityY) > minVelocity) {
                                Log.d("DebugTouch", "DebugTouch OnGestureListener onFling down");
                                WaeEventSender.getEventSender().postKeyEvent(new int[] {
                                    KeyEvent.KEYCODE_DPAD_DOWN
                                });
                            }
                        } else {
                            // Distances are start minus end, so they are positive for movement
                            // left or up.
                            jTouchEventGestureObj.fireFlingEvent(e1.getX() - e2.getX(),
                                    e1.getY() - e2.getY(), velocityX, velocityY);
                        }
                    }
                    return false;
                }
            });
        }
        return gestureDetector.onTouchEvent(ev);
    }

    // Receives only touches that no view consumed. With jTouchEvent set, coordinates are divided
    // by the target view's scale, e.g. x 960 at scaleX 1.5 becomes 640, and the event counts as
    // consumed.
    @SuppressLint("NewApi")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean needConsume = false;
        if (jTouchEvent != null) {
            log("process JtouchEvent on view");
            float scalex = jTouchEvent.view.getScaleX();
            float scaley = jTouchEvent.view.getScaleY();
            jTouchEvent.fireEvent(ev.getAction(), (int) (ev.getX() / scalex),
                    (int) (ev.getY() / scaley));
            needConsume = true;
        } else {
            needConsume = super.onTouchEvent(ev);
        }
        return needConsume;
    }

    // With jTouchEventWheel set, vertical scroll from pointer devices becomes a wheel event whose
    // amount is the axis value times 100, e.g. -1.0 gives -100, at scale-corrected coordinates,
    // and it is consumed; every other event goes to super.
    @SuppressLint("NewApi")
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean needConsume = false;
        if (jTouchEventWheel == null) {
            needConsume = super.onGenericMotionEvent(event);
        } else {
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    float v = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    // Each scroll step becomes 100 wheel units.
                    float scalex = jTouchEventWheel.view.getScaleX();
                    float scaley = jTouchEventWheel.view.getScaleY();
                    jTouchEventWheel.fireWheelEvent((int) (100 * v), (int) (event.getX() / scalex),
                            (int) (event.getY() / scaley));
                    return true;
                }
            }
            needConsume = super.onGenericMotionEvent(event);
        }
        return needConsume;
    }

    // Listeners are held weakly, so registering does not keep them alive; the caller must hold its
    // own reference or the entry is dropped at the next matching key.
    HashMap<Integer, WeakReference<View.OnKeyListener>> hotkeyMap = new HashMap<Integer, WeakReference<View.OnKeyListener>>();

    public void setHotkeyListener(int key, View.OnKeyListener l) {
        hotkeyMap.put(key, new WeakReference<View.OnKeyListener>(l));
    }

    public void removeHotkeyListener(int key) {
        hotkeyMap.remove(key);
    }

    long lastKeyMS = -1;

    // 记录最近一次活动时间
    public long lastActivedSecond = -1;

    int lastKeyCode = -1;
    long lastKeyDownMS = -1;
    
    /**
     * 按键分发：依次交给热键监听、HoldKeyView、topView、Activity，最后交给第一个WebView。
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        // Activity time is stored in whole seconds from the same clock reading the repeat check
        // uses.
        final long now = System.currentTimeMillis();
        lastActivedSecond = now / 1000; // 记录最近一次活动时间
        
        final int keyCode = event.getKeyCode();

        // This drops repeats of the same key that arrive faster than minKeyRepeatMS.
        if( WaeSettings.s().minKeyRepeatMS > 0 && event.getAction()== KeyEvent.ACTION_DOWN ) {
            // Example with minKeyRepeatMS 150: a DPAD_DOWN press at 0 ms is recorded, a second at
            // 100 ms is swallowed without moving the reference time, and one at 160 ms passes and
            // becomes the new reference. A different key resets the reference, and key-up events
            // are never filtered.
            if( lastKeyCode == keyCode ) {
                long interval = now - lastKeyDownMS;
                Log.d("WAE", "key press interval: "+interval);
                if (interval < WaeSettings.s().minKeyRepeatMS) {
                    return true;
                } else {
                    lastKeyDownMS = now;
                }
            } else {
                lastKeyCode = keyCode;
                lastKeyDownMS = now;
            }
        }


        // The listener gets topView as its view argument, which may be null. If it consumes the
        // key dispatch stops; otherwise the key continues down the chain, and a listener that has
        // been collected is removed.
        if (hotkeyMap.containsKey(keyCode)) {
            WeakReference<View.OnKeyListener> objref = hotkeyMap.get(keyCode);
            if (objref != null && objref.get() != null) {
                final View.OnKeyListener obj = objref.get();
                boolean consumed = obj.onKey(topView, keyCode, event);
                if (consumed) {
                    return true;
                }
            } else {
                hotkeyMap.remove(keyCode);
            }
        }
        
        // Sound plays on key-down only and before HoldKeyView, topView or normal dispatch see the
        // key, so their outcome does not affect it.
        if( WaeSettings.s().needPlayKeySound) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    playKeySound(event.getKeyCode());
                }
        }

        // The holder's result is returned even when false, so topView, normal dispatch and the
        // pages never see the key while the holder is visible.
        if (HoldKeyView != null) {
            log("dispatchKeyEvent event with HoldKeyView " + HoldKeyView);

            if (HoldKeyView.getVisibility() == View.VISIBLE) {

                final boolean focused = HoldKeyView.isFocused();
                log("try resent event to holding window , isFocused: " + focused);

                if (!focused) {
                    HoldKeyView.requestFocus();
                }

                // Focus is requested first so the holder's own focus-based key handling applies.
                return HoldKeyView.dispatchKeyEvent(event);
            } else {
                log("HoldKeyView is not Visblle, skip it!");
                HoldKeyView = null;
            }
        }

        // Let the focused view and/or our descendants get the key first
        if (topView != null) {

            // topView gets the key before normal dispatch; a key it does not consume falls
            // through, and if it is also invisible it stops being topView.
            boolean consumed2 = topView.dispatchKeyEvent(event);

            if (consumed2) {
                return true;
            } else {
                Log.d("wae", "topview dispatchKeyEvent failed : " + topView + " isFocused: " + topView.isFocused() + " getVisibility: " + topView.getVisibility());
                if (topView.getVisibility() != View.VISIBLE) {
                    topView = null;
                }
            }
        }

        // 这里会执行super.dispatch
        View firstView = null;
        boolean handled = true;
        // super.dispatchKeyEvent runs normal focus-based delivery and then onKeyDown; only when
        // nothing consumes the key is it handed to the page at the front of views.
        if (super.dispatchKeyEvent(event)) {
            return true;
        } else {

            firstView = views.getFirst();
            Log.d("wae", "waeactivtt dispatch failed , try to find one view : " + firstView);
            if (firstView != null) {
                handled = firstView.dispatchKeyEvent(event);
            } else {
                Log.d("wae", "waeactivtt dispatch failed , return true!");
            }
        }

        return handled;

    }

    // Arrow keys and unlisted keys play samples from the application's SoundPool at
    // soundVolumeOfMyShelf; back, star, space and delete use the system key sound effects.
    public void playKeySound(int keyCode) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
            playSoundEffectByMyShelf(AudioManager.FX_FOCUS_NAVIGATION_DOWN, application.soundVolumeOfMyShelf);
            break;

        case KeyEvent.KEYCODE_BACK:
            playSoundEffect(AudioManager.FX_KEYPRESS_RETURN, -1.0f);
            break;

        case KeyEvent.KEYCODE_STAR:
            playSoundEffect(AudioManager.FX_KEYPRESS_STANDARD, -1.0f);
            break;

        case KeyEvent.KEYCODE_SPACE:
            playSoundEffect(AudioManager.FX_KEYPRESS_SPACEBAR, -1.0f);
            break;

        case KeyEvent.KEYCODE_DEL:
            playSoundEffect(AudioManager.FX_KEYPRESS_DELETE, -1.0f);
            break;

        default:
            playSoundEffectByMyShelf(AudioManager.FX_KEY_CLICK, application.soundVolumeOfMyShelf);
            break;
        }
    }

    // Checks needPlayKeySound again, so the click sound in uiHandler is also muted when the
    // setting is off.
    private void playSoundEffect(int effectType, float volume) {
        if( WaeSettings.s().needPlayKeySound )
        {
            application.audioManager.playSoundEffect(effectType, -1.0f);
        }
    }

    // soundPoolMap links an effect type to a loaded sample id; a type with no entry plays nothing.
    // The sample plays once at normal rate with priority 100, at the same volume on both channels.
    private void playSoundEffectByMyShelf(int effectType, float volume) {
        Integer focusKey_Sound = application.soundPoolMap.get(effectType);
        if (focusKey_Sound != null) {
            application.soundPool.play(focusKey_Sound, volume, volume, 100, 0, 1);
        }
    }

    public IOccurDoubleEventListener iOccurDoubleEventListener = null;

    public void setOnDoubleKeyDown(IOccurDoubleEventListener occurDoubleEventListener) {
        this.iOccurDoubleEventListener = occurDoubleEventListener;
    }

    // State for the MENU-key sequence in onKeyDown.
    private int volumeKeyCount = 0;
    private long preVolumeKeyTime = 0;
    private final int MAX_VOLUMEKEYTIMES_4_UPDATE = 3;
    
    // Reached through super.dispatchKeyEvent when no focused view consumed the key. BACK wakes a
    // thread waiting on the front page's jsThread, volume keys recompute the sample volume, and
    // MENU counts toward the ZIP update; every key then goes to super.onKeyDown.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (!views.isEmpty()) {
                    WaeWebView view = views.getFirst();
                    // notify requires holding the object's monitor, hence the synchronized block.
                    if (view.jsObjectHelper.jsThread != null) {
                        synchronized (view.jsObjectHelper.jsThread) {
                            view.jsObjectHelper.jsThread.notify();
                        }
                    }
                }
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Example: stream volume 5 of a maximum 15 gives 1/3 times SOUND_VOLUME_RATE, read
                // before super.onKeyDown runs.
                application.soundVolumeOfMyShelf = ((float) application.audioManager
                        .getStreamVolume(getVolumeControlStream())
                        / (float) application.audioManager.getStreamMaxVolume(this
                                .getVolumeControlStream()))
                        * WaeApplication.SOUND_VOLUME_RATE;
                break;
            // Three presses with the third within 5 s of the first call updateZipData; e.g.
            // presses at 0, 2 and 4 s trigger it, while 0, 2 and 6 s only reset the count so the
            // next press starts a new sequence.
            case KeyEvent.KEYCODE_MENU:
                volumeKeyCount++;
                if (volumeKeyCount == 1) {
                    preVolumeKeyTime = System.currentTimeMillis();
                } else if (volumeKeyCount >= MAX_VOLUMEKEYTIMES_4_UPDATE) {
                    volumeKeyCount = 0;
                    if (System.currentTimeMillis() - preVolumeKeyTime < 5000) {
                        updateZipData();
                    }
                    preVolumeKeyTime = 0;
                }
                break;
        }

        Log.d("waewebview", "WaeActivity default onKeyDown keyCode: " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    // Set or cleared by startWebView according to its useAddingView flag.
    public AddingView addingView = null;

    // Builds one progress view lazily and hands the same instance back on every later call.
    public class AddingView {
        private Context mContext = null;
        private View progressView = null;

        public AddingView(Context context) {
            mContext = context;
        }

        public View getProgressView() {
            if (progressView != null) {
                return progressView;
            } else {
                progressView = ProgressView.getProgressView(WaeActivity.this);
                // The listener consumes every touch on the progress view, so touches do not reach
                // what lies beneath it.
                progressView.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
                return progressView;
            }
        }
    }
    
    
    // Pairs a window index with a view for show and bringOneToFront. equals and hashCode use the
    // outer activity and the view only, while compareTo orders by index, so the set keeps one
    // entry per view and Collections.max picks the highest index.
    private class ChildView implements Comparable<ChildView>{
        private int index;
        private View view;

        public ChildView(int index, View view) {
            this.index = index;
            this.view = view;
        }

        @Override
        public String toString() {
            return "ChildView [index=" + index + ", view=" + view + "]";
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((view == null) ? 0 : view.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ChildView other = (ChildView) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (view == null) {
                if (other.view != null)
                    return false;
            } else if (!view.equals(other.view))
                return false;
            return true;
        }

        @Override
        public int compareTo(ChildView another) {
            // Orders by index only; equal indexes compare as 0 even for different views.
            return index > another.index ? 1 : (index < another.index ? -1 : 0);
        }

        private WaeActivity getOuterType() {
            return WaeActivity.this;
        }

    }

    /***********************************************************************************************
     * 直接返回上次的路径，外部自行保存webview历史的URL
     **********************************************************************************************/
    @Override
    public void onBackPressed() {
        // DO_NOTHING hands back straight to the platform default. Otherwise, with no page an alert
        // finishes the activity when closed; when another view covers the front page, that page is
        // shown again; and when the front page is on top, backAction decides between ignoring,
        // exiting, closing extra pages, confirming and walking history.
        if( WaeSettings.s().backAction != WaeSettings.BackAction.DO_NOTHING) {
            WaeWebView view = null;
            if (!views.isEmpty()) {
                view = views.getFirst();
            }

            Log.v("wae", "on back pressed!");
            if (view == null) {
                Log.v("wae", "Can not find a waeview in activity! Exit...");
                WaeDialog.alert(this, "FATAL", "No Valid View", new WaeDialog.OnCloseListener() {
                    @Override
                    public void onClose(Context context, String selected) {
                        if (context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
            } else if (view != topView && waelayout != null) {
                // A VideoView has its playback stopped through WaeApplication.execute rather than
                // inline; a popup AbsoluteLayout that can go back handles the key itself and the
                // front page stays hidden.
                Log.v("wae", "CustomView is showing! switch to current view!" + topView);
                if (topView instanceof VideoView) {
                    final VideoView video = (VideoView) topView;
                    WaeApplication.execute(new Runnable() {
                        @Override
                        public void run() {
                            video.stopPlayback();
                        }
                    });
                } else if (topView instanceof AbsoluteLayout) {
                    /**
                     * 兼容弹窗WebView， 此处假定了AbsoluteLayout是弹窗的唯一可能，
                     * 弹窗能后退时由弹窗自己处理
                     */
                    if (WaePopupWebView.webViewGoBack(topView)) {
                        return;
                    }
                }

                showView(view);
            } else {
                // RETAIN_SOLE_WEBVIEW and SKIP ignore the key and EXIT always finishes; the
                // remaining modes use the page state below.
                if( WaeSettings.s().backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW) {
                    Log.v("wae", "WaeSettings.s().backAction == WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW!" + topView);
                } else if( WaeSettings.s().backAction == WaeSettings.BackAction.EXIT) {
                    Log.v("wae", "WaeSettings.s().backAction == WaeSettings.BackAction.EXIT!" + topView);
                    super.onBackPressed();
                } else if( WaeSettings.s().backAction == WaeSettings.BackAction.SKIP) {
                    Log.v("wae", "WaeSettings.s().backAction == WaeSettings.BackAction.SKIP!" + topView);
                } else {
                    // 在第一次打开第一页错误页的时候，将会点击back的时候退出app
                    boolean errorNeedExit = false;
                    // A failed first page counts as the start of history: an error code other than
                    // 200 with a history of one entry, or two entries with the current at index 1,
                    // takes the exit path even when the page could go back.
                    if( view.erroCode != 200 ) {
                        WebBackForwardList hist = view.copyBackForwardList();
                        int size = hist.getSize();
                        if( size == 1 || (size == 2 && hist.getCurrentIndex() == 1)) {
                            errorNeedExit = true;
                        }
                    }
                    if (!view.canWaeWebViewGoBack() || errorNeedExit ) {
                        Log.v("wae", " ! canWaeWebViewGoBack" + views.size() );
                        for (int j = 0; j < views.size(); j++) {
                            String url = views.get(j).getUrl();
                            Log.v("wae", " check view array: " + j + " : " + url);
                        }

                        // 如果有多个WebView，多的进行销毁
                        if (views.size() > 1) {
                            // With several pages the front one is closed through its chrome
                            // client, removed and destroyed, and the next one becomes topView and
                            // is shown.
                            view.waeWebChromeClient.onCloseWindow(view);
                            if (views.remove(view)) {
                                view.destroy();
                            }

                            view = views.getFirst();
                            topView = view;
                            showView(view);
                            return;
                        }
                        if( WaeSettings.s().backAction == WaeSettings.BackAction.EXIT_LAST) {
                            super.onBackPressed();
                            return;
                        }
                        if( WaeSettings.s().backAction == WaeSettings.BackAction.EXIT_DBBACK_LAST) {
                            // The first press stores its time and shows a toast; a second press
                            // within 5 s finishes. last_back_press_time starts at -1, so the very
                            // first press never exits.
                            if( System.currentTimeMillis() - last_back_press_time < 5000 ) {
                                Log.d("WaeActivity", "check back press time：need exit! in " + this);
                                super.onBackPressed();
                                return;
                            }
                            Log.d("WaeActivity", "save back press time： in " + this);
                            last_back_press_time = System.currentTimeMillis();
                            Toast.makeText(this, "Press Back Again to Exit", Toast.LENGTH_LONG ).show();
                            return;
                        }
                        // CONFIRM finishes only when the dialog returns "ok"; any other mode falls
                        // through to the history walk below.
                        String exitStr = Internationalization.get("TAG_EXIT", "EXIT ?");
                        if( WaeSettings.s().backAction == WaeSettings.BackAction.CONFIRM ) {
                            WaeDialog.confirm(this, "", exitStr, new WaeDialog.OnCloseListener() {
                                @Override
                                public void onClose(Context context, String selected) {
                                    if ("ok".equalsIgnoreCase(selected) &&
                                            context instanceof Activity) {
                                        ((Activity) context).finish();
                                    }
                                }
                            });
                            return;
                        }
                    }
                    // When savedUrl is set and differs from the current URL, history is searched
                    // backwards for it and the page jumps to the entry just before it. Example:
                    // history A, B, S, C, D with D current at 4 and savedUrl S at 2 gives step
                    // -(4-2+1) = -3, landing on B. Without a usable match it goes back one entry.
                    String savedUrl = view.savedUrl;
                    if( savedUrl != null && !savedUrl.equalsIgnoreCase(view.getUrl()) ) {
                        WebBackForwardList hist = view.copyBackForwardList();
                        if( hist == null ) {
                            Log.v("wae", "no history list!");
                            view.goBack();
                            return;
                        }
                        int cIndex = hist.getCurrentIndex();
                        int i = cIndex;
                        // The pre-decrement checks indexes cIndex-1 down to 1, so entry 0 is never
                        // matched.
                        while (--i > 0) {
                            WebHistoryItem item = hist.getItemAtIndex(i);
                            String iUrl = item.getUrl();
                            Log.v("wae", "BACK, index: " + i + ":" + cIndex + ":" + iUrl + ":" + savedUrl);
                            if (iUrl.equalsIgnoreCase(savedUrl)) {
                                int step = 0 - (cIndex - i + 1);
                                Log.v("wae", "BACK, step: " + step);
                                if (view.canGoBackOrForward(step)) {
                                    view.goBackOrForward(step);
                                    return;
                                }
                            }
                        }
                    }
                    view.goBack();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    // Time in milliseconds of the last back press that showed the exit toast.
    long last_back_press_time = -1L;
}
