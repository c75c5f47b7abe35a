/*
 * Hosts several page activities inside one ActivityGroup and flips between them with sliding
 * animations driven by broadcasts. startWebViewInNewFlipper must run first: it builds a layout
 * with a visible front pane and a hidden back pane, starts the first page and shows it; addWeb
 * then starts more pages and only records their views. The receiver moves the chosen page into the
 * back pane, swaps the two pane references and animates one in and the other out, while
 * current_page tracks the index into webs. A view tagged "webview" in a page is told through
 * JavaScript when that page goes to the background or the foreground.
 */
package com.prisavo.wae;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class WaeActivityGroup extends ActivityGroup {

	private LocalActivityManager activitymanager;
	public LinearLayout web_layout;
	public RelativeLayout 
			web_front;
	public RelativeLayout
			web_back;
	public ArrayList<View> webs;
	/**
	 * Index into webs of the page shown in the front pane; it starts at 0, which is the page
	 * started by startWebViewInNewFlipper.
	 */
	int current_page;
	/**
	 * Shared by all instances: animations are cached by name, so the deltas and duration used when
	 * a name is first built stay in use until the cache is cleared.
	 */
	private static HashMap<String, Animation> xAnimations = new HashMap<String, Animation>(4);
	/**
	 * Duration in milliseconds for newly built animations; it is static, so setAnimation on any
	 * instance affects all of them.
	 */
	private static int mAnimationTime = 1100;// default duration 1100

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These are the three flip actions MyReceiver handles: previous, next, and show by index.
		IntentFilter filter = new IntentFilter("com.talmefen.action.flipper.showPrevious");
		filter.addAction("com.talmefen.action.flipper.showNext");
		filter.addAction("com.talmefen.action.flipper.show");
		// From API 33 the receiver is registered as not exported, so broadcasts from other apps do
		// not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Nulling the field after unregistering guards against unregistering the same receiver
		// twice.
		if (null != mReceiver) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		super.onDestroy();
	}

	/**
	 * Returns true only when the first page activity starts; web_package serves both as the local
	 * activity id and as the intent action. Calling it again replaces webs and both panes, which
	 * drops any pages added before.
	 */
	public boolean startWebViewInNewFlipper(String web_package){
		boolean result = false;
		activitymanager = getLocalActivityManager();
		webs = new ArrayList<View>();
		
		web_layout = new LinearLayout(this);
		web_layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		
		web_front = new RelativeLayout(this);
		web_front.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		
		web_back = new RelativeLayout(this);
		web_back.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
		
		web_layout.addView(web_front);
		web_layout.addView(web_back);
		
		web_front.setVisibility(View.VISIBLE);
		web_back.setVisibility(View.GONE);
		
		Intent intent = new Intent(web_package);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		try {
			// The started activity's decor view is embedded directly in the front pane and becomes
			// entry 0 of webs.
			Window w = activitymanager.startActivity(web_package, intent);
			View web = w.getDecorView();
			
			android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			
			web_front.addView(web,param);
			webs.add(web);
			
			// The content view is set only on success; on failure the group keeps its previous
			// content.
			setContentView(web_layout);
			result = true;
		} catch(ActivityNotFoundException ex) {
			// for class loading error
			String state = android.os.Environment.getExternalStorageState();
			// When no page activity matches, the stack trace is written to mmlog2.txt on external
			// storage, only if that storage is mounted; the method then returns false.
			if(state.equals(Environment.MEDIA_MOUNTED)){
				File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath(),"mmlog2.txt");
				try {
					if(!file.exists()){
						file.createNewFile();
					}
					PrintWriter pw = new PrintWriter(file);
					ex.printStackTrace(pw);
					pw.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		return result;
	}

	/** start a new webview in background for loading */
	public boolean addWeb(String web_package) {
		// Returns false until startWebViewInNewFlipper has created the page list and the activity
		// manager.
		if (webs == null || activitymanager == null) {
			return false;
		}
		boolean result = false;
		Intent intent = new Intent(web_package);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		try {
			Window w = activitymanager.startActivity(web_package, intent);
			View web = w.getDecorView();
			// The new page is only appended to webs and is not attached to any pane until a flip
			// selects it; its index is the list size before the add.
			webs.add(web);
			result = true;
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/** flipper do move */
	private void addView(View child, ViewGroup.LayoutParams params) {
		// Moves a page into the hidden back pane; a page that still has a parent is first detached
		// from the front pane, where the shown page sits.
		if (null != child.getParent()) {
			web_front.removeView(child);
		}
		web_back.addView(child, params);
	}

	MyReceiver mReceiver = new MyReceiver();

	/**
	 * Each broadcast sends a background notice to the current page, may change current_page and
	 * swap panes, then sends a foreground notice to the page now current. The exception is show
	 * with the current index, which returns before the foreground notice.
	 */
	public class MyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			View tempView;
			WebView curWebView;

			// Inform Javascript hide the previous WebView
			tempView = webs.get(current_page).findViewWithTag("webview");
			if (tempView != null) {
				curWebView = (WebView) tempView;
				if (curWebView != null) {
					// call current web page to handle this event!
					curWebView.loadUrl("javascript:setTimeout(function(){onNotifyBackgroundWebView()},"+1+");");
				}
			}

			// 从左往右
			if (intent.getAction().equals("com.talmefen.action.flipper.showPrevious")) {
				// Wraps around: with three pages, previous from page 0 goes to page 2.
				if (current_page - 1 < 0) {
					current_page = webs.size() - 1;
				} else {
					current_page = current_page - 1;
				}

				// 进入
				Animation in_anim = getAnimation("PUSH_RIGHT_IN", -1f, 0f);

				// 退出
				Animation out_anim = getAnimation("PUSH_RIGHT_OUT", 0f, 1f);

				// The back pane is emptied first so that it holds only the target page after
				// addView.
				web_back.removeAllViews();
				android.widget.RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				addView(webs.get(current_page), param);

				// After the swap, the pane holding the target page becomes web_front and the old
				// front becomes web_back, ready for the next flip.
				RelativeLayout temp = web_front;
				web_front = web_back;
				web_back = temp;

				web_front.setVisibility(View.VISIBLE);
				web_front.startAnimation(in_anim);

				web_back.startAnimation(out_anim);
				web_back.setVisibility(View.GONE);
			}
			// 从右往左
			else if (intent.getAction().equals("com.talmefen.action.flipper.showNext")) {
				// Wraps around: with three pages, next from page 2 goes to page 0.
				if (current_page + 1 > webs.size() - 1) {
					current_page = 0;
				} else {
					current_page = current_page + 1;
				}

				// 进入
				Animation in_anim = getAnimation("PUSH_LEFT_IN", 1f, 0f);

				// 退出
				Animation out_anim = getAnimation("PUSH_LEFT_OUT", 0f, -1f);

				web_back.removeAllViews();
				RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.addRule(RelativeLayout.CENTER_VERTICAL);
				addView(webs.get(current_page), param);

				RelativeLayout temp = web_front;
				web_front = web_back;
				web_back = temp;

				web_front.setVisibility(View.VISIBLE);
				web_front.startAnimation(in_anim);

				web_back.startAnimation(out_anim);
				web_back.setVisibility(View.GONE);
			} else if (intent.getAction().equals("com.talmefen.action.flipper.show")) {
				// A missing index extra reads as -1 and changes nothing, though both notices still
				// go to the current page. An index equal to current_page returns at once.
				int index = intent.getIntExtra("index", -1);
				if (index != -1) {
					if (current_page == index) {
						return;
					}
					// An index at or beyond the page count is ignored and leaves current_page
					// unchanged.
					if (webs != null && index < webs.size()) {
					
						Animation in_anim;
						Animation out_anim;
					
						// A higher index slides in from the right like showNext, and a lower one
						// from the left like showPrevious.
						if (index > current_page) {
							// 进入
							in_anim = getAnimation("PUSH_LEFT_IN", 1f, 0f);

							// 退出
							out_anim = getAnimation("PUSH_LEFT_OUT", 0f, -1f);
						} else {
							// 进入
							in_anim = getAnimation("PUSH_RIGHT_IN", -1f, 0f);

							// 退出
							out_anim = getAnimation("PUSH_RIGHT_OUT", 0f, 1f);
						}

						web_back.removeAllViews();
						RelativeLayout.LayoutParams param = new android.widget.RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
						param.addRule(RelativeLayout.CENTER_HORIZONTAL);
						param.addRule(RelativeLayout.CENTER_VERTICAL);
						addView(webs.get(index), param);

						RelativeLayout temp = web_front;
						web_front = web_back;
						web_back = temp;

						web_front.setVisibility(View.VISIBLE);
						web_front.startAnimation(in_anim);

						web_back.startAnimation(out_anim);
						web_back.setVisibility(View.GONE);

						// current_page is updated last, because the direction test above needs the
						// old value.
						current_page = index;
					}
				}

			}

			// Inform Javascript display the next WebView
			tempView = webs.get(current_page).findViewWithTag("webview");
			if (tempView != null) {
				curWebView = (WebView) tempView;
				if (curWebView != null) {
					// call next web page do the things
					curWebView.loadUrl("javascript:setTimeout(function(){onNotifyForegroundWebView()},2000);");
				}
			}
		}

	}

	/*
	 * input:xFromDelta : x 由大到小 ： 从左向右; 由小到大： 从右向左
	 * */
	private Animation getAnimation(String name, Float fromXDelta, float toXDelta) {
		// limit the size of the cache map
		if (xAnimations.size() > 6) {
			// The cache is cleared once it holds more than six entries; the receiver only ever
			// asks for four names.
			xAnimations.clear();
		}
		Animation animation = xAnimations.get(name);
		if (animation == null) {
			// Deltas are fractions of the view's own width. PUSH_LEFT_IN goes from 1 to 0,
			// entering from one width to the right, and PUSH_LEFT_OUT goes from 0 to -1, leaving
			// to the left; there is no vertical movement.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta,
					Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			animation.setDuration(mAnimationTime);
			xAnimations.put(name, animation);
		}

		return animation;
	}

	/**
	 * Affects only animations built after the call; names already cached keep their old duration.
	 */
	public void setAnimation(int animationMilliSecond) {
		mAnimationTime = animationMilliSecond;
	}

}
