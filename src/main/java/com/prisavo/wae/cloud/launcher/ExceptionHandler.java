/*
 * Handles uncaught exceptions by logging them, writing the stack trace to the crash file that
 * BOApplication reads on the next start, and then killing the process.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler { 
public static String ErrFilePath="/mnt/sdcard/talmefen_launcher.err";
    Context mContext;
    public ExceptionHandler(Context context) { 
        mContext=context; 
    }
    
    @Override 
    public void uncaughtException(Thread thread, Throwable ex) { 
    	// Recomputed on every crash because debugPath can move, for example to a USB directory,
    	// after this handler was created.
    	ErrFilePath=TvLauncherActivity.debugPath+"/talmefen_launcher.err";
    	try {
        	Log.e("TVA","Fatal: unhandle exception: "+ex.getMessage());
        	ex.printStackTrace();
        } catch (Exception e) {
    	}
		try {
			FileOutputStream f=new FileOutputStream(ErrFilePath);
        	Log.e("TVA","Fatal: unhandle exception: "+ex.getMessage());
        	ex.printStackTrace(new PrintStream(f));
        	f.close();
        } catch (Exception e) {
		}
		toastRestartSystem(); 
        // This handler replaces the default one, so the process is ended here explicitly.
        android.os.Process.killProcess(android.os.Process.myPid()); 
    } 
    private void toastRestartSystem() { 
    } 
}
