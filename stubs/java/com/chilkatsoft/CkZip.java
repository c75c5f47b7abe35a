/*
 * Stand-in for com.chilkatsoft.CkZip, the vendor's zip component (not on Maven Central), with the
 * members ZipChilkatsoftUtil calls. Its trial unlock always refuses, so the check stays in force;
 * OpenZip and Unzip extract with java.util.zip.
 */
package com.chilkatsoft;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CkZip {
	private String error = "";
	private String zipPath;

	public boolean UnlockComponent(String unlockCode) {
		error = "UnlockComponent: unlock code refused";
		return false;
	}

	public String lastErrorText() {
		return error;
	}

	public boolean OpenZip(String path) {
		if (!new File(path).isFile()) {
			error = "OpenZip: no file " + path;
			return false;
		}
		zipPath = path;
		return true;
	}

	public int Unzip(String dirPath) {
		int count = 0;
		try {
			ZipFile zf = new ZipFile(zipPath);
			try {
				Enumeration<? extends ZipEntry> entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry e = entries.nextElement();
					File f = new File(dirPath, e.getName());
					if (e.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					InputStream in = zf.getInputStream(e);
					OutputStream out = new FileOutputStream(f);
					byte[] buf = new byte[8192];
					for (int n = in.read(buf); n > 0; n = in.read(buf)) {
						out.write(buf, 0, n);
					}
					out.close();
					in.close();
					count++;
				}
			} finally {
				zf.close();
			}
		} catch (IOException e) {
			error = "Unzip: " + e.getMessage();
			return -1;
		}
		return count;
	}
}
