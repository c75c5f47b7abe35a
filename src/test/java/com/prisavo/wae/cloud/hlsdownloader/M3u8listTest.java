package com.prisavo.wae.cloud.hlsdownloader;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class M3u8listTest {

	@Test
	public void parsesPlaylistFromServer() throws Exception {
		String playlist = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:7\n"
				+ "#EXTINF:9.5,\nseg7.ts\n#EXTINF:10.0,\nseg8.ts\n";
		LocalServer server = new LocalServer().put("/live.m3u8", playlist);
		try {
			M3u8list list = M3u8list.get(server.url("/live.m3u8"));
			assertEquals(7, list.seq);
			assertEquals(2, list.list.size());
			assertEquals(8, list.list.get(1).seq);
			assertEquals("seg8.ts", list.list.get(1).url);
			assertEquals(playlist.replace("#EXTM3U\n", "#EXTM3U\n#EXT-X-VERSION:3\n"), list.toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void appendToEmptyListTakesNewSegments() throws Exception {
		LocalServer server = new LocalServer().put("/empty.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:4\n")
				.put("/live.m3u8", "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:4\n#EXTINF:2.0,\ns4.ts\n#EXTINF:2.0,\ns5.ts\n");
		try {
			M3u8list list = M3u8list.get(server.url("/empty.m3u8"));
			list.append(M3u8list.get(server.url("/live.m3u8")));
			assertEquals(2, list.list.size());
			assertEquals(5, list.list.get(1).seq);
		} finally {
			server.stop();
		}
	}
}
