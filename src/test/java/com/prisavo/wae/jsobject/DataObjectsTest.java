package com.prisavo.wae.jsobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.wae.WaeActivity;
import com.prisavo.wae.WaeJsObjectHelper;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.app.WindowActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import testutil.Page;

/** The data objects of a page: DATA.Parameters, DATA.Session, DATA.SimpleFile, DATA.DataCleaner, Cleaner. */
@RunWith(RobolectricTestRunner.class)
public class DataObjectsTest {
	WaeWebView v;
	WaeActivity a;
	WaeJsObjectHelper h;

	@Before
	public void open() {
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///a.html"), "text/html")
				.putExtra("channel", "7");
		a = Robolectric.buildActivity(WindowActivity.class, intent).setup().get();
		v = a.views.getFirst();
		h = Page.bridge(v);
	}

	@After
	public void reset() {
		WaeActivity.dbMode = WaeActivity.DBMODE_PERF_ONLY;
	}

	@Test
	public void parametersReadTheIntentAndKeepPagePreferences() {
		int p = Page.create(v, "DATA.Parameters");
		assertEquals("7", h._callS(p, "get", Page.args("channel")));
		assertEquals("none", h._callS(p, "get", Page.args("missing", "none")));
		assertEquals("file:///a.html", h._callS(p, "getData", null));
		assertEquals("text/html", h._callS(p, "getType", null));
		h._callV(p, "remove", Page.args("channel"));
		assertEquals("", h._callS(p, "get", Page.args("channel")));

		h._callV(p, "addPersistence", Page.args("user", "ann"));
		assertEquals("ann", a.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).getString("user", null));
		assertEquals("ann", h._callS(p, "getContentProviderPersistence", Page.args("user")));
		h._callV(p, "removePersistence", Page.args("user"));
		assertEquals("dflt", h._callS(p, "getPersistence", Page.args("user", "dflt")));

		WaeActivity.dbMode = WaeActivity.DBMODE_DAO;
		h._callV(p, "addContentProviderPersistenceWithAutoCommit", Page.args("area", "north"));
		assertEquals("north", PropertyContentProviderUtil.getPropertyContentProviderUtil(a).getString("area"));
		assertEquals("north", h._callS(p, "getContentProviderPersistence", Page.args("area")));
		assertFalse(a.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).contains("area"));
	}

	@Test
	public void innerFlashStoresAreXmlFilesReadBackByTheNextPage() throws Exception {
		int p = Page.create(v, "DATA.Parameters");
		h._callV(p, "addPrivateInnerFlashPersistenceWithAutoCommit", Page.args("volume", "12"));
		h._callV(p, "addPrivateInnerFlashPersistence", Page.args("draft", "x"));
		File store = new File(SystemStorageUtil.getSystemStorageUtil(a).getAppRootFile(), "TALMEFEN_CONFIGURATION.xml");
		assertTrue(FileUtils.readFileToString(store, "UTF-8").contains("name=\"volume\">12<"));

		WaeWebView next = Page.open(WindowActivity.class, "file:///b.html");
		int again = Page.create(next, "DATA.Parameters");
		assertEquals("12", Page.bridge(next)._callS(again, "getPrivateInnerFlashPersistence", Page.args("volume")));
		assertEquals("", Page.bridge(next)._callS(again, "getPrivateInnerFlashPersistence", Page.args("draft")));
	}

	@Test
	public void sessionIsSharedByEveryPage() {
		int s = Page.create(v, "DATA.Session");
		h._callV(s, "put", Page.args("token", "t 1"));
		WaeWebView other = Page.open(WindowActivity.class, "file:///b.html");
		int o = Page.create(other, "DATA.Session");
		assertEquals("t 1", Page.bridge(other)._callS(o, "get", Page.args("token")));
		Page.bridge(other)._callV(o, "remove", Page.args("token"));
		assertFalse(h._callB(s, "has", Page.args("token")));
	}

	@Test
	public void simpleFileWritesAndReadsBelowItsRoots() {
		int f = Page.create(v, "DATA.SimpleFile");
		assertTrue(h._callB(f, "writeToAppRootPath", Page.args("notes/a.txt", "hello", false)));
		assertEquals("hello", h._callS(f, "readFromAppRootPath", Page.args("notes/a.txt")));
		assertFalse(h._callB(f, "writeToAppRootPath", Page.args("notes/a.txt", "again", false)));
		assertTrue(h._callB(f, "writeToRootPath", Page.args("/b.txt", "root", true)));
		assertTrue(h._callB(f, "writeToRootPath", Page.args("/b.txt", "root 2", true)));
		assertEquals("root 2", h._callS(f, "readFromRootPath", Page.args("b.txt")));
		assertFalse(h._callB(f, "writeToAppRootPath", Page.args("../../c.txt", "out", true)));
		assertEquals("NULL", h._callS(f, "readFromRootPath", Page.args("missing.txt")));
		assertTrue(new File(h._callS(f, "getAppRootPathInInnerFlash", null), "notes/a.txt").isFile());
	}

	@Test
	public void dataCleanerClearsWebDataAndAppData() throws Exception {
		int c = Page.create(v, "DATA.DataCleaner");
		h._callV(c, "cleanCache", null);
		assertTrue(shadowOf(v).wasClearCacheCalled());
		int alias = Page.create(v, "Cleaner");
		h._callV(alias, "cleanAllViewsHistory", null);
		assertTrue(shadowOf(v).wasClearHistoryCalled());

		File kept = new File(a.getFilesDir(), "state.txt");
		FileUtils.writeStringToFile(kept, "x", "UTF-8");
		a.getSharedPreferences("JS_CONFIG", Context.MODE_PRIVATE).edit().putString("k", "v").commit();
		h._callV(alias, "cleanAppNow", null);
		assertFalse(kept.exists());
		assertEquals(0, new File(a.getFilesDir().getParentFile(), "shared_prefs").list().length);
	}

	@Test
	public void tenUpKeysInTheCleanDialogOpenTheLocalApps() {
		int c = Page.create(v, "DATA.DataCleaner");
		h._callV(c, "cleanApp", Page.args("Clean", "Remove all data?"));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove all data?", shadowOf(d).getMessage());
		for (int i = 0; i < 9; i++) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		}
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		for (int i = 0; i < 9; i++) {
			d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		}
		assertEquals("com.prisavo.wae.localapp.LocalAppActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(d.isShowing());
	}
}
