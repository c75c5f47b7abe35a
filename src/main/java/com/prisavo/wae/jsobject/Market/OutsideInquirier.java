/*
 * Serves the page's script layer with the list of installed market apps, read from the appinfo
 * table of a content provider and returned as XML, or as an empty string when nothing matches.
 * Every public query builds an optional category selection and passes it to getSelectedApps, which
 * reads each row, fills in icon and APK size, and sorts the result. The "latest" queries then keep
 * only the head of that sorted list. init registers a receiver for the database-changed broadcast,
 * which forwards an event to script through MessageManager, and destory unregisters it; isrecvReg
 * keeps the two calls paired.
 */
package com.prisavo.wae.jsobject.Market;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.Market.AppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OutsideInquirier extends WaePersistentJsObject {
	private static final String TAG = "TalmefenMarketPlugin";
	
	/**
	 * A null cateId drops the selection, so the result then matches getAllInstalledApps(). An
	 * empty list short-circuits to "" instead of reaching AppInfoXmlUtil.
	 */
	public String getAllInstalledApps(String cateId) {
		String where = cateId == null ? null : "category = ?";
		String[] where_arg = cateId == null ? null : new String[]{cateId};
		
		ArrayList<AppInfo> all_apps = getSelectedApps(where, where_arg);
		
		if (all_apps.size() == 0) {
			return "";
		}
		return AppInfoXmlUtil.toXml(all_apps);
	}

	public String getAllInstalledApps() {
		String where = null;
		String[] where_arg = null;
		
		ArrayList<AppInfo> all_apps = getSelectedApps(where, where_arg);
		
		if (all_apps.size() == 0) {
			return "";
		}
		return AppInfoXmlUtil.toXml(all_apps);
	}
	
	/**
	 * Selects the complement of the category filter. A null cateId again means no filter, so every
	 * app is returned.
	 */
	public String getAllInstalledAppsWithoutCate(String cateId) {
		String where = cateId == null ? null : "category != ?";
		String[] where_arg = cateId == null ? null : new String[]{cateId};
		
		ArrayList<AppInfo> all_apps = getSelectedApps(where, where_arg);
		
		if (all_apps.size() == 0) {
			return "";
		}
		return AppInfoXmlUtil.toXml(all_apps);
	}

	/**
	 * Uses a default count of 4.
	 */
	public String getLatestInstalleds(String cateId) {
		return getLatestInstalleds(cateId, 4);
	}

	/**
	 * Copies the first n entries of the list sorted by getSelectedApps, so "latest" follows
	 * AppInfo's natural order. The add happens before the count check, so n of zero or less still
	 * yields one app: i becomes 1, 1 >= 0 breaks. With 10 apps and n = 4, entries 0 to 3 are
	 * returned.
	 */
	public String getLatestInstalleds(String cateId, int n) {
		String where = cateId == null ? null : "category = ?";
		String[] where_arg = cateId == null ? null : new String[]{cateId};
		ArrayList<AppInfo> all_apps = getSelectedApps(where, where_arg);
		
		if (all_apps.size() != 0) {
			ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
			int i = 0;
			for (AppInfo one: all_apps) {
				ret.add(one);
				i++;
				if (i >= n) {
					break;
				}
			}
			return AppInfoXmlUtil.toXml(ret);
		}
		return "";
	}

	/**
	 * Same as getLatestInstalleds(null), with the count fixed at 4.
	 */
	public String getLatestInstalleds() {
		String where = null;
		String[] where_arg = null;
		ArrayList<AppInfo> all_apps = getSelectedApps(where, where_arg);
		
		if (all_apps.size() != 0) {
			ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
			int i = 0;
			for (AppInfo one: all_apps) {
				ret.add(one);
				i++;
				if (i >= 4) {
					break;
				}
			}
			return AppInfoXmlUtil.toXml(ret);
		}
		return "";
	}
	private ArrayList<AppInfo> getDefApps() {
		ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
		PackageManager pm =  view.activity.getPackageManager();
		File cache = new File("/data/data/" + view.activity.getPackageName() + "/icon_cache");
		if (!cache.exists()) {
			cache.mkdirs();
		}
		if (cache.exists()) {
			List<PackageInfo> pks = pm.getInstalledPackages(0);
			int i = 0;
			for (PackageInfo one: pks) {
				if ((one.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					AppInfo info = new AppInfo();
					info.apk_name = one.packageName;
					info.ver_code = one.versionCode;
					info.version = one.versionName;
					info.cnName = one.applicationInfo.loadLabel(pm).toString();
					info.ico = getIconPath(cache, one, pm);
					ret.add(info);
					i++;
				}
				
				if (i > 4) {
					break;
				}
			}
		}
		return ret;
	}
	private String getIconPath(File iconCache, PackageInfo pki, PackageManager pm) {
		String pk_fn = pki.packageName + ".png";
		File[] ff = iconCache.listFiles();
		if (ff != null) {
			for (File one: ff) {
				if (one.getName().equals(pk_fn)) {
					return one.getAbsolutePath();
				}
			}
		}
		File f = new File(iconCache, pk_fn);
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		Drawable dd = pki.applicationInfo.loadIcon(pm); 
		if (!(dd instanceof BitmapDrawable)) {
			return "";
		}
		Bitmap bmp = ((BitmapDrawable)dd).getBitmap();
		String absolutePath;
		try {
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			absolutePath = f.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			absolutePath = "";
		}
		return absolutePath;
	}
	/**
	 * Returns an empty list, never null, when the resolver or the cursor is missing. Access to the
	 * shared resolver is serialized by locking on it. Rows without a package name or icon are
	 * dropped. The sort runs after the cursor is closed and uses AppInfo's Comparable order.
	 */
	private ArrayList<AppInfo>  getSelectedApps(String select, String[] select_args) {
		ArrayList<AppInfo> all_apps = new ArrayList<AppInfo>();
		
		// The select string and args go to the provider unchanged, so their column names must
		// match the provider's schema.
		Uri uri_query = Uri.parse("content://com.prisavo.wae.market.provider/appinfo");
		ContentResolver resolver = view.activity.getContentResolver();
		
		if (resolver == null) {
			Log.e(TAG, "No ContentResolver com.prisavo.wae.market.provider");
		} else {
			PackageManager pm = view.activity.getPackageManager();
			synchronized (resolver) {
				Cursor cursor = resolver.query(uri_query, null, select, select_args, null);
				if (cursor != null) {
					Log.i(TAG, "data count = " + cursor.getCount());
					boolean isOk = cursor.moveToFirst();
					while (isOk) {
						AppInfo info = new AppInfo();
						
						info.apk_name = cursor.getString(cursor.getColumnIndex("packagename"));
						info.cnName = cursor.getString(cursor.getColumnIndex("title"));
						String ic_path = cursor.getString(cursor.getColumnIndex("imagepath"));
						File f = new File(ic_path);
						
						if (f.exists() && f.isFile()) {
							info.ico = "file://" + ic_path;
						}

						info.cate_id = cursor.getString(cursor.getColumnIndex("category"));
						info.ver_code = cursor.getInt(cursor.getColumnIndex("versioncode"));
						info.version = cursor.getString(cursor.getColumnIndex("versionname"));
						info.description = cursor.getString(cursor.getColumnIndex("description"));
						long ttt = cursor.getLong(cursor.getColumnIndex("installtime"));
						info.installtime = ttt;
	
						// The entry is added before apk_size is set. The list holds the same
						// object, so the size assigned below still shows up in the returned entry.
						if (!info.apk_name.equals("") && !info.ico.equals("")) {
							all_apps.add(info);
						}
						
						ApplicationInfo app_info = null;
						// If the package is no longer installed, the lookup throws and the size
						// falls back to "unkown".
						try {
							app_info = pm.getApplicationInfo(info.apk_name, 0);
						} catch (PackageManager.NameNotFoundException e) {
							e.printStackTrace();
						}
						if (app_info != null) {
							String ppp = app_info.sourceDir;
							Log.v(TAG, "Apk path=" + ppp);
							File apk = new File(app_info.sourceDir);
							if (apk.exists()) {
								long ss = apk.length();
								info.apk_size = size2text(ss);
							} else
								info.apk_size = "unkown";
						} else {
							info.apk_size = "unkown";
						}
						
						isOk = cursor.moveToNext();
					}
					cursor.close();
				}
			}
			Collections.sort(all_apps);
		}
		return all_apps;
	}
	/**
	 * Picks the largest unit that is non-zero and drops the lower remainders, except that
	 * gigabytes keep the leftover megabytes. Worked examples: 0 gives "0B"; 1536 gives b = 512, KB
	 * = 1, MB = 0, so "1KB"; 3 GB plus 200 MB gives "3G200MB".
	 */
	private String size2text(long n) {
		String s;
		
		int b = (int)(n % 1024);
		long KB = n / 1024;
		if (KB == 0) {
			s = b + "B";
		} else {
			int kb = (int)(KB % 1024);
			long MB = KB / 1024;
			if (MB == 0) 
				s = kb + "KB";
			else {
				int mb = (int)(MB % 1024);
				long GB = MB / 1024;
				if (GB == 0) 
					s = mb + "MB";
				else 
					s = GB + "G" + mb + "MB";
			}
		}
		
		return s;
	}
	
	/**
	 * Unregisters only when init registered a receiver. Clearing the flag makes a second call skip
	 * the unregister.
	 */
	@Override
	public void destory() {
		if (isrecvReg && view != null && recv != null) {
			view.activity.unregisterReceiver(recv);
			isrecvReg = false;
		}
		super.destory();
	}

	/**
	 * Set by init and cleared by destory. init checks it so the receiver is registered only once
	 * while active.
	 */
	private boolean isrecvReg = false;
	private MyBroadcastReceiver recv = null;
	public static final String E_ON_DB_CHANGED = "DatabaseChanged";
	/**
	 * Holds its owner through a SoftReference, so the receiver does not keep the object strongly
	 * reachable. Once the owner is collected, broadcasts are ignored.
	 */
	class MyBroadcastReceiver extends BroadcastReceiver {
		SoftReference<OutsideInquirier> ob;
		
		public MyBroadcastReceiver(OutsideInquirier observer) {
			ob = new SoftReference<OutsideInquirier>(observer);
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("prisavo.market.DataBaseChanged")) {
				OutsideInquirier obj = ob.get();
				
				if (obj != null)
					obj.noticeDbChanged();
			}
		}
	}
	
	/**
	 * Sends E_ON_DB_CHANGED to the script object identified by objectId.
	 */
	protected void noticeDbChanged() {
		MessageManager.sendMessage(view, objectId, E_ON_DB_CHANGED);
	}

	/**
	 * Runs only when a view exists and no receiver is registered. The filter lets only the
	 * database-changed action reach onReceive.
	 */
	@Override
	protected void init() {
		if (!isrecvReg && view != null) {
			recv = new MyBroadcastReceiver(this);
			IntentFilter filt = new IntentFilter("prisavo.market.DataBaseChanged");
			view.activity.registerReceiver(recv, filt);
			
			isrecvReg = true;
		}
	}
}
