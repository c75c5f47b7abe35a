/*
 * Shows the native player in a rectangle overlaid on the activity's root view, then obtains the
 * shared player service and reports creation results to script as messages. The media URI reaches
 * the player through the activity's intent data. The layout work is posted to the UI thread, but
 * startInner runs at once on the caller's thread, so player creation can begin before the overlay
 * is attached. stop posts removal of the overlay and then delegates to the superclass.
 */
package com.prisavo.wae.jsobject.Media;

import android.net.Uri;
import android.util.Log;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.prisavo.player.MainLayout;
import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.call.aidl.ICreatePlayerServiceResult;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public class ButteryHatchPlayer extends TalmefenPlayer {

	public void start(final String uri, final int width, final int height,
			final int x, final int y) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				view.activity.getIntent().setData(Uri.parse(uri));
				absoluteLayout = new AbsoluteLayout(view.activity);
				absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				LinearLayout linearLayout = new LinearLayout(view.activity);
				linearLayout
						.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
				absoluteLayout.addView(linearLayout);
				view.activity.getRootView().addView(absoluteLayout);
				new MainLayout(view.activity, linearLayout);
			}
		});
		startInner();
	}

	private void startInner() {
		getBasePrisavoPlayer();
	}

	/**
	 * Scales only x and y by the web view scale, while width and height are used as given. For
	 * example, scale 1.5 with x = 100 and y = 40 places the box at 150, 60.
	 */
	public void startInHtml(final String uri, final int width, final int height,
			final int x, final int y) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				float scale = view.getScale();
				view.activity.getIntent().setData(Uri.parse(uri));
				absoluteLayout = new AbsoluteLayout(view.activity);
				absoluteLayout.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
				LinearLayout linearLayout = new LinearLayout(view.activity);
				linearLayout
						.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height,
								(int) (x * scale), (int) (y * scale)));
				absoluteLayout.addView(linearLayout);
				view.activity.getRootView().addView(absoluteLayout);
				new MainLayout(view.activity, linearLayout);
			}
		});
		startInner();
	}

	@Override
	public void start(String mediaUrl, String jsonData) {
		Log.e("wae","You can't call this Method");
		super.start(mediaUrl, jsonData);
	}

	@Override
	public void start(String mediaUrl) {
		Log.e("wae","You can't call this Method");
		super.start(mediaUrl);
	}

	/**
	 * Holds the overlay added by the most recent start call, for stop to remove.
	 */
	private AbsoluteLayout absoluteLayout = null;

	/**
	 * Removal is posted to the UI thread, so super.stop() may run before the overlay is gone.
	 */
	@Override
	public void stop() {
		if (absoluteLayout != null) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					view.activity.getRootView().removeView(absoluteLayout);
				}
			});
		}
		super.stop();
	}

	private static final String TAG = "wae_ButteryHatchPlayer";

	/**
	 * Calls create only when BasePrisavoPlayer reports no instance. mediaPlayer is assigned from
	 * create's return and again in onCreateSuccess. Each callback is forwarded to script as a
	 * CreateSuccess, CreateFailure or CanCreateNow message, and the method returns whatever
	 * mediaPlayer holds at that moment.
	 */
	@Override
	protected BasePrisavoPlayer getBasePrisavoPlayer() {
		System.out.println("--->" + BasePrisavoPlayer.isCreated());
		if (!BasePrisavoPlayer.isCreated()) {
			mediaPlayer = BasePrisavoPlayer.create(view.activity,
					BasePrisavoPlayer.IntentType.JarIntent,
					new ICreatePlayerServiceResult() {

						@Override
						public void onCreateSuccess(
								BasePrisavoPlayer resultPrisavoPlayer) {
							mediaPlayer = resultPrisavoPlayer;
							System.out.println("onCreateSuccess");
							MessageManager.sendMessage(view, objectId,
									"CreateSuccess");
							try {
								Thread.sleep(200);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onCreateFailure() {
							System.out.println("onCreateFailure");
							MessageManager.sendMessage(view, objectId,
									"CreateFailure");
						}

						@Override
						public void onCanCreateNow() {
							System.out.println("onCanCreateNow");
							MessageManager.sendMessage(view, objectId,
									"CanCreateNow");
						}
					});
		}
		return mediaPlayer;
	}

}
