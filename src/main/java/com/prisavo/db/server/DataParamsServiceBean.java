/*
 * Reads and writes name/value pairs in the entries table and maps each row to a DataParams. Every
 * method opens the database through this bean's own DBOpenHelper, so any first call may create the
 * schema. Lookups, updates and deletes all match on the unique name column.
 */
package com.prisavo.db.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavo.db.domain.DataParams;

import java.util.ArrayList;
import java.util.List;

public class DataParamsServiceBean {
	private DBOpenHelper dbOpenHelper;
	private String table_name = null;
	
	public DataParamsServiceBean(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		table_name   = DBOpenHelper.DATAPARAMS_TABLE_NAME;
	}
	
	/**
	 * Only name and value are written here. A name already stored is replaced rather than
	 * duplicated, under the table's REPLACE conflict rule.
	 */
	public void save(DataParams dataParam) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", dataParam.name);
		values.put("value", dataParam.value);
		database.insert(table_name, null, values);
	}
	
	/**
	 * Changes only the value of the row whose name matches. If no row matches, nothing is written
	 * and no row is added.
	 */
	public void update(DataParams dataParam) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("value", dataParam.value);
		database.update(table_name, values, "name=?", new String[]{dataParam.name});
	}
	
	public void delete(String name) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		database.delete(table_name, "name=?", new String[]{name});
	}
	
	/**
	 * Returns null when no row has that name. Names are unique, so at most one row comes back and
	 * only the first is read.
	 */
	public DataParams find(String name) {
		DataParams dp=null;
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		Cursor cursor = database.query(table_name, new String[] { "name","value"}, "name=?", new String[] {name}, null, null ,null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					String name1 = cursor.getString(cursor.getColumnIndex("name"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					dp = new DataParams(name1, value);
				}
			} finally {
				cursor.close();
			}
		}
		
		return dp;
	}
	
	public List<DataParams> getScrollData(int startPosition, int maxResult) {
		List<DataParams> dataParams = null;
		dataParams=new ArrayList<DataParams>();
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		// Uses SQLite's "offset,count" LIMIT form: startPosition 20 and maxResult 10 give "20,10",
		// which skips 20 rows and returns up to 10. No ordering is requested, so page contents
		// follow SQLite's row order.
		Cursor cursor = database.query(table_name, new String[] { "name","value"}, null, null, null, null, null, String.valueOf(startPosition) + "," + String.valueOf(maxResult));
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String value = cursor.getString(cursor.getColumnIndex("value"));
				dataParams.add(new DataParams(name,value));
			}
		} finally {
			cursor.close();
		}
		
		return dataParams;
	}
	
	public long getCount() {
		long count = 0;
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so moveToFirst succeeds and column 0 holds the
		// total, 0 for an empty table.
		Cursor cursor = database.query(table_name, new String[] {"count(*)"}, null, null, null, null ,null);
		if (cursor == null) {
			count = 0;
		} else {
			try {
				cursor.moveToFirst();
				count = cursor.getLong(0);
			} finally {
				cursor.close();
			}
		}
		
		return count;
	}
}
