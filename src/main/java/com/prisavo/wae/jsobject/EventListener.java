/*
 * Lets page script choose which key codes the view handles in script, storing them in the view's
 * keyJSMap, with optional code per key. It also forwards key events to the page. keyJSMap is
 * cleared on every page initialization, so those registrations last for one page; curKeyJsMap
 * entries are not cleared here. The static sendKeyEvent reaches whichever instance was constructed
 * or activated last, until inactive() clears it.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;
import android.view.View;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class EventListener extends WaePersistentJsObject {
	/**
	 * Target of the static sendKeyEvent. It is set by the constructor and active(), and cleared by
	 * inactive().
	 */
	private static EventListener eventListener = null;

	@Override
    protected void onPageInitialized() {
		Log.d("EventListener" , "EventListener onPageInitialized ");
		clear();
	}
	@Override
	protected void init() {
	}
	
	public EventListener() {
		eventListener = this;
	}    
	//注册按键内核层不处理
	public void add(String key) {
		// parseInt throws NumberFormatException for non-numeric text. The empty string means the
		// key is registered with no script code.
		view.keyJSMap.put(Integer.parseInt(key.trim()),"");
	}
	//反注册
	public void remove(String key) {
		// Builds an Integer key, because a String key would never match the Integer keys stored by
		// add.
		view.keyJSMap.remove(new Integer(key.trim()));
	}
	
	public void clear() {
		if(view.keyJSMap != null){
			Log.d("EventListener" , "EventListener clear cur key map!");
			view.keyJSMap.clear();
		}
		// Called even when the map is null, so the view re-hooks its key handling after every
		// clear.
		view.hookJsKey();
	}
	
	private void sendKeyEventInner(int key) {
		Log.d("EventListener","sendKeyEventInner : " + view.getVisibility() + ":" + (View.VISIBLE == view.getVisibility()) );
		// Delivers the key code to the page as a "KeyEvent" message addressed by this object's id.
		MessageManager.sendMessage(view, objectId, "KeyEvent", key);
	}
	
	public void active() {
		eventListener = this;
	}
	
	public void inactive() {
		eventListener = null;
	}
	
	public static void sendKeyEvent(int key) {
		// Does nothing while no instance is active, so key events are dropped.
		if(null != eventListener) {
			eventListener.sendKeyEventInner(key);
		}
	}
	//注册按键内核层 调用key对应的js代码
	public void addJs(int key , String jscode) {
		// init() is empty in this class, so the call has no effect before the put.
		init();
		view.keyJSMap.put(new Integer(key), jscode);
	}
	//注册按键内核层 调用key对应的js代码
	public void addCurJs(int key , String jscode) {
		Log.d("EventListener","addCurJs ,don't use it, it will not clean the key after page reload!");
		// curKeyJsMap is not touched by clear(), so these entries survive a page reload.
		view.curKeyJsMap.put(new Integer(key), jscode);
	}
	
	public void addCurKey(int key) {
		Log.d("EventListener","addCurJs ,don't use it, it will not clean the key after page reload!");
		view.curKeyJsMap.put(new Integer(key), "");
	}
	
	public void holdKey(boolean isHold){
		if(isHold){
			// Stores this view on the activity while held, and clears it when released.
			view.activity.HoldKeyView = view;
		}else{
			view.activity.HoldKeyView = null;
		}
	}
	
}
