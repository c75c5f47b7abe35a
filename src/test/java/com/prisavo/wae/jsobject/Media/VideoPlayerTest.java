package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.prisavo.view.PrisavoVideoView;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import testutil.Page;

/** Media.VideoPlayer as a page drives it, over PrisavoVideoView and the host's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
	WaeWebView v;
	WaeJsObjectHelper h;
	int id;

	@Before
	public void open() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("a.mp4"), new MediaInfo(5000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("b.mp4"), new MediaInfo(8000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp4"), new IOException("gone"));
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
		id = Page.create(v, "Media.VideoPlayer");
	}

	@Test
	public void playsAListInAWindowOfThePage() throws Exception {
		h._callV(id, "setLocation", Page.args(320, 180, 10, 20));
		ViewGroup window = (ViewGroup) find(v, AbsoluteLayout.class);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) window.getLayoutParams();
		assertEquals(320, lp.width);
		assertEquals(20, lp.y);
		h._callV(id, "showPlayerStatusInfo", Page.args("Loading", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Loading", ((TextView) window.findViewWithTag("Notice_info_TV")).getText().toString());

		h._callV(id, "setDataSource", Page.args("5,a.mp4\n8,b.mp4"));
		h._callV(id, "start", Page.args());
		assertTrue(Page.await(v, "onPrepared(").contains("['a.mp4',5000,"));
		final PrisavoVideoView vv = (PrisavoVideoView) find(v, PrisavoVideoView.class);
		playing(true);
		MediaPlayer first = vv.getMediaPlayer();

		h._callV(id, "seekTo", Page.args(1000));
		Page.await(v, "onSeekCompletion( { arguments : ['a.mp4']");
		assertEquals(1000, h._callI(id, "getCurrentPosition", Page.args()));
		shadowOf(first).invokeInfoListener(701, 0);
		Page.await(v, "onBufferingUpdate( { arguments : ['a.mp4',0,");

		h._callV(id, "pause", Page.args());
		playing(false);
		h._callV(id, "resume", Page.args());
		playing(true);

		shadowOf(first).invokeCompletionListener();
		Page.await(v, "onCompletion( { arguments : ['b.mp4']");
		Page.await(v, "onPrepared( { arguments : ['b.mp4',8000,");
		playing(true);
		assertEquals(1, h._callI(id, "getCurrentIndex", Page.args()));
		assertEquals(13000, h._callI(id, "getDuration", Page.args()));

		h._callV(id, "stop", Page.args());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(window.getParent());
		assertFalse(vv.isPlaying());
	}

	@Test
	public void reloadsOnceOnAnErrorThenReportsIt() {
		h._callV(id, "setFullScreen", Page.args());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(v, AbsoluteLayout.class).getLayoutParams().width);
		h._callV(id, "setDataSource", Page.args("bad.mp4"));
		Page.await(v, "onError( { arguments : ['bad.mp4']");
		assertEquals(1, count(v, "onError("));
	}

	@Test
	public void reportsAFrozenPicture() throws Exception {
		h._callV(id, "setLocation", Page.args(320, 180, 0, 0));
		h._callV(id, "setDataSource", Page.args("a.mp4"));
		h._callV(id, "start", Page.args());
		playing(true);
		MediaPlayer mp = ((PrisavoVideoView) find(v, PrisavoVideoView.class)).getMediaPlayer();
		shadowOf(mp).doStop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertTrue(Page.await(v, "onFreeze(").contains("['a.mp4',4,0]"));
	}

	@Test
	public void volumeGoesThroughTheMusicStream() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		h._callV(id, "setVolume", Page.args(max + 5));
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		h._callV(id, "turnDownVolume", Page.args());
		assertEquals(max - 1, h._callI(id, "getVolume", Page.args()));
		h._callV(id, "setSoundOff", Page.args());
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		h._callV(id, "setSoundOn", Page.args());
		assertEquals(max - 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		h._callV(id, "setVolumeWithPercentage", Page.args(50));
		assertEquals(max / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void readsPartLengthsInSeconds() {
		h._callV(id, "setDataSource", Page.args("1.5,a.mp4\\n2,b.mp4"));
		assertEquals("1500,a.mp4\n2000,b.mp4\n", h._callS(id, "getPlayList", Page.args()));
	}

	/** How many scripts of v contain part. */
	static int count(WaeWebView v, String part) {
		int n = 0;
		for (String s : Page.scripts(v)) {
			n += s.contains(part) ? 1 : 0;
		}
		return n;
	}

	private void playing(boolean expected) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (h._callB(id, "isPlaying", Page.args()) != expected && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(expected, h._callB(id, "isPlaying", Page.args()));
	}

	/** First view of the type below root. */
	static View find(ViewGroup root, Class<?> type) {
		for (int i = 0; i < root.getChildCount(); i++) {
			View c = root.getChildAt(i);
			View f = type.isInstance(c) ? c : c instanceof ViewGroup ? find((ViewGroup) c, type) : null;
			if (f != null) {
				return f;
			}
		}
		return null;
	}
}
