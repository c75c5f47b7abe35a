package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.tools.file.ZipChilkatsoftUtil;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testutil.LocalServer;
import testutil.Net;
import testutil.Page;

/** Licence and trial checks (they refuse), and the crypt objects through the page bridge. */
@RunWith(RobolectricTestRunner.class)
public class ActivatorCryptTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	WaeWebView v;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
	}

	@Test
	public void activatorRefusesWithoutLicenceAndStoresServers() throws Exception {
		DeviceIDUtil.external_device_id = "x00aabbccddee";
		LocalServer server = new LocalServer().put("/lic.txt",
				"11223344556677:0123456789abcdef0123456789abcdef01234567:http://127.0.0.1/\n"
				+ "00aabbccddee:0123456789abcdef0123456789abcdef01234567:http://127.0.0.1/\n");
		try {
			int a = Page.create(v, "Activator");
			assertFalse(h._callB(a, "has_usb", Page.args()));
			assertFalse(h._callB(a, "has_default_setting", Page.args()));
			assertFalse(h._callB(a, "has_last_lic", Page.args()));
			assertFalse(h._callB(a, "use_default_setting", Page.args()));
			h._callV(a, "checkLicense_by_url", Page.args(server.url("/lic.txt")));
			assertTrue(Page.await(v, "wae[" + a + "].onFail(").contains("No%20license%20for%20device!"));

			SharedPreferences sp = v.activity.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE);
			assertEquals("", sp.getString("mainhosturl", ""));
			assertTrue(h._callB(a, "set_serverurl_onetime", Page.args("http://127.0.0.1:1/")));
			assertEquals("http://127.0.0.1:1/", sp.getString("mainhosturl", null));
			assertEquals("onetime", sp.getString("auth_chksum", null));
			assertTrue(h._callB(a, "set_serverurl_2", Page.args("http://127.0.0.1:2/", "c")));
			assertEquals("c", sp.getString("auth_chksum", null));
			assertTrue(h._callB(a, "set_serverurl", Page.args("http://127.0.0.1:3/")));
			assertEquals("http://127.0.0.1:3/", sp.getString("mainhosturl", null));
			assertEquals("", sp.getString("auth_chksum", null));
		} finally {
			server.stop();
		}
	}

	@Test
	public void chilkatTrialUnlockRefusesSoUnzipFails() throws Exception {
		File zip = tmp.newFile("a.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("a.txt"));
		out.write("a".getBytes());
		out.close();
		File dir = tmp.newFolder("out");
		assertFalse(ZipChilkatsoftUtil.unzip(zip, dir));
		assertEquals(0, dir.list().length);
	}

	@Test
	public void cryptUtilRoundTrips() throws Exception {
		roundTrips("CryptUtil");
	}

	@Test
	public void cryptUtilSRoundTrips() throws Exception {
		roundTrips("CryptUtilS");
	}

	/** String and file encrypt/decrypt, a download stored encrypted, and the server that decrypts it. */
	void roundTrips(String name) throws Exception {
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 7);
		}
		File plain = tmp.newFile("plain.bin");
		FileUtils.writeByteArrayToFile(plain, data);
		File enc = new File(tmp.getRoot(), "enc/e.bin");
		File back = new File(tmp.getRoot(), "back.bin");
		File saved = new File(tmp.getRoot(), "www/v.bin");
		LocalServer server = new LocalServer().put("/v.bin", data);
		try {
			int c = Page.create(v, name);
			String secret = h._callS(c, "encrypt", Page.args("k1", "some text"));
			assertNotEquals("some text", secret);
			assertEquals("some text", h._callS(c, "descrypt", Page.args("k1", secret)));
			assertEquals("", h._callS(c, "descrypt", Page.args("k2", secret)));

			assertTrue(h._callB(c, "encryptFile", Page.args("k1", plain, enc)));
			waitFor(enc);
			assertTrue(h._callB(c, "decryptFile", Page.args("k1", enc, back)));
			waitFor(back);
			assertArrayEquals(data, FileUtils.readFileToByteArray(back));

			assertTrue(h._callB(c, "downloadTo", Page.args("k1", server.url("/v.bin"), saved)));
			waitFor(saved);
			assertEquals(FileUtils.readFileToByteArray(enc).length, saved.length());
			int port = Net.freePort();
			assertTrue(h._callB(c, "startServer", Page.args("k1", port, saved.getParent())));
			Net.awaitPort(port);
			assertArrayEquals(data, IOUtils.toByteArray(new URL("http://127.0.0.1:" + port + "/v.bin")));
		} finally {
			server.stop();
		}
	}

	@Test
	public void secCopyXorsAndMoves() throws Exception {
		File a = tmp.newFile("a.bin");
		FileUtils.writeStringToFile(a, "secret", "UTF-8");
		File b = new File(tmp.getRoot(), "b.bin");
		File c = new File(tmp.getRoot(), "c/c.bin");
		int s1 = Page.create(v, "SecCopy");
		h._callV(s1, "encrypt", Page.args(a, b));
		Page.await(v, "wae[" + s1 + "].onSuccess(");
		assertNotEquals("secret", FileUtils.readFileToString(b, "UTF-8"));
		int s2 = Page.create(v, "SecCopy");
		h._callV(s2, "encrypt_move", Page.args(b, c));
		Page.await(v, "wae[" + s2 + "].onSuccess(");
		assertEquals("secret", FileUtils.readFileToString(c, "UTF-8"));
		assertFalse(b.exists());
		assertTrue(a.exists());
	}

	static void waitFor(File f) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!f.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(f + " not written", f.exists());
	}
}
