/*
 * Downloads a URL to a file named from the MD5 string of the URL plus its suffix, running each
 * transfer on the application executor and reporting "Success", "Failure" or "Downloading" back to
 * the script object through MessageManager. A class-wide map keyed by URL holds the active
 * DownloadeUtil instances. A second request for a URL already in the map only reports
 * "Downloading", and the speed and rate queries look downloads up in the same map. setKey must run
 * before downloadTo for its MD5-derived key to reach a new download, and descryptCopy uses that
 * key to XOR a file into a copy.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class Downloader extends WaePersistentJsObject {
    private static final String DOWNLOAD_FOLDER_NAME = "/sharedDownload";
    /**
     * Static, so it is shared by every Downloader instance. It is created lazily under the
     * Downloader.class lock, and each entry is removed once its download finishes.
     */
    public static HashMap<String, DownloadeUtil> manager = null;
    /**
     * Null until setKey succeeds; after that it holds the 16-byte MD5 digest of the key string.
     */
    byte[] encryptKey = null;

    @Override
    protected void init() {

    }

    public String downloadToSharedInnerFlash(String url) {
        String savepath = "";
        // A null or whitespace-only URL reports Failure with an empty URL and path, and the caller
        // gets an empty path back.
        if (url == null || url.trim().length() <= 0) {
            MessageManager.sendMessage(view, objectId, "Failure", "", "");
        } else {
            String dirName = SystemStorageUtil.getSystemStorageUtil(view.activity).getRootFile() + DOWNLOAD_FOLDER_NAME;
            String filename = (MD5Util.getMD5Str(url) + getSuffix(url));
            savepath = dirName + "/" + filename;
            // The path is returned at once while the download continues in the background, so the
            // file may not exist yet when the caller receives it.
            downloadTo(url, savepath);
        }
        return savepath;
    }

    public String downloadToSdcard(String url) {
        String savepath = "";
        if (url == null || url.trim().length() <= 0) {
            MessageManager.sendMessage(view, objectId, "Failure", "", "");
        } else {
            String filename = (MD5Util.getMD5Str(url) + getSuffix(url));
            savepath = ("/sdcard/tva//" + filename);
            downloadTo(url, savepath);
        }

        return savepath;
    }

    private String getSuffix(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).split("\\?")[0];
        int index = name.lastIndexOf(46);
        return index != -1 ? name.substring(index) : "";
    }

    public void downloadTo(final String url, final String path) {
        final DownloadeUtil downUtil;
        // The check and the put happen under one class-wide lock because the map is static, so two
        // callers cannot both start the same URL.
        synchronized (Downloader.class) {
            if (manager == null)
                manager = new HashMap<String, DownloadeUtil>();
            if (manager.containsKey(url)) {
                MessageManager.sendMessage(view, objectId, "Downloading", url, path);
                return;
            }
            downUtil = new DownloadeUtil(url, path);
            // The key is read when the download is created, so a later setKey does not affect
            // downloads already queued.
            downUtil.setKey(this.encryptKey);
            manager.put(url, downUtil);
        }

        // The URL is removed only after the result is reported, so the same URL can be downloaded
        // again only once the earlier attempt has ended.
        WaeApplication.execute(new Runnable() {
            public void run() {
                if (downUtil.start1()) {
                    MessageManager.sendMessage(view, objectId, "Success", url, path);
                } else {
                    MessageManager.sendMessage(view, objectId, "Failure", url, path);
                }
                synchronized (Downloader.class) {
                    manager.remove(url);
                }
            }
        });
    }

    /**
     * Returns -1.0 when no download for the URL is in the map, either because it never started or
     * because it has already finished.
     */
    public double getDownloadSpeed(String url) {
        if (manager != null) {
            DownloadeUtil downUtil = manager.get(url);
            if (downUtil != null) {
                return downUtil.getDownloadSpeed();
            }
        }
        return -1.0D;
    }

    public double getDownloadRate(String url) {
        if (manager != null) {
            DownloadeUtil downUtil = manager.get(url);
            if (downUtil != null) {
                return downUtil.getDownloadRate();
            }
        }
        return -1.0D;
    }

    /**
     * Hashes the UTF-8 bytes of the key with MD5. If either exception is caught, encryptKey keeps
     * its previous value.
     */
    public void setKey(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(key.getBytes("UTF-8"));
            this.encryptKey = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.d("md5", "NoSuchAlgorithmException caught!");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies efile to dfile in 100 KB chunks, XOR-ing each byte with the key when one is set and
     * copying plainly otherwise. Errors are only printed, and nothing is reported to the script.
     */
    public void descryptCopy(String efile, String dfile) {
        try {
            FileInputStream in = new FileInputStream(efile);
            FileOutputStream out = new FileOutputStream(dfile);
            // The count runs across all reads, so the key position continues from one chunk to the
            // next; with a 16-byte key, byte 100 of the file uses key[100 % 16 = 4].
            long count = 0;
            int length = 0;
            byte[] b = new byte[100 * 1024];

            for (length = in.read(b); length >= 0; length = in.read(b)) {
                // XOR every byte with the key, cycling through the key across the whole file
                if ((this.encryptKey != null) && (this.encryptKey.length > 0)) {
                    for (int i = 0; i < length; i++) {
                        b[i] = (byte) (b[i] ^ this.encryptKey[((int) (count % this.encryptKey.length))]);
                        count += 1L;
                    }
                }
                out.write(b, 0, length);
            }
            out.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean startDecryptServer(int port, String path) {
        MiniHttpServer mserver = new MiniHttpServer(port);
        mserver.start();
        return false;
    }
}
