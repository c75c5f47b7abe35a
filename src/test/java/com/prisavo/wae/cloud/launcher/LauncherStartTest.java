package com.prisavo.wae.cloud.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/**
 * The start command (README, "Start"): serves the stand-in portal of stubs/portal on 127.0.0.1,
 * launches HomeActivity with HOME_URL pointing at it, waits for the portal page and prints what the
 * launcher shows. Alone: mvn -B -q test -Dtest=LauncherStartTest
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStartTest {
	static final String PAGE = "/portal/html/index.html";

	@Test
	public void start() throws Exception {
		File stub = new File("stubs/portal");
		LocalServer portal = new LocalServer();
		portal.put("/download/ZIP_CONFIG.xml", read(new File(stub, "download/ZIP_CONFIG.xml")));
		List<Object> entries = new ArrayList<Object>();
		for (File f : files(new File(stub, "portal"))) {
			entries.add(stub.toURI().relativize(f.toURI()).getPath());
			entries.add(read(f));
		}
		portal.put("/download/portal.zip", Zips.of(entries.toArray()));

		Intent intent = new Intent().putExtra("HOME_URL", "tva://127.0.0.1:" + portal.port() + "/");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
		WaeWebView view = home.mainWebView;
		long end = System.currentTimeMillis() + 20000;
		while (!String.valueOf(shadowOf(view).getLastLoadedUrl()).endsWith(PAGE) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		String url = shadowOf(view).getLastLoadedUrl();
		File version = new File(url.substring("file://".length(), url.length() - PAGE.length()));
		Object bridge = Page.bridge(view);

		System.out.println("Portal server:  " + portal.url("/"));
		System.out.println("Loaded URL:     " + url);
		System.out.println("Package files:  " + version);
		for (File f : files(version)) {
			System.out.println("  " + version.toURI().relativize(f.toURI()).getPath() + " (" + f.length() + " bytes)");
		}
		System.out.println("JS interface:   " + Page.BRIDGE + " = " + bridge);
		portal.stop();

		assertTrue(url, url.startsWith("file://") && url.endsWith("/1" + PAGE));
		assertEquals(new String(read(new File(stub, "portal/html/index.html")), "UTF-8"),
				new String(read(new File(version, PAGE)), "UTF-8"));
		assertTrue(bridge instanceof WaeJsObjectHelper);
		assertEquals(portal.url("/"), home.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).getString("mainhosturl", null));
	}

	static byte[] read(File f) throws Exception {
		return org.apache.commons.io.FileUtils.readFileToByteArray(f);
	}

	static Collection<File> files(File dir) {
		return org.apache.commons.io.FileUtils.listFiles(dir, null, true);
	}
}
