package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import testutil.LocalServer;
import testutil.Page;

/** The UI list objects driven through the page bridge of a started screen. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	static final File PNG = new File("src/main/res/drawable/ilistbgkandy.png");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	WaeWebView v;
	WaeJsObjectHelper h;
	WaeActivity a;
	String img = "file://" + PNG.getAbsolutePath();

	@Before
	public void open() throws Exception {
		WaeSettings.s().localImageCacheRoot = tmp.newFolder().getPath();
		v = Page.open(WindowActivity.class, "file:///a.html");
		h = Page.bridge(v);
		a = v.activity;
	}

	@After
	public void reset() {
		WaeSettings.s().localImageCacheRoot = null;
	}

	static void idle() {
		UiPage.idle();
	}

	void call(int id, String method, Object... args) {
		UiPage.call(v, id, method, args);
	}

	int count(String part) {
		return UiPage.count(v, part);
	}

	void press(int key) {
		UiPage.press(a, key);
	}

	/** A list object created by the page, with rows added and shown focused; returns its id. */
	int list(String name, int rows) {
		int id = Page.create(v, "UI." + name);
		Page.await(v, "wae[" + id + "].onCreated(");
		for (int i = 0; i < rows; i++) {
			if (name.equals("IListKandy") || name.equals("IList3Col")) {
				call(id, "addData", i, img, "row " + i);
			} else {
				call(id, "addData", "row " + i, img, img);
			}
		}
		call(id, "update");
		call(id, "move", 0, 0, 800, 600);
		call(id, "show", true);
		return id;
	}

	ListView view() {
		View top = a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
		return (ListView) (top instanceof ListView ? top : ((ViewGroup) top).getChildAt(1));
	}

	static String texts(View row) {
		if (row instanceof TextView) {
			return ((TextView) row).getText() + " ";
		}
		String s = "";
		for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
			s += texts(((ViewGroup) row).getChildAt(i));
		}
		return s;
	}

	static boolean hasImage(ViewGroup row) {
		for (int i = 0; i < row.getChildCount(); i++) {
			View c = row.getChildAt(i);
			if (c instanceof ImageView && ((ImageView) c).getDrawable() != null) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void everyListShowsItsRowsAndReportsSelectionClicksAndKeys() {
		// class, event sent by selectItem (null: none), Click events per ENTER press
		String[][] lists = { { "IList", "SelectItem", "1" }, { "IListTitle1", "SelectItem", "1" },
				{ "IListKandy", "SelectItem", "1" }, { "IList3Col", "SelectItem", "1" }, { "IList0", null, "1" },
				{ "IList3", null, "1" }, { "IList4", null, "1" }, { "IList5", null, "1" }, { "IList5m", null, "1" },
				{ "IList5o", null, "1" }, { "IList6", null, "1" }, { "IList2", "Selected", "1" },
				{ "IListUtv", null, "1" }, { "IListDark", null, "1" }, { "IListUtv2", "SelectItem", "1" } };
		for (String[] l : lists) {
			int id = list(l[0], 4);
			String on = "wae[" + id + "].on";
			ListView list = view();
			assertTrue(l[0], list.getChildCount() > 2);
			assertTrue(l[0] + ": " + texts(list.getChildAt(1)), texts(list.getChildAt(1)).contains("row 1"));
			assertTrue(l[0], hasImage((ViewGroup) list.getChildAt(0)));

			call(id, "selectItem", 2);
			assertEquals(l[0], 2, list.getSelectedItemPosition());
			if (l[1] != null) {
				assertEquals(l[0], 1, count(on + l[1] + "( { arguments : [2]"));
			} else {
				assertEquals(l[0], 0, count(on + "SelectItem(") + count(on + "Selected( { arguments : [2]"));
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			assertTrue(l[0], count(on + "Selected( { arguments : [2]") > 0);

			press(KeyEvent.KEYCODE_ENTER);
			assertEquals(l[0], Integer.parseInt(l[2]), count(on + "Click( { arguments : [2]"));
			press(KeyEvent.KEYCODE_DPAD_LEFT);
			assertEquals(l[0], 1, count(on + "Keydown( { arguments : [21"));
			call(id, "hide");
			assertFalse(l[0], list.isShown());
			assertSame(l[0], v, a.topView);
		}
	}

	@Test
	public void selectionIsReportedOnceItSettlesAndEverySeventhWakesThePage() {
		int id = list("IList", 10);
		for (int i = 1; i <= 7; i++) {
			call(id, "selectItem", i);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, count("wae[" + id + "].onSelected("));
		assertEquals(1, count("wae[" + id + "].onSelected( { arguments : [7]"));
		assertEquals(1, count("wae[" + id + "].onWakeup("));
	}

	@Test
	public void selectItemKeepsAVisibleRowWhereItIs() {
		int id = list("IList0", 30);
		ListView list = view();
		call(id, "selectItem", 20);
		int top = list.getChildAt(21 - list.getFirstVisiblePosition()).getTop();
		call(id, "selectItem", 21);
		assertEquals(21, list.getSelectedItemPosition());
		assertEquals(top, list.getChildAt(21 - list.getFirstVisiblePosition()).getTop());
	}

	@Test
	public void longPressIsReportedOnceAndClicksNothing() {
		int id = list("IListUtv", 4);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER);
		a.dispatchKeyEvent(down);
		a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, down.getEventTime() + 600, 1, KeyEvent.FLAG_LONG_PRESS));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals(1, count("wae[" + id + "].onKeyLongPress( { arguments : [66,0]"));
		assertEquals(0, count("wae[" + id + "].onClick("));
	}

	@Test
	public void destroyedFromTheBridgeThreadTheListLeavesTheScreen() throws Exception {
		final int id = list("IList2", 4);
		int views = a.getRootView().getChildCount();
		Thread bridge = new Thread(new Runnable() {
			public void run() {
				h._callV(id, "destory", Page.args());
			}
		});
		bridge.start();
		bridge.join(5000);
		idle();
		assertEquals(views - 1, a.getRootView().getChildCount());
		assertSame(v, a.topView);
	}

	@Test
	public void rowImagesComeOverHttpThroughTheCache() throws Exception {
		LocalServer server = new LocalServer().put("/logo.png", Files.readAllBytes(PNG.toPath()));
		try {
			int id = Page.create(v, "UI.IList");
			Page.await(v, "wae[" + id + "].onCreated(");
			call(id, "addData", "tv", img, server.url("/logo.png"));
			call(id, "update");
			call(id, "move", 0, 0, 800, 600);
			call(id, "show", true);
			ImageView logo = (ImageView) view().getChildAt(0).findViewById(com.talmefen.ott.v2017.R.id.itemlogo);
			long end = System.currentTimeMillis() + 5000;
			while (logo.getDrawable() == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
				idle();
			}
			assertNotNull(logo.getDrawable());
			assertEquals(View.VISIBLE, logo.getVisibility());
			assertEquals(1, server.requests.size());
		} finally {
			server.stop();
		}
	}
}
