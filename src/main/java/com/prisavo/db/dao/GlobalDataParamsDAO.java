/*
 * Stores name/value parameter rows through a content provider at a fixed content URI. Each method
 * parses that URI and calls the ContentResolver itself, so the only shared state is the one cached
 * instance and its Context. Rows are keyed by the "name" column: delete, update and find select
 * with "name=?", while save only inserts and never checks for an existing name. Write methods
 * catch IllegalArgumentException and fall back to null or 0, and the read methods close each
 * cursor they open before returning.
 */
package com.prisavo.db.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.domain.DataParams;

import java.util.ArrayList;
import java.util.List;

public class GlobalDataParamsDAO {

	private static final String entriesContentProviderUrl = "content://com.talmefen.db.providers/data_params";
	
	/**
	 * Created lazily on first request and then reused; it keeps the Context from that first call,
	 * and later calls get it back whatever Context they pass.
	 */
	private static GlobalDataParamsDAO mGlobalDataParamsDAO = null;
	
	private Context mContext = null;
	
	private GlobalDataParamsDAO(Context mContext) {
		this.mContext = mContext;
	}
	
	public static GlobalDataParamsDAO getGlobalDataParamsDAO(Context mContext) {
		if(mGlobalDataParamsDAO == null) {
			mGlobalDataParamsDAO = new GlobalDataParamsDAO(mContext);
		}
		return mGlobalDataParamsDAO;
	}
	
	/**
	 * 保存参数对象
	 * @param dataParam entity對象
	 */
	public Uri save(DataParams dataParam) {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
        ContentResolver  cr = mContext.getContentResolver();
        
        ContentValues values = new ContentValues();  
        values.put("name", dataParam.name);  
        values.put("value", dataParam.value);  
        
        Uri returnUri=null;
        try {
            // insert returns the new row's URI, or null here when the provider throws
            // IllegalArgumentException; other exceptions reach the caller.
            returnUri = cr.insert(uri, values);   
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return returnUri;
	}
	
	/**
	 * 保存参数对象
	 * @param dataParams entity對象
	 */
	public int save(List<DataParams> dataParams) {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
        ContentResolver  cr = mContext.getContentResolver();
        
        // The array is sized from the list and filled in iteration order, so each element becomes
        // one row of the single bulkInsert call; an empty list sends an empty array.
        ContentValues[] contentValues = new ContentValues[dataParams.size()];
        int i = 0;
        for (DataParams param: dataParams) {
        	ContentValues values = new ContentValues();  
            values.put("name", param.name);  
            values.put("value", param.value);
            
            contentValues[i++] = values;
        }
        
        int returnCount=0;
        try {
        	// The result is the number of rows the provider reports inserted, and stays 0 when
        	// IllegalArgumentException is thrown.
        	returnCount = cr.bulkInsert(uri, contentValues); 
        	  
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        return returnCount;
	}
	
	/**
	 * 根據name刪除參數對象
	 * @param name 參數名
	 */
	public int delete(String name) {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
		int count=0;
		try {
			// String.valueOf turns a null name into the text "null", so a null argument matches
			// only rows whose name is literally "null" instead of failing.
			count = mContext.getContentResolver().delete(uri, 
				"name=?", new String[] {String.valueOf(name)});
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		return count;	
	}
	
	/**
	 * 刪除所有對象
	 */
	public int deleteAll() {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
		int count=0;
		try {
			// A null selection and null arguments select every row, so this clears the table and
			// returns how many rows were removed.
			count = mContext.getContentResolver().delete(uri, null, null);
		}catch(IllegalArgumentException e) {
			e.printStackTrace();
		}
		return count;
	}
	
	/**
	 * 更新数据配置
	 * @param dataParams
	 */
	public int update(DataParams dataParams) {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
        ContentValues values = new ContentValues();
        values.put("value", dataParams.value);
        
        ContentResolver cr = mContext.getContentResolver();
        
        int count=0;
        try {
            // Only the value column changes and the name acts as the key, so a DataParams whose
            // name has no row updates nothing and returns 0.
            count = cr.update(uri, values, "name=?", new String[] {String.valueOf(dataParams.name)});
        }catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
		return count;
	}
	
	
	/**
	 * 根據name,查找數據對象
	 * @param name 參數名
	 */
	public DataParams find(String name) {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
		DataParams dataParam = null;
		ContentResolver cr = mContext.getContentResolver();
		
		// A null projection asks for all columns; only the first matching row is read, so
		// duplicate names yield whichever row the provider returns first.
		Cursor cursor = cr.query(uri, null, "name=?", new String[] {String.valueOf(name)}, null);
		if(cursor != null) {
			try {
	            // When no row matches, null is returned here directly and the finally block still
	            // closes the cursor.
	            if(cursor.moveToNext() == false) return null;
	            
				String _name = cursor.getString(cursor.getColumnIndex("name"));
				String _value = cursor.getString(cursor.getColumnIndex("value"));
				
				dataParam = new DataParams(_name, _value);
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				cursor.close();	
			}
		}
		return dataParam;
	}
	
	/**
	 * 分頁獲取數據
	 * @param offset 開始位置
	 * @param maxResult 最大結果集
	 */
	public List<DataParams> getScrollData(int offset, int maxResult) { 
		
		List<DataParams> entity = new ArrayList<DataParams>(); 
		
		Uri uri = Uri.parse(entriesContentProviderUrl);
		ContentResolver cr = mContext.getContentResolver();
		
		Cursor cursor = cr.query(uri, new String[] {"name", "value"}, null, null, null);
		Log.d("wae", "--"+cursor+" craeted");
		if(cursor != null) {
			try {
				/** 將遊標移動到offset之前的位置 */  
				cursor.moveToPosition(offset-1);
				
				// The cursor now sits at offset-1, so each moveToNext advances before reading:
				// offset 10 with maxResult 5 reads rows 10 to 14, and offset 0 starts before the
				// first row and reads rows 0 to 4. The loop breaks when rows run out, so the list
				// can be shorter than maxResult.
				int count = 0;
				do {  
	                if(cursor.moveToNext() == false) break;  
	                
	                String name = cursor.getString(cursor.getColumnIndex("name"));
					String value = cursor.getString(cursor.getColumnIndex("value"));
	                
					entity.add(new DataParams(name, value));  
	                
	            } while(++count < maxResult);
			}finally {
				cursor.close();
				Log.d("wae", "++"+cursor+" closed");
			}
		}else {
			// A null cursor yields null rather than an empty list, so callers must tell a failed
			// query apart from no rows.
			return null;
		}
		
		return entity; 
	} 
	
	/**
	 * 返回數據庫中總記錄數, 查詢失敗時返回-1
	 */
	public long getCount() {
		Uri uri = Uri.parse(entriesContentProviderUrl);
		
		ContentResolver cr = mContext.getContentResolver();
		// The "count(*)" projection makes the query return a single row whose first column holds
		// the total, which getLong(0) reads.
		Cursor cursor = cr.query(uri, new String[] {"count(*)"}, null, null, null);
		
		if(cursor == null) {
			return -1;
		}
		
		try {
			cursor.moveToFirst();
			long ret  = cursor.getLong(0);
			return ret;
		}finally {
			cursor.close();
		}
	}
}
