/*
 * Names that addUiNodeDef accepts; prepare also needs a class with the same name in the nodes
 * package.
 */
package com.prisavo.wae.uiAcceleration;

public enum  NodeDefName {
    FocusBox,
    ZoomBox,
    /**
     * 翻牌机效果的.
     */
    PageFlipper,
    /**
     * 放大缩小一体的
     */
    FocusZoomBox,
}
