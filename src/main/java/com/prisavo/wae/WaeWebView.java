package com.prisavo.wae;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import com.prisavo.wae.jsobject.EventListener;
import com.prisavo.wae.jsobject.EventTransition;
import com.prisavo.wae.jsobject.RawKey;
import com.prisavo.wae.pak.WaePackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The WebView every WAE page runs in: carries the page bridge (WaeJsObjectHelper, named
 * "WaeJsObjectHelper" in the page, see wae_init.js), opens tva:// packages and routes keys to JS.
 */
public class WaeWebView extends WebView {
	public static int totalViewsNum = 1;
	public static HashMap<String, WaeWebView> aliases = new HashMap<String, WaeWebView>();

	public enum WebViewStatus {
		PageStarted, ProgressChanged, PageFinished
	}

	public interface IStatusInfoBroadcast {
		void send(WebViewStatus s, String info);
	}

	public WaeActivity activity;
	public WaeJsObjectHelper jsObjectHelper;
	public WaeWebChromeClient waeWebChromeClient;
	public int erroCode = 200;
	public String errorUrl;
	public String savedUrl;
	public boolean isForeground = true;
	public int backgroundColor;
	public String preloadJS;
	public Runnable onImeClosedListener;
	public Runnable updateOverRunnable;
	public HashMap<Integer, String> keyJSMap;
	public HashMap<Integer, String> curKeyJsMap;
	public HashMap<Integer, RawKey> rawKeyMap;
	protected boolean focusWhenInit = true;
	public List<WaeWebView> beMonitoredList;

	private boolean canbeMonitored = false;
	private IStatusInfoBroadcast statusBroadcast;
	private String oneBackStepUrl;
	private boolean jsKeyHooked = false;
	private String packageUrl;
	private HashMap<View, AbsoluteLayout.LayoutParams> atouchViews = new HashMap<View, AbsoluteLayout.LayoutParams>();

	public WaeWebView(WaeActivity a) {
		super(a);
		activity = a;
		init();
	}

	protected void init() {
		jsObjectHelper = new WaeJsObjectHelper(this);
		addJavascriptInterface(jsObjectHelper, "WaeJsObjectHelper");
		waeWebChromeClient = new WaeWebChromeClient(this);
		setWebChromeClient(waeWebChromeClient);
		setWebViewClient(new WaeWebViewClient());

		WebSettings s = getSettings();
		s.setJavaScriptEnabled(true);
		s.setSupportMultipleWindows(true);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setDomStorageEnabled(true);
		s.setDatabaseEnabled(true);
		s.setAllowFileAccess(true);
		s.setAllowFileAccessFromFileURLs(false);
		s.setAllowUniversalAccessFromFileURLs(false);
		s.setGeolocationEnabled(true);
		String ua = WaeSettings.s().getWebViewUserAgent();
		if (ua != null) {
			s.setUserAgentString(ua);
		}

		backgroundColor = WaeSettings.defaultBackgroundColor;
		setBackgroundColor(backgroundColor);

		keyJSMap = new HashMap<Integer, String>();
		curKeyJsMap = new HashMap<Integer, String>();
		rawKeyMap = new HashMap<Integer, RawKey>();
		setFocusable(true);
		setFocusableInTouchMode(true);
		if (focusWhenInit) {
			requestFocus();
		}
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setTag("webview");
		errorUrl = WaePackage.errorUrlString;
		updateOverRunnable = new Runnable() {
			@Override
			public void run() {
				if (packageUrl != null) {
					loadUrl(packageUrl);
				} else {
					reload();
				}
			}
		};
		if (activity.connection == null) {
			activity.initUiAcceleration();
		}
	}

	@Override
	public void loadUrl(String url) {
		if (url.startsWith("javascript:")) {
			super.loadUrl(url);
			return;
		}
		if (!url.equals(errorUrl)) {
			erroCode = 200;
		}
		if (url.startsWith("tva://") || url.startsWith("tvas://")) {
			loadPackage(url);
		} else {
			packageUrl = null;
			super.loadUrl(url);
		}
	}

	/**
	 * tva[s]://host/path/CONFIG.xml#page opens the cached package and updates it in the background
	 * (updateOverRunnable then opens the new version); ##page updates first.
	 */
	private void loadPackage(String url) {
		int sep = url.indexOf('#');
		String cfg = sep > 0 ? url.substring(0, sep) : url;
		String page = sep > 0 ? url.substring(sep + 1) : "";
		boolean updateFirst = page.startsWith("#");
		if (updateFirst) {
			page = page.substring(1);
		}
		if (page.length() == 0) {
			page = "index.html";
		}
		packageUrl = cfg + "#" + page;
		cfg = cfg.replace("tva://", "http://").replace("tvas://", "https://");
		if (WaePackage.isDownloading(cfg)) {
			Log.d("wae", "package is downloading, skip " + url);
			return;
		}
		final WaePackage pak = new WaePackage(activity, cfg, url);
		final String pagePath = "/" + page;
		if (updateFirst || pak.getCurrentPath().length() == 0) {
			pak.updateWithProgress(activity, activity.uiHandler, new Runnable() {
				@Override
				public void run() {
					String path = pak.getCurrentPath();
					WaeSettings s = WaeSettings.s();
					if (path.length() == 0 && s.tvaPathErrorRunnable != null) {
						s.tvaPathErrorRunnable.run();
					}
					if (path.length() == 0 && s.tvaPathErrorUrl != null) {
						WaeWebView.super.loadUrl(s.tvaPathErrorUrl);
					} else {
						WaeWebView.super.loadUrl("file://" + path + pagePath);
					}
				}
			});
		} else {
			super.loadUrl("file://" + pak.getCurrentPath() + pagePath);
			pak.updateOnBg(activity.uiHandler, updateOverRunnable);
		}
	}

	@Override
	public void destroy() {
		jsObjectHelper.destory();
		waeWebChromeClient.destroy();
		while (aliases.values().remove(this)) {
		}
		super.destroy();
	}

	@Override
	public void goBack() {
		if (oneBackStepUrl != null) {
			String url = oneBackStepUrl;
			oneBackStepUrl = null;
			loadUrl(url);
		} else {
			super.goBack();
		}
	}

	public boolean canWaeWebViewGoBack() {
		return oneBackStepUrl != null || canGoBack();
	}

	public void setOneBackStepUrl(String url) {
		oneBackStepUrl = url;
	}

	/** Called from JavaBridge and worker threads: runs js on the UI thread. */
	public void execScriptLineAsync(final String js) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				execScriptBlockSync(js);
			}
		});
	}

	public void execScriptBlockSync(String js) {
		if (js == null || js.length() == 0) {
			return;
		}
		if (WaeSettings.useNewEvalFeature) {
			evaluateJavascript(js, null);
		} else {
			super.loadUrl("javascript:" + js);
		}
	}

	/** Keys put in keyJSMap, curKeyJsMap or rawKeyMap go to the page from now on. */
	public void hookJsKey() {
		jsKeyHooked = true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int code = event.getKeyCode();
		Integer mapped = EventTransition.keysTransition.get(code);
		if (mapped != null) {
			event = withCode(event, mapped);
			code = mapped;
		}
		WaeSettings s = WaeSettings.s();
		if (code == KeyEvent.KEYCODE_ENTER && s.btnEnterToOK) {
			return dispatchKeyEvent(withCode(event, KeyEvent.KEYCODE_DPAD_CENTER));
		}
		if (code == KeyEvent.KEYCODE_DEL && s.btnDelToBack && !keyJSMap.containsKey(code)) {
			return activity.dispatchKeyEvent(withCode(event, KeyEvent.KEYCODE_BACK));
		}
		if (jsKeyHooked && sendKeyToJs(event)) {
			return true;
		}
		return super.dispatchKeyEvent(event) || s.forceHandleKeyEvent;
	}

	private static KeyEvent withCode(KeyEvent e, int code) {
		return new KeyEvent(e.getDownTime(), e.getEventTime(), e.getAction(), code, e.getRepeatCount(), e.getMetaState(),
				e.getDeviceId(), e.getScanCode(), e.getFlags(), e.getSource());
	}

	/** A mapped key is consumed on down and up; on down its JS runs, or "" sends it to the page's EventListener. */
	private boolean sendKeyToJs(KeyEvent event) {
		Integer code = event.getKeyCode();
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		RawKey raw;
		synchronized (rawKeyMap) {
			raw = rawKeyMap.get(code);
		}
		if (raw != null) {
			if (down) {
				raw.onkeydown(code);
			}
			return true;
		}
		String js = keyJSMap.containsKey(code) ? keyJSMap.get(code) : curKeyJsMap.get(code);
		if (js == null) {
			return false;
		}
		if (down) {
			if (js.length() == 0) {
				EventListener.sendKeyEvent(code);
			} else {
				execScriptBlockSync(js);
			}
		}
		return true;
	}

	public void startIntentByAction(String url, String action) {
		startIntent(new Intent(action, Uri.parse(url)));
	}

	public void startIntentByMime(String url, String mime) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), mime);
		startIntent(intent);
	}

	private void startIntent(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w("wae", "no activity for " + intent);
		}
	}

	/** Places a native view over the page; lp is in page coordinates and follows the page scale. */
	public void addAtouchView(View v, AbsoluteLayout.LayoutParams lp) {
		atouchViews.put(v, lp);
		if (v.getParent() == this) {
			updateViewLayout(v, scaled(lp));
		} else {
			if (v.getParent() != null) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			addView(v, scaled(lp));
		}
	}

	public void measureAtouchView() {
		for (Map.Entry<View, AbsoluteLayout.LayoutParams> e : new ArrayList<Map.Entry<View, AbsoluteLayout.LayoutParams>>(atouchViews.entrySet())) {
			if (e.getKey().getParent() == this) {
				updateViewLayout(e.getKey(), scaled(e.getValue()));
			} else {
				atouchViews.remove(e.getKey());
			}
		}
	}

	private AbsoluteLayout.LayoutParams scaled(AbsoluteLayout.LayoutParams lp) {
		float s = getScale();
		return new AbsoluteLayout.LayoutParams(lp.width < 0 ? lp.width : (int) (lp.width * s),
				lp.height < 0 ? lp.height : (int) (lp.height * s), (int) (lp.x * s), (int) (lp.y * s));
	}

	public void requestFocusByForce() {
		setFocusable(true);
		setFocusableInTouchMode(true);
		requestFocus();
	}

	public boolean isCanbeMonitored() {
		return canbeMonitored;
	}

	public void setCanbeMonitored(boolean canbeMonitored) {
		this.canbeMonitored = canbeMonitored;
	}

	public void addWeaWebView2MonitoredList(WaeWebView v) {
		if (beMonitoredList == null) {
			beMonitoredList = new ArrayList<WaeWebView>();
		}
		if (!beMonitoredList.contains(v)) {
			beMonitoredList.add(v);
		}
	}

	public void initWebViewStatusBroadcast(IStatusInfoBroadcast b) {
		statusBroadcast = b;
	}

	public void broadcastStatus(WebViewStatus status, String info) {
		if (statusBroadcast != null) {
			statusBroadcast.send(status, info);
		}
	}
}
