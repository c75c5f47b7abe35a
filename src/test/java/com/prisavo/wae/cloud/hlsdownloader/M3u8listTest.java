package com.prisavo.wae.cloud.hlsdownloader;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class M3u8listTest {

	@Test
	public void parsesPlaylistFromServer() throws Exception {
		final byte[] body = ("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:9.5,\nseg7.ts\n#EXTINF:10.0,\nseg8.ts\n").getBytes("UTF-8");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/live.m3u8", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws java.io.IOException {
				ex.sendResponseHeaders(200, body.length);
				OutputStream os = ex.getResponseBody();
				os.write(body);
				os.close();
			}
		});
		server.start();
		try {
			M3u8list list = M3u8list.get("http://127.0.0.1:" + server.getAddress().getPort() + "/live.m3u8");
			assertEquals(7, list.seq);
			assertEquals(2, list.list.size());
			assertEquals(8, list.list.get(1).seq);
			assertEquals("seg8.ts", list.list.get(1).url);
			assertEquals("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n"
					+ "#EXTINF:9.5,\nseg7.ts\n#EXTINF:10.0,\nseg8.ts\n", list.toString());
		} finally {
			server.stop(0);
		}
	}
}
