/*
 * Moves a focus box like FocusBox and, once the move ends, captures the focused part of another
 * view and enlarges it in place. A "focus" action spends half of duration on the move. The move's
 * completion then snapshots the target area from the drawing cache of the view returned by
 * service.getWebview() and animates a scale from 1 to zoom_scale over the other half. The inner
 * view shares one animator field and one update listener between the two phases, and animMode
 * tells onAnimationUpdate and onDraw which phase is running. An "update" action rebuilds the bound
 * view's cache for a region without animating, and getView must run before any action.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Log;
import android.view.View;

import com.prisavo.wae.uiAcceleration.ActionDef;
import com.prisavo.wae.uiAcceleration.Node;
import com.prisavo.wae.uiAcceleration.UiNodeDef;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FocusZoomBox extends Node {

	/**
	 * Grid rectangles keyed by "index" or array position; the focus action may clamp these objects
	 * in place.
	 */
	HashMap<String, RectF> grids = new HashMap<String, RectF>();
	FocusZoomBoxView myView;
	public int duration;
	public int box_color;
	public int bgcolor;
	public int stroke_width;
	/**
	 * Final size factor of the zoomed snapshot, default 1.2.
	 */
	public float zoom_scale;
	/**
	 * When true, the focused region of the captured view is invalidated before its drawing cache
	 * is read.
	 */
	public boolean update_on_focused=false;
	
	@Override
	public void parse(UiNodeDef def) {
		// Any other def name leaves every field at its Java default, including a zoom_scale of 0.
		if (def != null && def.getName().equals("FocusZoomBox")) {
			Map<String, String> props = def.getPropertys();
			x = safeInt(props.get("x"),0);
			y = safeInt(props.get("y"),0);
			width = safeInt(props.get("width"),0);
			height = safeInt(props.get("height"),0);
			this.duration = safeInt(props.get("duration"),100);
			this.box_color = safeColor(props.get("box_color"),Color.BLACK);
			this.bgcolor = safeColor(props.get("bgcolor"),0);
			this.stroke_width = safeInt(props.get("stroke_width"),1);
			this.zoom_scale = safeFloat(props.get("zoom_scale"),1.2f);
			this.update_on_focused = safeBool(props.get("update_on_focused"),false);
			String boxes = props.get("grid");
			if (boxes != null) {
				try {
					JSONArray jsa = new JSONArray(boxes);
					int n = jsa.length();
					for (int i = 0; i < n; i++) {
						JSONObject jso = jsa.getJSONObject(i);
						String loc = jso.optString("location", "");
						String[] ss = loc.split(",");
						// Same "x,y,width,height" location format as FocusBox; entries with fewer
						// parts are skipped.
						if (4 <= ss.length) {
							float x = Float.parseFloat(ss[0]);
							float y = Float.parseFloat(ss[1]);
							float w = Float.parseFloat(ss[2]);
							float h = Float.parseFloat(ss[3]);
							RectF rc = new RectF(x, y, x + w, y + h);
							if (jso.has("index")) {
								grids.put(jso.optString("index", "" + i), rc);
							} else {
								grids.put("" + i, rc);
							}
						}
					}
				} catch (JSONException e) {
					// Bad JSON stops the loop; entries read so far stay.
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Source of snapshots and target of "update"; set by setBindView, then replaced on each
	 * completed focus move.
	 */
	View bmpView;
	@Override
	public void setBindView(View v) {
		bmpView = v;
	}
	
	@Override
	public View getView(Context context) {
		myView = new FocusZoomBoxView(context);
		return myView;
	}

	@SuppressLint("NewApi")
	public class FocusZoomBoxView extends View implements AnimatorUpdateListener {
		public FocusZoomBoxView(Context context) {
			super(context);
		}
		ValueAnimator animator;
		RectF focusRect;
		boolean isAnimating =false;
		/**
		 * Current zoom factor, reset to 1 when a zoom starts and animated toward zoom_scale.
		 */
		float scale;
		/**
		 * Rectangle the snapshot is drawn around; the same object as the clamped focus target.
		 */
		RectF zoomRc;
		/**
		 * Cropped copy of the captured area; it keeps the previous zoom's copy when the cache is
		 * null or the crop throws.
		 */
		Bitmap srcBmp;
		int boxColor = Color.YELLOW;
		int IN_ZOOM =1;
		int IN_FOCUS=0;
		int animMode = IN_FOCUS; 
		/**
		 * Replaces any running animator with a float animation from form to to. onfinished runs
		 * when it ends, and Android's cancel also ends it, so a zoom cut short by a new focus
		 * still calls it.
		 */
		void showZoom(float form,float to,long duration,final Runnable onfinished){
			if (animator==null){
				animator = ValueAnimator.ofFloat(form,to);
			}else{
				animator.cancel();
				animator = ValueAnimator.ofFloat(form,to);
			}
			animator.setDuration(duration);
			animator.addUpdateListener(this);
			animator.addListener(new AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					isAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					isAnimating = false;
					if (onfinished!=null) {
						onfinished.run();
					}
				}
				@Override
				public void onAnimationCancel(Animator animation) {
					isAnimating = false;
				}
			});
			animator.start();		
		}
		/**
		 * A null from jumps to the target and runs onFinished at once, which for a focus action
		 * starts the zoom immediately.
		 */
		void focus(RectF from, final RectF to, long duration,
				final Runnable onFinished) {
			if (from == null) {
				focusRect = to;
				invalidate();
				if (onFinished != null) {
					Log.v("FocusBoxView", "onAnimEnd.run()");
					onFinished.run();
				}
			} else {
				if (animator != null) {
					animator.cancel();
					// The cancelled move's end starts its zoom; cancel that as well, so its
					// callback runs and the move below stays in focus mode.
					animator.cancel();
				}
				// Must come after the cancels above, because the old move's completion that they
				// trigger sets IN_ZOOM.
				animMode = IN_FOCUS;
				animator = ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
					@Override
					public RectF evaluate(float fraction, RectF startValue,
							RectF endValue) {
						float l = startValue.left
								+ (endValue.left - startValue.left) * fraction;
						float t = startValue.top
								+ (endValue.top - startValue.top) * fraction;
						float r = startValue.right
								+ (endValue.right - startValue.right) * fraction;
						float b = startValue.bottom
								+ (endValue.bottom - startValue.bottom)
								* fraction;
						return new RectF(l, t, r, b);
					}
				}, from, to);
				animator.setDuration(duration);
				animator.addUpdateListener(this);
				animator.addListener(new AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						Log.v("FocusBoxView", "animation start at :"
								+ System.currentTimeMillis());
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						focusRect = to;
						invalidate();
						if (onFinished != null) {
							Log.v("FocusBoxView", "onAnimEnd.run()");
							onFinished.run();
						}
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				animator.start();
			}

		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Focus mode draws as FocusBox does: optional shading outside the box, then a thin or
			// clipped border.
			if (IN_FOCUS==animMode)
			{
				if (focusRect != null) {
					if (bgcolor!=0 && x < focusRect.left && y < focusRect.top && x + width > focusRect.right && y + height > focusRect.bottom) {
						Paint pbg = new Paint();
						pbg.setColor(bgcolor);
						canvas.drawRect(new RectF(x, y,x + width,focusRect.top),pbg);
						canvas.drawRect(new RectF(x, focusRect.top,focusRect.left,focusRect.bottom),pbg);
						canvas.drawRect(new RectF(focusRect.right, focusRect.top,x + width,focusRect.bottom),pbg);
						canvas.drawRect(new RectF(x, focusRect.bottom,x + width,y + height),pbg);
					}
					if (focusRect != null) {
						Paint boxPaint = new Paint();
						boxPaint.setColor(boxColor);
						
						if (stroke_width<2){
							canvas.drawLine(focusRect.left, focusRect.top,
									focusRect.left, focusRect.bottom, boxPaint);
							canvas.drawLine(focusRect.right, focusRect.top,
									focusRect.right, focusRect.bottom, boxPaint);
							canvas.drawLine(focusRect.left, focusRect.top,
									focusRect.right, focusRect.top, boxPaint);
							canvas.drawLine(focusRect.left, focusRect.bottom,
									focusRect.right, focusRect.bottom, boxPaint);
						}else{
							RectF cl = new RectF(
									focusRect.left+stroke_width, 
									focusRect.top+stroke_width,
									focusRect.right-stroke_width,
									focusRect.bottom -stroke_width);
							//fix border stroke_width extend focus rect outside
							canvas.clipRect(cl, Region.Op.DIFFERENCE);
							canvas.drawRect(focusRect, boxPaint);
						}
					}
				}
			}else if (zoomRc!=null) {
				// Zoom mode grows zoomRc about its centre: zoomRc (100,100,300,200) at scale 1.2
				// gives cx 200, cy 150 and half-sizes 120 by 60, so nrc is (80,90,320,210).
				float cx = (zoomRc.left + zoomRc.right)/2;
				float cy = (zoomRc.top + zoomRc.bottom)/2;
				float w2 = (zoomRc.right-zoomRc.left)/2;
				float h2 = (zoomRc.bottom-zoomRc.top)/2;
				float nw2 = w2 * scale;
				float nh2 = h2 * scale;
				RectF nrc = new RectF(cx-nw2, cy-nh2, cx+nw2, cy+nh2);
				
				//zoom view
				if (srcBmp!=null){
					// The whole snapshot is stretched into nrc, so it grows with scale.
					Rect srcrc = new Rect(0,0,srcBmp.getWidth(),srcBmp.getHeight());
					Paint bitmapPaint = new Paint();
					canvas.drawBitmap(srcBmp, srcrc, nrc, bitmapPaint);
				}
				
				//draw box on zoomview
				if (box_color!=0){
					// Skipped when box_color is 0; otherwise drawn as four thin lines in boxColor,
					// whatever stroke_width is.
					Paint boxPaint = new Paint();
					boxPaint.setColor(boxColor);
					canvas.drawLine(nrc.left, nrc.top,
							nrc.left, nrc.bottom, boxPaint);
					canvas.drawLine(nrc.right, nrc.top,
							nrc.right, nrc.bottom, boxPaint);
					canvas.drawLine(nrc.left, nrc.top,
							nrc.right, nrc.top, boxPaint);
					canvas.drawLine(nrc.left, nrc.bottom,
							nrc.right, nrc.bottom, boxPaint);
				}
			}
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			if (IN_FOCUS==animMode) {
				RectF rc = (RectF) animation.getAnimatedValue();
				focusRect = rc;
			}else{
				scale = (Float)(animation.getAnimatedValue());
			}
			invalidate();
		}
	}

	@Override
	public boolean onAction(ActionDef def, Runnable onFinished) {
		String name = def.getName();
		if (name.equals("focus")) {
			// One to three parts give a grid key; four or more give x, y, width and height.
			String[] sub = def.getArgs().split(",");
			RectF rc = null;
			if (sub.length < 4 && sub.length > 0) {
				if (grids.containsKey(sub[0])) {
					rc = grids.get(sub[0]);
				}
			} else if (sub.length >= 4) {
				float x = Float.parseFloat(sub[0]);
				float y = Float.parseFloat(sub[1]);
				float w = Float.parseFloat(sub[2]);
				float h = Float.parseFloat(sub[3]);
				rc = new RectF(x, y, x + w, y + h);
			}
			if (rc != null) {
				final RectF toRect = rc;
				// Read before any cancel, so the move starts where the box is currently drawn.
				final RectF from = myView.focusRect;
				myView.boxColor = this.box_color;
				// The move gets half of duration and the zoom the other half, so the whole action
				// takes about duration. The move animates RectFs, so the view leaves zoom mode.
				myView.animMode = myView.IN_FOCUS;
				myView.focus(from, rc, this.duration/2, new Runnable(){
					@Override
					public void run() {
						//when is focused ,start zoom view and get screen shot
						myView.animMode = myView.IN_ZOOM;
						// zoomRc shares toRect, so the clamping below also changes the zoom centre
						// and size.
						myView.zoomRc = toRect;
						myView.scale = 1;
						myView.boxColor = box_color;
						try {
							// Each completion fetches the view again, replacing whatever
							// setBindView stored.
							bmpView = service.getWebview();
							// The drawing cache must be enabled for getDrawingCache to return a
							// bitmap of the view.
							bmpView.setDrawingCacheEnabled(true);
							Log.v("WebView=", bmpView.toString());
							long t0 = System.currentTimeMillis();
							
							if (update_on_focused){
								bmpView.invalidate(new Rect((int)toRect.left
									,(int)toRect.top
									,(int)toRect.right
									,(int)toRect.bottom));
							}
							Bitmap bm = bmpView.getDrawingCache();
							if (bm!=null){
								// clamp the focus rect to the cached bitmap bounds
								if (toRect.left<0)
									toRect.left=0;
								if (toRect.top<0)
									toRect.top=0;
								
								// Left and top were raised to 0 above, and right and bottom are
								// lowered to the bitmap size here. Both change toRect itself,
								// which may be the stored grid entry.
								int w = bm.getWidth();
								int h = bm.getHeight();
								
								if (toRect.right>w)
									toRect.right=w;
								if (toRect.bottom>h)
									toRect.bottom=h;
								
								// An empty or out-of-range area makes createBitmap throw; the
								// catch logs it and the zoom still starts with the previous
								// srcBmp.
								myView.srcBmp = Bitmap.createBitmap(bm, (int)toRect.left, (int)toRect.top,(int) (toRect.width()), (int)(toRect.height()));
							}
							long t1 = System.currentTimeMillis();
							Log.v("Get draw","time="+(t1-t0)+"ms");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Runs whether or not the capture succeeded; the action's onFinished is
						// passed on, so it is called when the zoom ends, not when the move ends.
						myView.showZoom(1, zoom_scale,duration/2 ,onFinished);
					}
				});
			}
			return true;
		} else if (name.equals("hide")) {
			myView.setVisibility(View.INVISIBLE);
			return true;
		} else if (name.equals("show")) {
			myView.setVisibility(View.VISIBLE);
			return true;
		}else if (name.equals("update")) {
			
			// Same argument parsing as focus; no match leaves rc null, and then the whole view is
			// invalidated.
			String[] sub = def.getArgs().split(",");
			RectF rc = null;
			if (sub.length < 4 && sub.length > 0) {
				if (grids.containsKey(sub[0])) {
					rc = grids.get(sub[0]);
				}
			} else if (sub.length >= 4) {
				float x = Float.parseFloat(sub[0]);
				float y = Float.parseFloat(sub[1]);
				float w = Float.parseFloat(sub[2]);
				float h = Float.parseFloat(sub[3]);
				rc = new RectF(x, y, x + w, y + h);
			}
			
			// bmpView must already be set, by setBindView or by a completed focus, or this action
			// fails.
			long t0 = System.currentTimeMillis();
			// force a redraw of the region into the drawing cache
			bmpView.setDrawingCacheEnabled(true);
			if (rc==null)
				bmpView.invalidate();
			else
				bmpView.invalidate((int)rc.left,(int)rc.top,(int)rc.right,(int)rc.bottom);
			// The returned bitmap is not kept; the call only rebuilds the cache that the next
			// focus capture reads.
			bmpView.getDrawingCache();
			long t1 = System.currentTimeMillis();
			Log.v("Update Webview ","time="+(t1-t0)+"ms");
			
			// Called synchronously, since nothing is animated.
			if (onFinished!=null) onFinished.run();
			return true;
		}
		
		return false;
	}

	@Override
	public String toString() {
		return "FocusBox [grids=" + grids + ", width=" + width + ", height="
				+ height + "]";
	}
}
