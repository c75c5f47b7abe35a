package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.prisavo.wae.localapp.LocalAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import testutil.Page;

/** WaeActivity's key dispatch and Back policy over a page of LocalAppActivity, and WaeDialog. */
@RunWith(RobolectricTestRunner.class)
public class WaeActivityKeysTest {
	WaeActivity a;
	WaeWebView v;

	@Before
	public void open() {
		a = screen();
		v = a.views.getFirst();
	}

	private static WaeActivity screen() {
		return Robolectric.buildActivity(LocalAppActivity.class).setup().get();
	}

	@After
	public void reset() {
		WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
		WaeSettings.s().minKeyRepeatMS = 0;
		WaeWebView.totalViewsNum = 1;
	}

	private boolean press(WaeActivity a, int key) {
		boolean down = a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		return down;
	}

	@Test
	public void keysGoToHotkeysHoldViewThenThePageKeyMaps() {
		WaeJsObjectHelper h = Page.bridge(v);
		v.keyJSMap.put(KeyEvent.KEYCODE_B, "b();");
		int listener = Page.create(v, "EventListener");
		h._callV(listener, "add", Page.args(KeyEvent.KEYCODE_C));
		int raw = Page.create(v, "RawKey");
		h._callV(raw, "addjs", Page.args(KeyEvent.KEYCODE_D, "d();"));
		v.curKeyJsMap.put(KeyEvent.KEYCODE_DPAD_CENTER, "ok();");

		assertTrue(press(a, KeyEvent.KEYCODE_B));
		assertTrue(press(a, KeyEvent.KEYCODE_C));
		assertTrue(press(a, KeyEvent.KEYCODE_D));
		assertTrue(press(a, KeyEvent.KEYCODE_ENTER));
		assertEquals(Collections.frequency(Page.scripts(v), "b();"), 1);
		assertTrue(Page.await(v, "wae[" + listener + "].onKeyEvent(").contains("[" + KeyEvent.KEYCODE_C + "]"));
		assertTrue(Page.scripts(v).contains("d();"));
		assertTrue(Page.scripts(v).contains("ok();"));

		final List<Integer> held = new ArrayList<Integer>();
		View.OnKeyListener hotkey = new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				held.add(-keyCode);
				return true;
			}
		};
		a.setHotkeyListener(KeyEvent.KEYCODE_B, hotkey);
		View hold = new View(a);
		hold.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				held.add(keyCode);
				return true;
			}
		});
		a.HoldKeyView = hold;
		press(a, KeyEvent.KEYCODE_B);
		press(a, KeyEvent.KEYCODE_D);
		hold.setVisibility(View.GONE);
		press(a, KeyEvent.KEYCODE_D);
		assertEquals("[-30, -30, 32, 32]", held.toString());
		assertNull(a.HoldKeyView);
		assertEquals(2, Collections.frequency(Page.scripts(v), "d();"));

		WaeSettings.s().minKeyRepeatMS = 60000;
		press(a, KeyEvent.KEYCODE_A);
		press(a, KeyEvent.KEYCODE_D);
		press(a, KeyEvent.KEYCODE_D);
		assertEquals(3, Collections.frequency(Page.scripts(v), "d();"));
	}

	@Test
	public void backFollowsTheBackActionSetting() {
		shadowOf(v).setCanGoBack(true);
		a.onBackPressed();
		assertEquals(1, shadowOf(v).getGoBackInvocations());
		int pages = Page.create(v, "PageHandler");
		Page.bridge(v)._callV(pages, "setBackPage", Page.args("file:///prev.html"));
		shadowOf(v).setCanGoBack(false);
		a.onBackPressed();
		assertEquals("file:///prev.html", shadowOf(v).getLastLoadedUrl());

		WaeSettings.BackAction[] actions = { WaeSettings.BackAction.SKIP, WaeSettings.BackAction.RETAIN_SOLE_WEBVIEW,
				WaeSettings.BackAction.EXIT, WaeSettings.BackAction.EXIT_LAST, WaeSettings.BackAction.DO_NOTHING };
		boolean[] exits = { false, false, true, true, true };
		for (int i = 0; i < actions.length; i++) {
			WaeActivity s = screen();
			WaeSettings.s().backAction = actions[i];
			s.onBackPressed();
			assertEquals(actions[i].name(), exits[i], s.isFinishing());
		}

		WaeActivity twice = screen();
		WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_DBBACK_LAST;
		twice.onBackPressed();
		assertFalse(twice.isFinishing());
		assertEquals("Press Back Again to Exit", ShadowToast.getTextOfLatestToast());
		twice.onBackPressed();
		assertTrue(twice.isFinishing());
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void backClosesTheFrontViewThenConfirmsExit() {
		WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
		WaeWebView middle = open(v);
		WaeWebView front = open(middle);
		a.onBackPressed();
		assertTrue(shadowOf(front).wasDestroyCalled());
		assertSame(middle, a.topView);
		assertSame(middle, a.views.getFirst());

		a.onBackPressed();
		a.onBackPressed();
		assertSame(v, a.topView);
		assertFalse(a.isFinishing());
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	private WaeWebView open(WaeWebView from) {
		WebView.WebViewTransport t = from.new WebViewTransport();
		from.waeWebChromeClient.onCreateWindow(from, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t));
		return (WaeWebView) t.getWebView();
	}

	@Test
	public void dialogsTakePlainTextAndJson() {
		final List<String> answers = new ArrayList<String>();
		WaeDialog.OnCloseListener listener = new WaeDialog.OnCloseListener() {
			public void onClose(Context context, String selected) {
				answers.add(selected);
			}
		};
		WaeDialog.alert(a, "Title", "plain", listener);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title", shadowOf(d).getTitle());
		assertEquals("plain", shadowOf(d).getMessage());
		click(d, DialogInterface.BUTTON_POSITIVE);

		WaeDialog.confirm(a, "T", "{\"msg\":\"Sure?\",\"title\":\"Json\",\"ok\":\"Yes\",\"cancel\":\"No\"}", listener);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Json", shadowOf(d).getTitle());
		assertEquals("Sure?", shadowOf(d).getMessage());
		assertEquals("Yes", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		click(d, DialogInterface.BUTTON_NEGATIVE);

		WaeDialog.prompt(a, "T", "{\"msg\":\"Pin?\",\"type\":\"password\"}", "", listener);
		d = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) shadowOf(d).getView();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, input.getInputType());
		input.setText("1234");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
		assertEquals("[ok, cancel, 1234]", answers.toString());
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
