/*
 * Shows a notice as a full-screen overlay with title, content, a cancel button and an animated
 * icon. The overlay is removed when the button is clicked or after delay ms, whichever comes
 * first. isAttached stops the view from being added twice, and both removal paths clear it.
 * Clicking the button also reports the notice id to the OnReadOneListener.
 */
package com.talmefen.service.notification;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;

public class DlgSimple {
	private static final String TAG = "TalmefenNoticeService";

	private WindowManager wm;

	private View popView;

	private WindowManager.LayoutParams wmParams;
	private Context appContext;

	/**
	 * True between addView and either removal; popDialog returns false while it is set.
	 */
	private boolean isAttached = false;

	private Handler handler = new Handler();

	public interface OnReadOneListener{
		/**
		 * 通知已被读取时回调
		 */
		public void hasRead(int id);
	}
	
	OnReadOneListener onReadOneListener;

	private ViewHolder1 hh;
	
	public DlgSimple(Context appContext) {
		this.appContext = appContext;
		wm = (WindowManager) this.appContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		LayoutInflater inf = LayoutInflater.from(this.appContext);
		popView = inf.inflate(R.layout.pop_notice1, null);

		hh = new ViewHolder1();
		hh.txtTitle = (TextView) popView.findViewById(R.id.txt_title);
		hh.txtContent = (TextView) popView.findViewById(R.id.txt_content);
		hh.btCancel = (Button) popView.findViewById(R.id.bt_cancel);
		hh.icon = (ImageView) popView.findViewById(R.id.imageView1);


		wmParams = new WindowManager.LayoutParams();

		// 设置LayoutParams(全局变量）相关参数

		wmParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		wmParams.format = 1;
		wmParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN;
	}

	public void setOnReadOneListener(OnReadOneListener onReadOneListener) {
		this.onReadOneListener = onReadOneListener;
	}

	public boolean popDialog(final NoticeItemInfo info, final long delay) {

		// This check runs on the calling thread; popDlgInner checks again because a posted call
		// may run after another show has attached the view.
		if (isAttached) {
			return false;
		}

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

		// Returns true even when a posted popDlgInner later refuses because the view is attached.
		return true;
	}

	private boolean popDlgInner(final NoticeItemInfo info, long delay) {

		if (isAttached) {
			return false;
		}
		wm.addView(popView, wmParams);
		isAttached = true;
		
		if (hh != null) {
			hh.txtTitle.setText(info.title);
			hh.txtContent.setText(info.content);
			// The listener is replaced on each show, so the click reports the id of the notice
			// currently shown.
			hh.btCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if( isAttached && wm != null && popView != null){
						wm.removeView(popView);
						isAttached = false;
					}
					
					if( onReadOneListener!= null ){
						onReadOneListener.hasRead(info.id);
					}
				}
			});

			hh.btCancel.requestFocus();

			// The icon background is cast to an AnimationDrawable and started only when it is
			// present.
			AnimationDrawable anim = (AnimationDrawable)hh.icon.getBackground();
			if (anim != null) {
				anim.start();
			}
		}

		NotificationService.log("Showing the scorlling text , and delay : "+ delay);
		// Clears every pending callback on this handler, so only the newest hide timer remains.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				NotificationService.log("hide the scorlling text , and delay : "+ String.valueOf(wm));
				// The isAttached check makes this timer do nothing when the button has already
				// removed the view.
				if( isAttached && wm != null && popView != null){
					wm.removeView(popView);
					isAttached = false;
				}
			}
		}, delay);

		return true;
	}

	class ViewHolder1 {

		public TextView txtTitle;
		public TextView txtContent;
		public Button btCancel;
		public ImageView icon;
	}

}
