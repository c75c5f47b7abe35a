/*
 * Draws a rectangular focus frame and slides it between two rectangles. focus() replaces any
 * running animator with a ValueAnimator that interpolates each edge of a RectF linearly. Each
 * frame, onAnimationUpdate stores the interpolated rectangle in focusRect and invalidates the
 * view. onDraw paints focusRect as an outline, and optionally fills the area around it. When the
 * animation ends, the frame snaps to the target rectangle and the view is made visible.
 */
package com.prisavo.wae.Animation;

import android.animation.Animator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

public class FocusBoxView extends View implements ValueAnimator.AnimatorUpdateListener {
	/**
	 * As an ARGB color int, -1 is 0xFFFFFFFF, which is opaque white.
	 */
	public int boxColor = -1;
	//动画时间
	public int duration = 500;
	//焦点框的线宽
	public int stroke_width = 4;
	public uiAnimation mUiAnimation = new uiAnimation();
	View mV;
	//获取焦点框的坐标和宽高
	public int x, y, width, height, bgcolor, box_color;
	public ValueAnimator animator;
	//焦点框大小
	RectF focusRect;

	public FocusBoxView(Context context) {
		super(context);
		mUiAnimation.setOnFinishLisener(new uiAnimation.SetOnfinish() { //实现一个匿名对象，抽象函数必须实现

			public void onfinish() {
			}
		});
	}

	public FocusBoxView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mUiAnimation.setOnFinishLisener(new uiAnimation.SetOnfinish() {//实现一个匿名对象，抽象函数必须实现

			public void onfinish() {
			}
		});
	}

	/**
	 * The duration parameter, not the field, sets the animation length; from is the start and to
	 * the end rectangle.
	 */
	public void focus(final RectF from, final RectF to, View view,
					  ImageView imageview, long duration) {
		Log.d("FocusBoxView", "mV===" + mV);
		// Cancelling stops the old animator from writing focusRect alongside the new one; its
		// cancel callback is empty, so the frame is not snapped to the old target.
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
		bringToFront();
		clearAnimation();
		// Each edge moves linearly, e.g. left from 0 to 100 at fraction 0.5 gives 50; a new RectF
		// per frame keeps from and to unchanged.
		animator = ValueAnimator.ofObject(new TypeEvaluator<RectF>() {
			@Override
			public RectF evaluate(float fraction, RectF startValue, RectF endValue) {
				float l = startValue.left
						+ (endValue.left - startValue.left) * fraction;
				float t = startValue.top
						+ (endValue.top - startValue.top) * fraction;
				float r = startValue.right
						+ (endValue.right - startValue.right) * fraction;
				float b = startValue.bottom
						+ (endValue.bottom - startValue.bottom) * fraction;
				return new RectF(l, t, r, b);
			}
		}, from, to);
		animator.setDuration(duration);
		animator.addUpdateListener(this);
		animator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				// Sets the exact target so rounding in the last frame cannot leave the frame
				// slightly off.
				focusRect = to;
				invalidate();
				// Until this runs the view may be invisible, and an invisible view is not drawn,
				// so the frame appears at the end of its first move.
				setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {
				Log.v("FocusBoxView", "animation start at :" + System.currentTimeMillis());
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if(this.focusRect==null) return;

		//先画背景色
		if (bgcolor != 0
				&& (x < focusRect.left && y < focusRect.top
				&& x + width > focusRect.right && y + height > focusRect.bottom)) {
			Paint pbg = new Paint();
			pbg.setColor(bgcolor);
			RectF rt = new RectF(x, y, x + width, focusRect.top);
			canvas.drawRect(rt, pbg);
			rt = new RectF(x, focusRect.top, focusRect.left, focusRect.bottom);
			canvas.drawRect(rt, pbg);
			rt = new RectF(focusRect.right, focusRect.top, x + width,
					focusRect.bottom);
			canvas.drawRect(rt, pbg);
			rt = new RectF(x, focusRect.bottom, x + width, y + height);
			canvas.drawRect(rt, pbg);
		}

		if(this.focusRect!=null){
			//设置画笔类型，宽度、颜色、样式
			Paint p1 = new Paint();
			p1.setStrokeWidth(stroke_width);
			p1.setColor(boxColor);
			p1.setFlags(Paint.ANTI_ALIAS_FLAG);
			p1.setAntiAlias(true);
			p1.setStyle(Paint.Style.STROKE);

			//如果宽度小于2，用单线，否则裁掉内部区域后画矩形
			if (stroke_width < 2) {
				canvas.drawLine(focusRect.left, focusRect.top, focusRect.left, focusRect.bottom, p1);
				canvas.drawLine(focusRect.right, focusRect.top, focusRect.right, focusRect.bottom, p1);
				canvas.drawLine( focusRect.left, focusRect.top, focusRect.right, focusRect.top, p1);
				canvas.drawLine(focusRect.left, focusRect.bottom, focusRect.right, focusRect.bottom, p1);
			}
			else{	//注意：不画内部区域
				// Excludes everything more than stroke_width inside the edges; e.g. stroke 4 on a
				// 0..100 rectangle excludes 4..96.
				RectF cl = new RectF(
						focusRect.left + stroke_width,
						focusRect.top + stroke_width,
						focusRect.right - stroke_width,
						focusRect.bottom - stroke_width);

				canvas.clipRect(cl, Region.Op.DIFFERENCE);

				canvas.drawRect(focusRect, p1);
			}
		}
	}


	/**
	 * Runs on every animator frame; invalidate schedules onDraw with the new rectangle.
	 */
	public void onAnimationUpdate(ValueAnimator animation) {
		RectF rc = (RectF) animation.getAnimatedValue();
		this.focusRect = rc;
		this.invalidate();
	}

}
