/*
 * Handles uncaught exceptions by writing the stack trace to a fixed file and clearing the custom
 * cache under packagePath when it is set. It then kills the process.
 */
package com.prisavo.wae.tvapp;

import android.util.Log;

import com.talmefen.tools.DataCleanManager;

import java.io.FileOutputStream;
import java.io.PrintStream;

public class ExceptionHandler implements Thread.UncaughtExceptionHandler{

	public static String ErrFilePath = "/mnt/sdcard/talmefen_app.err";
	/**
	 * Stays null unless assigned elsewhere; while null, no cache cleaning happens.
	 */
	public static String packagePath = null;

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		//save err file
		try{
			// Opening the stream truncates the file, so only the latest crash is kept; write
			// errors are swallowed so cleanup and the kill still run.
			FileOutputStream fs = new FileOutputStream(ErrFilePath);
			Log.e("Launcher","exception: " + ex.getLocalizedMessage());
			ex.printStackTrace(new PrintStream(fs));
			fs.close();
		}catch(Exception e){
		}
		
		//clean the app's data
		if(packagePath!=null)
			DataCleanManager.cleanCustomCache(packagePath);
		
		android.os.Process.killProcess(android.os.Process.myPid());

	}

}
