package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import testutil.LocalServer;
import testutil.Page;

/** Child web views, named popups and the flippers, driven through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
	WaeWebView v;
	WaeJsObjectHelper h;
	WaeActivity a;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///portal/a.html");
		h = Page.bridge(v);
		a = v.activity;
		// the host's getUrl() names the last javascript: URL (wae.onResume()); a real WebView keeps the page
		v.loadUrl("file:///portal/a.html");
		idle();
	}

	static void idle() {
		UiPage.idle();
	}

	static void call(WaeWebView v, int id, String method, Object... args) {
		UiPage.call(v, id, method, args);
	}

	void call(int id, String method, Object... args) {
		UiPage.call(v, id, method, args);
	}

	static Object invoke(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void childWebViewsOpenPagesRunScriptsAndReportBackAndClose() throws Exception {
		for (String name : new String[] { "IWeb", "IWebview" }) {
			int id = Page.create(v, "UI." + name);
			String on = "wae[" + id + "].on";
			Page.await(v, on + "Created(");
			WaeWebView child = (WaeWebView) a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
			call(id, "move", 0, 0, 960, 540);
			call(id, "show", true);
			call(id, "open", "b.html");
			assertTrue(name, shadowOf(child).getLastLoadedUrl().matches("file:/+portal/b.html"));

			call(id, "exec", "child()");
			assertTrue(name, Page.scripts(child).toString().contains("child()"));
			invoke(shadowOf(child).getJavascriptInterface("parentWebview"), "exec", "parent()");
			idle();
			assertTrue(name, Page.scripts(v).contains("parent()"));
			if (name.equals("IWebview")) {
				invoke(shadowOf(child).getJavascriptInterface("Webview"), "sendEvent", "Ready", "x");
				assertTrue(Page.await(v, on + "Ready(").contains("x"));
			}

			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			idle();
			Page.await(v, on + "Back( { arguments : [4]");
			call(id, "close", 1, "done");
			Page.await(v, on + "Hide( { arguments : [0]");
			assertTrue(name, Page.await(v, on + "Close(").contains("1,"));
			assertEquals(name, View.GONE, child.getVisibility());
			call(id, "destory");
			assertNull(name, child.getParent());
		}
	}

	@Test
	public void popupsAreNamedShownHookBackAndCloseThroughActivityBack() {
		WaeActivity a = Robolectric.buildActivity(WaeActivity.class).setup().get();
		LinearLayout l = new LinearLayout(a);
		WaeWebView v = a.startWebView(l, l, "file:///portal/a.html");
		idle();
		int id = Page.create(v, "UI.WaePopupWebView");
		String on = "wae[" + id + "].on";
		call(v, id, "createWebView", "menu", "menu.html", 0, 0, 960, 540);
		assertTrue(Page.await(v, on + "Created(").contains("menu"));
		WaeWebView pop = WaeWebView.aliases.get("menu");
		assertTrue(shadowOf(pop).getLastLoadedUrl().matches("file:/+portal/menu.html"));
		call(v, id, "showWebView", "menu", true);
		assertTrue(pop.isShown());

		// host WebViews are laid out with no size, so they cannot hold focus: the key goes to the popup
		call(v, id, "hookBackKey", true);
		pop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
		pop.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
		idle();
		assertEquals(1, count(v, on + "Back( { arguments : [111]"));

		call(v, id, "loadUrl", "menu", "more.html");
		assertTrue(shadowOf(pop).getLastLoadedUrl().matches("file:/+portal/more.html"));
		shadowOf(pop).setCanGoBack(true);
		a.onBackPressed();
		idle();
		Page.await(v, on + "GoBack(");
		ViewGroup box = (ViewGroup) pop.getParent();
		shadowOf(pop).setCanGoBack(false);
		a.onBackPressed();
		idle();
		Page.await(v, on + "Destory(");
		assertNull(box.getParent());
		assertFalse(WaeWebView.aliases.containsKey("menu"));
		assertSame(v, a.topView);

		call(v, id, "createWebView", "bg", 0, 0, 0, 0);
		WaeWebView bg = WaeWebView.aliases.get("bg");
		assertFalse(bg.isForeground);
		call(v, id, "removeWebView", "bg");
		Page.await(v, on + "Closed(");
		assertNull(bg.getParent());
	}

	static int count(WaeWebView v, String part) {
		return UiPage.count(v, part);
	}

	@Test
	public void effectsLoadTheNextPageUnderAFadingScreenshot() {
		int id = Page.create(v, "UI.WebViewEffects");
		call(id, "setAnimation", 200);
		ViewGroup root = a.getRootView();
		int views = root.getChildCount();
		v.setRight(320); // the host's WebView provider ignores setFrame: give the page its size
		v.setBottom(400);
		call(id, "showNext", "file:///portal/next.html");
		assertEquals("file:///portal/next.html", shadowOf(v).getLastLoadedUrl());
		assertEquals(views + 1, root.getChildCount());
		ViewGroup shot = (ViewGroup) root.getChildAt(views);
		assertNotNull(((ImageView) shot.getChildAt(0)).getDrawable());
		// the fade has run: the overlay is gone and the page is in the foreground again
		assertEquals(View.GONE, shot.getVisibility());
		assertTrue(v.isForeground);
		call(id, "showPre", "file:///portal/a.html");
		assertEquals("file:///portal/a.html", shadowOf(v).getLastLoadedUrl());
		assertEquals(views + 1, root.getChildCount());
	}

	@Test
	public void flipperAsksItsGroupByBroadcast() throws Exception {
		int id = Page.create(v, "UI.WebViewFlipper");
		for (String u : new String[] { "a.html", "b.html", "c.html" }) {
			call(id, "add", u);
		}
		assertEquals(3, h._callI(id, "count", Page.args()));
		assertEquals("b.html", h._callS(id, "remove", Page.args(1)));
		assertEquals("", h._callS(id, "remove", Page.args(5)));
		call(id, "showNext");
		call(id, "showPrevious");
		call(id, "show", 1, true);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("com.talmefen.action.flipper.showNext", sent.get(0).getAction());
		assertEquals("next", sent.get(0).getStringExtra("act"));
		assertEquals("com.talmefen.action.flipper.showPrevious", sent.get(1).getAction());
		assertEquals("com.talmefen.action.flipper.show", sent.get(2).getAction());
		assertEquals(1, sent.get(2).getIntExtra("index", -1));

		// once the view goes, its flipper is no longer kept
		Field kept = WebViewFlipper.class.getDeclaredField("webviewFlipperObjects");
		kept.setAccessible(true);
		assertFalse(((Map<?, ?>) kept.get(null)).isEmpty());
		v.destroy();
		assertTrue(((Map<?, ?>) kept.get(null)).isEmpty());
	}

	@Test
	public void innerFlipperMovesThePageIntoThreeViewsAndFlipsThem() throws Exception {
		int first = Page.create(v, "UI.WebViewFlipperInner");
		List<WaeWebView> slots = a.WebViewContainerList;
		assertEquals(3, slots.size());
		ViewFlipper flipper = (ViewFlipper) a.getWebViewAnimationContainer();
		assertSame(flipper, slots.get(0).getParent());
		assertEquals("file:///portal/a.html", shadowOf(slots.get(0)).getLastLoadedUrl());
		int[] ids = new int[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = Page.create(slots.get(i), "UI.WebViewFlipperInner");
		}
		assertSame(slots, a.WebViewContainerList);
		for (int i = 0; i < 4; i++) {
			call(slots.get(0), ids[0], "add", "file:///p" + i + ".html");
		}
		assertEquals(4, Page.bridge(v)._callI(first, "count", Page.args()));
		call(slots.get(0), ids[0], "show", 0, false);
		assertEquals("file:///p1.html", shadowOf(slots.get(1)).getLastLoadedUrl());
		assertEquals("file:///p3.html", shadowOf(slots.get(2)).getLastLoadedUrl());
		Page.await(slots.get(0), "wae[" + ids[0] + "].onForeground(");

		call(slots.get(0), ids[0], "showNext");
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(1, Page.bridge(slots.get(1))._callI(ids[1], "getCurIndex", Page.args()));
		assertTrue(slots.get(1).isForeground);
		assertFalse(slots.get(0).isForeground);
		assertFalse(slots.get(2).isForeground);
		assertEquals("file:///p2.html", shadowOf(slots.get(2)).getLastLoadedUrl());

		call(slots.get(1), ids[1], "show", 3, true);
		assertEquals("file:///p3.html", shadowOf(slots.get(2)).getLastLoadedUrl());
		assertEquals("file:///p0.html", shadowOf(slots.get(0)).getLastLoadedUrl());
		assertEquals(2, flipper.getDisplayedChild());
		Page.await(slots.get(2), "wae[" + ids[2] + "].onForeground(");

		Field kept = WebViewFlipperInner.class.getDeclaredField("webviewFlipperObjects");
		kept.setAccessible(true);
		int objects = ((Map<?, ?>) kept.get(null)).size();
		slots.get(2).destroy();
		assertEquals(objects - 1, ((Map<?, ?>) kept.get(null)).size());
	}

	@Test
	public void picsFlipperShowsDownloadedPicturesWithOrWithoutAnimation() throws Exception {
		LocalServer server = new LocalServer().put("/p1.png", Files.readAllBytes(new File("src/main/res/drawable/ilistbgkandy.png").toPath()));
		try {
			final int id = Page.create(v, "UI.PicsFlipper");
			call(id, "init", 640, 360, 10, 20);
			LinearLayout box = a.pic_flipper_layout;
			assertSame(a.abs_layout, box.getParent());
			bridge(id, "showPicOnUrl", server.url("/p1.png"), "first", 8, 100, 9, 100);
			ViewGroup shown = (ViewGroup) box.getChildAt(box.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
			assertNotNull(((ImageView) shown.getChildAt(0)).getDrawable());
			assertEquals("first", ((TextView) shown.getChildAt(1)).getText().toString());
			assertTrue(new File(a.getFilesDir(), "flipper_pic/p1.png").isFile());

			bridge(id, "showPicOnUrl", server.url("/p1.png"), " ", 10, 0, -1, 0);
			ViewGroup next = (ViewGroup) box.getChildAt(box.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
			assertTrue(next != shown);
			assertEquals(View.GONE, shown.getVisibility());
			assertEquals(View.GONE, next.getChildAt(1).getVisibility());
			assertEquals(1, server.requests.size());

			bridge(id, "release", true);
			assertNull(box.getParent());
			assertFalse(new File(a.getFilesDir(), "flipper_pic/p1.png").exists());
		} finally {
			server.stop();
		}
	}

	/** Calls as the page does, from the bridge thread, then runs what it posted. */
	void bridge(final int id, final String method, final Object... args) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				h._callV(id, method, Page.args(args));
			}
		});
		t.start();
		t.join(10000);
		idle();
	}
}
