/*
 * Base for objects exposed to JavaScript in a WaeWebView: each instance gets a numeric id and an
 * interface name taken from its class name, and setWebView attaches the view and then runs the
 * subclass's init.
 */
package com.prisavo.wae;

import android.util.Log;

public abstract class WaeAbstractJsObject {

	public static final int CATE_GENERAL = 0;

	public static final int CATE_SINGLETON = 1;

	public static final int CATE_PERSISTENT = 2;

	public static final int CATE_SHARED = 3;

	private static int totalObjectCount = 1;
	public WaeWebView view;
	/**
	 * Ids start at 1 and rise by one for each instance of any subclass.
	 */
	public int objectId = totalObjectCount++;

	protected String JsInterfaceName = this.getClass().getName().replaceAll("com.prisavo.wae.jsobject.", "");

	protected abstract void init();
	
	public int cate(){
		return CATE_GENERAL;
	}

	public String getJsInterfaceName(){
		return JsInterfaceName;
	}
	
	public int getObjectId(){
		return objectId;
	}

	protected WaeAbstractJsObject(){
		Log.v("wae", "Class is "+JsInterfaceName);
	}
	
	protected void setWebView(WaeWebView v){
		this.view = v;
		this.init();
	}
	
	/**
	 * javascript provide method to destroy this object
	 */
	public void destory(){
		view = null;
		JsInterfaceName = null;
		Log.d("wae", this+" will be destoried ");
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
}
