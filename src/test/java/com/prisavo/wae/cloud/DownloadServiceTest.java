package com.prisavo.wae.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;

import testutil.LocalServer;
import testutil.Page;

/** HLS recording: StreamDownloader starts DownloadService, which records through hlsdownloader. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer live;

	@Before
	public void serve() throws Exception {
		live = new LocalServer().put("/live/p.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:3\n"
				+ "#EXTINF:5.0,\na.ts\n#EXTINF:5.0,\nb.ts\n").put("/live/a.ts", "AA").put("/live/b.ts", "BB");
	}

	@After
	public void stop() {
		live.stop();
	}

	@Test
	public void streamDownloaderRecordsThroughService() throws Exception {
		WaeWebView v = Page.open(WindowActivity.class, "file:///a.html");
		File rec = tmp.newFolder("rec");
		int s = Page.create(v, "StreamDownloader");
		Page.bridge(v)._callV(s, "start", Page.args(live.url("/live/p.m3u8"), rec, 6));
		Intent intent = shadowOf(v.activity).getNextStartedService();
		while (!intent.getComponent().getClassName().equals(DownloadService.class.getName())) {
			intent = shadowOf(v.activity).getNextStartedService();
		}

		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class, intent).create();
		service.get().usb_root = tmp.newFolder("usb").getPath();
		service.startCommand(0, 1);
		File ts = new File(rec, "v.ts");
		awaitContent(ts, "AABB", 12000);
		assertTrue(FileUtils.readFileToString(new File(rec, "playlist.m3u8"), "UTF-8").contains("b.ts\n#EXT-X-ENDLIST"));

		// a delayed recording beside the service's own poll alarm keeps its url, path and duration
		Page.bridge(v)._callV(s, "delay", Page.args(live.url("/live/p.m3u8"), rec, 6, 60));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) v.activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm == null || a.getTriggerAtMs() > alarm.getTriggerAtMs()) {
				alarm = a;
			}
		}
		Intent delayed = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(live.url("/live/p.m3u8"), delayed.getStringExtra("url"));
		assertEquals(rec.getPath(), delayed.getStringExtra("path"));
		assertEquals(6, delayed.getIntExtra("duration", 0));
	}

	@Test
	public void pollerRecordsOpenWindowsAndSkipsEmptyInfo() throws Exception {
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.usb_root = tmp.newFolder("usb").getPath();
		tmp.newFolder("usb", "disk");
		service.status_path = tmp.newFolder("status").getPath() + "/";
		File rec = tmp.newFolder("status", "rec2");
		long now = System.currentTimeMillis() / 1000;
		FileUtils.writeStringToFile(new File(rec, "down.info"), "{runname:'r2', starttime:" + (now - 1) + ", total:4, churl:'"
				+ live.url("/live/p.m3u8") + "', downpath:'" + rec.getPath() + "'}", "UTF-8");
		tmp.newFolder("status", "empty");
		tmp.newFile("status/empty/down.info");
		service.onHandleIntent(new Intent());
		awaitContent(new File(rec, "v.ts"), "AA", 5000);

		// a download whose thread has not run yet is stopped when its status folder is gone
		DownloadService.DownThr fresh = new DownloadService.DownThr(live.url("/live/p.m3u8"), tmp.getRoot() + "/gone", 4);
		DownloadService.downpool.put(fresh.path, fresh);
		service.scanStatusPath();
		assertTrue(fresh.worker.stop_flag);
	}

	static void awaitContent(File f, String want, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		String got = null;
		while (System.currentTimeMillis() < end) {
			got = f.exists() ? FileUtils.readFileToString(f, "UTF-8") : null;
			if (want.equals(got)) {
				return;
			}
			Thread.sleep(50);
		}
		assertEquals(want, got);
	}
}
