/*
 * Decides which script classes a page may use, from a colon-separated permission string in
 * WaeSettings chosen by the page URL's scheme-and-host prefix, with a "default" entry as fallback.
 * The parsed list and the raw string are static, so every instance shares them, and they are
 * rebuilt lazily after onPageInitialized clears the list for a new page.
 */
package com.prisavo.wae.jsobject.WAE;

import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebView;

import java.util.ArrayList;

public class Permission extends  WaePersistentJsObject {
	@Override
	protected void init() {
	}

	public Permission(WaeWebView v) {
		super(v);
	}
	@Override
	protected void onPageInitialized() {
		Log.v("wae", "reset permission for different url!");
		permissions = null;
	}
	public static String getPermission(String sUrl) {
		String url = sUrl;
		int start = url.indexOf("://");
		int pos = url.indexOf('/', start >= 0 ? start + 3 : 7);
		if (pos > 0) url = url.substring(0, pos);
		Log.v("wae", "permission base url is " + url);
		String p = WaeSettings.s().permissions.get(url);
		if (p == null) {
			Log.v("wae", "permission factor is default");
			p = WaeSettings.s().permissions.get("default");
		}
		Log.v("wae", "permission is " + p);
		return p;
	}
	static ArrayList<String> permissions = null;
	private static String permissionList; 
	private void update() {
		permissions = new ArrayList<String>();
		permissionList = Permission.getPermission(view.getUrl());
		// Empty pieces from leading, trailing or doubled colons are skipped, so ":A:B:" yields two
		// entries.
		String[] plist = permissionList.split(":");
		for (int i = 0; i < plist.length; ++ i ) {
			if (plist[i] != null && plist[i].length() > 0) {
				permissions.add(plist[i]);
			}
		}
	}
	public boolean can(String classname) {
		if (classname == null || classname.length() <= 0) return false;
		if (permissions == null) update();
		Log.d("wae", "The Permission List:" + permissionList);
		// Matches against the raw string with colons on both sides, so "A" is found in ":A:B:"
		// while "Ab" is not, even though it shares a prefix with an entry.
		return (permissionList == null ? false : permissionList.indexOf(":" + classname + ":") >= 0);
	}
	public int size() {
		if (permissions == null) update();
		return permissions.size();
	}
	public String at(int idx) {
		if (permissions == null) update();
		// An out-of-range index returns an empty string instead of throwing.
		return ( (idx < 0 || idx >= permissions.size()) ? "" : permissions.get(idx) );
	}
}
