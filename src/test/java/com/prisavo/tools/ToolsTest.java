package com.prisavo.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;

import com.prisavo.exception.CalledFromWrongThreadException;
import com.prisavo.exception.FileNotMovedException;
import com.prisavo.mirrorserver.MirrorServerChooser;
import com.prisavo.p2p.P2PHandler;
import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.tools.component.LocalBossUtil;
import com.prisavo.tools.component.PackageUtil;
import com.prisavo.tools.file.FileOperateUtil;
import com.talmefen.tools.MyToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import testutil.LocalServer;
import testutil.OtherAppProvider;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** FileOperateUtil keeps its first Context and the root paths in statics: start afresh. */
	private FileOperateUtil freshFileOperateUtil(String root) throws Exception {
		for (String name : new String[] { "myUtil", "rootCachePath", "rootNativePath", "rootHtmlPath" }) {
			Field f = FileOperateUtil.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		FileOperateUtil.setRootPath(root);
		return FileOperateUtil.getFileOperateUtil(app);
	}

	private static String mode(File f) throws Exception {
		return PosixFilePermissions.toString(Files.getPosixFilePermissions(f.toPath()));
	}

	@Test
	public void commandExecutorRunsCommandsAndChangesModes() throws Exception {
		File dir = tmp.newFolder("modes");
		File sub = new File(dir, "sub");
		sub.mkdir();
		File file = new File(sub, "a.txt");
		file.createNewFile();

		// the folder and each descendant
		CommandExecutor.changeFilesMode(dir, "700");
		assertEquals("rwx------rwx------rwx------", mode(dir) + mode(sub) + mode(file));

		// ancestors up to, not including, the stop folder
		CommandExecutor.changeParentsModeQuicklyForAndroid(file, dir, "755");
		assertEquals("rwxr-xr-xrwxr-xr-xrwx------", mode(file) + mode(sub) + mode(dir));

		assertEquals("hi\n", IOUtils.toString(CommandExecutor.getCommandConsoleWithBlock("echo hi"), "UTF-8"));
		// more output than the pipe holds is read while the command runs
		FutureTask<InputStream> big = new FutureTask<InputStream>(new Callable<InputStream>() {
			public InputStream call() {
				return CommandExecutor.getCommandConsoleWithBlock("head -c 100000 /dev/zero");
			}
		});
		new Thread(big).start();
		assertEquals(100000, IOUtils.toByteArray(big.get(10, TimeUnit.SECONDS)).length);

		// no /system/bin/sh on this machine: the shell runner reports failure
		File marker = new File(dir, "ran");
		assertFalse(CommandExecutor.getCommandExecutor().execCommands(new String[] { "touch " + marker }));
		assertFalse(marker.exists());
	}

	@Test
	public void deviceIdComesFromTheConfiguredSourcesInOrder() {
		DeviceIDUtil util = new DeviceIDUtil(app);
		DeviceIDUtil.setDebugID("mdebug");
		assertEquals("mdebug", util.getDeviceID());
		DeviceIDUtil.setDebugID(null);
		DeviceIDUtil.external_device_id = "mexternal";
		assertEquals("mexternal", util.getDeviceID());
		DeviceIDUtil.external_device_id = null;

		// no LocalBoss app: its step gives nothing, the network interfaces answer
		util.setDeivceIDType("lb,lan");
		assertEquals(util.getEthMac(), util.getDeviceID());

		OtherAppProvider.register("com.talmefen.db.localboss.providers").rows.put("/macid", "mlocalboss");
		assertEquals("mlocalboss", util.getDeviceID());

		// the winner is saved; the saved MAC answers before the hardware in the default order
		assertEquals("mlocalboss", PreferenceManager.getDefaultSharedPreferences(app)
				.getString(DeviceIDUtil.KEY_SHARE_MACID, null));
		util.setDeivceIDType("cache,pref,lan,wlan");
		assertEquals("mlocalboss", util.getDeviceID());
	}

	private static void writeApk(File apk, String script) throws Exception {
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
		String[][] entries = { { "assets/native/open_p2p.sh", script }, { "assets/html/index.html", "<p/>" },
				{ "classes.dex", "dex" } };
		for (String[] e : entries) {
			zip.putNextEntry(new ZipEntry(e[0]));
			zip.write(e[1].getBytes(StandardCharsets.UTF_8));
		}
		zip.close();
	}

	@Test
	public void fileOperateUtilExtractsAssetsAndKnowsTheRootPaths() throws Exception {
		File apk = tmp.newFile("app.apk");
		writeApk(apk, "v1");
		app.getApplicationInfo().sourceDir = apk.getPath();
		FileOperateUtil util = freshFileOperateUtil(null);
		String pkg = app.getPackageName();
		assertEquals("/data/data/" + pkg + "/app_" + pkg + "/assets", util.getRootPath());
		assertEquals(util.getRootPath() + "/native", util.getRootNativePath());

		String target = util.moveAssetsFiles2Data(false);
		File appDir = app.getDir(pkg, 0);
		assertEquals(new File(appDir, "assets").getPath(), target);
		File script = new File(target, "native/open_p2p.sh");
		assertEquals("v1\n", FileOperateUtil.readFile(script.getPath()));
		assertFalse(new File(appDir, "classes.dex").exists());

		writeApk(apk, "v2");
		util.Extract(false);
		assertEquals("v1\n", FileOperateUtil.readFile(script.getPath()));
		util.Extract(true);
		assertEquals("v2\n", FileOperateUtil.readFile(script.getPath()));

		FileUtils.deleteDirectory(new File(target));
		util.moveSpecificAssetsFiles2Data(false, "html");
		assertTrue(new File(target, "html/index.html").exists());
		assertFalse(script.exists());

		FileOperateUtil.moveFile2Data(app, "config.xml", "config.xml");
		assertEquals(IOUtils.toString(app.getAssets().open("config.xml"), "UTF-8"),
				FileUtils.readFileToString(app.getFileStreamPath("config.xml"), "UTF-8"));
	}

	@Test
	public void mirrorServerChooserAsksTheNativeHelper() throws Exception {
		// the root the program extracts its assets to, as /data/data/<pkg>/app_<pkg>/assets is on a device
		File root = new File(app.getDir(app.getPackageName(), Context.MODE_PRIVATE), "assets");
		FileOperateUtil util = freshFileOperateUtil(root.getPath());
		MirrorServerChooser chooser = new MirrorServerChooser(app);
		try {
			chooser.getMirrorServerUrl("http://127.0.0.1:1/", true);
			fail("no native folder");
		} catch (FileNotMovedException expected) {
		}

		// the helper comes out of the app's assets with the rest
		util.moveAssetsFiles2Data(false);
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		String dead = "http://127.0.0.1:" + closed.getLocalPort() + "/m/";
		closed.close();
		LocalServer server = new LocalServer().put("/m/", "mirror");
		try {
			String alive = server.url("/m/");
			assertEquals(alive, chooser.getMirrorServerUrl(alive, true));
			// kept from the last "yes"
			assertEquals(alive, chooser.getMirrorServerUrl(dead));
			// "no": the given address comes back and nothing is kept
			assertEquals(dead, chooser.getMirrorServerUrl(dead, true));
			assertEquals(dead + "x", chooser.getMirrorServerUrl(dead + "x"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void p2pHandlerReportsStartedThoughNoShellRanItsScript() throws Exception {
		File root = tmp.newFolder("p2p-root");
		File script = new File(root, "native/open_p2p.sh");
		script.getParentFile().mkdirs();
		FileUtils.writeStringToFile(script, "#!/bin/sh\ntouch ../p2p-ran\n", "UTF-8");
		script.setExecutable(true);
		freshFileOperateUtil(root.getPath());

		P2PHandler p2p = new P2PHandler(app);
		p2p.startP2P();
		assertTrue(P2PHandler.isP2PStarted);
		assertFalse(new File(root, "p2p-ran").exists());
		p2p.stopP2P();
		assertFalse(P2PHandler.isP2PStarted);
	}

	@Test
	public void componentHelpersAndCleaners() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// the app verification is a licence check: no verifier exists here, it refuses
		try {
			LocalBossUtil.verifyApp(activity, LocalBossUtil.VerifyType.ExitWithError);
			fail("verified without a verifier");
		} catch (CalledFromWrongThreadException expected) {
		}
		assertNull(shadowOf(app).getNextStartedService());

		Intent wifi = new Intent(Settings.ACTION_WIFI_SETTINGS);
		shadowOf(app).checkActivities(true); // an unresolved launch throws, as on a device
		assertFalse(ActivityIntentUtil.startActivity(activity, wifi));
		shadowOf(app).checkActivities(false);
		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "com.android.settings.WifiSettings";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(wifi, settings);
		assertTrue(ActivityIntentUtil.startActivity(app, wifi));
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shadowOf(app).getNextStartedActivity().getFlags());

		assertFalse(PackageUtil.isPackageInstalled(app, "com.example.absent"));
		assertEquals(app.getPackageName(),
				PackageUtil.getApkFilePackageName(app, new File("target/resources.ap_").getAbsolutePath()));

		File cached = new File(app.getCacheDir(), "page.html");
		FileUtils.writeStringToFile(cached, "x", "UTF-8");
		DataCleaner.cleanAllCache(app);
		assertFalse(cached.exists());
		WebView web = new WebView(activity);
		DataCleaner.cleanWebViewCache(web);
		DataCleaner.cleanWebViewHistory(web);
		DataCleaner.cleanWebViewFormData(web);
		ShadowWebView shadow = shadowOf(web);
		assertTrue(shadow.didClearCacheIncludeDiskFiles() && shadow.wasClearHistoryCalled()
				&& shadow.wasClearFormDataCalled());

		// toasts show only while the debug file is on external storage
		MyToast.hasInitized = false;
		MyToast.makeText(app, "hidden", Toast.LENGTH_SHORT).show();
		assertEquals(0, ShadowToast.shownToastCount());
		File external = Environment.getExternalStorageDirectory();
		external.mkdirs();
		new File(external, MyToast.MyToastDebugFile).createNewFile();
		MyToast.hasInitized = false;
		MyToast.makeText(app, "shown", Toast.LENGTH_SHORT).show();
		assertEquals("shown", ShadowToast.getTextOfLatestToast());
	}
}
