package com.prisavo.wae.jsobject;

import android.annotation.SuppressLint;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RawKey extends WaeAbstractJsObject {
	/**
	 * JS function taking (key, keyCode). keyCode is deleted and redefined through defineProperty
	 * so listeners see the value passed in.
	 */
	public static String key2JSCode="(function(c,v){var e=document.createEvent(\"KeyboardEvent\"); e.initKeyboardEvent('keydown',true,true,document.defaultView,c,0,'',0); delete e.keyCode; Object.defineProperty(e,'keyCode',{'value': v}); document.dispatchEvent(e); })";
	HashMap<Integer,String> jsmap = new HashMap<Integer,String>();
	@Override
	protected void init() {
		
	}
	@Override
	public void destory()
	{
		clear();
	}
	@SuppressLint("NewApi")
	public void onkeydown(int key)
	{
		// Keys with a script run it synchronously in the page. Keys registered through add() are
		// reported as "KeyEvent" instead.
		if (jsmap.containsKey(key))
		{
			String js = jsmap.get(key);
			view.execScriptBlockSync(js);
		}else
			MessageManager.sendMessage(view, objectId,"KeyEvent",key);
	}
	public void add(int key)
	{
		// rawKeyMap holds one owner per key, so this replaces any other RawKey registered for the
		// same key.
		view.rawKeyMap.put(key, this);
	}
	public void addjs(int key,String js)
	{
		view.rawKeyMap.put(key, this);
		jsmap.put(key,js);
	}
	public void add_default_key()
	{
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_DPAD_LEFT,this);
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_DPAD_RIGHT,this);
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_DPAD_UP,this);
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_DPAD_DOWN,this);
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_DPAD_CENTER,this);
		view.rawKeyMap.put(android.view.KeyEvent.KEYCODE_ENTER,this);
		// The D-pad maps to 'a', 'd', 'w', 's' with their uppercase key codes 65, 68, 87, 83.
		// Centre and Enter both map to 'f' (70).
		jsmap.put(android.view.KeyEvent.KEYCODE_DPAD_LEFT,key2JSCode+"('a',65)");
		jsmap.put(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, key2JSCode+"('d',68)");
		jsmap.put(android.view.KeyEvent.KEYCODE_DPAD_UP,key2JSCode+"('w',87)");
		jsmap.put(android.view.KeyEvent.KEYCODE_DPAD_DOWN,key2JSCode+"('s',83)");
		jsmap.put(android.view.KeyEvent.KEYCODE_DPAD_CENTER,key2JSCode+"('f',70)");
		jsmap.put(android.view.KeyEvent.KEYCODE_ENTER,key2JSCode+"('f',70)");
	}
	public void remove(int key)
	{
		view.rawKeyMap.remove(key);		
		jsmap.remove(key);
	}
	public void clear()
	{
		// Under the map's lock, removes only entries whose owner has this objectId. Entries of
		// other objects stay in place.
		synchronized (view.rawKeyMap) {
			Iterator<Map.Entry<Integer, RawKey>> iter = view.rawKeyMap.entrySet().iterator();
			while (iter.hasNext()) { 
				Map.Entry<Integer, RawKey> entry = iter.next(); 
				if (entry.getValue().objectId == objectId)
					iter.remove();
			}
			jsmap.clear();
		}
	}
}
