package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testutil.LocalServer;
import testutil.Page;

/** The page bridge, wae_init.js, page load, chrome and link handling of a WindowActivity page. */
@RunWith(RobolectricTestRunner.class)
public class WaeWebViewTest {
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
	}

	@After
	public void reset() {
		WaeWebView.totalViewsNum = 1;
		WaeSettings.s().maxViewCount = 5;
		WaeWebChromeClient.consoleWriter = null;
	}

	@Test
	public void pageCallsJavaObjectsAndGetsTheirEvents() throws Exception {
		int s = Page.create(v, "DATA.Session");
		h._callV(s, "put", Page.args("name", "a b&c"));
		assertEquals("a b&c", h._callS(s, "get", Page.args("name")));
		assertTrue(h._callB(s, "has", Page.args("name")));

		final int alias = Page.create(v, "WAE.Alias");
		Thread bridgeThread = new Thread(new Runnable() {
			public void run() {
				h._callB(alias, "fireEvent", Page.args("Ping", "hi"));
			}
		});
		bridgeThread.start();
		bridgeThread.join(5000);
		assertTrue(Page.await(v, "wae[" + alias + "].onPing(").contains("'hi'"));

		assertEquals(-1, h._createobj("No.Such"));
		assertEquals("", h._callS(s + 1000, "get", Page.args("name")));
	}

	@Test
	public void waeInitBuildsWaeOverTheBridge() {
		Context cx = Context.enter();
		try {
			ScriptableObject window = Page.rhinoWindow(cx, h);
			cx.evaluateString(window, "var got = [];"
					+ "var s = wae.create('DATA.Session'); s.put('k', 'x y');"
					+ "var a = wae.create('WAE.Alias'); a.onPing = function (e) { got.push(e.arguments[0]); };"
					+ "var m = wae.create('WAE.MessageManager');"
					+ "var has = s.has('k'), gone = wae.create('No.Such');"
					+ "a.fireEvent('Ping', s.get('k') + '!');", "page", 1, null);
			assertEquals(Boolean.TRUE, window.get("has", window));
			assertEquals(null, window.get("gone", window));

			cx.evaluateString(window, Page.await(v, ".onPing("), "event", 1, null);
			int aliasId = ((Number) cx.evaluateString(window, "a.id", "id", 1, null)).intValue();
			MessageManager.postMessage(v, aliasId, "Ping", "queued");
			cx.evaluateString(window, Page.await(v, ".checkMessage()"), "check", 1, null);
			NativeArray got = (NativeArray) window.get("got", window);
			assertEquals("x y!", got.get(0));
			assertEquals("queued", got.get(1));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void resumeAndPauseReachEveryViewAndPageLoadRunsInit() {
		ActivityController<WindowActivity> screen = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("url", "file:///a.html")).setup();
		v = screen.get().views.getFirst();
		h = Page.bridge(v);
		WebChromeClient chrome = shadowOf(v).getWebChromeClient();
		WebView.WebViewTransport t = v.new WebViewTransport();
		chrome.onCreateWindow(v, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t));
		WaeWebView opened = screen.get().views.getFirst();
		screen.pause();
		assertTrue(Page.scripts(v).contains("try{wae.onPause();}catch(e){console.log(e);}"));
		assertTrue(Page.scripts(opened).contains("try{wae.onPause();}catch(e){console.log(e);}"));
		screen.resume();
		assertTrue(Page.scripts(opened).contains("try{wae.onResume();}catch(e){console.log(e);}"));

		WebViewClient client = shadowOf(v).getWebViewClient();
		v.preloadJS = "preloaded();";
		int general = Page.create(v, "DATA.Session");
		int persistent = Page.create(v, "WAE.MessageManager");
		client.onPageStarted(v, "file:///b.html", null);
		assertFalse(h.objectPool.containsKey(general));
		assertTrue(h.objectPool.containsKey(persistent));
		for (int i = 0; i < 3; i++) {
			client.onLoadResource(v, "file:///r" + i + ".png");
		}
		assertEquals(WaeJsObjectHelper.READY, h.state());
		int init = Page.scripts(v).indexOf(WaeSettings.s().preloadScripts.get("_js_pageinit"));
		assertTrue(init >= 0);
		assertEquals(init + 1, Page.scripts(v).indexOf("preloaded();"));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void dialogsWindowsAndConsole() {
		WebChromeClient chrome = shadowOf(v).getWebChromeClient();
		final StringBuilder answers = new StringBuilder();
		JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
			public void onJsResultComplete(JsResult r) {
				answers.append(r.getResult()).append(r instanceof JsPromptResult ? ((JsPromptResult) r).getStringResult() : "").append(';');
			}
		};
		chrome.onJsAlert(v, "file:///a.html", "hello", new JsResult(receiver));
		assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		click(DialogInterface.BUTTON_POSITIVE);
		JsResult confirm = new JsResult(receiver);
		chrome.onJsConfirm(v, "file:///a.html", "sure?", confirm);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(shadowOf(confirm).wasCancelled());
		chrome.onJsPrompt(v, "file:///a.html", "name?", "x", new JsPromptResult(receiver));
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Bob");
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("true;trueBob;", answers.toString());

		WaeSettings.s().maxViewCount = 2;
		WebView.WebViewTransport t = v.new WebViewTransport();
		assertTrue(chrome.onCreateWindow(v, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, t)));
		WaeWebView opened = v.activity.views.getFirst();
		assertSame(opened, t.getWebView());
		assertEquals(2, WaeWebView.totalViewsNum);
		assertFalse(chrome.onCreateWindow(v, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, v.new WebViewTransport())));
		assertEquals(2, v.activity.views.size());

		WaeWebView.aliases.put("popup", opened);
		opened.waeWebChromeClient.onCloseWindow(opened);
		assertEquals(1, WaeWebView.totalViewsNum);
		assertEquals(1, v.activity.views.size());
		assertSame(v, v.activity.topView);
		assertTrue(shadowOf(opened).wasDestroyCalled());
		assertFalse(WaeWebView.aliases.containsKey("popup"));
		chrome.onCloseWindow(v);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(v.activity.isFinishing());

		StringWriter console = new StringWriter();
		WaeWebChromeClient.consoleWriter = console;
		chrome.onConsoleMessage(new ConsoleMessage("logged", "page.js", 7, ConsoleMessage.MessageLevel.LOG));
		assertEquals("[page.js][7]\tlogged\r\n", console.toString());
	}

	@Test
	public void linksStartIntentsAndErrorsLoadTheErrorPage() throws Exception {
		WebViewClient client = shadowOf(v).getWebViewClient();
		String[][] links = { { "tel:123", Intent.ACTION_DIAL, null }, { "geo:1,2", Intent.ACTION_VIEW, null },
				{ "mailto:a@b.c", Intent.ACTION_VIEW, null }, { "http://h/m.3gp", Intent.ACTION_VIEW, "video/*" },
				{ "http://h/s.mp3", Intent.ACTION_VIEW, "audio/*" } };
		for (String[] link : links) {
			assertTrue(client.shouldOverrideUrlLoading(v, link[0]));
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(link[1], started.getAction());
			assertEquals(link[0], started.getDataString());
			assertEquals(link[2], started.getType());
		}
		assertFalse(client.shouldOverrideUrlLoading(v, "http://h/next.html"));
		assertEquals("http://h/next.html", v.savedUrl);

		v.errorUrl = "file:///error.html";
		client.onReceivedError(v, -2, "host lookup", "http://h/next.html");
		assertEquals(-2, v.erroCode);
		assertEquals("file:///error.html", shadowOf(v).getLastLoadedUrl());

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		out.putNextEntry(new ZipEntry("portal/index.html"));
		out.write("<html/>".getBytes("UTF-8"));
		out.close();
		LocalServer server = new LocalServer().put("/dl/ZIP_CONFIG.xml", "<r><string version=\"7\" url=\"p.zip\" name=\"portal\"/></r>")
				.put("/dl/p.zip", zip.toByteArray());
		try {
			String tva = "tva://127.0.0.1:" + server.port() + "/dl/ZIP_CONFIG.xml#portal/index.html";
			assertTrue(client.shouldOverrideUrlLoading(v, tva));
			assertTrue(ShadowDialog.getLatestDialog() instanceof CircleProgressDialog);
			long end = System.currentTimeMillis() + 10000;
			while (!shadowOf(v).getLastLoadedUrl().endsWith("/7/portal/index.html") && System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			assertTrue(shadowOf(v).getLastLoadedUrl().startsWith("file:///"));
			assertTrue(shadowOf(v).getLastLoadedUrl().endsWith("/7/portal/index.html"));
			assertEquals(200, v.erroCode);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			server.stop();
		}
	}

	private static void click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
