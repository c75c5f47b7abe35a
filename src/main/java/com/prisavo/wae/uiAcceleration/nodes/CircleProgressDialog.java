package com.prisavo.wae.uiAcceleration.nodes;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Download progress as a ring with the percentage in its middle. Dismiss() may be called from any
 * thread (Dialog posts it to its own).
 */
public class CircleProgressDialog extends Dialog {
	private final Ring ring;

	public CircleProgressDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		int size = (int) (160 * context.getResources().getDisplayMetrics().density);
		ring = new Ring(context);
		setContentView(ring, new ViewGroup.LayoutParams(size, size));
	}

	public void setProgress(int progress) {
		ring.progress = Math.max(0, Math.min(100, progress));
		ring.postInvalidate();
	}

	public int getProgress() {
		return ring.progress;
	}

	public void setKeyListener(final View.OnKeyListener l) {
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return l.onKey(ring, keyCode, event);
			}
		});
	}

	public void Show() {
		show();
	}

	public void Dismiss() {
		dismiss();
	}

	static class Ring extends View {
		int progress = 0;
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final RectF oval = new RectF();

		Ring(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			float stroke = getWidth() / 12f;
			oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(stroke);
			paint.setColor(0xff444444);
			canvas.drawArc(oval, 0, 360, false, paint);
			paint.setColor(0xff33b5e5);
			canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			paint.setTextSize(getHeight() / 5f);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(progress + "%", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
		}
	}
}
