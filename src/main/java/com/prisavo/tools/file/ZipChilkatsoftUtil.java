/*
 * Unpacks a zip file with the native CkZip component, whose library is loaded when the class is
 * first initialized. Before extracting, ZipUtil.entriesStayInside checks the archive's entry paths
 * against the output folder. A missing input, a failed check, an unreadable archive, or a failing
 * unlock, open or unzip step each return false.
 */
package com.prisavo.tools.file;

import android.util.Log;

import com.chilkatsoft.CkZip;

import java.io.File;
import java.io.IOException;

public class ZipChilkatsoftUtil
{
	private final static String TAG = "ZIP";
	static
	{
		System.loadLibrary("chilkatzip");//加载so库
	}

	/**
	 * 解压文件
	 * @param upFile
	 * @param outPut
	 * @return boolean
	 */
	public static boolean unzip(File upFile, File outPut){
		// Delegates to the path-based overload using absolute paths.
		return unzip(upFile.getAbsolutePath(), outPut.getAbsolutePath());
	}

	/**
	 * 解压文件
	 * @param inPathname 路经 
	 * @param outPut
	 * @return boolean
	 */
	public static boolean unzip(String inPathname, String outPut){
		File fileIn = new File(inPathname);
		if( !fileIn.exists() ){
			System.err.println("Zip File is't exists!");
			return false;
		}

		try {
			// The entries are checked before any native call, so a rejected archive writes nothing
			// to outPut.
			if (!ZipUtil.entriesStayInside(fileIn, new File(outPut))) {
				return false;
			}
		} catch (IOException e) {
			Log.e(TAG, "cannot read zip entries: " + e.getMessage());
			return false;
		}

		Log.d(TAG, " unzip start time: "+System.currentTimeMillis());
		CkZip zip = new CkZip();

		// outStr gathers error text, but it is only logged on the success path.
		String outStr = "";
		boolean success;

		// Anything for 30-day trial.
		success = zip.UnlockComponent("Anything for 30-day trial");
		if (success != true) {
			outStr += zip.lastErrorText() + "\n";
			return false;
		}

		success = zip.OpenZip(inPathname);
		if (success != true) {
			outStr += zip.lastErrorText() + "\n";
			return false;
		}

		// Unzip returns the number of files extracted, and only a negative value is treated as a
		// failure, so an empty archive returns 0 and still succeeds.
		int unzipCount = zip.Unzip(outPut);
		if (unzipCount < 0) {
			outStr += zip.lastErrorText() + "\n";
			return false;
		}

		outStr += "Success!\n";
		Log.d(TAG,"unzip end time:" + System.currentTimeMillis());
		Log.d(TAG,outStr);

		return true;
	}

}
