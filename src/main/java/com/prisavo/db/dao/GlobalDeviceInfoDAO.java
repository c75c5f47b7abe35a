/*
 * Persists DeviceInfo records as name/value rows through a content provider at a fixed device_info
 * URI, writing statusDetailInfo to the "value" column and reading it back into the same field.
 * Each method parses the URI and calls the ContentResolver itself; the only shared state is the
 * single cached instance and the Context it captured. Lookups, updates and deletes key on "name",
 * while save inserts without checking for duplicates. IllegalArgumentException from writes is
 * caught and turns into null or 0, and read methods close every cursor they open.
 */
package com.prisavo.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.domain.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class GlobalDeviceInfoDAO {
	
	private static final String deviceInfosContentProviderUrl = "content://com.talmefen.db.providers/device_info";
	
	/**
	 * Built on the first request and reused afterwards; the Context passed that first time serves
	 * every later call.
	 */
	private static GlobalDeviceInfoDAO mGlobalDeviceInfoDAO = null;
	
	private Context mContext = null;

	private GlobalDeviceInfoDAO(Context mContext) {
		this.mContext = mContext;
	}
	
	public static GlobalDeviceInfoDAO getGlobalDeviceInfoDAO(Context mContext){
		if (null == mGlobalDeviceInfoDAO) {
			mGlobalDeviceInfoDAO = new GlobalDeviceInfoDAO(mContext);
		}
		return mGlobalDeviceInfoDAO;
	}
	
	/**
	 * 保存DeviceInfo对象
	 * @param deviceInfo entity對象
	 */
	public Uri save(DeviceInfo deviceInfo) {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		
		ContentResolver  cr = mContext.getContentResolver();
        
        ContentValues values = new ContentValues();  
        values.put("name", deviceInfo.name);  
        // statusDetailInfo goes into the value column; find and getScrollData pass that column
        // back as the second constructor argument.
        values.put("value", deviceInfo.statusDetailInfo);  
        
        Uri returnUri=null;
        try {
            // Null results when the provider throws IllegalArgumentException; any other exception
            // reaches the caller.
            returnUri = cr.insert(uri, values);   
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return returnUri;
	}
	
	/**
	 *  保存DeviceInfo对象
	 * @param deviceInfos entity對象
	 */
	public int save(List<DeviceInfo> deviceInfos) {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
        ContentResolver  cr = mContext.getContentResolver();
        
        // One ContentValues per list element, in list order, all sent in one bulkInsert call; an
        // empty list produces an empty array.
        ContentValues[] contentValues = new ContentValues[deviceInfos.size()];
        int i = 0;
        for (DeviceInfo info: deviceInfos) {
        	ContentValues values = new ContentValues();  
            values.put("name", info.name);  
            values.put("value", info.statusDetailInfo);
            
            contentValues[i++] = values;
        }
        
        int returnCount=0;
        try {
        	// Holds the row count the provider reports inserted, or 0 if IllegalArgumentException
        	// was caught.
        	returnCount = cr.bulkInsert(uri, contentValues); 
        	  
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return returnCount;
	}
	
	/**
	 * 根据 name 刪除信息对象
	 */
	public int delete(String name) {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		
		int count=0;
		try {
			// A null name becomes the string "null" through String.valueOf, so it matches only
			// rows named "null".
			count = mContext.getContentResolver().delete(uri, "name=?", new String[] {String.valueOf(name)});
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		return count;	
	}
	
	/**
	 * 刪除所有對象
	 */
	public int deleteAll() {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		
		int count=0;
		try {
			// A null where clause deletes every device_info row; the return value is the number
			// removed.
			count = mContext.getContentResolver().delete(uri, null, null);
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 更新设备的状态
	 */
	public int update(DeviceInfo info) {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		
        ContentValues values = new ContentValues();
        values.put("value", info.statusDetailInfo);
        
        ContentResolver cr = mContext.getContentResolver();
        
        int count=0;
        try {
            // Writes only the status value for rows whose name matches; a name with no row returns
            // 0.
            count = cr.update(uri, values, "name=?", new String[] {String.valueOf(info.name)});
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
		return count;
	}
	
	/**
	 * 根据 name, 查找设备状态对象
	 */
	public DeviceInfo find(String name) {
		Uri uri = Uri.parse(deviceInfosContentProviderUrl);
		
		DeviceInfo deviceInfo = null;
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cursor = cr.query(uri, null, "name=?", new String[] {String.valueOf(name)}, null);
		Log.d("wae", "--"+cursor+" craeted");
		if(cursor != null) {
			try {
	            // An empty result returns null at once; the finally block still closes the cursor
	            // and logs it.
	            if(cursor.moveToNext() == false) return null;
	            
				String _name = cursor.getString(cursor.getColumnIndex("name"));
				String _value = cursor.getString(cursor.getColumnIndex("value"));
				
				deviceInfo = new DeviceInfo(_name, _value);
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				cursor.close();
				Log.d("wae", "++"+cursor+" closed");
			}
		}
		return deviceInfo;
	}
	
	/**
	 * 分頁獲取數據
	 * @param offset 開始位置
	 * @param maxResult 最大結果集
	 */
	public List<DeviceInfo> getScrollData( int offset, int maxResult){ 
		
		List<DeviceInfo> entity = new ArrayList<DeviceInfo>(); 
		
		Uri uri = Uri.parse(deviceInfosContentProviderUrl); 
		ContentResolver cr = mContext.getContentResolver(); 
		 
		Cursor cursor = cr.query(uri, new String[] {"name", "value"}, null, null, null); 
		
		if(cursor != null) { 
			try { 
				/** 將遊標移動到offset之前的位置 */ 
				cursor.moveToPosition(offset -1 ); 
				
				// Positioned at offset-1, the first moveToNext lands on row offset: offset 0 with
				// maxResult 3 gives rows 0, 1 and 2. Reaching the end breaks early, so fewer rows
				// may come back.
				int count = 0;
				do { 
					if(cursor.moveToNext() == false) break; 

					String name = cursor.getString(cursor.getColumnIndex("name"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
					
					entity.add(new DeviceInfo(name, value)); 
				} while(++count < maxResult); 
				
			}finally { 
				cursor.close(); 
			} 
		}else { 
			// Null signals a failed query, unlike an empty list, which means no rows in range.
			return null; 
		} 
		return entity; 
	} 
	
	/**
	 * 返回數據庫中總記錄數, 查詢失敗時返回-1
	 */
	public  long  getCount() { 
		Uri uri = Uri.parse(deviceInfosContentProviderUrl); 
		
		ContentResolver cr = mContext.getContentResolver(); 
		// Projecting "count(*)" returns one row whose column 0 is the total; a null cursor gives
		// -1.
		Cursor cursor = cr.query(uri , new String[ ]{"count(*)"}, null, null, null); 
		
		if(cursor == null) { 
			return -1; 
		} 
		
		try { 
			cursor.moveToFirst(); 
			long ret = cursor.getLong( 0) ; 
			return ret ; 
		} finally { 
			cursor.close();
		} 
	} 
	
}
