package com.talmefen.service.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 开机自启动的Service唤起机制的类
 */
public class BootCompleteReceiver extends BroadcastReceiver {
    private static final String TAG = "TalmefenNotificationService";

    @Override
    public void onReceive(Context context, Intent intent) {

        System.out.println("BootCompleteReceiver.onReceive");
        // Starts the notification service by its class; the new-task flag is set on the intent,
        // though startService does not launch an activity.
        Intent it = new Intent(context, NotificationService.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(it);
    }
}
