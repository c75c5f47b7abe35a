/*
 * Holds a key remapping table and a combination-key value, both static, so every instance and
 * every static caller shares them. Script methods add, remove or clear entries, and
 * openDefaultJsKeyTransition fills in seven fixed mappings. It also toggles a touch-to-key mode:
 * setKongshuTransition installs a listener that turns each touch press into a DPAD_CENTER down/up
 * pair, and removeKongshuTransition clears both the flag and the listener.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.wae.WaePersistentJsObject;

import java.util.HashMap;

public class EventTransition extends WaePersistentJsObject {

	@Override
	protected void init() {
	}

	/**
	 * Maps an input key code to its replacement code. A later put for the same input key
	 * overwrites the earlier mapping.
	 */
	public static final HashMap<Integer, Integer> keysTransition =new HashMap<Integer, Integer>(6);
	/**
	 * Shared by all instances; the clear methods reset it to 0.
	 */
	public static int mCombinationKey = 0;

	public	void openDefaultTransition(){
		openDefaultJsKeyTransition();
	}	
	
	/**
	 * Entries are paired by index. When the lengths differ, nothing is added and only a warning is
	 * logged.
	 */
	public void addKeysTransition(int[] inputKeys, int[] mappingKeys) {
		if(inputKeys.length == mappingKeys.length){
			for(int i=0;i<mappingKeys.length;i++)
				keysTransition.put(inputKeys[i], mappingKeys[i]);
		}else {
			Log.w("wae","In Class EventTransition Func addKeysTransition() inputKeys's length  isn't equal mappingKeys's length");
		}

	}

	public void addKeyTransition(int inputKey, int mappingKey) {
		keysTransition.put(inputKey, mappingKey);
	}

	public void removeKeyTransition(int inputKey) {
		keysTransition.remove(inputKey);
	}

	public void clear() {
		keysTransition.clear();
	}
	
	public void setKeySpacingInterval(long spacingInterval){
		// Writes straight into the activity's field; this class keeps no copy of the value.
		view.activity.mKeySpacingInterval = spacingInterval;
	}

	/**
	 * Reported by isKongshuTransform. setKongshuSmartTransition sets it without installing any
	 * listener.
	 */
	private boolean kongshuTransform = false;
	private long beforeTime = 0;
	private long pressDuring = 3000;
	public boolean isKongshuTransform() {
		return kongshuTransform;
	}
	public void setKongshuTransition(){
		kongshuTransform = true;

		// Replaces any touch listener already set on the view.
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					view.dispatchKeyEvent(new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
					view.dispatchKeyEvent(new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
				}
				// Returning true consumes every touch event, so moves, releases and the view's own
				// touch handling no longer see them.
				return true;
			}
		});
	}
	
	public void setKongshuSmartTransition(){
		kongshuTransform = true;
	}
	
	/**
	 * Passing null removes the listener, so touches reach the view's normal handling again.
	 */
	public void removeKongshuTransition(){
		kongshuTransform = false;
		view.setOnTouchListener(null);
	}
	
	public void setCombinationKey(int combinationKey){
		EventTransition.mCombinationKey = combinationKey;
	}
	public void clearCombinationKey(){
		EventTransition.mCombinationKey = 0;
	}
	public int getCombinationKey(){
		return EventTransition.mCombinationKey;
	}
	
	public static void openDefaultJsKeyTransition() {
		keysTransition.put(19, 51); // KEYCODE_DPAD_UP   KEYCODE_W
		keysTransition.put(20, 47); // KEYCODE_DPAD_DOWN KEYCODE_S
		keysTransition.put(21, 29); // KEYCODE_DPAD_LEFT KEYCODE_A 
		keysTransition.put(22, 32 ); // KEYCODE_DPAD_RIGHT KEYCODE_D
		keysTransition.put(23, 34); // KEYCODE_DPAD_CENTER KEYCODE_F
		keysTransition.put(66, 34); // KEYCODE_ENTER KEYCODE_F
		keysTransition.put(67, 4 ); // KEYCODE_DEL KEYCODE_BACK
	}
	public static void clearDefaultJsKeyTransition() {
		keysTransition.clear();
	}
	public static void setDefaultJsCombinationKey() {
		EventTransition.mCombinationKey = 59;
	}
	public static void clearDefaultJsCombinationKey() {
		EventTransition.mCombinationKey = 0;
	}	
}
