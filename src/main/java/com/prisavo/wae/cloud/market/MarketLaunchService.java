package com.prisavo.wae.cloud.market;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.prisavo.wae.utils.Market.MarketPluginAdapter;

/**
 * Started by LaunchedRecv at boot: starts and binds MarketService through MarketPluginAdapter, so
 * that the market objects and screens find it.
 */
public class MarketLaunchService extends Service {
	private static final String TAG = MarketLaunchService.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v(TAG, "onCreate");
		MarketPluginAdapter.startMarketService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
