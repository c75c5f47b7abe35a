package com.prisavo.wae.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeWebView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/** The ZIP resource updaters (started as the program starts them) and the page image cache. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
	static File root;
	File html;
	LocalServer server;
	Context app;

	@Before
	public void start() throws Exception {
		if (root == null) {
			root = Files.createTempDirectory("wae").toFile();
			FileOperateUtil.setRootPath(root.getPath());
		}
		html = new File(root, "html");
		FileUtils.deleteDirectory(html);
		server = new LocalServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stop() {
		server.stop();
	}

	private String item(String name, int version) {
		return "<string name=\"" + name + "\" type=\"zip\" version=\"" + version + "\" url=\"" + server.url("/" + name + ".zip") + "\"/>";
	}

	private void write(String path, String content) throws Exception {
		FileUtils.writeStringToFile(new File(html, path), content, "UTF-8");
	}

	private SharedPreferences versions() {
		return app.getSharedPreferences("ZIP_UPDATE_SHAREDPREFERENCES_TAG", Context.MODE_PRIVATE);
	}

	private static String indexPage(Context c) {
		return c.getSharedPreferences("MAIN", Context.MODE_PRIVATE).getString("INDEX_PAGE", null);
	}

	/** Runs the service on intent and waits for it to stop itself; returns the new version folder or null. */
	private File run(Class<? extends Service> service, Intent intent) throws Exception {
		Service s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		long end = System.currentTimeMillis() + 10000;
		while (!shadowOf(s).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(shadowOf(s).isStoppedBySelf());
		for (String name : html.list()) {
			if (name.matches("\\d+") && !name.equals("100")) {
				return new File(html, name);
			}
		}
		return null;
	}

	private static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, "UTF-8");
	}

	@Test
	public void menuThreeTimesUpdatesChangedItemsAndCopiesTheOthers() throws Exception {
		write("100/index/index.html", "old");
		write("100/img/a.png", "img");
		write("index.zip", "left from an interrupted run");
		versions().edit().putInt("index", 1).putInt("img", 1).commit();
		server.put("/zip.xml", "<c>" + item("index", 2) + item("img", 1) + "</c>").put("/index.zip", Zips.of("index.html", "new"));

		WaeActivity a = Page.open(WindowActivity.class, "file:///page.html").activity;
		String config = "<resources><string name=\"ZIP_URL_CONFIG\">" + server.url("/zip.xml") + "</string></resources>";
		a.initConfig(new ByteArrayInputStream(config.getBytes("UTF-8")));
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		for (int i = 0; i < 3; i++) {
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		}
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(WaeHtmlResDownloadService.class.getName(), started.getComponent().getClassName());

		File dir = run(WaeHtmlResDownloadService.class, started);
		assertNotNull(dir);
		assertEquals("new", read(new File(dir, "index/index.html")));
		assertEquals("img", read(new File(dir, "img/a.png")));
		assertEquals(2, versions().getInt("index", -1));
		assertEquals(dir.getPath() + "/index/", indexPage(a));
		assertTrue(new File(html, "100/index/index.html").exists());
		assertFalse(new File(html, "index.zip").exists());
	}

	@Test
	public void nativeUpdaterKeepsNothingOfAFailedUpdate() throws Exception {
		write("100/a/a.txt", "old a");
		write("100/b/b.txt", "old b");
		new File(html, "tmp").mkdirs();
		versions().edit().putInt("a", 0).putInt("b", 0).commit();
		server.put("/native.xml", "<c>" + item("a", 1) + item("b", 1) + "</c>").put("/a.zip", Zips.of("a.txt", "new a"));
		Intent intent = new Intent(app, WaeNativeResDownloadService.class).setData(Uri.parse(server.url("/native.xml")));
		assertNotNull(app.getPackageManager().resolveService(intent, 0));

		assertNull(run(WaeNativeResDownloadService.class, intent));
		assertEquals(0, versions().getInt("a", -1));
		assertNull(indexPage(app));

		server.put("/b.zip", Zips.of("b.txt", "new b"));
		File dir = run(WaeNativeResDownloadService.class, intent);
		assertEquals("new a", read(new File(dir, "a/a.txt")));
		assertEquals("new b", read(new File(dir, "b/b.txt")));
		assertEquals(1, versions().getInt("b", -1));
		assertEquals(dir.getPath() + "/a/", indexPage(app));
	}

	@Test
	public void pageImagesAreDownloadedOnceThenAnsweredFromTheCache() throws Exception {
		byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		server.put("/img/Logo.PNG", png);
		WaeWebView v = Page.open(WindowActivity.class, "file:///page.html");
		WebViewClient client = shadowOf(v).getWebViewClient();
		String url = server.url("/img/Logo.PNG");
		for (int i = 0; i < 2; i++) {
			WebResourceResponse r = client.shouldInterceptRequest(v, url);
			assertEquals("image/png", r.getMimeType());
			assertArrayEquals(png, IOUtils.toByteArray(r.getData()));
		}
		assertEquals(Arrays.asList("GET /img/Logo.PNG"), server.requests);
		Collection<File> cached = FileUtils.listFiles(new File(v.getContext().getCacheDir(), "waeimage"), null, true);
		assertEquals(1, cached.size());
		assertTrue(cached.iterator().next().getName().endsWith(".png"));
	}
}
