package com.prisavo.wae;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.prisavo.db.InitDefaultDBService;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.wae.app.WaeHtmlResDownloadService;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.cloud.market.TvAppStoreActivity;
import com.prisavo.wae.cloud.settings.StartActivity;
import com.prisavo.wae.localapp.LocalAppActivity;
import com.prisavo.wae.tvapp.LivetvActivity;
import com.prisavo.wae.tvapp.PlayerActivity;
import com.prisavo.wae.tvapp.TvAppActivity;
import com.talmefen.ott.v2017.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/** The screens other than the launcher, each started from the intent its caller sends. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Shown.class, qualifiers = "w960dp-h540dp-xhdpi")
public class ScreensTest {
	LocalServer server;
	Application app;

	/** Page.Recorder that also keeps the initial scale and, as a device does, a page URL that javascript: URLs leave alone. */
	@Implements(WebView.class)
	public static class Shown extends Page.Recorder {
		int scale;
		String page;

		@Implementation
		protected void setInitialScale(int percent) {
			scale = percent;
		}

		@Implementation
		protected void loadUrl(String url, Map<String, String> headers) {
			if (!url.startsWith("javascript:")) {
				page = url;
			}
			super.loadUrl(url, headers);
		}

		@Implementation
		protected String getUrl() {
			return page;
		}
	}

	/** The platform's launch path, that LocalActivityManager takes, asks for SDK sandbox activities. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}

	static int scale(WebView v) {
		return ((Shown) Shadow.extract(v)).scale;
	}

	static String page(WebView v) {
		return ((Shown) Shadow.extract(v)).page;
	}

	@Before
	public void start() throws Exception {
		server = new LocalServer();
		app = RuntimeEnvironment.getApplication();
		// a screen started by name must be in the manifest
		shadowOf(app).checkActivities(true);
	}

	@After
	public void stop() {
		server.stop();
		InitDefaultDBService.mDefaultServerUrl = null;
		LivetvActivity.default_pkgurl = "tva://media.provider.example/wae3/player/livetvplayer.xml";
		PlayerActivity.default_pkgurl = "tva://media.provider.example/wae3/player/vodplayer.xml";
	}

	/** Serves a package whose config is at path, holding page. */
	private void serve(String path, String page, String content) {
		String dir = path.substring(0, path.lastIndexOf('/') + 1);
		server.put(path, Zips.config("1", "p.zip", "app")).put(dir + "p.zip", Zips.of(page, content));
	}

	private static String awaitLoad(WebView v, String suffix) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!String.valueOf(page(v)).endsWith(suffix) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(page(v), page(v).endsWith(suffix));
		return page(v);
	}

	private static WaeWebView view(Activity a) {
		return ((WaeActivity) a).views.getFirst();
	}

	private Intent started() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void tvAppOpensAbsoluteAndServerPagesAndStopsOnForce() throws Exception {
		WaeWebView opener = Page.open(WindowActivity.class, "file:///portal/index.html");
		int tvapp = Page.create(opener, "TvApp");
		Page.bridge(opener)._callV(tvapp, "startViewport", Page.args("apps/a.html", 1280));
		Intent open = started();
		assertEquals("com.talmefen.cloud.wae.OPEN", open.getAction());
		ActivityController<TvAppActivity> screen = Robolectric.buildActivity(TvAppActivity.class, open).setup();
		WaeWebView v = view(screen.get());
		// resolved against the page by java.net.URI, which writes file:/ for file:///
		assertEquals("file:/portal/apps/a.html", page(v));
		// 1920 px wide at density 2: a 1280 px page at 75 % per dp
		assertEquals(75, scale(v));

		// no server chosen: the default server, its path kept
		InitDefaultDBService.mDefaultServerUrl = server.url("/httpd/");
		serve("/httpd/wae/release/ZIP_CONFIG.xml", "game.html", "game");
		screen.newIntent(new Intent(open).putExtra("url", "game.html"));
		awaitLoad(v, "/1/game.html");
		assertTrue(shadowOf(v).wasClearHistoryCalled());

		screen.newIntent(new Intent(open).putExtra("stop", "force"));
		assertTrue(screen.get().isFinishing());
		TvAppActivity stopped = Robolectric.buildActivity(TvAppActivity.class, new Intent(open).putExtra("stop", "force")).create().get();
		assertTrue(stopped.isFinishing());
		// what a device checks after onCreate (SuperNotCalledException)
		assertTrue((Boolean) ReflectionHelpers.getField(stopped, "mCalled"));
	}

	@Test
	public void playersOpenTheirPackagesScaledFor1920() throws Exception {
		serve("/wae3/player/livetvplayer.xml", "index.html", "live");
		serve("/wae3/player/vodplayer.xml", "index.html", "vod");
		LivetvActivity.default_pkgurl = "tva://127.0.0.1:" + server.port() + "/wae3/player/livetvplayer.xml";
		PlayerActivity.default_pkgurl = "tva://127.0.0.1:" + server.port() + "/wae3/player/vodplayer.xml";

		ActivityController<LivetvActivity> live = Robolectric.buildActivity(LivetvActivity.class).setup();
		WaeWebView v = view(live.get());
		awaitLoad(v, "/1/index.html");
		assertEquals(50, scale(v));
		live.pause();
		assertTrue(live.get().isFinishing());

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		v = view(player);
		awaitLoad(v, "/1/index.html");
		assertEquals(50, scale(v));
	}

	@Test
	public void settingsShowsItsPageAndSeedsTheServersAfter30s() {
		StartActivity settings = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertEquals("file:///android_asset/html/settings/index.html", page(view(settings)));
		Intent seed = shadowOf(app).getNextStartedService();
		assertEquals(InitDefaultDBService.class.getName(), seed.getComponent().getClassName());
		assertEquals("com.prisavo.wae.cloud.settings", seed.getStringExtra("PACKAGE_NAME"));

		Robolectric.buildService(InitDefaultDBService.class, seed).create().startCommand(0, 1);
		PropertyContentProviderUtil store = PropertyContentProviderUtil.getPropertyContentProviderUtil(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertNull(store.getString("mainhosturl"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("http://www.provider.example/", store.getString("livetv"));
		assertEquals("1", store.getString("readwrite"));
		assertEquals(app.getString(R.string.server_url), InitDefaultDBService.mDefaultServerUrl);
	}

	@Test
	public void cleanDialogsHiddenKeysOpenLocalApps() {
		WaeWebView page = Page.open(StartActivity.class, null);
		int cleaner = Page.create(page, "DATA.DataCleaner");
		Page.bridge(page)._callV(cleaner, "cleanApp", Page.args("Settings", "Clean?"));
		AlertDialog clean = ShadowAlertDialog.getLatestAlertDialog();
		started();
		for (int i = 0; i < 9; i++) {
			key(clean, KeyEvent.KEYCODE_DPAD_UP);
		}
		key(clean, KeyEvent.KEYCODE_DPAD_DOWN);
		for (int i = 0; i < 9; i++) {
			key(clean, KeyEvent.KEYCODE_DPAD_UP);
		}
		assertNull(started());
		key(clean, KeyEvent.KEYCODE_DPAD_UP);
		Intent local = started();
		assertFalse(clean.isShowing());

		ActivityController<LocalAppActivity> screen = Robolectric.buildActivity(LocalAppActivity.class, local).setup();
		WaeWebView v = view(screen.get());
		assertEquals("file:///android_asset/html/settings/index.html", page(v));
		assertEquals(150, scale(v));
		screen.pause();
		assertTrue(screen.get().isFinishing());
	}

	private static void key(AlertDialog d, int code) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	@Test
	public void appStoreOpensMarketPagesAndMenuUpdatesItsZips() {
		Activity store = Robolectric.buildActivity(TvAppStoreActivity.class).setup().get();
		assertEquals(app.getString(R.string.market_url) + "app.html", page(view(store)));

		ActivityController<TvAppStoreActivity> screen = Robolectric.buildActivity(TvAppStoreActivity.class,
				new Intent().putExtra("url", "//top.html")).setup();
		assertEquals(app.getString(R.string.market_url) + "top.html", page(view(screen.get())));
		shadowOf(app).clearStartedServices();
		screen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(WaeHtmlResDownloadService.class.getName(), update.getComponent().getClassName());
		assertEquals(screen.get().values.get("ZIP_URL_CONFIG"), update.getStringExtra("ZIP_CONFIG_ADDR"));
		screen.stop();
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void windowOpensForAResultThatReachesTheOpener() {
		ActivityController<WindowActivity> from = Robolectric.buildActivity(WindowActivity.class,
				new Intent().putExtra("url", "file:///portal/index.html")).setup();
		WaeWebView opener = view(from.get());
		int win = Page.create(opener, "WAE.Window");
		Page.bridge(opener)._callV(win, "open", Page.args("w/win.html", "{'ORIENTATION':1,'THEME':2}"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(from.get()).getNextStartedActivity();
		assertEquals("file:/portal/w/win.html", open.getDataString());

		WindowActivity window = Robolectric.buildActivity(WindowActivity.class, open).setup().get();
		WaeWebView v = view(window);
		assertEquals("file:/portal/w/win.html", page(v));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, window.getRequestedOrientation());
		assertEquals(100, scale(v));
		int self = Page.create(v, "WAE.Window");
		Page.bridge(v)._callV(self, "close", Page.args("picked-3"));
		assertTrue(window.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(window).getResultCode());

		shadowOf(from.get()).receiveResult(open, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
		String closed = Page.await(opener, "wae[" + win + "].onClose(");
		assertTrue(closed, closed.contains("['picked-3']"));
	}

	@Test
	@Config(shadows = NoSandbox.class)
	public void groupOpensPagesByActionAndFlipsOnTheFlipperBroadcasts() throws Exception {
		app.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).edit().putString("mainhosturl", server.url("/")).commit();
		serve("/wae/release/ZIP_CONFIG.xml", "index.html", "home");
		IntentFilter local = new IntentFilter("com.talmefen.test.LOCAL");
		local.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(app, LocalAppActivity.class), local);
		WaeActivityGroup group = Robolectric.buildActivity(WaeActivityGroup.class).setup().get();
		assertTrue(group.startWebViewInNewFlipper("com.talmefen.cloud.wae.OPEN"));
		assertTrue(group.addWeb("com.talmefen.test.LOCAL"));
		WaeWebView first = (WaeWebView) group.webs.get(0).findViewWithTag("webview");
		WaeWebView second = (WaeWebView) group.webs.get(1).findViewWithTag("webview");
		assertTrue(first.activity instanceof TvAppActivity);
		assertTrue(second.activity instanceof LocalAppActivity);
		awaitLoad(first, "/1/index.html");
		assertSame(group.webs.get(0), group.web_front.getChildAt(0));

		int flipper = Page.create(first, "UI.WebViewFlipper");
		String[] moves = { "showNext", "showNext", "showPrevious" };
		int[] pages = { 1, 0, 1 };
		for (int i = 0; i < moves.length; i++) {
			Page.bridge(first)._callV(flipper, moves[i], Page.args());
			shadowOf(Looper.getMainLooper()).idle();
			assertSame(moves[i], group.webs.get(pages[i]), group.web_front.getChildAt(0));
			assertEquals(View.GONE, group.web_back.getVisibility());
		}
		assertTrue(Page.scripts(first).toString().contains("onNotifyBackgroundWebView()"));
		assertTrue(Page.scripts(second).toString().contains("onNotifyForegroundWebView()"));
		Page.bridge(first)._callV(flipper, "show", Page.args(0, true));
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(group.webs.get(0), group.web_front.getChildAt(0));
	}
}
