/*
 * Lazily resolves and creates a TALMEFEN folder on external storage and a per-package subfolder
 * inside it. Both File objects are cached in static fields. The instance is a process-wide
 * singleton that keeps the first Context passed in, so later calls ignore their argument.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class SystemStorageUtil
{
	private Context mCon ;
	private static SystemStorageUtil myUtil = null;
	
	private final String TALMEFEN_TAG = "TALMEFEN";
	private SystemStorageUtil(Context con)
	{
		this.mCon = con;
	}
	public static SystemStorageUtil getSystemStorageUtil(Context con)
	{
		if (myUtil == null) 
		{
			myUtil = new SystemStorageUtil(con);
		}
		return myUtil;
	}
	private static File rootFile = null;
	public String getRootPath()
	{
		return getRootFile().getAbsolutePath();
	}
	public File getRootFile()
	{
		// rootFile is static, so the folder is resolved and created at most once per process,
		// whichever instance asks.
		if (rootFile == null) 
		{
			rootFile = new File(Environment.getExternalStorageDirectory(),TALMEFEN_TAG);
			if (rootFile.exists() ==false ) 
			{
				rootFile.mkdirs();
			}
		}
		return rootFile;
	}
	
	//------------------------------------------------------------------App Global Dir ----***************************************-----
	private static File appRootFile = null;
	public String getAppRootPath()
	{
		return getAppRootFile().getAbsolutePath();
	}
	public File getAppRootFile()
	{
		if (appRootFile == null) 
		{
			// Uses the package name of the Context held by the singleton, giving TALMEFEN/<package
			// name> under external storage.
			appRootFile = new File(Environment.getExternalStorageDirectory(),TALMEFEN_TAG+"/"+mCon.getPackageName());
			if (appRootFile.exists() ==false ) 
			{
				appRootFile.mkdirs();
			}
		}
		return appRootFile;
	}
	//------------------------------------------------------------------App Global Dir ----***************************************-----
}
