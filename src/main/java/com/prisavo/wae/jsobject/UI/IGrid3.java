package com.prisavo.wae.jsobject.UI;

/**
 * Grid with four columns on top of IGridBase.
 */
public class IGrid3 extends IGridBase {

    protected void init() {
        super.init();
        numColumn = 4;
    }
}
