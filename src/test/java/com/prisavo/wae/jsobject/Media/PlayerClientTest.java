package com.prisavo.wae.jsobject.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.prisavo.player.PlayerFinderUtils;
import com.prisavo.player.call.aidl.BasePrisavoPlayer;
import com.prisavo.player.service.IPlayerService;
import com.prisavo.player.service.PlayerService;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.talmefen.ott.v2017.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sample.StartActivity;
import testutil.Page;

/**
 * The player client (BasePrisavoPlayer) behind Media.TalmefenPlayer, ButteryHatchPlayer and
 * StandalonePlayer, with the stand-in PlayerService as the bound player; StandalonePlayer's
 * player activities; the sample.StartActivity demo.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerClientTest {
	Application app;
	IBinder service;
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v.mp4"), new MediaInfo(10000, 500));
		ShadowMediaPlayer.addException(DataSource.toDataSource("bad.mp4"), new IOException("gone"));
		app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(PlayerService.class).create().get().onBind(new Intent());
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
	}

	@Test
	public void talmefenPlayerDrivesThePlayerApp() throws Exception {
		playerApp(service);
		final int id = Page.create(v, "Media.TalmefenPlayer");
		onBridge(id, "start", "v.mp4", false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, VideoPlayerTest.count(v, "onCreateSuccess("));
		onBridge(id, "start", "v.mp4", true);
		for (String l : new String[] { "setOnPreparedListener", "setOnCompletionListener", "setOnErrorListener", "setOnPlayerExitListener" }) {
			h._callV(id, l, Page.args(l));
		}
		idleFor(1);
		Page.await(v, "onPrepared( { arguments : ['setOnPreparedListener']");

		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		h._callV(id, "volumeSeekto", Page.args(5));
		h._callV(id, "setVolumeUp", Page.args());
		assertEquals(6, am.getStreamVolume(AudioManager.STREAM_MUSIC));

		h._callV(id, "seekto", Page.args(9000));
		h._callV(id, "fastReverse", Page.args());
		idleFor(2);
		assertEquals(0, VideoPlayerTest.count(v, "onCompletionSuccess("));
		h._callV(id, "fastForward", Page.args());
		idleFor(1);
		Page.await(v, "onCompletionSuccess( { arguments : ['setOnCompletionListener']");

		h._callV(id, "start", Page.args("bad.mp4"));
		Page.await(v, "onError( { arguments : ['setOnErrorListener']");
		h._callV(id, "stop", Page.args());
		Page.await(v, "onPlayerExit( { arguments : ['setOnPlayerExitListener']");
		h._callV(id, "destory", Page.args());
		assertFalse(BasePrisavoPlayer.isCreated());
	}

	@Test
	public void butteryHatchPlayerPlaysInThePageThroughTheInAppService() throws Exception {
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), service);
		int id = Page.create(v, "Media.ButteryHatchPlayer");
		h._callV(id, "start", Page.args("v.mp4", 320, 180, 10, 20));
		Page.await(v, "wae[" + id + "].onCreateSuccess(");
		h._callV(id, "setOnPreparedListener", Page.args("p"));
		h._callV(id, "setOnPlayerExitListener", Page.args("x"));
		WaeActivity a = v.activity;
		SurfaceView surface = (SurfaceView) VideoPlayerTest.find(a.getRootView(), SurfaceView.class);
		assertEquals(320, ((View) surface.getParent()).getLayoutParams().width);
		idleFor(1);
		Page.await(v, "onPrepared( { arguments : ['p']");

		h._callV(id, "stop", Page.args());
		Page.await(v, "onPlayerExit( { arguments : ['x']");
		assertEquals(null, VideoPlayerTest.find(a.getRootView(), SurfaceView.class));
		h._callV(id, "destory", Page.args());
	}

	@Test
	public void standalonePlayerPlaysThroughTheServiceInSmartMode() throws Exception {
		playerApp(service);
		int id = Page.create(v, "Media.StandalonePlayer");
		onBridge(id, "play", "v.mp4", true);
		idleFor(12);
		Page.await(v, "wae[" + id + "].onCompleteSuccess( { arguments : ['v.mp4']");
		h._callV(id, "destory", Page.args());
	}

	@Test
	public void standalonePlayerStartsPlayerActivities() {
		Activity a = v.activity;
		ShadowActivity screen = shadowOf(a);
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		int id = Page.create(v, "Media.StandalonePlayer");

		ComponentName hvod = new ComponentName("com.vod", "com.vod.Play");
		pm.addActivityIfNotPresent(hvod);
		pm.addIntentFilterForActivity(hvod, new IntentFilter("com.prisavo.player.hvod"));
		h._callV(id, "callAutoVODPlayer", Page.args("http://h/1.m3u8", "[]"));
		ShadowActivity.IntentForResult started = screen.getNextStartedActivityForResult();
		assertEquals(hvod, started.intent.getComponent());
		screen.receiveResult(started.intent, Activity.RESULT_OK, null);
		Page.await(v, "onCompleteSuccess(");

		ComponentName one = player(pm, "com.one", "prisavo", null);
		ComponentName two = player(pm, "com.two", "prisavo", null);
		player(pm, "com.two", "file", "video/*");
		assertEquals(2, PlayerFinderUtils.getAllInstallVODPlayer(a).size());
		h._callV(id, "callAutoLivePlayer", Page.args("http://h/live", "[]"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, shadowOf(chooser).getItems().length);
		int pick = shadowOf(chooser).getItems()[0].toString().contains("two") ? 0 : 1;
		shadowOf(chooser).clickOnItem(pick);
		Intent chosen = screen.getNextStartedActivity();
		assertEquals(two, chosen.getComponent());
		assertEquals("http://h/live", chosen.getDataString());
		assertFalse(one.equals(chosen.getComponent()));

		h._callV(id, "SetSmartPlay", Page.args(false));
		h._callV(id, "setDefaultPlayer", Page.args("com.one", "com.one.Play"));
		h._callV(id, "callplay", Page.args("t", "http://h/2.mp4"));
		started = screen.getNextStartedActivityForResult();
		assertEquals(new ComponentName("com.one", "com.one.Play"), started.intent.getComponent());
		screen.receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		Page.await(v, "onCompleteFailure(");
		h._callV(id, "SetSmartPlay", Page.args(true));

		h._callV(id, "updatePlayerList", Page.args("http://h/a.m3u8", "{}"));
		Intent list = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(StandalonePlayer.UPDATE_PLAYERLIST_TAG, list.getAction());
		assertEquals("http://h/a.m3u8", list.getDataString());
		assertEquals("{}", list.getStringExtra("DATA"));
	}

	@Test
	public void sampleScreenCreatesThePlayerAndRegistersWhatItsButtonsName() {
		final List<String> calls = new ArrayList<String>();
		final IPlayerService real = IPlayerService.Stub.asInterface(service);
		final IInterface recorder = (IInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPlayerService.class }, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a) throws Throwable {
						calls.add(m.getName());
						return m.invoke(real, a);
					}
				});
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class), new Binder() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return recorder;
			}
		});
		StartActivity demo = Robolectric.buildActivity(StartActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(BasePrisavoPlayer.isCreated());
		ViewGroup buttons = (ViewGroup) demo.findViewById(R.id.main);
		assertEquals(9, buttons.getChildCount());
		for (int i = 0; i < buttons.getChildCount(); i++) {
			((Button) buttons.getChildAt(i)).performClick();
		}
		assertEquals("[mImBtnStop, setOnPreparedListener, setOnCompletionListener, setOnErrorListener, setOnDestroyPlayListener]",
				calls.toString());
		assertNotNull(BasePrisavoPlayer.extraServiceConnection);

		WaeWebView page = v.activity.startWebView(R.layout.main, R.id.main, "file:///b.html");
		assertTrue(page.getParent() instanceof LinearLayout);
		assertEquals(1, ((ViewGroup) page.getParent()).getChildCount());
	}

	/** A player app answering com.prisavo.aidl.PLAYERSERVICE with the given binder. */
	private void playerApp(IBinder binder) {
		ComponentName cn = new ComponentName("com.prisavo.player", "com.prisavo.player.Service");
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter("com.prisavo.aidl.PLAYERSERVICE"));
		shadowOf(app).setComponentNameAndServiceForBindService(cn, binder);
	}

	private static ComponentName player(ShadowPackageManager pm, String pkg, String scheme, String type) {
		ComponentName cn = new ComponentName(pkg, pkg + ".Play");
		pm.addActivityIfNotPresent(cn);
		IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		f.addCategory(Intent.CATEGORY_BROWSABLE);
		f.addDataScheme(scheme);
		try {
			if (type != null) {
				f.addDataType(type);
			}
		} catch (IntentFilter.MalformedMimeTypeException e) {
			throw new AssertionError(e);
		}
		pm.addIntentFilterForActivity(cn, f);
		return cn;
	}

	/**
	 * Calls the object on a thread of its own, as the page's bridge does; the service connects
	 * during the call (main looper idled meanwhile) or only after it (a slow player app).
	 */
	private void onBridge(final int id, final String method, final String arg, boolean connect) throws InterruptedException {
		Thread t = new Thread(new Runnable() {
			public void run() {
				h._callV(id, method, Page.args(arg));
			}
		});
		t.start();
		long end = System.currentTimeMillis() + 5000;
		while (t.isAlive() && System.currentTimeMillis() < end) {
			if (connect) {
				shadowOf(Looper.getMainLooper()).idle();
			}
			Thread.sleep(5);
		}
		assertFalse("call still running", t.isAlive());
	}

	private static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
