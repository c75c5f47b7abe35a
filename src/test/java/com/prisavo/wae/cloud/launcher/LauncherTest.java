package com.prisavo.wae.cloud.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.pak.WaePackage;
import com.talmefen.p2p.P2PManager;
import com.talmefen.service.notification.NotificationService;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/** The launcher as the host starts it: HomeActivity / TvLauncherActivity with the manifest's BOApplication. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	static final String PAGE = "portal/html/index.html";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	Application app;

	@Before
	public void start() throws Exception {
		server = new LocalServer();
		app = RuntimeEnvironment.getApplication();
		TvLauncherActivity.hasShowWelcomeImage = false;
	}

	@After
	public void stop() {
		server.stop();
		TvLauncherActivity.debugPath = "/mnt/sdcard";
		WaePackage.setDebugRootPath(null);
	}

	private Intent homeIntent(String url) {
		return new Intent().putExtra("HOME_URL", "tva://127.0.0.1:" + server.port() + "/").putExtra("url", url);
	}

	/** HomeActivity with its home URL on this machine; extra "url" opens that page instead. */
	private HomeActivity home(String url) {
		return Robolectric.buildActivity(HomeActivity.class, homeIntent(url)).setup().get();
	}

	/** The page onCreate loads (onResume loads a javascript: URL after it). */
	private static String startPage(Class<? extends TvLauncherActivity> c, Intent intent) {
		TvLauncherActivity a = Robolectric.buildActivity(c, intent).create().get();
		return shadowOf(a.mainWebView).getLastLoadedUrl();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void write(String file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), file));
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void startPageComesFromTheUrlExtraElseJsConfigElseInit0() throws Exception {
		assertEquals("file:///android_asset/html/init/init0.html", startPage(TvLauncherActivity.class, null));

		// a server set through Activator gives its portal package, unless auth_chksum "none" dropped it
		server.put("/download/ZIP_CONFIG.xml", Zips.config("1", "p.zip", "portal")).put("/download/p.zip", Zips.of(PAGE, "home"));
		SharedPreferences js = app.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE);
		js.edit().putString("mainhosturl", server.url("/")).putString("auth_chksum", "none").commit();
		assertEquals("file:///android_asset/html/init/init0.html", startPage(TvLauncherActivity.class, null));
		js.edit().putString("auth_chksum", "").commit();
		WaeWebView v = Robolectric.buildActivity(TvLauncherActivity.class).setup().get().mainWebView;
		long end = System.currentTimeMillis() + 15000;
		while (!String.valueOf(shadowOf(v).getLastLoadedUrl()).endsWith("/1/" + PAGE) && System.currentTimeMillis() < end) {
			idle(20);
			Thread.sleep(20);
		}
		assertTrue(shadowOf(v).getLastLoadedUrl(), shadowOf(v).getLastLoadedUrl().startsWith("file://"));
		assertTrue(server.requests.get(0).startsWith("GET /download/ZIP_CONFIG.xml"));

		// HomeActivity's home URL is stored as the server, its case kept; extra "url" still opens the given page
		Intent intent = homeIntent("file:///x/home.html").putExtra("HOME_URL", "tva://127.0.0.1:" + server.port() + "/Home/");
		assertEquals("file:///x/home.html", startPage(HomeActivity.class, intent));
		assertEquals(server.url("/Home/"), js.getString("mainhosturl", null));
	}

	@Test
	public void welcomeImageOrVideoCoversThePageUntilItIsUp() throws Exception {
		File png = tmp.newFile("welcome.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		write("welcome.loc", png.getAbsolutePath());
		HomeActivity a = home("file:///data/portal/index.html");
		ImageView image = (ImageView) a.abs_layout.findViewById(com.talmefen.ott.v2017.R.id.welcome_loading);
		assertNotNull(image.getDrawable());
		assertEquals(View.INVISIBLE, a.waelayout.getVisibility());
		// six 0 keys while the welcome is up open the link app
		keys(a, 7, 7, 7, 7, 7, 7);
		assertEquals("com.prisavo.myapp.link.OPEN", shadowOf(app).getNextStartedActivity().getAction());
		idle(2000);
		assertFalse(a.hasClosedWelcome);
		idle(1000);
		assertTrue(a.hasClosedWelcome);
		assertNull(a.abs_layout.findViewById(com.talmefen.ott.v2017.R.id.welcome_loading));
		assertEquals(View.VISIBLE, a.waelayout.getVisibility());
		assertTrue(Page.scripts(a.mainWebView).toString().contains("showWindow()"));

		File video = tmp.newFile("start.mp4");
		write("start_video.loc", video.getAbsolutePath());
		a = home("file:///data/portal/index.html");
		VideoView v = (VideoView) a.abs_layout.findViewById(com.talmefen.ott.v2017.R.id.video_loading);
		assertEquals("file://" + video.getAbsolutePath(), shadowOf(v).getVideoURIString());
		assertEquals(View.INVISIBLE, a.waelayout.getVisibility());
		shadowOf(v).getOnCompletionListener().onCompletion(null);
		idle(100);
		assertNull(a.abs_layout.findViewById(com.talmefen.ott.v2017.R.id.video_loading));
		assertEquals(View.VISIBLE, a.waelayout.getVisibility());
	}

	private static void keys(Object target, int... codes) {
		for (int c : codes) {
			KeyEvent e = new KeyEvent(KeyEvent.ACTION_DOWN, c);
			if (target instanceof AlertDialog) {
				((AlertDialog) target).dispatchKeyEvent(e);
			} else {
				((WaeActivity) target).dispatchKeyEvent(e);
			}
		}
	}

	@Test
	public void hotKeysOpenTheCleanDialogAndBackGoesBackThenExits() throws Exception {
		HomeActivity a = home("file:///data/portal/index.html");
		int r = KeyEvent.KEYCODE_DPAD_RIGHT, d = KeyEvent.KEYCODE_DPAD_DOWN, l = KeyEvent.KEYCODE_DPAD_LEFT, u = KeyEvent.KEYCODE_DPAD_UP;
		keys(a, r, r, r, r, r, r, r, r, r, d, d, l, l, u);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		keys(a, u);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(com.talmefen.ott.v2017.R.string.dialogtitle), shadowOf(dialog).getTitle());
		assertEquals(a.getString(com.talmefen.ott.v2017.R.string.confirm_clean), shadowOf(dialog).getMessage());
		// ten UP in the dialog: the local settings page
		keys(dialog, u, u, u, u, u, u, u, u, u, u);
		assertFalse(dialog.isShowing());
		assertEquals("file:///android_asset/html/settings/local.html", shadowOf(a.mainWebView).getLastLoadedUrl());

		keys(a, KeyEvent.KEYCODE_BACK);
		assertEquals("Press Back agin to exit...", ShadowToast.getTextOfLatestToast());
		shadowOf(a.mainWebView).setCanGoBack(true);
		keys(a, KeyEvent.KEYCODE_BACK);
		assertEquals(1, shadowOf(a.mainWebView).getGoBackInvocations());
		assertFalse(a.isFinishing());
		shadowOf(a.mainWebView).setCanGoBack(false);
		keys(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
	}

	@Test
	public void launchStartsNoticesP2pAndTheScreenReceiver() throws Exception {
		HomeActivity a = home("file:///data/portal/index.html");
		List<String> services = new ArrayList<String>();
		for (Intent it; (it = shadowOf(app).getNextStartedService()) != null;) {
			services.add(it.getComponent().getClassName());
		}
		assertTrue(services.toString(), services.contains(NotificationService.class.getName()));

		// P2P: the class resource peerconfig.ini is written for the engine, which the page starts on its port
		String ini = IOUtils.toString(LauncherTest.class.getResourceAsStream("/com/prisavo/wae/tvapp/peerconfig.ini"), "UTF-8");
		assertEquals(ini, FileUtils.readFileToString(new File(a.getCacheDir(), "vodpeer/peerconfig.ini"), "UTF-8"));
		assertFalse(P2PManager.get().isCached());
		int p2p = Page.create(a.mainWebView, "P2PController");
		assertTrue(Page.bridge(a.mainWebView)._callB(p2p, "start", Page.args()));
		Page.await(a.mainWebView, "wae[" + p2p + "].onSuccess(");
		assertTrue(P2PManager.get().isRunning());
		assertEquals(24188, P2PManager.get().getHttpPort());

		idle(1000);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(10);
		assertTrue(Page.scripts(a.mainWebView).contains("wae.onScreenOff();"));
		Intent front = shadowOf(app).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), front.getComponent().getClassName());
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(10);
		assertTrue(Page.scripts(a.mainWebView).contains("wae.onScreenOn();"));
	}

	@Test
	public void aCrashIsWrittenUnderDebugPathAndPostedAtTheNextStart() throws Exception {
		TvLauncherActivity.debugPath = tmp.getRoot().getAbsolutePath();
		BOApplication.report_err_url = server.url("/ott/ott.php");
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("launcher broke");
			}
		});
		worker.start();
		worker.join(5000);
		File err = new File(tmp.getRoot(), "talmefen_launcher.err");
		assertTrue(FileUtils.readFileToString(err, "UTF-8").contains("IllegalStateException: launcher broke"));

		app.onCreate();
		long end = System.currentTimeMillis() + 5000;
		while (server.bodies.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("[POST /ott/ott.php]", server.requests.toString());
		assertTrue(server.bodies.get(0).contains("IllegalStateException: launcher broke"));
		assertFalse(err.exists());
		assertTrue(new File(tmp.getRoot(), "talmefen_launcher.err.old").isFile());
	}

	@Test
	public void theDebugFolderTurnsOnDebugMode() throws Exception {
		TvLauncherActivity.debugPath = tmp.getRoot().getAbsolutePath();
		home("file:///data/portal/index.html");
		assertNull(WaePackage.debug_root_path);
		assertEquals("file:///android_asset/html/loading/index.html", WaePackage.errorUrlString);

		File debug = tmp.newFolder("tva", "debug");
		FileUtils.write(new File(debug, "loading/index.html"), "debug", "UTF-8");
		home("file:///data/portal/index.html");
		assertTrue(ShadowToast.showedToast("Debug Mode Opened"));
		assertEquals(debug.getAbsolutePath(), WaePackage.debug_root_path);
		assertEquals("file://" + debug + "/loading/index.html", WaePackage.errorUrlString);
		assertTrue(WaeWebChromeClient.isOutputConsoleMessage);
	}
}
