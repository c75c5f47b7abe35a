package com.talmefen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import net.fs.client.FSClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import testutil.FixedPort;
import testutil.LocalServer;
import testutil.Net;

/**
 * The TLS tunnel and the accelerated channel proxy, each run by its main() against 127.0.0.1:
 * upstream TLS on 8279 and the accelerator's destination on 8278, the ports the mains name.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyServerSimpleAccTest {
	LocalServer plain;

	@Before
	public void serve() throws Exception {
		plain = FixedPort.http(8278);
	}

	@After
	public void stop() {
		plain.stop();
	}

	@Test
	public void tunnelServerSslMainRelaysHttpToTls() throws Exception {
		LocalServer tls = FixedPort.https(8279).put("/cctv1s/playlist.m3u8", "SECURE");
		TunnelServerSSL.sslport_start = Net.freePort();
		int port = TunnelServerSSL.sslport_start;
		runMain(new Runnable() {
			public void run() {
				TunnelServerSSL.main(new String[] { "127.0.0.1" });
			}
		});
		Net.awaitPort(port);
		assertEquals("http://127.0.0.1:" + port + "/cctv1s/playlist.m3u8",
				TunnelServerSSL.getNoSSLURL("https://127.0.0.1:8279/cctv1s/playlist.m3u8"));
		assertEquals("SECURE", Net.get("http://127.0.0.1:" + port + "/cctv1s/playlist.m3u8"));
		// another port of the same host gets a tunnel of its own
		int otherPort = Net.freePort();
		LocalServer other = FixedPort.https(otherPort).put("/cctv1s/playlist.m3u8", "OTHER");
		assertEquals("OTHER", Net.get(TunnelServerSSL.getNoSSLURL("https://127.0.0.1:" + otherPort + "/cctv1s/playlist.m3u8")));
		other.stop();
		tls.stop();
	}

	@Test
	public void mainProxiesPlaylistUpstreamAndSegmentsThroughAccelerator() throws Exception {
		String playlist = "#EXTM3U\n#EXTINF:2,\ns1.ts\n#EXTINF:2,\ns2.ts\n#EXTINF:2,\ns3.ts\n";
		final ServerSocket tls = FixedPort.context().getServerSocketFactory().createServerSocket(8279, 50, InetAddress.getByName("127.0.0.1"));
		final Map<String, String> bodies = new HashMap<String, String>();
		bodies.put("/cctv1s/playlist.m3u8", playlist);
		bodies.put("/cctv1s/s3.ts", "TLS-s3");
		runInBackground(new Runnable() {
			public void run() {
				answerInOneWrite(tls, bodies);
			}
		});
		plain.put("/cctv1s/s1.ts", "ACC-s1").put("/cctv1s/s2.ts", "ACC-s2");
		FSClient.localport_start = Net.freePort();
		runMain(new Runnable() {
			public void run() {
				ProxyServerSimpleAcc.main(new String[] { "127.0.0.1" });
			}
		});
		Net.awaitPort(18278);
		String base = "http://127.0.0.1:18278/cctv1s/";
		assertEquals("ACC-s1", Net.get(base + "s1.ts"));
		assertEquals(playlist, Net.get(base + "playlist.m3u8"));
		assertEquals("ACC-s2", Net.get(base + "s2.ts"));
		assertEquals("TLS-s3", Net.get(base + "s3.ts"));
		tls.close();
	}

	/**
	 * A TLS upstream that sends each whole answer in one write: the proxy reads a playlist answer
	 * with a single read.
	 */
	static void answerInOneWrite(ServerSocket tls, Map<String, String> bodies) {
		while (true) {
			try {
				Socket s = tls.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String path = in.readLine().split(" ")[1];
				while (in.readLine().length() > 0) {
				}
				String body = bodies.get(path);
				String answer = body == null ? "HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n"
						: "HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body;
				s.getOutputStream().write(answer.getBytes());
				s.close();
			} catch (IOException e) {
				if (tls.isClosed()) {
					return;
				}
			}
		}
	}

	@Test
	public void requestsThatBrokeTheProxy() throws Exception {
		ProxyServerSimpleAcc proxy = new ProxyServerSimpleAcc("127.0.0.1", Net.freePort());
		proxy.start();
		LocalServer up = new LocalServer().put("/plainch/x.ts", "PLAIN-x");
		final ServerSocket silent = new ServerSocket(0);
		try {
			String url = proxy.setDstInfoByURL(up.url("/plainch/p.m3u8"));
			proxy.setDstInfoByURL("http://127.0.0.1:" + silent.getLocalPort() + "/silentch/p.m3u8");
			String base = url.substring(0, url.indexOf("/plainch/"));

			// a request line with one path segment is dropped, and the proxy still serves
			assertEquals(-1, send(proxy.port, "GET /x"));
			// a segment of a channel without accelerator goes upstream
			assertEquals("PLAIN-x", Net.get(base + "/plainch/x.ts"));
			// an upstream that answers a playlist with nothing closes the client
			runInBackground(new Runnable() {
				public void run() {
					try {
						silent.accept().close();
					} catch (IOException e) {
					}
				}
			});
			assertEquals(-1, send(proxy.port, "GET /silentch/p.m3u8 HTTP/1.0\r\n\r\n"));
		} finally {
			up.stop();
			silent.close();
		}
	}

	/** Sends a raw request; the first byte of the answer, or -1 when the proxy closes without one. */
	static int send(int port, String request) throws IOException {
		Socket s = new Socket("127.0.0.1", port);
		try {
			s.setSoTimeout(3000);
			s.getOutputStream().write(request.getBytes());
			return s.getInputStream().read();
		} finally {
			s.close();
		}
	}

	static Thread runInBackground(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
		return t;
	}

	/** Runs a main() on a daemon thread until it sleeps, its servers started. */
	static void runMain(Runnable main) throws InterruptedException {
		Thread t = runInBackground(main);
		long end = System.currentTimeMillis() + 5000;
		while (t.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		assertEquals(Thread.State.TIMED_WAITING, t.getState());
	}
}
