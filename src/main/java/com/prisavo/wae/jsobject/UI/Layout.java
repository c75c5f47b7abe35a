/*
 * Lets script move and resize the activity's own window.
 */
package com.prisavo.wae.jsobject.UI;

import android.view.WindowManager;

import com.prisavo.wae.WaeAbstractJsObject;

public class Layout extends WaeAbstractJsObject {
    @Override
    protected void init() {

    }

    public void resize(final int x, final int y, final int w, final int h){
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only x, y, width and height change while other window attributes are kept;
                // setAttributes must be called on the UI thread for the window to apply them.
                WindowManager.LayoutParams params = view.activity.getWindow().getAttributes();
                params.x = x;
                params.height = h;
                params.width = w;
                params.y = y;

                view.activity.getWindow().setAttributes(params);
            }
        });
    }
}
