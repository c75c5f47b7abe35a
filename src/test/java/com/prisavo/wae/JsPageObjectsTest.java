package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;

import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.jsobject.WAE.Permission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import testutil.Page;

/** The page and window objects: WAE.* and PageHandler, on WindowActivity pages. */
@RunWith(RobolectricTestRunner.class)
public class JsPageObjectsTest {
	static final String PAGE = "http://127.0.0.1:8080/app/a.html";
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, PAGE);
		h = Page.bridge(v);
		// the host's getUrl() answers the last loadUrl, here onResume's "javascript:" call
		v.loadUrl(PAGE);
	}

	@After
	public void reset() {
		WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
		WaeWebChromeClient.isOutputConsoleMessage = false;
		WaeWebView.aliases.clear();
	}

	/** The last script of v containing part, after the looper and workers have run. */
	private static String last(WaeWebView v, String part) {
		Page.await(v, part);
		List<String> all = Page.scripts(v);
		for (int i = all.size() - 1; i >= 0; i--) {
			if (all.get(i).contains(part)) {
				return all.get(i);
			}
		}
		return null;
	}

	@Test
	public void queuedMessagesReachThePageThroughOnePooledManager() {
		Context cx = Context.enter();
		try {
			ScriptableObject window = Page.rhinoWindow(cx, h);
			cx.evaluateString(window, "var got = [], a = wae.create('WAE.Alias');"
					+ "a.onTick = function (e) { got.push(e.arguments.join('|')); };"
					+ "a.onCast = function (e) { got.push('cast ' + e.arguments[0]); };", "page", 1, null);
			int alias = ((Number) cx.evaluateString(window, "a.id", "id", 1, null)).intValue();

			MessageManager.postMessage(v, alias, "Tick", 5L, "x y");
			cx.evaluateString(window, last(v, ".checkMessage()"), "check", 1, null);
			MessageManager.castMessage(v, "WAE.Alias", "Cast", 2.5);
			cx.evaluateString(window, last(v, ".checkMessage()"), "check", 1, null);
			NativeArray got = (NativeArray) window.get("got", window);
			assertEquals("5|x y", String.valueOf(got.get(0)));
			assertEquals("cast 2.5", String.valueOf(got.get(1)));
		} finally {
			Context.exit();
		}
		MessageManager.sendMessage(v, 3, "Size", 7L, true);
		assertTrue(last(v, "wae[3].onSize(").contains("arguments : [7,true]"));
	}

	@Test
	public void objectPoolHandsOutThePagesPooledObjects() {
		int pool = Page.create(v, "WAE.ObjectPool");
		String toast = h._callS(pool, "_persistent", Page.args("Toast"));
		assertEquals(h.persistentObjectPool.get("Toast").toString(), toast);
		assertSame(h.persistentObjectPool.get("Toast"), h.objectPool.get(Page.create(v, "Toast")));
		String pak = h._callS(pool, "_singleton", Page.args("WAE.AppPackage"));
		assertEquals(h.singletonObjectPool.get("WAE.AppPackage").toString(), pak);
		h.onPageInitialized();
		assertTrue(h.singletonObjectPool.isEmpty());
		assertEquals("", h._callS(pool, "_persistent", Page.args("No.Such")));
	}

	@Test
	public void permissionAnswersFromTheListOfThePagesOrigin() {
		int p = Page.create(v, "WAE.Permission");
		assertEquals(2, h._callI(p, "size", null));
		assertEquals("WAE.Window", h._callS(p, "at", Page.args(1)));
		assertEquals("", h._callS(p, "at", Page.args(2)));
		assertTrue(h._callB(p, "can", Page.args("WAE.Window")));
		assertFalse(h._callB(p, "can", Page.args("Process")));

		WaeSettings.s().permissions.put("http://127.0.0.1:8080", ":DATA.Session:Process:");
		h.onPageInitialized();
		assertTrue(h._callB(p, "can", Page.args("Process")));
		assertFalse(h._callB(p, "can", Page.args("WAE.Window")));
		assertEquals("DATA.Session", h._callS(p, "at", Page.args(0)));
		WaeSettings.s().permissions.put("https://127.0.0.1:8443", ":Process:");
		assertEquals(":Process:", Permission.getPermission("https://127.0.0.1:8443/index.html"));
	}

	@Test
	public void settingAndScriptLoaderShapeTheEngine() {
		int s = Page.create(v, "WAE.Setting");
		h._callV(s, "setBackAction", Page.args("skip"));
		assertEquals(WaeSettings.BackAction.SKIP, WaeSettings.s().backAction);
		h._callV(s, "setConsoleLog", Page.args(true));
		assertTrue(WaeWebChromeClient.isOutputConsoleMessage);
		h._callV(s, "setListImageCacheRoot", Page.args("/tmp/img"));
		assertEquals("/tmp/img", WaeSettings.s().localImageCacheRoot);

		int loader = Page.create(v, "WAE.ScriptLoader");
		h._callV(loader, "save", Page.args("boot();"));
		shadowOf(v).getWebViewClient().onPageFinished(v, PAGE);
		assertTrue(Page.scripts(v).contains("boot();"));
		h._callV(loader, "clean", null);
		h.setState(0);
		shadowOf(v).getWebViewClient().onPageFinished(v, PAGE);
		assertEquals(1, java.util.Collections.frequency(Page.scripts(v), "boot();"));
	}

	@Test
	public void windowOpensAChildScreenAndHearsItsClose() {
		Activity parent = v.activity;
		int w = Page.create(v, "WAE.Window");
		h._callV(w, "open", Page.args("b.html?x=1", "{'ORIENTATION':2,'THEME':3}"));
		ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
		assertEquals("http://127.0.0.1:8080/app/b.html?x=1", started.intent.getDataString());
		assertEquals(android.R.style.Theme_Light_NoTitleBar, started.intent.getIntExtra("THEME", 0));

		WindowActivity child = Robolectric.buildActivity(WindowActivity.class, started.intent).create().get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, child.getRequestedOrientation());
		WaeWebView cv = child.views.getFirst();
		assertEquals("http://127.0.0.1:8080/app/b.html?x=1", shadowOf(cv).getLastLoadedUrl());
		Page.bridge(cv)._callV(Page.create(cv, "WAE.Window"), "close", Page.args("done"));
		assertTrue(child.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(child).getResultCode());

		shadowOf(parent).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());
		assertTrue(Page.await(v, "wae[" + w + "].onClose(").contains("'done'"));

		h._callV(w, "hold", null);
		assertSame(v, v.activity.HoldKeyView);
		h._callV(w, "focus", null);
		assertSame(v, v.activity.topView);
	}

	@Test
	public void windowMessagersTalkAcrossScreens() {
		WaeWebView other = Page.open(WindowActivity.class, "file:///other.html");
		WaeJsObjectHelper oh = Page.bridge(other);
		int mine = Page.create(v, "WAE.WindowMessager");
		int theirs = Page.create(other, "WAE.WindowMessager");
		h._callV(mine, "setName", Page.args("one"));
		oh._callV(theirs, "setName", Page.args("two"));

		assertTrue(h._callB(mine, "sendMessage", Page.args("two", "Hello", "hi there")));
		assertTrue(Page.await(other, "wae[" + theirs + "].onHello(").contains("hi%20there"));
		assertTrue(h._callB(mine, "exec", Page.args("two", "answer();")));
		assertTrue(Page.await(other, "answer();") != null);
		oh._callV(theirs, "_setReturn", Page.args("42"));
		assertTrue(Page.await(v, "wae[" + mine + "].onreturn(").contains("'42'"));
		assertFalse(h._callB(mine, "sendMessage", Page.args("three", "Hello", "x")));
		oh._callV(theirs, "destory", null);
		assertFalse(h._callB(mine, "isNameExist", Page.args("two")));
	}

	@Test
	public void aliasesFireExecAndMonitorAcrossViews() {
		WaeWebView other = Page.open(WindowActivity.class, "file:///other.html");
		WaeJsObjectHelper oh = Page.bridge(other);
		int mine = Page.create(v, "WAE.Alias");
		int theirs = Page.create(other, "WAE.Alias");
		h._callV(mine, "setAlias", Page.args("one"));
		oh._callV(theirs, "setAlias", Page.args("two"));
		assertTrue(h._callB(mine, "isExist", Page.args("two")));

		assertTrue(h._callB(mine, "fireEvent", Page.args("two", "Hello", "hi")));
		assertTrue(Page.await(other, "wae[" + theirs + "].onHello(").contains("'hi'"));
		assertTrue(h._callB(mine, "exec", Page.args("two", "answer();")));
		Page.await(other, "answer();");
		oh._callV(theirs, "_setReturn", Page.args("42"));
		assertTrue(Page.await(v, "wae[" + mine + "].onreturn(").contains("'42'"));

		assertFalse(h._callB(mine, "monitorSpecifixWebView", Page.args("two")));
		oh._callV(theirs, "setCanbeMonitored", Page.args(true));
		assertTrue(h._callB(mine, "monitorSpecifixWebView", Page.args("two")));
		shadowOf(other).getWebViewClient().onPageFinished(other, "file:///other.html");
		assertTrue(Page.await(v, "wae[" + mine + "].onPageFinished(").contains("other.html"));
	}

	@Test
	public void activityListenerAndHotkeyFollowTheScreen() {
		ActivityController<WindowActivity> screen = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("url", PAGE)).setup();
		WindowActivity a = screen.get();
		v = a.views.getFirst();
		h = Page.bridge(v);
		int l = Page.create(v, "WAE.ActivityListener");
		screen.pause();
		Page.await(v, "wae[" + l + "].onPause(");
		screen.resume();
		Page.await(v, "wae[" + l + "].onResume(");
		h._callV(l, "destory", null);
		assertNull(a.resumeListener);

		int k = Page.create(v, "WAE.Hotkey");
		h._callV(k, "addKey", Page.args(KeyEvent.KEYCODE_A));
		h._callV(k, "addBlockedKey", Page.args(KeyEvent.KEYCODE_B));
		v.keyJSMap.put(KeyEvent.KEYCODE_A, "a();");
		v.keyJSMap.put(KeyEvent.KEYCODE_B, "b();");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B));
		assertTrue(Page.await(v, "wae[" + k + "].onKeydown(").contains("[" + KeyEvent.KEYCODE_A + "]"));
		assertTrue(Page.await(v, "wae[" + k + "].onKeyup(").contains("[" + KeyEvent.KEYCODE_B + "]"));
		assertTrue(Page.scripts(v).contains("a();"));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		assertFalse(Page.scripts(v).contains("b();"));
		h._callV(k, "destory", null);
		assertTrue(((WaeActivity) a).hotkeyMap.isEmpty());
	}

	@Test
	public void appPackageChecksForAnUpdate() {
		int p = Page.create(v, "WAE.AppPackage");
		h._callV(p, "checkUpdate", Page.args("tva://127.0.0.1:9/none/ZIP_CONFIG.xml#index.html"));
		assertTrue(Page.await(v, "wae[" + p + "].onCheckUpdate(").contains("[true]"));
	}

	@Test
	public void pageHandlerGoesBackInHistoryOrLoads() {
		shadowOf(v).pushEntryToHistory("http://127.0.0.1:8080/app/list.html");
		shadowOf(v).pushEntryToHistory("http://127.0.0.1:8080/app/item.html");
		shadowOf(v).pushEntryToHistory(PAGE);
		int p = Page.create(v, "PageHandler");
		h._callV(p, "loadUrlInHistory", Page.args("http://127.0.0.1:8080/app/list"));
		assertEquals(0, v.copyBackForwardList().getCurrentIndex());
		h._callV(p, "loadUrlInHistory", Page.args("file:///new.html"));
		assertEquals("file:///new.html", shadowOf(v).getLastLoadedUrl());

		h._callV(p, "setBackPage", Page.args("file:///prev.html"));
		h._callV(p, "removeBackPage", null);
		assertFalse(v.canWaeWebViewGoBack());
	}
}
