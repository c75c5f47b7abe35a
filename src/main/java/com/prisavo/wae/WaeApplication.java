/*
 * Sets up app-wide state at start: a sound level based on music volume, two key sounds in a
 * SoundPool, cookie syncing and the DataCacher cache. Static helpers give debug logging gated by a
 * flag and a lazily created shared thread pool for background tasks.
 */
package com.prisavo.wae;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.prisavo.tools.DataCacher;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 
 * the application class for wae<br />
 * keep some static fields for sharing<br />
 * 
 */
public class WaeApplication extends Application {
	public static final String MAIN_SP_TAG = "MAIN";
	public static final String INDEX_PAGE_IN_SP_TAG = "INDEX_PAGE";

	public static final int SOUND_POOL_SIZE = 10;
	private static final int THREAD_POOL_SIZE = 2;

	// application destination data root path
	public static String DESTDIR = "";

	public static boolean MARK = true;
	public static HashMap<String, String> localDrawableMap = new HashMap<String, String>();
	public static float SOUND_VOLUME_RATE = 0.5f;
	public static Typeface localtypeface = null;

	
	private static ThreadPoolExecutor threadPool = null;
	/**
	 * DEBUG message can log out or not
	 * @param msg
	 */
	public static void log(String msg){
		if(WaeWebChromeClient.isOutputConsoleMessage){
			Log.d("WaeApp", msg);
		}
	}
	
	public AudioManager audioManager = null;
	/**
	 * Up to 10 streams can play at once, on the system audio stream.
	 */
	public SoundPool soundPool = new SoundPool(SOUND_POOL_SIZE,
			AudioManager.STREAM_SYSTEM, 5);

	public HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>(
			SOUND_POOL_SIZE);
	public float soundVolumeOfMyShelf = 1.0f;

	@Override
	public void onCreate() {
		super.onCreate();
		if (null == audioManager) {
			// play system sound
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}

		float cur = (float) audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The sound level is the music stream's share of its maximum, scaled by SOUND_VOLUME_RATE:
		// volume 6 of 15 gives 6/15*0.5 = 0.2.
		soundVolumeOfMyShelf = (float) cur
				/ audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * SOUND_VOLUME_RATE;
		Log.d("WAE", "soundVolumeOfMyShelf :" + soundVolumeOfMyShelf);

		// Both sounds are stored only after both loads succeed; if either asset is missing the map
		// stays empty.
		if (soundPoolMap.isEmpty()) {
			try {
				// Each load returns the SoundPool id that callers look up in soundPoolMap to play
				// that sound.
				int focusChangeSound = soundPool.load(this.getAssets().openFd(
						"audio/navigation_key.ogg"), 1);
				int okSound = soundPool.load(this.getAssets().openFd(
						"audio/ok_key.ogg"), 1);
				Log.d("WAE", "soundPoolMap : focusChangeSound "+focusChangeSound);
				// key 2: focus changing, key 0: ok
				soundPoolMap.put(2,
						focusChangeSound);
				soundPoolMap.put(0, okSound);
				Log.d("WAE", "soundPoolMap : okSound "+okSound);
			} catch (IOException e) {
				Log.w("wae", "audio data isn't exist!");
				Log.w("wae", e.getMessage());
			}
		}

		/*
		 * enable API for cookie
		 */
		CookieSyncManager.createInstance(this);
		
		log("here to use FileOperateUtil to init cache ...");
		DataCacher.getDataCacher(getApplicationContext()).initCacheData();
	}
	
	public static void execute(Runnable task){
		if(null == threadPool){
			// Built on first use with 2 core threads, up to 8 threads, extra threads ending after
			// 3 idle seconds, and a queue of 2. A task goes to a core thread first, then the
			// queue, then an extra thread. With 8 running and 2 queued, the next task is rejected,
			// and the catch below only logs it, so that task never runs.
			BlockingQueue<Runnable> bqueue = new ArrayBlockingQueue<Runnable>(THREAD_POOL_SIZE);
			threadPool = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE * 4, 3, TimeUnit.SECONDS, bqueue);
		}
		try {
			threadPool.execute(task);
		} catch (Exception e) {
			Log.d("Wae", "Application run thread meet exception: "+e.getLocalizedMessage());
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		Log.w("wae", "WaeApplication on Low memory ");
		super.onLowMemory();
	}

}
