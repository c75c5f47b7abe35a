package com.talmefen.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.view.IntegerInputPreference;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import testutil.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notices>\n"
			+ "<data id=\"1\" type=\"2\" begin=\"00/01/01 00:00:00\" end=\"99/12/31 23:59:59\" title=\"Simple\" content=\"Simple body\" duration=\"2\" bj_transparency=\"0.5\"/>\n"
			+ "<data id=\"2\" type=\"3\" begin=\"00/01/01 00:00:00\" end=\"99/12/31 23:59:59\" title=\"Marquee\" content=\" moving\" position=\"3\" bj_transparency=\"0.8\"/>\n"
			+ "<data id=\"3\" type=\"2\" begin=\"00/01/01 00:00:00\" end=\"01/01/01 00:00:00\" title=\"Expired\" content=\"old\" bj_transparency=\"0.5\"/>\n"
			+ "</notices>\n";

	Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		NotificationService.isRunning = false;
	}

	List<View> windows() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void showsFetchedNoticesInTurnAndDropsExpired() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fetch_cycle", 600)
				.putInt("notice_interval", 20).putInt("notice_duration", 5).commit();
		LocalServer server = new LocalServer().put("/notice.xml", XML);
		try {
			Intent it = new Intent(app, NotificationService.class).putExtra("message_server", server.url("/notice.xml"));
			ServiceController<NotificationService> c = Robolectric.buildService(NotificationService.class, it).create().startCommand(0, 1);
			assertTrue(NotificationService.isRunning);
			// each round shows the queue head once the fetch has filled it
			for (int i = 0; i < 100 && windows().isEmpty(); i++) {
				Thread.sleep(50);
				idle(20000);
			}
			assertEquals("GET /notice.xml", server.requests.get(0));
			assertEquals(1, windows().size());
			assertEquals("Simple", ((TextView) windows().get(0).findViewById(R.id.txt_title)).getText().toString());
			// the notice's own duration, not the 5 s setting
			idle(2000);
			assertTrue(windows().isEmpty());

			idle(18000);
			assertEquals(1, windows().size());
			View marquee = windows().get(0);
			assertTrue(((TextView) marquee.findViewById(R.id.mytview)).getText().toString().startsWith("Marquee moving"));
			assertEquals(View.VISIBLE, marquee.findViewById(R.id.lint).getVisibility());
			idle(5500);
			assertTrue(windows().isEmpty());

			idle(14500);
			assertEquals("Simple", ((TextView) windows().get(0).findViewById(R.id.txt_title)).getText().toString());
			c.destroy();
			assertFalse(NotificationService.isRunning);
		} finally {
			server.stop();
		}
	}

	@Test
	public void emptiedIntervalsWaitASecondInsteadOfSpinning() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("fetch_cycle", 0)
				.putInt("notice_interval", 0).commit();
		NotificationService service = Robolectric.buildService(NotificationService.class).get();
		// called as the host's create() and startCommand() call them, without their idling, so that a
		// task re-posted at once fails here instead of stalling the test
		service.onCreate();
		service.onStartCommand(new Intent().putExtra("message_server", "http://127.0.0.1:1/notice.xml"), 0, 1);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 100 && !main.isIdle(); i++) {
			main.runOneTask();
		}
		assertTrue(main.isIdle());
		idle(3000);
		assertTrue(main.isIdle());
		service.onDestroy();
	}

	@Test
	public void bootCompleteStartsService() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName());
		assertTrue(app.getPackageManager().queryBroadcastReceivers(boot, 0).toString().contains(BootCompleteReceiver.class.getName()));
		new BootCompleteReceiver().onReceive(app, boot);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
		assertNotNull(app.getPackageManager().resolveService(started, 0));
		// no message_server: runs, fetches and shows nothing
		Robolectric.buildService(NotificationService.class, started).create().startCommand(0, 1);
		idle(3600 * 1000);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void settingsScreenStartsServiceAndStoresInts() {
		NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
		assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(300, NotificationActivity.getFetchCycle(app));

		ListView list = activity.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
		IntegerInputPreference pref = (IntegerInputPreference) list.getAdapter().getItem(0);
		assertEquals("fetch_cycle", pref.getKey());
		list.performItemClick(null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		pref.getEditText().setText("42");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(42, NotificationActivity.getFetchCycle(app));
		assertEquals(10, NotificationActivity.getNoticeDuration(app));

		NotificationService.isRunning = true;
		Robolectric.buildActivity(NotificationActivity.class).setup();
		assertEquals(null, shadowOf(app).getNextStartedService());
	}
}
