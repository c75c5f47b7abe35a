package com.prisavo.tools.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.prisavo.market.utils.UrlTool;
import com.prisavo.tools.file.FileOperateUtil;
import com.talmefen.utils.NetTool;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import testutil.LocalServer;

/** The network helpers without a JS face, against peers on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetHelpersTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();

	private static String read(File f) throws Exception {
		return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
	}

	@Test
	public void httpHelpersFetchTextAndPictures() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("src/main/assets/common_module/drawable/play_bg_n.png"));
		LocalServer server = new LocalServer().put("/a.txt", "hello").put("/p.png", png);
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/a.txt";
		closed.close();
		String a = server.url("/a.txt");
		String p = server.url("/p.png");
		try {
			assertEquals("hello", HttpUtil.get(a));
			assertEquals("", HttpUtil.get(server.url("/none")));
			assertEquals("", HttpUtil.get(dead));

			int width = ByteBuffer.wrap(png, 16, 4).getInt();
			int height = ByteBuffer.wrap(png, 20, 4).getInt();
			assertEquals("hello", UrlTool.getStringFromUrl(a));
			Bitmap bitmap = UrlTool.getBitmapFromWeb(p);
			assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
			assertNull(UrlTool.getStringFromUrl(dead));
			assertNull(UrlTool.getStringFromUrl(server.url("/none")));
			assertNull(NetTool.getStringFromUrl(server.url("/none")));
			assertEquals("hello", NetTool.getStringFromUrl(a));
			bitmap = NetTool.getBitmapFromWeb(p);
			assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
			assertNull(NetTool.getBitmapFromWeb(dead));
		} finally {
			server.stop();
		}
	}

	@Test
	public void downloadCopiesFromEachSourceAndKeepsFilesItMayNotOverwrite() throws Exception {
		LocalServer server = new LocalServer().put("/a.txt", "hello").put("/b.txt", "bee");
		File dir = new File(tmp.getRoot(), "dl");
		try {
			assertTrue(DownloadeUtil.download(app, server.url("/a.txt"), dir.getPath(), "a.txt", true));
			assertEquals("hello", read(new File(dir, "a.txt")));
			assertFalse(DownloadeUtil.download(app, server.url("/b.txt"), dir.getPath(), "a.txt", false));
			assertEquals("hello", read(new File(dir, "a.txt")));
			assertTrue(DownloadeUtil.download(app, server.url("/b.txt"), dir.getPath(), "a.txt", true));
			assertEquals("bee", read(new File(dir, "a.txt")));
		} finally {
			server.stop();
		}
		assertTrue(DownloadeUtil.download(app, "file://" + new File(dir, "a.txt").getPath(), dir.getPath(), "c.txt", true));
		assertEquals("bee", read(new File(dir, "c.txt")));
		assertTrue(DownloadeUtil.download(app, "file:///android_asset/config.xml", dir.getPath(), "config.xml", true));
		assertEquals(read(new File("src/main/assets/config.xml")), read(new File(dir, "config.xml")));
	}

	@Test
	public void ntpUtilTakesTheTimeFromAServerOfItsList() throws Exception {
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final long time = 1577836800500L; // 2020-01-01 00:00:00.500 UTC
		final List<byte[]> asked = new CopyOnWriteArrayList<byte[]>();
		Thread answers = new Thread() {
			@Override
			public void run() {
				try {
					for (int n = 0; n < 2; n++) {
						DatagramPacket p = new DatagramPacket(new byte[100], 100);
						peer.receive(p);
						byte[] request = new byte[p.getLength()];
						System.arraycopy(p.getData(), 0, request, 0, request.length);
						asked.add(request);
						ByteBuffer reply = ByteBuffer.allocate(48);
						reply.put(0, (byte) 0x1c); // version 3, mode 4 (server)
						reply.putInt(40, (int) (time / 1000 + 2208988800L));
						reply.putInt(44, (int) (((time % 1000) << 32) / 1000));
						peer.send(new DatagramPacket(reply.array(), 48, p.getSocketAddress()));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		answers.start();
		String[] servers = NtpUtil.ntpServers;
		int port = NtpUtil.ntpPort;
		TimeZone zone = TimeZone.getDefault();
		NtpUtil.ntpServers = new String[] { "127.0.0.1" };
		NtpUtil.ntpPort = peer.getLocalPort();
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			assertEquals(time, NtpUtil.getNtpTimeOfZone0());
			assertEquals(time + 8 * 3600 * 1000L, NtpUtil.getNtpTimeOfCurZone());
			assertEquals(48, asked.get(0).length);
			assertEquals(0x1b, asked.get(0)[0]);
		} finally {
			NtpUtil.ntpServers = servers;
			NtpUtil.ntpPort = port;
			TimeZone.setDefault(zone);
			peer.close();
		}
	}

	@Test
	public void macGetterRunsTheNativeHelperOrReadsWifi() throws Exception {
		// FileOperateUtil keeps its root paths in statics: start afresh under a temporary root
		for (String name : new String[] { "myUtil", "rootNativePath" }) {
			Field f = FileOperateUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		// the root the program extracts the assets of its package (target/resources.ap_) to, as
		// /data/data/<pkg>/app_<pkg>/assets is on a device
		File root = new File(app.getDir(app.getPackageName(), Context.MODE_PRIVATE), "assets");
		FileOperateUtil.setRootPath(root.getPath());
		String mac = MacGetterUtil.getMacInSocket(app);
		File helper = new File(root, "native/getmac");
		assertEquals(FileUtils.readFileToString(new File("stubs/assets/native/getmac"), "UTF-8"),
				FileUtils.readFileToString(helper, "UTF-8"));
		String printed = IOUtils.toString(new ProcessBuilder(helper.getPath()).start().getInputStream(),
				StandardCharsets.UTF_8);
		assertEquals(printed, mac);

		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("00:11:22:33:44:55");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		assertEquals("00:11:22:33:44:55", MacGetterUtil.getWifiMac(app));
	}
}
