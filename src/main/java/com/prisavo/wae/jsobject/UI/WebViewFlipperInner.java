/*
 * Pages through a list of URLs using three WebViews arranged as a ring. The visible slot shows
 * mUrls[mCurIndex], the slot after it preloads the next URL and the slot before it holds the
 * previous one, and both indices wrap at the ends. init(String[]) seeds the three slots; showNext
 * and showPrevious move both indices by one through calculateLoadingUrls and then play a slide on
 * the activity's ViewFlipper, while show jumps to any index. The URL list and both indices are
 * static, so every flipper object bound to the three pages reads and moves the same position, and
 * each object registers itself by WebView hash so the page brought to the front receives a
 * "Foreground" message.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.prisavo.wae.WaeSingletonJsObject;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class WebViewFlipperInner extends WaeSingletonJsObject {

	/**
	 * Null until init(String[]) or the first add; isInited and count treat null as not started.
	 */
	private static ArrayList<String> mUrls = null;
	/**
	 * Position in mUrls of the page on screen, kept within 0..size-1 by the wrapping helpers.
	 */
	private static int mCurIndex = 0;
	/**
	 * Slot (0, 1 or 2) in WebViewContainerList that is on screen; its neighbours are this slot
	 * plus and minus one modulo 3.
	 */
	private static int mCurWebViewIndex = 0;

	/**
	 * Maps each WebView's hashCode to the object bound to it, so notifyForegroundWebView can
	 * address the object living in the newly shown page; destory() removes the entry.
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, WaeSingletonJsObject> webviewFlipperObjects = new HashMap<Integer, WaeSingletonJsObject>(
			3);

	/**
	 * The first flipper object of a screen builds the three WebViews it drives
	 * (WaeActivity.startWebViewInFlipper); the page moves into the first of them.
	 */
	@Override
	protected void init() {
		// Done on the UI thread since it builds views; the current page's URL becomes slot 0's
		// URL, which init(String[]) later compares against.
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (view.activity.WebViewContainerList == null) {
					view.activity.startWebViewInFlipper(view.getUrl());
				}
			}
		});
	}

	@Override
	protected void setWebView(WaeWebView webView) {
		super.setWebView(webView);

		// Registration keys on the view's hashCode, the same key notifyForegroundWebView looks up;
		// a second object set on the same view replaces the first.
		try {
			// add this object to hashmap
			webviewFlipperObjects.put(view.hashCode(), this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void destory() {
		// Removes by value, so the view is not needed to find the key; only the first mapping
		// equal to this object is dropped.
		webviewFlipperObjects.values().remove(this);
		super.destory();
	}

	public boolean isInited() {
		return mUrls != null;
	}

	/**
	 * init flipper
	 * 
	 * @param urls
	 *            urls
	 * @return result
	 */
	public boolean init(String[] urls) {
		// Because the list is static, a second page calling init gets false instead of resetting
		// the shared list and reloading the slots.
		if (mUrls != null) {
			Log.w("wae", "this function can only call one times");
			return false;
		}

		mUrls = new ArrayList<String>(urls.length);
		mUrls.addAll(Arrays.asList(urls));

		// first flipper
		String f_1 = view.activity.WebViewContainerList.get(0).getUrl();
		// Slot 0 already holds the page that built the flipper, so it is reloaded only when the
		// first URL differs. urls[1] and the last entry fill slots 1 and 2 below, so the array
		// needs at least two entries.
		if (!f_1.equals(mUrls.get(0))) {
			view.activity.WebViewContainerList.get(0).loadUrl(mUrls.get(0));
		}

		// second flipper
		view.activity.WebViewContainerList.get(1).loadUrl(mUrls.get(1));
		// last flipper
		view.activity.WebViewContainerList.get(2).loadUrl(
				mUrls.get(mUrls.size() - 1));
		return true;
	}

	/**
	 * add item to flipper
	 * 
	 * @param insertIndex
	 *            index
	 * @param url
	 *            url
	 * @return just add(or insert) index
	 */
	public int add(int insertIndex, String url) {
		// Only the list changes; no WebView is reloaded, so a new URL appears once navigation
		// reaches it or show reloads the slots. On an empty flipper insertIndex is ignored and the
		// URL goes to 0.
		if (mUrls == null) {
			mUrls = new ArrayList<String>(5);
			mUrls.add(url);
			insertIndex = 0;
		} else {
			// -1 means append and the returned index is the new last position, e.g. 4 for a list
			// that held 4 URLs; other values go to ArrayList.add, which throws outside 0..size.
			if (insertIndex == -1) {
				mUrls.add(url);
				insertIndex = mUrls.size() - 1;
			} else {
				mUrls.add(insertIndex, url);
			}
		}
		return insertIndex;
	}

	/**
	 * add item to flipper
	 * 
	 * @param url
	 *            url
	 * @return just add(or insert) index
	 */
	public int add(String url) {
		return add(-1, url);
	}

	/**
	 * remove flipper at index
	 * 
	 * @param index
	 *            index
	 * @return removed item(url)
	 */
	public String remove(int index) {
		String item = "";
		// Out-of-range or uninitialized calls return an empty string instead of throwing;
		// mCurIndex is not adjusted, so removing entries before the visible one shifts which URL
		// that index names.
		if (mUrls != null && index >= 0 && index < mUrls.size()) {
			item = mUrls.remove(index);
		} else {
			Log.w("wae", "index is out of border ");
		}

		return item;
	}

	/**
	 * just like add 1.
	 */
	public void showNext() {
		// Both Runnables are queued on the UI thread in this order, so the free slot starts
		// loading the new neighbour before the flipper moves.
		calculateLoadingUrls(1);
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewFlipper wvf = (ViewFlipper) view.activity
						.getWebViewAnimationContainer();
				// The incoming view slides from one width right to its place while the outgoing
				// view slides one width left.
				wvf.setInAnimation(getAnimation("PUSH_LEFT_IN", 1.0f, 0.0f));
				wvf.setOutAnimation(getAnimation("PUSH_LEFT_OUT", 0.0f, -1.0f));
				wvf.showNext();
			}
		});
	}

	/**
	 * just like subtract 1.
	 */
	public void showPrevious() {
		calculateLoadingUrls(-1);
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				ViewFlipper wvf = (ViewFlipper) view.activity
						.getWebViewAnimationContainer();
				wvf.setInAnimation(getAnimation("PUSH_RIGHT_IN", -1.0f, 0.0f));
				wvf.setOutAnimation(getAnimation("PUSH_RIGHT_OUT", 0.0f, 1.0f));
				wvf.showPrevious();
			}
		});
	}

	/**
	 * get current index
	 * 
	 * @return return current index
	 */
	public int getCurIndex() {
		return mCurIndex;
	}

	/**
	 * count url in flipper
	 * 
	 * @return flipper count
	 */
	public int count() {
		return mUrls == null ? 0 : mUrls.size();
	}

	/**
	 * Duration in milliseconds for animations created by getAnimation.
	 */
	private static int mAnimationTime = 1100; // 1.1 seconds
	private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(
			4);

	/**
	 * show flippe on index
	 * 
	 * @param index
	 *            index
	 * @param useAnimation
	 *            use animation or not
	 */
	public void show(int index, final boolean useAnimation) {
		try {
			if (mUrls == null) {
				return;
			}
			if (useAnimation) {
				for (WebView view : view.activity.WebViewContainerList) {
				}

				// A step of exactly one reuses the preloaded neighbour through showNext; a longer
				// jump loads the target into the next slot and flips to it.
				if (index > mCurIndex) {
					if (index - mCurIndex == 1) {
						showNext();
					} else {
						mCurIndex = index;
						// Moving the visible slot forward one keeps the flip direction matching
						// the index change; the neighbours are then taken around the new slot.
						// Example: slot 2, index 1 to 5 of 8: new slot 0, right slot 1 gets URL 6,
						// left slot 2 gets URL 4.
						mCurWebViewIndex = getWebViewIndexByOffset(1);
						final int rightIndex = getWebViewIndexByOffset(1);
						final int leftIndex = getWebViewIndexByOffset(-1);

						view.activity.WebViewContainerList.get(mCurWebViewIndex).isForeground = true;
						view.activity.WebViewContainerList.get(rightIndex).isForeground = false;
						view.activity.WebViewContainerList.get(leftIndex).isForeground = false;

						// The target load happens on the calling thread, while the flip and the
						// neighbour loads are queued on the UI thread below.
						view.activity.WebViewContainerList.get(mCurWebViewIndex)
								.loadUrl(mUrls.get(mCurIndex));
						view.activity.runOnUiThread(new Runnable() {
							public void run() {
								ViewFlipper wvf = (ViewFlipper) view.activity
										.getWebViewAnimationContainer();
								wvf.setInAnimation(getAnimation("PUSH_LEFT_IN",
										1.0f, 0.0f));
								wvf.setOutAnimation(getAnimation("PUSH_LEFT_OUT",
										0.0f, -1.0f));
								wvf.showNext();

								// other webview
								view.activity.WebViewContainerList.get(
										mCurWebViewIndex).requestFocus();
								view.activity.WebViewContainerList.get(rightIndex)
										.loadUrl(mUrls.get(getIndexByOffset(1)));
								view.activity.WebViewContainerList.get(leftIndex)
										.loadUrl(mUrls.get(getIndexByOffset(-1)));
							}
						});
					}
				} else if (index < mCurIndex) {
					// Mirror of the forward case: a step of one back uses showPrevious, a longer
					// jump loads the target into the previous slot and slides right.
					if (index - mCurIndex == -1) {
						showPrevious();
					} else {
						mCurIndex = index;
						mCurWebViewIndex = getWebViewIndexByOffset(-1);
						final int rightIndex = getWebViewIndexByOffset(1);
						final int leftIndex = getWebViewIndexByOffset(-1);

						view.activity.WebViewContainerList.get(mCurWebViewIndex).isForeground = true;
						view.activity.WebViewContainerList.get(rightIndex).isForeground = false;
						view.activity.WebViewContainerList.get(leftIndex).isForeground = false;

						view.activity.WebViewContainerList.get(mCurWebViewIndex)
								.loadUrl(mUrls.get(mCurIndex));
						view.activity.runOnUiThread(new Runnable() {
							public void run() {
								ViewFlipper wvf = (ViewFlipper) view.activity
										.getWebViewAnimationContainer();
								wvf.setInAnimation(getAnimation("PUSH_RIGHT_IN",
										-1.0f, 0.0f));
								wvf.setOutAnimation(getAnimation(
										"PUSH_RIGHT_OUT", 0.0f, 1.0f));
								wvf.showPrevious();

								// other webview
								view.activity.WebViewContainerList.get(
										mCurWebViewIndex).requestFocus();
								view.activity.WebViewContainerList.get(rightIndex)
										.loadUrl(mUrls.get(getIndexByOffset(1)));
								view.activity.WebViewContainerList.get(leftIndex)
										.loadUrl(mUrls.get(getIndexByOffset(-1)));
							}
						});
					}
				}
			} else {
				// Without animation no slot moves: the visible slot and both neighbours are
				// reloaded in place with the new index and its wrapped neighbours.
				mCurIndex = index;
				view.activity.WebViewContainerList.get(mCurWebViewIndex)
						.loadUrl(mUrls.get(mCurIndex));
				view.activity.WebViewContainerList.get(getWebViewIndexByOffset(1))
						.loadUrl(mUrls.get(getIndexByOffset(1)));
				view.activity.WebViewContainerList.get(getWebViewIndexByOffset(-1))
						.loadUrl(mUrls.get(getIndexByOffset(-1)));
			}

		} catch (Exception e) {
			System.gc();
			e.printStackTrace();
		} finally {
			// Runs even when the index was unchanged or an exception was caught, so the object in
			// the visible page is told it is in front after every call.
			notifyForegroundWebView();
		}
	}

	private Animation getAnimation(String type, Float xs, float xe) {
		// Only four type names are used in this file, so the cache normally stays below this
		// limit. Cached animations keep the duration they were built with, so a later setAnimation
		// only reaches types not yet cached.
		if (xAnimations.size() > 6) {
			xAnimations.clear();
		}

		Animation an = xAnimations.get(type);
		if (an == null) {
			// X start and end are fractions of the view's own width, e.g. 1.0 to 0.0 slides in
			// from the right edge; Y stays 0.
			an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, xs,
					Animation.RELATIVE_TO_SELF, xe,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF,
					0);
			an.setDuration(mAnimationTime);
			xAnimations.put(type, an);
		}

		return an;
	}

	/**
	 * set the animation duration
	 * 
	 * @param animationMilliSecond
	 */
	public void setAnimation(int animationMilliSecond) {
		// Takes effect only for animations getAnimation builds after this call.
		mAnimationTime = animationMilliSecond;
	}

	/**
	 * change mCurIndex
	 * 
	 * @param offset
	 */
	@Deprecated
	private void calculateIndex(int offset) {
		int size = mUrls.size();

		// Same single wrap as getIndexByOffset, but written straight into mCurIndex.
		int mayIndex = mCurIndex + offset;
		if (mayIndex >= size) {
			mCurIndex = mayIndex - size;
		} else if (mayIndex < 0) {
			mCurIndex = size + mayIndex;
		} else {
			mCurIndex = mayIndex;
		}
	}

	/**
	 * calculate index by offset
	 * 
	 * @param offset
	 * @return after offset index
	 */
	private int getIndexByOffset(int offset) {
		int size = mUrls.size();

		// Wraps once in either direction, enough for offsets up to the list size: with 5 URLs and
		// mCurIndex 4, offset 1 gives 0; with mCurIndex 0, offset -1 gives 4.
		int mayIndex = mCurIndex + offset;
		if (mayIndex >= size) {
			mayIndex = mayIndex - size;
		} else if (mayIndex < 0) {
			mayIndex = size + mayIndex;
		}
		return mayIndex;
	}

	/**
	 * change mCurWebViewIndex
	 * 
	 * @param offset
	 */
	@Deprecated
	private void calculateVisibleWebViewIndex(int offset) {
		int size = 3;
		int mayIndex = mCurWebViewIndex + offset;
		if (mayIndex >= size) {
			mCurWebViewIndex = mayIndex - size;
		} else if (mayIndex < 0) {
			mCurWebViewIndex = size + mayIndex;
		} else {
			mCurWebViewIndex = mayIndex;
		}
	}

	/**
	 * get index of webviewList
	 * 
	 * @param offset
	 * @return after offset index
	 */
	private int getWebViewIndexByOffset(int offset) {
		int size = 3;
		// The same single wrap over the three slots: slot 2 plus 1 is 0, slot 0 minus 1 is 2.
		int mayIndex = mCurWebViewIndex + offset;
		if (mayIndex >= size) {
			mayIndex = mayIndex - size;
		} else if (mayIndex < 0) {
			mayIndex = size + mayIndex;
		}
		return mayIndex;
	}

	/**
	 * load indexUrl, and reload newUrl to free_webview will load the free
	 * webview url
	 * 
	 * @param direction
	 *            the operation direction
	 */
	private void calculateLoadingUrls(int direction) {
		// Both indices move first, so every slot computed below refers to the new position.
		mCurIndex = getIndexByOffset(direction);
		mCurWebViewIndex = getWebViewIndexByOffset(direction);
		// WebView calls run on the UI thread with the slots and URL captured here.
		final int curWebViewIndex = mCurWebViewIndex;
		// The slot that was on screen before the move; its memory is released once it is off
		// screen.
		final int oldWebViewIndex = getWebViewIndexByOffset(-direction);
		switch (direction) {
		case 1: {
			int loadIndex = 0;
			// The URL after the new position, wrapping to 0 at the end of the list.
			loadIndex = (mCurIndex + direction >= mUrls.size()) ? 0 : mCurIndex
					+ direction;
			// The slot ahead of the new visible one; in a ring of three it held the URL two steps
			// back, so it is free to reuse. Example: visible slot goes 2 to 0, old slot is 2, free
			// slot 1 gets the next URL.
			final int freeWebviewIndex = (mCurWebViewIndex + direction >= 3) ? 0
					: mCurWebViewIndex + direction;
			final String loadUrl = mUrls.get(loadIndex);

			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// stop old and free old memory
					view.activity.WebViewContainerList.get(freeWebviewIndex).stopLoading();
					view.activity.WebViewContainerList.get(oldWebViewIndex).freeMemory();
					view.activity.WebViewContainerList.get(oldWebViewIndex).isForeground = false;
					view.activity.WebViewContainerList.get(freeWebviewIndex).isForeground = false;

					view.activity.WebViewContainerList.get(freeWebviewIndex).loadUrl(
							loadUrl);
					view.activity.WebViewContainerList.get(curWebViewIndex).requestFocus(
							View.FOCUS_DOWN);
					view.activity.WebViewContainerList.get(curWebViewIndex).isForeground = true;
				}
			});
			break;
		}
		case -1: {
			int loadIndex = 0;
			// Backward mirror: the previous URL, wrapping to the last entry, goes into the slot
			// behind the new visible one, with slot 0 wrapping to 2.
			loadIndex = mCurIndex + direction < 0 ? (mUrls.size() - 1)
					: mCurIndex + direction;
			final int freeWebviewIndex = mCurWebViewIndex + direction < 0 ? 2
					: mCurWebViewIndex + direction;
			final String loadUrl = mUrls.get(loadIndex);

			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// stop old and free old memory
					view.activity.WebViewContainerList.get(freeWebviewIndex).stopLoading();
					view.activity.WebViewContainerList.get(oldWebViewIndex).freeMemory();
					view.activity.WebViewContainerList.get(oldWebViewIndex).isForeground = false;
					view.activity.WebViewContainerList.get(freeWebviewIndex).isForeground = false;

					view.activity.WebViewContainerList.get(freeWebviewIndex).loadUrl(
							loadUrl);
					view.activity.WebViewContainerList.get(curWebViewIndex).requestFocus(
							View.FOCUS_DOWN);
					view.activity.WebViewContainerList.get(curWebViewIndex).isForeground = true;
				}
			});
			break;
		}
		default:
			break;
		}
	}

	private void notifyForegroundWebView() {
		// Looks up the flipper object registered under the visible WebView's hash and sends it the
		// "Foreground" message through MessageManager.
		WaeWebView wView = view.activity.WebViewContainerList
				.get(mCurWebViewIndex);
		WaeSingletonJsObject obj = webviewFlipperObjects.get(wView.hashCode());
		MessageManager.sendMessage(wView, obj.getObjectId(), "Foreground");
	}

}
