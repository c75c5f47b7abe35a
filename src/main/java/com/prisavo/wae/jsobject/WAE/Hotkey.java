/*
 * Routes chosen hardware keys from the activity to script: every added key is registered with one
 * shared OnKeyListener that sends Keydown or Keyup events with the key code, and keymap decides
 * whether the key is consumed.
 */
package com.prisavo.wae.jsobject.WAE;

import android.view.KeyEvent;
import android.view.View;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;
import java.util.Iterator;

public class Hotkey extends WaeAbstractJsObject {
	
	@Override
	protected void init() {
		keyListener = new android.view.View.OnKeyListener() {
			public boolean onKey(View v, int key, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN)  {
					MessageManager.sendMessage(view, objectId, "Keydown", key);
				}else if (event.getAction() == KeyEvent.ACTION_UP) {
					MessageManager.sendMessage(view, objectId, "Keyup", key);
				}
				
				// Returning true consumes the key: keys added by addBlockedKey map to true, keys
				// added by addKey to false, and keys not in the map are not consumed.
				return keymap.containsKey(key) ? keymap.get(key) : false;
			}
		};
	}

	public Hotkey() {
		
	}
	public void addKey(int key) {
		keymap.put(key, false);
		view.activity.setHotkeyListener(key, keyListener);
	}
	public void addBlockedKey(int key) {
		keymap.put(key, true);
		view.activity.setHotkeyListener(key, keyListener);
	}
	
	View.OnKeyListener keyListener = null;
	HashMap<Integer, Boolean> keymap = new HashMap<Integer, Boolean>();

	@Override
	public void destory() {
		// Each registered key is unhooked from the activity before the map is cleared, so the
		// activity keeps no hook pointing at this listener.
		Iterator<Integer> it = keymap.keySet().iterator();
		while (it.hasNext()) {
			view.activity.removeHotkeyListener(it.next());
		} 
		keymap.clear();
		keyListener = null;
		super.destory();
	}
}
