/*
 * Exposes two SQLite tables as content URIs: the device_info path maps to the device_info table
 * and the data_params path maps to the entries table. onCreate opens one writable database that
 * every query, insert, update and delete then reuses, so none of them can run before onCreate.
 * Each operation routes the URI through the static matcher; an unmatched URI gives NO_MATCH and
 * reaches the default branch, which throws. Insert and delete notify observers of the URI after
 * writing.
 */
package com.prisavo.db;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.server.DBOpenHelper;

/**
 * Serves two tables of one writable database through the authority com.talmefen.db.providers; any URI
 * other than the two registered paths throws IllegalArgumentException.
 */
public class EntriesContentProvider extends ContentProvider {

	private static final String ENTIES_TABLE_NAME = "entries";
	private static final String DEVICEINFO_TABLE_NAME = "device_info";
	private static final UriMatcher MATCHER;
	private static final int DEVICE_INFOS = 2;
	private static final int DATA_PARAMS = 4;
	private DBOpenHelper dbOpenHelper;
	private SQLiteDatabase db = null;
	static{
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		Log.d("@@@", "provider start");
		MATCHER.addURI("com.talmefen.db.providers", DEVICEINFO_TABLE_NAME, DEVICE_INFOS);//    content://com.talmefen.db.providers/device_info
		// The data_params path is served from the entries table, not from a table of that name.
		MATCHER.addURI("com.talmefen.db.providers", "data_params", DATA_PARAMS);//    content://com.talmefen.db.providers/data_params
	}


	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int msgid = 0;
		switch (MATCHER.match(uri)) {
		case DEVICE_INFOS:
			msgid = db.delete("device_info", selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);// notify data change
			break;
		case DATA_PARAMS:
			msgid = db.delete(ENTIES_TABLE_NAME, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);// notify data change
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return msgid;
	}

	@Override
	public String getType(Uri uri) {
		String ivalueize = null;
		switch (MATCHER.match(uri)) {
		case DEVICE_INFOS:
			ivalueize = "vnd.android.cursor.dir/device_infos";
			break;
		case DATA_PARAMS:
			ivalueize = "vnd.android.cursor.item/data_params";
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return ivalueize;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.d("@@@", "provider insert");
		Uri ivalueeturi = null;
		switch (MATCHER.match(uri)) {
		case DEVICE_INFOS:
			// Passing name as the null-column hack lets an empty ContentValues still insert a row,
			// with name set to NULL; SQLiteDatabase.insert returns -1 when the insert fails, which
			// would produce a URI ending in /-1.
			long device_info_rowid = db.insert(DEVICEINFO_TABLE_NAME, "name",
					values);
			getContext().getContentResolver().notifyChange(uri, null);// notify data change
			ivalueeturi = ContentUris.withAppendedId(uri, device_info_rowid);
			break;
		case DATA_PARAMS:
			long data_params_rowid = db
			.insert(ENTIES_TABLE_NAME, "name", values);
			getContext().getContentResolver().notifyChange(uri, null);// notify data change
			ivalueeturi = ContentUris.withAppendedId(uri, data_params_rowid);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return ivalueeturi;
	}

	@Override
	public boolean onCreate() {
		dbOpenHelper = new DBOpenHelper(this.getContext());
		// The handle stays open for the provider's lifetime and is shared by all operations.
		db = dbOpenHelper.getWritableDatabase();//自动创建数据库并打开
		return true;
	}


	@SuppressLint("NewApi")
	@Override
	public void onTrimMemory(int level) {
		Log.d("@@@", "provider onTrimMemory");
		super.onTrimMemory(level);
	}

	@Override
	public void onLowMemory() {
		Log.w("db","EntriesContentProvider onLowMemory,will release memory ");
		super.onLowMemory();
		// Asks SQLite to free memory it does not strictly need, after the superclass handling.
		SQLiteDatabase.releaseMemory();
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		switch (MATCHER.match(uri)) {
		case DEVICE_INFOS:
			// Null groupBy and having mean the caller's selection, arguments and sort order go
			// straight to SQLite.
			cursor = db.query(DEVICEINFO_TABLE_NAME, columns, selection,
					selectionArgs, null, null, sortOrder);
			break;
		case DATA_PARAMS:
			cursor = db.query(ENTIES_TABLE_NAME, columns, selection, selectionArgs,
					null, null, sortOrder);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int count = 0;
		switch (MATCHER.match(uri)) {
		case DEVICE_INFOS:
			// Update returns the affected row count and, unlike insert and delete, does not notify
			// observers.
			count = db.update(DEVICEINFO_TABLE_NAME, values, selection, selectionArgs);
			break;
		case DATA_PARAMS:
			count = db.update(ENTIES_TABLE_NAME, values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return count;
	}

}
