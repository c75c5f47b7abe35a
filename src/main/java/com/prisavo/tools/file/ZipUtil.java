package com.prisavo.tools.file;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil
{
	private final static String TAG = "ZIP";

	/**
	 * 解压文件
	 * @param upFile
	 * @param outPut
	 * @return boolean
	 */
	public static boolean unzip(File upFile, File outPut){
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
			Log.e(TAG, "Zip File is't exists!");
			return false;
		}
		File target = new File(outPut);
		try {
			if (!entriesStayInside(fileIn, target)) {
				return false;
			}
			ZipFile zf = new ZipFile(fileIn);
			try {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					File file = new File(target, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					file.getParentFile().mkdirs();
					InputStream in = zf.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
					} finally {
						out.close();
						in.close();
					}
				}
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "unzip failed: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Whether every entry of the zip lands inside targetDir (no "../" escapes).
	 */
	static boolean entriesStayInside(File zipFile, File targetDir) throws IOException {
		String basePath = targetDir.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				String path = new File(targetDir, entries.nextElement().getName()).getCanonicalPath();
				if (!path.equals(basePath) && !path.startsWith(prefix)) {
					Log.e(TAG, "zip entry outside target directory: " + path);
					return false;
				}
			}
		} finally {
			zf.close();
		}
		return true;
	}
}
