package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.jsobject.Utils.AlarmEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import testutil.LocalServer;
import testutil.OtherAppProvider;
import testutil.Page;

/** Utils.*, plugins.*, tools.* and Authority.* objects of a page. */
@RunWith(RobolectricTestRunner.class)
public class SystemObjectsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	WaeWebView v;
	WaeActivity a;
	WaeJsObjectHelper h;
	AlarmManager am;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, "file:///a.html");
		a = v.activity;
		h = Page.bridge(v);
		am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
	}

	@Test
	public void alarmStartsItsScreenLaterUntilCancelled() {
		int al = Page.create(v, "Utils.Alarm");
		h._callV(al, "setAction", Page.args("com.example.WAKE"));
		h._callV(al, "putExtra", Page.args("page", "news"));
		long now = System.currentTimeMillis();
		h._callV(al, "startDelayed", Page.args(60));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(now + 60000, alarm.triggerAtTime, 5000);
		assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, shadowOf(alarm.operation).getFlags());
		Intent later = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(WindowActivity.class.getName(), later.getComponent().getClassName());
		assertEquals("news", later.getStringExtra("page"));
		h._callV(al, "cancel", null);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		h._callV(al, "startAtTomorrow", Page.args(8, 30, 0));
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(shadowOf(am).getNextScheduledAlarm().triggerAtTime);
		assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));

		h._callV(al, "start", null);
		assertEquals("com.example.WAKE", shadowOf(a).getNextStartedActivity().getAction());
	}

	@Test
	public void alarm2RepeatsAPendingServiceAndAlarmEventReachesItsReceiver() {
		int a2 = Page.create(v, "Utils.Alarm2");
		assertFalse(h._callB(a2, "startDelayed", Page.args(5)));
		h._callV(a2, "setIntentByPackageAndClass", Page.args(a.getPackageName(), "com.prisavo.wae.cloud.DownloadService"));
		h._callV(a2, "setPendingService", null);
		assertTrue(h._callB(a2, "startInternval", Page.args(10)));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(10000, alarm.interval);
		assertEquals(PendingIntent.FLAG_UPDATE_CURRENT, shadowOf(alarm.operation).getFlags());
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		assertTrue(h._callB(a2, "cancel", null));
		assertFalse(h._callB(a2, "cancel", null));

		int ev = Page.create(v, "Utils.AlarmEvent");
		String receiver = AlarmEvent.AlarmEventReceiver.class.getName();
		h._callV(ev, "setIntentByPackageAndClass", Page.args(a.getPackageName(), receiver));
		h._callV(ev, "setPendingBroadcast", null);
		assertTrue(h._callB(ev, "startInternval", Page.args(5)));
		shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AlarmEventReceiver recv message!", ShadowLog.getLogsForTag("AlarmEventReceiver").get(0).msg);
		h._callV(ev, "destory", null);
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void intent2StartsWhatThePageDescribesAndUtilsHash() {
		int i = Page.create(v, "Utils.Intent2");
		assertFalse(h._callB(i, "start", null));
		h._callV(i, "setIntentByAction", Page.args("com.example.SHOW"));
		assertTrue(h._callB(i, "putExtra", Page.args("id", "5")));
		assertTrue(h._callB(i, "setFlagNew", null));
		assertTrue(h._callB(i, "start", null));
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals("5", started.getStringExtra("id"));
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(h._callB(i, "startBroadcast", null));
		assertEquals("com.example.SHOW", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
		h._callV(i, "setIntentByPackageAndClass", Page.args(a.getPackageName(), "com.prisavo.wae.cloud.DownloadService"));
		shadowOf(a).clearStartedServices();
		assertTrue(h._callB(i, "startService", null));
		assertEquals("com.prisavo.wae.cloud.DownloadService", shadowOf(a).getNextStartedService().getComponent().getClassName());

		int u = Page.create(v, "Utils.Utils");
		assertEquals("900150983cd24fb0d6963f7d28e17f72", h._callS(u, "md5", Page.args("abc")));
		String name = h._callS(u, "url2name", Page.args("http://host/img/a.png"));
		assertTrue(name, name.endsWith(".png") && !name.matches(".*[/:_\\-].*"));
	}

	@Test
	public void settingsPluginsOpenTheSystemScreens() {
		int s = Page.create(v, "plugins.SettingsExpands");
		h._callV(s, "gotoWifiSettings", null);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		h._callV(s, "gotoTimeSettings", null);
		assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		h._callV(s, "getEthernetSettings", null);
		assertEquals(new ComponentName("com.android.settings", "com.android.settings.EthernetSettings"),
				shadowOf(a).getNextStartedActivity().getComponent());
		int init = Page.create(v, "plugins.SystemInitExpands");
		h._callV(s, "gotoDisplaySettings", null);
		h._callV(init, "gotoDisplaySettings", null);
		assertEquals("com.android.settings.DISPLAY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
		assertEquals("com.android.settings.DISPLAY_SETTINGS", shadowOf(a).getNextStartedActivity().getAction());
	}

	/** Waits for part in v's scripts, moving the main looper's clock on meanwhile. */
	private String awaitWithClock(String part) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			for (String s : Page.scripts(v)) {
				if (s.contains(part)) {
					return s;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no script with " + part);
	}

	@Test
	public void systemInitChecksPackagesStorageNetworkAndLocalBoss() throws Exception {
		a.values.put("check_package_list", a.getPackageName() + ":com.missing.a::com.missing.b");
		int s = Page.create(v, "plugins.SystemInitExpands");
		assertEquals("0:com.missing.a,com.missing.b", h._callS(s, "isSystemIntegrity", null));
		assertTrue(h._callB(s, "checkSdcardWriteable", null));

		LocalServer server = new LocalServer().put("/portal/return.php", "1 online");
		try {
			PropertyContentProviderUtil.getPropertyContentProviderUtil(a).putString("mainhosturl", server.url("/portal/"));
			h._callV(s, "getNetState", null);
			assertTrue(awaitWithClock("wae[" + s + "].onnetstate(").contains("[true]"));
			server.files.clear();
			int off = Page.create(v, "plugins.SystemInitExpands");
			h._callV(off, "getNetState", null);
			assertTrue(awaitWithClock("wae[" + off + "].onnetstate(").contains("[false]"));
			assertEquals(3, server.requests.size());
		} finally {
			server.stop();
		}

		assertEquals("null", h._callS(s, "getVerfyState", null));
		OtherAppProvider boss = OtherAppProvider.register("com.talmefen.db.localboss.providers");
		OtherAppProvider net = OtherAppProvider.register("com.talmefen.db.network.providers");
		boss.rows.put("/errorstate", "2");
		net.rows.put("/downloadstate", "100");
		assertEquals("2", h._callS(s, "getVerfyState", null));
		assertEquals("100", h._callS(s, "getZipDownloadState", null));
	}

	@Test
	public void errorHandlerAsksTheBugReportAppAndHearsItsAnswer() {
		int e = Page.create(v, "tools.ErrorHandler");
		h._callV(e, "noticeErrorCode", Page.args("12", "640", "480"));
		ShadowActivity.IntentForResult first = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.prisavo.error.REPORT", first.intent.getAction());
		assertEquals("com.prisavo.bugreport", first.intent.getPackage());
		assertEquals(12, first.intent.getIntExtra("ERROR_CODE_TAG", 0));
		assertEquals(480, first.intent.getIntExtra("ERRORPAGE_HEIGHT_TAG", 0));
		h._callV(e, "noticeErrorInfo", Page.args("disk full"));
		Intent info = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("disk full", info.getStringExtra("ERROR_INFO_TAG"));

		shadowOf(a).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_INFO_TAG", "retry"));
		assertTrue(Page.await(v, "wae[" + e + "].onErrorHandlerResult(").contains("'retry'"));
	}

	private File zip(String name, String... entries) throws Exception {
		File f = tmp.newFile(name);
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String entry : entries) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(entry.getBytes("UTF-8"));
			out.closeEntry();
		}
		out.close();
		return f;
	}

	@Test
	public void zipHandlerUnzipsOnThePoolAndReportsBadFiles() throws Exception {
		int z = Page.create(v, "tools.ZipHandler");
		File good = zip("good.zip", "a.txt", "sub/b.txt");
		File dst = new File(tmp.getRoot(), "out");
		h._callS(z, "unzip", Page.args(good.getPath(), dst.getPath()));
		Page.await(v, "wae[" + z + "].onUnZipSuccess(");
		assertTrue(new File(dst, "sub/b.txt").isFile());

		File evil = zip("evil.zip", "../evil.txt");
		h._callS(z, "unzip", Page.args(evil.getPath(), dst.getPath()));
		assertTrue(Page.await(v, "wae[" + z + "].onUnZipFailure(").contains("evil.zip"));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());

		File text = tmp.newFile("plain.zip");
		h._callS(z, "unzip", Page.args(text.getPath(), dst.getPath()));
		Page.await(v, "wae[" + z + "].onValidZipFile(");
		assertTrue(h._callS(z, "unzip", Page.args(good.getPath())).endsWith("/unzip"));
	}

	@Test
	public void localBossAndNetWorkStateAskTheOtherApps() throws Exception {
		int b = Page.create(v, "Authority.LocalBoss");
		assertEquals("null", h._callS(b, "getLocalBossServerLists", null));
		assertEquals("", h._callS(b, "getLocalBossMacId", null));
		OtherAppProvider boss = OtherAppProvider.register("com.talmefen.db.localboss.providers");
		boss.rows.put("/", "boss 1");
		boss.rows.put("/serverlist", "s1,s2");
		boss.rows.put("/macid", "00:aa");
		boss.rows.put("/permission", "1");
		assertEquals("boss 1", h._callS(b, "getLocalBossLists", null));
		assertEquals("s1,s2", h._callS(b, "getLocalBossServerLists", null));
		assertEquals("00:aa", h._callS(b, "getLocalBossMacId", null));
		assertEquals("", h._callS(b, "getLocalBossDeviceId", null));
		assertEquals("1", h._callS(b, "getLocalBossPermisson", Page.args("play", "cert")));
		String sent = URLDecoder.decode(boss.selections.get(boss.selections.size() - 1), "UTF-8");
		assertTrue(sent, sent.contains("\"PERMISSON_KEY\":\"play\"") && sent.contains("\"SERVER_KEY\":\"cert\""));
		boss.rows.remove("/permission");
		assertEquals("-3", h._callS(b, "getLocalBossPermisson", Page.args("play", "cert")));

		int n = Page.create(v, "Authority.NetWorkState");
		OtherAppProvider net = OtherAppProvider.register("com.talmefen.db.network.providers");
		net.rows.put("/netstate", "1");
		net.rows.put("/zippath", "/data/zip");
		assertEquals("1", h._callS(n, "getNetworkState", null));
		assertTrue(net.cursors.get(0).isClosed());
		assertEquals("/data/zip", h._callS(n, "getZipPath", null));
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(1, h._callI(n, "getNetState", null));
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, h._callI(n, "getNetState", null));
	}
}
