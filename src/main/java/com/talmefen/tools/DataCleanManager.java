package com.talmefen.tools;

import android.content.Context;
import android.util.Log;

import org.apache.commons.io.FileUtils;

import java.io.File;

/**
 * Clears what the application has stored: caches, databases, preferences and files.
 */
public class DataCleanManager {

	private final static String TAG = "DataCleanManager";

	/**
	 * Removes the contents of the internal cache, databases, shared_prefs, files and the external
	 * cache of the application.
	 */
	public static void cleanApplicationData(Context context) {
		File dataDir = context.getFilesDir().getParentFile();
		deleteFilesByDirectory(context.getCacheDir());
		deleteFilesByDirectory(new File(dataDir, "databases"));
		deleteFilesByDirectory(new File(dataDir, "shared_prefs"));
		deleteFilesByDirectory(context.getFilesDir());
		deleteFilesByDirectory(context.getExternalCacheDir());
	}

	/**
	 * Removes the contents of the given directory.
	 */
	public static void cleanCustomCache(String filePath) {
		deleteFilesByDirectory(new File(filePath));
	}

	private static void deleteFilesByDirectory(File directory) {
		if (directory == null || !directory.isDirectory()) {
			return;
		}
		File[] items = directory.listFiles();
		if (items == null) {
			return;
		}
		for (File item : items) {
			Log.d(TAG, "delete " + item.getAbsolutePath());
			FileUtils.deleteQuietly(item);
		}
	}
}
