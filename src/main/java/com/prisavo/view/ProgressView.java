/*
 * Builds a full-screen, half-transparent black overlay holding a centered large progress spinner.
 * The overlay is cached per activity class name in a static map and reused while the context
 * matches. linearLayout always holds the overlay that was last built or returned, and
 * getCreatedProgressView hands that back.
 */
package com.prisavo.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;

public final class ProgressView {
    private static LinearLayout linearLayout = null;
    /**
     * Keyed by the activity class's full name, so each activity class keeps at most one overlay.
     */
    private static HashMap<String, LinearLayout> progressViews = new HashMap<String, LinearLayout>(5);

    public static View getProgressView(Context mContext, Class<?> mActivity){

        linearLayout = progressViews.get(mActivity.getName());

        // A cached overlay is reused only for the very same Context instance; a new context, such
        // as a recreated activity, gets a new overlay that replaces the map entry.
        if(null != linearLayout && linearLayout.getContext() == mContext){
            return linearLayout;
        } else {
            // get & set the parent linearlayout
            linearLayout = new LinearLayout(mContext);
            LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            linearLayout.setLayoutParams(fParams);
            linearLayout.setGravity(Gravity.CENTER);
            // ARGB color with alpha 0x88, which gives a half-transparent black backdrop.
            linearLayout.setBackgroundColor(0x88000000);

            // get the progressBar
            ProgressBar progressBar = new ProgressBar(mContext, null,
                    android.R.attr.progressBarStyleLarge);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            progressBar.setLayoutParams(params);
            progressBar.setScrollBarStyle(android.R.attr.progressBarStyleLarge);
            // Only the cached overlay gets id 0x01; the deprecated builder leaves it without one.
            linearLayout.setId(0x01);
            linearLayout.addView(progressBar);

            progressViews.put(mActivity.getName(), linearLayout);
            return linearLayout;
        }
    }
    
    @Deprecated
    public static View getProgressView(Context mContext) {
        // get & set the parent linearlayout
        linearLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams fParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        linearLayout.setLayoutParams(fParams);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.setBackgroundColor(0x88000000);
        
        // get the progressBar
        ProgressBar progressBar = new ProgressBar(mContext, null,
                android.R.attr.progressBarStyleLarge);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        progressBar.setLayoutParams(params);
        progressBar.setScrollBarStyle(android.R.attr.progressBarStyleLarge);
        
        linearLayout.addView(progressBar);
        return linearLayout;
    }
    
    public static View getCreatedProgressView() {
        // Returns null until one of the builders has run.
        return linearLayout;
    }
}
