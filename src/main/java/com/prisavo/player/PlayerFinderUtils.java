/*
 * Finds installed apps that can play media by asking PackageManager which activities handle
 * ACTION_VIEW intents for streaming URI schemes, the prisavo scheme, http links and video MIME
 * types. addResolveInfos2AppInfos turns each query's matches into PlayerInfo entries, which are
 * then pooled in a HashSet so that an activity found by several queries appears once, to the
 * extent that PlayerInfo's equals and hashCode treat them as equal. The three getAllInstall
 * methods differ only in which queries they run, and all of them share the static Context held in
 * mContext.
 */
package com.prisavo.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PlayerFinderUtils {
	/**
	 * Set by any non-null Context passed to a getAllInstall method and reused when a later call
	 * passes null; if no Context was ever given, those methods log and return null.
	 */
	private static Context mContext = null;

	public static List<PlayerInfo> getAllInstallPlayer(Context con) {
		if (con != null) {
			mContext = con;
		}
		if (mContext == null) {
			log("context is null ");
			return null;
		}
		Set<PlayerInfo> appInfosSet = new HashSet<PlayerInfo>();
		List<PlayerInfo> appInfos = new ArrayList<PlayerInfo>();
		PackageManager pm = mContext.getPackageManager();

		// With the DEFAULT and BROWSABLE categories and an mmsh URI, this matches activities whose
		// filters accept that scheme from a link; a filter that names only the scheme accepts any
		// host.
		Intent intent0 = new Intent(Intent.ACTION_VIEW);
		intent0.addCategory(Intent.CATEGORY_DEFAULT);
		intent0.addCategory(Intent.CATEGORY_BROWSABLE);
		intent0.setData(Uri.parse("mmsh://aa"));
		// Flags of 0 add no extra filtering; the DEFAULT category on the intent already limits
		// matches to filters that declare it.
		List<ResolveInfo> resultInfos0 = pm.queryIntentActivities(intent0, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos0);

		Intent intent11 = new Intent(Intent.ACTION_VIEW);
		intent11.addCategory(Intent.CATEGORY_DEFAULT);
		intent11.addCategory(Intent.CATEGORY_BROWSABLE);
		intent11.setData(Uri.parse("rtsp://aa"));
		List<ResolveInfo> resultInfos1 = pm.queryIntentActivities(intent11, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos1);

		Intent intent31 = new Intent(Intent.ACTION_VIEW);
		intent31.addCategory(Intent.CATEGORY_DEFAULT);
		// This intent has only a MIME type and no data, so it matches filters that declare video
		// types rather than a URI scheme.
		intent31.setType("video/*");
		List<ResolveInfo> resultInfos3 = pm.queryIntentActivities(intent31, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos3);

		Intent intent41 = new Intent(Intent.ACTION_VIEW);
		intent41.addCategory(Intent.CATEGORY_DEFAULT);
		intent41.addCategory(Intent.CATEGORY_BROWSABLE);
		intent41.setData(Uri.parse("prisavo://aa"));
		List<ResolveInfo> resultInfos4 = pm.queryIntentActivities(intent41, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos4);

		Intent intent21 = new Intent(Intent.ACTION_VIEW);
		intent21.addCategory(Intent.CATEGORY_DEFAULT);
		intent21.addCategory(Intent.CATEGORY_BROWSABLE);
		intent21.setData(Uri.parse("http://aa"));
		List<ResolveInfo> resultInfos2 = pm.queryIntentActivities(intent21, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos2);

		// Duplicates across the five queries collapse here; HashSet iteration order is
		// unspecified, so the result is not in query order.
		appInfosSet.addAll(appInfos);
		PlayerInfo[] appInfosArray = new PlayerInfo[appInfosSet.size()];
		appInfosSet.toArray(appInfosArray);
		// Arrays.asList gives a fixed-size list: callers can set elements, but adding or removing
		// throws UnsupportedOperationException.
		List<PlayerInfo> result = Arrays.asList(appInfosArray);
		return result;
	}

	/**
	 * Runs only the video type, prisavo and http queries, leaving out the mmsh and rtsp schemes
	 * that getAllInstallPlayer also searches.
	 */
	public static List<PlayerInfo> getAllInstallVODPlayer(Context con) {
		if (con != null) {
			mContext = con;
		}
		if (mContext == null) {
			log("context is null ");
			return null;
		}
		Set<PlayerInfo> appInfosSet = new HashSet<PlayerInfo>();
		List<PlayerInfo> appInfos = new ArrayList<PlayerInfo>();
		PackageManager pm = mContext.getPackageManager();

		Intent intent31 = new Intent(Intent.ACTION_VIEW);
		intent31.addCategory(Intent.CATEGORY_DEFAULT);
		intent31.setType("video/*");
		List<ResolveInfo> resultInfos3 = pm.queryIntentActivities(intent31, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos3);

		Intent intent41 = new Intent(Intent.ACTION_VIEW);
		intent41.addCategory(Intent.CATEGORY_DEFAULT);
		intent41.addCategory(Intent.CATEGORY_BROWSABLE);
		intent41.setData(Uri.parse("prisavo://aa"));
		List<ResolveInfo> resultInfos4 = pm.queryIntentActivities(intent41, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos4);

		Intent intent21 = new Intent(Intent.ACTION_VIEW);
		intent21.addCategory(Intent.CATEGORY_DEFAULT);
		intent21.addCategory(Intent.CATEGORY_BROWSABLE);
		intent21.setData(Uri.parse("http://aa"));
		List<ResolveInfo> resultInfos2 = pm.queryIntentActivities(intent21, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos2);

		appInfosSet.addAll(appInfos);
		PlayerInfo[] appInfosArray = new PlayerInfo[appInfosSet.size()];
		appInfosSet.toArray(appInfosArray);
		List<PlayerInfo> result = Arrays.asList(appInfosArray);
		return result;
	}

	/**
	 * Runs the same five queries as getAllInstallPlayer, in the same order, so for the same
	 * installed apps the two return equal sets.
	 */
	public static List<PlayerInfo> getAllInstallLivePlayer(Context con) {
		if (con != null) {
			mContext = con;
		}
		if (mContext == null) {
			log("context is null ");
			return null;
		}

		Set<PlayerInfo> appInfosSet = new HashSet<PlayerInfo>();
		List<PlayerInfo> appInfos = new ArrayList<PlayerInfo>();
		PackageManager pm = mContext.getPackageManager();

		Intent intent0 = new Intent(Intent.ACTION_VIEW);
		intent0.addCategory(Intent.CATEGORY_DEFAULT);
		intent0.addCategory(Intent.CATEGORY_BROWSABLE);
		intent0.setData(Uri.parse("mmsh://aa"));
		List<ResolveInfo> resultInfos0 = pm.queryIntentActivities(intent0, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos0);

		Intent intent11 = new Intent(Intent.ACTION_VIEW);
		intent11.addCategory(Intent.CATEGORY_DEFAULT);
		intent11.addCategory(Intent.CATEGORY_BROWSABLE);
		intent11.setData(Uri.parse("rtsp://aa"));
		List<ResolveInfo> resultInfos1 = pm.queryIntentActivities(intent11, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos1);

		Intent intent31 = new Intent(Intent.ACTION_VIEW);
		intent31.addCategory(Intent.CATEGORY_DEFAULT);
		intent31.setType("video/*");
		List<ResolveInfo> resultInfos3 = pm.queryIntentActivities(intent31, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos3);

		Intent intent41 = new Intent(Intent.ACTION_VIEW);
		intent41.addCategory(Intent.CATEGORY_DEFAULT);
		intent41.addCategory(Intent.CATEGORY_BROWSABLE);
		intent41.setData(Uri.parse("prisavo://aa"));
		List<ResolveInfo> resultInfos4 = pm.queryIntentActivities(intent41, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos4);

		Intent intent21 = new Intent(Intent.ACTION_VIEW);
		intent21.addCategory(Intent.CATEGORY_DEFAULT);
		intent21.addCategory(Intent.CATEGORY_BROWSABLE);
		intent21.setData(Uri.parse("http://aa"));
		List<ResolveInfo> resultInfos2 = pm.queryIntentActivities(intent21, 0);
		addResolveInfos2AppInfos(pm, appInfos, resultInfos2);

		appInfosSet.addAll(appInfos);
		PlayerInfo[] appInfosArray = new PlayerInfo[appInfosSet.size()];
		appInfosSet.toArray(appInfosArray);
		List<PlayerInfo> result = Arrays.asList(appInfosArray);
		return result;
	}

	/**
	 * Appends one PlayerInfo per match, built from the activity's label, package name and class
	 * name, without removing duplicates; the callers remove them later through the set.
	 */
	private static void addResolveInfos2AppInfos(PackageManager pm,
			List<PlayerInfo> appInfos, List<ResolveInfo> sourceInfos) {
		for (ResolveInfo ri : sourceInfos) {
			PlayerInfo info = new PlayerInfo(ri.activityInfo.loadLabel(pm)
					.toString(), ri.activityInfo.packageName, ri.activityInfo.name);
			appInfos.add(info);
		}
	}

	/**
	 * Converts matches to PlayerInfo in input order with no deduplication; sourceInfos must not be
	 * null, since its size is read before the loop.
	 */
	public static List<PlayerInfo> getAppInfosFromResolveInfos(
			PackageManager pm, List<ResolveInfo> sourceInfos) {
		List<PlayerInfo> appInfos = new ArrayList<PlayerInfo>(
				sourceInfos.size());
		for (ResolveInfo ri : sourceInfos) {
			PlayerInfo info = new PlayerInfo(ri.activityInfo.loadLabel(pm)
					.toString(), ri.activityInfo.packageName, ri.activityInfo.name);
			appInfos.add(info);
		}
		return appInfos;
	}

	/**
	 * Does the same conversion as the PackageManager overload, taking the PackageManager from the
	 * given Context.
	 */
	public static List<PlayerInfo> getAppInfosFromResolveInfos(Context con,
			List<ResolveInfo> sourceInfos) {
		List<PlayerInfo> appInfos = new ArrayList<PlayerInfo>(
				sourceInfos.size());
		PackageManager pm = con.getPackageManager();
		for (ResolveInfo ri : sourceInfos) {
			PlayerInfo info = new PlayerInfo(ri.activityInfo.loadLabel(pm)
					.toString(), ri.activityInfo.packageName, ri.activityInfo.name);
			appInfos.add(info);
		}
		return appInfos;
	}
	
	private static void log(String log){
		Log.d("vakaka", "Vakaka--> "+log);
	}

}
