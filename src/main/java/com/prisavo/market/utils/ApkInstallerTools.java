/*
 * Offers a single, lazily created instance with package-management helpers. Silent install and
 * uninstall hand off to ApkInstallUtil, using DefTimeout when no timeout is given. Other helpers
 * look up a package name from an archive file, check whether a package is installed, and run a
 * command while collecting its merged output. The nested WatchThread reads a process's output
 * stream byte by byte on its own thread until the stream ends or setOver is called.
 */
package com.prisavo.market.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;

import com.prisavo.tools.ApkInstallUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ApkInstallerTools {
    private static final String TAG = "TalmefenMarketPlugin";
    private static ApkInstallerTools _instance = null;
    /**
     * DefTimeout is public and mutable, so changing it alters the timeout of every later call to
     * the two-argument overloads.
     */
    public static long DefTimeout = 30;

    /**
     * Counts chmod calls for logging only.
     */
    private static int chmod_count = 0;

    public static ApkInstallerTools getInstance() {
        if (_instance == null) {
            _instance = new ApkInstallerTools();

        }
        return _instance;
    }

    private ApkInstallerTools() {
    }

    /**
     * DefTimeout is read at call time and passed through as the timeout.
     */
    public boolean InstallApkSilence(Context context, String apkPath) {
        Log.d("TAG", "InstallApkSilence");
        return InstallApkSilence(context, apkPath, DefTimeout);
    }

    // 静默安装apk
    @Deprecated
    public boolean InstallApkSilence(Context context, String apkPath, long timeOut) {
        String[] sCmd = new String[]{""};
        boolean rtn = false;
        rtn = false;
        Log.d("TAG", "静默安装方法");
        rtn = ApkInstallUtil.installApkSilence(context, apkPath, timeOut, true);
        return rtn;
    }

    public boolean UnInstallApkSilence(Context context, String packageName) {
        return UnInstallApkSilence(context, packageName, DefTimeout);
    }

    @Deprecated
    public boolean UnInstallApkSilence(Context context, String packageName, long timeOut) {
        String[] sCmd = new String[]{""};
        boolean rtn = false;
        rtn = false;
        rtn = ApkInstallUtil.uninstallApkSilence(context, packageName, timeOut);
        return rtn;
    }

    /**
     * Reads the package name from an APK file without installing it. It returns an empty string
     * when the platform cannot parse the archive, as with a missing or corrupt file.
     */
    public static String getPackageNamefromFile(Context con, String archiveFilePath) {

        PackageManager manager = con.getPackageManager();
        PackageInfo info = manager.getPackageArchiveInfo(archiveFilePath, PackageManager.GET_ACTIVITIES);

        String packageName = "";
        if (info != null) {
            ApplicationInfo appInfo = info.applicationInfo;
            packageName = appInfo.packageName;
        }
        return packageName;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
     * the usual false result; the null check covers a null return.
     */
    public boolean IsApkInstalledByPackageName(Context context, String packageName) {
        boolean isInstalled = false;
        PackageInfo info = null;
        try {
            PackageManager pm = context.getPackageManager();
            info = pm.getPackageInfo(packageName, 0);
            if (info != null) {
                isInstalled = true;
            } else {
                isInstalled = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }
        return isInstalled;

    }

    /**
     * Changes no permissions; it only counts and logs the call and always returns an empty string.
     */
    @Deprecated
    public String chmod(String mod, String filePath) {
        chmod_count++;
        Log.v(TAG, "chmod called = " + chmod_count);
        return "";

    }

    @Deprecated
    public String execCmdSafe(String fullcmd) {
        Runtime run = Runtime.getRuntime();
        ProcessBuilder pb = new ProcessBuilder(fullcmd.split("[ ]"));
        pb.directory(new File("/system/bin"));
        Log.v(TAG, "Exec command>>>" + pb.command().toString().replace(",", ""));
        final Process p;

        // Merging stderr into stdout lets the single reader thread drain both streams, so the
        // process cannot block on a full error pipe.
        pb.redirectErrorStream(true);
        String ret = "";
        final StringBuilder ss = new StringBuilder();
        try {

            Log.d(TAG, ">>>>" + 0);
            p = pb.start();
            Log.d(TAG, ">>>>" + 1);
            // Reading on a separate thread while this thread waits keeps the process from stalling
            // on a full output pipe.
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {

                    StringBuilder sb = new StringBuilder();
                    InputStream is = p.getInputStream();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is), 1024);
                    try {
                        String l;
                        while ((l = br.readLine()) != null) {
                            sb.append(l + "\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();

                    } finally {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // The whole output is appended at once after the stream ends, so ss stays
                    // empty until the reader finishes.
                    ss.append(sb.toString());

                }
            });
            reader.start();
            // Waits for the process and then for the reader thread, so ss is complete when read
            // below.
            p.waitFor();
            reader.join();
            ret = ss.toString();
            Log.v(TAG, "Finished process");

            p.destroy();
        } catch (Exception e) {
            Log.v(TAG, ">>>ERROR1");
            e.printStackTrace();

        }
        Log.v(TAG, "RESULT>>>" + ret);
        return ret;
    }

    public Bitmap getScreenshotBy(long timeout) {
        return null;
    }

    /**
     * 读取进程输出流的线程类
     */
    static class WatchThread implements Runnable {

        /**
         * getResult returns this empty string until run has read to the end.
         */
        private String str = "";
        private Process p;
        /**
         * Checked before each byte; setting it to true stops reading once the current read
         * returns.
         */
        private boolean over;

        public WatchThread(Process process) {
            p = process;
            over = false;

        }

        public String getResult() {
            return str;
        }

        /**
         * Runs this reader on a new thread and returns immediately.
         */
        public void start() {
            new Thread(this).start();
        }

        public void run() {
            Log.v(TAG, "1.0.3");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i = 0;
            InputStream is = null;
            int value = -1;
            if (p == null) {
                if (i != 0) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            try {
                is = p.getInputStream();
                while (!over) {
                    try {
                        value = is.read();
                    } catch (Exception e) {
                    }
                    // The loop ends at end of stream as well as when over becomes true.
                    if (value == -1) {
                        break;
                    }
                    baos.write(value);
                }

            } catch (Exception e) {
                Log.v(TAG, "ERROR2");
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The collected bytes are decoded with the platform's default charset.
            str = new String(baos.toByteArray());
        }

        public void setOver(boolean over) {
            this.over = over;
        }

    }

}
