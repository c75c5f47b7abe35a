/*
 * Extracts ZIP archives on request from scripts and reports the outcome through messages. Both
 * unzip overloads end in the two-argument form. That form checks the archive synchronously and
 * then extracts on the application's executor, so the returned path comes back before extraction
 * finishes.
 */
package com.prisavo.wae.jsobject.tools;

import android.util.Log;

import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.tools.file.ZipUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaePersistentJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class ZipHandler extends WaePersistentJsObject{

    private static final String TAG = "ZipHandler";

    @Override
    protected void init() {

    }

    //得到默认的解压路径
    public String getDefaultUnZipPath() {
        // The default target is an unzip folder under the storage root; unzip(String) computes the
        // same path.
        File unZipfile = new File(SystemStorageUtil.getSystemStorageUtil(view.activity).getRootFile(),"unzip");
        String savePath = unZipfile.getAbsolutePath();
        return savePath;
    }

    //解压到默认目录
    public String unzip(String sourceFilePath) {
        File unZipfile = new File(SystemStorageUtil.getSystemStorageUtil(view.activity).getRootFile(),"unzip");
        String savePath = unZipfile.getAbsolutePath();
        return unzip(sourceFilePath,savePath);
    }

    public String unzip(final String sourceFilePath,final String saveFilePath) {
        // 先检查是否为有效的zip文件
        try {
            // Opening and closing a ZipFile is only a validity check; an IOException here sends
            // ValidZipFile with both paths and skips extraction.
            new ZipFile(sourceFilePath).close();
        } catch(IOException e2) {
            e2.printStackTrace();
            Log.e(TAG,"This runtime exception is thrown by ZipFile and ZipInputStream when the file or stream is not a valid ZIP file.");
            MessageManager.sendMessage(view, objectId, "ValidZipFile",sourceFilePath,saveFilePath);
            return saveFilePath;
        }
        WaeApplication application = view.activity.application;
        application.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = ZipUtil.unzip(sourceFilePath, saveFilePath);
                if(result) {
                    MessageManager.sendMessage(view, objectId, "UnZipSuccess",sourceFilePath,saveFilePath);
                } else {
                    MessageManager.sendMessage(view, objectId, "UnZipFailure",sourceFilePath,saveFilePath);
                }
            }
        });

        // The save path is returned on both the invalid and the queued path, so callers must wait
        // for UnZipSuccess or UnZipFailure to learn the result.
        return saveFilePath;
    }
}
