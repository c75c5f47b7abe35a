package com.prisavo.wae.jsobject.UI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import testutil.Page;

/** What the UI tests do as a page: call an object through the bridge and read the events it sent. */
class UiPage {
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls as the page does, then runs what the call posted to the UI thread. */
	static void call(WebView v, int id, String method, Object... args) {
		Page.bridge(v)._callV(id, method, Page.args(args));
		idle();
	}

	static int count(WebView v, String part) {
		int n = 0;
		for (String s : Page.scripts(v)) {
			if (s.contains(part)) {
				n++;
			}
		}
		return n;
	}

	/** The latest script of v containing part, waiting for the first. */
	static String last(WebView v, String part) {
		String last = Page.await(v, part);
		for (String s : Page.scripts(v)) {
			if (s.contains(part)) {
				last = s;
			}
		}
		return last;
	}

	static void press(Activity a, int key) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		idle();
	}
}
