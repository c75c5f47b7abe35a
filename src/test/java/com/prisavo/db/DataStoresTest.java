package com.prisavo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.input.InputManagerGlobal;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;

import com.prisavo.db.dao.GlobalDataParamsDAO;
import com.prisavo.db.domain.DataParams;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.db.server.DBOpenHelper;
import com.prisavo.keymonitor.KeyMonitorReceiver;
import com.prisavo.market.database.AppDBHelper;
import com.prisavo.tools.DataCacher;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.tools.data.ExtraContentProviderUtil;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.file.InnerFlashSharedPeference;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

/** The settings stores behind the manifest's providers, through the DAOs and utils the program calls. */
@RunWith(RobolectricTestRunner.class)
public class DataStoresTest {

	@Test
	public void settingsStoreSavesFindsUpdatesCountsAndDeletes() {
		Application app = RuntimeEnvironment.getApplication();
		PropertyContentProviderUtil props = PropertyContentProviderUtil.getPropertyContentProviderUtil(app);
		GlobalDataParamsDAO dao = GlobalDataParamsDAO.getGlobalDataParamsDAO(app);

		// TvLauncherActivity.getPortalURL saves, WaeActivity.getServerAddr finds "mainhosturl"
		assertNotNull(dao.save(new DataParams("mainhosturl", "http://127.0.0.1:8080/")));
		assertEquals("http://127.0.0.1:8080/", dao.find("mainhosturl").value);
		// the database's creation asked for the seeding service by its class
		Intent seed = shadowOf(app).getNextStartedService();
		assertEquals("com.prisavo.db.InitDefaultDBService", seed.getComponent().getClassName());
		assertEquals(app.getPackageName(), seed.getStringExtra("PACKAGE_NAME"));

		// same name replaces the row (UNIQUE ON CONFLICT REPLACE)
		props.putString("mainhosturl", "http://127.0.0.1:9090/");
		assertEquals("http://127.0.0.1:9090/", props.getString("mainhosturl"));
		assertEquals(2, props.putString(Arrays.asList(new DataParams("TITLE", "t"), new DataParams("CAT_ID", "7"))));
		assertEquals(3, dao.getCount());
		assertEquals(1, dao.update(new DataParams("TITLE", "t2")));
		List<DataParams> page = dao.getScrollData(1, 5);
		assertEquals(2, page.size());
		assertEquals(1, props.remove("TITLE"));
		assertNull(props.getString("TITLE"));
		assertEquals(2, props.clear());
		assertEquals(0, dao.getCount());

		DeviceInfoContentProviderUtil devices = DeviceInfoContentProviderUtil.getDeviceInfoContentProviderUtil(app);
		devices.setDeviceID("00:11:22:33:44:55");
		assertEquals("00:11:22:33:44:55", devices.getString("TALMEFEN_DEVICE_ID_NAME"));
		assertEquals(1, devices.remove("TALMEFEN_DEVICE_ID_NAME"));
		assertNull(devices.getString(DeviceInfo.TALMEFEN_DEVICE_ID_NAME));
	}

	@Test
	public void upgradeRecreatesBothTables() {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new DBOpenHelper(app).getWritableDatabase();
		db.execSQL("INSERT INTO device_info (name, value) VALUES (?, ?)", new Object[] {"a", "b"});
		new DBOpenHelper(app).onUpgrade(db, 2, 3);
		Cursor c = db.rawQuery("SELECT count(*) FROM device_info", null);
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void extraStorePutsGetsAndDeletes() {
		ExtraContentProviderUtil extra = ExtraContentProviderUtil.getExtraContentProviderUtil(RuntimeEnvironment.getApplication());
		extra.putString("a", "1");
		extra.putString("b", "2");
		assertEquals("1", extra.getString("a"));
		extra.remove("a");
		assertNull(extra.getString("a"));
		assertEquals("2", extra.getString("b"));
		extra.clear();
		assertNull(extra.getString("b"));
	}

	@Test
	public void marketProviderServesAppDbServerTables() {
		Application app = RuntimeEnvironment.getApplication();
		// an app row already stored, the catalog still empty: the provider seeds the catalog
		SQLiteDatabase db = new AppDBHelper(app).getWritableDatabase();
		db.insert("appinfo", null, app("com.example.game", "14"));
		db.close();
		Cursor cata = app.getContentResolver().query(
				Uri.parse("content://com.prisavo.wae.market.provider/cataloginfo"), null, null, null, null);
		assertEquals(9, cata.getCount());
		cata.close();

		Uri apps = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		assertNotNull(app.getContentResolver().insert(apps, app("com.example.radio", "9")));
		ContentValues cat = new ContentValues();
		cat.put("category", "11");
		assertEquals(1, app.getContentResolver().update(apps, cat, "packagename=?", new String[] {"com.example.radio"}));

		Cursor ordered = app.getContentResolver().query(
				Uri.parse("content://com.prisavo.wae.market.provider/appinfoorder"), null, null, null, null);
		assertTrue(ordered.moveToFirst());
		assertEquals("资讯", ordered.getString(ordered.getColumnIndex("title_cata")));
		ordered.close();

		assertEquals(1, app.getContentResolver().delete(apps, "packagename=?", new String[] {"com.example.radio"}));
		// MarketDbManager.getAllApps reads the bare authority, which falls back to appinfo
		Cursor all = app.getContentResolver().query(
				Uri.parse("content://com.prisavo.wae.market.provider"), null, null, null, null);
		assertEquals(1, all.getCount());
		all.close();
	}

	private static ContentValues app(String pkg, String category) {
		ContentValues v = new ContentValues();
		v.put("packagename", pkg);
		v.put("title", pkg);
		v.put("category", category);
		v.put("installtime", 1L);
		return v;
	}

	@Test
	public void pageCacheIndexIsSavedAndReloaded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileOperateUtil.setRootPath(app.getCacheDir().getPath());
		DataCacher cacher = DataCacher.getDataCacher(app);
		cacher.initCacheData(); // WaeApplication.onCreate
		Thread.sleep(5); // only entries changed after the cacher started are saved
		assertTrue(cacher.addCacheData("http://127.0.0.1/a.json", "{\"a\":1}"));
		cacher.saveCacheData(); // Net.HttpClient.destory

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("TALMEFEN").getPath(), null, 0);
		Cursor c = db.rawQuery("SELECT url, count FROM CacheData", null);
		assertTrue(c.moveToFirst());
		assertEquals("http://127.0.0.1/a.json", c.getString(0));
		assertEquals(1, c.getInt(1));
		c.close();
		// an entry last changed in 1970
		db.execSQL("INSERT INTO CacheData VALUES (?, 1, 1, NULL)", new Object[] {"http://127.0.0.1/old.json"});
		db.close();
		cacher.initCacheData(); // next start: the index is read back, the data from its file
		assertEquals("{\"a\":1}", cacher.getCacheData("http://127.0.0.1/a.json"));
		cacher.saveCacheData(); // the old entry is dropped, the recent one kept
		db = SQLiteDatabase.openDatabase(app.getDatabasePath("TALMEFEN").getPath(), null, 0);
		c = db.rawQuery("SELECT url FROM CacheData", null);
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void flashPreferenceFileKeepsEntriesAfterANullValue() {
		Application app = RuntimeEnvironment.getApplication();
		// DATA.Parameters' private file: TALMEFEN/<package>/<name>.xml on external storage
		InnerFlashSharedPeference sp = InnerFlashSharedPeference.getInnerFlashSharedPeference(app, "params", 1);
		assertTrue(sp.editor.putString("a", null).putString("b", "2").commit());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "TALMEFEN/" + app.getPackageName() + "/params.xml").isFile());
		InnerFlashSharedPeference.close();
		InnerFlashSharedPeference again = InnerFlashSharedPeference.getInnerFlashSharedPeference(app, "params", 1);
		assertEquals("2", again.getString("b", null));
		assertEquals("NULL", again.getString("a", null));
	}

	@Test
	@Config(shadows = RecordingInput.class)
	public void keyBroadcastStartsTheMappedActionOrInjectsTheKey() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName page = new ComponentName(app, "com.example.Page");
		IntentFilter filter = new IntentFilter("com.talmefen.cloud.wae.OPEN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(page);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(page, filter);
		KeyMonitorReceiver.setProperty("KEY_RED", "com.talmefen.cloud.wae.OPEN", "http://127.0.0.1/red.html", "Red", "d1", "5");

		app.sendBroadcast(new Intent().setClass(app, KeyMonitorReceiver.class).putExtra("keyValue", "KEY_RED"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals("com.talmefen.cloud.wae.OPEN", started.getAction());
		assertEquals("http://127.0.0.1/red.html", started.getStringExtra("url"));
		PropertyContentProviderUtil props = PropertyContentProviderUtil.getPropertyContentProviderUtil(app);
		assertEquals("Red", props.getString("TITLE"));
		assertEquals("5", props.getString("CAT_ID"));

		app.sendBroadcast(new Intent().setClass(app, KeyMonitorReceiver.class).putExtra("keyeventemu", KeyEvent.KEYCODE_DPAD_UP));
		shadowOf(Looper.getMainLooper()).idle();
		KeyEvent up = RecordingInput.keys.poll(5, TimeUnit.SECONDS);
		assertEquals(KeyEvent.KEYCODE_DPAD_UP, up.getKeyCode());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Records the key events that Instrumentation injects. */
	@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
	public static class RecordingInput extends ShadowInputManagerGlobal {
		static final BlockingQueue<KeyEvent> keys = new LinkedBlockingQueue<KeyEvent>();

		@Implementation
		protected boolean injectInputEvent(InputEvent event, int mode) {
			if (event instanceof KeyEvent) {
				keys.add((KeyEvent) event);
			}
			return true;
		}
	}
}
