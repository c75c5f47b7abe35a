/*
 * Wraps an Android Toast so that showing it can be switched off. makeText runs init() once, which
 * enables toasts only if a file named by MyToastDebugFile exists at the root of external storage.
 * show() displays the toast when enabled and otherwise just logs the message.
 */
package com.talmefen.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

public class MyToast {
	String msg;
	Toast toast = null;
	
	public static boolean isShowToast = true;
	public static boolean hasInitized = false;
	public static String MyToastDebugFile = "tva_toast.debug";
	
	public void show()
	{
		if(toast!=null)
		{
			if(isShowToast)
			{
				toast.show();
			}
			else
			{
				Log.i("ShowToast", "MyToast is disable: " + msg);
			}
		}
	}
	
	public static void init()
	{
		// Locks on the static file-name string so concurrent first calls check the file one at a
		// time.
		synchronized (MyToastDebugFile) {
			File dfile = new File(Environment.getExternalStorageDirectory().getPath() + "/" + MyToastDebugFile);
			if(dfile.exists())
			{
				isShowToast = true;
			}
			else
				isShowToast = false;
			
			hasInitized = true;
		}
	}
	
	@SuppressLint("ShowToast") 
	public static MyToast makeText(Context c, String msg, int t)
	{
		// The file check happens only on the first makeText; creating or deleting the file later
		// has no effect until init() is called again.
		if(!hasInitized)
			MyToast.init();
		
		MyToast mytoast = new MyToast();
		mytoast.toast = Toast.makeText(c, msg, t);
		mytoast.msg = msg;
		return mytoast;
	}
}
