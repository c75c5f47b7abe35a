package com.prisavo.wae.jsobject.UiAcceleration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.uiAcceleration.RenderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import testutil.Page;

/** The native overlays: UiAcceleration.Render over RenderService and WindowView.NativeAnimation. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {

	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static List<View> windows(Context c) {
		return ((ShadowWindowManagerImpl) shadowOf((WindowManager) c.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	@Test
	public void renderDrawsItsNodesOverThePageAndReportsFinishedActions() {
		Application app = RuntimeEnvironment.getApplication();
		RenderService service = Robolectric.buildService(RenderService.class).create().get();
		// the host binds no service by itself: hand WaeActivity's bindService the service's binder
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RenderService.class),
				service.onBind(new Intent(app, RenderService.class)));
		WaeWebView v = Page.open(WindowActivity.class, "file:///portal/a.html");
		idle(0);
		assertEquals(RenderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		WaeJsObjectHelper h = Page.bridge(v);
		int id = Page.create(v, "UiAcceleration.Render");
		String grid = "[{\"location\":\"10,10,100,50\"},{\"location\":\"200,10,100,50\"}]";
		assertEquals("box", h._callS(id, "addUiNodeDef", Page.args("{\"name\":\"FocusBox\",\"id\":\"box\",\"width\":\"1280\",\"height\":\"720\",\"duration\":\"100\",\"grid\":" + org.json.JSONObject.quote(grid) + "}")));
		assertEquals("zoombox", h._callS(id, "addUiNodeDef", Page.args("{\"name\":\"FocusZoomBox\",\"id\":\"zoombox\",\"duration\":\"100\",\"grid\":" + org.json.JSONObject.quote(grid) + "}")));
		assertEquals("zoom", h._callS(id, "addUiNodeDef", Page.args("{\"name\":\"ZoomBox\",\"id\":\"zoom\",\"grid\":" + org.json.JSONObject.quote(grid) + "}")));
		assertEquals("flip", h._callS(id, "addUiNodeDef", Page.args("{\"name\":\"PageFlipper\",\"id\":\"flip\",\"width\":\"100\",\"height\":\"100\"}")));
		assertEquals("", h._callS(id, "addUiNodeDef", Page.args("{\"name\":\"ButtonItem\",\"id\":\"b\"}")));

		h._callV(id, "prepare", Page.args());
		idle(0);
		Page.await(v, "wae[" + id + "].onPrepared(");
		ViewGroup overlay = null;
		for (View w : windows(service)) {
			if (w instanceof android.widget.AbsoluteLayout) {
				overlay = (ViewGroup) w;
			}
		}
		assertEquals(4, overlay.getChildCount());
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		h._callV(id, "startRender", Page.args());
		idle(0);
		assertEquals(View.VISIBLE, overlay.getVisibility());

		String on = "wae[" + id + "].onFinished[";
		h._callV(id, "sendAction", Page.args("{\"name\":\"focus\",\"target\":\"box\",\"args\":\"0\"}", 1));
		idle(0);
		org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
		try {
			org.mozilla.javascript.ScriptableObject window = Page.rhinoWindow(cx, h);
			String js = "wae[" + id + "]";
			cx.evaluateString(window, "var ran = 0; " + js + " = {finishedId: 1, onFinished: [null, function () { ran++; }]};", "page", 1, null);
			cx.evaluateString(window, Page.await(v, on + "1]()"), "finished", 1, null);
			assertEquals("1,true,0", cx.evaluateString(window, "[ran, " + js + ".onFinished[1] === null, " + js + ".finishedId].join()", "check", 1, null));
		} finally {
			org.mozilla.javascript.Context.exit();
		}
		h._callV(id, "sendAction", Page.args("{\"name\":\"focus\",\"target\":\"box\",\"args\":\"1\"}", 2));
		idle(200);
		Page.await(v, on + "2]()");
		for (int i = 0; i < 2; i++) {
			h._callV(id, "sendAction", Page.args("{\"name\":\"focus\",\"target\":\"zoombox\",\"args\":\"" + i + "\"}", 3 + i));
			idle(200);
			Page.await(v, on + (3 + i) + "]()");
		}
		shadowOf(v).clearWasInvalidated();
		h._callV(id, "sendAction", Page.args("{\"name\":\"flip\",\"target\":\"flip\"}"));
		idle(0);
		assertTrue(shadowOf(v).wasInvalidated());

		h._callV(id, "reset", Page.args());
		idle(0);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		h._callV(id, "addUiNodeDef", Page.args("{\"name\":\"ZoomBox\",\"id\":\"zoom\"}"));
		h._callV(id, "prepare", Page.args());
		h._callV(id, "startRender", Page.args());
		idle(0);
		assertEquals(1, overlay.getChildCount());
		assertEquals(View.VISIBLE, overlay.getVisibility());
		h._callV(id, "stopRender", Page.args());
		idle(0);
		assertEquals(View.INVISIBLE, overlay.getVisibility());
	}

	@Test
	public void nativeAnimationShowsItsViewListMovesFocusAndExits() throws Exception {
		WaeWebView v = Page.open(WindowActivity.class, "file:///portal/a.html");
		WaeJsObjectHelper h = Page.bridge(v);
		int id = Page.create(v, "WindowView.NativeAnimation");
		h._callV(id, "sendaddress", Page.args("{\"LocalAddress\":[{\"name\":\"home\",\"address\":\"/common_module/drawable/play_bg_n.png\"}]}"));
		assertEquals("/common_module/drawable/play_bg_n.png", WaeApplication.localDrawableMap.get("home"));
		String json = "{\"ViewList\":[" + item("bg", "play_bg_n", 0) + "," + item("a", "play_bg_f", 100) + "," + item("b", "play_bg_p", 400) + "]}";
		h._callV(id, "sendJson", Page.args(json));
		int screen = windows(v.activity).size();
		long end = System.currentTimeMillis() + 5000;
		while (windows(v.activity).size() == screen && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			idle(0);
		}
		ViewGroup layout = (ViewGroup) windows(v.activity).get(screen);
		assertEquals(4, layout.getChildCount());
		ImageView a = (ImageView) layout.getChildAt(1);
		ImageView b = (ImageView) layout.getChildAt(2);
		h._callV(id, "Focuse", Page.args("a"));
		assertNotNull(a.getDrawable());
		h._callV(id, "move", Page.args("b"));
		assertNotNull(b.getDrawable());
		assertEquals(b, layout.getChildAt(layout.getChildCount() - 1));

		h._callV(id, "hide", Page.args());
		assertEquals(screen, windows(v.activity).size());
		h._callV(id, "reload", Page.args());
		assertEquals(layout, windows(v.activity).get(screen));
		assertNotNull(b.getAnimation());

		h._callV(id, "sendkey", Page.args("bottom", "home", "top"));
		h._callV(id, "change", Page.args());
		assertEquals(View.INVISIBLE, a.getVisibility());
		ImageView bg = (ImageView) layout.getChildAt(layout.getChildCount() - 1);
		assertNotNull(bg.getDrawable());
		idle(600);
		assertTrue(Page.await(v, "wae[" + id + "].onCallExit(").contains("['true']"));
		assertTrue(bg.getParent() == null);
		end = System.currentTimeMillis() + 5000;
		while (windows(v.activity).size() > screen && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			idle(0);
		}
		assertEquals(screen, windows(v.activity).size());
		assertTrue(WaeApplication.MARK);
	}

	static String item(String id, String picture, int x) {
		return "{\"id\":\"" + id + "\",\"address\":\"/common_module/drawable/" + picture + ".png\",\"x\":\"" + x + "\",\"y\":\"0\",\"width\":\"200\",\"hight\":\"100\",\"left\":\"" + x + "\",\"top\":\"0\"}";
	}
}
