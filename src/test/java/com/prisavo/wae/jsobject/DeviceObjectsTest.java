package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.Settings;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.prisavo.wae.tvapp.TvAppActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;

import testutil.OtherAppProvider;
import testutil.Page;

/** Device and app objects: Devices, Application, AppManager, AppStatus, Toast, Process, TvApp, GSenser, mediaEvent, Broadcast. */
@RunWith(RobolectricTestRunner.class)
public class DeviceObjectsTest {
	static final String PAGE = "http://127.0.0.1:8080/app/a.html?x=1";
	WaeWebView v;
	WaeActivity a;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		v = Page.open(WindowActivity.class, PAGE);
		a = v.activity;
		h = Page.bridge(v);
		// the host's getUrl() answers the last loadUrl, here onResume's "javascript:" call
		v.loadUrl(PAGE);
	}

	@Test
	public void devicesDescribeTheBoxAndAskLocalBoss() throws Exception {
		ShadowBuild.setModel("TV-9");
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
		OtherAppProvider boss = OtherAppProvider.register("com.talmefen.db.localboss.providers");
		boss.rows.put("/deviceid", "LB-7");
		boss.rows.put("/macid", "00:11:22:33:44:55");
		int d = Page.create(v, "Devices");
		assertEquals("TV-9", h._callS(d, "getModel", null));
		assertEquals(35, h._callI(d, "getSDKVersion", null));
		assertEquals("a1b2", h._callS(d, "getUuid", null));
		assertTrue(Long.parseLong(h._callS(d, "getElapsedRealtime", null)) >= 0);
		assertTrue(new JSONObject(h._callS(d, "getSystemDisplayInfo", null)).getInt("width") > 0);
		assertEquals("LB-7", h._callS(d, "getLocalBossDeviceId", null));
		h._callV(d, "setDeivceIDType", Page.args("lb"));
		assertEquals("00:11:22:33:44:55", h._callS(d, "getDeviceID", null));

		assertEquals("", h._callS(d, "getTalmefenDeviceName", null));
		h._callV(d, "saveTalmefenDeviceName", Page.args("Box 1"));
		assertEquals("Box 1", h._callS(d, "getTalmefenDeviceName", null));
	}

	@Test
	public void applicationAnswersAboutItselfAndFinishes() {
		int app = Page.create(v, "Application");
		assertEquals("com.talmefen.ott.v2017", h._callS(app, "getPackageName", null));
		assertEquals("1.0", h._callS(app, "versionName", null));
		assertEquals(a.getString(a.getApplicationInfo().labelRes), h._callS(app, "appLabel", null));
		// the host answers an adaptive icon for the app; a device gives the PNG of the manifest
		shadowOf(a.getPackageManager()).setApplicationIcon(a.getPackageName(),
				new BitmapDrawable(a.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(new File(h._callS(app, "getIconPath", null)).isFile());

		h._callV(app, "gotoAppDetails", Page.args("com.other.app"));
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals(Uri.parse("package:com.other.app"), details.getData());

		h._callV(app, "exit", null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("EXIT ?", shadowOf(confirm).getMessage().toString());

		h._callV(app, "finishWithResult", Page.args("bye"));
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals("bye", shadowOf(a).getResultIntent().getStringExtra("CONTENT"));
	}

	@Test
	public void restartSchedulesTheLauncherBeforeExiting() {
		int app = Page.create(v, "Application");
		SecurityManager noExit = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(noExit);
		try {
			h._callV(app, "restartApplication", null);
		} finally {
			System.setSecurityManager(null);
		}
		AlarmManager am = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, alarm.type);
		assertEquals("com.prisavo.wae.cloud.launcher.HomeActivity",
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void appManagerListsLauncherAppsWithCachedIcons() {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(a.getPackageManager()).installPackage(other);
		int m = Page.create(v, "AppManager");
		assertTrue(h._callB(m, "isInstalled", Page.args("com.other.app")));
		assertFalse(h._callB(m, "isInstalled", Page.args("com.missing.app")));
		String xml = h._callS(m, "getInstalledApps", null);
		assertTrue(xml, xml.contains("apk_name=\"com.talmefen.ott.v2017\""));
		assertTrue(xml, xml.contains("version=\"1.0\""));
		assertTrue(new File(a.getCacheDir(), "icons/com.talmefen.ott.v2017.png").isFile());
	}

	@Test
	public void appStatusOutsideTheLauncherAndToasts() {
		int s = Page.create(v, "AppStatus");
		assertFalse(h._callB(s, "isLoading", null));
		h._callV(s, "waitLoad", null);
		Page.await(v, "wae[" + s + "].onFail(");
		assertTrue(h._callB(s, "isFirstLoadAfterBoot", null));
		assertFalse(h._callB(s, "isFirstLoadAfterBoot", null));

		int t = Page.create(v, "Toast");
		h._callV(t, "setEnable", Page.args(true));
		assertEquals("hello", h._callS(t, "showMessage", Page.args("hello")));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		h._callV(t, "setEnable", Page.args(false));
		h._callV(t, "showMessageWithShortDuration", Page.args("quiet"));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		h._callV(t, "showMessageWithLongDuration", Page.args("loud"));
		assertEquals("loud", ShadowToast.getTextOfLatestToast());
		assertTrue(Page.create(v, "Broadcast") > 0);
	}

	@Test
	public void processRunsCommandsOnTheMachine() {
		int p = Page.create(v, "Process");
		assertEquals("a b\n", h._callS(p, "readAll", Page.args("echo a b")));
		assertTrue(h._callB(p, "start", Page.args("pwd", "/")));
		Page.await(v, "wae[" + p + "].onstart(");
		assertFalse(h._callB(p, "start", Page.args("/no/such/command", "")));
		assertTrue(Page.await(v, "wae[" + p + "].onerror(").contains("command"));
		int d = Page.create(v, "Process");
		assertTrue(h._callB(d, "daemon", Page.args("echo hello")));
		assertTrue(Page.await(v, "wae[" + d + "].oncomplete(").contains("hello%0A"));
	}

	@Test
	public void tvAppStartsTheAppScreenWithAResolvedUrl() {
		int t = Page.create(v, "TvApp");
		h._callV(t, "putExtra", Page.args("from", "home"));
		h._callV(t, "start", Page.args("b c.html"));
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(TvAppActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("com.talmefen.cloud.wae.OPEN", it.getAction());
		assertEquals("http://127.0.0.1:8080/app/b+c.html", it.getStringExtra("url"));
		assertEquals(1920, it.getIntExtra("viewport", 0));
		assertEquals("home", it.getStringExtra("from"));

		h._callV(t, "startViewport", Page.args("../c.html", 1280));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals("http://127.0.0.1:8080/c.html", it.getStringExtra("url"));
		assertEquals(1280, it.getIntExtra("viewport", 0));

		h._callV(t, "start_app", Page.args("tva://host/app/ZIP_CONFIG.xml"));
		it = shadowOf(a).getNextStartedActivity();
		assertEquals("tva://host/app/ZIP_CONFIG.xml", it.getStringExtra("url"));
		assertTrue((it.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void gSenserKeepsTheLastSensorValues() {
		SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		int g = Page.create(v, "GSenser");
		assertTrue(h._callB(g, "create", Page.args("1,2")));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 1.5f, 2f, 9.8f }).build(), acc);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { 30f, 0f, -5f }).build(), mag);
		assertEquals(1.5f, h._callF(g, "getAccelerometerValueX", null), 0.001);
		assertEquals(9.8f, h._callF(g, "getAccelerometerValueZ", null), 0.001);
		assertEquals("[X=30.0, Y=0.0, Z=-5.0]", h._callS(g, "getMagneticFieldValues", null));
		assertEquals(0f, h._callF(g, "getOrientationValueX", null), 0.001);
		h._callV(g, "destory", null);
		assertTrue(shadowOf(sm).getListeners().isEmpty());
	}

	@Test
	public void mediaEventReportsMountsToTheLatestObjectOnly() {
		int first = Page.create(v, "mediaEvent");
		int m = Page.create(v, "mediaEvent");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb1")));
		assertTrue(Page.await(v, "wae[" + m + "].onMounted(").contains("usb1"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/usb1")));
		Page.await(v, "wae[" + m + "].onUnMounted(");
		for (String s : Page.scripts(v)) {
			assertFalse(s, s.contains("wae[" + first + "]."));
		}
	}
}
