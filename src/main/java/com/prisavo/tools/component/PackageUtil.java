/*
 * Answers package questions through PackageManager and ActivityManager. It checks whether a
 * package is installed, and it reads the package name from an APK file on disk without installing
 * it. isApkFileInstall combines those two steps. getPID searches the running processes for a
 * package.
 */
package com.prisavo.tools.component;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class PackageUtil {
	/**
	 * A NameNotFoundException means the package is not installed; the trace is printed and false
	 * is returned.
	 */
	public static boolean isPackageInstalled(Context mContext,
			String packageName) {
		boolean bInstalled = false;

		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(packageName, -1);
			if (packageInfo != null) {
				bInstalled = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return bInstalled;
	}

	/**
	 * getPackageArchiveInfo returns null when the file cannot be parsed as an APK, which gives
	 * false here. Otherwise the archive's package name is checked with isPackageInstalled.
	 */
	public static boolean isApkFileInstall(Context mContext, String filePath) {
		boolean bFlag = false;

		PackageManager packageManager = mContext.getPackageManager();

		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
				filePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			String packageName = packageInfo.applicationInfo.packageName;

			Log.d("devtrace", packageName + " --- ");

			bFlag = isPackageInstalled(mContext, packageName);
		} else {
			Log.w("PackageUtil", "can't resolve the apk file");
		}

		return bFlag;
	}
	
	/**
	 * Uses the same archive parsing as isApkFileInstall but returns the package name itself, or
	 * null when the file cannot be parsed.
	 */
	public static String getApkFilePackageName(Context mContext, String filePath) {
		String packageName = null;

		PackageManager packageManager = mContext.getPackageManager();

		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(
				filePath, PackageManager.GET_ACTIVITIES);
		if (packageInfo != null) {
			packageName = packageInfo.applicationInfo.packageName;

			Log.d("devtrace", packageName + " --- ");

		} else {
			Log.w("PackageUtil", "can't resolve the apk file");
		}

		return packageName;
	}
	
	/**
	 * Unlike the other methods, this is an instance method. It returns the pid of the first
	 * running process whose pkgList contains packageName, or -1 when none does. packageName must
	 * be non-null.
	 */
	public int getPID(Context context, String packageName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = am.getRunningAppProcesses();
		// 遍历正在运行的进程
		for(ActivityManager.RunningAppProcessInfo runiAppProcessInfo: runningAppProcessInfos){
			for(String curPackageName: runiAppProcessInfo.pkgList){
				if(packageName.equals(curPackageName)){
					return runiAppProcessInfo.pid;
				}
			}
		}
		
		return -1;
	}
}
