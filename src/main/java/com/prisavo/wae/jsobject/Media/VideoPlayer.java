/*
 * Embeds a video surface in a web page and drives it for script calls: play, pause, seek, volume,
 * audio and subtitle track selection, and placement over the page. The view is built on demand as
 * an AbsoluteLayout holding a centred RelativeLayout that holds the PrisavoVideoView. A data
 * source string is parsed into a list of parts with durations, and each part's path is handed to a
 * dedicated player HandlerThread after the view is fetched on the UI thread. MediaPlayer callbacks
 * and touch and key events become MessageManager messages tagged with objectId and, for playback
 * events, curPlayingUrl. A polling freeze checker reloads the current URL when position stops
 * advancing. init must run before start, seekTo, setLooping or setOnErrorListener, because they
 * post to mPlayerHandler.
 */
package com.prisavo.wae.jsobject.Media;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnTimedTextListener;
import android.media.MediaPlayer.TrackInfo;
import android.media.TimedText;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.ui.WidgetBackgroundUtil;
import com.prisavo.view.TalmefenMediaPlayerControl;
import com.prisavo.view.PrisavoVideoView;
import com.prisavo.view.PrisavoVideoView.VideoViewKeyListener;
import com.prisavo.view.PrisavoVideoView.VideoViewTouchListener;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class VideoPlayer extends WaeAbstractJsObject implements IPlayer {
		/**
		 * Decides on the first call whether debug output is on, then only reads the cached flag.
		 * logEnabled moves from -1 to 1 if a marker file exists on external storage or
		 * WaeWebChromeClient.isOutputConsoleMessage is set, otherwise to 0. A failing file check
		 * leaves it at 0. Changing either source after the first call has no effect.
		 */
		public static void log(String msg) {
		if (logEnabled == -1) {
			logEnabled = 0;
			try {
				File f = new File("/sdcard/tva/log.videoplayer");
				if (f.exists()) {
					logEnabled = 1;
				}
			} catch (Exception e) {
			}
			if (WaeWebChromeClient.isOutputConsoleMessage) {
				logEnabled = 1;
			}
			Log.d(VTAG, "logEnabled: " + logEnabled);
		}
		if (logEnabled != 0) {
			Log.d(VTAG, msg);
		}

	}

	/**
	 * Saves the geometry that the touch and key listeners restore through setLocation when
	 * mTouchFlag or mKeydown is set.
	 */
	public void getDensity(int mWidth, int mHigth, int mX, int mY) {
		this.mWidth = mWidth;
		this.mHigth = mHigth;
		this.mX = mX;
		this.mY = mY;
	}

	private static final String VTAG = "VideoPlayer";
	/**
	 * -1 means not yet decided, 0 off, 1 on; only log writes it.
	 */
	private static int logEnabled = -1;

	/**
	 * Static switches, so they apply to every VideoPlayer instance at once.
	 */
	public static boolean bCheckFreezed = true;
	/**
	 * When true, onPrepared pauses 10 ms after preparation and starts again 2000 ms later.
	 */
	public static boolean bPauseWhenPrepare = false;
	/**
	 * Gates every report from onBufferingUpdateListener; the onInfo buffering start and end
	 * messages do not depend on it.
	 */
	public static boolean enable_onBufferingUpdate = false;

	public static void enableCheckFreezed(boolean bEnable) {
		bCheckFreezed = bEnable;
	}

	/**
	 * When true, checkStatus returns without sending any GetStatus message.
	 */
	public static boolean bDisableCheckStatus = false;

	public void setMaxFreezeCount(int maxCount) {
		maxFreezeCount = maxCount;
	}

	/**
	 * Position in ms at the previous playing tick. Together with currentPosion it gives the
	 * progress made since that tick.
	 */
	long oldPosion;
	long currentPosion;

	/**
	 * Counts consecutive ticks in which playback advanced by 200 ms or less. Example with ticks
	 * 2000 ms apart: positions 5000, 5100, 5150, 5150 give increments of 100, 50 and 0, so
	 * pause_count reaches 3. The fourth such tick sends a Freeze message. When the count reaches
	 * maxFreezeCount (10 by default) the current URL is reloaded and the count is cleared. Returns
	 * false when nothing is playing, and that ends the polling loop.
	 */
	private boolean checkFreezeOneTime() {
		currentPosion = getCurrentPosition();
		long posIncreate = currentPosion - oldPosion;

		log("checkFreezeOneTime: "
				+ oldPosion
				+ " : inc : "
				+ posIncreate
				+ " pause_count "
				+ pause_count
				+ " : videoView isplaying: "
				+ ((videoView == null) ? "null" : "" + videoView.isPlaying()));

		if ((videoView != null) && videoView.isPlaying()) {
			// A negative increment, as after a backward seek, also counts as a stalled tick.
			if (posIncreate <= 200) {
				pause_count++;
			} else {
				pause_count = 0;
			}

			if (pause_count > 3) {
				MessageManager.sendMessage(view, objectId, "Freeze",
						curPlayingUrl, pause_count, (int) posIncreate);
			}
			if (pause_count >= this.maxFreezeCount) {
				log("checkFreezeOneTime: found freezed !! " + pause_count);
				rePlayVideo();
				pause_count = 0;
			}

			// Updated only on playing ticks. After a stop, the first new tick is measured against
			// the last position seen while playing.
			oldPosion = currentPosion;
			return true;
		} else {
			log("checkFreezeOneTime: videoView is null or isPlaying is false!");
			pause_count = 0;
			return false;
		}
	}

	/**
	 * Removing any pending run first keeps only one polling chain alive. The first check runs
	 * after 100 ms and the runnable reschedules itself every 2000 ms after that.
	 */
	public void startFreezeChecker() {
		handler.removeCallbacks(checkFreezeRunnable);
		handler.postDelayed(checkFreezeRunnable, 100);
	}

	public void stopFreezeChecker() {
		handler.removeCallbacks(checkFreezeRunnable);
	}

	/**
	 * With the default of 10, Freeze messages go out for counts 4 through 10 and the reload
	 * happens at 10. A value of 3 or less reloads before any Freeze message is sent.
	 */
	public int maxFreezeCount = 10;

	/**
	 * mTouchFlag is private, and the shown code only ever assigns it false.
	 */
	public boolean getIsFull() {
		log("getIsFull   ??mTouchFlag==" + mTouchFlag);
		return mTouchFlag;
	}

	/**
	 * Bound to the looper of the thread that constructs this object. The freeze polling and the
	 * delayed cleanup in release run there.
	 */
	Handler handler = new Handler();
	/**
	 * Keeps rescheduling itself only while bCheckFreezed is true and checkFreezeOneTime returns
	 * true. Otherwise the chain ends until startFreezeChecker is called again.
	 */
	private Runnable checkFreezeRunnable = new Runnable() {
		public void run() {
			if (VideoPlayer.bCheckFreezed == true) {
				boolean r = checkFreezeOneTime();
				if (r == false) {
					log("VideoPlayer skip checkFreezeOneTime checkFreezeOneTime return false !");
				} else {
					handler.postDelayed(checkFreezeRunnable, 2000);
				}
			} else {
				log("VideoPlayer skip checkFreezeOneTime !");
			}
		}
	};
	int pause_count = 0;

	@Override
	protected void init() {
		activity = this.view.activity;
		mJsThread = view.jsObjectHelper.jsThread;
		HandlerThread thread = new HandlerThread("myHandlerThread");
		// 开启一个线程
		thread.start();
		// 创建Handler，并绑定到thread线程
		mPlayerHandler = new Handler(thread.getLooper());
		// Calls the int overload, which writes the current music stream index back clamped to
		// 0..max, not the per-player float gain.
		setVolume(getVolume()); // 设置视频默认音量
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				log("threadName is 1 " + Thread.currentThread().getName());
				initview();
			}
		});

	}

	public void initview() {

	}

	/**
	 * Returns 0 until onPrepared has filled trackInfoList, which happens only when WaeSettings
	 * enableExtraMediaTracker is on.
	 */
	public int getAudioTrackLength() {
		int audio_count = 0;
		if ((this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					audio_count++;
				}
			}
		}
		return audio_count;
	}

	/**
	 * index counts audio tracks only. For a track list [video, audio, timedtext, audio], index 1
	 * maps to list position 3. Returns "" when there is no such track.
	 */
	public String getAudioTrackLanguage(int index) {
		if ((this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			int audio_count = 0;
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					if (audio_count == index) {
						return this.trackInfoList[i].getLanguage();
					}
					audio_count++;
				}
			}
		}
		return "";

	}

	/**
	 * Uses the same audio-only index, then passes the absolute list position to selectTrack.
	 * Returns false when there is no player or no track list, or when the index is out of range.
	 */
	public boolean selectAudioTrackByIdx(int index) {
		log("selectAudioTrackByIdx " + index);
		if ((videoView != null) && (videoView.getMediaPlayer() != null)
				&& (this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			int audio_count = 0;
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
					if (audio_count == index) {
						log("selectAudioTrackByIdx found audio track for "
								+ index);
						videoView.getMediaPlayer().selectTrack(i);
						return true;
					}
					audio_count++;
				}
			}
		}
		return false;
	}

	/**
	 * Counts timed-text tracks in the list captured at the last preparation.
	 */
	public int getSubtitleTrackLength() {

		int subtitle_count = 0;
		if ((this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					subtitle_count++;
				}
			}
		}
		return subtitle_count;
	}

	public String getSubtitleTrackLanguage(int index) {
		if ((this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			int subtitle_count = 0;
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					if (subtitle_count == index) {
						return this.trackInfoList[i].getLanguage();
					}
					subtitle_count++;
				}
			}
		}
		return "";

	}

	/**
	 * Maps a subtitle-only index to its absolute position in trackInfoList, as
	 * selectAudioTrackByIdx does for audio.
	 */
	public boolean selectSubtitleTrackByIdx(int index) {
		if ((videoView != null) && (videoView.getMediaPlayer() != null)
				&& (this.trackInfoList != null) && (this.trackInfoList.length != 0)) {
			int subtitle_count = 0;
			for (int i = 0; i < this.trackInfoList.length; i++) {
				if (this.trackInfoList[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
					if (subtitle_count == index) {
						videoView.getMediaPlayer().selectTrack(i);
						return true;
					}
					subtitle_count++;
				}
			}
		}
		return false;
	}

	/**
	 * Changes this player's own left and right gain, not the system stream volume. Returns false
	 * while no MediaPlayer exists yet.
	 */
	public boolean setVolume(float l, float r) {
		if ((videoView != null) && (videoView.getMediaPlayer() != null)) {
			MediaPlayer mp = videoView.getMediaPlayer();
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			log("setVolume getMediaPlayer : " + l + " : " + r);
			mp.setVolume(l, r);
			return true;
		}
		return false;
	}

	private void setProcess(int process) {
	}

	/**
	 * flag 1 stops the freeze checker and flag 2 restarts it; any other value is ignored.
	 */
	public void BufferSwitch(int flag) {
		switch (flag) {
		case 1:// 开启
			stopFreezeChecker();
			break;
		case 2:// 关闭
			startFreezeChecker();
			break;
		}
	}

	/**
	 * Recentres the video view inside the last requested box by shifting the origin by half the
	 * size difference. Example: a 1280x720 box at (0,0) holding a 960x720 view moves x to 160 and
	 * leaves y at 0. Needs abLayoutParams, which only getVideoViewLayout(int, int, int, int) sets.
	 */
	private void measumeVideoView() {
		int vw = getVideoView().getWidth();
		int vh = getVideoView().getHeight();
		abLayoutParams.x = abLayoutParams.x + (abLayoutParams.width - vw) / 2;
		abLayoutParams.y = abLayoutParams.y + (abLayoutParams.height - vh) / 2;
		getVideoView().setLayoutParams(abLayoutParams);

	}

	public void getSize() {
		log("getSize: " + abLayoutParams.width + " x "
				+ abLayoutParams.height + getVideoView().getWidth()
				+ getVideoView().getHeight());
		measumeVideoView();
	}

	public void enableTouchMessage(boolean enabled) {
		touchMessageEnabled = enabled;
	}
	
	public void enableKeyMessage(boolean enabled){
		keyMessageEnabled = enabled;
	}
	
	/**
	 * Creates the view at most once and registers the prepared, completion, error, touch, key and
	 * buffering listeners on it. Returns null while view or its activity is missing.
	 */
	private PrisavoVideoView getVideoView() {
		if ((videoView == null) && (view != null) && (view.activity != null)) {
			log("getVideoView create a new videoview !");
			videoView = new PrisavoVideoView(view.activity);
			videoView.setFocusable(false);

			if (null != videoView) {
				videoView.setOnPreparedListener(this.onPreparedListener);// 只需要在首次设置即可
				videoView.setOnCompletionListener(this.onCompletionListener);
				videoView.setOnErrorListener(this.onErrorListener);
				videoView.setTag("MOVEWITHHTML");
				videoView.setTouchListener(videoTouchListener);
				videoView.setKeyListener(keyListener);	
			}
			// Adds the buffering listener only after videoView exists; before creation the call
			// just logs.
			setOnBufferingUpdateListener();

		}
		return videoView;
	}

	/**
	 * Stores the requested geometry in abLayoutParams on every call. If the outer layout already
	 * exists, it is passed to addAtouchView again with the new params and returned. Otherwise a
	 * new AbsoluteLayout is created holding a centred, transparent, non-focusable RelativeLayout.
	 * Returns null when view is null.
	 */
	private ViewGroup getVideoViewLayout(int width, int height, int x, int y) {
		if (view == null)
			return null;

		abLayoutParams = new AbsoluteLayout.LayoutParams(width, height, x, y);
		if (videoLayout != null) {
			view.addAtouchView(videoLayout, abLayoutParams);
			videoLayout.setLayoutParams(abLayoutParams);
			if (videoView.getVisibility() != View.VISIBLE)
				videoView.setVisibility(View.VISIBLE);
			return videoLayout;
		}

		PrisavoVideoView video_view = getVideoView();
		video_view.setVisibility(View.VISIBLE);
		AbsoluteLayout absoluteLayout = new AbsoluteLayout(view.activity);
		view.addAtouchView(absoluteLayout, abLayoutParams);
		absoluteLayout.setLayoutParams(abLayoutParams);

		RelativeLayout xRelativeLayout = new RelativeLayout(view.activity);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		xRelativeLayout.setLayoutParams(layoutParams);
		xRelativeLayout.setGravity(Gravity.CENTER);
		xRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
		xRelativeLayout.setFocusable(false);
		xRelativeLayout.setFocusableInTouchMode(false);
		// The video view is attached only when it has no parent. Otherwise the new containers are
		// returned without it.
		if (video_view.getParent() == null) {
			RelativeLayout.LayoutParams reLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// -1 is RelativeLayout.TRUE. Together with the four edge alignments, these rules make
			// the video view fill its wrapper.
			reLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, -1);
			reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			reLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			video_view.setLayoutParams(reLayoutParams);
			video_view.setFocusable(false);
			video_view.setFocusableInTouchMode(false);
			xRelativeLayout.addView(video_view);
			absoluteLayout.addView(xRelativeLayout);
			videoLayout = absoluteLayout;
		}

		videoLayout = absoluteLayout;
		videoLayout.setFocusable(false);
		videoLayout.setFocusableInTouchMode(false);

		return videoLayout;
	}
	/**
	 * Set by enableTouchMessage and enableKeyMessage. When true, touches or key presses on the
	 * video view are reported as Touch or Key messages.
	 */
	boolean touchMessageEnabled = false;
	boolean keyMessageEnabled = false;
	private boolean mTouchFlag = false;
	private boolean mKeydown=false;
	public int mWidth;
	public int mHigth;
	public int mX;
	public int mY;
	/**
	 * When mTouchFlag is set, restores the saved geometry through setLocation, which also clears
	 * the flag.
	 */
	VideoViewTouchListener videoTouchListener = new VideoViewTouchListener() {

		@Override
		public void onTouch() {
			if (mTouchFlag) {
				setLocation(mWidth, mHigth, mX, mY);
				Log.d("TAG", "mWidth=" + mWidth + "mHigth==" + mHigth + "mX=="
						+ mX + "mY==" + mY);
			}
			if(touchMessageEnabled){
				Log.d("VideoPlayer", "touchMessageEnabled touched!");
				MessageManager.sendMessage(view, objectId, "Touch");		
			}
						
		}
	};
	/**
	 * Fires for any key code. keyCode is used only as the payload of the Key message, while the
	 * geometry restore depends on mKeydown alone.
	 */
	VideoViewKeyListener keyListener = new VideoViewKeyListener() {

		@Override
		public void onkeyDown(int keyCode, KeyEvent msg) {
			Log.d("TAG", "onkeyDown");
			if (mKeydown) {
				Log.d("TAG", "mKeydown 返回键");
				setLocation(mWidth, mHigth, mX, mY);
				Log.d("TAG", "mWidth=" + mWidth + "mHigth==" + mHigth + "mX=="
						+ mX + "mY==" + mY);
			}
			if(keyMessageEnabled){
				Log.d("VideoPlayer", "keyMessageEnabled pressed!");
				MessageManager.sendMessage(view, objectId, "Key", keyCode);
			}
		}
	};

	/**
	 * Only changes visibility. It needs both the view and the layout to exist, and it does not
	 * start playback.
	 */
	public void show() {
		if ((videoView != null) && (videoLayout != null)) {
			this.view.activity.runOnUiThread(new Runnable() {
				public void run() {
					videoView.setVisibility(View.VISIBLE);
					videoView.invalidate();
					videoLayout.setVisibility(View.VISIBLE);
					videoLayout.invalidate();
				}
			});
		}
	}

	/**
	 * Also stops playback if the view is playing. videoView is checked again inside the runnable
	 * because release can clear it before the UI thread runs this.
	 */
	public void hide() {
		Log.i(VTAG, "Video Player Hide, videoview is " + videoView + ":"
				+ videoLayout);
		if ((videoView != null) && (videoLayout != null)) {
			this.view.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (videoView != null) {
						Log.i(VTAG, "Video Player Hide, videoview hide first! ");
						videoView.setVisibility(View.INVISIBLE);
						videoView.invalidate();
						videoLayout.setVisibility(View.INVISIBLE);
						videoLayout.invalidate();
						if (videoView.isPlaying()) {
							videoView.stopPlayback();
						}
					}
				}
			});
		}
	}

	/**
	 * Runs on the calling thread, unlike most view changes here, and does nothing before the view
	 * exists.
	 */
	public void setOnTop(boolean flag) {
		Log.d("VideoPlayer", "setOnTop: " + flag);
		if (videoView != null) {
			Log.d("VideoPlayer", "setOnTop 2: " + flag);
			videoView.setZOrderOnTop(flag);
			videoView.setZOrderMediaOverlay(flag);
		}
	}

	
	/**
	 * true raises the video view within its parent; false raises the web view instead.
	 */
	public void bringToFront(final boolean isOnVideosurFace) {
		if (videoView != null) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (isOnVideosurFace == true) {
						videoView.bringToFront();
					} else {
						view.bringToFront();
					}
				}
			});
		}
	}

	/**
	 * The last geometry requested through getVideoViewLayout; measumeVideoView reads and changes
	 * it.
	 */
	private AbsoluteLayout.LayoutParams abLayoutParams = null;
	private PrisavoVideoView videoView = null;
	private ViewGroup videoLayout = null;
	private TextView infoNotice_TV = null;

	/**
	 * Posted to uiHandler with a delay by showPlayerStatusInfo, and cancelled there before each
	 * new notice.
	 */
	private Runnable mHidePlayerStatusInfoRunnable = new Runnable() {
		public void run() {
			TextView playerInfo = getNoticeInfoTextView();
			if (playerInfo != null) {
				playerInfo.setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * Queued by addSubtitle and consumed and cleared by the next onPrepared. URLs added after
	 * preparation wait for the next one.
	 */
	public ArrayList<String> subtitleUrlList = new ArrayList<String>();

	/**
	 * Built lazily with a rounded light background and bold, single-line, size 32 text. It is not
	 * attached here; showPlayerStatusInfo adds it to the layout.
	 */
	private TextView getNoticeInfoTextView() {
		if (infoNotice_TV == null) {
			infoNotice_TV = new TextView(view.activity);
			infoNotice_TV.setTag("Notice_info_TV");
			Drawable back_shape = WidgetBackgroundUtil.getRadiusBackground(10,
					10, Color.argb(0xFF, 0xEB, 0xEB, 0xE4));
			infoNotice_TV.setBackgroundDrawable(back_shape);
			infoNotice_TV.setTextSize(32);
			infoNotice_TV.setSingleLine(true);
			infoNotice_TV.setClickable(false);

			infoNotice_TV.setDrawingCacheEnabled(false);
			infoNotice_TV.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
			infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
		}
		return infoNotice_TV;
	}

	/**
	 * Skips small windows: nothing is shown when width is strictly between 0 and 200 and height is
	 * strictly between 0 and 100. For example, 150x80 is skipped, while 150x120 or a
	 * not-yet-measured 0x0 is shown. A time of 0 or less leaves the notice up until
	 * hidePlayerStatusInfo runs.
	 */
	public void showPlayerStatusInfo(final String info, final int time) {
		if ((getVideoViewLayout() != null)
				&& ((getVideoViewLayout().getWidth() <= 0)
						|| (getVideoViewLayout().getWidth() >= 200)
						|| (getVideoViewLayout().getHeight() <= 0) || (getVideoViewLayout()
						.getHeight() >= 100))) {

			view.activity.uiHandler.removeCallbacks(mHidePlayerStatusInfoRunnable);
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					System.out.println("++showPlayerStatusInfo " + info + " "
							+ time);
					// Attaches the text view once. release nulls both the layout and the text
					// view, so a fresh pair is built later.
					if (getNoticeInfoTextView().getParent() == null && getVideoViewLayout() != null)
						getVideoViewLayout().addView(getNoticeInfoTextView());
					getNoticeInfoTextView().setVisibility(
							View.VISIBLE);
					getNoticeInfoTextView().setText(info);
					getNoticeInfoTextView().setVisibility(
							View.VISIBLE);
					getNoticeInfoTextView().invalidate();
				}
			});
			if (time > 0)
				view.activity.uiHandler.postDelayed(mHidePlayerStatusInfoRunnable, time);
		}
	}

	/**
	 * Creates the text view if it is missing, but never attaches it.
	 */
	public void hidePlayerStatusInfo() {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				getNoticeInfoTextView().setVisibility(
						View.INVISIBLE);
			}
		});
	}

	/**
	 * Only returns the field and never builds anything, unlike the four-argument overload.
	 */
	private ViewGroup getVideoViewLayout() {
		return videoLayout;
	}

	/**
	 * Clears both restore flags, then on the UI thread builds or repositions the layout. The
	 * layout is added to abs_layout only if it has no parent yet.
	 */
	public void setLocation(final int width, final int height, final int leftX,
			final int leftY) {
		mTouchFlag = false;
		mKeydown = false;
		log("setLocation: width:height:x:y" + width + ":" + height + ":" + leftX
				+ ":" + leftY);
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				View videolayout = getVideoViewLayout(width, height, leftX, leftY);
				if (videolayout == null) {
					Log.d(VTAG, "getVideoViewLayout return null");
					return;
				}
				videolayout.setVisibility(View.VISIBLE);
				if (videolayout.getParent() == null) {
					view.activity.abs_layout.addView(videolayout);
				}

			}
		});
	}

	/**
	 * Same path as setLocation with MATCH_PARENT sizes at (0,0), but the restore flags are left
	 * unchanged.
	 */
	public void setFullScreen() {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				View videolayout = getVideoViewLayout(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0);
				if (videolayout == null) {
					Log.d(VTAG, "getVideoViewLayout return null");
					return;
				}
				videolayout.setVisibility(View.VISIBLE);
				if (videolayout.getParent() == null) {
					view.activity.abs_layout.addView(videolayout);
				}

			}
		});
	}

	/**
	 * Creates the view if needed. The freeze checker is not stopped on hiding, but its next tick
	 * sees isPlaying false and ends the loop. The local name view shadows the field.
	 */
	public void setVisible(boolean visible) {
		final boolean bVisible = visible;
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				PrisavoVideoView view = getVideoView();
				if (bVisible) {
					view.start();
					view.setVisibility(PrisavoVideoView.VISIBLE);
				} else {
					view.pause();
					view.setVisibility(PrisavoVideoView.GONE);
				}
				view.invalidate();
			}
		});
	}

	/**
	 * mPosition caches the last read position. mIndex is the current part of urls. mPlayedTime is
	 * the summed duration of the parts before mIndex. curPlayingUrl is the last path passed to
	 * setDataSourceInner, used in messages and by rePlayVideo.
	 */
	private int mPosition = 0;
	private volatile int mIndex = 0;
	private volatile int mPlayedTime = 0;
	private String curPlayingUrl = "";

	/**
	 * One playlist part: a path and its duration in ms. toString yields lines such as
	 * "12500,a.mp4\n", and getPlayList joins these lines.
	 */
	private static class VideoAttr {

		private String path;
		private int time;

		@Override
		public String toString() {
			return time + "," + path + "\n";
		}

		public VideoAttr(String path, int time) {
			this.path = path;
			this.time = time;
		}
	}

	private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {

		// Advances mIndex after every part. For a list of 3, finishing part 0 loads and starts
		// part 1. The Completion message then carries part 1's URL, because setDataSourceInner
		// updates curPlayingUrl before returning. After the last part, mIndex equals urls.size().
		public void onCompletion(MediaPlayer mp) {

			log("onCompletion ...");
			mIndex++;
			if ((urls.size() > 1) && (mIndex < urls.size())) {
				measumePlayedTime(); // 计算播放时间
				setDataSourceInner(urls.get(mIndex).path);
				start();
			}
			MessageManager.sendMessage(view, objectId, "Completion",
					curPlayingUrl);

		}
	};

	/**
	 * -1 until a preparation finishes; setDataSource resets it.
	 */
	int mDuration = -1;
	/**
	 * null until onPrepared fetches it with the extra tracker setting on. setDataSource clears it,
	 * so track queries return empty until the new source is prepared.
	 */
	TrackInfo[] trackInfoList = null;
	private MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {

		// Seek and info listeners are set on the raw MediaPlayer at every preparation. The
		// Prepared message goes out last, after subtitles, duration and tracks are handled.
		public void onPrepared(MediaPlayer mp) {
			if (mp != null) {
				
				startFreezeChecker();
				mp.setOnSeekCompleteListener(onSeekCompleteListener);				
				log("onPrepared set onInfoListener");
				mp.setOnInfoListener(onInfoListener);				
				log("onPrepared check subtitleUrlList: "
						+ subtitleUrlList.size() + " for " + subtitleUrlList);

				for (int i = 0; i < subtitleUrlList.size(); i++) {
					String subtitle_url = subtitleUrlList.get(i);
					log("onPrepared to add subtitle " + subtitle_url);
					try {
						// Each queued URL is added as a SubRip source. One that fails is logged
						// and skipped, and the rest are still tried.
						mp.addTimedTextSource(view.activity,
								Uri.parse(subtitle_url), "application/x-subrip");
					} catch (IllegalArgumentException e) {
						log("addTimedTextSource meet : "
								+ e.getLocalizedMessage());
					} catch (IllegalStateException e) {
						log("addTimedTextSource meet : "
								+ e.getLocalizedMessage());
					} catch (IOException e) {
						log("addTimedTextSource meet : "
								+ e.getLocalizedMessage());
					}
				}
				subtitleUrlList.clear();
				if (urls != null) {
					// Pulls an index beyond the end back to the last part; for example, size 3
					// with mIndex 4 becomes 2. An index equal to the size is not changed, and the
					// check below skips the write.
					if (mIndex > urls.size())
						mIndex = urls.size() - 1;
					mDuration = mp.getDuration();
					// Replaces the part's parsed time with the real duration, so getDuration and
					// measumePlayedTime use true lengths for parts that have been prepared.
					if (mDuration != 0 && mIndex < urls.size()) {
						urls.get(mIndex).time = mp.getDuration();
					}

					trackInfoList = null;
					// enableExtraTrack sets this global. When it is off, the track list stays null
					// and the track methods return 0, "" or false.
					if (WaeSettings.s().enableExtraMediaTracker) {
						try {
							trackInfoList = mp.getTrackInfo();
						} catch (Exception e) {
							log("getTrackInfo meet "
									+ e.getLocalizedMessage());
						}
						log("onPrepared set trackinfolist " + trackInfoList);
						mp.setOnTimedTextListener(new OnTimedTextListener() {

							@Override
							public void onTimedText(MediaPlayer mp,
									TimedText text) {
								if (text != null) {
									if (text.getBounds() != null)
										log("onTimedText UpdateSubtitle rect = "
												+ text.getBounds()
														.toShortString());
									log("onTimedText UpdateSubtitle text = "
											+ text.getText());
									MessageManager.sendMessage(view, objectId,
											"UpdateSubtitle", text.getText());
								}
							}
						});
					
						// Dumps tracks only when logging has already been resolved to on.
						if (logEnabled == 1) {
							if (trackInfoList != null) {
								for (int i = 0; i < trackInfoList.length; i++) {
									TrackInfo tinfo = trackInfoList[i];
									log("trackinfo " + i + " : "
											+ tinfo.getLanguage() + ":"
											+ tinfo.getTrackType());
								}
							}
						}
					}
				}

				if (bPauseWhenPrepare) {
					view.activity.uiHandler.postDelayed(new Runnable() {

						public void run() {
							pause();
						}
					}, 10);

					view.activity.uiHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							start();
						}
					}, 2000);
				}

				MessageManager.sendMessage(view, objectId, "Prepared",
						curPlayingUrl, mDuration, getVolume());
			}
		}
	};

	/**
	 * Restarts polling after a seek. oldPosion is not reset, so the first increment spans the
	 * jump.
	 */
	private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

		public void onSeekComplete(MediaPlayer mp) {

			MessageManager.sendMessage(view, objectId, "SeekCompletion",
					curPlayingUrl);
			startFreezeChecker();
		}
	};
	/**
	 * With maxErrorCount 1, the first error reloads the URL and the next one sends Error and
	 * stops. recordErrorCount is reset only when giving up, so two errors far apart in time still
	 * reach the limit.
	 */
	private int maxErrorCount = 1;
	private int recordErrorCount = 0;

	private MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int arg2) {

			recordErrorCount++;
			log("play error " + what + " retry " + recordErrorCount + " : view "
					+ view + " : vidwoView " + videoView);
			// With no web view to report to, playback is stopped at once: through the video view
			// if it exists, otherwise on the MediaPlayer directly.
			if (view == null) {
				if (videoView != null) {
					log("play error stop with video view: " + videoView);
					videoView.stopPlayback();
				} else {
					log("play error videoViewis null , mp " + mp);
					mp.setLooping(false);
					mp.stop();
					mp.release();
				}
			} else {
				if (recordErrorCount > maxErrorCount) {
					log("play error more then " + maxErrorCount
							+ " will finish the video , in view " + view + " : "
							+ objectId);
					MessageManager.sendMessage(view, objectId, "Error",
							curPlayingUrl);
					recordErrorCount = 0;
					if (videoView != null) {
						log("play error stop with video view: " + videoView
								+ " : maxErrorCount " + maxErrorCount);
						videoView.stopPlayback();
					}
				} else {
					// The freeze checker is stopped first, so the reload does not count as stalled
					// ticks.
					stopFreezeChecker();
					rePlayVideo();
				}
			}
			return false;
		}
	};

	private MediaPlayer.OnInfoListener onInfoListener = new MediaPlayer.OnInfoListener() {

		// Buffering start and end are reported as 0 and 100 percent in the same BufferingUpdate
		// message that onBufferingUpdate uses. Returning false leaves the events unhandled here.
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			log("VideoPlayer OnInfoListener onInfo: " + what + " : extra: "
					+ extra);
			switch (what) {
			case 802:// MEDIA_INFO_METADATA_UPDATE:
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_METADATA_UPDATE "
						+ what + " : extra: " + extra);
				break;
			case 701:// MEDIA_INFO_BUFFERING_START:
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_START "
						+ what + " : extra: " + extra);
				MessageManager.sendMessage(view, objectId, "BufferingUpdate",
						curPlayingUrl, 0, "MEDIA_INFO_BUFFERING_START");
				break;
			case 702:// MEDIA_INFO_BUFFERING_END:
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_BUFFERING_END "
						+ what + " : extra: " + extra);
				MessageManager.sendMessage(view, objectId, "BufferingUpdate",
						curPlayingUrl, 100, "MEDIA_INFO_BUFFERING_END");
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_RENDERING_START "
						+ what + " : extra: " + extra);
				MessageManager.sendMessage(view, objectId, "RenderStart",
						curPlayingUrl, "MEDIA_INFO_VIDEO_RENDERING_START");
				break;
			case 700:
				log("VideoPlayer OnInfoListener onInfo: MEDIA_INFO_VIDEO_TRACK_LAGGING "
						+ what + " : extra: " + extra);
				MessageManager.sendMessage(view, objectId, "Lagging",
						curPlayingUrl, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
				break;
			default:
				log("VideoPlayer OnInfoListener onInfo: what " + what
						+ " : extra: " + extra);
				break;

			}
			return false;
		}
	};
	private long preBufferingUpdateTime = 0;
	/**
	 * Throttles to about one message per second, except that percentages above 90 are always sent.
	 * Example: 10% at t=0 is sent and stamped; 50% at 400 ms is dropped; 95% at 600 ms is sent
	 * without re-stamping; 60% at 1100 ms is sent.
	 */
	private MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			if (enable_onBufferingUpdate) {
				log("VideoPlayer onBufferingUpdate percent: " + percent);
				setProcess(percent);
				if (System.currentTimeMillis() - preBufferingUpdateTime > 1000) {
					MessageManager.sendMessage(view, objectId, "BufferingUpdate",
							curPlayingUrl, percent, "onBufferingUpdate");
					preBufferingUpdateTime = System.currentTimeMillis();
				} else if (percent > 90) {
					MessageManager.sendMessage(view, objectId, "BufferingUpdate",
							curPlayingUrl, percent, "onBufferingUpdate");
				}
			}
		}
	};

	/**
	 * Clears playback bookkeeping. With curPlayingUrl null, rePlayVideo returns without reloading.
	 */
	private void resetVideoPlayerGlobDate() {
		curVolumeIndex = 0;
		mIndex = 0;
		mPlayedTime = 0;
		mPosition = 0;
		urls = null;
		curPlayingUrl = null;
	}

	/**
	 * Drops the references without detaching or stopping any view.
	 */
	private void resetVideoPlayerUI() {
		abLayoutParams = null;
		videoView = null;
		videoLayout = null;
		infoNotice_TV = null;
	}

	private Thread mJsThread = null;

	private Handler mPlayerHandler = null;
	private WaeActivity activity = null;

	/**
	 * Runs on the player thread and clamps the target to the current duration. For example, with a
	 * duration of 60000 a request for 75000 seeks to 60000, and a negative request seeks to 0.
	 */
	private class SeekRunnable implements Runnable {

		private int msec = 0;

		public SeekRunnable(int msec) {
			this.msec = msec;
		}

		public void run() {
			log("In Player Thread, start running seekTo");
			PrisavoVideoView videoView = getVideoView();
			if (msec < 0) {
				videoView.seekTo(0);
			} else if (msec > videoView.getDuration()) {
				videoView.seekTo(videoView.getDuration());
			} else {
				videoView.seekTo(msec);
			}

			log("In Player Thread, stop running seekTo");
		}

	}

	void cleanOKLisener() {
	}

	@Override
	public void destory() {
		log("destory VideoPlayer ");

		hide();
		handler.removeCallbacks(checkFreezeRunnable);
		if (mPlayerHandler != null) {
			mPlayerHandler.getLooper().quit();
		}
		log("destory VideoPlayer 1 ");
		super.destory();
		log("destory VideoPlayer over!! " + videoView);

	}

	/**
	 * Keeps the view objects for reuse, unlike release. Without an activity, playback is stopped
	 * directly on the calling thread, and the layout is not removed.
	 */
	public void stop() {
		if ((view != null) && (view.activity != null)) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					// 先停止播放
					log("In Player Thread, stop running start");
					handler.removeCallbacks(checkFreezeRunnable);
					PrisavoVideoView v = videoView;

					if (v != null) {
						Log.i("wae", "player stoping! for videoview is null : ");
						v.stopPlayback();
						v.setVisibility(View.GONE);
					}
					Log.i("wae", "player stopped!!!!");
					view.removeView(getVideoViewLayout());
				}
			});
		} else {
			log("view is null or view.activity is null!");
			PrisavoVideoView v = videoView;
			if (v != null) {
				Log.i("wae", "player stoping! for view is null : ");
				v.stopPlayback();
				v.setVisibility(View.GONE);
			}
			Log.i("wae", "player stoping! videoview is : " + v);
		}
	}

	/**
	 * The freeze checker stops at once on the caller's thread, while the pause itself is posted to
	 * the UI thread. Nothing happens without a view and activity.
	 */
	public void pause() {
		if ((view != null) && (view.activity != null)) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					PrisavoVideoView v = getVideoView();
					v.pause();
				}
			});
			stopFreezeChecker();
		}
	}

	public void resume() {
		this.start();
	}

	/**
	 * No-op; preparation starts when setDataSourceInner sets the video path.
	 */
	public void prepare() {
		log("prepare needn't ");
	}

	public void prepareAsync() {
		log("prepareAsync needn't ");
	}

	public boolean isPlaying() {
		if (videoView == null) {
			return false;
		} else {
			return videoView.isPlaying();
		}
	}
	
	/**
	 * Answers asynchronously with a GetStatus message. A paused player is reported as Stopped, as
	 * is one with no view yet.
	 */
	public void checkStatus(){
		if( true == bDisableCheckStatus)
    	{
    		return;
    	}
		if ((view != null) && (view.activity != null) && (videoView != null)) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					if (videoView == null) {
						MessageManager.sendMessage(view, objectId, "GetStatus",
								"Stopped");
					} else if (videoView.isPlaying() == false) {
						MessageManager.sendMessage(view, objectId, "GetStatus",
								"Stopped");
					} else {
						MessageManager.sendMessage(view, objectId, "GetStatus",
								"Playing");
					}

				}
			});
		} else {
			MessageManager.sendMessage(view, objectId, "GetStatus", "Stopped");
		}

	}

	public boolean isReady() {
		return view != null;
	}

	/**
	 * 
	 * @return true
	 *         if the MediaPlayer can be paused; false
	 *         otherwise
	 */
	public boolean canPause() {
		// These three queries create the video view if it does not exist yet.
		return getVideoView().canPause();
	}

	/**
	 * 
	 * @return true
	 *         if the MediaPlayer can be seek backward; false
	 *         otherwise
	 */
	public boolean canSeekBackward() {
		return getVideoView().canSeekBackward();
	}

	/**
	 * 
	 * @return true
	 *         if the MediaPlayer can be seek forward; false
	 *         otherwise
	 */
	public boolean canSeekForward() {
		return getVideoView().canSeekForward();
	}

	/**
	 * Returns -1 when there is no view or the call throws, and leaves mPosition unchanged in those
	 * cases.
	 */
	public int getCurrentPosition() {
		try {
			if (videoView != null) {
				mPosition = videoView.getCurrentPosition();
				return mPosition;
			}
		} catch (Exception e) {
		}
		return -1;
	}
	
	public void notifyPlayingInfo(String identification, String argu1) {
		// Posted at the front of the UI queue so it runs before other pending UI work.
		// identification and argu1 are passed back unchanged next to the JSON.
		view.activity.uiHandler.postAtFrontOfQueue(new Runnable() {
			@Override
			public void run() {
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("CURRENT_POSITION", getCurrentPosition());
					jsonObject.put("DURATION", getDuration());
					MessageManager
							.sendMessage(view, objectId, "ShowPlayingInfo",
									jsonObject.toString(), identification, argu1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * Sums the durations of the parts before mIndex. With times [30000, 45000, 0] and mIndex 2,
	 * the result is 75000. mIndex must not exceed urls.size().
	 */
	private void measumePlayedTime() {
		int palyedTime = 0;
		for (int i = 0; i < mIndex; i++) {
			palyedTime += urls.get(i).time;
		}
		mPlayedTime = palyedTime;
	}

	/**
	 * One part asks the view, and several parts sum their stored times. Parts not yet prepared
	 * contribute their parsed or 0 values. For example, [30000, 45000] gives 75000.
	 */
	public int getDuration() {
		int duration = -1;
		if ((urls == null) || (urls.size() == 0)) {
			duration = -1;
		}
		// 针对单视频
		else if ((urls != null) && (urls.size() == 1)) {
			duration = getVideoView().getDuration();
		}
		// 针对多个视频
		else {
			duration = 0;
			for (VideoAttr iterable_element : urls) {
				duration += iterable_element.time;
			}
		}
		return duration;
	}

	public int getCurrentIndex() {
		return mIndex;
	}

	public int getTotalParts() {
		return urls.size();
	}

	public boolean isLooping() {
		return getVideoView().isLooping();
	}

	@Deprecated
	public void setLooping(final boolean looping) {
		// Posted to the player thread; does nothing if the view is not yet created when it runs.
		mPlayerHandler.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					videoView.setLooping(looping);
				}
			}
		});
	}

	public int getBufferPercentage() {
		log("getBufferPercentage is unimplemented ");
		return 0;
	}

	/**
	 * Reads the system music stream index, not the player gain. Returns 0 when there is no
	 * activity.
	 */
	public int getVolume() {
		if ((view == null) || (view.activity == null))
			return 0;

		return view.activity.application.audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public int getMaxVolume() {
		return view.activity.application.audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Moves the music stream one step from the current index.
	 */
	public void turnUpVolume() {
		view.activity.application.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, getVolume() + 1, 0);
	}

	public void turnDownVolume() {
		view.activity.application.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, getVolume() - 1, 0);
	}

	/**
	 * Set by setSoundOff and restored by setSoundOn.
	 */
	private int curVolumeIndex = 0;

	/**
	 * Clamps to the stream range. With a maximum of 15, 20 becomes 15 and -3 becomes 0.
	 */
	public void setVolume(int index) {
		if (index > getMaxVolume()) {
			index = getMaxVolume();
		} else if (index < 0) {
			index = 0;
		}
		view.activity.application.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, index, 0);
	}

	/**
	 * Integer scaling: with a maximum of 15, 50 percent gives index 7.
	 */
	public void setVolumeWithPercentage(int precentage) {
		if (precentage > 100) {
			precentage = 100;
		} else if (precentage < 0) {
			precentage = 0;
		}
		view.activity.application.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, getMaxVolume() * precentage / 100,
				0);
	}

	/**
	 * Saves the current index before zeroing and muting, so setSoundOn can restore it.
	 */
	public void setSoundOff() {
		curVolumeIndex = getVolume();
		view.activity.application.audioManager.setStreamVolume(
				AudioManager.STREAM_MUSIC, 0, 0);
		view.activity.application.audioManager.setStreamMute(
				AudioManager.STREAM_MUSIC, true);
	}

	/**
	 * Acts only when the volume is 0. It falls back to index 9 when no level was saved.
	 */
	public void setSoundOn() {
		if (getVolume() == 0) {
			if (curVolumeIndex == 0) {
				curVolumeIndex = 9;
			}
			view.activity.application.audioManager.setStreamVolume(
					AudioManager.STREAM_MUSIC, curVolumeIndex, 0);
			view.activity.application.audioManager.setStreamMute(
					AudioManager.STREAM_MUSIC, false);
		}
	}

	/**
	 * Posted to the player thread, where SeekRunnable clamps the target.
	 */
	public void seekTo(final int msec) {

		log("In Js Thread, start running seekTo" + msec);
		SeekRunnable seekRunnable = new SeekRunnable(msec);
		mPlayerHandler.post(seekRunnable);

	}

	/**
	 * The listener is already registered when getVideoView creates the view. This call only
	 * registers it again and does nothing before creation.
	 */
	public void setOnCompletionListener() {
		System.out.println("setOnCompletionListener");
		if (videoView != null) {
			videoView.setOnCompletionListener(onCompletionListener);
		} else {
			log("when call setOnCompletionListener,find the videoview is null  ");
		}
	}
	public void setOnBufferingUpdateListener(){
		if(videoView  !=null&& onBufferingUpdateListener !=null){
			videoView.addOnBufferingUpdateListener(onBufferingUpdateListener);
		}else{
			log("when call setOnBufferingUpdateListener,find the videoview is null  ");
		}
	}

	public void setOnErrorListener() {

		// Posted to the player thread and skipped if the view does not exist when it runs.
		mPlayerHandler.post(new Runnable() {
			public void run() {

				if (videoView != null) {
					videoView.setOnErrorListener(VideoPlayer.this.onErrorListener);
				}
			}
		});

	}

	private void toastInfo(final String info) {
		view.activity.uiHandler.post(new Runnable() {

			public void run() {
				MyToast.makeText(view.activity, info, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	/**
	 * Codes 1 to 6 select a scale type, and any other value is ignored. The view is created if
	 * needed.
	 */
	public void setVideoViewScale(int scale) {
		switch (scale) {
		case 1:
			getVideoView().setScaleType(
					TalmefenMediaPlayerControl.ScaleType.FILLSCREEN);
			break;
		case 2:
			getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.AUTO);
			break;
		case 3:
			getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H10);
			break;
		case 4:
			getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W16H9);
			break;
		case 5:
			getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.W4H3);
			break;
		case 6:
			getVideoView().setScaleType(TalmefenMediaPlayerControl.ScaleType.WIDTH);
			break;
		default:
			break;
		}
	}

	/**
	 * One part: seeks within it, for example to 30000 for 25 percent of 120000. Several parts: 100
	 * selects the last index and sends Completion without loading anything. Otherwise the first i
	 * with percentage < i*100/length picks part i-1; with 3 parts the thresholds are 33, 66 and
	 * 100, so 50 loads part 1 from its start.
	 */
	public void seekToWithPercentage(int precentage) {
		log(" seekToWithPercentage in Js Thread , start running . precentage"
				+ precentage);
		try {
			if (urls == null)
				return;
			int length = urls.size();
			if (length == 1) {
				log(" seekToWithPercentage video_player getDuration:"
						+ getDuration());
				int seekIndex = getDuration() * precentage / 100;
				log("seekToWithPercentage video_player seekIndex: " + seekIndex);
				seekTo(seekIndex);
				measumePlayedTime();
				start();
			} else {
				if (precentage == 100) {
					mIndex = length - 1;
					measumePlayedTime();
					MessageManager.sendMessage(view, objectId, "Completion",
							curPlayingUrl);// 回调
				} else {
					int temp = 0;
					for (int i = 1; i <= length; i++) {
						if (precentage < i * 100 / length) {
							temp = i;
							break;
						}
					}
					// no part matches the percentage: leave playback as it is
					if (temp > 0) {
						mIndex = temp - 1;
						measumePlayedTime();
						setDataSourceInner(urls.get(temp - 1).path);
						start();
					}
				}
			}
		} finally {
			log(" seekToWithPercentage in Js Thread , end running . mIndex:"
					+ mIndex);
		}
	}

	/**
	 * Returns null for a missing or empty list; otherwise one "time,path" line per part with times
	 * in ms.
	 */
	public String getPlayList() {
		String list = null;
		if ((urls == null) || (urls.isEmpty())) {
		} else {
			StringBuilder sb = new StringBuilder();
			for (VideoAttr iterable_element : urls) {
				sb.append(iterable_element.toString());
			}
			return sb.toString();
		}
		return list;
	}

	/**
	 * Loads the chosen part from its start and recomputes mPlayedTime. urls must already be set by
	 * setDataSource.
	 */
	public void play(int index) {
		this.mIndex = index;
		measumePlayedTime();
		log("play " + index + " setDataSourceInner ...");
		setDataSourceInner(urls.get(index).path);
		start();
	}

	/**
	 * New parts start with time 0 until their own preparation records a duration.
	 */
	public void addPlayItem(int index, String url) {

		urls.add(index, new VideoAttr(url, 0));
	}

	public void appendPlayItem(String url) {
		urls.add(new VideoAttr(url, 0));
	}

	public void exec(String... cmds) {
		Log.e("wae", "function VideoPlayer.exec isn't implemented  ");
	}

	/**
	 * Set by setPsidMode and read only by setDataSourceInner when each path is loaded.
	 */
	boolean usePsidMode = false;
	public void setPsidMode(boolean m){
		usePsidMode = m;
	}
	/**
	 * curPlayingUrl is set at once on the caller's thread. The view is then fetched on the UI
	 * thread, and the path is set on the player thread. Both hops are skipped when there is no
	 * activity.
	 */
	private void setDataSourceInner(String newPath) {
		log("setDataSource before play : setDataSourceInner: "+newPath);
		final String uri = newPath;
		curPlayingUrl = uri;
		if ((view != null) && (view.activity != null)) {
			view.activity.runOnUiThread(new Runnable() {

				public void run() {
					final PrisavoVideoView vv = getVideoView();
					mPlayerHandler.post(new Runnable() {

						public void run() {
							log("In Player Thread, start running setVideoPath : ["
									+ vv + "] " + uri);
							if (vv != null) {
								// In session mode, a 7-digit random value between 1000000 and
								// 9999998 is inserted as psid right after the matched marker. Each
								// reload, part change or replay draws a new value.
								if (usePsidMode && uri.contains("playlist/play.m3u8?")){
									int rnd=(int) Math.floor(1000000+Math.random()*(9999999-1000000));
									String psid_uri = uri.replace("playlist/play.m3u8?", "playlist/play.m3u8?psid="+rnd+"&");
									log("VideoPlayer play the session url : "+psid_uri);
									vv.setVideoPath(psid_uri);
								}else{
									log("In Player Thread, start running setVideoPath : 2 "+uri);
									vv.setVideoPath(uri);
								}
							} else {
								log("videoplayer is null, may the videoplayer has closed!");
							}
						}

					});

				}
			});
		}

	}

	/**
	 * Resets part index, played time, duration and track list before parsing the new source. Only
	 * the first part is loaded.
	 */
	public void setDataSource(String source) {

		mIndex = 0;
		mPlayedTime = 0;

		mDuration = -1;
		trackInfoList = null;

		final String playUrl = getTrueUrl(source);
		log("In VideoPlayer ,the datasource is :" + source
				+ " : playedUrl is " + playUrl);
		setDataSourceInner(playUrl);

	}

	/**
	 * Takes effect at the next preparation, when onPrepared adds and clears the queued URLs.
	 */
	public void addSubtitle(String subtitle_url) {
		final String st_url = subtitle_url;
		log("addsubtitle: " + subtitle_url);
		subtitleUrlList.add(st_url);
		log("subtitleUrlList: " + subtitleUrlList.size() + " for "
				+ subtitleUrlList);
	}

	/**
	 * Used by the freeze checker and the error listener. It reloads the current part from its
	 * start and returns early when no URL has been set.
	 */
	private void rePlayVideo() {
		log("rePlayVideo ...");
		if ((curPlayingUrl == null) || ("".equals(curPlayingUrl)))
			return;
		log("rePlayVideo .....");

		setDataSourceInner(curPlayingUrl);

	}

	public void start() {
		// Posted to the player thread, and polling for freezes restarts once playback starts.
		mPlayerHandler.post(new Runnable() {
			public void run() {
				if (videoView != null) {
					videoView.start();
					startFreezeChecker();
				}
			}
		});
	}

	protected static final int STARTPLAY = 0;

	protected static final int STOPPLAY = 1;
	protected int playState = STARTPLAY;

	/**
	 * With a comma, each line is "seconds,path". Lines are split on either a literal backslash-n
	 * or a real newline, whichever gives more pieces. For example, "12.5,a.mp4" and "30,b.mp4"
	 * give times 12500 and 30000. Lines without exactly two comma fields are dropped. Without a
	 * comma, each non-blank piece between literal backslash-n sequences becomes a part with time
	 * 0. null or blank input returns null.
	 */
	private static List<VideoAttr> getVideoVariableList(final String path) {
		List<VideoAttr> netVideoList = new ArrayList<VideoAttr>();
		if (path == null) {
			netVideoList = null;
		} else {
			String urls = path.trim();
			if (urls.equals("")) {
				netVideoList = null;
			} else {
				if (urls.indexOf(",") != -1) {
					// 有时间的形式
					String[] movieItems1 = urls.split("\\\\n");

					String[] movieItems2 = urls.split("\n");
					String[] movieItems = null;

					if (movieItems2.length > movieItems1.length) {
						movieItems = movieItems2;
					} else {
						movieItems = movieItems1;
					}

					if (movieItems.length == 0) {
						netVideoList = null;
					} else {
						int length = movieItems.length;
						for (int index = 0; index < length; index++) {
							String[] paras = movieItems[index].trim().split(
									",");
							if ((paras.length == 2)
									&& (paras[1].trim().equals("") == false)) {
								String itemTime = paras[0].trim();
								String itemPath = paras[1].trim();
								if (itemTime.equals("") || itemPath.equals("")) {
								} else {
									int time = (int) (Float
											.parseFloat(itemTime) * 1000);
									netVideoList
											.add(new VideoAttr(itemPath, time));
								}
							}
						}
					}
				} else {
					// 无时间的形式
					String[] movieItems = urls.split("\\\\n");
					if (movieItems.length == 0) {
						netVideoList = null;
					} else {
						int length = movieItems.length;
						for (int i = 0; i < length; ++i) {
							String path0 = movieItems[i].trim();
							if (!path0.equals("")) {
								int staticTime = (int) (0 * 1000);
								netVideoList
										.add(new VideoAttr(path0, staticTime));
							}
						}
					}
				}
			}
		}
		return netVideoList;
	}

	// 存放音频或者网络视频的链表
	private List<VideoAttr> urls = null;

	/**
	 * Replaces the whole playlist and returns the path of its first part.
	 */
	private String getTrueUrl(String path) {
		urls = getVideoVariableList(path);
		return urls.get(0).path;
	}


	/**
	 * On the UI thread this stops playback, detaches the error listener, removes the layout and
	 * drops all three view references. The delayed pass only nulls a field that still holds the
	 * object captured here, so a view created after release is left alone.
	 */
	public void release() {
		if ((view != null) && (view.activity != null)) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					final PrisavoVideoView oldVideoView = videoView;
					final ViewGroup oldVideoLayout = videoLayout;
					final TextView oldNoticeTV = infoNotice_TV;
					if (videoView != null) {
						videoView.stopPlayback();
						videoView.setOnErrorListener(null);
					}

					view.removeView(getVideoViewLayout());
					if (videoView != null) {
						videoView.setVisibility(View.GONE);
						videoView = null;
					}
					if (infoNotice_TV != null) {
						infoNotice_TV.setVisibility(View.GONE);
						infoNotice_TV = null;
					}
					if (videoLayout != null) {
						videoLayout.setVisibility(View.GONE);
						videoLayout = null;
					}

					handler.postDelayed(new Runnable() {
						public void run() {
							if (videoView == oldVideoView)
								videoView = null;
							if (videoLayout == oldVideoLayout)
								videoLayout = null;
							if (infoNotice_TV == oldNoticeTV)
								infoNotice_TV = null;
						}
					}, 1000);
				}
			});

		} else {
			log("view is null or view.activity is null!");
			if (videoView != null) {
				videoView.setVisibility(View.GONE);
				videoView = null;
			}
			if (infoNotice_TV != null) {
				infoNotice_TV.setVisibility(View.GONE);
				infoNotice_TV = null;
			}
			if (videoLayout != null) {
				videoLayout.setVisibility(View.GONE);
				videoLayout = null;
			}
		}

	}

	/**
	 * Changes a global setting that every player reads at its next onPrepared.
	 */
	public void enableExtraTrack(boolean enable) {
		WaeSettings.s().enableExtraMediaTracker = enable;
	}

}
