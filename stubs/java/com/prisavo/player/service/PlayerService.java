/*
 * Stand-in for the player library's PlayerService (outside code that cannot be had). Its
 * IPlayerService binder plays the given paths (one or more, separated by white space) with a
 * MediaPlayer, on the surface MainLayout hands over, and calls the registered listeners.
 */
package com.prisavo.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayerService extends Service {
	private static final String TAG = "PlayerService";
	private static final int SKIP_MS = 10000;
	private static SurfaceHolder display = null;
	private static PlayerService running = null;

	private final Handler ui = new Handler(Looper.getMainLooper());
	private MediaPlayer player;
	private List<String> paths = new ArrayList<String>();
	private int index = 0;
	private boolean prepared = false;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;
	private OnDestroyPlayListener destroyListener;

	/** The surface the video is drawn on; null when there is none. */
	public static void setDisplay(SurfaceHolder holder) {
		display = holder;
		PlayerService s = running;
		if (s != null && s.player != null) {
			s.player.setDisplay(holder);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				mp.start();
				try {
					if (preparedListener != null) preparedListener.onPrepared();
				} catch (RemoteException e) {
					Log.d(TAG, "prepared listener gone", e);
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				if (index + 1 < paths.size()) {
					play(index + 1);
					return;
				}
				try {
					if (completionListener != null) completionListener.onCompletion();
				} catch (RemoteException e) {
					Log.d(TAG, "completion listener gone", e);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.d(TAG, "error " + what + " " + extra + " on " + paths);
				failed();
				return true;
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stop();
		player.release();
		running = null;
		super.onDestroy();
	}

	private synchronized void play(int i) {
		index = i;
		prepared = false;
		player.reset();
		try {
			player.setDataSource(this, Uri.parse(paths.get(i)));
			if (display != null) player.setDisplay(display);
			player.prepareAsync();
		} catch (Exception e) {
			Log.d(TAG, "cannot play " + paths.get(i), e);
			failed();
		}
	}

	private void failed() {
		prepared = false;
		try {
			if (errorListener != null) errorListener.onError();
		} catch (RemoteException e) {
			Log.d(TAG, "error listener gone", e);
		}
	}

	private synchronized void stop() {
		if (prepared) {
			player.stop();
		}
		prepared = false;
		player.reset();
		try {
			if (destroyListener != null) destroyListener.OnDestroyPlay();
		} catch (RemoteException e) {
			Log.d(TAG, "destroy listener gone", e);
		}
	}

	private void seekBy(int ms) {
		if (prepared) {
			int to = Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + ms));
			player.seekTo(to);
		}
	}

	private void volume(int direction) {
		((AudioManager) getSystemService(AUDIO_SERVICE)).adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
	}

	private void show(final String text) {
		ui.post(new Runnable() {
			public void run() {
				Toast.makeText(PlayerService.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	private static List<String> split(String path) {
		List<String> l = new ArrayList<String>(Arrays.asList(path.trim().split("\\s+")));
		l.remove("");
		return l;
	}

	private final IPlayerService.Stub binder = new IPlayerService.Stub() {
		public void start(String path, String action, String jsonName) {
			Log.d(TAG, "start " + path + " action " + action + " data " + jsonName);
			paths = split(path);
			if (!paths.isEmpty()) play(0);
		}

		public void updatePlayPath(String path, String jsonName) {
			paths = split(path);
			index = 0;
		}

		public void mImBtnStop() {
			stop();
		}

		public void mImBtnPause() {
			if (prepared && player.isPlaying()) {
				player.pause();
			} else if (prepared) {
				player.start();
			}
		}

		public void mImBtnPauseSecond() {
			if (prepared && player.isPlaying()) player.pause();
		}

		public void mPgbPlay(int msec) {
			if (prepared) player.seekTo(msec);
		}

		public void mPgbSound(int value) {
			((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
		}

		public void mImBtnSoundAdd() {
			volume(AudioManager.ADJUST_RAISE);
		}

		public void mImBtnSoundSub() {
			volume(AudioManager.ADJUST_LOWER);
		}

		public void mImBtnSoundYes() {
			volume(AudioManager.ADJUST_TOGGLE_MUTE);
		}

		public void mImBtnFfwd() {
			seekBy(SKIP_MS);
		}

		public void mImBtnRew() {
			seekBy(-SKIP_MS);
		}

		public void mImBtnPrev() {
			if (index > 0) play(index - 1);
		}

		public void mImBtnNext() {
			if (index + 1 < paths.size()) play(index + 1);
		}

		public void mBtnEpgList() {
			show(paths.toString());
		}

		public void mImBtnAbout() {
			show(TAG + ": " + (paths.isEmpty() ? "" : paths.get(index)));
		}

		public void mImBtnSwitchAspectRatio() {
			Log.d(TAG, "the stand-in draws the video at the size of its surface");
		}

		public void setOnPreparedListener(OnPreparedListener l) {
			preparedListener = l;
		}

		public void setOnCompletionListener(OnCompletionListener l) {
			completionListener = l;
		}

		public void setOnErrorListener(OnErrorListener l) {
			errorListener = l;
		}

		public void setOnDestroyPlayListener(OnDestroyPlayListener l) {
			destroyListener = l;
		}
	};
}
