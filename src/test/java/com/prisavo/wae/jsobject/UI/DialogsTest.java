package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testutil.Page;

/** Dialogs, input, text overlays, touch events and screen settings, driven through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	WaeWebView v;
	WaeJsObjectHelper h;
	WaeActivity a;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///portal/a.html");
		h = Page.bridge(v);
		a = v.activity;
	}

	@After
	public void reset() {
		WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
	}

	static void idle() {
		UiPage.idle();
	}

	void call(int id, String method, Object... args) {
		UiPage.call(v, id, method, args);
	}

	/** The latest event name sent to object id, waiting for the first. */
	String event(int id, String name) {
		return UiPage.last(v, "wae[" + id + "].on" + name + "(");
	}

	int count(String part) {
		return UiPage.count(v, part);
	}

	@Test
	public void dialogAnswersWithTheButtonOrItemChosen() {
		int id = Page.create(v, "UI.Dialog");
		call(id, "setTitle", "Exit?");
		call(id, "setMessage", "Leave the portal");
		call(id, "setOKBtn", "Yes");
		call(id, "setCancelBtn", "No");
		call(id, "setNeutralBtn", "Later");
		call(id, "show");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Leave the portal", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(event(id, "OK").contains("['null']"));
		call(id, "show");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(event(id, "Cancle").contains("['Cancle']"));
		call(id, "show");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		event(id, "Neutral");

		call(id, "showInput", "abc");
		d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("typed");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(event(id, "OK").contains("typed"));

		call(id, "setAllowBack", true);
		call(id, "setTimeout", 100);
		call(id, "show");
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.cancel();
		idle();
		event(id, "Back");
		call(id, "show");
		d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertFalse(d.isShowing());

		call(id, "showList", "{\"News\":\"n1\",\"Films\":\"f2\"}");
		d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(1);
		idle();
		assertTrue(event(id, "ItemClick").contains("f2"));

		call(id, "showHtmlData", "<form></form>", "run()");
		WebView form = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertNotNull(shadowOf(form).getJavascriptInterface("waedialog"));
		shadowOf(form).getWebChromeClient().onCloseWindow(form);
		idle();
		event(id, "close");
	}

	@Test
	public void idleWarningCountsDownThenFinishesUnlessAKeyCancelsIt() {
		int id = Page.create(v, "UI.IExitDialog");
		call(id, "setMessage", "Idle");
		call(id, "show");
		ProgressDialog warn = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Idle [19]", shadowOf(warn).getMessage().toString());
		warn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		idle();
		event(id, "Cancel");
		assertFalse(warn.isShowing());
		call(id, "show");
		warn = (ProgressDialog) ShadowDialog.getLatestDialog();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Idle [19]", shadowOf(warn).getMessage().toString());
		warn.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		idle();

		int second = Page.create(v, "UI.IExitDialog");
		call(second, "show");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertFalse(a.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void passwordDialogReturnsTheTextNothingOrBack() {
		int id = Page.create(v, "UI.PopUpPasswordDialog");
		call(id, "popup", "PIN");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		EditText pin = (EditText) shadowOf(d).getView();
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, pin.getInputType());
		pin.setText("1234");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(event(id, "Result").contains("['1234']"));
		call(id, "popup");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(1, count("wae[" + id + "].onResult( { arguments : ['']"));
		call(id, "popup");
		d = ShadowAlertDialog.getLatestAlertDialog();
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertTrue(count("wae[" + id + "].onResult( { arguments : ['','back']") > 0);
		assertFalse(d.isShowing());
	}

	@Test
	public void progressBarShowsUntilItsTimeoutOrHide() throws Exception {
		int id = Page.create(v, "UI.ProgressBar");
		call(id, "setMessage", "Loading portal");
		call(id, "show", 1);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		long end = System.currentTimeMillis() + 5000;
		while (d.isShowing() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle();
		}
		assertFalse(d.isShowing());
		call(id, "show");
		assertTrue(d.isShowing());
		call(id, "hide");
		assertFalse(d.isShowing());
		call(id, "remove");
	}

	@Test
	public void softInputReportsTypingGoAndClose() {
		int id = Page.create(v, "UI.SoftInput");
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		call(id, "show");
		assertTrue(shadowOf(imm).isSoftInputVisible());
		call(id, "hide");
		assertFalse(shadowOf(imm).isSoftInputVisible());

		call(id, "showNumber3", "12");
		Dialog d = ShadowDialog.getLatestDialog();
		EditText box = (EditText) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("12", box.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER, box.getInputType());
		box.append("3");
		idle();
		assertTrue(event(id, "Input").contains("'123'"));
		box.onEditorAction(EditorInfo.IME_ACTION_GO);
		idle();
		assertTrue(event(id, "InputGo").contains("'123',2"));
		assertTrue(event(id, "InputClose").contains("'123'"));
		assertFalse(d.isShowing());

		// what WaeWebViewClient runs when Enter closes the IME (the host's IME is never active)
		v.onImeClosedListener.run();
		idle();
		assertTrue(event(id, "Close").contains("[0]"));
	}

	@Test
	public void textAndLoadingOverlaysShowTheirTextWithoutTakingFocus() {
		int id = Page.create(v, "UI.ITextview");
		event(id, "Created");
		TextView text = (TextView) a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
		call(id, "setText", "Channel 5");
		call(id, "setFontSize", 30);
		call(id, "setTextColor", 0x00FF00);
		call(id, "show", true);
		assertEquals("Channel 5", text.getText().toString());
		assertEquals(30f, text.getTextSize(), 0.01);
		assertEquals(0xFF00FF00, text.getCurrentTextColor());
		call(id, "setTextColor2", 0xFF0000, 0x80);
		assertEquals(0x80FF0000, text.getCurrentTextColor());
		assertTrue(text.isShown());
		assertFalse(text.isFocused());

		int bar = Page.create(v, "UI.ILoadingBar");
		event(bar, "Created");
		ViewGroup box = (ViewGroup) a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
		call(bar, "setMessage", "Loading");
		call(bar, "show", true);
		assertEquals("Loading", ((TextView) box.getChildAt(1)).getText().toString());
		assertTrue(box.isShown());
		call(bar, "hide");
		assertFalse(box.isShown());
		// a view that does not exist is left alone
		assertFalse(a.show(null, 0, false));
		a.hide(null);
		a.remove(null);
	}

	@Test
	public void touchWheelAndGesturesReachTheObjectsThatHoldThem() {
		int wheel = Page.create(v, "UI.JTouchEvent");
		call(wheel, "holdWheel");
		MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
		c.x = 100;
		c.y = 50;
		c.setAxisValue(MotionEvent.AXIS_VSCROLL, -1f);
		MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
		p.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent scroll = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] { p },
				new MotionEvent.PointerCoords[] { c }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
		assertTrue(a.onGenericMotionEvent(scroll));
		idle();
		assertTrue(event(wheel, "Wheel").contains("[-100,100,50]"));

		int touch = Page.create(v, "UI.JTouchEvent");
		call(touch, "hold");
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 60, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 40, 60, 0));
		idle();
		assertTrue(event(touch, "Down").contains("[40,60]"));
		assertTrue(event(touch, "Up").contains("[40,60]"));

		call(touch, "holdGesture", true);
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_DOWN, 300, 60, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 200, 60, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 60, 0));
		idle();
		event(touch, "GestureDown");
		event(touch, "Scroll");
		assertTrue(event(touch, "Fling").contains("[200"));

		call(touch, "release");
		assertEquals(null, a.jTouchEvent);
		assertEquals(null, a.jTouchEventGestureObj);
	}

	@Test
	public void screenSettingsWindowAndWallpaperPreferences() {
		int ui = Page.create(v, "UI.UISettings");
		call(ui, "set1080P");
		assertEquals("1080", UISettings.getSavedResolution(a));
		call(ui, "set720P");
		assertEquals("720", UISettings.getSavedResolution(a));
		int flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
		call(ui, "setFullScreen", true);
		call(ui, "set", true);
		assertEquals(flags, a.getWindow().getAttributes().flags & flags);
		call(ui, "set", false);
		assertEquals(WindowManager.LayoutParams.FLAG_FULLSCREEN, a.getWindow().getAttributes().flags & flags);
		call(ui, "setFullScreen", false);
		assertEquals(0, a.getWindow().getAttributes().flags & flags);
		call(ui, "setExitType", "EXIT_LAST");
		assertEquals(WaeSettings.BackAction.EXIT_LAST, WaeSettings.s().backAction);
		call(ui, "disableInputMothed");
		assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				a.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE);

		call(Page.create(v, "UI.Layout"), "resize", 10, 20, 640, 360);
		WindowManager.LayoutParams lp = a.getWindow().getAttributes();
		assertEquals(10, lp.x);
		assertEquals(20, lp.y);
		assertEquals(640, lp.width);
		assertEquals(360, lp.height);

		call(Page.create(v, "UI.SysMenu"), "showMenu");
		assertNotNull(shadowOf(a).getOptionsMenu());
		assertEquals(-1, h._callI(Page.create(v, "UI.Loading"), "getCurrentStatus", Page.args()));

		int wp = Page.create(v, "UI.Wallpaper");
		call(wp, "addSoftWallpaper", "home", "/pics/home.png");
		call(wp, "addCurSoftWallpaper", "home", "/pics/mine.png");
		assertEquals("/pics/home.png", h._callS(wp, "getSoftWallpaper", Page.args("home")));
		assertEquals("/pics/mine.png", h._callS(wp, "getCurSoftWallpaper", Page.args("home")));
	}
}
