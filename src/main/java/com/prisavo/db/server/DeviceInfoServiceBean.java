/*
 * Keeps named device status entries in the device_info table. Each DeviceInfo's statusDetailInfo
 * is written into the value column, and rows are read back into DeviceInfo objects. Every call
 * gets the database from a DBOpenHelper owned by this bean, and keyed operations match on the
 * unique name column.
 */
package com.prisavo.db.server;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.prisavo.db.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DeviceInfoServiceBean {
	private DBOpenHelper dbOpenHelper;
	private String table_name = null;
	
	public DeviceInfoServiceBean(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		table_name   = DBOpenHelper.DEVICEINFO_TABLE_NAME;
	}
	
	/**
	 * A second save with the same name replaces the earlier row, because the schema resolves
	 * unique conflicts with REPLACE.
	 */
	public void save(DeviceInfo deviceInfo) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", deviceInfo.name);
		values.put("value", deviceInfo.statusDetailInfo);
		database.insert(table_name, null, values);
	}
	
	public void update(DeviceInfo deviceInfo) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("value", deviceInfo.statusDetailInfo);
		// Rows are matched by name only, and a name with no row leaves the table unchanged.
		database.update(table_name, values, "name=?", new String[]{deviceInfo.name});
	}
	
	public void delete(String name) {
		SQLiteDatabase database = dbOpenHelper.getWritableDatabase();
		// Deleting a name that is not stored removes nothing.
		database.delete(table_name, "name=?", new String[]{name});
	}
	
	/**
	 * Returns null when the name is not stored. The cursor is closed in finally even if reading a
	 * column throws.
	 */
	public DeviceInfo find(String name) {
		DeviceInfo di=null;
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		Cursor cursor = database.query(table_name, new String[] { "name","value"}, "name=?", new String[] {name}, null, null ,null);
		if (cursor != null) {
			try {
				if (cursor.moveToNext()) {
					String name1 = cursor.getString(cursor.getColumnIndex("name"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					
					di = new DeviceInfo(name1, value);
				}
			} finally {
				cursor.close();
			}
		}
		
		return di;
	}
	
	public List<DeviceInfo> getScrollData(int startPosition, int maxResult) {
		List<DeviceInfo> deviceInfos = null;
		deviceInfos=new ArrayList<DeviceInfo>();
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		// The limit string becomes "offset,count", so 0 and 50 return the first 50 rows. An empty
		// table gives an empty list, while a query that yields no cursor returns null.
		Cursor cursor = database.query(table_name, new String[] { "name","value"}, null, null, null, null, null, String.valueOf(startPosition) + "," + String.valueOf(maxResult));
		if (cursor == null) {
			return null;
		}
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String value = cursor.getString(cursor.getColumnIndex("value"));
				deviceInfos.add(new DeviceInfo(name,value));
			}
		} finally {
			cursor.close();
		}
		
		return deviceInfos;
	}
	
	public long getCount() {
		long count = 0;
		SQLiteDatabase database = dbOpenHelper.getReadableDatabase();
		Cursor cursor = database.query(table_name, new String[] {"count(*)"}, null, null, null, null ,null);
		if (cursor == null) {
			count = 0;
		} else {
			try {
				// count(*) returns one row even for an empty table, so column 0 always holds the
				// total.
				cursor.moveToFirst();
				count = cursor.getLong(0);
			} finally {
				cursor.close();
			}
		}
		
		return count;
	}
}
