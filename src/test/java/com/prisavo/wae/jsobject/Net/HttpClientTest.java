package com.prisavo.wae.jsobject.Net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.LocalServer;
import testutil.Page;

/** Net.HttpClient driven by a page against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	WaeWebView v;
	WaeJsObjectHelper h;
	int id;

	@Before
	public void open() throws Exception {
		server = new LocalServer().put("/a.txt", "hello");
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
		id = Page.create(v, "Net.HttpClient");
		assertTrue(h._callB(id, "setCacheRootPath", Page.args(tmp.newFolder("root").getPath())));
	}

	@After
	public void stop() {
		server.stop();
	}

	/** Start of the script that sends event type with exactly these arguments. */
	static String event(int id, String type, Object... args) {
		return "wae[" + id + "].on" + type + "( { arguments : " + MessageManager.toJson(args) + ", type";
	}

	/** Start of the script that sends event type with these first arguments and more. */
	static String begins(int id, String type, Object... args) {
		String json = MessageManager.toJson(args);
		return "wae[" + id + "].on" + type + "( { arguments : " + json.substring(0, json.length() - 1) + ",";
	}

	static int count(WaeWebView v, String part) {
		int n = 0;
		for (String s : Page.scripts(v)) {
			if (s.contains(part)) {
				n++;
			}
		}
		return n;
	}

	static String deadUrl() throws IOException {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.close();
		return "http://127.0.0.1:" + s.getLocalPort() + "/x";
	}

	@Test
	public void getsAndPostsAsThePageAsks() throws Exception {
		String a = server.url("/a.txt");
		String missing = server.url("/none");
		String dead = deadUrl();
		h._callV(id, "start", Page.args(a));
		Page.await(v, event(id, "Complete", a, 200, "hello"));
		h._callV(id, "getWithAsync", Page.args(missing));
		Page.await(v, event(id, "Error", missing, 404, "ResponseCode Error"));
		// the failure's detail is the fourth argument, not a nested array
		h._callV(id, "start", Page.args(dead));
		String js = Page.await(v, begins(id, "Error", dead, -1, "Connection Failed"));
		assertFalse(js, js.contains("null"));

		assertEquals("hello", h._callS(id, "getWithSync", Page.args(a)));
		assertFalse(h._callB(id, "isError", Page.args()));
		assertEquals("", h._callS(id, "getWithSync", Page.args(missing)));
		assertTrue(h._callB(id, "isError", Page.args()));
		assertEquals("hello", h._callS(id, "get", Page.args(a)));
		JSONObject headers = new JSONObject(h._callS(id, "getResponseHeaders", Page.args(a)));
		assertEquals("5", headers.getString("Content-length"));

		assertEquals("hello", h._callS(id, "sendPostSync", Page.args(a, "text/plain", "x=1")));
		assertEquals("x=1", server.bodies.get(server.bodies.size() - 1));
		String post = server.url("/a.txt?post");
		h._callV(id, "sendPostAsync", Page.args(post, "y=2"));
		Page.await(v, event(id, "Complete", post, 200, "hello"));
		assertEquals("y=2", server.bodies.get(server.bodies.size() - 1));
		// a failed POST is reported once
		int before = count(v, begins(id, "Error", dead, -1));
		h._callV(id, "sendPostAsync", Page.args(dead, "z"));
		for (int i = 0; i < 250 && count(v, begins(id, "Error", dead, -1)) == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before + 1, count(v, begins(id, "Error", dead, -1)));
	}

	@Test
	public void cacheServesStoredPagesAndRefreshesThem() throws Exception {
		String a = server.url("/a.txt");
		h._callV(id, "startAndSaveCache", Page.args(a));
		Page.await(v, event(id, "Complete", a, 200, "hello"));
		server.put("/a.txt", "hello 2");
		// a hit answers from the cache and refreshes it in the background
		assertEquals("hello", h._callS(id, "getWithSyncByCache", Page.args(a)));
		awaitCache(a, "hello 2");
		h._callV(id, "getWithAsync2", Page.args(a));
		Page.await(v, event(id, "Complete", a, 0, "hello 2"));

		// a miss asks the server and fills the cache
		String b = server.url("/b.txt");
		server.put("/b.txt", "bee");
		assertEquals("", h._callS(id, "getCacheData", Page.args(b)));
		assertEquals("bee", h._callS(id, "getWithSyncByCache", Page.args(b)));
		assertEquals("bee", h._callS(id, "getCacheData", Page.args(b)));
		String c = server.url("/c.txt");
		server.put("/c.txt", "sea");
		h._callV(id, "preloadCache", Page.args(c));
		awaitCache(c, "sea");
		File cache = new File(tmp.getRoot(), "root/hccache");
		assertEquals(3, FileUtils.listFiles(cache, null, true).size());
	}

	private void awaitCache(String url, String text) throws InterruptedException {
		for (int i = 0; i < 250 && !text.equals(h._callS(id, "getCacheData", Page.args(url))); i++) {
			Thread.sleep(20);
		}
		assertEquals(text, h._callS(id, "getCacheData", Page.args(url)));
	}

	@Test
	public void checksFollowRedirectsDownloadsAndReadsFiles() throws Exception {
		server.server.createContext("/old", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().add("Location", "a.txt");
				ex.sendResponseHeaders(302, -1);
				ex.close();
			}
		});
		String a = server.url("/a.txt");
		String old = server.url("/old");
		String missing = server.url("/none");
		h._callV(id, "check", Page.args(old, 2));
		Page.await(v, event(id, "CheckOK", old, a));
		assertTrue(server.requests.contains("HEAD /a.txt"));
		h._callV(id, "check", Page.args(missing, 2));
		Page.await(v, event(id, "CheckError", missing, "Code: 404"));

		File target = new File(tmp.getRoot(), "d/x.txt");
		h._callV(id, "downloadTo", Page.args(a, target.getPath()));
		Page.await(v, event(id, "Success", a, 0, target.getPath()));
		assertEquals("hello", FileUtils.readFileToString(target, StandardCharsets.UTF_8));
		h._callV(id, "downloadTo", Page.args(missing, target.getPath()));
		Page.await(v, event(id, "Failure", missing, 404, target.getPath()));
		assertFalse(target.exists());

		File f = tmp.newFile("f.txt");
		FileUtils.writeStringToFile(f, "file text", StandardCharsets.UTF_8);
		assertEquals("file text", h._callS(id, "getWithSync", Page.args("file://" + f.getPath())));
		String asset = "file:///android_asset/config.xml";
		h._callV(id, "start", Page.args(asset));
		String config = FileUtils.readFileToString(new File("src/main/assets/config.xml"), StandardCharsets.UTF_8);
		Page.await(v, event(id, "Complete", asset, 200, config));
	}
}
