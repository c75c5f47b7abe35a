/*
 * Manages named popup web views layered over the activity's root view, for script objects.
 * createWebView scales coordinates given for a 1920x1080 screen to the real display, wraps a
 * tagged WaeWebView in a full-screen AbsoluteLayout, adds it hidden to the root view, and records
 * it in the static aliasViews table under its name. showWebView, hideWebView, loadUrl and
 * removeWebView later find it by that name and do their view work on the UI thread. webViewGoBack
 * serves the back key: it steps back in history or, with none left, tears the container down. The
 * static creators list grows on each create and shrinks in removeWebView, where the latest creator
 * regains focus and is sent "Closed".
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class WaePopupWebView extends WaeAbstractJsObject {

	/**
	 * Marks the WaeWebView inside each container; every lookup reaches the web view through
	 * findViewWithTag with this tag.
	 */
	private static final String WEBVIEW_TAG = "WaeWebView_TAG";

	/**
	 * When true, the popup web views this instance creates swallow Escape and Delete and report
	 * them to script as "Back" instead of passing them on.
	 */
	boolean is_HookBackKey = false;

	/**
	 * Shared by all instances and keyed by popup name; creating a name that is already present
	 * first removes or drops the old entry.
	 */
	private static volatile Hashtable<String, AliasView> aliasViews = new Hashtable<String, AliasView>();

	/**
	 * Pairs a popup name with its container and its creating object, so messages about the popup
	 * go to the creator's view and objectId; isDaemon is set only by the four-argument
	 * constructor.
	 */
	private class AliasView {
		String aliasName;
		boolean isDaemon;
		WaePopupWebView createBy;
		ViewGroup viewGroup;

		/**
		 * Empties the container and drops the references, so a second call does nothing to the
		 * views; taking the container off the root view and destroying the web view are left to
		 * callers.
		 */
		public void destory() {
			aliasName = null;
			if (viewGroup != null) {
				viewGroup.destroyDrawingCache();
				viewGroup.removeAllViews();
				viewGroup = null;
			}
		}

		public AliasView(String aliasName, WaePopupWebView createBy,
				ViewGroup viewGroup) {
			super();
			this.aliasName = aliasName;
			this.createBy = createBy;
			this.viewGroup = viewGroup;
		}

		public AliasView(String aliasName, boolean isDaemon,
				WaePopupWebView createBy, ViewGroup viewGroup) {
			super();
			this.aliasName = aliasName;
			this.isDaemon = isDaemon;
			this.createBy = createBy;
			this.viewGroup = viewGroup;
		}
	}

	@Override
	protected void init() {

	}

	public void show() {

	}

	public void hide() {

	}

	public void move(int x, int y, int w, int h) {

	}


	/**
	 * Returns true when the tagged web view had history and went back, and false when it had none
	 * (after teardown) or when rootAddView holds no tagged web view; the popup name is found by
	 * scanning the table for this exact container object.
	 */
	public static boolean webViewGoBack(View rootAddView) {
		boolean result = false;
		WaeWebView webview = (WaeWebView) rootAddView
				.findViewWithTag(WEBVIEW_TAG);


		if (webview != null) {
			String temp_aliasview_name = null;
			for (AliasView aliasView : aliasViews.values()) {
				if (aliasView.viewGroup == rootAddView) {
					temp_aliasview_name = aliasView.aliasName;
					break;
				}
			}


			if (webview.canGoBack()) {
				
				// Script hears "GoBack" before the navigation starts, but only for a container
				// still in the table.
				if (temp_aliasview_name != null
						&& aliasViews.containsKey(temp_aliasview_name)) {

					Log.d("WaePopup","Js Handle back ");
					
					AliasView aliasView = aliasViews
							.get(temp_aliasview_name);
					MessageManager.sendMessage(aliasView.createBy.view,
							aliasView.createBy.objectId, "GoBack");
					webview.goBack();
				} else {
					Log.d("WaePopup","webview goback ");
					webview.goBack();
				}
				result = true;

			} else {
				// No history left: a registered popup leaves the table and its creator gets
				// "Destory"; the container comes off the root view and the web view is destroyed
				// whether or not it was registered.
				if (temp_aliasview_name != null
						&& aliasViews.containsKey(temp_aliasview_name)) {
					AliasView aliasView = aliasViews
							.remove(temp_aliasview_name);
					Log.e("wae", "----" + webview.toString());
					MessageManager.sendMessage(aliasView.createBy.view,
							aliasView.createBy.objectId, "Destory");

				}

				webview.activity.getRootView().removeView(rootAddView);
				webview.destroy();
				result = false;
			}
		}
		return result;
	}


	public void hookBackKey(boolean hook) {
		is_HookBackKey = hook;
	}

	/**
	 * Instances in the order their createWebView calls ran, one entry per call; removeWebView pops
	 * the last one.
	 */
	public static ArrayList<WaePopupWebView> creators = new ArrayList<WaePopupWebView>();
	public String myAliasName;

	public boolean createWebView(final String name, final int x, final int y,
			final int width, final int height) {
		return createWebView(name, null, x, y, width, height);
	}

	public AliasView myAliasView;

	/**
	 * Does nothing for an unknown name or a container with no tagged web view; the url is resolved
	 * on the UI thread against this object's page, so a relative path loads beside the page that
	 * asked.
	 */
	public void loadUrl(String name, final String url) {

		Log.d("popupwebview", "popwebview loadurl: " + name + ": " + url);

		AliasView aliasView = aliasViews.get(name);

		Log.d("popupwebview", "popwebview loadurl from : " + aliasView);

		if (aliasView != null) {
			final WaeWebView waeWebView = (WaeWebView) aliasView.viewGroup
					.findViewWithTag(WEBVIEW_TAG);
			if (waeWebView != null) {
				Log.d("wae", name + " loadUrl " + url);
				view.activity.runOnUiThread(new Runnable() {
					public void run() {

						String durl = getFullUrl(view, url);
						Log.d("WaePopup","WaePopup loadUrl loadurl " + durl);
						waeWebView.loadUrl(durl);
					}
				});
			}
		}
	}

	/**
	 * Always returns true once the work is scheduled; the popup exists only after the UI-thread
	 * runnable runs, which script learns from the "Created" message.
	 */
	public boolean createWebView(final String name, final String url,
			final int x, final int y, final int width, final int height) {
		Log.d("wae", "createWebView with " + name);
		myAliasName = name;
		AliasView aliasView = aliasViews.get(name);
		if (aliasView != null) {
			WaeWebView waeWebView = (WaeWebView) aliasView.viewGroup
					.findViewWithTag(WEBVIEW_TAG);
			// A live old popup goes through removeWebView; one whose web view is disabled, having
			// been removed by the back key, just has its stale entry dropped. The removal is
			// queued on the UI thread before the creation below, so the old container goes first.
			if (waeWebView != null && waeWebView.isEnabled()) {
				removeWebView(name);
			} else {
				Log.v("wae",
						"the " + " view is created , but has been removed by back key;");
				WaePopupWebView.aliasViews.remove(name);
			}
			myAliasView = null;
		}

		view.activity.runOnUiThread(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {

				DisplayMetrics metric = new DisplayMetrics();
				view.activity.getWindowManager().getDefaultDisplay()
						.getMetrics(metric);

				// coordinates are given for a 1920x1080 screen and scaled to the real display
				int scale_percent = metric.widthPixels * 100 / 1920;
				int nx = x * metric.widthPixels / 1920;
				int ny = y * metric.heightPixels / 1080;
				int nw = width * metric.widthPixels / 1920;
				int nh = height * metric.heightPixels / 1080;
				AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(nw, nh, nx, ny);
				Log.d("WaePopup","WaePopup createWebView " + name + " layout: " + nw + "x" + nh + ":"
						+ nx + ":" + ny);

				AbsoluteLayout absoluteLayout = new AbsoluteLayout(
						view.activity);
				FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				absoluteLayout.setLayoutParams(lp2);

				final WaeWebView new_waeWebView;

				// With the hook on, Escape and Delete never reach the page; only ACTION_DOWN sends
				// "Back", so one press gives one message while the key-up is still consumed.
				new_waeWebView = new WaeWebView(view.activity) {
					@Override
					public boolean dispatchKeyEvent(KeyEvent event) {

						if (is_HookBackKey
								&& (event.getKeyCode() == KeyEvent.KEYCODE_ESCAPE || event
										.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								MessageManager.sendMessage(
										WaePopupWebView.this.view,
										WaePopupWebView.this.objectId, "Back",
										event.getKeyCode());
							}
							return true;
						} else
							return super.dispatchKeyEvent(event);
					}
				};
				// Transparent background so whatever lies under the popup shows through.
				new_waeWebView.hookJsKey();
				new_waeWebView.backgroundColor = 0;
				new_waeWebView.setBackgroundColor(0);
				WaeWebView.aliases.put(name, new_waeWebView);
				new_waeWebView.setTag(WEBVIEW_TAG);

				// A positive width and non-negative height give a sized popup that becomes the
				// activity's topView; otherwise it runs as a hidden zero-size background page with
				// isForeground false.
				if (width > 0 && height >= 0) {
					new_waeWebView.setLayoutParams(lp);
					Log.w("wae", "popup webview's new layout: " + nw + "x" + nh + " xy: " + nx + "x"+ ny);
					view.activity.topView = absoluteLayout;
				} else {

					new_waeWebView.isForeground = false;
					Log.w("wae", new_waeWebView	+ " is run in background, pages's image will be blocked");
					new_waeWebView.setVisibility(View.GONE);
					new_waeWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(
									0, 0, nx, ny));
				}
				
				new_waeWebView.activity = view.activity;

				new_waeWebView.getSettings().setUseWideViewPort(false);
				new_waeWebView.getSettings().setSupportZoom(true);
				new_waeWebView.setInitialScale(scale_percent);

				// Both branches start hidden; only showWebView makes the container and web view
				// visible.
				new_waeWebView.setVisibility(View.GONE);
				absoluteLayout.setVisibility(View.GONE);

				absoluteLayout.addView(new_waeWebView);
				view.activity.getRootView().addView(absoluteLayout);


				if (url != null) {
					String durl = getFullUrl(view, url);
					Log.d("WaePopup","WaePopup createWebView loadurl " + durl);
					new_waeWebView.loadUrl(durl);

				}

				// The table entry is written only here on the UI thread, so name lookups find
				// nothing for this popup until the runnable has run.
				myAliasView = new AliasView(name, WaePopupWebView.this,
						absoluteLayout);
				WaePopupWebView.aliasViews.put(name, myAliasView);

				MessageManager.sendMessage(view, objectId, "Created", name);

			}
		});

		// Added at call time, before the UI work, and once per call even when the name is reused.
		creators.add(this);

		return true;
	}

	public void showWebView(String name) {
		showWebView(name, false);
	}

	/**
	 * An unknown name only logs; otherwise container and web view become visible, and withFoucs
	 * also makes the web view focusable and requests focus.
	 */
	public void showWebView(final String name, final boolean withFoucs) {
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AliasView aliasView = aliasViews.get(name);
				if (aliasView == null) {
					Log.w("wae", "The " + name
							+ "'s WebView isn't exist,you can't show it!");
					return;
				} else
					aliasView.viewGroup.setVisibility(View.VISIBLE);

				View webview = aliasView.viewGroup
						.findViewWithTag(WEBVIEW_TAG);
				Log.w("wae", "The " + name + "'s WebView will be show!");

				if (webview != null) {
					Log.w("wae", "The " + name + "'s WebView is showing");
					webview.setVisibility(View.VISIBLE);

					if (withFoucs) {

						Log.w("wae", "The " + name
								+ "'s WebView request focus");
						webview.setFocusable(true);
						webview.setFocusableInTouchMode(true);
						webview.requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Like showWebView with focus, except that focus is requested only when the web view is not
	 * yet focusable.
	 */
	public void checkFocusable(final String name) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aliasView = aliasViews.get(name);
				if (aliasView == null) {
					Log.w("wae", "The " + name+ "'s WebView isn't exist,you can't show it!");
					return;
				} else
					aliasView.viewGroup.setVisibility(View.VISIBLE);

				View webview = aliasView.viewGroup.findViewWithTag(WEBVIEW_TAG);

				if (webview != null) {
					Log.w("wae", "The " + name + "'s WebView is foucsed? "
							+ webview.isFocusable());
					if (!webview.isFocusable()) {

						Log.w("wae", "The " + name
								+ "'s WebView request focus");
						webview.setFocusable(true);
						webview.setFocusableInTouchMode(true);
						webview.requestFocus();
					}
				}
			}
		});
	}

	/**
	 * Milliseconds for both parts of getAnimationSet; setAnimationDuration throws
	 * NumberFormatException for non-numeric text.
	 */
	private long animationDuration = 500;

	public void setAnimationDuration(String time) {
		animationDuration = Long.parseLong(time);
	}

	/**
	 * Slides in from one parent height below its place to its place while fading from half to full
	 * opacity, both over animationDuration.
	 */
	public AnimationSet getAnimationSet() {
		AnimationSet animationSet = new AnimationSet(true);
		TranslateAnimation translateAnimation = new TranslateAnimation(
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 1.0f,
				TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
		translateAnimation.setDuration(animationDuration);
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1.0f);
		alphaAnimation.setDuration(animationDuration);
		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(translateAnimation);
		animationSet.setDuration(animationDuration);
		return animationSet;
	}

	/**
	 * Hides only the container; the web view keeps its own visibility, and showWebView sets both
	 * back to visible.
	 */
	public void hideWebView(final String name) {
		Log.w("wae", "hideWebView" + name);
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AliasView aliasView = aliasViews.get(name);
				if (aliasView == null) {
					Log.w("wae", "The " + name+ "'s WebView isn't exist,you can't hide it!");
					return;
				}
				aliasView.viewGroup.setVisibility(View.GONE);


			}
		});
	}

	/**
	 * Order on the UI thread: detach the container, hide and unfocus the web view, drop the table
	 * entry, empty the container, then clear and destroy the web view before clearing the
	 * AliasView.
	 */
	public void removeWebView(final String name) {
		Log.w("wae", "removeWebView" + name);

		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aliasView = aliasViews.get(name);
				Log.w("wae", "removeWebView" + aliasView);
				if (aliasView == null) {
					Log.w("wae", "The " + name
							+ "'s WebView isn't exist,you can't remove it!");
					return;
				}

				view.activity.getRootView().removeView(aliasView.viewGroup);
				final View webview = aliasView.viewGroup
						.findViewWithTag(WEBVIEW_TAG);



				Log.w("wae", "removeWebView  : webview : " + webview);

				if (webview != null) {
					webview.setVisibility(View.GONE);
					webview.clearFocus();
					webview.destroyDrawingCache();
				}





				aliasViews.remove(name);
				
				Log.w("wae", "removeWebView destory : " + aliasView);
				
				aliasView.viewGroup.removeAllViews();
				if(webview != null && webview instanceof WebView ){
					WebView v = (WebView )webview;
					v.removeAllViews(); 
					v.clearHistory();
					v.clearCache(true);
					v.destroy();
				}
				
				aliasView.destory();

				if (name.equals(myAliasName)) {
					myAliasName = null;
				}

				Log.v("popupwin", "reset topview for dispatch with creators "
						+ creators.size());
				// Pops the most recent creator whichever instance made this popup, makes its view
				// topView again, forces focus to it and sends it "Closed".
				if (creators.size() > 0) {
					WaePopupWebView c = creators.remove(creators.size() - 1);
					if (c != null && c.view != null && c.view.activity != null) {
						c.view.activity.topView = c.view;
						Log.v("popupwin",
								"reset topview for dispatch "
										+ String.valueOf(c.view));
						c.view.requestFocusByForce();
						MessageManager.sendMessage(c.view, c.objectId, "Closed",
								"");
					}
				}
			}
		});
	}

	/**
	 * Clears the cache of the creator's view, not of the popup's own web view; an unknown name
	 * does nothing.
	 */
	public void cleanCache(final String name) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aliasView = aliasViews.get(name);
				if (aliasView != null && aliasView.createBy != null
						&& aliasView.createBy.view != null) {
					aliasView.createBy.view.clearCache(true);
				}
			}
		});
	}

	/**
	 * Like cleanCache, this clears the creator's view history.
	 */
	public void cleanHistory(final String name) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AliasView aliasView = aliasViews.get(name);
				if (aliasView != null && aliasView.createBy != null
						&& aliasView.createBy.view != null) {
					aliasView.createBy.view.clearHistory();
				}
			}
		});
	}

	public String getFullUrl(WebView webview, String url) {

		if (webview != null) {
			try {

				Log.d("WaePopup",
						"getFullUrl getUrl : webview.getUrl() "
								+ webview.getUrl());
				URI uri = new URI(webview.getUrl());
				Log.d("WaePopup",
						"getFullUrl getUrl : resolve " + uri.resolve(url).toString());
				url = uri.resolve(url).toString();

			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Returns at once without a view or activity; otherwise it posts clearing every popup in the
	 * shared table, including other instances' popups, then calls the base destory right away, so
	 * the table is cleared after it.
	 */
	@Override
	public void destory() {
		Log.d("waepopup", "waepopup destroy! view: " + view);
		if (view == null || view.activity == null) {
			return;
		}
		
		view.activity.uiHandler.post(new Runnable(){
			
			@Override
			public void run(){
				 
				Log.d("waepopup", "waepopup destroy! clean view  ");
				
				for (Map.Entry<String, AliasView> entry : aliasViews.entrySet()) {
					entry.getValue().destory();
				}
				aliasViews.clear();
			}
		
		
		});

		Log.d("waepopup", "waepopup destroy!");
		super.destory();
		Log.d("waepopup", "waepopup destroy!!!");
	}
}
