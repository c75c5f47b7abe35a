package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.hardware.input.InputManagerGlobal;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeEventSender;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowUiAutomation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import testutil.Page;

/** The key objects of a page: EventListener, RawKey, EventTransition, EventSender, EventTest. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = KeyObjectsTest.Injector.class)
public class KeyObjectsTest {
	WaeWebView v;
	WaeActivity a;
	WaeJsObjectHelper h;

	/** Delivers what Instrumentation injects to the app's windows on the main thread, as the input system does. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class Injector extends ShadowInputManagerGlobal {
		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			return inject(event);
		}

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode, int uid) {
			return inject(event);
		}

		private static boolean inject(final InputEvent event) {
			final CountDownLatch done = new CountDownLatch(1);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					ShadowUiAutomation.injectInputEvent(event);
					done.countDown();
				}
			});
			try {
				return done.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///a.html");
		a = v.activity;
		h = Page.bridge(v);
	}

	@After
	public void reset() {
		EventTransition.keysTransition.clear();
	}

	private boolean press(int key) {
		boolean down = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		return down;
	}

	private List<MotionEvent> touches() {
		final List<MotionEvent> got = Collections.synchronizedList(new ArrayList<MotionEvent>());
		v.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent e) {
				got.add(MotionEvent.obtain(e));
				return true;
			}
		});
		return got;
	}

	@Test
	public void eventListenerRunsJsPerKeyAndKeepsCurrentKeysOverClear() {
		int l = Page.create(v, "EventListener");
		h._callV(l, "addJs", Page.args(KeyEvent.KEYCODE_1, "one();"));
		h._callV(l, "addCurJs", Page.args(KeyEvent.KEYCODE_2, "two();"));
		h._callV(l, "addCurKey", Page.args(KeyEvent.KEYCODE_3));
		assertTrue(press(KeyEvent.KEYCODE_1));
		assertTrue(press(KeyEvent.KEYCODE_3));
		assertTrue(Page.scripts(v).contains("one();"));
		assertTrue(Page.await(v, "wae[" + l + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_3 + "]"));

		h._callV(l, "clear", null);
		press(KeyEvent.KEYCODE_1);
		press(KeyEvent.KEYCODE_2);
		assertEquals(1, Collections.frequency(Page.scripts(v), "one();"));
		assertTrue(Page.scripts(v).contains("two();"));

		h._callV(l, "inactive", null);
		int before = Page.scripts(v).size();
		press(KeyEvent.KEYCODE_3);
		assertEquals(before, Page.scripts(v).size());

		h._callV(l, "holdKey", Page.args(true));
		assertSame(v, a.HoldKeyView);
		h._callV(l, "holdKey", Page.args(false));
		assertNull(a.HoldKeyView);
	}

	@Test
	public void rawKeySendsKeyboardEventsOrKeyEventsUntilCleared() {
		int r = Page.create(v, "RawKey");
		h._callV(r, "add_default_key", null);
		h._callV(r, "add", Page.args(KeyEvent.KEYCODE_5));
		assertTrue(press(KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(Page.scripts(v).contains(RawKey.key2JSCode + "('a',65)"));
		press(KeyEvent.KEYCODE_5);
		assertTrue(Page.await(v, "wae[" + r + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_5 + "]"));

		h._callV(r, "remove", Page.args(KeyEvent.KEYCODE_5));
		h._callV(r, "clear", null);
		int before = Page.scripts(v).size();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		press(KeyEvent.KEYCODE_5);
		assertEquals(before, Page.scripts(v).size());
	}

	@Test
	public void eventTransitionRemapsKeysOnTheWayToThePage() {
		int t = Page.create(v, "EventTransition");
		int l = Page.create(v, "EventListener");
		h._callV(l, "add", Page.args(KeyEvent.KEYCODE_W));
		h._callV(t, "openDefaultTransition", null);
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertTrue(Page.await(v, "wae[" + l + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_W + "]"));

		h._callV(l, "addJs", Page.args(KeyEvent.KEYCODE_X, "x();"));
		h._callV(t, "addKeyTransition", Page.args(KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_X));
		press(KeyEvent.KEYCODE_Y);
		assertTrue(Page.scripts(v).contains("x();"));
		h._callV(t, "removeKeyTransition", Page.args(KeyEvent.KEYCODE_Y));
		h._callV(t, "clear", null);
		press(KeyEvent.KEYCODE_Y);
		press(KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(1, Collections.frequency(Page.scripts(v), "x();"));
		assertEquals(1, count(".onKeyEvent("));

		h._callV(l, "addJs", Page.args(KeyEvent.KEYCODE_F, "fire();"));
		h._callV(t, "setKongshuTransition", null);
		assertTrue(h._callB(t, "isKongshuTransform", null));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertFalse(Page.scripts(v).contains("fire();"));
		EventTransition.openDefaultJsKeyTransition();
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(Page.scripts(v).contains("fire();"));
		h._callV(t, "setCombinationKey", Page.args(KeyEvent.KEYCODE_SHIFT_LEFT));
		assertEquals(KeyEvent.KEYCODE_SHIFT_LEFT, h._callI(t, "getCombinationKey", null));
	}

	private int count(String part) {
		int n = 0;
		for (String s : Page.scripts(v)) {
			if (s.contains(part)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void eventSenderInjectsKeysAndClicksTheView() throws Exception {
		int l = Page.create(v, "EventListener");
		h._callV(l, "add", Page.args(KeyEvent.KEYCODE_9));
		int s = Page.create(v, "EventSender");
		h._callV(s, "sendKey", Page.args(KeyEvent.KEYCODE_9));
		assertTrue(Page.await(v, "wae[" + l + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_9 + "]"));
		// key events posted from the main thread go out on the sender's thread
		h._callV(l, "add", Page.args(KeyEvent.KEYCODE_7));
		WaeEventSender.getEventSender().postKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7),
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
		Page.await(v, "wae[" + l + "].onKeyEvent( { arguments : [" + KeyEvent.KEYCODE_7 + "]");

		List<MotionEvent> got = touches();
		h._callV(s, "sendClickLocal", Page.args(10, 20));
		h._callV(s, "focus", Page.args(30, 40));
		Page.await(v, "");
		assertEquals(5, got.size());
		assertEquals(MotionEvent.ACTION_UP, got.get(1).getAction());
		assertEquals(MotionEvent.ACTION_MOVE, got.get(3).getAction());
		assertEquals(30 * v.getScale() + 1, got.get(4).getX(), 0.01);
	}

	@Test
	public void eventTestSendsMouseClicksAndInjectedKeys() throws Exception {
		List<MotionEvent> got = touches();
		int t = Page.create(v, "EventTest");
		h._callV(t, "sendViewClick", Page.args(7, 8));
		Page.await(v, "");
		assertEquals(2, got.size());
		assertEquals(MotionEvent.ACTION_UP, got.get(1).getAction());
		assertEquals(got.get(0).getDownTime(), got.get(1).getDownTime());
		assertEquals(7f, got.get(1).getX(), 0.01);

		int l = Page.create(v, "EventListener");
		h._callV(l, "add", Page.args(KeyEvent.KEYCODE_8));
		h._callV(t, "SendKeyLocal", Page.args(KeyEvent.KEYCODE_8));
		assertTrue(Page.await(v, "wae[" + l + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_8 + "]"));
	}
}
