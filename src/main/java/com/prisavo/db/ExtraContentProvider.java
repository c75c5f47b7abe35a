/*
 * Serves a single params URI backed by an in-memory string map instead of a database, so stored
 * pairs last only as long as the provider's process. Insert and update both put the key and value
 * entries of the ContentValues into the map, delete removes by the selection string, and query
 * reads one value back by selection as a one-column cursor.
 */
package com.prisavo.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class ExtraContentProvider extends ContentProvider {

	
	private static final int PARAMS = 2;
	private static final UriMatcher MATCHER;
	private Map<String,String> paramsContainer = new HashMap<String, String>();
	
	static{
		MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		MATCHER.addURI("com.talmefen.db.extra.providers", "params", PARAMS);//   content://com.talmefen.db.extra.providers/params
	}

	private SQLiteDatabase db = null;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		switch (MATCHER.match(uri)) {
		case PARAMS:
			// selection carries the key; "*" clears all
			String key = selection;
			if("*".equals(key)){
				paramsContainer.clear();
			}else if(paramsContainer.containsKey(key)){
				paramsContainer.remove(key);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri ivalueeturi = null;
		switch (MATCHER.match(uri)) {
		case PARAMS:
			String key = values.getAsString("key");
			String value = values.getAsString("value");
			paramsContainer.put(key, value);
			// The appended id is always 1, so the returned URI does not identify the stored pair.
			ivalueeturi = ContentUris.withAppendedId(uri, 1L);//暂时没意义
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return ivalueeturi;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		String[] params ={"key"};
		// The single column is named key but carries the value, e.g. after inserting key=a and
		// value=b, a query with selection a gives one row holding b; an unknown selection gives
		// one row holding null.
		MatrixCursor mc = new MatrixCursor(params,1);
		switch (MATCHER.match(uri)) {
		case PARAMS:	
			String[] values = {paramsContainer.get(selection)};
			mc.addRow(values);
			cursor = mc;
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
		case PARAMS:
			String key = values.getAsString("key");
			String value = values.getAsString("value");
			paramsContainer.put(key, value);
			count = 1;
			break;
		default:
			throw new IllegalArgumentException("Unknow URI:" + uri);
		}
		return count;
	}

}
