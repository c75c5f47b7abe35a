/*
 * Stand-in for the player library's MainLayout (outside code that cannot be had): puts a video
 * surface into the given container and plays the activity's intent data through the in-app
 * PlayerService; the binding ends when the container leaves the window.
 */
package com.prisavo.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;

import com.prisavo.player.service.IPlayerService;
import com.prisavo.player.service.PlayerService;

public class MainLayout {
	private static final String TAG = "MainLayout";

	public MainLayout(Activity activity, LinearLayout container) {
		SurfaceView surface = new SurfaceView(activity);
		surface.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				PlayerService.setDisplay(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				PlayerService.setDisplay(null);
			}
		});
		container.addView(surface, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		final Uri data = activity.getIntent().getData();
		if (data == null) {
			return;
		}
		final Context app = activity.getApplicationContext();
		final ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				try {
					IPlayerService.Stub.asInterface(service).start(data.toString(), null, null);
				} catch (RemoteException e) {
					Log.d(TAG, "player service gone", e);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		app.bindService(new Intent(app, PlayerService.class), connection, Context.BIND_AUTO_CREATE);
		container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			public void onViewAttachedToWindow(View v) {
			}

			public void onViewDetachedFromWindow(View v) {
				app.unbindService(connection);
			}
		});
	}
}
