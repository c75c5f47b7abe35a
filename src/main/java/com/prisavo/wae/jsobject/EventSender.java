/*
 * Injects input into the hosting web view. Key codes go through the shared WaeEventSender.
 * sendClickLocal dispatches a tap at raw coordinates on the calling thread. focus scales page
 * coordinates and taps on the UI thread, but only while the view is in the foreground.
 */
package com.prisavo.wae.jsobject;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;

import com.prisavo.wae.WaeEventSender;
import com.prisavo.wae.WaePersistentJsObject;

public class EventSender extends WaePersistentJsObject {
	@Override
	protected void init() {
	}
	
	public void sendKey(int keyValue) {
		WaeEventSender.getEventSender().postKeyEvent(new int[]{keyValue});
	}

	public void sendClickLocal(int x , int y) {
		// A down event followed by an up event at the same point forms one tap. Both are recycled
		// after dispatch, returning them to MotionEvent's pool.
		MotionEvent evenDownt = MotionEvent.obtain(System.currentTimeMillis(),  System.currentTimeMillis() + 100,
				MotionEvent.ACTION_DOWN, x, y, 0);
		view.dispatchTouchEvent(evenDownt);
		MotionEvent eventUp = MotionEvent.obtain(System.currentTimeMillis(),  System.currentTimeMillis() + 100,
				MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(eventUp);
		evenDownt.recycle();
		eventUp.recycle();
	}
	
	public void focus(final int x, final int y) {
		Log.d("wae", "EventSender focus : " + x + ":" + y);
		if (view.isForeground) {
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.e("event", "focus start:" + System.currentTimeMillis());
					// Converts page coordinates to view pixels. For example, scale 1.5 turns
					// (100,200) into (150,300), and the move and up events land at (151,301).
					float scale = view.getScale();
					float xPoint = x * scale;
					float yPoint = y * scale;
					MotionEvent downTouchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, xPoint, yPoint, 0);
					MotionEvent moveTouchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),
								SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, xPoint + 1, yPoint + 1, 0);
					MotionEvent upTouchEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), 
								SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, xPoint + 1, yPoint + 1, 0);
					
					int count = 1;
					if (view.activity.isHandleClickByMyself) {
						// When the activity handles clicks itself, the same down-move-up sequence
						// is dispatched twice.
						count = 2;
					}
					for (int i = 0; i < count; i++) {
						view.dispatchTouchEvent(downTouchEvent);
						view.dispatchTouchEvent(moveTouchEvent);
						view.dispatchTouchEvent(upTouchEvent);
					}
					// Recycled only after the loop, because each pass reuses the same three event
					// objects.
					downTouchEvent.recycle();
					moveTouchEvent.recycle();
					upTouchEvent.recycle();
					Log.d("wae", "EventSender really focus point: " + xPoint + ":" + yPoint);					
				}
			});
		}
	}
}
