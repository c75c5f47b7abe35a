/*
 * Sets up WebViews for the app. The full FormatWebView installs the clients, an overlay scrollbar
 * style, JavaScript and file access and optional image blocking, and turns off saving of form data
 * and passwords; with zoom set it also applies a screen-based initial scale and turns off user
 * zoom. getInitScaleValue computes that scale as a percent and caches it in scale_value, which
 * PrisavoWebView reads back without recalculating. The remaining methods reach WebView's private
 * members by reflection, and when a lookup or call fails the exception is printed and the view is
 * left unchanged.
 */
package com.prisavo.tools.ui;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/* Default web view settings */
public class WebViewSettingUtil {
    @SuppressWarnings("unused")
    private static final String Tag = "jiapeng_webview";
    @SuppressWarnings("unused")
    private static final boolean DEBUG = false;
    
    /**
     * The initial scale as a percent, cached between calls; it stays 100 until getInitScaleValue
     * is called with needReCalculate true.
     */
    private static int scale_value = 100; 

    /**
     * Same as the full setup with zoom false.
     */
    public static void FormatWebView(Activity activity, WebView webView, WebViewClient webViewClient, WebChromeClient webChromeClient, boolean no_image) {
        FormatWebView(activity, webView, webViewClient, webChromeClient, no_image, false);
    }

    public static void FormatWebView(Activity activity, WebView webView, WebViewClient webViewClient, WebChromeClient webChromeClient, boolean no_image, boolean zoom) {
        WebSettings mWebSettings = webView.getSettings();
        // Without zoom, the initial scale and zoom settings keep the WebView's own defaults.
        if(zoom){
            webView.setInitialScale(getInitScaleValue(activity, true));
            settingDefaultZoom(activity, mWebSettings);
        }
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);

        if (no_image) {
            mWebSettings.setBlockNetworkImage(true);
        }

        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAllowFileAccess(true);
        mWebSettings.setLightTouchEnabled(true);
        mWebSettings.setSaveFormData(false);
        mWebSettings.setSavePassword(false);
    }
    
    /**
     * Applies only the screen-based initial scale and zoom settings, with no clients or other
     * settings.
     */
    public static void FormatWebView(Activity activity, WebView webView) { 
        WebSettings mWebSettings = webView.getSettings();
        webView.setInitialScale(getInitScaleValue(activity, true));
        settingDefaultZoom(activity, mWebSettings);
    }
    
    private static void settingDefaultZoom(Activity activity, WebSettings mWebSettings){
        mWebSettings.setBuiltInZoomControls(false);
        mWebSettings.setSupportZoom(false);
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int densityDpi = dm.densityDpi;
        mWebSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
    }
    
    public static int getInitScaleValue(Activity activity, boolean needReCalculate){
        if(needReCalculate){
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float width = dm.widthPixels;
            float height = dm.heightPixels;
            float scale = 1f;
            // Scales against a 1280x720 reference that gives 100. For screens wider than 16:9 the
            // height decides (height/72), otherwise the width does (width/128). For 1920x1080 the
            // two products are equal, so the width gives 15.0 and the result is 150; for 2400x1080
            // the height gives 15.0 and the result is also 150.
            if(height*16 < width*9){
                scale = height/72;
            } else {
                scale = width/128;
            }
            Log.d("jiapeng_screen", "scale:" + scale);
            // Multiplying by 10 turns the factor into a percent for setInitialScale, and the int
            // cast drops any fraction.
            scale_value = (int)(scale * 10);
        }
        return scale_value;
    }
    
    @Deprecated
    public static void resetWebViewInitScale(Activity activity, WebView webView,
            boolean dispathchKeyEvent) {

        Log.d("jiapeng", "aaaa");
        // Zooms in seven steps, each of WebView's own zoom increment; the activity and flag
        // arguments are not read.
        webView.zoomIn();
        webView.zoomIn();
        webView.zoomIn();
        webView.zoomIn();
        webView.zoomIn();
        webView.zoomIn();
        webView.zoomIn();
    }
    
    @Deprecated
    public static void resetWebViewInitScale(WebView webView, float newWebViewScale) {
		try {
			// The method is found by name and by a (float, boolean) signature; where WebView
			// declares no such method, NoSuchMethodException is printed and nothing changes.
			Method m = WebView.class.getDeclaredMethod("zoomWithPreview", new Class[] { float.class, boolean.class });
			m.setAccessible(true);
			m.invoke(webView, new Object[] { newWebViewScale, true });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Writes the WebView's private mActualScale field through reflection.
     */
    public static void setScale (WebView webView, float scale_value) {
        // Zero and negative values are ignored. getScale is logged before and after the write so
        // that its effect can be seen.
        if (scale_value > 0){
            try {
                float scale = webView.getScale();
                Log.d("jiapeng_scale", " start Scale Value " + scale);
                Field field = WebView.class.getDeclaredField("mActualScale");
                field.setAccessible(true);
                field.setFloat(webView, scale_value);
                scale = webView.getScale();
                Log.d("jiapeng_scale", " End Scale Value " + scale);
            } catch (SecurityException e) {  
                e.printStackTrace();  
            } catch (NoSuchFieldException e) {  
                e.printStackTrace();  
            } catch (IllegalArgumentException e) {
                e.printStackTrace();  
            } catch (IllegalAccessException e) {
                e.printStackTrace();  
            } 
        }
    }
    
    public static void setNewZoomScale(WebView webView, float targetScale, boolean updateTextWrapScale, boolean force) {
    	Log.d("jiapeng_scale", "setNewZoomScale");
		try {
			// Calls WebView's private method of the same name and signature, passing the three
			// arguments through unchanged.
			Method m = WebView.class.getDeclaredMethod("setNewZoomScale", new Class[] { float.class, boolean.class, boolean.class });
			m.setAccessible(true);
			m.invoke(webView, new Object[] { targetScale, updateTextWrapScale, force });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
    }
}
