/*
 * Starts MarketLaunchService on any broadcast this receiver gets, without checking the intent
 * action.
 */
package com.prisavo.wae.cloud.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LaunchedRecv extends BroadcastReceiver {
    private static final String TAG = LaunchedRecv.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "recived boot");
        startMarketService(context);
    }

    private void startMarketService(Context context) {
        Intent it = new Intent();
        // The intent names the service class explicitly, so only that service is started.
        it.setClass(context, MarketLaunchService.class);
        context.startService(it);
    }
}
