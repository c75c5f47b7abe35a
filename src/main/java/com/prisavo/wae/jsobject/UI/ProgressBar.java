/*
 * Shows a modal Android alert dialog to script as a progress indicator that closes itself after a
 * timeout. show(timeout) stores a number of seconds in the inner dialog and shows it. The dialog's
 * own show starts a Timer that dismisses it when that time is up, and dismiss cancels any timer
 * still pending. remove() takes the cached overlay view off the activity on the UI thread, and
 * destory() calls it before the base teardown.
 */
package com.prisavo.wae.jsobject.UI;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.prisavo.view.ProgressView;
import com.prisavo.wae.WaePersistentJsObject;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressBar extends WaePersistentJsObject{
  	MyProgressDialog dlg;
  	
  	
	@Override
    protected void init() {
		// The dialog is created once here, so show, hide and setMessage all use this one instance
		// and need init to have run first.
		dlg = new MyProgressDialog(view.activity);
    }
	
  	private View progressView = null;
  	/**
  	 * Builds a fresh overlay on every call and replaces the cached field.
  	 */
  	private  View getProgressViewInner() {
  		progressView = ProgressView.getProgressView(view.activity);
		progressView.setTag("SINGLE");
		// swallow all touches on the overlay
		progressView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		System.out.println("ProgressBar"+progressView);
		return progressView;
  	}
  	
  	/**
  	 * The timeout is in seconds: show(5) stores 5, and the dialog schedules its dismissal 5 * 1000
  	 * = 5000 ms later.
  	 */
  	public void show(int timeout) {
  		dlg.timeOut = timeout;
  		dlg.show();
    	
    }
    public void show() {
    	show(60);
    }

    public void setMessage(String txt) {
    	dlg.setMessage(txt);
    }
    
    public void update(int rate) {
    	
    }
    
    public void hide() {
    	dlg.dismiss();
    }
    
    public void remove() {
    	view.activity.runOnUiThread(new Runnable() {
			public void run() {
				// Only getProgressViewInner assigns this field, so null means there is no overlay
				// to take off.
				if (progressView != null) {
					view.activity.remove(progressView);
				}
			}
		});
    	
    }

    @Override
    public void destory() {
    	remove();
        super.destory();
    }
    
    class MyProgressDialog extends AlertDialog
	{	
		
		Timer t;
		int timeLeft;
		/**
		 * Default of 60 seconds, which the no-argument show also passes explicitly.
		 */
		int timeOut = 60;
		boolean showing = false;
		Activity context;
		View view;
		WindowManager.LayoutParams wmParams;
		WindowManager wm;
		MyProgressDialog(Activity context)
		{
			super(context);
			setMessage("Loading...");
			this.context = context;
		}
		
		public void show() 
		{
			Log.v("wae", "show");
			// Cancelling the previous timer makes a repeated show restart the countdown instead of
			// leaving an earlier dismissal pending.
			if (t != null) {
				t.cancel();
			}
			final Timer timer = new Timer();
			t = timer;
			// auto-dismiss after timeOut seconds
			t.schedule(new TimerTask(){
				@Override
				public void run() {
					// The task compares against the timer it was created with, so a task left over
					// from an earlier show, or one whose timer dismiss already cleared, does
					// nothing.
					if (t == timer){
						t.cancel();
						t = null;
						dismiss();
					}
				}
				
			} ,timeOut*1000);
			super.show();
		}
		/**
		 * A manual dismiss cancels the countdown so it cannot fire against a later show.
		 */
		public void dismiss() {
			if (t != null) {
				t.cancel();
				t = null;
			}
			super.dismiss();
		}
	}
}
