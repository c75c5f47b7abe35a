package com.prisavo.wae.pak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;
import com.talmefen.tools.MyToast;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/** tva:// packages opened by WaeWebView.loadUrl on a WindowActivity, and WAE.AppPackage. */
@RunWith(RobolectricTestRunner.class)
public class WaePackageTest {
	static final String PAGE = "portal/html/index.html";
	LocalServer server;
	List<String> ran = new CopyOnWriteArrayList<String>();

	@Before
	public void start() throws Exception {
		server = new LocalServer();
		MyToast.hasInitized = true;
		MyToast.isShowToast = true;
	}

	@After
	public void stop() {
		server.stop();
		WaePackage.UPDATE_MAX_TRIES = 5;
		WaePackage.initFailRunnable = WaePackage.downloadFailRunnable = WaePackage.downloadFailRunnableFast = null;
		WaeSettings.s().setTvaPathErrorUrl(null);
	}

	private String tva(String path) {
		return "tva://127.0.0.1:" + server.port() + path;
	}

	private void serve(String version, String content) {
		server.put("/download/ZIP_CONFIG.xml", Zips.config(version, "p" + version + ".zip", "portal"))
				.put("/download/p" + version + ".zip", Zips.of(PAGE, content));
	}

	private static String awaitLoad(WaeWebView v, String suffix) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!String.valueOf(shadowOf(v).getLastLoadedUrl()).endsWith(suffix) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(shadowOf(v).getLastLoadedUrl(), shadowOf(v).getLastLoadedUrl().endsWith(suffix));
		return shadowOf(v).getLastLoadedUrl();
	}

	/** Waits for the background update that the request number n to the config starts. */
	private void awaitUpdate(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while ((count("GET /download/ZIP_CONFIG.xml") < n || WaePackage.isDownloading(server.url("/download/ZIP_CONFIG.xml")))
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int count(String request) {
		int n = 0;
		for (String r : server.requests) {
			n += r.startsWith(request) ? 1 : 0;
		}
		return n;
	}

	private static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	private Runnable mark(final String name) {
		return new Runnable() {
			@Override
			public void run() {
				ran.add(name);
			}
		};
	}

	@Test
	public void updateFirstThenOpenTheCopyAndReloadWhenANewerVersionArrives() throws Exception {
		serve("1", "v1");
		WaeWebView v = Page.open(WindowActivity.class, tva("/download/ZIP_CONFIG.xml##" + PAGE));
		assertTrue(ShadowDialog.getLatestDialog() instanceof CircleProgressDialog);
		String url = awaitLoad(v, "/1/" + PAGE);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		File root = new File(url.substring("file://".length(), url.length() - ("/1/" + PAGE).length()));
		assertEquals("v1", read(new File(root, "1/" + PAGE)));
		assertEquals("1", read(new File(root, "version")));
		assertEquals("portal", read(new File(root, "name")));

		v.loadUrl(tva("/download/ZIP_CONFIG.xml#" + PAGE));
		assertEquals(url, shadowOf(v).getLastLoadedUrl());
		awaitUpdate(2);
		assertEquals(1, count("GET /download/p1.zip"));
		assertEquals("1", read(new File(root, "version")));

		serve("2", "v2");
		v.loadUrl(tva("/download/ZIP_CONFIG.xml#" + PAGE));
		assertEquals(url, shadowOf(v).getLastLoadedUrl());
		awaitLoad(v, "/2/" + PAGE);
		assertEquals("v2", read(new File(root, "2/" + PAGE)));
		awaitUpdate(4);
	}

	@Test
	public void failedDownloadsRunTheFailRunnablesAndShowTheMessage() throws Exception {
		WaePackage.setInitFailRunnable(mark("init"));
		WaePackage.setDownloadFailRunnable(mark("fail"));
		WaePackage.setDownloadFailRunnableFast(mark("fast"));
		WaeSettings.s().setTvaPathErrorUrl("file:///error.html");
		WaePackage.UPDATE_MAX_TRIES = 1;
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		WaeWebView v = Page.open(WindowActivity.class, "tva://127.0.0.1:" + closed.getLocalPort() + "/c.xml#index.html");
		awaitLoad(v, "file:///error.html");
		assertEquals("[fast, init]", ran.toString());
		assertEquals(WaePackage.downloadFailMsg3, ShadowToast.getTextOfLatestToast());

		ran.clear();
		serve("1", "v1");
		v.loadUrl(tva("/download/ZIP_CONFIG.xml#" + PAGE));
		awaitLoad(v, "/1/" + PAGE);
		server.files.clear();
		v.loadUrl("file:///blank.html");
		v.loadUrl(tva("/download/ZIP_CONFIG.xml##" + PAGE));
		awaitLoad(v, "/1/" + PAGE);
		assertEquals("[fail]", ran.toString());
		assertEquals(WaePackage.downloadFailMsg3, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void packagesInAssetsServeTheFirstRunAndAMissingConfig() throws Exception {
		File apk = File.createTempFile("assets", ".apk");
		apk.deleteOnExit();
		FileUtils.writeByteArrayToFile(apk, Zips.of(
				"assets/apps/shipped/ZIP_CONFIG.xml", Zips.config("3", "p.zip", "portal"),
				"assets/apps/shipped/p.zip", Zips.of(PAGE, "shipped"),
				"assets/apps/local.xml", Zips.config("4", "file:///android_asset/apps/p4.zip", "portal"),
				"assets/apps/p4.zip", Zips.of(PAGE, "local")));
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
		WaePackage.UPDATE_MAX_TRIES = 0;

		WaeWebView v = Page.open(WindowActivity.class, tva("/shipped/ZIP_CONFIG.xml#" + PAGE));
		String url = awaitLoad(v, "/3/" + PAGE);
		assertEquals("shipped", read(new File(url.substring("file://".length()))));
		assertTrue(server.requests.isEmpty());

		v.loadUrl(tva("/other/ZIP_CONFIG.xml|file:///android_asset/apps/local.xml#" + PAGE));
		url = awaitLoad(v, "/4/" + PAGE);
		assertEquals("local", read(new File(url.substring("file://".length()))));
		assertEquals(1, count("GET /other/ZIP_CONFIG.xml?nocache="));
	}

	@Test
	public void appPackageChecksForUpdatesAndUpdatesInTheBackground() throws Exception {
		serve("1", "v1");
		WaeWebView v = Page.open(WindowActivity.class, "file:///page.html");
		int id = Page.create(v, "WAE.AppPackage");
		String check = "wae[" + id + "].onCheckUpdate(";
		String pak = tva("/download/ZIP_CONFIG.xml#" + PAGE);
		Page.bridge(v)._callV(id, "checkUpdate", Page.args(pak));
		assertTrue(awaitCheck(v, check, 1).contains("[true]"));

		Page.bridge(v)._callV(id, "updataOnBG", Page.args(pak));
		long end = System.currentTimeMillis() + 10000;
		while (shadowOf(v).getReloadInvocations() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(1, shadowOf(v).getReloadInvocations());
		String path = new WaePackage(v.activity, server.url("/download/ZIP_CONFIG.xml"), null).getCurrentPath();
		assertEquals("v1", read(new File(path, PAGE)));

		Page.bridge(v)._callV(id, "checkUpdate", Page.args(pak));
		assertTrue(awaitCheck(v, check, 2).contains("[false]"));
		serve("2", "v2");
		Page.bridge(v)._callV(id, "checkUpdate", Page.args(pak));
		assertTrue(awaitCheck(v, check, 3).contains("[true]"));
	}

	/** The n-th answer of the page's AppPackage. */
	private static String awaitCheck(WaeWebView v, String part, int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		List<String> l;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			l = new ArrayList<String>();
			for (String s : Page.scripts(v)) {
				if (s.contains(part)) {
					l.add(s);
				}
			}
		} while (l.size() < n && System.currentTimeMillis() < end);
		assertEquals(n, l.size());
		return l.get(n - 1);
	}
}
