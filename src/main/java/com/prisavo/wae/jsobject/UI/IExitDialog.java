/*
 * Shows an idle warning with a spinner and a per-second countdown, and finishes the host activity
 * when the countdown runs out unless the user acts first. show builds the dialog and resets the
 * count, then _show starts a Runnable that reschedules itself on mHandler every second. closeme
 * and cancel both stop it by removing that Runnable.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.ProgressDialog;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

/**
 * 
 * 当用户到时不操作资源，提醒用户系统将要关闭
 * 
 */
public class IExitDialog extends WaeAbstractJsObject {

	int restart_count = 20;
	/**
	 * Captured from restart_count at construction, so 20, and restored on every show.
	 */
	int restart_initial = restart_count;
	Handler mHandler = null;
	String message = "System is idle, press any key to keep playing! ";
	ProgressDialog warn = null;
	Runnable dr = null;

	@Override
	protected void init() {

	}

	public void setMessage(String msg) {
		this.message = msg;
	}

	public void show() {
		if (mHandler == null) {
			// Created on the thread that first calls show, whose Looper then runs the countdown.
			mHandler = new Handler();
		}
		restart_count = restart_initial;
		warn = new ProgressDialog(view.activity){
			
			public void closeme() {
				Log.d("ActiveChecker","ActiveChecker try close dialog!");
				warn.hide();
				mHandler.removeCallbacks(dr);
				MessageManager.sendMessage(view, objectId, "Cancel");
			}
			
			// Every key event, down or up, and every touch end the warning: it is hidden, the
			// countdown removed and Cancel sent, and returning true consumes the event.
			public boolean dispatchKeyEvent(KeyEvent event) {
				Log.d("ActiveChecker","ActiveChecker update key update in dialog keyevent!");
				closeme();
				return true;
			}
			
			public boolean dispatchTouchEvent(MotionEvent ev) {
				Log.d("ActiveChecker","ActiveChecker update key update in dialog touchevent!");
				closeme();
				return true;
			}
			
		};
		warn.setMessage(message + " [" + restart_count + "]");
		warn.setCancelable(false);
		warn.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		this._show();
	}

	public void _show() {
		dr = new Runnable() {
			public void run() {
				// With restart_count 20, the label shows 19 down to 1 once a second, and on the
				// 20th tick the activity finishes. The count is reset on every show, so each
				// showing starts the full countdown again.
				if (!(restart_count-- > 1)){ 
					// 倒计时结束，退出系统
					view.activity.finish();
				} else {
					// 更新提醒框中待消失时间
					warn.setMessage(message + " [" + restart_count + "]");
					// 定时器更新提醒框中待消失时间
					if(mHandler != null){
						mHandler.postDelayed(this, 1000);
					}
				}
			}
		};

		warn.show();
		mHandler.postDelayed(dr, 1000);
	}

	/**
	 * Unlike closeme, this dismisses without sending Cancel to the page.
	 */
	public void cancel() {
		if(warn != null){
		warn.dismiss();
		}
		if (mHandler != null && dr != null) {
			mHandler.removeCallbacks(dr);
		}
	}

}
