/*
 * Handles WebView callbacks for WaeWebView pages: it sends link clicks to intents or to the view,
 * shows error pages when a load fails, and runs a per-page JavaScript bootstrap. The bootstrap is
 * a state machine on the view's jsObjectHelper. onPageStarted resets it to 0, and onLoadResource
 * steps it to 1 and then 2. Then onLoadResource (when loadJsOnLoading is set) or onPageFinished
 * moves it to 3 and calls execInitJsCode, which leaves it at 4, so the init scripts run once per
 * page. shouldInterceptRequest can answer image requests from WaeWebviewCache.
 */
package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prisavo.tools.ui.WebViewZoomManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class WaeWebViewClient extends WebViewClient {
	/**
	 * Time in milliseconds of the last load error that had an errorUrl. It starts at -1, so the
	 * first such error always passes the one-second check.
	 */
	long last_error_time = -1;
	private Animation mAnimation = null;
	/**
	 * Last URL counted by onPageStarted. Repeated starts for the same URL do not raise the
	 * activity's web_load_count.
	 */
	String last_url = null;

	@Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
	    if (WaeWebChromeClient.isOutputConsoleMessage) {
	    	Log.v("wae", "scalechanged... from " + oldScale + " to " + newScale);
	    }
	    if(view instanceof WaeWebView) {
		    ((WaeWebView) view).measureAtouchView();
	    }
	    measureWebViewScale( view );
	 }
	
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.e("wae", "load page error! -->onReceivedErrorError Code :" + errorCode + " description:" + description + " failingUrl: " + failingUrl);
		}
		

		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.e("wae", "load page error! -->onReceivedError view is: " + view);
		}
		
		// With an errorUrl set, an error more than 1000 ms after the previous one loads that page
		// and returns. A closer error shows a short text and then falls through, so the fatal page
		// below replaces it. Example: with last_error_time -1, an error at t=5000 loads errorUrl;
		// an error at t=5400 is only 400 ms later, so it takes the fallback path.
		if (view instanceof WaeWebView) {
			WaeWebView wview = ((WaeWebView) view);
			wview.erroCode = errorCode;

			if (wview.errorUrl != null && wview.errorUrl.length() > 0) {
				long now = System.currentTimeMillis();
				if (now - last_error_time > 1000) {
					wview.loadUrl(wview.errorUrl);
					last_error_time = now;
					return;
				} else {
					view.loadDataWithBaseURL(null, "Data Error!", "text/html", "UTF-8", null);
					last_error_time = now;
				}
			}
		}
		
		Log.w("wae", "load page error! -->onReceivedError errorCode is: " + errorCode + " description: " + description);

		// Reached when there is no errorUrl, when the view is a plain WebView, or after a repeated
		// error.
		view.loadDataWithBaseURL(
				null,
				"<meta charset='UTF-8'/><body style='background-color: black; color: white; font-size: 25px;'>"
					+ "<div style='margin: 200px auto; text-align: center;'><h2>Fatal</h2> "
					+ "<p>Please retry later!<p></div></body>",
				"text/html", "UTF-8", null);
	}

	@Override
	@SuppressLint({ "NewApi", "NewApi" })
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		Log.e("wae", "load page error!-->onReceivedSslError");
		setWhiteBackground(view);

		// the default handling cancels the request
		super.onReceivedSslError(view, handler, error);
	}

	public void setAnimation(Animation animation) {
		this.mAnimation = animation;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// Returning true tells the WebView the URL was handled here and it must not load it
		// itself. Only the last branches leave the decision to the superclass.
		boolean result = true;
		if (mAnimation != null) {
			webView.startAnimation(mAnimation);
		}

		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.d("wae", "load url : " + url);
		}
		if (webView instanceof WaeWebView) {
			WaeWebView view = (WaeWebView) webView;
			// Tel, geo and mailto links go to external apps. An .mp4 URL is only logged, and since
			// result stays true it is not loaded at all. .3gp and .mp3 URLs open by MIME type.
			if (url.startsWith("tel:")) {
				view.startIntentByAction(url, Intent.ACTION_DIAL);
			} else if (url.startsWith("geo:") || url.startsWith("mailto:")) {
				view.startIntentByAction(url, Intent.ACTION_VIEW);
			} else if (url.endsWith(".mp4")) {
				Log.v("wae", "TODO, load mp4 in a new page with video tag!");
			} else if (url.endsWith(".3gp")) {
				Log.v("wae", "TODO and to test to play a video in external activity!");
				view.startIntentByMime(url, "video/*");
			} else if (url.endsWith(".mp3")) {
				Log.v("wae", "TODO and to test to play a audio in external activity!");
				view.startIntentByMime(url, "audio/*");
			} else if (url.toLowerCase().indexOf("tva") == 0) {
				view.loadUrl(url);
			} else {
				view.savedUrl = url;
				result = super.shouldOverrideUrlLoading(webView, url);
			}
		} else {
			result = super.shouldOverrideUrlLoading(webView, url);
		}

		return result;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		// A host view that is not a WaeWebView shows an error dialog and stops loading. This lets
		// the branch below assume the WaeWebView type.
		if (!(view instanceof WaeWebView)) {
			WaeDialog.message(view.getContext(), "System Error!", "System meet a fatal error, data type is invalid!");

			if (WaeWebChromeClient.isOutputConsoleMessage) {
				Log.v("wae", "fatal: non waewebview when loading " + url);
			}
			view.stopLoading();
		} else {
			WaeWebView myview = (WaeWebView) view;
			myview.setBackgroundColor(myview.backgroundColor);
			myview.invalidate();

			if (myview != null && myview.activity != null) {
				// Counts a load only when the URL differs from the previous start, so reloading
				// the same URL several times in a row adds one.
				if (last_url == null || !(last_url.equals(url))) {
					myview.activity.web_load_count++;
					last_url = url;
				}

				if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
					for (WaeWebView monitoringWaewView : myview.beMonitoredList) {
						monitoringWaewView.broadcastStatus(WaeWebView.WebViewStatus.PageStarted, url);
					}
				}
			
				if(myview != null && myview.jsObjectHelper != null) {
					// Resets the bootstrap so the init scripts run again for the new page.
					myview.jsObjectHelper.setState(0);
	
				    // drop every non-persistent js object left over from the previous page
				    HashMap<Integer, WaeAbstractJsObject> objectPool = myview.jsObjectHelper.objectPool; 
				    if(objectPool != null && objectPool.size() > 0){
				    	Collection<WaeAbstractJsObject> temp = objectPool.values();
				    	// Iterates over a copy, because removing from objectPool while walking its
				    	// live values view would throw ConcurrentModificationException.
				    	// WaePersistentJsObject entries survive page changes.
				    	Collection<WaeAbstractJsObject> copy = new ArrayList<WaeAbstractJsObject>(temp.size());
				    	copy.addAll(temp);
				    	try{
				    		for(WaeAbstractJsObject jsObject:copy){
				    			if(!(jsObject instanceof WaePersistentJsObject)){
									WaeAbstractJsObject obj = myview.jsObjectHelper.objectPool.remove(jsObject.getObjectId());
									Log.d("wae","Check Js Object: remove " + jsObject.getObjectId() + ":"+ obj);
									obj.destory();
				    			}
							}    		
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}
				    	copy.clear();
				    }
				}
			}
		}
	}

	/**
	 * Runs the shared "_js_pageinit" preload script, then the view's own preloadJS if one is set,
	 * both synchronously. It then marks the helper state 4, so no caller runs the scripts again
	 * for this page.
	 */
	protected void execInitJsCode(WaeWebView view, boolean hasLoaded)
	{
		view.execScriptBlockSync( WaeSettings.s().preloadScripts.get("_js_pageinit") );
		if(view.preloadJS != null){
			view.execScriptBlockSync(view.preloadJS);
		}
		view.jsObjectHelper.setState(4); 
	}
	
	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		WebResourceResponse response = null;
		// The singleton cache is created on the first request. Its root is the app cache directory
		// for the INTERNAL home type and the TVA home path otherwise.
		if(WaeSettings.s().useLocalImageCache) {
			WaeWebviewCache cache = WaeWebviewCache.getWaeWebviewCache();
			
			if(cache == null){
				if(WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL){
					String cachePath = view.getContext().getCacheDir().getAbsolutePath();
					cache = WaeWebviewCache.initWaeWebviewCache(cachePath);
				} else {
					String cachePath = WaeSettings.s().getTVAHOME(view.getContext());
					cache = WaeWebviewCache.initWaeWebviewCache(cachePath);
				}
			}
			
			// Only png and jpg URLs over http(s) use the cache. A hit streams the stored file; a
			// miss returns a response that is fed while the download runs.
			if(!(cache.supportCache(url))){
				response = super.shouldInterceptRequest(view, url);
			}else{
				response = cache.getCachedResponse(url);
				if(response == null){
					response = cache.loadAndResponse(url);
				}
			}
		}else{
			response = super.shouldInterceptRequest(view, url);
		}

		return response;
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
	    super.onLoadResource(view, url);
	    
	    WaeWebView myview = (WaeWebView)view;
	    if (myview != null && myview.jsObjectHelper != null){
	    	 // Each resource load advances the state from 0 to 1 to 2. At 2 the init code runs
	    	 // early only when loadJsOnLoading is set. Example: with the flag on, the third
	    	 // resource load moves the state to 3, runs the scripts and ends at 4.
	    	 if(myview.jsObjectHelper.state() == 0) {
	    		 myview.jsObjectHelper.setState( 1 );
	    	 } else if(myview.jsObjectHelper.state() == 1) {
	    		 myview.jsObjectHelper.setState( 2 );
	    	} else if (myview.jsObjectHelper.state() == 2){
	    		if(!WaeSettings.s().loadJsOnLoading){
	    			Log.v("wae", "loadJsOnLoading is false, don't exec init js code , until page is loaded!");
	    		}else {
		    		myview.jsObjectHelper.setState(3);
					myview.jsObjectHelper.onPageInitialized(); 
					this.execInitJsCode(myview, false);
	    		}
	    	}
	    }
		 else {
	    	Log.v("wae", " myview.jsObjectHelper or  myview.jsObjectHelper is null ");
	    }
	}
 
	/*
	 * Callback invoked from onPageFinished.
	 */
	static OnFinish mOnFinish;

	/**
	 * The callback is stored in a static field, so one callback serves every client and a later
	 * call replaces it. Null stops the calls.
	 */
	public static void setOnFinish(OnFinish onfinish) {
		mOnFinish = onfinish;
	}

	public interface OnFinish {
		void OnFinish();
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		
		if (mOnFinish != null) {
			mOnFinish.OnFinish();
		}

		WaeWebView myview = (WaeWebView)view;		
		if(myview != null && myview.jsObjectHelper != null) {
			// Runs the init scripts for pages that never reached state 3 during resource loads,
			// such as pages with few resources or with loadJsOnLoading off.
			if(myview.jsObjectHelper.state() < 3) {
				myview.jsObjectHelper.setState(3);
				myview.jsObjectHelper.onPageInitialized();
				this.execInitJsCode(myview, false);
			}
			
			if (myview.isCanbeMonitored() && myview.beMonitoredList != null && !myview.beMonitoredList.isEmpty()) {
				for (WaeWebView monitoringWaewView : myview.beMonitoredList) {
					monitoringWaewView.broadcastStatus(WaeWebView.WebViewStatus.PageFinished, url);
				}
			}
			myview.requestFocus();
			measureWebViewScale(view);
		}
	}

	public void setWhiteBackground(WebView view) {
		view.setBackgroundColor(Color.WHITE);
		view.invalidate();
	}

	public void setBlackBackgroud(WebView view) {
		view.setBackgroundColor(WaeSettings.defaultBackgroundColor);
		view.invalidate();
	}
	
	/**
	 * A width of 0 means the view is not laid out yet, so nothing happens. A WaeWebView narrower
	 * than 540 px that spans the whole window gets a double-tap zoom 20 ms later if its scale is
	 * at least 1.0. Example: a 480 px view in a 480 px window at scale 1.0 is zoomed; a 600 px
	 * view is not.
	 */
	private void measureWebViewScale( final WebView view ) {
		Log.v("wae", "measureWebViewScale... view " + view);
		int viewWidth = view.getWidth();
		Log.v("wae", "measureWebViewScale... viewWidth " + viewWidth);
		if(viewWidth == 0) return;
		
		if(view instanceof WaeWebView) {
			WaeWebView waeWebView = (WaeWebView)view;
			if(viewWidth < 540 && waeWebView.activity.getWindow().getDecorView().getWidth() == viewWidth ) {
				waeWebView.activity.uiHandler.postDelayed(new Runnable() {
	                @Override
	                public void run() {
					System.out.println("doDoubleTap" + view.getScale());
	                    if (view.getScale() >= 1.0f) {
	                        WebViewZoomManager.doDoubleTap(view);
	                    }
	                }
	            }, 20);
			}
		}
	}
	
	@Override
	public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
		super.onTooManyRedirects(view, cancelMsg, continueMsg);
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		// 通知应用程序重新发送form数据
		super.onFormResubmission(view, dontResend, resend);
	}

	@Override
	public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
		super.doUpdateVisitedHistory(view, url, isReload);
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		// 处理HTTP身份验证请求
		super.onReceivedHttpAuthRequest(view, handler, host, realm);
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		return super.shouldOverrideKeyEvent(view, event);
	}

	@Override
	public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
		Log.d("WAE", "onUnhandledKeyEvent: " + event.getKeyCode() + ":" + (event.getAction() == KeyEvent.ACTION_DOWN));
		// When Enter arrives with the soft keyboard active and an onImeClosedListener set, the
		// keyboard is hidden and the listener runs after 50 ms. The event is then consumed without
		// calling super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && view instanceof WaeWebView) {
			final WaeWebView v = ((WaeWebView) view);
			if (v.onImeClosedListener != null) {
				final InputMethodManager imm = (InputMethodManager) v.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				Log.d("SoftInput", "SoftInput Enter in webviewclient: imm.isActive():  " + imm.isActive());
				if (imm.isActive()) {
					v.postDelayed(new Runnable() {
						@Override
						public void run() {
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							v.onImeClosedListener.run();
						}
					}, 50);
					return;
				}
			}
		}
		super.onUnhandledKeyEvent(view, event);
	}

}
