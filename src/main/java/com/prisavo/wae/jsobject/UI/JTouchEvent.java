/*
 * Passes touch, wheel and gesture input to script: hold, holdWheel and holdGesture register this
 * object in the activity's jTouchEvent, jTouchEventWheel and jTouchEventGestureObj slots, and the
 * fire methods turn events into messages tagged with objectId. release, which destory also runs,
 * clears all three slots.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class JTouchEvent extends WaeAbstractJsObject {
	@Override
	protected void init() {
	}

	@Override
	public void destory() {
		// Slots are cleared before the base cleanup so the activity drops its references first.
		release();
		super.destory();
	}

	/**
	 * Set only through setEmuKey; nothing in this class reads it.
	 */
	public boolean EmuKeyFlag = false;

	public void release() {
		Log.d("JTouchEvent", "release JTouchEvent");
		// Clears every slot even if another object currently holds it.
		view.activity.jTouchEvent = null;
        view.activity.jTouchEventWheel = null;
		view.activity.jTouchEventGestureObj = null;
	}

	public void hold() {
		Log.d("JTouchEvent", "hold JTouchEvent");
		view.activity.jTouchEvent = this;
	}

    public void holdWheel() {
        view.activity.jTouchEventWheel = this;
    }

	public void fireEvent(int action, int x, int y) {
		String event = null;
		// Codes 0 to 3 become Down, Up, Move and Cancel; any other code, e.g. 5, leaves event null
		// and nothing is sent.
		switch (action) {
		case 0:
			event = "Down";
			break;
		case 1:
			event = "Up";
			break;
		case 2:
			event = "Move";
			break;
		case 3:
			event = "Cancel";
			break;
		default:
			break;
		}
		if (event != null) {
			MessageManager.sendMessage(view, objectId, event, x, y);
		}
	}

    public void fireWheelEvent(int deltaY, int mouseX, int mouseY) {
        MessageManager.sendMessage(view, objectId, "Wheel", deltaY, mouseX, mouseY);
    }

	public void holdGesture(boolean hold_flag) {
		// Passing false clears the gesture slot whichever object holds it.
		if (hold_flag)
			view.activity.jTouchEventGestureObj = this;
		else
			view.activity.jTouchEventGestureObj = null;
	}

	public void fireGestureDownEvent() {
		MessageManager.sendMessage(view, objectId, "GestureDown");
	}

	public void fireScrollEvent(float dx, float dy) {
		MessageManager.sendMessage(view, objectId, "Scroll", dx, dy);
	}

	public void fireFlingEvent(float dx, float dy, float vx, float vy) {
		MessageManager.sendMessage(view, objectId, "Fling", dx, dy, vx, vy);
	}
	
	public void setEmuKey(boolean emu_flag) {
		EmuKeyFlag = emu_flag;
	}
}
