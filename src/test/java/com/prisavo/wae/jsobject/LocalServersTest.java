package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;

import testutil.LocalServer;
import testutil.Net;
import testutil.Page;

/** HttpServer and HttpTsServer, the page's local servers over MiniHttpServer. */
@RunWith(RobolectricTestRunner.class)
public class LocalServersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void httpServerServesRootFilesAndScriptRequests() throws Exception {
		WaeWebView v = Page.open(WindowActivity.class, "file:///a.html");
		WaeJsObjectHelper h = Page.bridge(v);
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "index.html"), "<p>hi</p>", "UTF-8");
		int s = Page.create(v, "HttpServer");
		h._callV(s, "setRoot", Page.args(tmp.getRoot()));
		int port = Net.freePort();
		assertTrue(h._callB(s, "startServer", Page.args(port)));
		Net.awaitPort(port);
		assertEquals("<p>hi</p>", Net.get("http://127.0.0.1:" + port + "/index.html"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/index.html").openConnection();
		assertEquals("text/html", c.getContentType());
		c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/none.html").openConnection();
		assertEquals(404, c.getResponseCode());

		h._callV(s, "setScriptPrefix", Page.args("/cgi/"));
		h._callV(s, "setContentMap", Page.args("/cgi/a", "h\u00e9llo"));
		assertEquals("h\u00e9llo", Net.get("http://127.0.0.1:" + port + "/cgi/a"));
		assertTrue(Page.await(v, "wae[" + s + "].onRequest(").contains("%2Fcgi%2Fa"));
	}

	@Test
	public void httpTsServerRelaysLivePlaylistAsOneStream() throws Exception {
		WaeWebView v = Page.open(WindowActivity.class, "file:///a.html");
		WaeJsObjectHelper h = Page.bridge(v);
		LocalServer live = new LocalServer().put("/live.m3u8", playlist(0, "a", "b", "c"));
		for (String n : new String[] { "a", "b", "c", "d" }) {
			live.put("/" + n + ".ts", n.toUpperCase() + n.toUpperCase());
		}
		int t = Page.create(v, "HttpTsServer");
		int port = Net.freePort();
		assertTrue(h._callB(t, "start", Page.args(port)));
		Net.awaitPort(port);
		String url = h._callS(t, "getLocalUrl", Page.args(live.url("/live.m3u8")));
		assertTrue(url.startsWith("http://127.0.0.1:" + port + "/hls2ts/t.ts?url="));
		Socket sock = new Socket("127.0.0.1", port);
		try {
			sock.setSoTimeout(8000);
			sock.getOutputStream().write(("GET " + url.substring(url.indexOf("/hls2ts")) + " HTTP/1.0\r\n\r\n").getBytes());
			InputStream in = sock.getInputStream();
			readUntil(in, "AABBCC");
			live.put("/live.m3u8", playlist(1, "b", "c", "d"));
			readUntil(in, "DD");
		} finally {
			sock.close();
			live.stop();
		}
	}

	static String playlist(int seq, String... names) {
		String s = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:" + seq + "\n";
		for (String n : names) {
			s += "#EXTINF:2.0,\n" + n + ".ts\n";
		}
		return s;
	}

	static void readUntil(InputStream in, String part) throws Exception {
		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[1024];
		while (got.indexOf(part) < 0) {
			int n = in.read(buf);
			assertTrue("stream ended before " + part + " in " + got, n > 0);
			got.append(new String(buf, 0, n, "ISO-8859-1"));
		}
	}
}
