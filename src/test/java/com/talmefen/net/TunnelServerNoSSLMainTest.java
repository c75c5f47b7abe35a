package com.talmefen.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import testutil.FixedPort;
import testutil.LocalServer;
import testutil.Net;

/** TunnelServerNoSSL.main against 127.0.0.1: port 18278 relays to 8278, the ports it names. */
public class TunnelServerNoSSLMainTest {
	@Test
	public void mainRelaysLocalPortToDestination() throws Exception {
		LocalServer dst = FixedPort.http(8278).put("/live/a.m3u8", "PLAIN");
		try {
			ProxyServerSimpleAccTest.runMain(new Runnable() {
				public void run() {
					TunnelServerNoSSL.main(new String[] { "127.0.0.1" });
				}
			});
			assertEquals("PLAIN", Net.get("http://127.0.0.1:18278/live/a.m3u8"));
			assertEquals("GET /live/a.m3u8", dst.requests.get(0));
		} finally {
			dst.stop();
		}
	}
}
