/*
 * Reads package metadata of the view's hosting activity (package name, version, label, icon) and
 * carries out lifecycle actions on it: finishing, exiting the process, opening the system
 * app-details screen and scheduling a restart. Most lookups fall back to an empty string or -1
 * when the activity is absent or the package manager throws, so callers get a value rather than an
 * exception. Actions that touch the activity are posted with runOnUiThread. Process exits call
 * System.exit directly from the calling thread.
 */
package com.prisavo.wae.jsobject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeDialog.OnCloseListener;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeSettings.BackAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Application extends WaeAbstractJsObject {
	
	protected void init(){}
	
	public String getPackageName(){
		return view.activity.getPackageName();
	}
	
	/**
	 * Returns the manifest versionName, or an empty string when there is no activity or the lookup
	 * throws NameNotFoundException.
	 */
	public String versionName(){
		String name = "";
		if (null == view.activity) return name;
		try {
			PackageManager packageManager = view.activity.getPackageManager();
			PackageInfo packInfo = packageManager.getPackageInfo(
					view.activity.getPackageName(), 0);
			if (null != packInfo) {
				name = packInfo.versionName;
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return name;
	}
	
	/**
	 * Returns the manifest versionCode; -1 stands for no activity or a failed lookup, so callers
	 * must treat a negative value as unknown.
	 */
	public int versionCode(){
		if (null == view.activity) return -1;
		try {
			PackageInfo packInfo = view.activity.getPackageManager().getPackageInfo(
					view.activity.getPackageName(), 0);
			if (null != packInfo) {
				return packInfo.versionCode;
			}
		} catch (NameNotFoundException e) {
		}
		return -1;
	}
	
	/**
	 * Resolves the display label through ApplicationInfo.loadLabel, which handles both literal
	 * labels and label resources; any exception yields an empty string.
	 */
	public String appLabel(){
		String label = "";
		if (view.activity == null) return label;
		try{
		    PackageManager pm = view.activity.getPackageManager();
		    PackageInfo pi = view.activity.getPackageManager().getPackageInfo(view.activity.getPackageName(), 0);
		    label = pi.applicationInfo.loadLabel(pm).toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return label;
	}
	
	/**
	 * finish is posted to the UI thread, and view and activity are checked again inside the
	 * runnable because it runs later, when they may have been cleared.
	 */
	public void finishActivity() {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (null != view && null != view.activity) {
					view.activity.finish();
				}
			}
		});
	}
	
	/**
	 * The caller of this activity receives RESULT_CANCELED with the string in the CONTENT extra,
	 * so the receiving side has to read the extra whatever the result code.
	 */
	public void finishWithResult(final String data) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				Intent intent = new Intent();
				intent.putExtra("CONTENT", data);
				view.activity.setResult(Activity.RESULT_CANCELED, intent);
				view.activity.finish();
			}
		});
	}
	
	/**
	 * Acts only when the back action setting is CONFIRM; with any other setting the call does
	 * nothing. The process is killed only if the chosen button text equals the platform OK label,
	 * ignoring case.
	 */
	public void exit() {
		String exitStr = Internationalization.get("TAG_EXIT", "EXIT ?");
		if (WaeSettings.s().backAction == BackAction.CONFIRM) {
			WaeDialog.confirm(view.activity, "", exitStr, new OnCloseListener() {
				public void onClose(Context context, String selected) {
					if (context
							.getString(android.R.string.ok).equalsIgnoreCase(selected)) {
						// System.exit ends the whole process, not just this activity.
						if (context instanceof Activity) {
							System.exit(0);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Kills the process at once, with no confirmation and without finishing the activities first.
	 */
	public void exitSilent() {
		System.exit(0);
	}
	
	/**
	 * Opens the system settings page for the named package, passed as a package: URI, using the
	 * activity as the starting context.
	 */
	public void gotoAppDetails(String packageName) {
		Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setData(Uri.fromParts("package", packageName, null));
		view.activity.startActivity(intent);
	}
	
	public void clearHistory() {
		view.clearHistory();
	}
	
	/**
	 * Schedules the launch intent through AlarmManager and then kills the process, so the pending
	 * alarm starts the app again after the exit. For example, called at wall-clock time T, the
	 * relaunch fires at T + 300 ms.
	 */
	public void restartApplication() {
        Context baseContext = view.activity.getBaseContext();
        Intent intent = baseContext.getPackageManager().getLaunchIntentForPackage(baseContext.getPackageName());
        PendingIntent restartIntent = PendingIntent.getActivity(baseContext.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) baseContext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 300, restartIntent); 
        System.exit(0);
	}
	
	/**
	 * Reads the label through its resource id with the activity's Resources, unlike appLabel,
	 * which uses loadLabel; NameNotFoundException yields an empty string.
	 */
	public String getAppName() {
		String name = "";
	    if (null == view.activity) return name;
	    try {
	    	PackageManager packageManager = view.activity.getPackageManager();
	    	PackageInfo packInfo = packageManager.getPackageInfo(view.activity.getPackageName(), 0);
	    	if (null != packInfo) {
	    		Resources resources = view.activity.getResources();
	    		int label = packInfo.applicationInfo.labelRes;
	    		name = resources.getString(label);
	    	}
	    } catch (NameNotFoundException e) {}
	    return name;
	}
	
	/**
	 * Returns the path of logo.png in the app's files directory, writing it from the application
	 * icon on first use; an empty string means there was no activity or the icon could not be
	 * saved.
	 */
	public String getIconPath() {
	    Drawable d;
	    Bitmap bm;
	    if(null == view.activity)
	        return "";

	    File f = new File(view.activity.getFilesDir() + "/logo.png"); 
	    // A file already present is returned as is, without reading the icon again.
	    if(f.isFile()) return f.getAbsolutePath(); 

	    PackageManager packageManager = null;
	    ApplicationInfo applicationInfo = null;
	    try {
	        packageManager = view.activity.getApplicationContext().getPackageManager();
	        applicationInfo = packageManager.getApplicationInfo(view.activity.getPackageName(), 0);
	    } catch (final NameNotFoundException e) {}
	    d = packageManager.getApplicationIcon(applicationInfo);
	    // Only a BitmapDrawable can be compressed here; any other drawable type leaves bm null and
	    // the method returns an empty string.
	    bm = (d instanceof BitmapDrawable) ? ((BitmapDrawable)d).getBitmap() : null;


	    if(bm != null)
	    {
	        try {
	            f.createNewFile();
	            FileOutputStream out = new FileOutputStream(f);
	            // PNG is lossless, so the quality value 100 does not change the output.
	            bm.compress(CompressFormat.PNG, 100, out);
	            out.close();
	            return f.getAbsolutePath(); 
	        } catch (IOException e) {
	            e.printStackTrace();
	        } 
	    }
	    return "";
	}
}
