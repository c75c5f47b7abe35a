/*
 * Runs the market plugin as a sticky, bindable Android service that owns three helpers: the app
 * download manager, the market database manager and the force-install manager. Bound clients reach
 * them through ObjectBinder and the three getters. onCreate reads optional settings from an asset
 * XML and prepares private icon and apk cache folders. It then builds the helpers and wires
 * force-install events into database install records. A background thread initialises the database
 * and starts force-install polling. A package add/remove receiver keeps the records in step with
 * installs made outside the market, and onDestroy tears all of this down.
 */
package com.prisavo.wae.cloud.market.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.HiddedAppsList;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.ITerminalManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;

import java.io.File;
import java.io.InputStream;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;

public class MarketService extends Service {
	
	private static final String TAG ="TalmefenMarketPlugin";
	
	//download
	AppDownloadManager download = null;
	MarketDbManager dbMgr = null;
	ForceInstallManager forceMgr = null;
	
	private File apkCache;
    private File iconCache;
	
    /**
     * These getters return the helpers built in onCreate and return null before onCreate has run.
     */
    public IAppDbManager getAppDbManager() {
        return dbMgr;
    }

    public IAppDownloadManager getAppDownloadManager() {
        return download;
    }

    public ITerminalManager getTerminalManager() {
        return forceMgr;
    }
    
    /**
	 * 监听软件安装事件，以校正数据库
	 */
	private BroadcastReceiver installRecv = new BroadcastReceiver(){
		// Runs on the main thread for every package add or remove the receiver is registered for,
		// and records the change in the market database.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals(Intent.ACTION_PACKAGE_ADDED)){
				// Package broadcasts carry a "package:" data URI, so the scheme-specific part is
				// the bare package name.
				String apk = intent.getData().getSchemeSpecificPart();
				Log.v(TAG, "update database when app installed not by market---->"+apk);
				if(dbMgr != null){
					dbMgr.addInstallRecord(apk);
				}				
			}else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)){
				String apk = intent.getData().getSchemeSpecificPart();
				Log.v(TAG, "update database when app removed not by market---->"+apk);
				if(dbMgr != null){
					dbMgr.removeInstallRecord(apk);
				}				
			}
		}		
	};
	
	
	//cfg 
	private String force_host = "";
	/**
	 * These defaults apply only when the config has no force_args tag. If the tag is present,
	 * XmlPullParser returns null for each missing attribute, which replaces its default.
	 */
	private String force_model_id  = "7";
	private String force_model_name = "mico3020";
	private int    force_check_period = 10;
	/**
	 * Filled by parseMarketCfg from the hidde_apps items and then copied into HiddedAppsList.
	 */
	private HashSet<String> hiddedApps = new HashSet<String>(20);
		
	/**
	 * Records whether installRecv was registered, so that onDestroy unregisters only a receiver
	 * that was actually registered.
	 */
	private boolean isRecvReg = false;
	
	
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		
		// Parsing comes first so the force_* values and the hidden-app list are set before the
		// managers below are created and started.
		parseMarketCfg();
		
		File cache_root = this.getDir("TALMEFEN_MARKET", Context.MODE_PRIVATE);
		if(!cache_root.exists()){
			cache_root.mkdirs();
		}
		
		Log.v(TAG, "Cache root dir ---> "+cache_root.getAbsolutePath());

		this.iconCache = new File(cache_root, "icon_cache");
         if(!iconCache.exists()) {
             iconCache.mkdirs();
         }
         // The apk cache is emptied on every service creation, so apk files left by an earlier run
         // are deleted. listFiles returns null on an I/O error, and then nothing is deleted.
         this.apkCache = new File(cache_root, "apk_cache");
         if(!apkCache.exists()) {
             apkCache.mkdirs();
             Log.v(TAG, "Dir Fail>>>"+apkCache.getAbsolutePath());
         } else {
        	 File[] ff = apkCache.listFiles();
        	 if(ff!=null){
        		 for(File fi: ff){
        			 fi.delete(); //clear
        		 }
        	 }
             Log.v(TAG, "Dir OK>>>"+apkCache.getAbsolutePath());
         }
         
         download = new AppDownloadManager(getApplicationContext(), apkCache);
          
         dbMgr = new MarketDbManager(this, this.iconCache);
         forceMgr = new ForceInstallManager(this, this.apkCache);
         // Both install and update events look up the app's AppInfo, stamp it with the category id
         // and icon received from the force-install manager, and store it as an install record.
         // Plain install and uninstall events pass only the package name.
         forceMgr.setInstallEventListener(new ForceInstallManager.InstallEventListener() {
			
			@Override
			public void onApkInstalled(String pkname, String cate_id, String icon) {
				Log.v(TAG, "Force installation complished >>> pkname="+pkname +" , cate="+cate_id+" ,ico="+icon);
				if(dbMgr != null){
			 		AppInfo app = dbMgr.appInfoFromPkname(pkname);
            		app.cate_id = cate_id;
            		app.ico  = icon;
            		dbMgr.addInstallRecord(app);
			    }
			}

			@Override
			public void onApkUninstalled(String pkname) {
				
				if(dbMgr != null){
					dbMgr.removeInstallRecord(pkname);
				}
				
			}

			@Override
			public void onApkInstalled(String pkname) {
				
				if(dbMgr != null){
					dbMgr.addInstallRecord(pkname);
				}
			}

			@Override
			public void onApkUpdated(String pkname, String cate_id, String icon, int oldVer, int newVer) {
				Log.v(TAG, pkname+"--->updated: old Ver="+oldVer+" , new Ver="+newVer);
				if(dbMgr != null){
			 		AppInfo app = dbMgr.appInfoFromPkname(pkname);
            		app.cate_id = cate_id;
            		app.ico  = icon;
            		dbMgr.addInstallRecord(app);
			    }
			}
         });
         
         cache_root.getAbsolutePath();
         
         //start the threading task
         new Thread(new Runnable(){
			@Override
			public void run() {
				
				//start install manager
				ApkInstallerTools.getInstance();
				 //connect & init database
		        dbMgr.init();
				// The period is in minutes and is converted to milliseconds; the default 10 gives
				// 10*60*1000 = 600000.
				forceMgr.beginService(force_host, force_model_id, "", force_check_period*60*1000); 
				Log.v(TAG, "ForceService satrted>>>>"+force_model_id);
			}
         }).start();
         
         if(isRecvReg==false){
			//receiver for package add/remove events
			IntentFilter ff = new IntentFilter();
			ff.addAction(Intent.ACTION_PACKAGE_REMOVED);
			ff.addAction(Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts use "package:" URIs, so without this data scheme the filter would
			// match none of them.
			ff.addDataScheme("package");
			registerReceiver(installRecv, ff);
			isRecvReg = true;
         }
	}
	
	
	public String getModelId(){
		Log.v(TAG, "getModelId--->"+force_model_id);
		return force_model_id;
	}
	
	public String getModeName(){
		return force_model_name;
	}
	
	
	/**
	 * Toast needs a thread with a looper. Calls from other threads are therefore posted to a
	 * Handler on the main looper; on the main thread the toast is shown directly.
	 */
	private void trace(final String msg) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread()) { 
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} else {
			Handler ha = new Handler(Looper.getMainLooper());
			ha.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(MarketService.this, msg, Toast.LENGTH_SHORT).show();
				}

			});
		}
	}
	
	
	/**
	 * 系统配置文件中获取可选配置参数
	 */
	private void parseMarketCfg(){
		try {
			String cfg_name = "market_service_cfg.xml";
			Resources res = this.getApplicationContext().getResources();
			InputStream is = res.getAssets().open(cfg_name);
			if(is!=null){
				XmlPullParser xml = Xml.newPullParser();		
				xml.setInput(is, "utf-8");
				boolean apps = false;
				// Reads force_args attributes, and collects item text only while inside
				// hidde_apps. The apps flag is set by its start tag and cleared by its end tag, so
				// item tags elsewhere are ignored.
				for(int eventType=xml.next();eventType!=XmlPullParser.END_DOCUMENT;eventType=xml.next()){
					switch(eventType){
  
					case XmlPullParser.START_TAG:
						String tag = xml.getName();
						if("force_args".equals(tag)){
							force_host = xml.getAttributeValue("", "force_host");							
							force_model_id = xml.getAttributeValue("", "force_model_id");
							force_model_name = xml.getAttributeValue("", "force_model_name");
							String periodText = xml.getAttributeValue("", "force_check_period");
							try{
								// A missing or non-numeric period makes parseInt throw, which
								// keeps the previous value of 10.
								force_check_period = Integer.parseInt(periodText);
							}catch(Exception ee){}
							
						}else if("hidde_apps".equals(tag)){
							apps = true;
						}else if("item".equals(tag) && apps){
							hiddedApps.add( xml.nextText() );
						}
						break;						
					case XmlPullParser.END_TAG:					
						tag = xml.getName();
						if("hidde_apps".equals(tag)){
							apps = false;
						}
						break;
					}
					
				}				
				//set black list
				for(String app:hiddedApps){
					HiddedAppsList.addHiddedApp(app);
				}
				
				Log.v(TAG, "force_host="+force_host
						+",force_model_id="+force_model_id
						+",force_usr_id="+force_model_name
						+",force_check_period="+force_check_period);
				Log.v(TAG, "HiddedApps="+HiddedAppsList.hiddedPackages().toString());
				// AssetManager.open throws when the asset is missing, so that case lands in the
				// catch block and leaves the defaults in place.
				return;
			}
			Log.v(TAG, "ERROR:Cannt find "+cfg_name);
		} catch (Exception e) {
			Log.v(TAG, "ERROR:"+e.getMessage());
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		
		// Shutdown stops downloads and force-install polling before unregistering the receiver, so
		// no further database updates are triggered.
		if(download != null){
			download.endAllTasks();
		}
		
		if(forceMgr != null){
			forceMgr.stopService();
		}
		
		if(isRecvReg){
			unregisterReceiver(installRecv);
		}
		
		MarketPluginAdapter.releaseInstance();
		
		
		super.onDestroy();		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v(TAG, "onStartCommand");
		// START_STICKY asks the system to recreate the service after it has been killed for
		// memory.
		return Service.START_STICKY;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.v(TAG, "onStart");
	}  
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		return super.onUnbind(intent);
	}

    /**
     * Client Binder
     */
	private final IBinder binder = new ObjectBinder();

    @Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "DownloadService onBind");
		return binder;
	}

	/**
	 * Returns the service instance itself, so clients bound in the same process call the getters
	 * directly.
	 */
	public class ObjectBinder extends Binder {
		public MarketService getService() {
			return MarketService.this;
		}
	}
	
}
