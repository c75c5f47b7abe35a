package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Drives a WAE page as the page itself would, under Robolectric.
 * <pre>
 * WaeWebView v = Page.open(WindowActivity.class, "file:///x.html");  // screen started with extra "url"
 * int id = Page.create(v, "DATA.Session");                            // _createobj, as wae.create does
 * Page.bridge(v)._callV(id, "set", Page.args("k", "v 1"));             // args URL-encoded as the page sends them
 * String js = Page.await(v, "wae[" + id + "].onX(");                   // idles the main looper, waits up to 5 s
 * </pre>
 * Page.scripts(v) lists every script the view ran (evaluateJavascript and javascript: URLs); the
 * Recorder shadow that keeps them is installed for every test by robolectric.properties.
 */
public class Page {
	public static final String BRIDGE = "WaeJsObjectHelper";
	private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<WebView, List<String>>();

	public static WaeWebView open(Class<? extends WaeActivity> screen, String url) {
		Intent intent = new Intent().putExtra("url", url);
		WaeActivity a = Robolectric.buildActivity(screen, intent).setup().get();
		return a.views.getFirst();
	}

	public static WaeJsObjectHelper bridge(WebView v) {
		return (WaeJsObjectHelper) shadowOf(v).getJavascriptInterface(BRIDGE);
	}

	public static int create(WebView v, String name) {
		return bridge(v)._createobj(name);
	}

	public static String[] args(Object... a) {
		String[] s = new String[a.length];
		for (int i = 0; i < a.length; i++) {
			s[i] = WaeSettings.encodeURIComponent(String.valueOf(a[i]));
		}
		return s;
	}

	public static List<String> scripts(WebView v) {
		synchronized (SCRIPTS) {
			List<String> l = SCRIPTS.get(v);
			return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
		}
	}

	/** First script of v containing part, waiting up to 5 s for worker threads; fails if none. */
	public static String await(WebView v, String part) {
		long end = System.currentTimeMillis() + 5000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			for (String s : scripts(v)) {
				if (s.contains(part)) {
					return s;
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				break;
			}
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no script with " + part + " in " + scripts(v));
	}

	static void record(WebView v, String js) {
		synchronized (SCRIPTS) {
			List<String> l = SCRIPTS.get(v);
			if (l == null) {
				SCRIPTS.put(v, l = new ArrayList<String>());
			}
			l.add(js);
		}
	}

	@Implements(WebView.class)
	public static class Recorder extends ShadowWebView {
		@RealObject
		WebView real;

		@Implementation
		protected void evaluateJavascript(String js, ValueCallback<String> callback) {
			record(real, js);
			super.evaluateJavascript(js, callback);
		}

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			if (url.startsWith("javascript:")) {
				record(real, url.substring("javascript:".length()));
			}
			super.loadUrl(url, headers);
		}
	}

	/** A page window in Rhino (cx from Context.enter()) with the bridge h and wae_init.js run. */
	public static ScriptableObject rhinoWindow(Context cx, WaeJsObjectHelper h) {
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.getWrapFactory().setJavaPrimitiveWrap(false);
		ScriptableObject window = cx.initStandardObjects();
		window.put("window", window, window);
		window.put(BRIDGE, window, Context.javaToJS(h, window));
		cx.evaluateString(window, WaeSettings.s().preloadScripts.get("_js_pageinit"), "wae_init.js", 1, null);
		return window;
	}
}
