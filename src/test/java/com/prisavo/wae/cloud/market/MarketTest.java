package com.prisavo.wae.cloud.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.ApkSilentInstaller;
import com.prisavo.softupdate.domain.UpdateReturnInfo;
import com.prisavo.softupdate.util.SoftUpdateUtil;
import com.prisavo.tools.ApkInstallUtil;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.cloud.market.core.AppDownloadManager;
import com.prisavo.wae.cloud.market.core.MarketService;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import testutil.LocalServer;
import testutil.Page;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The market: boot start of MarketService, its managers, the JS market objects and the install helpers. */
@RunWith(RobolectricTestRunner.class)
public class MarketTest {
	static final Uri APPINFO = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
	final List<Intent> dbChanges = new ArrayList<Intent>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Waits up to 10 s (idling the main looper) until cond holds; fails after that. */
	static void waitFor(String what, Cond cond) {
		long end = System.currentTimeMillis() + 10000;
		while (!cond.ok()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	interface Cond {
		boolean ok();
	}

	/** An installed app with a launcher entry; flags and TALMEFEN_APP_LIST meta-data as given. */
	static void install(String pk, int version, int flags, String listMeta) throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = pk;
		pi.versionCode = version;
		pi.versionName = "v" + version;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pk;
		pi.applicationInfo.flags = flags;
		pi.applicationInfo.sourceDir = "/data/app/" + pk + "/base.apk";
		pi.applicationInfo.nonLocalizedLabel = "Label " + pk;
		if (listMeta != null) {
			pi.applicationInfo.metaData = new Bundle();
			pi.applicationInfo.metaData.putString("TALMEFEN_APP_LIST", listMeta);
		}
		ShadowPackageManager spm = shadowOf(app().getPackageManager());
		spm.installPackage(pi);
		// an adaptive icon, as apps for API 26+ have
		spm.setApplicationIcon(pk, new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
		ComponentName main = new ComponentName(pk, pk + ".Main");
		spm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(main, launcher);
	}

	static String row(String pk, String column) {
		Cursor c = app().getContentResolver().query(APPINFO, null, "packagename=?", new String[] {pk}, null);
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	static int rowCount() {
		Cursor c = app().getContentResolver().query(APPINFO, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Boot as the host delivers it, up to the bound MarketService; waits for its first database pass. */
	MarketService startMarket() {
		MarketPluginAdapter.releaseInstance();
		app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				dbChanges.add(intent);
			}
		}, new IntentFilter("prisavo.market.DataBaseChanged"));
		// bindService creates the manifest's service and hands its binder on, as a device does
		System.setProperty("robolectric.bindRealServices", "true");
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = null;
		for (Intent i : shadowOf(app()).getAllStartedServices()) {
			if (i.getComponent().getClassName().equals(MarketLaunchService.class.getName())) {
				launch = i;
			}
		}
		Robolectric.buildService(MarketLaunchService.class, launch).create().startCommand(0, 1);
		waitFor("the market service", new Cond() {
			public boolean ok() {
				return MarketPluginAdapter.getInstance() != null && !dbChanges.isEmpty();
			}
		});
		return MarketPluginAdapter.getInstance().getMarketService();
	}

	@Test
	public void bootStartsMarketServiceWhichSyncsInstalledApps() throws Exception {
		install("com.example.tv", 3, 0, null);
		install("com.example.sys", 1, ApplicationInfo.FLAG_SYSTEM, null);
		install("com.example.quiet", 1, 0, "HIDE");
		MarketService sev = startMarket();

		// market_service_cfg.xml
		assertEquals("7", sev.getModelId());
		assertEquals("mico3020", sev.getModeName());
		// only the user app: not the system app, the HIDE app, nor this launcher (hidde_apps)
		assertEquals(1, rowCount());
		assertEquals("Label com.example.tv", row("com.example.tv", "title"));
		assertEquals("3", row("com.example.tv", "versioncode"));
		assertTrue(new File(row("com.example.tv", "imagepath")).isFile());

		// apps installed and removed outside the market
		install("com.example.new", 5, 0, null);
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
		waitFor("the added app", new Cond() {
			public boolean ok() {
				return row("com.example.new", "versionname") != null;
			}
		});
		assertEquals("v5", row("com.example.new", "versionname"));
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.tv")));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(row("com.example.tv", "title"));
		assertEquals(3, dbChanges.size());

		// the service goes away: the adapter lets it go
		sev.onDestroy();
		assertNull(MarketPluginAdapter.getInstance());
		MarketPluginAdapter.releaseInstance(); // none left: nothing to release
	}

	static Intent startedActivity(String action, String dataEnd) {
		for (Intent i = shadowOf(app()).getNextStartedActivity(); i != null; i = shadowOf(app()).getNextStartedActivity()) {
			if (action.equals(i.getAction()) && i.getDataString().endsWith(dataEnd)) {
				return i;
			}
		}
		return null;
	}

	@Test
	public void forceHostAppsAreInstalledUpdatedAndRemoved() throws Exception {
		install("com.example.old", 1, 0, null);
		install("com.example.tool", 1, 0, null);
		startMarket();
		assertEquals("1", row("com.example.old", "versioncode"));
		LocalServer force = new LocalServer();
		byte[] apk = FileUtils.readFileToByteArray(new File("target/resources.ap_"));
		force.put("/f.apk", apk).put("/t.apk", apk).put("/f.png", "PNG-F").put("/b.apk", "<html>404 Not Found</html>");
		force.put("/index.php/api/force", "<content>"
				+ "<appdata apk_name=\"com.example.broken\" ver_code=\"1\" download=\"" + force.url("/b.apk") + "\"/>"
				+ "<appdata apk_name=\"com.example.forced\" ver_code=\"2\" cate_id=\"9\" ico=\"" + force.url("/f.png")
				+ "\" download=\"" + force.url("/f.apk") + "\">Forced</appdata>"
				+ "<appdata apk_name=\"com.example.tool\" ver_code=\"4\" cate_id=\"12\" download=\"" + force.url("/t.apk") + "\"/>"
				+ "<appdata apk_name=\"com.example.old\" action=\"uninstall\"/></content>");
		MarketPluginAdapter.getInstance().getTerminalManager().beginService(force.url(""), "7", "", 200);

		// removal through the platform's delete call, whose callback the package manager sends
		final ShadowPackageManager spm = shadowOf(app().getPackageManager());
		waitFor("the removal", new Cond() {
			public boolean ok() {
				spm.doPendingUninstallCallbacks();
				return row("com.example.old", "title") == null;
			}
		});
		assertTrue(force.requests.contains("GET /index.php/api/force?model_id=7"));
		// silent install is refused on this platform: the system installer gets the downloaded apks
		waitFor("the installer", new Cond() {
			public boolean ok() {
				return startedActivity(Intent.ACTION_VIEW, "com.example.forced.apk") != null;
			}
		});
		waitFor("the installer", new Cond() {
			public boolean ok() {
				Intent i = startedActivity(Intent.ACTION_VIEW, "com.example.tool.apk");
				return i != null && "application/vnd.android.package-archive".equals(i.getType());
			}
		});
		// a download that is no apk is dropped, not handed to the installer
		final File broken = new File(app().getDir("TALMEFEN_MARKET", Context.MODE_PRIVATE), "apk_cache/com.example.broken.apk");
		waitFor("the dropped download", new Cond() {
			public boolean ok() {
				return !broken.exists();
			}
		});
		assertTrue(force.requests.contains("GET /b.apk"));
		// the user installs both: the next check reports them into the market database
		install("com.example.forced", 2, 0, null);
		install("com.example.tool", 4, 0, null);
		waitFor("the records", new Cond() {
			public boolean ok() {
				return "9".equals(row("com.example.forced", "category")) && "4".equals(row("com.example.tool", "versioncode"));
			}
		});
		assertEquals("PNG-F", FileUtils.readFileToString(new File(row("com.example.forced", "imagepath")), "UTF-8"));
		assertEquals("12", row("com.example.tool", "category"));
		MarketPluginAdapter.getInstance().getTerminalManager().stopService();
		force.stop();
	}

	@Test
	public void pageDownloadsAnAppAndGetsTheInstallResult() throws Exception {
		startMarket();
		LocalServer store = new LocalServer();
		// a real apk: this program's own resource package (a self-update)
		byte[] apk = FileUtils.readFileToByteArray(new File("target/resources.ap_"));
		store.put("/app.apk", apk);
		WaeWebView v = Page.open(WindowActivity.class, "file:///market/app.html");
		int id = Page.create(v, "Market.Manager");
		assertEquals("7", Page.bridge(v)._callS(id, "getModelId", Page.args()));
		Page.bridge(v)._callV(id, "addDownloadInstallApp", Page.args(store.url("/app.apk"), "9", "", "", "Launcher"));

		Page.await(v, "wae[" + id + "].onProgressChanged( { arguments : [100,");
		String done = Page.await(v, "wae[" + id + "].onAppDownloaded(");
		assertTrue(done, done.contains("[200,'ok',"));
		waitFor("the installer", new Cond() {
			public boolean ok() {
				return startedActivity(Intent.ACTION_VIEW, "/i.apk") != null;
			}
		});
		// staged in the app's own folder, readable by the installer and writable by no other app
		File staged = new File(app().getFilesDir(), "i.apk");
		assertTrue(Arrays.equals(apk, FileUtils.readFileToByteArray(staged)));
		assertTrue(PosixFilePermissions.toString(Files.getPosixFilePermissions(staged.toPath())).endsWith("r--"));
		assertEquals("[]", Page.bridge(v)._callS(id, "getAllDownloadTasks", Page.args()));
		// back from the installer, as TvAppStoreActivity.onResume hands it on
		((AppDownloadManager) MarketPluginAdapter.getInstance().getAppDownloadManager()).onInstallResume();
		String installed = Page.await(v, "wae[" + id + "].onAppInstalled(");
		assertTrue(installed, installed.contains("[200,'ok','com.talmefen.ott.v2017']"));
		store.stop();
	}

	@Test
	public void downloadErrorsReachThePageAndEndTheirTasks() throws Exception {
		startMarket();
		final WaeWebView v = Page.open(WindowActivity.class, "file:///market/app.html");
		// created on the bridge's own looper thread, as a WebView calls in
		HandlerThread bridge = new HandlerThread("bridge");
		bridge.start();
		final int[] made = new int[1];
		final CountDownLatch created = new CountDownLatch(1);
		new Handler(bridge.getLooper()).post(new Runnable() {
			public void run() {
				made[0] = Page.create(v, "Market.Manager");
				created.countDown();
			}
		});
		assertTrue(created.await(10, TimeUnit.SECONDS));
		final int id = made[0];
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		slow.setSoTimeout(10000);
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		String slowUrl = "http://127.0.0.1:" + slow.getLocalPort() + "/slow.apk";
		Page.bridge(v)._callV(id, "addDownloadInstallApp", Page.args(slowUrl, "9", "", "a.slow", "Slow"));
		Socket held = slow.accept();
		// a second task fails while the first still waits for its server
		Page.bridge(v)._callV(id, "addDownloadInstallApp", Page.args("http://127.0.0.1:" + closed.getLocalPort() + "/x.apk", "9", "", "a.gone", "Gone"));
		waitFor("the error", new Cond() {
			public boolean ok() {
				return "Gone: download failed, the server could not be reached".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		held.close();
		slow.close();
		waitFor("the first error", new Cond() {
			public boolean ok() {
				return "Slow: download failed, the server could not be reached".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// both tasks have ended: neither is left in the queue
		assertEquals("[]", Page.bridge(v)._callS(id, "getAllDownloadTasks", Page.args()));
		bridge.quit();
	}

	@Test
	public void pageOpensChecksListsDownloadsAndRemovesApps() throws Exception {
		install("com.example.tv", 3, 0, null);
		startMarket();
		LocalServer store = new LocalServer();
		store.put("/tv.apk", "APK-TV");
		WaeWebView v = Page.open(WindowActivity.class, "file:///market/app.html");
		int id = Page.create(v, "Market.Manager");
		WaeJsObjectHelper page = Page.bridge(v);
		assertTrue(page._callB(id, "isAppInstalled", Page.args("com.example.tv")));
		assertFalse(page._callB(id, "isAppInstalled", Page.args("com.example.none")));
		String local = page._callS(id, "getLocalApps", Page.args("com.example.tv"));
		assertTrue(local, local.startsWith("<content><appdata ") && local.contains(" apk_name=\"com.example.tv\"")
				&& local.contains(" ico=\"file:///") && local.endsWith(">Label com.example.tv</appdata></content>"));

		page._callV(id, "openApp", Page.args("com.example.tv"));
		assertEquals("com.example.tv.Main", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		page._callV(id, "deleteApp", Page.args("com.example.tv"));
		assertTrue(startedActivity(Intent.ACTION_DELETE, "package:com.example.tv") != null);
		// no file, and no pm command on this machine
		assertEquals(1, page._callI(id, "installSlient", Page.args("/nowhere.apk")));
		File apk = new File(app().getCacheDir(), "tv.apk");
		FileUtils.writeStringToFile(apk, "APK-TV", "UTF-8");
		assertEquals(2, page._callI(id, "installSlient", Page.args(apk.getPath())));

		page._callV(id, "downloadInstallApp", Page.args(store.url("/tv.apk"), "com.example.tv"));
		Page.await(v, "wae[" + id + "].onSuccess(");
		Intent installer = startedActivity(Intent.ACTION_VIEW, ".apk");
		assertEquals("APK-TV", FileUtils.readFileToString(new File(installer.getData().getPath()), "UTF-8"));
		page._callV(id, "exit", Page.args());
		assertTrue(v.activity.isFinishing());
		store.stop();
	}

	@Test
	public void inquirierListsRecordsNewestFirstAndHearsChanges() throws Exception {
		install("com.example.tv", 3, 0, null);
		startMarket();
		// a game installed 40 days ago
		ContentValues early = new ContentValues();
		early.put("packagename", "com.example.early");
		early.put("title", "Early");
		early.put("category", "14");
		early.put("imagepath", row("com.example.tv", "imagepath"));
		early.put("installtime", System.currentTimeMillis() - 40L * 24 * 3600 * 1000);
		app().getContentResolver().insert(APPINFO, early);
		WaeWebView v = Page.open(WindowActivity.class, "file:///market/app.html");
		int id = Page.create(v, "Market.OutsideInquirier");
		WaeJsObjectHelper page = Page.bridge(v);

		String latest = page._callS(id, "getLatestInstalleds", Page.args());
		assertTrue(latest, latest.indexOf(">Label com.example.tv<") < latest.indexOf(">Early<"));
		String games = page._callS(id, "getAllInstalledApps", Page.args("14"));
		assertTrue(games, games.contains(" apk_name=\"com.example.early\"") && !games.contains(" apk_name=\"com.example.tv\""));

		install("com.example.new", 1, 0, null);
		app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.new")));
		Page.await(v, "wae[" + id + "].onDatabaseChanged(");
		// no icon address: its package's own icon is stored, so the app is listed
		assertTrue(page._callS(id, "getAllInstalledApps", Page.args()).contains(" apk_name=\"com.example.new\""));
	}

	@Test
	public void installHelpersFallBackToTheSystemScreens() throws Exception {
		install("com.example.tv", 3, 0, null);
		File apk = new File(app().getCacheDir(), "tv.apk");
		FileUtils.writeStringToFile(apk, "APK-TV", "UTF-8");
		// neither pm nor the hidden install call exists here: silent install and removal refuse
		assertFalse(ApkInstallerTools.getInstance().InstallApkSilence(app(), apk.getPath()));
		assertFalse(new ApkSilentInstaller(app()).install(apk.getPath(), 1000));
		assertFalse(ApkInstallerTools.getInstance().UnInstallApkSilence(app(), "com.example.tv"));
		assertEquals("", ApkInstallerTools.getPackageNamefromFile(app(), apk.getPath()));

		assertTrue(ApkInstallUtil.installApk(app(), apk));
		Intent view = startedActivity(Intent.ACTION_VIEW, "/tv.apk");
		assertEquals("application/vnd.android.package-archive", view.getType());
		assertTrue(ApkInstallUtil.uninstallApk(app(), "com.example.tv"));
		Intent delete = startedActivity(Intent.ACTION_DELETE, "package:com.example.tv");
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, delete.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		assertFalse(ApkInstallUtil.uninstallApk(app(), "com.example.none"));
	}

	@Test
	public void selfUpdateAsksTheStoreAndRefusesAnApkOfAnotherSigner() throws Exception {
		LocalServer store = new LocalServer();
		store.put("/index.php/api/getversion", "<list><info id=\"3\" name=\"box\"/><info id=\"4\" name=\"mico3020\"/></list>");
		store.put("/index.php/api/bao", "<apps><appdata version=\"99\" download=\"" + store.url("/new.apk") + "\"/></apps>");
		store.put("/new.apk", FileUtils.readFileToByteArray(new File("target/resources.ap_")));
		SoftUpdateUtil.setMarketAddr(store.url(""));
		SoftUpdateUtil up = SoftUpdateUtil.getSoftUpdateUtil(app());
		assertEquals(4, up.getDeviceType("mico3020"));
		com.prisavo.softupdate.domain.AppInfo info = up.getUpdateAppInfo(app().getPackageName());
		assertEquals(99, info.getVersion().intValue());
		assertEquals(store.url("/new.apk"), info.getDownloadAddr());

		// the whole update (private, nothing calls it yet): version 99 is newer, it is downloaded,
		// its signature (none) is not the installed one: refused, the file deleted, no installer
		Method update = SoftUpdateUtil.class.getDeclaredMethod("updateSoftWithBlock", String.class, String.class, String.class);
		update.setAccessible(true);
		File dir = new File(app().getCacheDir(), "update");
		UpdateReturnInfo r = (UpdateReturnInfo) update.invoke(up, "mico3020", app().getPackageName(), dir.getPath());
		assertFalse(r.returnStatus);
		assertTrue(store.requests.toString(), store.requests.contains("GET /index.php/api/bao?bao=com.talmefen.ott.v2017&model_id=4"));
		assertTrue(store.requests.contains("GET /new.apk"));
		assertEquals(0, dir.list().length);
		assertNull(shadowOf(app()).getNextStartedActivity());
		store.stop();
	}
}
