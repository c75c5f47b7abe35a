/*
 * Exposes methods that open system settings screens from the host activity held by view. On SDK 14
 * and above, every screen except Ethernet is reached through an intent action. Below SDK 14, and
 * always for Ethernet, an explicit activity class in the com.android.settings package is started
 * instead. init does nothing, so the methods need no setup beyond view.
 */
package com.prisavo.wae.jsobject.plugins;

import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.prisavo.tools.component.ActivityIntentUtil;
import com.prisavo.wae.WaeAbstractJsObject;

public class SettingsExpands extends WaeAbstractJsObject {

    public void gotoWifiSettings() {
        // At SDK 14 or higher the Wi-Fi screen is resolved from the public settings action; older
        // releases get the WirelessSettings class directly.
        if (Build.VERSION.SDK_INT >= 14) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            ActivityIntentUtil.startActivity(view.activity, intent);
        } else {
            ActivityIntentUtil.startActivity(view.activity, "com.android.settings",
                    "com.android.settings.WirelessSettings");
        }
    }

    /**
     * Unlike the others, this has no version branch, so it always targets the EthernetSettings
     * class by name.
     */
    public void getEthernetSettings() {
        ActivityIntentUtil.startActivity(view.activity, "com.android.settings",
                "com.android.settings.EthernetSettings");

    }

    public void gotoTimeSettings() {
        if (Build.VERSION.SDK_INT >= 14) {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ActivityIntentUtil.startActivity(view.activity, intent);

        } else {
            ActivityIntentUtil.startActivity(view.activity, "com.android.settings",
                    "com.android.settings.DateTimeSettings");
        }
    }

    public void gotoDisplaySettings() {
        if (Build.VERSION.SDK_INT >= 14) {
            Intent intent = new Intent("com.android.settings.DISPLAY_SETTINGS");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ActivityIntentUtil.startActivity(view.activity, intent);
        } else {
            ActivityIntentUtil.startActivity(view.activity, "com.android.settings",
                    "com.android.settings.DisplaySettings");
        }
    }

    @Override
    protected void init() {

    }
}
