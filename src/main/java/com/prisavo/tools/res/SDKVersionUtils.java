/*
 * Parses Build.VERSION.SDK once, when the class initializes, and exposes the result alongside
 * named API levels for comparisons such as ResourceUtils' CUPCAKE check.
 */
package com.prisavo.tools.res;

import android.os.Build;

/**
 * 提供系统版本号 并定义Android版本号的静态常量 来源于android.os.Build.VERSION_CODES
 */
public class SDKVersionUtils {

    private static int sSdkVersion = 0;

    /* 设置常用的SDK版本*/
    public static int SDK_CUPCAKE = android.os.Build.VERSION_CODES.CUPCAKE;
    public static int SDK_DONUT = android.os.Build.VERSION_CODES.DONUT;
    /**
     * Holds ECLAIR_MR1, not ECLAIR.
     */
    public static int SDK_ECLAIR = android.os.Build.VERSION_CODES.ECLAIR_MR1;
    public static int SDK_FROYO = android.os.Build.VERSION_CODES.FROYO;

    static {
        if (0 == sSdkVersion) {
            sSdkVersion = Integer
                    .parseInt(android.os.Build.VERSION.SDK);
        }
    }

    public static int getsSdkVersion() {
        return sSdkVersion;
    }

}
