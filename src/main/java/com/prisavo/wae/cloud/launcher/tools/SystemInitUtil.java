/*
 * Start-up check helpers. One tests that external storage can be written and read back, one checks
 * a colon-separated package list against the installed packages, and one reads a download state
 * from a content provider. isSystemIntegrity relies on getInstalledPackages for its lookup.
 */
package com.prisavo.wae.cloud.launcher.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class SystemInitUtil {

	Context mContext;

	public SystemInitUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * check the sdcard if writeable
	 */
	public boolean checkSdcardWriteable() {
		String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (new File(sdcardPath).exists()) {
			String savePath = sdcardPath + "/t.txt";
			// The buffer is sized to the test string's byte length, so the comparison covers
			// exactly the bytes that were written.
			byte[] byt = new byte[TESTSTRING.getBytes().length];
			try {
				File f = new File(savePath);
				// A leftover file from an earlier run is removed before writing.
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out = new FileOutputStream(savePath);
				FileInputStream in = new FileInputStream(savePath);
				out.write(TESTSTRING.getBytes());
				// The output is closed before reading so the written bytes are in the file when
				// the input stream reads them.
				out.close();
				in.read(byt);
				in.close();
				String readStr = new String(byt);
				f.delete();
				if (TESTSTRING.equals(readStr)) {
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
		return false;
	}

	private final String TESTSTRING = "test data";

	/**
	 * check the system check integrity
	 * 
	 * @param packages
	 *            this string will like this com.prisavo.video:com.prisavo.launcher
	 * @return the 1st char is the state of this check,0 is failed,1 is succese,
	 *         the others will be the failed packages names
	 */
	public String isSystemIntegrity(String packages) {
		String returnstr = "";
		String flag = "1";
		// Null or empty input returns "0,null" at once.
		if (packages == null || "".equals(packages)) {
			return "0,null";
		}
		// Example: for "a:b::c" with only "a" installed, the empty segment is skipped and the
		// result is "0:b,c". When every package is installed the result is "1:".
		String[] packageArray = packages.split(":");
		List<String> installedPackages = getInstalledPackages();
		for (String cpackage : packageArray) {
			if (cpackage.length() == 0) {
				continue;
			}
			if (!installedPackages.contains(cpackage)) {
				flag = "0";
				returnstr += cpackage + ",";
			}
		}

		// Drops the trailing comma left by the loop.
		if (returnstr.endsWith(",")) {
			returnstr = returnstr.substring(0, returnstr.length() - 1);
		}
		return flag + ":" + returnstr;
	}

	/**
	 * get the all installed packages
	 */
	public List<String> getInstalledPackages() {
		List<String> installedPackages = new ArrayList<String>();
		// Flags 0 asks for basic package info; only the package names are kept.
		List<PackageInfo> infos = mContext.getPackageManager().getInstalledPackages(0);
		for (PackageInfo pInfo : infos) {
			installedPackages.add(pInfo.packageName);
		}
		return installedPackages;
	}

	public String getZipDownloadState() {
		ContentResolver contentResolver = mContext.getContentResolver();
		Cursor cursor = null;
		// Stays "-1" when the query returns no cursor, the cursor has no rows, or an exception is
		// thrown; otherwise it becomes the first column of the first row.
		String state = "-1";
		try {
			cursor = contentResolver.query(Uri.parse("content://" + "com.talmefen.db.network.providers" + "/"
					+ "downloadstate" + ""), null, null, null, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					state = cursor.getString(0);
					break;
				}
				cursor.close();
				// Nulling the cursor after closing it stops the finally block from closing it
				// again; the finally block closes it on the exception path.
				cursor = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return state;

	}

}
