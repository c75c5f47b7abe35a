/*
 * Handles browser-side events for one WaeWebView. JavaScript alert, confirm and prompt go to
 * WaeDialog. Geolocation is granted, and storage quotas grow up to the WaeSettings caps. Console
 * output is mirrored to a static writer and/or the log. Page progress drives the activity's
 * loading view and is broadcast to monitoring views. Child windows are opened and closed through
 * the activity's views list and the static WaeWebView.totalViewsNum. Page video plays fullscreen
 * in a VideoView. The prevCallback field links onShowCustomView, onProgressChanged and
 * onHideCustomView, so at most one custom view is tracked at a time.
 */
package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.UI.UISettings;

import java.io.IOException;
import java.io.Writer;

public class WaeWebChromeClient extends WebChromeClient {
	/**
	 * The view this client serves; set by the constructor and cleared by destroy, after which
	 * onConsoleMessage and onProgressChanged skip their view-dependent work.
	 */
	private WaeWebView myview;

	/**
	 * Both console switches are static, so they apply to every client instance at once.
	 */
	public static boolean isOutputConsoleMessage = false;
	public static Writer consoleWriter = null;

	/**
	 * Callback of the custom view currently shown; calling onCustomViewHidden on it dismisses that
	 * view. Cleared when a load reaches 10% and in onHideCustomView.
	 */
	private CustomViewCallback prevCallback;

	public void destroy() {
		myview = null;
		prevCallback = null;
	}

	public WaeWebChromeClient(WaeWebView view) {
		super();
		myview = view;
		prevCallback = null;
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin,
			GeolocationPermissions.Callback callback) {
		// Grants every origin without retaining the choice (third argument false), so the prompt
		// callback runs again on later requests.
		callback.invoke(origin, true, false);
		super.onGeolocationPermissionsShowPrompt(origin, callback);
	}
	
	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Requests twice the needed space, capped at maxCacheSize. With a 10 MB cap, 3 MB needed
		// gives 6 MB, while 6 MB needed gives 12 MB, which is not below the cap, so 10 MB is
		// granted.
		if ((spaceNeeded*2) < WaeSettings.s().maxCacheSize) {
			quotaUpdater.updateQuota(spaceNeeded * 2);
		} else {
			quotaUpdater.updateQuota(WaeSettings.s().maxCacheSize);
		}
	}
	
	@Override
	public void onExceededDatabaseQuota(String url, String databaseIdentifier,
			long currentQuota, long estimatedSize, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		Log.v("wae", "quota increased! " + estimatedSize*2);
		// Same doubling rule as the app cache, capped at maxDbSize; the log shows the doubled
		// estimate even when the cap is used instead.
		if (estimatedSize*2 < WaeSettings.s().maxDbSize) {
			quotaUpdater.updateQuota(estimatedSize*2);
		} else {
			quotaUpdater.updateQuota(WaeSettings.s().maxDbSize);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		
		// The writer and the log are independent outputs; each builds the same source name,
		// falling back to "--" plus the page URL when sourceId is empty.
		if (consoleWriter != null) {
			String cname = consoleMessage.sourceId();

			if (cname == null || cname.isEmpty()) {
				if (myview == null) {
					cname = "--";
				} else {
					cname = "--" + myview.getUrl();
				}
			}

			try {
				consoleWriter.write("[" + cname + "][" + consoleMessage.lineNumber()
						+ "]\t" + consoleMessage.message() + "\r\n");
				consoleWriter.flush();
			} catch (IOException e) {
				Log.d("wae", " onConsoleMessage consoleWriter meet ex: "
						+ e.getLocalizedMessage());
				// After the first write failure the static writer is dropped, so later messages
				// from every client skip it rather than fail again.
				consoleWriter = null;
			}
		}
		
		if (isOutputConsoleMessage) {
			String cname = consoleMessage.sourceId();

			if (cname == null || cname.isEmpty()) {
				if (myview == null) {
					cname = "--";
				} else {
					cname = "--" + myview.getUrl();
				}
			}

			Log.d("wae", "[" + cname + "][" + consoleMessage.lineNumber()
					+ "]\t" + consoleMessage.message());
		}
		
		// Returning true marks the message as handled, so WebView does not log it itself.
		return true;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);

		if (myview != null) {

			// a newly started page load dismisses any custom view still shown
			if (newProgress == 10) {
				if (prevCallback != null) {
					prevCallback.onCustomViewHidden();
				}
				prevCallback = null;
			}

			if (myview.activity.addingView != null) {
				View loadingView = myview.activity.addingView.getProgressView();
				if (loadingView != null) {

					// Shown only if not already visible, so repeated progress updates do not add
					// it again.
					if (!loadingView.isShown()) {
						myview.activity.show(
								loadingView,
								-1,
								false
								
						);
					}

					// Hidden at 100%. A later update below 100 finds it hidden and shows it once
					// more.
					if (newProgress == 100) {
						myview.activity
								.hide(loadingView);
					}

				}
			}

			// Every view in the monitored list receives the progress as text, for example "45".
			if (myview.isCanbeMonitored() && (myview.beMonitoredList != null)
					&& (!myview.beMonitoredList.isEmpty())) {
				for (WaeWebView monitoringWaewView : myview.beMonitoredList) {
					monitoringWaewView
							.broadcastStatus(
									WaeWebView.WebViewStatus.ProgressChanged,
									"" + newProgress
									);
				}
			}

		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String msg,
			final JsResult result) {
		String message = msg;
		// Returning true makes the page wait for result. Only the "ok" selection confirms; any
		// other label, or null, cancels.
		WaeDialog.alert(myview.activity, WaeSettings.s().alertTitle, message,
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context context, String selected) {
						if ("ok".equalsIgnoreCase(selected)) {
							result.confirm();
						} else {
							result.cancel();
						}
					}
				}
		);
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String msg,
			final JsResult result) {
		WaeDialog.confirm(myview.activity, WaeSettings.s().confirmTitle, msg,
				new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context context, String selected) {
						if ("ok".equalsIgnoreCase(selected)) {
							result.confirm();
						} else {
							result.cancel();
						}
					}
				}
		);

		return true;
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message,
			String defaultValue, final JsPromptResult result) {

		// Uses the confirm title as well. A null selection cancels, while an empty string confirms
		// with an empty value.
		WaeDialog.prompt(myview.activity, WaeSettings.s().confirmTitle,
				message, defaultValue, new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context context, String selected) {
						if (selected != null) {
							result.confirm(selected);
						} else {
							result.cancel();
						}
					}
				}
		);

		return true;
	}

	@Override
	public boolean onJsBeforeUnload(WebView view, String url, String message,
			JsResult result) {
		return super.onJsBeforeUnload(view, url, message, result);
	}

	@Override
	public boolean onJsTimeout() {
		return super.onJsTimeout();
	}

	@Override
	public void onRequestFocus(WebView view) {
		super.onRequestFocus(view);
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> callback) {
		super.getVisitedHistory(callback);
	}

	@Override
	public void onReceivedTitle(WebView view, String title) {
		super.onReceivedTitle(view, title);
	}

	@Override
	public void onReceivedIcon(WebView view, Bitmap icon) {
		super.onReceivedIcon(view, icon);
	}

	@Override
	public void onReceivedTouchIconUrl(WebView view, String url,
			boolean precomposed) {
		super.onReceivedTouchIconUrl(view, url, precomposed);
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
		super.onGeolocationPermissionsHidePrompt();
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
		super.onConsoleMessage(message, lineNumber, sourceID);
	}

	@Override
	public boolean onCreateWindow(WebView view, boolean dialog,
			boolean userGesture, Message resultMsg) {
		Log.d("wae", "onCreateWindow");

		boolean ret = false;

		// The count is static, so the cap covers views across all clients.
		if (WaeWebView.totalViewsNum >= WaeSettings.s().maxViewCount) {
			Log.v("wae", "max views has reached: " + WaeSettings.s().maxViewCount);

			WaeDialog.message(myview.activity, "FATAL",
					"Application Open Too Many Views!"
			);

		} else if (!(view instanceof WaeWebView)) {
			Log.v("wae", "fatal: view is not WaeWebView!");

			WaeDialog.message(myview.activity, "FATAL",
					"System Fatal Error, No Wae Object meet!"
			);

		} else {
			WaeWebView cview = (WaeWebView) view;
			WaeActivity activity = cview.activity;

			// The new view goes to the head of the list; onCloseWindow shows the head after
			// removing a view.
			WaeWebView nview = new WaeWebView(activity);

			activity.views.addFirst(nview);

			WaeWebView.totalViewsNum += 1;

			nview.getSettings().setUseWideViewPort(false);

			
			DisplayMetrics metrics = new DisplayMetrics();
			
			nview.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			String resolution = UISettings.getSavedResolution(nview.activity);
			Log.d("UISetting", "UISettings.getSavedResolution "+resolution);
			// getSavedResolution must not return null here. Scale is width*100 over a design width
			// using integer division: 1920 px wide with "1080" gives 100, and 1366 px with any
			// other value gives 136600/1280 = 106.
			if (resolution.equals("1080") ) {
				nview.setInitialScale(metrics.widthPixels*100/1920);
			} else {
				nview.setInitialScale(metrics.widthPixels*100/1280);
			}

			Log.v("wae", "oncreatewindow , total views count is: "
					+ WaeWebView.totalViewsNum);

			// The new view must be set on the transport before sendToTarget so WebView attaches it
			// as the child window. Returning true confirms the window was created; the false paths
			// leave the message unsent.
			WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
			transport.setWebView(nview);
			resultMsg.sendToTarget();

			activity.showView(nview);

			ret = true;
		}

		return ret;
	}

	@Override
	public void onCloseWindow(final WebView view) {

		Log.v("wae", "on close window ... total views:" + WaeWebView.totalViewsNum);

		// With only one view left, nothing is removed; the user is asked whether to finish the
		// activity, and the count stays at 1.
		if (WaeWebView.totalViewsNum == 1) {

			WaeDialog.confirm(myview.activity, null,
					Internationalization.get("TAG_EXIT", "Close ?"),
					new WaeDialog.OnCloseListener() {
						@Override
						public void onClose(Context context, String selected) {
							if ("ok".equalsIgnoreCase(selected)
									&& (context instanceof Activity)) {
								((Activity) context).finish();
							}
						}
					}
			); 
		} else {
			WaeWebView.totalViewsNum--;

			// Teardown acts on this client's own view, not on the view argument.
			myview.jsObjectHelper.persistentObjectPool.clear();

			if (WaeWebView.aliases.containsValue(myview)) {
				// Keys are copied to an array first so removing entries does not disturb
				// iteration; every alias pointing at this view is dropped.
				String[] ks = WaeWebView.aliases.keySet().toArray(new String[0]);
				for (int i = 0; i < ks.length; i++) {
					if (WaeWebView.aliases.get(ks[i]) == myview) {
						WaeWebView.aliases.remove(ks[i]);
					}
				}
			}

			// Order matters: remove the view, show the new list head, then destroy, so a live view
			// is on screen before this one is torn down.
			myview.activity.views.remove(myview);
			myview.activity.showView(myview.activity.views.getFirst());
			myview.destroy();
			super.onCloseWindow(view);
		}
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		Log.v("wae", "getDefaultVideoPoster");
		return super.getDefaultVideoPoster();
	}

	@Override
	public View getVideoLoadingProgressView() {
		Log.v("wae", "getVideoLoadingProgressView");
		return super.getVideoLoadingProgressView();
	}

	@Override
	public void onHideCustomView() {
		Log.v("wae", "onHideCustomView");
		// Forgets the callback and puts the web view back on screen in place of the video.
		prevCallback = null;
		myview.activity.showView(myview);
	}

	@Override
	@Deprecated
	@SuppressLint("NewApi")
	public void onShowCustomView(View view, int requestedOrientation,
			CustomViewCallback callback) {
		Log.v("wae", "onShowCustomView 2: " + view.toString());
		super.onShowCustomView(view, requestedOrientation, callback);
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		Log.v("wae", "onShowCustomView : " + view.toString());

		// Dismisses any earlier custom view before tracking the new callback.
		if (this.prevCallback != null) {
			this.prevCallback.onCustomViewHidden();
		}
		this.prevCallback = callback;

		// Only a frame whose focused child is a VideoView is taken over; otherwise the callback is
		// stored but nothing else is shown.
		if (view instanceof FrameLayout) {
			FrameLayout frame = (FrameLayout) view;
			if (frame.getFocusedChild() instanceof VideoView) {

				// A background view keeps the callback but neither shows nor starts the video.
				if (myview.isForeground)
				{
					final VideoView video = (VideoView) frame.getFocusedChild();
					// Detached from the frame first, since a View can have only one parent before
					// the activity shows it.
					frame.removeView(video);
					myview.activity.showView(video);

					// On completion, playback stops and the custom view is dismissed through the
					// callback, or directly when none is tracked.
					video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							Log.v("wae", "onCompletion video " + video.toString());
							video.stopPlayback();
							Log.v("wae", "onCompletion prevCallback " + String.valueOf(prevCallback));
							if (prevCallback != null) {
								prevCallback.onCustomViewHidden();
							} else {
								onHideCustomView();
							}
						}
					});

					video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							Log.v("wae", "onError  ");
							video.stopPlayback();
							if (prevCallback != null) {
								prevCallback.onCustomViewHidden();
							} else {
								onHideCustomView();
							}
							// Returning false makes MediaPlayer also call the completion listener,
							// so that listener runs after this one.
							return false;
						}
					});

					video.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							Log.v("wae", "onKey  " + keyCode);
							// Back is consumed and closes the video; other keys pass through.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								Log.v("wae", "onKey back " + keyCode + ":"+prevCallback);
								if (prevCallback != null) {
									prevCallback.onCustomViewHidden();
								} else {
									onHideCustomView();
								}
								return true;
							}

							return false;
						}
					});

					video.start();
				}

			}
		}
	}

}
