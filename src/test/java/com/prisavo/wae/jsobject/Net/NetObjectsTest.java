package com.prisavo.wae.jsobject.Net;

import static com.prisavo.wae.jsobject.Net.HttpClientTest.count;
import static com.prisavo.wae.jsobject.Net.HttpClientTest.event;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.prisavo.tools.MD5Util;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import testutil.LocalServer;
import testutil.Page;

/** The Net.* objects other than HttpClient, driven by a page against peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetObjectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() throws Exception {
		server = new LocalServer();
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
	}

	@After
	public void stop() {
		server.stop();
	}

	private void context(String path, final int delayMs, final int code) {
		server.server.createContext(path, new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
				}
				ex.sendResponseHeaders(code, -1);
				ex.close();
			}
		});
	}

	@Test
	public void hlsChooserAnnouncesTheFirstPlaylistAndReportsABadSet() throws Exception {
		server.put("/a.m3u8", "#EXTM3U\n#EXTINF:10,\ns1.ts\n");
		context("/late", 300, 404);
		String good = server.url("/a.m3u8");
		int c = Page.create(v, "Net.HLSChooser");
		h._callV(c, "add", Page.args(server.url("/late")));
		h._callV(c, "add", Page.args(good));
		h._callV(c, "choose", Page.args());
		String js = Page.await(v, "wae[" + c + "].onResponse(");
		assertTrue(js, js.contains(HttpClientTest.begins(c, "Response", good, 1)));
		// the bad reply that comes after the win is no error
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(v, "wae[" + c + "].onError("));

		// ten slow bad URLs, all fetched at once: every reply is bad
		h._callV(c, "clear", Page.args());
		for (int i = 0; i < 10; i++) {
			h._callV(c, "add", Page.args(server.url("/late?" + i)));
		}
		h._callV(c, "choose", Page.args());
		Page.await(v, event(c, "Error", "Over"));
	}

	@Test
	public void downloaderSavesDecryptsAndReportsProgress() throws Exception {
		final CountDownLatch rest = new CountDownLatch(1);
		server.server.createContext("/half", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.sendResponseHeaders(200, 1000);
				OutputStream os = ex.getResponseBody();
				os.write(new byte[500]);
				os.flush();
				try {
					rest.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				os.write(new byte[500]);
				os.close();
			}
		});
		int d = Page.create(v, "Net.Downloader");
		String half = server.url("/half");
		File plain = new File(tmp.getRoot(), "half.bin");
		h._callV(d, "downloadTo", Page.args(half, plain.getPath()));
		double rate = -1;
		for (int i = 0; i < 250 && rate < 0.5; i++) {
			Thread.sleep(20);
			rate = Double.parseDouble(h._callS(d, "getDownloadRate", Page.args(half)));
		}
		assertEquals(0.5, rate, 0);
		assertTrue(Double.parseDouble(h._callS(d, "getDownloadSpeed", Page.args(half))) > 0);
		rest.countDown();
		Page.await(v, event(d, "Success", half, plain.getPath()));
		assertEquals(1000, plain.length());

		// a file name without a suffix in the shared folder of the external storage
		File shared = new File(Environment.getExternalStorageDirectory(), "TALMEFEN/sharedDownload");
		shared.mkdirs();
		String bare = server.url("/v");
		server.put("/v", "vee");
		String saved = h._callS(d, "downloadToSharedInnerFlash", Page.args(bare));
		assertEquals(shared.getPath() + "/" + MD5Util.getMD5Str(bare), saved);
		Page.await(v, event(d, "Success", bare, saved));

		// with a key the bytes are XORed with MD5(key) on the way in; descryptCopy undoes it
		byte[] data = new byte[300 * 1024];
		new Random(1).nextBytes(data);
		server.put("/f.bin", data);
		String url = server.url("/f.bin");
		File enc = new File(tmp.getRoot(), "f.enc");
		File dec = new File(tmp.getRoot(), "f.dec");
		h._callV(d, "setKey", Page.args("secret"));
		h._callV(d, "downloadTo", Page.args(url, enc.getPath()));
		Page.await(v, event(d, "Success", url, enc.getPath()));
		byte[] key = MessageDigest.getInstance("MD5").digest("secret".getBytes(StandardCharsets.UTF_8));
		byte[] expected = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			expected[i] = (byte) (data[i] ^ key[i % key.length]);
		}
		assertArrayEquals(expected, Files.readAllBytes(enc.toPath()));
		h._callV(d, "descryptCopy", Page.args(enc.getPath(), dec.getPath()));
		assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
	}

	@Test
	public void httpMonitorAlarmRunsTheServiceWhichAlertsOnNews() throws Exception {
		server.put("/j.json", "{\"d\":{\"items\":[{\"t\":\"x\",\"msg\":\"hi\"},{\"t\":\"y\",\"msg\":\"other\"}]}}");
		int m = Page.create(v, "Net.HttpMonitor");
		h._callV(m, "setMonitorUrl", Page.args(server.url("/j.json")));
		h._callV(m, "setJSONFilter", Page.args("items", "t", "X"));
		h._callV(m, "setJSONAlert", Page.args("msg"));
		h._callV(m, "setInterval", Page.args(60));
		h._callV(m, "start", Page.args());
		AlarmManager am = (AlarmManager) v.activity.getSystemService(android.content.Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		assertEquals(60000, alarm.interval);
		Intent run = shadowOf(alarm.operation).getSavedIntent();
		assertNotNull(v.activity.getPackageManager().resolveService(run, 0));

		HttpMonitor.HttpMonitorService service = Robolectric.buildService(HttpMonitor.HttpMonitorService.class, run)
				.create().get();
		service.onStartCommand(run, 0, 1);
		for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("hi", ((TextView) shadowOf(dialog).getView()).getText().toString().trim());
		assertTrue(h._callB(m, "hasNew", Page.args()));
		h._callV(m, "clearNew", Page.args());

		// the same list again is no news; without a filter any changed reply is
		service.onStartCommand(run, 0, 2);
		awaitMonitorTasks();
		assertFalse(h._callB(m, "hasNew", Page.args()));
		HttpMonitor.HttpMonitorService.jsonList = null;
		HttpMonitor.HttpMonitorService.jsonAlertName = null;
		server.put("/j.json", "changed");
		service.onStartCommand(run, 0, 3);
		awaitMonitorTasks();
		assertTrue(h._callB(m, "hasNew", Page.args()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(3, server.requests.size());
	}

	/** The monitor's checks run one after another on AsyncTask's serial executor: wait for them. */
	private static void awaitMonitorTasks() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void networkManagerReportsStateAndChanges() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) v.activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		WifiManager wm = (WifiManager) v.activity.getSystemService(android.content.Context.WIFI_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf(wm).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0500A8C0;
		dhcp.gateway = 0x0100A8C0;
		dhcp.netmask = 0x00FFFFFF;
		shadowOf(wm).setDhcpInfo(dhcp);

		int n = Page.create(v, "Net.NetworkManager");
		String status = h._callS(n, "getNetStatus", Page.args());
		assertTrue(status, status.contains(", state: CONNECTED/CONNECTED, reason: unspecified, extra: none,"));
		String wifi = h._callS(n, "getNetInfo", Page.args());
		assertTrue(wifi, wifi.contains("SSID: \"home\", ") && wifi.contains("MAC: \"00:11:22:33:44:55\""));
		String dhcpInfo = h._callS(n, "getNetDhcoInfo", Page.args());
		assertTrue(dhcpInfo, dhcpInfo.startsWith("{IPADDR:192.168.0.5,GATEWAY:192.168.0.1,NETMASK:255.255.255.0,"));

		NetworkInfo eth = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(eth).setExtraInfo("wired");
		Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, eth);
		v.activity.sendBroadcast(change);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, count(v, "wae[" + n + "].onNetChanged("));
		h._callV(n, "setNetListener", Page.args(true));
		v.activity.sendBroadcast(change);
		String js = Page.await(v, "wae[" + n + "].onNetChanged(");
		assertTrue(js, js.contains("%2C%20extra%3A%20wired%2C"));

		// wired: eth0 from ifconfig, the MAC from the getmac helper or else from Wi-Fi
		shadowOf(cm).setActiveNetworkInfo(eth);
		String lan = h._callS(n, "getNetInfo", Page.args());
		assertTrue(lan, lan.startsWith("{IPADDR: ") && lan.contains("MAC: m001122334455, "));
	}

	@Test
	public void udpNetSpeedBrowserAndTcpWorkForThePage() throws Exception {
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		peer.setSoTimeout(5000);
		int port = peer.getLocalPort();
		int u = Page.create(v, "Net.Udp");
		try {
			assertTrue(h._callB(u, "init", Page.args(0)));
			assertTrue(h._callB(u, "doRecv", Page.args()));
			assertFalse(h._callB(u, "doRecv", Page.args()));
			assertTrue(h._callB(u, "send", Page.args("127.0.0.1", port, "hello")));
			DatagramPacket p = receive(peer);
			assertEquals("hello", text(p));
			peer.send(new DatagramPacket("echo".getBytes(), 4, p.getSocketAddress()));
			Page.await(v, event(u, "recv", "echo"));
			assertTrue(h._callB(u, "broadcast", Page.args("127.0.0.1", port, "all")));
			assertEquals("all", text(receive(peer)));
			assertTrue(h._callB(u, "setBroadcastTimer", Page.args(100, "127.0.0.1", port, "tick")));
			assertEquals("tick", text(receive(peer)));
			assertEquals("tick", text(receive(peer)));
			h._callV(u, "cancelBroadcastTimer", Page.args());
			peer.setSoTimeout(300);
			try {
				receive(peer);
				receive(peer);
				throw new AssertionError("the timer still sends");
			} catch (SocketTimeoutException expected) {
			}
			assertTrue(h._callB(u, "close", Page.args()));
			assertFalse(h._callB(u, "send", Page.args("127.0.0.1", port, "late")));
		} finally {
			peer.close();
			h._callB(u, "close", Page.args());
		}

		int s = Page.create(v, "Net.NetSpeed");
		h._callV(s, "setTotalMode", Page.args(true));
		ShadowTrafficStats.setTotalRxBytes(1000);
		h._callV(s, "resetSpeed", Page.args());
		ShadowTrafficStats.setTotalRxBytes(3000);
		Thread.sleep(1000);
		float down = h._callF(s, "getDownloadSpeed", Page.args());
		assertTrue("bytes/ms " + down, down > 1.5f && down <= 2f);

		int b = Page.create(v, "Net.Browser");
		h._callV(b, "clearCache", Page.args());
		assertTrue(shadowOf(v).wasClearCacheCalled());
		h._callV(b, "setUserAgent", Page.args("TV/1 (x)"));
		assertEquals("TV/1 (x)", h._callS(b, "userAgent", Page.args()));
		assertTrue(Page.create(v, "Net.Tcp") >= 0);
	}

	private static DatagramPacket receive(DatagramSocket peer) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		peer.receive(p);
		return p;
	}

	private static String text(DatagramPacket p) {
		return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
	}
}
