package com.prisavo.wae.Animation;

import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Animations of the native overlay: ZoomIn for the focused image, whose end is reported to the
 * SetOnfinish listener, and the exit slides started by WindowView.exit, whose end is reported to
 * the OnExit listener. Each animation keeps its end state.
 */
public class uiAnimation {
	public interface SetOnfinish {
		void onfinish();
	}

	public interface OnExit {
		void OnExit();
	}

	private static final int DURATION = 500;
	private static final float ZOOM = 1.1f;
	private SetOnfinish onFinish;
	private OnExit onExit;

	public void setOnFinishLisener(SetOnfinish onFinish) {
		this.onFinish = onFinish;
	}

	public void setOnExitLisener(OnExit onExit) {
		this.onExit = onExit;
	}

	public Animation ZoomIn() {
		return timed(new ScaleAnimation(1f, ZOOM, 1f, ZOOM, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f), new Runnable() {
			public void run() {
				if (onFinish != null) {
					onFinish.onfinish();
				}
			}
		});
	}

	public Animation TranslateleftOut(int distance) {
		return timed(new TranslateAnimation(0, -distance, 0, 0), exited);
	}

	public Animation TranslaterightOut(int distance) {
		return timed(new TranslateAnimation(0, distance, 0, 0), exited);
	}

	public Animation TranslateTopOut(int distance) {
		return timed(new TranslateAnimation(0, 0, 0, -distance), exited);
	}

	/** The image, once slid out of the bottom, is taken off the layout. */
	public Animation TranslateBottomOut(int distance, final RelativeLayout layout, final ImageView view) {
		return timed(new TranslateAnimation(0, 0, 0, distance), new Runnable() {
			public void run() {
				layout.post(new Runnable() {
					public void run() {
						layout.removeView(view);
					}
				});
				exited.run();
			}
		});
	}

	private final Runnable exited = new Runnable() {
		public void run() {
			if (onExit != null) {
				onExit.OnExit();
			}
		}
	};

	private Animation timed(Animation animation, final Runnable atEnd) {
		animation.setDuration(DURATION);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				atEnd.run();
			}
		});
		return animation;
	}
}
