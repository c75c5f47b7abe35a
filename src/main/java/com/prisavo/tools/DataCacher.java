/*
 * Caches string values keyed by URL in three layers: an in-memory table, one file per URL under
 * the app cache root, and an SQLite table holding each URL's hit count and last change time.
 * addCacheData writes the file and keeps short values in memory. getCacheData serves only URLs
 * known to the table, falling back to the file. saveCacheData writes recent changes to the
 * database and purges expired entries, and initCacheData loads entries stored by earlier runs,
 * without which only this run's entries are known.
 */
package com.prisavo.tools;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class DataCacher {

	public Context mContext = null;
	private String cachePath = null;
	private DatabaseHelper databaseHelper = null;
	private static DataCacher mDataCacher = null;
	/**
	 * Initial capacity 20 and load factor 2, so the table rehashes only once it holds more than
	 * twice its capacity.
	 */
	private final Hashtable<String, CacheData> cacheDatas = new Hashtable<String,CacheData>(20,2);
	/**
	 * Expiry window in milliseconds; the default of 10 days is 864,000,000.
	 */
	private long mLastModefyInterval = 10 * 24 * 60 * 60 * 1000;
	/**
	 * Values shorter than 32,768 characters are kept in memory as well as on disk.
	 */
	private final int MEMORY_CACHE_LENGTH = 1024*32;
	class CacheData {
		String url;
		String data;  //若data==null表示数据存储在文件中
		long modefyTime;
		int count;
		
		/**
		 * atime becomes the change time and ltime the starting hit count.
		 */
		public CacheData(String aUrl,long atime,int ltime) {
			url = aUrl;
			modefyTime =atime;
			count = ltime;
		}
	}

	/**
	 * The timestamp's millisecond value is used as the length of the expiry window, not as a point
	 * in time.
	 */
	public void setLastModefyInterval(Timestamp time){
		mLastModefyInterval = time.getTime();
	}
	
	/**
	 * Built with the context of the first call; later calls return the same instance whatever
	 * context they pass.
	 */
	public static DataCacher getDataCacher(Context context) {
		if (mDataCacher == null) {
			mDataCacher = new DataCacher(context);
		}
		return mDataCacher;

	}
	
	class DatabaseHelper extends SQLiteOpenHelper {
		// 定义静常量，数据库的名字以及版本号
		private final static String name = "TALMEFEN";
		private final static int version = 1;

		public DatabaseHelper(Context context) {
			super(context, name, null, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The url key compares case-insensitively, and ON CONFLICT REPLACE makes inserting a
			// known URL replace its row, which saveCacheData relies on for updates.
			db.execSQL("CREATE TABLE [CacheData] ("
					+ " [url] CHAR NOT NULL ON CONFLICT REPLACE,"
					+ "[count] INT,"
					+ "[modefytime] INT64,"
					+ "[data] BLOB_TEXT,"
					+ " CONSTRAINT [] PRIMARY KEY ([url] COLLATE NOCASE ASC) ON CONFLICT REPLACE);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading drops every stored row and recreates an empty table.
			db.execSQL("DROP TABLE IF EXISTS CacheData");
			onCreate(db);
		}

	}
	private DataCacher(Context context) {
		mContext = context;
		databaseHelper = new DatabaseHelper(mContext);
		cachePath = FileOperateUtil.getFileOperateUtil(mContext).getRootCachePath();
		File cachePathFile = new File(cachePath);
		if(!cachePathFile.exists())
			cachePathFile.mkdirs();
	}

	/**
	 *载入需要初始化的url，最多200条 
	 */
	public void initCacheData(){
		SQLiteDatabase read_db = databaseHelper.getReadableDatabase();
		Cursor cursor = read_db.rawQuery("select * from CacheData limit 200", null);
		while(cursor.moveToNext()){
			// Column indexes follow the table order url, count, modefytime. The data column is
			// skipped, so loaded entries have null data and are read from file on first use. With
			// no ORDER BY, which 200 rows load is left to SQLite.
			String url = cursor.getString(0);
			int count = cursor.getInt(1);
			long modefyTime = cursor.getLong(2);
			cacheDatas.put(url, new CacheData(url, modefyTime, count));
		}
		cursor.close();
		read_db.close();
		// Opens the writable handle that saveCacheData reuses.
		write_db = databaseHelper.getWritableDatabase();
	}
	public void clearErrorCacheData(){
		
	}
	/**
	 * Unknown URLs return null without checking the disk. A known URL's hit count rises even when
	 * its file is missing and null comes back.
	 */
	public String getCacheData(String url) {
		CacheData cache = cacheDatas.get(url);
		String result = null;
		if(cache == null)
			return result;
		cache.count ++;
		if(cache.data != null){
			result = cache.data;
		}
		else{
			File cacheFile = new File(cachePath + "/"
					+ URLEncoder.encode(url));
			FileInputStream fins = null;
			if (cacheFile.exists()) {
				try {
					fins = new FileInputStream(cacheFile);
					result = IOUtils.toString(fins);
					// A value read from file is promoted to memory only when it is under the size
					// limit.
					if(result.length()<MEMORY_CACHE_LENGTH){
						cache.data = result;
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}finally{
					try {
						fins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	public boolean addCacheData(String url, String value) {
		boolean result = true;
		CacheData data = cacheDatas.get(url);
		// New URLs start with a count of 1; known ones only get a fresh change time.
		if(data == null){
			data = new CacheData(url, System.currentTimeMillis(),1);
			cacheDatas.put(url, data);
		}
		else{
			data.modefyTime = System.currentTimeMillis();
			
		}
		// A larger value drops any older in-memory copy, so the next read goes to the file.
		if(value.length() < MEMORY_CACHE_LENGTH){
			data.data = value;
		}else{
			data.data = null;
		}
		// The file is written for every value regardless of size. On a write failure the memory
		// entry is already updated, but false is returned.
		try {
			FileWriter writer = new FileWriter(cachePath + "/"
					+ URLEncoder.encode(url));
			writer.write(value);
			writer.close();
		} catch (IOException e) {
			result = false;
			e.printStackTrace();
		}
		return result;
	}
	private SQLiteDatabase write_db = null;
	/**
	 * Start of the current save period; only entries changed after it are written on the next
	 * save.
	 */
	private long classLoadTime = System.currentTimeMillis();
	public void saveCacheData(){
		if(write_db == null || !write_db.isOpen()){
			write_db = databaseHelper.getWritableDatabase();
		}
		// Example: with the default window and the current time T, entries changed before T minus
		// 864,000,000 are deleted. Entries changed since the last save and inside the window are
		// upserted, and older unchanged ones are left alone.
		long clearTime = System.currentTimeMillis() - mLastModefyInterval;
		List<CacheData> needDeleteList = new ArrayList<CacheData>(20);
		List<CacheData> needUpdateList = new ArrayList<CacheData>(20);
		
		// Removals wait until after this loop, since the table can't be changed while its values
		// are being iterated.
		for(CacheData item:cacheDatas.values()){
			//近期改变的才更新
			if(item.modefyTime >= clearTime && item.modefyTime > classLoadTime)
				needUpdateList.add(item);
			else if(item.modefyTime < clearTime)
				needDeleteList.add(item);
		}
		write_db.beginTransaction();
		for(CacheData item:needUpdateList){
			// The data column is written as null; values are held only in files and memory.
			write_db.execSQL("insert into CacheData values( ?, ? , ?,?);",	new Object[]{item.url,item.count,item.modefyTime,null});	
		}
		write_db.setTransactionSuccessful();
		write_db.endTransaction();
		
		// Each expired entry is removed from the database, from its file and from the memory
		// table.
		for(CacheData del:needDeleteList){
			write_db.beginTransaction();
			write_db.execSQL("delete  from CacheData where url = ?",new Object[]{del.url});
			File cacheFile = new File(cachePath+"/"+URLEncoder.encode(del.url));
				cacheFile.delete();
			cacheDatas.remove(del.url);
			write_db.setTransactionSuccessful();
			write_db.endTransaction();
		}
		// The handle is closed after each save and reopened at the top of the next one.
		write_db.close();
		// Resetting the period start means the next save writes only entries changed from this
		// point on.
		classLoadTime = System.currentTimeMillis();
	}
}
