/*
 * Copies a rectangle of a bound view's drawing cache and plays it as a page sliding off to the
 * left. parse reads the region, duration and refresh flag. getView creates the overlay and
 * setBindView supplies the source view; both must run before a "flip" action. That action crops
 * the cache into PageFlipperView and calls flip, which animates an offset from 0 to minus the
 * region width and redraws on each step.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.prisavo.wae.uiAcceleration.ActionDef;
import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.Map;

public class PageFlipper extends Node{
	
	int duration;
	boolean update_when_flip = false;

	@Override
	public void parse(UiNodeDef node) {
		Map<String, String> map = node.getPropertys();
		x = safeInt(map.get("x"), 0);
		y = safeInt(map.get("y"), 0);
		width = safeInt(map.get("width"), 0);
		height = safeInt(map.get("height"), 0);
		// When a property is missing, the defaults apply: 100 ms, and refresh-on-flip true, which
		// overrides the field's false initializer.
		duration = safeInt(map.get("duration"), 100);
		update_when_flip = safeBool(map.get("update_when_flip"), true);
	}
	
	PageFlipperView myView;
	@Override
	public View getView(Context context) {
		myView = new PageFlipperView(context);
		return myView;
	}
	
	View bmpView;

	@Override
	public void setBindView(View v) {
		bmpView = v;
	}

	@Override
	public boolean onAction(ActionDef action, final Runnable onFinished) {
		boolean ret = true;
		String name = action.getName();
		// Unknown names return false. hide and show never run onFinished. On every flip path
		// onFinished runs, after the animation when one starts.
		if(name.equals("flip")){
			bmpView.setDrawingCacheEnabled(true);
			if(update_when_flip){
				bmpView.invalidate();
			}
			Bitmap bm = bmpView.getDrawingCache();
			
			// A null cache, as for a zero-size view, skips the animation but still completes the
			// action.
			if(bm != null){
				// createBitmap throws if the x/y/width/height region falls outside the cache; the
				// exception is logged and onFinished is then run directly.
				try {
					myView.srcBm = Bitmap.createBitmap(bm, x, y, width, height);
					myView.flip(new RectF(x, y, x+width, y+height), duration, onFinished);
				} catch (Exception e) {
					e.printStackTrace();
					if(onFinished != null){
						onFinished.run();
					}
				}
			}else if(onFinished != null){
				onFinished.run();
			}
			Log.v("", "flip");
		}else if(name.equals("hide")){
			myView.setVisibility(View.INVISIBLE);
		}else if(name.equals("show")){
			myView.setVisibility(View.VISIBLE);
		}else{
			return false;
			
		}
		return ret;
	}
	public class PageFlipperView extends View implements ValueAnimator.AnimatorUpdateListener{
		Bitmap srcBm;
		boolean show = false;

		public PageFlipperView(Context context) {
			super(context);
		}
		
		ValueAnimator animator;
		RectF srcRc;
		/**
		 * The rect is stored even when srcBm is null, but the animation runs only when a snapshot
		 * exists. Cancelling a running animator also makes Android deliver its onAnimationEnd, so
		 * the earlier caller's callback still runs.
		 */
		public void flip(RectF rc, int duration, final Runnable onAnimationEnd){
			srcRc = rc;
			if(srcBm != null){
				if(animator != null){
					animator.cancel();
				}
				animator = ValueAnimator.ofFloat(0, -rc.width());
				animator.setDuration(duration);
				animator.addListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
						show = true;
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						show = false;
						if(onAnimationEnd != null){
							onAnimationEnd.run();
						}
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
						show = false;
					}
				});
				animator.addUpdateListener(this);
				animator.start();
			}
		}
		
		float moveX;
		@Override
		protected void onDraw(Canvas canvas) {
			if(srcBm != null && show){
				int w = srcBm.getWidth();
				int h = srcBm.getHeight();
				// With w = 200 and moveX = -50, source columns 50..200 fill the 150 px from
				// srcRc.left, so the page slides left and is clipped at that edge; at moveX = -200
				// nothing is drawn.
				if(w + moveX > 0){
					Rect rc = new Rect((int)-moveX, 0, w, h);
					RectF rc1 = new RectF(srcRc.left, srcRc.top, srcRc.left+w + moveX, srcRc.top+h);
					canvas.drawBitmap(srcBm, rc, rc1, new Paint());
				}
			}
		}
		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			moveX = (Float)animation.getAnimatedValue();
			invalidate();
		}
	}
}
