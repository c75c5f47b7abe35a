package com.prisavo.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video surface with its own MediaPlayer. setVideoPath opens the source at once; start, pause and
 * seekTo given before the player is prepared are applied when it is. The video is drawn once the
 * surface exists, and the view keeps the picture's proportions as the scale type says.
 */
public class PrisavoVideoView extends SurfaceView implements TalmefenMediaPlayerControl {

	public interface VideoViewTouchListener {
		void onTouch();
	}

	public interface VideoViewKeyListener {
		void onkeyDown(int keyCode, KeyEvent event);
	}

	private static final String TAG = "PrisavoVideoView";
	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	private MediaPlayer mediaPlayer = null;
	private Uri uri = null;
	private SurfaceHolder surface = null;
	private volatile int state = STATE_IDLE;
	private volatile int targetState = STATE_IDLE;
	private int seekWhenPrepared = 0;
	private int bufferPercent = 0;
	private boolean looping = false;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private ScaleType scaleType = ScaleType.AUTO;

	private MediaPlayer.OnPreparedListener onPreparedListener;
	private MediaPlayer.OnCompletionListener onCompletionListener;
	private MediaPlayer.OnErrorListener onErrorListener;
	private final List<MediaPlayer.OnBufferingUpdateListener> bufferingListeners = new CopyOnWriteArrayList<MediaPlayer.OnBufferingUpdateListener>();
	private VideoViewTouchListener touchListener;
	private VideoViewKeyListener keyListener;

	private final Runnable relayout = new Runnable() {
		public void run() {
			requestLayout();
			invalidate();
		}
	};

	public PrisavoVideoView(Context context) {
		super(context);
		getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				surface = holder;
				MediaPlayer mp = mediaPlayer;
				if (mp != null) {
					mp.setDisplay(holder);
				}
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				surface = null;
				MediaPlayer mp = mediaPlayer;
				if (mp != null) {
					mp.setDisplay(null);
				}
			}
		});
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setVideoPath(String path) {
		uri = Uri.parse(path);
		seekWhenPrepared = 0;
		openVideo();
	}

	private synchronized void openVideo() {
		releasePlayer();
		MediaPlayer mp = new MediaPlayer();
		mediaPlayer = mp;
		mp.setOnPreparedListener(preparedListener);
		mp.setOnCompletionListener(completionListener);
		mp.setOnErrorListener(errorListener);
		mp.setOnBufferingUpdateListener(bufferingListener);
		mp.setOnVideoSizeChangedListener(sizeListener);
		bufferPercent = 0;
		try {
			mp.setDataSource(getContext(), uri);
			if (surface != null) {
				mp.setDisplay(surface);
			}
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setScreenOnWhilePlaying(true);
			mp.setLooping(looping);
			mp.prepareAsync();
			state = STATE_PREPARING;
		} catch (Exception e) {
			Log.w(TAG, "cannot open " + uri + ": " + e);
			errorListener.onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = STATE_IDLE;
	}

	public synchronized void stopPlayback() {
		releasePlayer();
		targetState = STATE_IDLE;
	}

	private boolean isInPlaybackState() {
		return mediaPlayer != null && state != STATE_ERROR && state != STATE_IDLE && state != STATE_PREPARING;
	}

	public synchronized void start() {
		if (isInPlaybackState()) {
			mediaPlayer.start();
			state = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	public synchronized void pause() {
		if (isInPlaybackState() && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
			state = STATE_PAUSED;
		}
		targetState = STATE_PAUSED;
	}

	public synchronized void seekTo(int msec) {
		if (isInPlaybackState()) {
			mediaPlayer.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			seekWhenPrepared = msec;
		}
	}

	public synchronized int getDuration() {
		return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
	}

	public synchronized int getCurrentPosition() {
		return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public synchronized boolean isPlaying() {
		return isInPlaybackState() && mediaPlayer.isPlaying();
	}

	public int getBufferPercentage() {
		return mediaPlayer != null ? bufferPercent : 0;
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public synchronized int getAudioSessionId() {
		return mediaPlayer != null ? mediaPlayer.getAudioSessionId() : 0;
	}

	public boolean isLooping() {
		return looping;
	}

	public synchronized void setLooping(boolean looping) {
		this.looping = looping;
		if (mediaPlayer != null) {
			mediaPlayer.setLooping(looping);
		}
	}

	public boolean setScaleType(ScaleType type) {
		scaleType = type;
		post(relayout);
		return true;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
		onErrorListener = l;
	}

	public void addOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
		if (l != null) {
			bufferingListeners.add(l);
		}
	}

	public void setTouchListener(VideoViewTouchListener l) {
		touchListener = l;
	}

	public void setKeyListener(VideoViewKeyListener l) {
		keyListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN && touchListener != null) {
			touchListener.onTouch();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyListener != null) {
			keyListener.onkeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(videoWidth, widthMeasureSpec);
		int height = getDefaultSize(videoHeight, heightMeasureSpec);
		float ratio = 0;
		switch (scaleType) {
		case AUTO:
			ratio = videoHeight > 0 ? (float) videoWidth / videoHeight : 0;
			break;
		case W4H3:
			ratio = 4f / 3;
			break;
		case W16H9:
			ratio = 16f / 9;
			break;
		case W16H10:
			ratio = 16f / 10;
			break;
		case WIDTH:
			if (videoWidth > 0) {
				height = width * videoHeight / videoWidth;
			}
			break;
		default:
			break;
		}
		if (ratio > 0) {
			if (width > height * ratio) {
				width = (int) (height * ratio);
			} else {
				height = (int) (width / ratio);
			}
		}
		setMeasuredDimension(width, height);
	}

	private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			synchronized (PrisavoVideoView.this) {
				if (mp != mediaPlayer) {
					return;
				}
				state = STATE_PREPARED;
				videoWidth = mp.getVideoWidth();
				videoHeight = mp.getVideoHeight();
				post(relayout);
			}
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
			synchronized (PrisavoVideoView.this) {
				if (mp != mediaPlayer) {
					return;
				}
				if (seekWhenPrepared != 0) {
					seekTo(seekWhenPrepared);
				}
				if (targetState == STATE_PLAYING) {
					start();
				}
			}
		}
	};

	private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			state = STATE_COMPLETED;
			targetState = STATE_COMPLETED;
			if (onCompletionListener != null) {
				onCompletionListener.onCompletion(mp);
			}
		}
	};

	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "error " + what + "," + extra + " on " + uri);
			state = STATE_ERROR;
			targetState = STATE_ERROR;
			if (onErrorListener != null) {
				onErrorListener.onError(mp, what, extra);
			}
			return true;
		}
	};

	private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercent = percent;
			for (MediaPlayer.OnBufferingUpdateListener l : bufferingListeners) {
				l.onBufferingUpdate(mp, percent);
			}
		}
	};

	private final MediaPlayer.OnVideoSizeChangedListener sizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			videoWidth = width;
			videoHeight = height;
			post(relayout);
		}
	};
}
