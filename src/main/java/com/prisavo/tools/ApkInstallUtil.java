/*
 * Installs and removes APKs in two ways: by handing an intent to the system installer or
 * uninstaller, or by running the pm command in a child process and treating output that contains
 * "Success" as success. The silent install first sets mode 755 on the APK's directory tree through
 * CommandExecutor. The prompted uninstall checks isPackageInstalled before launching anything.
 */
package com.prisavo.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.prisavo.tools.component.ActivityIntentUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class ApkInstallUtil {
	
	private static final String TAG ="ApkInstallerTools";
	
	private static final boolean DEBUG = false;
	
	/**
	 * Holds the last time argument passed to the silent install, cast to int, or -1 when the
	 * overload without a time is used.
	 */
	public static int mTime = 0;
	
	/**
	 * Starts chmod 755 on the path in its own process and returns without waiting, so the mode may
	 * not have changed yet when this returns. A failure to start is only printed.
	 */
	public static void addApkPathPermission(String targerpath) {
		String[] args = {
				"chmod", 
				"755", 
				targerpath};
		    
		    ProcessBuilder pb = new ProcessBuilder(args);
		    try {
		    	pb.start();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
	}
	
	//调用系统默认的安装方式
	public static boolean installApk(Context mContext,File apk){
		// Returns false only for a null file. True means the installer screen was requested, not
		// that the app got installed.
		if(apk == null)
			return false;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type together with the file URI is what routes this view intent
		// to the system installer.
		intent.setDataAndType(Uri.fromFile(apk),
				"application/vnd.android.package-archive");
		ActivityIntentUtil.startActivity(mContext, intent);
		return true;
	}
	//静默安装
	public static boolean installApkSilence(Context context,String appPath, boolean isReinstalled){
		return installApkSilence(context, appPath, -1, isReinstalled);
	}
	//静默安装
	public static boolean installApkSilence(Context c,String appFilePath, long time,boolean isReinstalled) {
		Process process = null;
		InputStream ErrorStream = null;
		String returnMsg = null;
		// The long is narrowed to int, so values outside int range wrap.
		mTime =(int) time;
		File ff = new File(appFilePath);
		// Recursively sets mode 755 on the APK's parent directory and everything under it, waiting
		// for that shell to exit before pm starts.
		CommandExecutor.changeFilesModeQuicklyForAndroid(ff.getParentFile(), "755");
		
		String[] str_l = {
			    "pm", "install", "-r", appFilePath       
			};
		
		// With isReinstalled true, the -r flag lets pm replace an already installed package;
		// otherwise pm runs without it.
		if (!isReinstalled) {
			str_l = new String[] {"pm", "install", appFilePath};
		}
			    
			    ProcessBuilder pb = new ProcessBuilder(str_l);
			    try {
			    	process = pb.start();
			    	process.waitFor();
				    // Despite the variable name, this is the child's standard output, where pm
				    // prints its result line. It is read to end of stream after the process has
				    // exited.
				    ErrorStream = process.getInputStream();
				    returnMsg = IOUtils.toString(ErrorStream);
			    } catch (IOException e) {
			      Log.d(TAG, "IOException");
			      e.printStackTrace();
			    } catch (Exception e) {
			      Log.d(TAG, "Exception");
			      e.printStackTrace();
			    } finally {
			    	try {
			    		if (ErrorStream != null) ErrorStream.close();
			    	} catch (IOException e) {
			    	e.printStackTrace();
			    	}
			    	// Closing the stream and destroying the process also run after an exception,
			    	// in which case returnMsg stays null.
			    	if (process != null) process.destroy();
			    }
			    
		   
		   Log.d(TAG, "begin InstallApkSilence Result :"+returnMsg);

		    // True only when the captured output contains "Success"; a null message from a failed
		    // start gives false.
		    return returnMsg != null && returnMsg.contains("Success");
}
	
	public static boolean uninstallApk(Context mContext,String packageName){
		// A package that isn't installed returns false with no prompt. Otherwise, true means the
		// system uninstall prompt was launched for the "package:" URI.
		if(!isPackageInstalled(mContext,packageName))
			return false;
		Intent intent = new Intent(Intent.ACTION_DELETE);
		Uri uri = Uri.parse("package:"+packageName);
		intent.setData(uri);
		ActivityIntentUtil.startActivity(mContext, intent);
		return true;
	}
	//静默卸载
	public static boolean uninstallApkSilence(Context mContext,String packageName){
		return uninstallApkSilence(mContext, packageName, -1);
	}
	//静默卸载
	public static boolean uninstallApkSilence(Context mContext,String packageName, long time){
		// Uses the same pm scheme as the silent install but without waitFor: reading standard
		// output to end of stream blocks until pm closes it. returnMsg starts as "", so any
		// failure yields false through the "Success" check.
		Process process = null;
		String returnMsg = "";
		InputStream ErrorStream = null;
		
		String[] str_l = {
				"pm","uninstall",packageName
		};
		
		
	    ProcessBuilder pb = new ProcessBuilder(str_l);
	    try {
	      process = pb.start();
	      ErrorStream = process.getInputStream();
	      returnMsg = IOUtils.toString(ErrorStream);
	    } catch (IOException e) {
	      e.printStackTrace();
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      try {
	        if(ErrorStream != null)
	          ErrorStream.close();
	      } catch (IOException e) {
	        e.printStackTrace();
	      }
	      if (process != null) process.destroy();
	    }
	    
		Log.d(TAG, "begin InstallApkSilence Result :"+returnMsg);

	    return returnMsg == null? false :(returnMsg.contains("Success")?true:false);
		
	}
	
	public static boolean isPackageInstalled(Context context,String packageName) {
	    boolean installed = false;
	    try {
	        // Flags 0 ask only for basic package info. A NameNotFoundException means not installed
	        // and leaves the result false.
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName,0);
	        if(packageInfo != null ){
	            installed = true;
	        }else{
	            installed =false;
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
	    return installed;
	}
}
