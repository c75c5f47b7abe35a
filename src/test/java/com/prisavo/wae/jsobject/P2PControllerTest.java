package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import net.fs.client.FSClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;

import testutil.LocalServer;
import testutil.Net;
import testutil.Page;

/** P2PController: the P2P engine (native stand-in), the accelerator client and the hidden-URL tunnel. */
@RunWith(RobolectricTestRunner.class)
public class P2PControllerTest {
	WaeWebView v;
	WaeJsObjectHelper h;
	int p;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
		p = Page.create(v, "P2PController");
	}

	@Test
	public void engineStartsOnConfiguredPortBuildsUrlsAndStops() throws Exception {
		assertFalse(h._callB(p, "isRunning", Page.args()));
		h._callV(p, "resetVodMode", Page.args());
		h._callV(p, "writeconfig", Page.args("[http]\nhttp_port=24555\n"));
		assertTrue(h._callB(p, "start", Page.args()));
		awaitRunning(true);
		Page.await(v, "wae[" + p + "].onSuccess(");
		assertEquals(24555, h._callI(p, "getHttpPort", Page.args()));
		String base = "http://127.0.0.1:24555";
		assertEquals(base + "/playlist/play.m3u8?m3u8end=%3f&url=http://127.0.0.1/a.m3u8",
				h._callS(p, "getPlayedUrl", Page.args("http://127.0.0.1/a.m3u8")));
		String signed = h._callS(p, "getPlayedUrl0", Page.args("http://127.0.0.1/live/{TID}/a.m3u8?tsum={TSUM}", "t1"));
		long day = System.currentTimeMillis() / 1000 / 86400;
		assertTrue(signed, signed.matches("http://127\\.0\\.0\\.1/live/t1/a\\.m3u8\\?tsum=[0-9a-f]{32}&ct=" + day));
		assertTrue(h._callS(p, "getPlayedUrl1", Page.args("http://127.0.0.1/a.m3u8", "t1"))
				.startsWith(base + "/playlist/play.m3u8?url=http://127.0.0.1/a.m3u8"));
		assertEquals(base + "/vttv/down.flv?url=http://127.0.0.1/a.flv",
				h._callS(p, "getVODUrl", Page.args("http://127.0.0.1/a.flv")));

		h._callV(p, "stop", Page.args());
		assertFalse(h._callB(p, "isRunning", Page.args()));
		h._callV(p, "keepstart", Page.args());
		awaitRunning(true);

		// an init that fails (no port in the configuration) keeps the engine stopped and its port
		h._callV(p, "stop", Page.args());
		h._callV(p, "writeconfig", Page.args("[cache]\ncache_flag=1\n"));
		assertTrue(h._callB(p, "start", Page.args()));
		Page.await(v, "wae[" + p + "].onError(");
		assertFalse(h._callB(p, "isRunning", Page.args()));
		assertEquals(24555, h._callI(p, "getHttpPort", Page.args()));
	}

	@Test
	public void accelUrlRelaysThroughClientAndResets() throws Exception {
		LocalServer server = new LocalServer().put("/acc_port.txt", " 9000 9001\n").put("/live/a.m3u8", "PLAYLIST");
		int start = FSClient.localport_start;
		FSClient.localport_start = Net.freePort();
		try {
			String url = h._callS(p, "getAccelUrl", Page.args(server.url("/live/a.m3u8?x=1")));
			int port = FSClient.getAccelPort("127.0.0.1");
			assertEquals("http://127.0.0.1:" + port + "/live/a.m3u8?x=1", url);
			assertEquals("PLAYLIST", Net.get(url));
			assertTrue(server.requests.contains("GET /acc_port.txt"));

			h._callV(p, "resetAccelUrl", Page.args(server.url("/live/a.m3u8")));
			assertEquals(-1, FSClient.getAccelPort("127.0.0.1"));
			try {
				Net.get(url);
				throw new AssertionError("client still listening after reset");
			} catch (IOException expected) {
			}
			String again = h._callS(p, "getAccelUrl", Page.args(server.url("/live/a.m3u8")));
			assertNotEquals(url, again);
			assertEquals("PLAYLIST", Net.get(again));
		} finally {
			FSClient.localport_start = start;
			server.stop();
		}
	}

	@Test
	public void hiddenUrlGoesThroughLocalTunnel() throws Exception {
		LocalServer server = new LocalServer().put("/v/a.m3u8", "HIDDEN");
		// a second host (127.0.0.2) that the accelerator serves, from the ports the program starts at
		LocalServer other = new LocalServer(HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0))
				.put("/acc_port.txt", "9000").put("/live/b.m3u8", "ACCEL");
		try {
			String url = h._callS(p, "getHiddenURL", Page.args(server.url("/v/a.m3u8?k=1")));
			assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/v/a\\.m3u8\\?k=1"));
			assertEquals("HIDDEN", Net.get(url));
			assertEquals("GET /v/a.m3u8?k=1", server.requests.get(0));

			String accel = h._callS(p, "getAccelUrl", Page.args("http://127.0.0.2:" + other.port() + "/live/b.m3u8"));
			assertNotEquals(new URL(url).getPort(), new URL(accel).getPort());
			assertEquals("ACCEL", Net.get(accel));
		} finally {
			server.stop();
			other.stop();
		}
	}

	void awaitRunning(boolean running) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (h._callB(p, "isRunning", Page.args()) != running && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(running, h._callB(p, "isRunning", Page.args()));
	}
}
