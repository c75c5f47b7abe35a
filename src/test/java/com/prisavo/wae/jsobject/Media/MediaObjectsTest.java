package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import testutil.Page;

/** Media.MusicPlayer, MusicPlayer2, MediaService, Camera and AD through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaObjectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("m.mp3"), new MediaInfo(1000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("slow.mp3"), new MediaInfo(1000, -1));
		ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp3"), new IOException("gone"));
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
	}

	@Test
	public void musicPlayerPlaysASourceAndReportsItsEvents() {
		int id = Page.create(v, "Media.MusicPlayer");
		h._callV(id, "play", Page.args("m.mp3"));
		h._callV(id, "setOnPreparedListener", Page.args());
		Page.await(v, "wae[" + id + "].onPrepared(");
		assertFalse(h._callB(id, "isPlaying", Page.args()));
		h._callV(id, "start", Page.args());
		assertTrue(h._callB(id, "isPlaying", Page.args()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Page.await(v, "wae[" + id + "].onCompletion(");

		h._callV(id, "play", Page.args("bad.mp3"));
		Page.await(v, "wae[" + id + "].onError(");
	}

	@Test
	public void musicPlayer2StartsWhenPreparedAndTimesOut() throws Exception {
		int id = Page.create(v, "Media.MusicPlayer2");
		h._callV(id, "setUrl", Page.args("m.mp3"));
		long end = System.currentTimeMillis() + 5000;
		while (!h._callB(id, "isPlaying", Page.args()) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(h._callB(id, "isPlaying", Page.args()));
		assertEquals(1000, (int) h._callI(id, "getDuration", Page.args()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Page.await(v, "wae[" + id + "].onCompletion(");

		h._callV(id, "setTimeout", Page.args(1));
		h._callV(id, "setUrl", Page.args("slow.mp3"));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Page.await(v, "wae[" + id + "].onError( { arguments : ['Timeout']");
	}

	@Test
	public void mediaServiceListsMediaStoreAndReportsAScan() {
		Media.put("/external/images/media", row("_id", "3", "title", "cat", "_data", "/sdcard/cat.jpg", "_size", "1234"));
		Media.put("/external/images/thumbnails", row("_id", "7", "image_id", "3", "_data", "/sdcard/t/cat.jpg"));
		Media.put("/external/video/media", row("_id", "4", "title", "dog", "_data", "/sdcard/dog.mp4", "_size", "99"));
		Media.put("/external/audio/media", row("_id", "5", "title", "song", "_data", "file:///sdcard/s.mp3", "_size", "7"));
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		int id = Page.create(v, "Media.MediaService");

		assertEquals("{JsArray:[{name:\"cat\",path:\"file:///sdcard/cat.jpg\",thumb_path:\"file:///sdcard/t/cat.jpg\",size:1234}]}",
				h._callS(id, "getPictures", Page.args()));
		assertEquals("{JsArray:[{name:\"dog\",path:\"file:///sdcard/dog.mp4\",thumb_path:\"file://\",size:99}]}",
				h._callS(id, "getVideos", Page.args()));
		assertEquals("{JsArray:[{name:\"song\",path:\"file:///sdcard/s.mp3\",thumb_path:\"file://\",size:7}]}",
				h._callS(id, "getSounds", Page.args()));

		h._callV(id, "scanMedias", Page.args("file:///sdcard"));
		v.activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.parse("file:///sdcard")));
		String js = Page.await(v, "wae[" + id + "].onScanFinished(");
		assertTrue(js, js.contains("[1,1,1,"));
	}

	@Test
	public void cameraStartsTheCaptureAndReportsItsResult() throws Exception {
		int id = Page.create(v, "Media.Camera");
		ShadowActivity camera = shadowOf((Activity) v.activity);
		File picture = new File(tmp.getRoot(), "p.jpg");
		h._callV(id, "takePicture", Page.args(picture.getPath()));
		assertTrue(picture.exists());
		ShadowActivity.IntentForResult started = camera.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		assertEquals(Uri.fromFile(picture), started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		camera.receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(Page.await(v, "onTakePictureFinished(").contains("[true,"));

		h._callV(id, "takeVideo", Page.args(new File(tmp.getRoot(), "v.mp4").getPath()));
		started = camera.getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		camera.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(Page.await(v, "onTakeVideoFinished(").contains("[false]"));
	}

	@Test
	public void adNamesItsFileAndType() {
		int id = Page.create(v, "Media.AD");
		assertEquals("file:///sdcard/da.mp4", h._callS(id, "getADAddr", Page.args()));
		assertEquals("video/mp4", h._callS(id, "getADType", Page.args()));
	}

	private static ContentValues row(String... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put(kv[i], kv[i + 1]);
		}
		return cv;
	}

	/** MediaStore's provider: tables by path, "column=?" selections. */
	public static class Media extends ContentProvider {
		static final Map<String, List<ContentValues>> TABLES = new HashMap<String, List<ContentValues>>();

		static void put(String path, ContentValues row) {
			if (!TABLES.containsKey(path)) {
				TABLES.put(path, new ArrayList<ContentValues>());
			}
			TABLES.get(path).add(row);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			List<ContentValues> rows = TABLES.containsKey(uri.getPath()) ? TABLES.get(uri.getPath()) : new ArrayList<ContentValues>();
			for (ContentValues row : rows) {
				if (selection != null && !args[0].equals(row.getAsString(selection.substring(0, selection.indexOf('='))))) {
					continue;
				}
				Object[] values = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					values[i] = row.get(projection[i]);
				}
				c.addRow(values);
			}
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
