package com.prisavo.wae.cloud.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.talmefen.service.notification.NotificationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import testutil.LocalServer;
import testutil.Page;
import testutil.Zips;

/**
 * The start command (README, "Start"): serves the stand-in portal of stubs/portal on 127.0.0.1,
 * launches HomeActivity with HOME_URL pointing at it and its notice source (message_url) at the
 * portal's notice.xml, waits for the portal page and prints what the launcher shows, then runs the
 * NotificationService it started and prints the notices shown. Alone: mvn -B -q test -Dtest=LauncherStartTest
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
		portal.put("/download/notice.xml", read(new File(stub, "download/notice.xml")));
		TvLauncherActivity.message_url = portal.url("/download/notice.xml");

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

		// the launcher started NotificationService with its notice source; the host runs it
		Intent started;
		do {
			started = shadowOf(home.getApplication()).getNextStartedService();
		} while (!NotificationService.class.getName().equals(started.getComponent().getClassName()));
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		String first = nextNotice(null);
		String second = nextNotice(first);
		System.out.println("Notices from:   " + started.getStringExtra("message_server"));
		System.out.println("  " + first);
		System.out.println("  " + second);
		portal.stop();

		assertTrue(url, url.startsWith("file://") && url.endsWith("/1" + PAGE));
		assertEquals(new String(read(new File(stub, "portal/html/index.html")), "UTF-8"),
				new String(read(new File(version, PAGE)), "UTF-8"));
		assertTrue(bridge instanceof WaeJsObjectHelper);
		assertEquals(portal.url("/"), home.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).getString("mainhosturl", null));
		assertTrue(portal.requests.contains("GET /download/notice.xml"));
		assertEquals("marquee: Welcome to the portal", first);
		assertEquals("simple: Maintenance - The portal is updated tonight.", second);
	}

	/** The next notice other than last that NotificationService shows, main-looper time running on. */
	static String nextNotice(String last) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			String text = notice();
			if (text != null && !text.equals(last)) {
				return text;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		return null;
	}

	static String notice() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		for (View w : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			TextView title = (TextView) w.findViewById(com.talmefen.service.notification.R.id.txt_title);
			if (title != null) {
				TextView content = (TextView) w.findViewById(com.talmefen.service.notification.R.id.txt_content);
				return "simple: " + title.getText() + " - " + content.getText();
			}
			TextView marquee = (TextView) w.findViewById(com.talmefen.service.notification.R.id.mytview);
			if (marquee != null) {
				return "marquee: " + marquee.getText().toString().trim();
			}
		}
		return null;
	}

	static byte[] read(File f) throws Exception {
		return org.apache.commons.io.FileUtils.readFileToByteArray(f);
	}

	static Collection<File> files(File dir) {
		return org.apache.commons.io.FileUtils.listFiles(dir, null, true);
	}
}
