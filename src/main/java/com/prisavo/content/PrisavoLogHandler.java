/*
 * Writes debug lines to Logcat under one fixed tag, behind a compile-time switch.
 */
package com.prisavo.content;

import android.util.Log;

/**
 * @Description: 内部输出的Log
 */
public class PrisavoLogHandler {

    /**
     * 是否加入内部Debug的Log信息在Logcat中
     */
    private static final boolean is_license_debug = true;
    private static final String LICENSE_TAG = "Steve_license";

    public static void log(String logStr) {

        // The switch is constant true, so every call logs.
        if (is_license_debug) {

            Log.d(LICENSE_TAG, "---------> " + logStr);
        }

    }
}
