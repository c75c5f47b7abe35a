/*
 * Gives script a loading object whose calls all have no effect; getCurrentStatus always returns
 * -1.
 */
package com.prisavo.wae.jsobject.UI;

import com.prisavo.wae.WaeAbstractJsObject;

public class Loading extends WaeAbstractJsObject {
    @Override
    protected void init() {
    }

    public void show() {
    }

    public void hide() {
    }

    public void setStyle() {
    }

    public int getCurrentStatus() {
        return -1;
    }

    public void setMonitor(String callback) {
    }
}
