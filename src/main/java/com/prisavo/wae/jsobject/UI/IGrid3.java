package com.prisavo.wae.jsobject.UI;

/**
 * Grid with four columns on top of IGridBase.
 */
public class IGrid3 extends IGridBase {

    protected void init() {
        // set before super.init() builds the grid
        numColumn = 4;
        super.init();
    }
}
