package com.talmefen.service.notification;

import android.app.Service;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.talmefen.service.notifiction.utils.NoticesQueue;
import com.talmefen.service.notifiction.utils.XmlUtil;
import com.talmefen.utils.NetTool;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Fetches the notice XML from the "message_server" extra every fetch cycle and shows the queued
 * notices in turn, each notice interval, for the notice duration (NotificationActivity settings)
 * unless the notice gives its own duration in seconds.
 */
public class NotificationService extends Service {
	private static final String TAG = "TalmefenNotificationService";

	public static boolean isRunning = false;
	/** Face for the marquee text; null keeps the default. */
	public static Typeface fontFace = null;

	private final NoticesQueue queue = new NoticesQueue();
	private Handler handler;
	private DlgSimple dlgSimple;
	private DlgMarqueeNew dlgMarquee;
	private String messageServer;

	public static void log(String msg) {
		Log.d(TAG, msg);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isRunning = true;
		handler = new Handler();
		dlgSimple = new DlgSimple(this);
		dlgMarquee = new DlgMarqueeNew(this);
		handler.postDelayed(showTask, Math.max(1, NotificationActivity.getNoticeInterval(this)) * 1000L);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String url = intent == null ? null : intent.getStringExtra("message_server");
		log("onStartCommand message_server=" + url);
		if (url != null && !url.equals(messageServer)) {
			messageServer = url;
			handler.removeCallbacks(fetchTask);
			handler.post(fetchTask);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		isRunning = false;
		super.onDestroy();
	}

	private final Runnable fetchTask = new Runnable() {
		@Override
		public void run() {
			final String url = messageServer;
			new Thread(new Runnable() {
				@Override
				public void run() {
					fetch(url);
				}
			}).start();
			handler.postDelayed(this, Math.max(1, NotificationActivity.getFetchCycle(NotificationService.this)) * 1000L);
		}
	};

	private void fetch(String url) {
		InputStream in = NetTool.getStreamFromUrl(url);
		if (in == null) {
			log("fetch failed: " + url);
			return;
		}
		ArrayList<NoticeItemInfo> list = XmlUtil.parseData(in);
		try {
			in.close();
		} catch (IOException e) {
		}
		if (list == null) {
			return;
		}
		log("fetched " + list.size() + " notices from " + url);
		for (NoticeItemInfo info : list) {
			queue.addNotice(info);
		}
	}

	private final Runnable showTask = new Runnable() {
		@Override
		public void run() {
			queue.clearNotices(System.currentTimeMillis());
			NoticeItemInfo info = queue.peekNotice();
			long duration = (info != null && info.duration > 0 ? info.duration
					: NotificationActivity.getNoticeDuration(NotificationService.this)) * 1000L;
			if (info != null && info.type == NoticeItemInfo.NOTICE_MARQUEE) {
				dlgMarquee.popDialog(info, duration);
			} else if (info != null && info.type == NoticeItemInfo.NOTICE_SIMPLE) {
				dlgSimple.popDialog(info, duration);
			}
			handler.postDelayed(this, Math.max(1, NotificationActivity.getNoticeInterval(NotificationService.this)) * 1000L);
		}
	};
}
