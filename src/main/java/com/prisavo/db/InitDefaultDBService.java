/*
 * Seeds the entries table with default server addresses the first time the service runs.
 * onStartCommand posts doinit to run 30 seconds later on a Handler bound to the calling thread's
 * looper. doinit returns early once the FLAG_INITED preference is no longer "false". Otherwise it
 * inserts the pairs parsed from the default_server.xml asset, or falls back to one row per fixed
 * name holding the default server URL. It then adds a readwrite row, closes the database, stops
 * the service and sets the flag to true.
 */
package com.prisavo.db;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.db.server.DBOpenHelper;
import com.prisavo.wae.cloud.settings.util.DataParaserUtil;
import com.prisavo.wae.cloud.settings.util.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Set;

/**
 * 首次启动程序的时候需要更新本地的数据库
 */
public class InitDefaultDBService extends Service {

	/**
	 * The default server; doinit takes the application's server_url when nothing set it.
	 */
	public static String mDefaultServerUrl = null;
	private final String FLAG_INITED = "FLAG_INITED";
	final String ENTIES_TABLE_NAME = "entries";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("&&&&&&&&&& InitDefaultDBService onCreate ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Handler handler = new Handler();
		//延迟30秒后初始化数据库
		handler.postDelayed(new Runnable() {
			public void run() {
				doinit();
			}
		}, 30 * 1000);

		return 0;
	}

	void doinit() {
		// The value is only read from resources when nothing has assigned it yet, so an earlier
		// assignment takes precedence.
		if(mDefaultServerUrl == null) mDefaultServerUrl = getString(R.string.server_url);

		String flag_inited = PreferencesManager.getString(this, FLAG_INITED, "false");
		if( !"false".equals(flag_inited)) return;

		Log.d("DBService","InitDefaultDBService onStartCommand  init data!");

		DBOpenHelper dbOpenHelper = new DBOpenHelper(this);
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();//自动创建数据库并打开

		String[] names = {"mainhosturl","news","music","shop","market","edu","livetv","vctv","tvradiop","vod","launcher", "errorreport"};
		String value = mDefaultServerUrl;


		//从本地的 assets/default_server.xml 文件中更新到数据库中，失败时全部使用默认地址。
		if( !saveDefaultServer(db)) {
			for( String name: names) {
				ContentValues values = new ContentValues();
				values.put("name", name);
				values.put("value", value);
				db.insert(ENTIES_TABLE_NAME, "name", values);
				System.out.println("&&&&&&&&&& insert name :"+name+" value:"+value);
			}
		}

		//读写模式标志位
		String name = "readwrite";
		ContentValues readwriteValues = new ContentValues();
		readwriteValues.put("name", name);
		readwriteValues.put("value", 1);
		// The readwrite row with value 1 is inserted on both paths.
		db.insert(ENTIES_TABLE_NAME, "name", readwriteValues);

		db.close();                           //不去查询，就close先
		stopSelf();
		// The flag is written only after the inserts, so a run that ends before this point repeats
		// the seeding on the next start.
		PreferencesManager.writeString(InitDefaultDBService.this, FLAG_INITED, "true");
	}

	private boolean saveDefaultServer(SQLiteDatabase db){
		try {
			// Returns false, which selects the fallback, when the asset cannot be opened, the
			// parser returns null, or an IOException is raised.
			InputStream inputStream = getAssets().open("default_server.xml");
			if( inputStream == null ) return false;
			HashMap<String, String> map = DataParaserUtil.getDefaultServerFromXML(inputStream);
			if( map == null) return false;
			Set<String> set = map.keySet();
			for(String s:set){
				Log.i("InitDefaultDBService", "saveDefaultServer ====>>>>"+s+":"+map.get(s));
				ContentValues values = new ContentValues();
				values.put("name", s);
				values.put("value", map.get(s));
				db.insert(ENTIES_TABLE_NAME, "name", values);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
