/*
 * Draws a movable focus rectangle over a region and moves it in response to named actions. parse
 * reads the node bounds, colours, timing and a JSON grid of named rectangles. getView creates the
 * inner view that onAction later drives, so getView must run before any action. A "focus" action
 * resolves a rectangle from a grid key or four numbers and passes it, with the current rectangle,
 * to the view, which animates between them and repaints on every frame. "hide" and "show" only
 * toggle visibility, and other action names return false.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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

public class FocusBox extends Node {

	/**
	 * Named rectangles from the "grid" property, keyed by their "index" value or by array
	 * position; a later entry with the same key replaces the earlier one.
	 */
	HashMap<String, RectF> grids = new HashMap<String, RectF>();
	/**
	 * Set by getView and null until then, so an action before getView fails on it.
	 */
	FocusBoxView myView;

	public int duration;
	public int box_color;
	/**
	 * Colour that shades the node area outside the focus rectangle; 0, the default, turns shading
	 * off.
	 */
	public int bgcolor;
	/**
	 * Border thickness in pixels; below 2 the border is drawn as four thin lines instead.
	 */
	public int stroke_width;
	
	@Override
	public void parse(UiNodeDef def) {
		// A def with any other name is ignored, leaving every field at its Java default rather
		// than the defaults below.
		if (def != null && def.getName().equals("FocusBox")) {
			Map<String, String> props = def.getPropertys();
			x = safeInt(props.get("x"),0);
			y = safeInt(props.get("y"),0);
			width = safeInt(props.get("width"),0);
			height = safeInt(props.get("height"),0);
			this.duration = safeInt(props.get("duration"),100);
			this.box_color = safeColor(props.get("box_color"),Color.BLACK);
			this.bgcolor = safeColor(props.get("bgcolor"),0);
			this.stroke_width = safeInt(props.get("stroke_width"),1);
			String boxes = props.get("grid");
			if (boxes != null) {
				try {
					JSONArray jsa = new JSONArray(boxes);
					int n = jsa.length();
					for (int i = 0; i < n; i++) {
						JSONObject jso = jsa.getJSONObject(i);
						String loc = jso.optString("location", "");
						String[] ss = loc.split(",");
						// A location "10,20,100,50" gives RectF(10,20,110,70), since the last two
						// parts are width and height; entries with fewer than four parts are
						// skipped. A non-numeric part throws NumberFormatException, which the
						// JSONException handler below does not catch.
						if (4 <= ss.length) {
							float x = Float.parseFloat(ss[0]);
							float y = Float.parseFloat(ss[1]);
							float w = Float.parseFloat(ss[2]);
							float h = Float.parseFloat(ss[3]);
							RectF rc = new RectF(x, y, x + w, y + h);
							if (jso.has("index")) {
								// optString turns a numeric index such as 3 into the key "3".
								grids.put(jso.optString("index", "" + i), rc);
							} else {
								grids.put("" + i, rc);
							}
						}
					}
				} catch (JSONException e) {
					// Bad JSON or a non-object element stops the loop here; grid entries added
					// before it are kept.
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public View getView(Context context) {
		myView = new FocusBoxView(context);
		return myView;
	}

	/**
	 * Holds the rectangle currently drawn and the animator moving it; it is its own update
	 * listener, so each animation frame lands in onAnimationUpdate.
	 */
	public class FocusBoxView extends View implements AnimatorUpdateListener {
		public FocusBoxView(Context context) {
			super(context);
		}

		ValueAnimator animator;
		RectF focusRect;

		/**
		 * With no previous rectangle the box jumps straight to the target and onFinished runs at
		 * once. Otherwise any running move is cancelled first; Android's cancel also calls
		 * onAnimationEnd, so the old move sets focusRect to its own target and runs its callback
		 * before the new move starts from the caller's from.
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
				}
				// Interpolates each edge linearly: halfway from (0,0,100,100) to (100,0,200,100)
				// gives (50,0,150,100). A new RectF per frame leaves the from and to objects,
				// which may be grid entries, unchanged.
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

		/**
		 * Yellow only until the first focus action, which replaces it with box_color.
		 */
		int boxColor = Color.YELLOW;

		@Override
		protected void onDraw(Canvas canvas) {
			if (focusRect != null) {
				// Shading needs the focus rectangle strictly inside the node bounds. The four
				// rectangles then cover the full-width band above it, the parts to its left and
				// right, and the full-width band below, leaving the rectangle itself uncovered.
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
						// For focusRect (10,10,110,60) and stroke_width 4, cl is (14,14,106,56);
						// clipping cl out and filling focusRect paints only a 4-pixel ring just
						// inside the rectangle's edge.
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
		}

		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			// The value is the RectF built by the evaluator; storing it and invalidating makes
			// onDraw paint this frame's position.
			RectF rc = (RectF) animation.getAnimatedValue();
			focusRect = rc;
			invalidate();
		}
	}

	@Override
	public boolean onAction(ActionDef def, Runnable onFinished) {
		String name = def.getName();
		if (name.equals("focus")) {
			String[] sub = def.getArgs().split(",");
			RectF rc = null;
			// One to three parts use only the first as a grid key; four or more are read as x, y,
			// width and height.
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
				// from is read before focus cancels any running move, so a new move starts where
				// the box is currently drawn.
				RectF from = myView.focusRect;
				RectF to = rc;
				myView.boxColor = this.box_color;
				myView.focus(from, to, this.duration, onFinished);
			}else if(onFinished != null){
				onFinished.run();
			}
			return true;
		} else if (name.equals("hide")) {
			// Only visibility changes; focusRect and any running animation are left as they are.
			myView.setVisibility(View.INVISIBLE);
			return true;
		} else if (name.equals("show")) {
			myView.setVisibility(View.VISIBLE);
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
