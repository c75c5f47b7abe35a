package com.talmefen.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmefen.service.notifiction.utils.NoticeItemInfo;
import com.talmefen.service.notifiction.utils.NoticesQueue;
import com.talmefen.service.notifiction.utils.XmlUtil;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;


@RunWith(RobolectricTestRunner.class)
public class NoticeDialogsTest {
	Application app = RuntimeEnvironment.getApplication();

	List<View> windows() {
		WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	static NoticeItemInfo notice(int id, int position) {
		NoticeItemInfo info = new NoticeItemInfo();
		info.id = id;
		info.title = "T" + id;
		info.content = "C" + id;
		info.position = position;
		return info;
	}

	@Test
	public void simpleShowsUntilDelayOrCancel() {
		DlgSimple dlg = new DlgSimple(app);
		final List<Integer> read = new ArrayList<Integer>();
		dlg.setOnReadOneListener(new DlgSimple.OnReadOneListener() {
			@Override
			public void hasRead(int id) {
				read.add(id);
			}
		});
		assertTrue(dlg.popDialog(notice(7, 1), 5000));
		// shown at once on the main thread
		assertEquals(1, windows().size());
		View v = windows().get(0);
		assertEquals("T7", ((TextView) v.findViewById(R.id.txt_title)).getText().toString());
		assertEquals("C7", ((TextView) v.findViewById(R.id.txt_content)).getText().toString());
		assertTrue(((AnimationDrawable) v.findViewById(R.id.imageView1).getBackground()).isRunning());
		idle(1000);
		v.findViewById(R.id.bt_cancel).performClick();
		assertTrue(windows().isEmpty());
		assertEquals(7, (int) read.get(0));

		// the first notice's timer must not close the second early
		dlg.popDialog(notice(8, 1), 5000);
		idle(4500);
		assertEquals(1, windows().size());
		idle(600);
		assertTrue(windows().isEmpty());
	}

	@Test
	public void marqueeScrollsOnEachSideAndLeaves() {
		DlgMarqueeNew dlg = new DlgMarqueeNew(app);
		int height = ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
		int[] side = {Gravity.LEFT, Gravity.TOP, Gravity.RIGHT, Gravity.BOTTOM};
		for (int pos = 0; pos < 4; pos++) {
			dlg.popDialog(notice(pos, pos), 4000);
			assertEquals("position " + pos, 1, windows().size());
			View v = windows().get(0);
			boolean vertical = pos == 0 || pos == 2;
			LinearLayout strip = (LinearLayout) v.findViewById(vertical ? R.id.lint2 : R.id.lint);
			TextView text = (TextView) v.findViewById(vertical ? R.id.mytview2 : R.id.mytview);
			assertEquals(View.VISIBLE, strip.getVisibility());
			assertEquals(View.GONE, v.findViewById(vertical ? R.id.lint : R.id.lint2).getVisibility());
			assertEquals(side[pos], ((LinearLayout) v).getGravity() & (vertical ? Gravity.HORIZONTAL_GRAVITY_MASK : Gravity.VERTICAL_GRAVITY_MASK));
			if (vertical) {
				assertEquals(0, text.getScrollX());
				assertEquals(50 - height, text.getScrollY());
			}
			idle(3100);
			assertEquals(View.VISIBLE, text.getVisibility());
			assertTrue(vertical ? text.getScrollY() > 50 - height : text.getScrollX() != 0);
			idle(1500);
			assertTrue("position " + pos, windows().isEmpty());
		}
	}

	@Test
	public void oldMarqueeScrollsThenHidesAndFinishes() throws Exception {
		DlgMarqueeOld dlg = new DlgMarqueeOld(app);
		assertEquals(1, windows().size());
		View strip = windows().get(0).findViewById(R.id.lint);
		final CountDownLatch finished = new CountDownLatch(1);
		dlg.OnFinished(new DlgMarqueeOld.CallBack() {
			@Override
			public void finish() {
				finished.countDown();
			}
		});
		NoticeItemInfo info = notice(1, 1);
		info.interval = 1;
		dlg.popDialog(info, 0);
		assertEquals(View.VISIBLE, strip.getVisibility());
		for (int i = 0; i < 20 && strip.getVisibility() == View.VISIBLE; i++) {
			idle(1000);
		}
		assertEquals(View.INVISIBLE, strip.getVisibility());
		assertTrue(finished.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void parsesNoticesAndQueuesThem() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<notices>\n"
				+ "<data id=\"5\" type=\"3\" begin=\"13/12/12 13:00:00\" end=\"13/12/13 13:00:00\" title=\"A\" content=\"a\" position=\"2\" text_color=\"#112233\" bj_transparency=\"0.5\"/>\n"
				+ "<data id=\"6\" begin=\"13/12/12 13:00:00\" end=\"13/12/14 13:00:00\" title=\"B\" bj_transparency=\"0.5\"/>\n"
				+ "</notices>\n";
		ArrayList<NoticeItemInfo> list = XmlUtil.parseData(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		assertEquals(2, list.size());
		NoticeItemInfo a = list.get(0);
		NoticeItemInfo b = list.get(1);
		assertEquals(5, a.id);
		assertEquals(NoticeItemInfo.NOTICE_MARQUEE, a.type);
		assertEquals("a", a.content);
		assertEquals(2, a.position);
		assertEquals(0xFF112233, a.text_color);
		assertEquals(0.5f, a.bj_alpha, 0);
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		assertEquals(f.parse("2013/12/12 13:00:00"), a.begin);
		assertEquals(1, b.type);
		assertEquals(1, b.position);

		NoticesQueue q = new NoticesQueue();
		q.addNotice(a);
		q.addNotice(b);
		q.addNotice(XmlUtil.parseData(new ByteArrayInputStream(xml.getBytes("UTF-8"))).get(0));
		assertEquals(2, q.getCount());
		assertSame(a, q.peekNotice());
		assertSame(b, q.peekNotice());
		assertSame(a, q.peekNotice());
		assertEquals(1, q.clearNotices(f.parse("2013/12/13 14:00:00").getTime()));
		assertSame(b, q.popNotice());
		assertNull(q.popNotice());
		assertNull(q.peekNotice());
	}
}
