package com.prisavo.wae.jsobject.Media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

/**
 * 音乐播放接口
 * 
 */
public class MusicPlayer extends WaeAbstractJsObject {

	/**
	 * Set in init from view.activity and used as the Context for setDataSource.
	 */
	private Context context = null;

	/**
	 * Built only by setDataSource. It is null before that and after release or destory.
	 */
	private MediaPlayer mMediaPlayer;

	@Override
	protected void init() {
		context = view.activity;
	}

	/**
	 * Written by create, play and setDataSource. Nothing else in this class reads it.
	 */
	String url = "";

	public void play(String uri) {
		setDataSource(uri);
	}

	/**
	 * Only records the uri and does not build the MediaPlayer. Every guarded method below logs a
	 * warning and does nothing, or returns a default, until play or setDataSource runs.
	 */
	public void create(String uri) {
		url = uri;
	}

	/**
	 * Sets the data source and starts playback once it is prepared.
	 * 
	 * @param uri
	 */
	public void setDataSource(String uri) {
		url = uri;

		try {
			// A reused player is stopped, then reset to Idle, the only state in which
			// setDataSource is accepted.
			if (mMediaPlayer == null) {
				mMediaPlayer = new MediaPlayer();
			} else {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			mMediaPlayer.setDataSource(context, Uri.parse(uri));

			// Replaces any completion listener installed by setOnCompletionListener.
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							MessageManager.sendMessage(view, objectId,
									"Completion");
						}
					});

			// Returns at once. Playback begins in onPrepared, so this method never blocks on
			// buffering.
			mMediaPlayer.prepareAsync();
			// Replaces any listener from setOnPreparedListener, restoring auto-start on prepare.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mMediaPlayer.start();
				}
			});
			// Success returns here, so "Error" is sent only when one of the calls above threw.
			return;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		MessageManager.sendMessage(view, objectId, "Error");
	}

	/**
	 * Prepares the player for playback, synchronously. After setting the datasource and the display
	 * surface, you need to either call prepare() or prepareAsync(). For streams, you should call prepareAsync(),
	 * which returns immediately, rather than blocking until enough data has been buffered.  
	 */
	public void prepare() {
		// Blocks the calling thread until the source is prepared. IllegalStateException, thrown
		// when the player is not in a state that allows prepare, is caught and logged.
		try {
			if (mMediaPlayer == null) {
				Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			} else {
				mMediaPlayer.prepare();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Prepares the player for playback, asynchronously. After setting the datasource and the display
	 * surface, you need to either call prepare() or prepareAsync(). For streams, you should call prepareAsync(),
	 * which returns immediately, rather than blocking until enough data has been buffered.  
	 */
	public void prepareAsync() {
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");			
		} else {
			try {
				mMediaPlayer.prepareAsync();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Checks whether the MediaPlayer is playing.
	 * @return true if currently playing, false otherwise
	 * @throws IllegalStateException if the internal player engine has not been initialized or has been released.
	 */
	public boolean  isPlaying()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		} 
		return mMediaPlayer.isPlaying();		
	}
	
	/**
	 * Starts or resumes playback. If playback had previously been paused, playback will
	 * continue from where it was paused. If playback had been stopped, or never started before,
	 * playback will start at the beginning.
	 */
	public void start()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			try {
				mMediaPlayer.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Stops playback.
	 */
	public void stop()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			try {
				mMediaPlayer.stop();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Pauses playback. Call start() to resume.
	 */
	public void pause()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			try {
				mMediaPlayer.pause();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Gets the current playback position.
	 * @return the current position in milliseconds
	 */
	public int getCurrentPosition()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return 0;
		} 
		return mMediaPlayer.getCurrentPosition();
	}
	
	/**
	 * Gets the duration of the file.
	 * @return the duration in milliseconds, if no duration is available (for example, if streaming live content), -1 is returned.
	 */
	public int getDuration()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			// 0 here means there is no player. MediaPlayer itself returns -1 when no duration is
			// known.
			return 0;
		} 
		return mMediaPlayer.getDuration();
	}
	
	/**
	 * Seeks to specified time position.
	 * @param msec the offset in milliseconds from the start to seek to
	 */
	public void seekTo(int msec)
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			try {
				mMediaPlayer.seekTo(msec);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Releases resources associated with this MediaPlayer object.
	 * It is considered good practice to call this method when you're done using the MediaPlayer.
	 */
	public void release()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			// Cleared after release so later calls take the warning path instead of touching a
			// released player.
			mMediaPlayer.release();
			mMediaPlayer = null;
		}		
	}
	
	/**
	 * Resets the MediaPlayer to its uninitialized state. After calling this method, you will have to initialize it again by setting the data source and calling prepare().
	 */
	public void reset()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			// Keeps the object but returns it to Idle. A new data source must be set before
			// playing, which setDataSource does.
			mMediaPlayer.reset();
		}		
	}
	
	/**
	 * Control whether we should use the attached SurfaceHolder to keep the screen on while video playback is occurring.
	 * @param screenOn Supply true to keep the screen on, false to allow it to turn off.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn)
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setScreenOnWhilePlaying(screenOn);
		}		
	}
	
	/**
	 * Change the stream type for this MediaPlayer.
	 * This call may only be made before prepare() or prepareAsync() are called.
	 * @param streamtype the new stream type (see AudioManager for a list of stream types)
	 * @throws IllegalStateException if it is called in an invalid state
	 */
	public void setAudioStreamType(int streamtype)
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setAudioStreamType(streamtype);
		}		
	}
	
	/**
	 * Checks whether the MediaPlayer is looping or non-looping.
	 * @return true if the MediaPlayer is currently looping, false otherwise
	 */
	public boolean isLooping()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
			return false;
		} 
		return mMediaPlayer.isLooping();
	}
	
	/**
	 * Sets the player to be looping or non-looping.
	 * @param looping whether to loop or not
	 */
	public void setLooping(boolean looping)
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setLooping(looping);
		}		
	}
	
	/**
	 * Sets the volume on this player. This API is recommended for balancing the output of audio streams within an application.
	 * Unless you are writing an application to control user settings, this API should be used in preference to setStreamVolume() which sets the volume of ALL streams of a particular type.
	 * Note that the passed volume values are raw scalars. UI controls should be scaled logarithmically.
	 * @param leftVolume (left) volume scalar
	 * @param rightVolume (right) volume scalar
	 */
	public void setVolume(float leftVolume, float rightVolume)
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setVolume(leftVolume, rightVolume);
		}		
	}
	
	/**
	 * Register a callback to be invoked when the media source is ready for playback.
	 */
	public void setOnPreparedListener()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			// Removes the auto-start listener installed by setDataSource. After this, preparing
			// only sends "Prepared", and playback needs an explicit start.
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
				@Override
				public void onPrepared(MediaPlayer mp) {
					MessageManager
							.sendMessage(view, objectId, "Prepared");
				}
			});
		}		
	}
	
	/**
	 * Register a callback to be invoked when the end of a media source has been reached during playback.
	 */
	public void setOnCompletionListener()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					MessageManager.sendMessage(view, objectId, "Completion");
				}
			});
		}		
	}
	/**
	 * Register a callback to be invoked when a seek operation has been completed.
	 */
	public void setOnSeekCompleteListener()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(MediaPlayer mp) {
					MessageManager.sendMessage(view, objectId,
							"SeekComplete");
				}
			});
		}
	}
	/**
	 * Register a callback to be invoked when an error has happened during an asynchronous operation.
	 */
	public void setOnErrorListener()
	{
		if (mMediaPlayer == null) {
			Log.w("wae", "The Music Player isn't inited ,please call func create before call other function");
		} else {
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					MessageManager.sendMessage(view, objectId, "Error", what,
							extra);
					// Returning false marks the error as unhandled, so MediaPlayer then calls the
					// completion listener and "Completion" is sent too.
					return false;
				}
			});
		}
	}
	
	@Override
	public void destory() {
		super.destory();
		// stop is called only while playing. Any exception from isPlaying, stop or release is
		// caught so the reference is still cleared.
		if (mMediaPlayer != null) {
			try {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Cleared even when release threw, so a second call, such as the one from finalize, does
		// nothing.
		mMediaPlayer = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Calling destory again is harmless because it leaves mMediaPlayer null.
		destory();
		super.finalize();
	}
}
