/*
 * Owns the SQLite database file and schema. It creates two name/value tables and rebuilds both
 * whenever the stored version differs from VERSION. Each service bean builds its own helper and
 * opens the database through it on every call, so the first open runs onCreate, which also starts
 * a service in this package.
 */
package com.prisavo.db.server;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBOpenHelper extends SQLiteOpenHelper {
	/** Statics **/
	private static final String NAME = "talmefen.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which drops and recreates both
	 * tables, losing their rows.
	 */
	private static final int VERSION = 3;
	public static final String   DEVICEINFO_TABLE_NAME="device_info";
	public static final String   DATAPARAMS_TABLE_NAME="entries";
	
	/** Members **/
	private Context mContext = null;

	public DBOpenHelper(Context context) {
		super(context, NAME, null, VERSION);
		mContext = context;
	}

	/**  
	 * @param db
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)  
	 */
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Because name is UNIQUE ON CONFLICT REPLACE, inserting an existing name deletes the old
		// row and stores the new one, so an insert acts as an upsert keyed by name.
		db.execSQL("CREATE TABLE [" + DEVICEINFO_TABLE_NAME + "] (  [name] CHAR NOT NULL ON CONFLICT REPLACE CONSTRAINT [savekey] UNIQUE ON CONFLICT REPLACE,   [value] CHAR);");
		db.execSQL("CREATE TABLE [" + DATAPARAMS_TABLE_NAME + "] (  [name] CHAR NOT NULL ON CONFLICT REPLACE CONSTRAINT [savekey] UNIQUE ON CONFLICT REPLACE,   [value] CHAR,  [type] INT);");
		
		notifyInitDefaultDBService();
	}

	/**  
	 * @param db, oldVersion, newVersion
	 * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)  
	 */
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(DBOpenHelper.class.getName(), "Upgrading database from version "
				+ oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		
		db.execSQL("DROP TABLE IF EXISTS entries");
		db.execSQL("DROP TABLE IF EXISTS device_info");
		onCreate(db);
	}

	private void notifyInitDefaultDBService() {
		Intent intent = new Intent("com.prisavo.db.INITDEFAULT");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setClassName(mContext, "com.prisavo.db.InitDefaultDBService");
		intent.putExtra("PACKAGE_NAME", mContext.getPackageName());
		mContext.startService(intent);
	}
}
