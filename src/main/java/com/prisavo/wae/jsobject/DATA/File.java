package com.prisavo.wae.jsobject.DATA;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;

/**
 * Static file helpers of the DATA objects; not a page object.
 */
public class File {

	/** "file:///a/b" becomes "/a/b"; other paths stay as they are. */
	public static String removeFilePrefix(String src) {
		String ret = src;
		if (src.toLowerCase().startsWith("file://")) {
			ret = Uri.parse(src).getPath();
		}
		return ret;
	}

	/** Creates the file and its missing folders; true when the file has been created. */
	public static boolean createFile(String path) {
		java.io.File file = new java.io.File(removeFilePrefix(path));
		java.io.File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory()) {
			parent.mkdirs();
		}
		try {
			return file.createNewFile();
		} catch (IOException e) {
			Log.e("wae", "File createFile failed: " + e.getMessage());
			return false;
		}
	}
}
