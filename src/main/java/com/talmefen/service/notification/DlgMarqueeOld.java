/*
 * Shows notice content as a band that slides in and scrolls once across the screen using a
 * TranslateAnimation. When the scroll ends, it waits a number of seconds and then reports finish
 * through the CallBack. The overlay view is attached once, in the constructor, and each popDialog
 * changes only text, colours, visibility and animations. popDlgInner measures the text into size
 * and schedules startscroll 3000 ms later. The animation end listener starts a background thread
 * that counts seconds, so OnFinished must be set before a scroll ends.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

public class DlgMarqueeOld {

	private static final String TAG = "TalmefenNoticeService";

	private WindowManager wm;

	private View popView;

	private TextView mMarqueeText;
	private WindowManager.LayoutParams wmParams;
	private Context appCon;
	CallBack mCallBack;
	LinearLayout mLinearLayout;
	/**
	 * Pixel width of the content as set in popDlgInner, before any padding is added.
	 */
	int size;
	int width;
	int height;
	TranslateAnimation animation;
	private NoticeItemInfo mInfo;
	Paint paint;
	private Animation anima, anima2;
	public boolean label = false;
	public int count = 0;
	public int interval = 0;
	private Handler handler = new Handler() {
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

	public DlgMarqueeOld(Context appContext) {
		appCon = appContext;
		// The display size comes from this context's window manager, while the overlay is attached
		// through the application context's manager.
		WindowManager wm = (WindowManager) appCon.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		WindowManager appWm = (WindowManager) appCon.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inf = LayoutInflater.from(appCon);
		popView = inf.inflate(R.layout.pop_notice2, null);
		anima = AnimationUtils.loadAnimation(appCon, R.anim.slide_right_in);
		anima2 = AnimationUtils.loadAnimation(appCon, R.anim.slide_left_out);

		mLinearLayout = (LinearLayout) popView.findViewById(R.id.lint);
		mMarqueeText = (TextView) popView.findViewById(R.id.mytview);

		mLinearLayout.setVisibility(View.INVISIBLE);
		mMarqueeText.setVisibility(View.INVISIBLE);
		paint = new Paint();
		wmParams = new WindowManager.LayoutParams();

		// Toast-type window, made non-touchable and non-focusable by the flags below.
		wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		wmParams.format = 1;

		// 设置Window flag
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// The view is attached here and stays attached; the views inside were set invisible above,
		// so nothing shows until popDialog.
		appWm.addView(popView, wmParams);
	}

	public void OnFinished(CallBack callBack) {
		mCallBack = callBack;
	}

	/**
	 * Runs on the main thread directly or through the handler, and always returns true.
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

		Log.d("TAG", "popDlgInner");
		mInfo = info;
		mLinearLayout.setBackgroundColor(info.bj_color);
		// setAlpha takes the fraction directly, from 0 to 1.
		mLinearLayout.setAlpha(info.bj_alpha);
		mLinearLayout.setVisibility(View.VISIBLE);
		mLinearLayout.startAnimation(anima);
		mMarqueeText.setTextColor(info.text_color);
		mMarqueeText.setText(info.content);
		paint.setTextSize(mMarqueeText.getTextSize());
		size = (int) paint.measureText(mMarqueeText.getText().toString());

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startscroll();
				Log.d("TAG", "handler.runrun");

			}
		}, 3000);
	}

	public void startscroll() {
		Log.d("TAG", "width===" + width + "size==" + size);
		// Moves the text from x = width to x = -size, so it enters at the right edge and leaves
		// fully past the left.
		animation = new TranslateAnimation(width, -size, 0, 0);
		animation.setInterpolator(new LinearInterpolator());
		// 1500 ms per character of the unpadded text; 20 characters give a 30000 ms scroll.
		animation.setDuration(mMarqueeText.getText().toString().length() * 1500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				Log.d("startscroll", "onAnimationStart");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Log.d("startscroll", "onAnimationEnd");
				mMarqueeText.setVisibility(View.INVISIBLE);
				label = true;
				mLinearLayout.startAnimation(anima2);
				mLinearLayout.setVisibility(View.INVISIBLE);
				new Thread(new Runnable() {
					@Override
					public void run() {
						 // An interval of 0 becomes 100 seconds; the loop then sleeps one second
						 // per count and calls finish on this background thread once count reaches
						 // interval.
						 if(mInfo.interval==0){
							  interval=100;
						 }else{
							interval=mInfo.interval;
							Log.d("TAG","else  mInfo.interval>>>>>" +mInfo.interval );
						}
						while (label) {
							count++;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if (count >= interval) {
								count = 0;
								label = false;
								mCallBack.finish();
							}
						}
					}
				}).start();

			}
		});
		// Keeps the text at its end position after the animation instead of snapping back.
		animation.setFillAfter(true);
		mMarqueeText.setVisibility(View.VISIBLE);

		// Text narrower than the screen gets trailing spaces, but the duration was already set
		// from the shorter text.
		if (size < width) {
			String str = mMarqueeText.getText().toString();
			str = str
					+ "                                                                                                                       ";
			mMarqueeText.setText(str);
		}
		mMarqueeText.setBackgroundColor(mInfo.bj_color);
		mMarqueeText.startAnimation(animation);
	}
}
