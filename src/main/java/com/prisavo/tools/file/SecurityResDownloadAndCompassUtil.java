/*
 * Fetches a zip archive through DownloadeUtil into a timestamped .zip.tmp file and unpacks it into
 * a temp folder with ZipUtil. It then rotates the result through two sibling folders, so that
 * res_b holds the newest content and res_a the content before it. The res_a, res_b and temp
 * folders all sit under the caller's directory. deleteJunkRes clears the .tmp files and the temp
 * folder before the download and again in finally, so each call starts and ends without leftovers.
 * Returns the res_b path, or null when unzipping fails or an IOException is thrown.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.prisavo.tools.net.DownloadeUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class SecurityResDownloadAndCompassUtil
{
	/**
	 * Downloads a zip, unpacks it and rotates it into the res_a / res_b directories.
	 * @param context
	 * @param zipDownloadUrl
	 * @param zipDownloadDirectory
	 * @return path of the res_b directory, or null on failure
	 */
	@SuppressWarnings("deprecation")
	public static String downlaodAndCompassZipFile(final Context context , final String zipDownloadUrl , File zipDownloadDirectory) 
	{
		if (zipDownloadDirectory.exists() == false) 
		{
			zipDownloadDirectory.mkdirs();
		}
		if (zipDownloadDirectory.isDirectory() == false) 
		{
			Log.w("wae", "保存地址不是一个有效的文件夹,我们将为您删了重建！");
			
			// This branch runs when the path exists but is not a folder, so the blocking entry is
			// removed and mkdirs can create the folder in its place.
			zipDownloadDirectory.delete();
			zipDownloadDirectory.mkdirs();
		}
		
		// A millisecond timestamp keeps names distinct between calls, such as 123.zip.tmp, and the
		// .tmp suffix is what deleteJunkRes matches.
		final String zipFileSaveName = System.currentTimeMillis()+".zip.tmp";
		File resAContent = new File(zipDownloadDirectory, "res_a");
		if (resAContent.exists() ==false) 
		{
			resAContent.mkdirs();
		}
		File resBContent = new File(zipDownloadDirectory, "res_b");
		if (resBContent.exists() ==false) 
		{
			resBContent.mkdirs();
		}
		// This runs after res_a and res_b exist and before temp is created, so a temp folder left
		// by an earlier call is removed first.
		deleteJunkRes(zipDownloadDirectory);
		final File tempContent = new File(zipDownloadDirectory, "temp");
		if (tempContent.exists() ==false) {
			tempContent.mkdirs();
		}
		try 
		{
			DownloadeUtil.download(context, zipDownloadUrl, zipDownloadDirectory.getAbsolutePath(), zipFileSaveName,true);
			File aDownloadFile = new File(zipDownloadDirectory, zipFileSaveName);
			if (aDownloadFile.exists() ==false) 
			{
				Log.e("wae", "download occur error or  download Addr is empty ");
			}
			boolean flag = ZipUtil.unzip(aDownloadFile, tempContent);
			
			if (flag == false) 
			{
				deleteJunkRes(zipDownloadDirectory);
				return null;
			} 
			else 
			{
				//unzip ok。
				if (isDirectoryEmpty(resBContent) ) 
				{
					if (isDirectoryEmpty(resAContent))
					{
						//total empty
						tempContent.renameTo(resAContent);
						FileUtils.copyDirectory(resAContent, resBContent);
						return resBContent.getAbsolutePath();
					}
					else 
					{
						//a ok
						tempContent.renameTo(resBContent);
						return resBContent.getAbsolutePath();
					}
					
				}
				else 
				{
					FileUtils.deleteDirectory(resAContent);
					// A File keeps its path after renameTo, so this string still names res_b,
					// which now holds the freshly unpacked content.
					final String dirB = resBContent.getAbsolutePath();
					resBContent.renameTo(resAContent);
					tempContent.renameTo(resBContent);
					return dirB;
				}
				
			}
			
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.e("wae", "download occur error ");
			return null;
		}
		finally 
		{
			// finally runs after the return value is computed, and on success temp has already
			// been renamed away, so only stray .tmp files remain to delete.
			deleteJunkRes(zipDownloadDirectory);
		}
		
		
	}
	/**
	 * A folder that does not exist counts as empty, which sends the first-run case down the "both
	 * empty" branch.
	 */
	private static boolean isDirectoryEmpty(File directory) 
	{
		if (directory.exists() == false) 
		{
			return true;
		}
		
		File[] list = directory.listFiles();
		if (list.length<= 0) 
		{
			return true;
		}
		else 
		{
			return false;
		}
		
	}
	
	private static void deleteJunkRes(File zipDownloadDirectory) 
	{
		if (zipDownloadDirectory.exists()) 
		{
			// MimeTypeMap reads the extension from the file URI, so only entries whose names end
			// in .tmp are selected.
			File[] tmpFiles = zipDownloadDirectory.listFiles(new FileFilter()
			{
				@Override
				public boolean accept(File pathname)
				{
					if ("tmp".equals(MimeTypeMap.getFileExtensionFromUrl(pathname.toURI().toString()))) 
					{
						return true;
					}
					return false;
				}
			});
			for (File file : tmpFiles) 
			{
				file.delete();
			}
			
			try 
			{
				FileUtils.deleteDirectory(new File(zipDownloadDirectory, "temp"));
			}
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
}
