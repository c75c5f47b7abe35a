package com.talmefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.IOException;

import testutil.FixedPort;
import testutil.LocalServer;
import testutil.Net;

/** ProxyServerSimple.main against 127.0.0.1: channels on port 18278 to 8278 (plain) and 8279 (TLS). */
public class ProxyServerSimpleMainTest {
	@Test
	public void mainPicksDestinationByChannel() throws Exception {
		LocalServer plain = FixedPort.http(8278).put("/cctv1hd/a.m3u8", "PLAIN");
		LocalServer tls = FixedPort.https(8279).put("/cctv1s/a.m3u8", "SECURE");
		try {
			ProxyServerSimpleAccTest.runMain(new Runnable() {
				public void run() {
					ProxyServerSimple.main(new String[] { "127.0.0.1" });
				}
			});
			assertEquals("PLAIN", Net.get("http://127.0.0.1:18278/cctv1hd/a.m3u8"));
			assertEquals("SECURE", Net.get("http://127.0.0.1:18278/cctv1s/a.m3u8"));
			try {
				Net.get("http://127.0.0.1:18278/other/a.m3u8");
				throw new AssertionError("unknown channel answered");
			} catch (IOException expected) {
			}
			assertTrue(plain.requests.size() == 1 && tls.requests.size() == 1);
		} finally {
			plain.stop();
			tls.stop();
		}
	}
}
