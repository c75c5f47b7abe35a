/*
 * Shows notice text as a scrolling band in an overlay window that ignores touch and focus. The
 * band scrolls vertically for positions 0 and 2 and horizontally for every other value. show and
 * popDialog run showInner on the main looper. showInner attaches the view, pads and measures the
 * text, and schedules startscroll after 3000 ms; startscroll then starts the SimpleTextAnima loop,
 * which reposts itself every 25 ms. stopscroll cancels both the pending start and the loop, then
 * detaches the window 500 ms later. These steps share mInfo, totalTextWidth and the handler, so
 * showInner must run before startscroll or the loop.
 */
package com.talmefen.service.notification;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DlgMarqueeNew {

	private static final String TAG = "TalmefenNoticeService";

	/**
	 * The same manager adds the view in showInner and removes it in stopscroll, so the view is
	 * always detached through the instance that attached it.
	 */
	private WindowManager wm;

	private View popView;

	private TextView mMarqueeText;
	private TextView mMarqueeText2;
	private WindowManager.LayoutParams wmParams;
	private Context appCon;
	CallBack mCallBack;
	LinearLayout mLinearLayout;
	LinearLayout mLinearLayout2;
	/**
	 * Pixel width of the padded content, measured in showInner; both startscroll and
	 * SimpleTextAnima.start read it.
	 */
	int totalTextWidth;
	/**
	 * Display size is read once in the constructor and sets both the scroll start point and the
	 * wrap point.
	 */
	int displayWidth;
	int displayHeight;
	TranslateAnimation animation;
	private NoticeItemInfo mInfo;
	private Animation anima, anima2;
	private Animation anima3, anima4;
	public boolean label = false;
	public int count = 0;
	public int interval = 0;
	/**
	 * This handler is bound to the thread that builds the object, so build it on the main thread.
	 */
	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				mMarqueeText.setAlpha(1);
				Log.d("TAG", "handleMessage");
				break;
			}
		}
	};

	public interface CallBack {
		public void finish();
	}

	/**
	 * Inflates the layout, hides both bands and prepares the window parameters; the window itself
	 * is only attached later, in showInner.
	 */
	public DlgMarqueeNew(Context appContext) {
		appCon = appContext;
		wm = (WindowManager) appCon.getSystemService(Context.WINDOW_SERVICE);
		displayWidth = wm.getDefaultDisplay().getWidth();
		displayHeight = wm.getDefaultDisplay().getHeight();
		LayoutInflater inf = LayoutInflater.from(appCon);
		popView = inf.inflate(R.layout.pop_notice2, null);
		anima = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_in);
		anima2 = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_out);
		anima3 = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_out);
		anima4 = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_in);

		mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
		mLinearLayout2 = (LinearLayout) popView.findViewById(R.id.lint2);
		mMarqueeText = (TextView) popView.findViewById(R.id.mytview);
		mMarqueeText2 = (TextView) popView.findViewById(R.id.mytview2);

		mLinearLayout.setVisibility(View.GONE);
		mLinearLayout2.setVisibility(View.GONE);
		mMarqueeText.setVisibility(View.INVISIBLE);
		mMarqueeText2.setVisibility(View.INVISIBLE);
		wmParams = new WindowManager.LayoutParams();
		// The shared typeface is optional; when it is null the default typeface stays.
		if (NotificationService.fontFace != null) {
			mMarqueeText.setTypeface(NotificationService.fontFace);
			mMarqueeText2.setTypeface(NotificationService.fontFace);
		}

		wmParams.format = PixelFormat.RGBA_8888;
		// An alert window draws above other apps; if the system refuses it, addView in showInner
		// throws and that show is skipped.
		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

		// 设置Window flag
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
	}

	public void OnFinished(CallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Runs immediately on the main thread and otherwise posts to the handler; it returns true even
	 * when showInner later skips the show.
	 */
	public boolean show(final NoticeItemInfo info) {
		Log.v(TAG, "Showing >>>>>>>>" + info.toString());
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showInner(info);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					showInner(info);
				}
			});
		}

		return true;
	}

	/**
	 * Always posts, even on the main thread, so it runs after any show already queued on the
	 * handler.
	 */
	public void hide() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				hideInner();
			}
		});
	}

	/**
	 * Like show, but it also schedules stopscroll after delay ms; with 10000 the scroll starts at
	 * 3000 ms and the window goes away about 10500 ms after the show.
	 */
	public boolean popDialog(final NoticeItemInfo info, final long delay) {
		Log.v(TAG, "Showing>>>>" + info.toString());

		if (Looper.myLooper() == Looper.getMainLooper()) {
			popDlgInner(info, delay);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					popDlgInner(info, delay);
				}
			});
		}
		return true;
	}

	private void popDlgInner(NoticeItemInfo info, long delay) {
		showInner(info);
		final long _delay = delay;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopscroll();
			}
		}, _delay);
	}

	void hideInner() {
		stopscroll();

	}

	private void showInner(NoticeItemInfo info) {

		Log.d(TAG, "showMarqueeInner ...");
		try {
			// addView throws if the view is already attached or the window type is refused; the
			// early return then leaves mInfo and the scroll schedule untouched.
			wm.addView(popView, wmParams);
		} catch (Exception e) {
			Log.w(TAG, "found addView Error, skip show dialog this time. error msg: "
					+ e.getLocalizedMessage());

			return;
		}
		popView.setFocusable(true);
		popView.setFocusableInTouchMode(true);
		popView.requestFocus();
		popView.requestFocusFromTouch();
		mInfo = info;
		// 0x00FFFFFF has zero alpha, so the band container is transparent.
		mLinearLayout.setBackgroundColor(0x00FFFFFF);
		mLinearLayout.startAnimation(anima);
		mLinearLayout2.setBackgroundColor(0x00FFFFFF);
		// This first pass picks the entry animation for the side bands; the block further down
		// sets the final visibility of both bands.
		if (mInfo.position == 0) {
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(anima4);
		} else if (mInfo.position == 2) {
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout2.startAnimation(anima);
		} else {
			mLinearLayout.setVisibility(View.VISIBLE);
		}

		String content = "";
		if (mInfo.title.isEmpty()) {
			content = mInfo.content;
		} else {
			content = mInfo.title + mInfo.content;
		}

		// Content shorter than spaceString gets two copies of it, longer content gets one, so the
		// scrolled text always trails blank space.
		if (content.length() < spaceString.length()) {
			content += spaceString + spaceString;
		} else {
			content += spaceString;
		}
		mMarqueeText.setText("");
		// A negative scroll moves the content right: with a width of 1920 the scroll x is -1870,
		// so the text begins 50 px from the right edge.
		mMarqueeText.scrollTo(50 - displayWidth, 0);
		mMarqueeText.setTextColor(mInfo.text_color);
		mMarqueeText.setText(content);

		mMarqueeText2.setText("");
		// Same offset on the vertical axis: with a height of 1080 the scroll y is -1030.
		mMarqueeText2.scrollTo(0, 50 - displayHeight);
		mMarqueeText2.setTextColor(mInfo.text_color);
		mMarqueeText2.setText(content);

		// The Paint copies only the text size, not the typeface, so the width is measured with the
		// default face.
		Paint paint = new Paint();
		paint.setTextSize(mMarqueeText.getTextSize());
		totalTextWidth = (int) paint.measureText(mMarqueeText.getText()
				.toString());

		LinearLayout parent = (LinearLayout) mMarqueeText.getParent();
		// Gravity of the band container places the band: 0 at the left, 1 at the top, 2 at the
		// right, and any other value at the bottom.
		LinearLayout parent1 = (LinearLayout) mLinearLayout.getParent();
		if (mInfo.position == 0) {
			parent1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else if (mInfo.position == 1) {
			parent1.setGravity(Gravity.TOP);
			mLinearLayout2.setVisibility(View.GONE);
			mLinearLayout.setVisibility(View.VISIBLE);
		} else if (mInfo.position == 2) {
			parent1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			mLinearLayout2.setVisibility(View.VISIBLE);
			mLinearLayout.setVisibility(View.GONE);
		} else {
			parent1.setGravity(Gravity.BOTTOM);
			mLinearLayout.setVisibility(View.VISIBLE);
			mLinearLayout2.setVisibility(View.GONE);
		}

		// Scrolling starts 3000 ms after attach; stopscroll removes this runnable, so a stop
		// within that time means no scrolling happens.
		handler.postDelayed(startScrollRunnable, 3000);
	}

	public boolean isPlaying() {
		// True from the first loop frame until stopscroll clears it.
		return textAnima.isPlaying;
	}

	String spaceString = "                                                                                    ";

	/**
	 * Text narrower than the axis it travels along gets extra trailing spaces; totalTextWidth
	 * keeps the value measured in showInner.
	 */
	public void startscroll() {
		boolean vertical = mInfo.position == 0 || mInfo.position == 2;
		if (totalTextWidth < (vertical ? displayHeight : displayWidth)) {
			if (vertical) {
				String str = mMarqueeText2.getText().toString();
				str = str
						+ "                                                                                                                       ";
				mMarqueeText2.setText(str);
			} else {

				String str = mMarqueeText.getText().toString();
				str = str
						+ "                                                                                                                       ";
				mMarqueeText.setText(str);
			}
		}

		mMarqueeText.setBackgroundColor(mInfo.bj_color);
		// bj_alpha is a fraction scaled to 0–255; for example 0.5 gives 127.
		mMarqueeText.getBackground().setAlpha((int) (255 * mInfo.bj_alpha));
		mMarqueeText2.setBackgroundColor(mInfo.bj_color);
		mMarqueeText2.getBackground().setAlpha((int) (255 * mInfo.bj_alpha));
		textAnima.start();

	}

	/**
	 * Cancels the scroll loop at once and removes the window after 500 ms; the parent check
	 * means a second call does not remove the view again.
	 */
	public void stopscroll() {

		// Both the pending start and the repeating loop are removed, so neither can repost after
		// this point.
		handler.removeCallbacks(startScrollRunnable);
		handler.removeCallbacks(textAnima);
		textAnima.isPlaying = false;
		mMarqueeText.setVisibility(View.INVISIBLE);
		mMarqueeText2.setVisibility(View.INVISIBLE);
		// Removal waits 500 ms, and the parent check keeps a second stop from removing a view that
		// is already gone.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationService.log("stopscroll .... ");
				if(popView.getParent() != null) {
					mLinearLayout.setVisibility(View.GONE);
					mLinearLayout2.setVisibility(View.GONE);
					wm.removeView(popView);
				}
			}
		}, 500);
	}

	/**
	 * One loop instance is reused across shows; start resets its position each time.
	 */
	SimpleTextAnima textAnima = new SimpleTextAnima();

	private final Runnable startScrollRunnable = new Runnable() {
		@Override
		public void run() {
			startscroll();
		}
	};

	/**
	 * Moves the text 3 px every 25 ms, about 120 px per second, and wraps back to the start
	 * offset.
	 */
	class SimpleTextAnima implements Runnable {
		public int scrollStep = 3; // 滚动的步长
		public int currentScrollPos = 0; // 目前偏移位置
		public int scrollDelay = 25; // 滚动延时 ms
		public int textWidth = 600; // 字窜宽
		public boolean isPlaying = false; // 滚动情况

		@Override
		public void run() {
			isPlaying = true;
			if (mInfo.position == 0 || mInfo.position == 2) {
				mMarqueeText2.scrollTo(0, currentScrollPos);
				currentScrollPos += scrollStep;
				// Vertical wrap example: with textWidth 2000 and height 1080 the loop starts at
				// -1030 and wraps above 1420, about 817 steps or 20.4 s per pass.
				if (currentScrollPos > textWidth - displayHeight + 500) {
					currentScrollPos = 50 - displayHeight;
				}

			} else {
				mMarqueeText.scrollTo(currentScrollPos, 0);
				currentScrollPos += scrollStep;
				// Horizontal wrap example: with textWidth 3000 and width 1920 the loop starts at
				// -1870 and wraps above 1580, 1150 steps or 28.75 s per pass.
				if (currentScrollPos > textWidth - displayWidth + 500) {
					currentScrollPos = 50 - displayWidth;
				}

			}
			// The reposting keeps the loop running until stopscroll removes this runnable.
			handler.postDelayed(this, scrollDelay);
		}

		/**
		 * Resets the offset so the text starts 50 px inside the far edge, makes the text visible,
		 * then posts the first frame.
		 */
		public void start() {
			if (mInfo.position == 0 || mInfo.position == 2) {
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayHeight;
				mMarqueeText2.scrollTo(0, currentScrollPos);
				mMarqueeText2.setVisibility(View.VISIBLE);
				handler.post(this);
			} else {
				textWidth = totalTextWidth;
				currentScrollPos = 50 - displayWidth;
				mMarqueeText.scrollTo(currentScrollPos, 0);
				mMarqueeText.setVisibility(View.VISIBLE);
				handler.post(this);
			}
		}
	}

}
