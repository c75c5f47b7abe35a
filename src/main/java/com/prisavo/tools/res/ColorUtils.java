/*
 * Returns fixed ARGB color constants for the resource helpers, and builds a new ColorStateList on
 * each getMoreButtonColor call.
 */
package com.prisavo.tools.res;

import android.content.res.ColorStateList;

public class ColorUtils {
    public static int getTitleColor() {
        return 0xFFFFFFFF;
    }
    
    public static int getErrorColor() {
        return 0xFFFFFFFF;
    }
    
    public static int getTipsColor() {
        return 0xFF666666;
    }

    public static int getHelpColor() {
        return 0xff000000;
    }

    public static int getLinkColor() {
        return 0xFF4B4B4B;
    }
    
    public static int getLinkTextColor() {
        return 0xFFD2D2D2;
    }
    
    public static int getButtonColor() {
        return 0xFFFFFFFF;
    }
    
    public static ColorStateList getMoreButtonColor() {
        // ColorStateList takes the first row whose states all match, so pressed and focused
        // outrank disabled, and the empty row is the fallback. For example, a disabled view that
        // is neither pressed nor focused gets 0xFF565656, and an ordinary enabled one gets
        // 0xFF404040.
        final ColorStateList color = new ColorStateList(new int[][]{
                {android.R.attr.state_pressed},
                {android.R.attr.state_focused},
                {-android.R.attr.state_enabled},
                new int[] {}},
            new int[] {
                0xFFFFFFFF,
                0xFFFFFFFF,
                0xFF565656,
                0xFF404040
            });

        return color;
    }
}
