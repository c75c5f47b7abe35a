package com.prisavo.tools.res;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.InputStream;

public class DrawableUtils {

    /**
     * Decodes a drawable from an asset stream; value.density gives the density the image was
     * drawn for, so it is scaled to the screen like a resource.
     */
    public static Drawable createFromResourceStream(Resources res, TypedValue value,
            InputStream is, String srcName, BitmapFactory.Options opts) {
        return Drawable.createFromResourceStream(res, value, is, srcName, opts);
    }
}
