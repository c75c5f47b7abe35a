/*
 * Sends messages to Android's debug log under one fixed tag, converting objects with toString.
 */
package net.fs.utils;

import android.util.Log;

public class MLog {
    public static void info(Object msg) {
        Log.d("FSD", msg.toString());
    }

    public static void println(String msg) {
        Log.d("FSD", msg);
    }
}
