/*
 * A WebView that, each time it gains focus, writes the cached initial scale from
 * WebViewSettingUtil into WebView's private mDefaultScale field by reflection. Only the two public
 * constructors register the view as its own focus listener, so only views built through them get
 * this behavior. The reflected field is looked up on the first focus gain and kept in
 * mDefaultScaleField for later ones.
 */
package com.prisavo.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.prisavo.tools.ui.WebViewSettingUtil;

import java.lang.reflect.Field;

public class PrisavoWebView extends WebView implements View.OnFocusChangeListener {

    /**
     * Passed to getInitScaleValue; with needReCalculate false that call returns the cached value
     * without reading this activity.
     */
    private Activity mActivity = null;
    private Field mDefaultScaleField = null;

    private PrisavoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
    }

    private PrisavoWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private PrisavoWebView(Context context) {
        super(context);
    }
    
    public PrisavoWebView(Context context, Activity mActivity) {
        super(context);
        this.mActivity = mActivity;
        setOnFocusChangeListener(this);
    }

    private PrisavoWebView(Activity mActivity) {
        super(mActivity);
        this.mActivity = mActivity;
    }

    private PrisavoWebView(Activity mActivity, AttributeSet attrs) {
        super(mActivity, attrs);
        this.mActivity = mActivity;
    }

    public PrisavoWebView(Activity mActivity, AttributeSet attrs, int defStyle) {
        super(mActivity, attrs, defStyle);
        this.mActivity = mActivity;
        setOnFocusChangeListener(this);
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // on focus, reapply the stored initial scale to WebView's private mDefaultScale
        if(hasFocus) {
            try {
                if (mDefaultScaleField == null) {
                    mDefaultScaleField = WebView.class.getDeclaredField("mDefaultScale");
                    mDefaultScaleField.setAccessible(true);
                }
                // Converts the percent to a factor, so a cached 150 is written as 1.5f, and the
                // 100 default as 1.0f.
                mDefaultScaleField.setFloat(this, (float)WebViewSettingUtil.getInitScaleValue(mActivity, false) / 100);
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
    }
}
