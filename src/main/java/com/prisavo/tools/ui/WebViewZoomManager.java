package com.prisavo.tools.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;

/** Zooms a WebView as a user's double tap in its middle does. */
public class WebViewZoomManager {

	public static void doDoubleTap(WebView view) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		long gap = ViewConfiguration.getDoubleTapTimeout() / 3;
		for (int i = 0; i < 2; i++) {
			long down = t + i * 2 * gap;
			tap(view, down, down, MotionEvent.ACTION_DOWN, x, y);
			tap(view, down, down + gap / 2, MotionEvent.ACTION_UP, x, y);
		}
	}

	private static void tap(WebView view, long downTime, long eventTime, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
	}
}
