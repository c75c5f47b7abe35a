/*
 * Shows a snapshot of a page area enlarged in place, with an optional outline, animating its scale
 * from 1 to zoom_scale. parse reads geometry, timing, colour and an optional JSON grid of named
 * focus rectangles. A "focus" action resolves either a grid key or an explicit x,y,width,height.
 * It crops that area from the web view's drawing cache into ZoomBoxView and starts the scale
 * animation. getView must run before focus, hide or show, which write to myView.
 */
package com.prisavo.wae.uiAcceleration.nodes;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZoomBox extends Node{
	/**
	 * Grid rectangles keyed by index string, stored as left/top/right/bottom in the source view's
	 * pixels; a repeated key overwrites the earlier entry.
	 */
	HashMap<String, RectF> focusRects = new HashMap<String, RectF>();
	public int duration;
	public float zoom_scale;
	public int box_color;
	public boolean update_on_focused = false;
	
	@Override
	public void parse(UiNodeDef node) {
		// Definitions with any other node name are ignored, leaving every field at its initial
		// value.
		if(node == null || !node.getName().equals("ZoomBox"))
			return;
		Map<String, String> map = node.getPropertys();
		x = safeInt(map.get("x"), 0);
		y = safeInt(map.get("y"), 0);
		width = safeInt(map.get("width"), 0);
		height = safeInt(map.get("height"), 0);
		duration = safeInt(map.get("duration"), 100);
		zoom_scale =  safeFloat(map.get("zoom_scale"), 1.2f);
		box_color = safeColor(map.get("box_color"), 0);
		
		update_on_focused = safeBool(map.get("update_on_focused"), false);
		
		// grid is a JSON array such as [{"location":"10,20,100,50","index":"a"}], whose entry
		// becomes RectF (10,20,110,70) under "a", or under its array position such as "0" when
		// index is absent. A JSON error ends the loop but keeps entries already added.
		String grid = map.get("grid");
		if(grid != null){
			try {
				JSONArray jsa = new JSONArray(grid);
				int n = jsa.length();
				String loc;
				String[] ss;
				JSONObject jso;
				for(int i=0; i<n; i++){
					jso = jsa.getJSONObject(i);
					loc = jso.optString("location", "");
					ss = loc.split(",");
					// a location needs x, y, width and height
					if(ss.length < 4)
						continue;
					float x, y, w, h;
					x = Float.parseFloat(ss[0]);
					y = Float.parseFloat(ss[1]);
					w = Float.parseFloat(ss[2]);
					h = Float.parseFloat(ss[3]);
					RectF rc = new RectF(x, y, x + w, y + h);
					if(jso.has("index")){
						focusRects.put(jso.optString("index", i+""), rc);
					}else{
						focusRects.put(i+"", rc);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	View bmpView;
	@Override
	public void setBindView(View v) {
		bmpView = v;
	}
	
	@Override
	public View getView(Context context) {
		ZoomBoxView v = new ZoomBoxView(context);
		myView = v;
		return v;
	}

	@Override
	public boolean onAction(ActionDef action, Runnable onFinished) {
		Log.v("ZoomBox", "action=" + action);
		boolean ret = true;
		String name = action.getName();
		if(name.equals("focus")){
			String s = action.getArgs();
			String[] sub = s.split(",");
			RectF rc = null;
			// One to three comma parts are read as a grid key using only the first part; four or
			// more are read as x,y,width,height, and extra parts are ignored. An unknown key
			// leaves rc null, so the action just completes.
			if(sub.length < 4 && sub.length > 0){ //focusIndex
				if(focusRects.containsKey(sub[0])){
					rc = focusRects.get(sub[0]);
				}
			}else if(sub.length >= 4){ //x, y, width, height
				float x, y, w, h;
				x = Float.parseFloat(sub[0]);
				y = Float.parseFloat(sub[1]);
				w = Float.parseFloat(sub[2]);
				h = Float.parseFloat(sub[3]);
				rc = new RectF(x, y, x + w, y + h);
			}
			
			if(rc != null){
				myView.zoomRc = rc;
				myView.scale = 1;
				myView.boxColor = box_color;
				
				try {
					// The source view is fetched again from service here, replacing the one from
					// setBindView, so later update actions use this view too.
					bmpView = service.getWebview();
					bmpView.setDrawingCacheEnabled(true);
					Log.v("WebView=", bmpView.toString());
					long t0 = System.currentTimeMillis();
					Bitmap bm = bmpView.getDrawingCache();
					if(bm != null){
						// Clamping edits rc itself, so a rectangle taken from focusRects stays
						// clamped for later focus actions. An area lying wholly outside the bitmap
						// ends up with zero or negative size, which createBitmap rejects; the
						// catch then keeps the previous srcBmp.
						if(rc.left < 0)
							rc.left = 0;
						if(rc.top < 0)
							rc.top = 0;
						int w = bm.getWidth();
						int h = bm.getHeight();
						if(rc.right > w)
							rc.right = w;
						if(rc.bottom > h)
							rc.bottom = h;
						myView.srcBmp = Bitmap.createBitmap(bm, (int)rc.left, (int)rc.top, (int)rc.width(), (int)rc.height());
					}
					long t1 = System.currentTimeMillis();
					Log.v("Get draw", "time=" + (t1 - t0) + "ms");
				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs even when capture failed, so onFinished still fires when the animation
				// ends; the start value 1 matches the scale reset above.
				myView.showZoom(1, zoom_scale, duration, onFinished);
			}else if(onFinished != null){
				onFinished.run();
			}
			
		}else if(name.equals("hide")){
			myView.setVisibility(View.INVISIBLE);
		}else if(name.equals("show")){
			myView.setVisibility(View.VISIBLE);
		}else if(name.equals("update")){
			// This branch only refreshes the bound view's drawing cache, logs how long that took
			// and completes at once.
			String s = action.getArgs();
			String[] sub = s.split(",");
			RectF rc = null;
			if(sub.length < 4 && sub.length > 0){ //focusIndex
				if(focusRects.containsKey(sub[0])){
					rc = focusRects.get(sub[0]);
				}
			}else if(sub.length >= 4){ //x, y, width, height
				float x, y, w, h;
				x = Float.parseFloat(sub[0]);
				y = Float.parseFloat(sub[1]);
				w = Float.parseFloat(sub[2]);
				h = Float.parseFloat(sub[3]);
				rc = new RectF(x, y, x + w, y + h);
			}
			long t0 = System.currentTimeMillis();
			bmpView.setDrawingCacheEnabled(true);
			Bitmap bm = bmpView.getDrawingCache();
			long t1 = System.currentTimeMillis();
			Log.v("Update Webview ", "time=" + (t1 - t0) + "ms");
			if(onFinished != null){
				onFinished.run();
			}
		}else{
			ret = false;
			
		}
		return ret;
	}
	ZoomBoxView myView;
	@SuppressLint("NewApi")
	public class ZoomBoxView extends View implements ValueAnimator.AnimatorUpdateListener{
		
		RectF zoomRc;
		Bitmap srcBmp;
		float scale; //from 1 to scale
		ValueAnimator animator;
		boolean isAnimating = false;
		int boxColor = 0xffff0000;
		
		public ZoomBoxView(Context context) {
			super(context);
		}
		
		/**
		 * Each call builds a new animator from from to to. Cancelling the old one also fires its
		 * end callback, so that caller's onfinished runs at that point.
		 */
		void showZoom(float from, float to, long duration, final Runnable onfinished){
			if(animator == null){
				animator = ValueAnimator.ofFloat(from, to);
			}else{
				animator.cancel();
				animator = ValueAnimator.ofFloat(from, to);;
			}
			animator.setDuration(duration);
			animator.addUpdateListener(this);
			animator.addListener(new Animator.AnimatorListener() {
				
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
					if(onfinished != null){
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
		
		
		@Override
		protected void onDraw(Canvas canvas) {
			float cx, cy;
			// The bitmap is stretched into zoomRc scaled about its centre. For example,
			// (10,20,110,70) at scale 1.2 has centre (60,45) and half-sizes 60 and 30, giving
			// (0,15,120,75). Drawing does not depend on the animation running, so the final scale
			// stays on screen.
			if(zoomRc != null){
				cx = (zoomRc.left + zoomRc.right)/2;
				cy = (zoomRc.top + zoomRc.bottom)/2;
				float w2 = (zoomRc.right - zoomRc.left)/2;
				float h2 = (zoomRc.bottom - zoomRc.top)/2;
				w2 = w2 * scale;
				h2 = h2 * scale;
				final RectF nrc = new RectF(cx - w2, cy - h2, cx + w2, cy + h2);
				
				//draw srcBmp
				if(srcBmp != null){
					Rect srcrc = new Rect(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
					Paint srcPaint = new Paint();
					canvas.drawBitmap(srcBmp, srcrc, nrc, srcPaint);
				}
				//draw box
				if(box_color != 0){
					Paint boxPaint = new Paint();
					boxPaint.setColor(boxColor);
					canvas.drawLine(nrc.left, nrc.top, nrc.left, nrc.bottom, boxPaint); //left
					canvas.drawLine(nrc.right, nrc.top, nrc.right, nrc.bottom, boxPaint); //right
					canvas.drawLine(nrc.left, nrc.top, nrc.right, nrc.top, boxPaint); //top
					canvas.drawLine(nrc.left, nrc.bottom, nrc.right, nrc.bottom, boxPaint); //bottom
				}
			}
		}


		@Override
		public void onAnimationUpdate(ValueAnimator animation) {
			scale = (Float)animation.getAnimatedValue();
			invalidate();
		}
	}
}
