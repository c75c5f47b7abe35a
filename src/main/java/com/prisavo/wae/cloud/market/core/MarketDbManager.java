/*
 * Keeps a content-provider table of launchable, non-system installed apps in step with the package
 * manager, and caches each app's icon as a PNG named after its package in the icon cache folder.
 * init reconciles the table with the installed packages: it deletes rows (and their icons) for
 * packages that are gone or hidden, and inserts rows for listed packages that have none.
 * addInstallRecord writes one row, taking the icon from a remote URL, then an existing cached
 * file, then the installed app's own icon. Changes made by removeInstallRecord, init and
 * addInstallRecord (unless the package is hidden) notify observers of the table URI and send a
 * DataBaseChanged broadcast. Hidden packages live in the set returned by
 * HiddedAppsList.hiddedPackages(), which init and installNewApp may add to.
 */
package com.prisavo.wae.cloud.market.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.UrlTool;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.HiddedAppsList;
import com.prisavo.wae.utils.Market.IAppDbManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.CopyUtils;

public class MarketDbManager implements IAppDbManager {
	private static final String TAG = "TalmefenMarketPlugin";
	/**
	 * Folder holding one <package>.png file per cached icon; it is both searched and written by
	 * the icon methods.
	 */
	private File iconCache;
	private Context context;
	/**
	 * Package name to URL pairs stored by addAppIcon and emptied by clearIconMap.
	 */
	private HashMap<String, String> iconMap = new HashMap<String, String>();
	
	public MarketDbManager (Context c, File cache) {
		iconCache = cache;
		context = c;
	}
	
	public void clearIconMap () {
		iconMap.clear();
	}
	
	@Override
	public File getIconCache () {
		return iconCache;
	}
	
	@Override
	public String getAppIcon (String pkname) {
		// Returns an existing cached PNG path if one is found; otherwise it renders the installed
		// icon into the cache. It returns "" when the package is not installed, so no file is
		// created for unknown packages.
		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo pki = pm.getApplicationInfo(pkname, 0);
			String pk_fn = pki.packageName + ".png";
			File ff[] = iconCache.listFiles();
			if (ff != null) {
				for (File one : ff) {
					if (one.getName().equals(pk_fn)) {
						return one.getAbsolutePath();
					}
				}
			}
			// An empty file is created first; if creation fails silently, the exists checks below
			// skip rendering and the method returns "".
			File f = new File (iconCache, pk_fn);
			if (!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
				}
			}
			
			Drawable dd = pm.getApplicationIcon(pkname);
			if (dd != null && f.exists()) {
				Bitmap bmp = toBitmap(dd);
				if (bmp != null && f.exists()) {
					try {
						writePng(bmp, f);
						ApkInstallerTools ut = ApkInstallerTools.getInstance();
						// Mode 666 is read and write for owner, group and others.
						ut.chmod("666", f.getAbsolutePath());
						return f.getAbsolutePath();
					} catch (FileNotFoundException e) {
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			
		}
		
		return "";
	}
	
	/** Icons that are not bitmaps (adaptive icons, API 26+) are drawn into one. */
	private static Bitmap toBitmap(Drawable dd) {
		// A BitmapDrawable already holds a bitmap, so it is returned as is without drawing.
		if (dd instanceof BitmapDrawable) {
			return ((BitmapDrawable) dd).getBitmap();
		}
		// Intrinsic size is -1 for drawables with no fixed size; Math.max turns that into 1, e.g.
		// width -1 gives a 1-pixel-wide bitmap, because createBitmap rejects sizes below 1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, dd.getIntrinsicWidth()), Math.max(1, dd.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		// Bounds must be set before draw, since a drawable paints only inside its bounds and would
		// otherwise not fill the bitmap.
		dd.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
		dd.draw(canvas);
		return bmp;
	}

	/** Writes bmp to f as PNG and closes the file. */
	private static void writePng(Bitmap bmp, File f) throws FileNotFoundException {
		FileOutputStream fos = new FileOutputStream(f);
		try {
			// PNG is lossless, so the quality value 100 has no effect.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Tries three sources in order: download from remote into <pkname>.png, an existing cached
	 * file of that name, then the installed app's icon. Returns "" when none succeeds.
	 */
	private String fetchAppIcon (String pkname, String remote) {
		Log.v(TAG, "src web icon=" + remote);
		String fn = pkname + ".png";
		File f = new File (iconCache, fn);
		
		// A null or empty remote URL skips the download and goes straight to the cache lookup.
		if (remote != null && !remote.equals("")) {
			InputStream stream = UrlTool.getStreamFromUrl(remote);
			if (stream != null) {
				if (!f.exists()) {
					try {
						f.createNewFile();
					} catch (IOException e) {
					}
				}
				
				if (f.exists()) {
					OutputStream os = null;
					try {
						os = new FileOutputStream (f);
						// Any exception during the copy is swallowed and control falls through to
						// the cached-file lookup below.
						CopyUtils.copy(stream, os);
						ApkInstallerTools ut = ApkInstallerTools.getInstance();
						ut.chmod("666", f.getAbsolutePath());
						String ll = f.getAbsolutePath();
						Log.v(TAG, "local icon=" + ll);
						return ll;
					} catch (Exception e) {
					} finally {
						try {
							if (os != null) {
								os.close();
							}
						} catch (IOException e) {
						}
						try {
							stream.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}

		// A missing or unreadable cache folder makes listFiles return null, which skips this
		// lookup.
		File[] ff = iconCache.listFiles();
		if (ff != null) {
			for (File one : ff) {
				if (one.getName().equals(fn)) {
					String ll = one.getAbsolutePath();
					Log.v(TAG, "local icon=" + ll);
					return ll;
				}
			}
		}
		
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		
		PackageManager pm = context.getPackageManager();
		try {
			Drawable dd = pm.getApplicationIcon(pkname);
			if (dd != null && f.exists()) {
				Bitmap bmp = toBitmap(dd);
				if (bmp != null && f.exists()) {
					writePng(bmp, f);
					ApkInstallerTools ut = ApkInstallerTools.getInstance();
					ut.chmod("666", f.getAbsolutePath());
					String ll = f.getAbsolutePath();
					Log.v(TAG, "local icon=" + ll);
					return ll;
				}
			}
		} catch (Exception e) {
		}

		return "";
	}
	
	@Override
	public void addInstallRecord(String pkName) {
		// appInfoFromPkname never returns null, so the null check in installNewApp only matters
		// for the AppInfo overload.
		AppInfo app = appInfoFromPkname(pkName);
		installNewApp (app);
	}
	
	@Override
	public void addInstallRecord(AppInfo info) {
		installNewApp (info);
	}

	@Override
	public ArrayList<String> getAllInstallRecords() {
		ArrayList<String> ret = new ArrayList<String>();
		ArrayList<AppInfo> all = getAllApps();
		for (AppInfo one : all) {
			ret.add(one.apk_name);
		}
		return ret;
	}

	@Override
	public void removeInstallRecord(String pkname) {
		ContentResolver resolver = context.getContentResolver();
		// Locks the resolver object as installNewApp does, so when both get the same instance a
		// delete cannot run between its existence check and its insert or update.
		synchronized (resolver) {
			String where = "packagename=?";
			String[] where_arg = new String[]{pkname};
			Uri uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
			Log.v (TAG, "delete ---> " + pkname);
			resolver.delete(uri, where, where_arg);
			resolver.notifyChange(uri, null);
		}
		// 广播数据库发生了改变
		Intent it = new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(it);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
	}

	/**
	 * Reconciles the table with installed packages in three steps: collect eligible local
	 * packages, delete table rows not among them, then insert rows for local packages missing from
	 * the table.
	 */
	public void init () {
		Log.v(TAG, "Initialing database...");
		Log.v(TAG, "HiddedAppsList=" + HiddedAppsList.hiddedPackages().toString());

		// 1. 从本地获取所有的记录
		Set<String> apk_set_in_loc = new HashSet<String>();
		PackageManager pm1 = context.getPackageManager();
		List<PackageInfo> pks = pm1.getInstalledPackages(0);
		// A package counts only if it is not hidden, lacks FLAG_SYSTEM and has a launch intent;
		// e.g. a system app with a launcher icon is still left out.
		for (PackageInfo one : pks) {
			// 此处剔除系统应用
			// 剔除没有入口的应用
			if (!HiddedAppsList.hiddedPackages().contains(one.packageName)
					&& ((one.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
					&& pm1.getLaunchIntentForPackage(one.packageName) != null) {
				apk_set_in_loc.add(one.packageName);
			}
		}

		// 2. 从数据库里查询所有数据
		Uri uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri, null, null, null, null);
		// 本地已有的
		Set<String> apk_set_in_db = new HashSet<String>();
		HashMap<String, String> iconinfos = new HashMap<String, String>();
		// db弄里要删的
		Set<String> need_to_remove = new HashSet<String>();
		if (cursor != null) {
			Log.i(TAG, "data count = " + cursor.getCount());
			boolean isOk = cursor.moveToFirst();
			while (isOk) {
				String name = cursor.getString(cursor
						.getColumnIndex("packagename"));
				// A row survives only if its package is still eligible and not hidden; otherwise
				// it is queued for deletion.
				if (apk_set_in_loc.contains(name) && !HiddedAppsList.hiddedPackages().contains(name)) {
					apk_set_in_db.add(name);
				} else {
					need_to_remove.add(name);
				}
				isOk = cursor.moveToNext();
			}
			cursor.close();
		}
		
		// 删除数据库里的无记录应用
		for (String one : need_to_remove) {
			// 删除 icon
			File f = new File(iconCache, one + ".png");
			if (f.exists()) {
				f.delete();
			}
			// 从数据库删除
			String where = "packagename=?";
			String[] where_arg = new String[]{one};
			Log.v (TAG, "delete from db ---> " + one);
			// The delete matches by package name, so every row for that package is removed at
			// once.
			resolver.delete(uri, where, where_arg);
		}
		
		Log.v(TAG, "Local:" + apk_set_in_loc.toString());
		
		// 3. 以本地数据为准，查询差集，更新icon/操作数据库
		for (String pk : apk_set_in_loc) {
			// Packages that already have a row are not refreshed here; only missing ones are
			// inserted.
			if (!apk_set_in_db.contains(pk)) {  // 本地比数据库多
				ApplicationInfo ai = null;
				try {
					// If the package vanished since listing, ai stays null and the meta-data check
					// is skipped, so a row is still inserted from whatever appInfoFromPkname can
					// fill.
					ai = pm1.getApplicationInfo(pk, PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// A package whose manifest meta-data TALMEFEN_APP_LIST equals "HIDE" joins the shared
				// hidden set and gets no row, so later checks skip it too.
				if (ai != null
						&& ai.metaData != null
						&& ai.metaData.getCharSequence("TALMEFEN_APP_LIST") != null) {
					String talmefen_sign = ai.metaData.getCharSequence("TALMEFEN_APP_LIST").toString();
					if (talmefen_sign != null
							&& talmefen_sign.equals("HIDE")) {
						HiddedAppsList.hiddedPackages().add(pk);
						continue;
					}
				}
				
				AppInfo app = appInfoFromPkname (pk);
				// appInfoFromPkname never returns null, so this check always passes.
				if (app != null) {
					// An icon that cannot be cached is stored as "" in the imagepath column.
					app.ico = getAppIcon (pk);
					app.installtime = System.currentTimeMillis();
					ContentValues val = getContentValue (app);
					val.put("category", "0");
					resolver.insert (uri, val);
				}
			}
		}
		// A single notification follows all deletes and inserts rather than one per row.
		resolver.notifyChange(uri, null);
		// 广播数据库发生了改变
		Intent it = new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(it);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
	}

	/**
	 * Builds an AppInfo with only apk_name set, then fills label and version from the package
	 * manager; if the lookup throws, those fields keep their defaults.
	 */
	public AppInfo appInfoFromPkname (String pkname) {
		AppInfo info = new AppInfo();
		PackageManager pm = context.getPackageManager();
		info.apk_name = pkname;
		
		try {
			PackageInfo pki = pm.getPackageInfo(pkname, 0);
			info.cnName = pki.applicationInfo.loadLabel(pm).toString();
			info.version = pki.versionName;
			info.ver_code = pki.versionCode;
		} catch (Exception e) {
		}
		
		return info;
	}
	
	/**
	 * Maps AppInfo fields to column names; category is not included, so each caller adds it.
	 */
	private ContentValues getContentValue (AppInfo info) {
		ContentValues val = new ContentValues();
		val.put("packagename", info.apk_name);
		val.put("title", info.cnName);
		val.put("imagepath", info.ico);
		val.put("versioncode", info.ver_code);
		val.put("versionname", info.version);
		val.put("installtime", info.installtime);
		val.put("description", info.description);
		return val;
	}

	/**
	 * Returns false only for null input; a hidden package returns true without writing any row or
	 * sending the broadcast.
	 */
	private boolean installNewApp (AppInfo app) {
		if (app == null) {
			return false;
		}
		PackageManager pm = context.getPackageManager();
		String pkname = app.apk_name;
		
		// 已隐藏直接跳出
		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(app.apk_name, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (ai != null
				&& ai.metaData != null
				&& ai.metaData.getCharSequence("TALMEFEN_APP_LIST") != null) {
			String talmefen_sign = ai.metaData.getCharSequence("TALMEFEN_APP_LIST").toString();
			if (talmefen_sign != null
					&& talmefen_sign.equals("HIDE")) {
				HiddedAppsList.hiddedPackages().add(pkname);
			}
		}
		
		// This also catches packages hidden earlier, not just the one marked by meta-data just
		// above.
		if (HiddedAppsList.hiddedPackages().contains(app.apk_name)) {
			// 此应用被隐藏了
			Log.v(TAG, "This apk needs hided >>>>" + app.apk_name);
			return true;
		}

		// 本地补充信息
		try {
			PackageInfo pki = pm.getPackageInfo(pkname, 0);
			app.cnName = pki.applicationInfo.loadLabel(pm).toString();
			app.version = pki.versionName;
			app.ver_code = pki.versionCode;
		} catch (Exception e) {
		}
		// On entry app.ico is treated as a remote icon URL; afterwards it holds a local path or
		// "".
		String icon = fetchAppIcon(pkname, app.ico);
		app.ico = icon;
		app.installtime = System.currentTimeMillis();
		ContentValues val = getContentValue (app);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		String where = "packagename=?";
		String[] where_arg = new String[]{pkname};
		synchronized (resolver) {
			// 检查数据库是否已有的
			boolean has = false;
			// The existence check and the following write happen under the same lock so two calls
			// for one package in this process do not both insert.
			Cursor cursor = resolver.query(uri, null, where, where_arg, null);
			if(cursor != null 
					&& cursor.getCount() > 0){
				has = true;
			}
			if (cursor != null) {
				cursor.close() ;
			}
			if (has) {
				// 数据库已有此条记录
				if (app.cate_id != null && !app.cate_id.equals("0") && !app.cate_id.equals("")) {
					Log.v (TAG, "set record cate=" + app.cate_id + "-->" + pkname + ",ico=" + app.ico);
					val.put("category", app.cate_id);
				} // else 跟原来相同
				resolver.update(uri, val, where, where_arg);
			} else {
				// 数据库没有此条记录
				String cate_id = "0"; // 默认分类ID = 0
				// On insert a null or empty id falls back to category "0", while "0" itself is
				// stored as given.
				if (app.cate_id != null && !app.cate_id.equals("")) {
					Log.v (TAG, "set record cate=" + app.cate_id + "-->" + pkname + ",ico=" + app.ico);
					cate_id = app.cate_id;
				}
				val.put("category", cate_id);
				resolver.insert(uri, val);
			}
			resolver.notifyChange(uri, null);
		}
		
		// 广播数据库发生了改变
		Intent it = new Intent("prisavo.market.DataBaseChanged");
		context.getApplicationContext().sendBroadcast(it);
		Log.v(TAG, "sendBroadcast>>>prisavo.market.DataBaseChanged");
		return true;
	}
	
	/**
	 * True when the cache folder has a file named <pkname>.png; a missing folder gives false.
	 */
	private boolean hasIcon (String pkname) {
		String pk_fn = pkname + ".png";
		File ff[] = iconCache.listFiles();
		if (ff != null) {
			for (File one : ff) {
				if (one.getName().equals(pk_fn)) {
					return true;
				}
			}
		}
		return false;
	}
	
	// 获取所有应用记录
	private ArrayList<AppInfo> getAllApps () {
		ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
		Uri uri_query = Uri.parse("content://com.prisavo.wae.market.provider");
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(uri_query, null, null, null, null);
		if (cursor == null) {
			return ret;
		}
		Log.i(TAG, "data count = " + cursor.getCount());
		boolean isOk = cursor.moveToFirst();
		while (isOk) {
			AppInfo info = new AppInfo();
			info.apk_name = cursor.getString(cursor.getColumnIndex("packagename"));
			info.cnName = cursor.getString(cursor.getColumnIndex("title"));
			info.ico = "file://" + cursor.getString(cursor.getColumnIndex("imagepath"));
			long ttt = cursor.getLong(cursor.getColumnIndex("installtime"));
			info.installtime = ttt;
			ret.add(info);
			isOk = cursor.moveToNext();
		}
		cursor.close();
		// Sorts by AppInfo's own natural ordering.
		Collections.sort(ret);
		return ret;
	}

	@Override
	public void addAppIcon(String pkname, String url) {
		// A later call for the same package replaces the earlier URL.
		iconMap.put(pkname, url);
	}
}
