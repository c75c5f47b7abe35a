package com.prisavo.wae;

/**
 * @desc Javascript object created once and reused until the page is initialized again.
 */
public abstract class WaeSingletonJsObject extends WaeAbstractJsObject {
    @Override
    protected abstract void init();

    /**
     * Empty, so clearing the pools releases nothing unless a subclass overrides it.
     */
    @Override
    public void destory() {
    }

    /**
     * Category 1; subclasses override it.
     */
    @Override
    public int cate() {
        return 1;
    }
}
