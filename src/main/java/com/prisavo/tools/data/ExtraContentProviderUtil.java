/*
 * Reads and writes key/value pairs in another content provider through ContentResolver, always at
 * that provider's "/params" path. A single instance is created lazily and keeps the first Context
 * it is given. The key is sent as the selection argument, so how it matches rows depends on the
 * provider. The write methods print exceptions rather than throwing them, and their return values
 * do not reflect the outcome.
 */
package com.prisavo.tools.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class ExtraContentProviderUtil {
	private static ExtraContentProviderUtil mPropertyContentProviderUtil = null;
	private Context mContext = null;
	private String authorities = "com.talmefen.db.extra.providers";

	private ExtraContentProviderUtil(Context context) {
		super();

		mContext = context;

	}

	public static ExtraContentProviderUtil getExtraContentProviderUtil(
			Context context) {
		if (null == mPropertyContentProviderUtil) {
			mPropertyContentProviderUtil = new ExtraContentProviderUtil(context);
		}

		return mPropertyContentProviderUtil;
	}

	/**
	 * Returns column 0 of the first row only; the loop breaks after one read. It returns null when
	 * the query gives no cursor or no rows.
	 */
	public String getString(String key) {
		String value = null;
		ContentResolver cResolver = mContext.getContentResolver();
		Cursor c = cResolver.query(Uri.parse("content://" + authorities
				+ "/params"), null, key, null, null);

		if (c != null) {
			try {
				while (c.moveToNext()) {
					value = c.getString(0);
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even if reading the row throws, so the cursor is always released.
				c.close();
			}
		}

		return value;
	}

	/**
	 * Always returns null; the Uri returned by insert is discarded.
	 */
	public synchronized String putString(String key, String value) {
		ContentResolver cResolver = mContext.getContentResolver();
		ContentValues cValues = new ContentValues();
		cValues.put("key", key);
		cValues.put("value", value);
		try {
			cResolver.insert(Uri.parse("content://" + authorities + "/params"),
					cValues);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns 1 whether or not any row was deleted or the delete threw.
	 */
	public synchronized int remove(String key) {
		ContentResolver cResolver = mContext.getContentResolver();

		try {
			cResolver.delete(Uri.parse("content://" + authorities + "/params"),
					key, null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}

	/**
	 * Sends "*" as the selection, so the provider decides which rows it covers. Like remove, it
	 * always returns 1.
	 */
	public synchronized int clear() {
		ContentResolver cResolver = mContext.getContentResolver();

		try {
			cResolver.delete(Uri.parse("content://" + authorities + "/params"),
					"*", null);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 1;
	}
}
