package com.prisavo.wae.jsobject.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;
import com.talmefen.ott.v2017.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import testutil.Page;

/** The UI grid objects driven through the page bridge of a started screen. */
@RunWith(RobolectricTestRunner.class)
public class GridsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	WaeWebView v;
	WaeJsObjectHelper h;
	WaeActivity a;
	String img = "file://" + new File("src/main/res/drawable/ilistbgkandy.png").getAbsolutePath();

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

	void call(int id, String method, Object... args) {
		UiPage.call(v, id, method, args);
	}

	int count(String part) {
		return UiPage.count(v, part);
	}

	void press(int key) {
		UiPage.press(a, key);
	}

	@Test
	public void everyGridShowsItsCellsAndReportsSelectionClicksAndKeys() {
		// class, columns (0: fitted to the width), event sent by selectItem, id of the title view
		Object[][] grids = { { "IGrid", 5, "SelectItem", 0 }, { "IGrid0", 0, "SelectItem", 0 },
				{ "IGridBase", 5, "Selected", R.id.item_title }, { "IGrid3", 4, "Selected", R.id.item_title },
				{ "IGridMovie", 5, "Selected", R.id.item_title }, { "IGrid2", 4, "SelectItem", R.id.grid2_title } };
		for (Object[] g : grids) {
			String name = (String) g[0];
			int id = Page.create(v, "UI." + name);
			Page.await(v, "wae[" + id + "].onCreated(");
			String on = "wae[" + id + "].on";
			String json = "[";
			for (int i = 0; i < 8; i++) {
				if (name.equals("IGrid")) {
					json += (i > 0 ? "," : "") + "[\"" + img + "\",\"\",\"\",\"\"]";
				} else if (name.equals("IGrid0")) {
					call(id, "addData", img, "", "", "");
				} else if (name.equals("IGrid2")) {
					call(id, "addData", img, "cell " + i, "", "", "");
				} else if (name.equals("IGridBase")) {
					json += (i > 0 ? "," : "") + "[\"cell " + i + "\",\"" + img + "\",\"\",\"\",\"\"]";
				} else {
					call(id, "addData", "cell " + i, img, "", "", "");
				}
			}
			if (json.length() > 1) {
				call(id, "addDataByJson", json + "]");
			}
			call(id, "update");
			call(id, "move", 0, 0, 1200, 800);
			call(id, "show", true);
			GridView grid = (GridView) a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
			assertEquals(name, 8, grid.getAdapter().getCount());
			if ((Integer) g[1] > 0) {
				assertEquals(name, g[1], grid.getNumColumns());
			}
			ViewGroup cell = (ViewGroup) grid.getChildAt(1);
			assertTrue(name, ((ImageView) cell.getChildAt(0)).getDrawable() != null);
			if ((Integer) g[3] != 0) {
				assertEquals(name, "cell 1", ((TextView) cell.findViewById((Integer) g[3])).getText().toString());
			}

			call(id, "selectItem", 1);
			assertEquals(name, 1, grid.getSelectedItemPosition());
			assertEquals(name, 1, count(on + g[2] + "( { arguments : [1]"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

			press(KeyEvent.KEYCODE_ENTER);
			assertEquals(name, 1, count(on + "Keydown( { arguments : [66,1"));
			assertEquals(name, 1, count(on + "Click( { arguments : [1]"));
			press(KeyEvent.KEYCODE_DPAD_UP);
			assertEquals(name, 1, count(on + "Keydown( { arguments : [19,1"));
			press(KeyEvent.KEYCODE_DPAD_RIGHT);
			assertEquals(name, 2, grid.getSelectedItemPosition());
			call(id, "hide");
			assertEquals(name, View.GONE, grid.getVisibility());
		}
	}

	@Test
	public void grid2PagesThreeRowsAndShowsItsSelectorOnlyWhileFocused() {
		int id = Page.create(v, "UI.IGrid2");
		for (int i = 0; i < 20; i++) {
			call(id, "addData", img, "cell " + i, "", "", "");
		}
		call(id, "update");
		call(id, "move", 0, 0, 1200, 800);
		call(id, "show", true);
		GridView grid = (GridView) a.getRootView().getChildAt(a.getRootView().getChildCount() - 1);
		assertEquals(1, count("wae[" + id + "].onSelected( { arguments : [0]"));
		assertTrue(grid.getSelector() instanceof android.graphics.drawable.StateListDrawable);
		call(id, "selectItem", 1);
		press(KeyEvent.KEYCODE_PAGE_DOWN);
		assertEquals(13, grid.getSelectedItemPosition());
		press(KeyEvent.KEYCODE_PAGE_DOWN);
		assertEquals(17, grid.getSelectedItemPosition());
		press(KeyEvent.KEYCODE_PAGE_UP);
		assertEquals(5, grid.getSelectedItemPosition());
		press(KeyEvent.KEYCODE_MENU);
		assertEquals(1, count("wae[" + id + "].onKeydown( { arguments : [82,5,0]"));
		call(id, "hide");
		assertTrue(grid.getSelector() instanceof android.graphics.drawable.ColorDrawable);
	}
}
