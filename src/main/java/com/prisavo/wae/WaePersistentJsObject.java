package com.prisavo.wae;

/**
* @desc Persistent Javascript object exists even after web page refreshed.
* Delete javascript reference(variable) to it does not actually destory the object (which exists as long as the browser is alive).
 * Inherit this class to implement  
 */
public   abstract class WaePersistentJsObject extends WaeSingletonJsObject{
    /**
     * Called by WaeJsObjectHelper.onPageInitialized for each pooled instance. It does nothing by
     * default.
     */
    protected void onPageInitialized(){ } //Called when the page has been initialized
    /**
     * Category 2; final so subclasses keep it.
     */
    @Override
    public final int cate(){return 2;}
    public WaePersistentJsObject(){super();}
    public WaePersistentJsObject(WaeWebView v){super();setWebView(v);}
    @Override
    protected abstract void init() ;  
}
