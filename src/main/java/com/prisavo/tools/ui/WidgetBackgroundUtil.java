/*
 * Builds solid-colored rounded-rectangle drawables for view backgrounds, whose padding is applied
 * to any view that uses them as its background.
 */
package com.prisavo.tools.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;

public class WidgetBackgroundUtil {

    public static Drawable getRadiusBackground(int padding, float radius, int color) {
        // RoundRectShape takes eight outer radii as x/y pairs for the four corners, so one radius
        // is repeated for all of them; the null inset and inner radii give a filled shape with no
        // hole.
        float[] radiuses = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };
        ShapeDrawable mDrawable;
        mDrawable = new ShapeDrawable(new RoundRectShape(radiuses, null, null));
        mDrawable.getPaint().setColor(color);
        mDrawable.setPadding(new Rect(padding, padding, padding, padding));
        return mDrawable;
    }
    
    /**
     * radiues must hold the eight corner values, and padding is read as left, top, right and
     * bottom, so it needs at least four entries.
     */
    public static Drawable getRadiusBackground(int[] padding, float[] radiues, int color) {
    	ShapeDrawable mDrawable;
    	mDrawable = new ShapeDrawable(new RoundRectShape(radiues, null, null));
    	mDrawable.getPaint().setColor(color);
    	mDrawable.setPadding(new Rect(padding[0], padding[1], padding[2], padding[3]));
    	return mDrawable;
    }
}
