package com.prisavo.wae.utils.Market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.prisavo.wae.cloud.market.core.MarketService;

/**
 * 进行Market插件的操作.
 * 
 */
public class MarketPluginAdapter {

	/**
	 * Set only by the constructor or by the service connection; it becomes null on disconnect,
	 * after which the getters below throw.
	 */
	private MarketService sev;
	private static MarketPluginAdapter _instance = null;

	private final static String TAG = "SampleMarketPlugin";

	/** 外部接口 */
	public static String getfModelName() {
		// getMarketService may return null if the service has disconnected, in which case this
		// call throws even though _instance is set.
		return _instance != null ? _instance.getMarketService().getModeName() : "";
	}

	public static String getfModelId() {
		return _instance != null ? _instance.getMarketService().getModelId() : "";
	}

	public static void startMarketService(Context context) {
		Log.i(TAG, "startMarketService");
		// The application context is used so the service binding does not end with the calling
		// Activity.
		final Context con = context.getApplicationContext();// MarketService不跟着
															// 调用绑定的Activity死
		Intent i1 = new Intent();// 声明一个intent
		i1.setClass(con, MarketService.class);
		con.startService(i1);
		// The adapter becomes the shared instance only after the binder arrives, so getInstance()
		// returns null or an older instance until then.
		final MarketPluginAdapter adpt = new MarketPluginAdapter(null);
		ServiceConnection sevConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				adpt.sev = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				adpt.sev = ((MarketService.ObjectBinder) service).getService();
				Log.v(TAG, "MarketService is enable");
				if (adpt.sev != null) {
					// This replaces any previous instance, including one made by getInstance(sev).
					_instance = adpt;
				}
			}
		};

		con.bindService(i1, sevConn, Context.BIND_AUTO_CREATE);
		Log.v(TAG, "Waiting connect to MarketService");
	}

	public static void releaseInstance() {
		Log.v(TAG, "releaseInstance");
		// It does not unbind or stop the service.
		if (_instance == null)
			return;
		MarketService sev = _instance.sev;
		_instance = null;
	}

	/** 内部接口 */

	public static MarketPluginAdapter getInstance(MarketService sev) {
		// A null service leaves the current instance unchanged and returns it.
		if (sev != null)
			_instance = new MarketPluginAdapter(sev);
		return _instance;
	}

	public static MarketPluginAdapter getInstance() {
		return _instance;
	}

	private MarketPluginAdapter(MarketService sev) {
		this.sev = sev;
	}

	/**
	 * Use this method to get a {@see MarketService} reference.
	 * 
	 * @return
	 */
	public MarketService getMarketService() {
		return sev;
	}

	/**
	 * Use this method to get a {@see AppDownLoadManager} reference.
	 * 
	 * @return
	 */
	public IAppDownloadManager getAppDownloadManager() {
		return sev.getAppDownloadManager();
	}

	/**
	 * Use this method to get a {@see AppDbManager} reference.
	 * 
	 * @return
	 */
	public IAppDbManager getAppDbManager() {
		return sev.getAppDbManager();
	}

	/**
	 * Use this method to get a {@see TerminalManager} reference.
	 * 
	 * @return
	 */
	public ITerminalManager getTerminalManager() {
		return sev.getTerminalManager();
	}

}
