/*
 * Stand-in for com.chilkatsoft.CkZip, the vendor's zip component (not on Maven Central), with the
 * members ZipChilkatsoftUtil calls. Its trial unlock always refuses, so the check stays in force;
 * OpenZip and Unzip extract with the project's java.util.zip twin, ZipUtil.
 */
package com.chilkatsoft;

import com.prisavo.tools.file.ZipUtil;

import java.io.File;
import java.io.IOException;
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
		if (!ZipUtil.unzip(zipPath, dirPath)) {
			error = "Unzip: cannot extract " + zipPath;
			return -1;
		}
		try {
			ZipFile zf = new ZipFile(zipPath);
			int count = zf.size();
			zf.close();
			return count;
		} catch (IOException e) {
			error = "Unzip: " + e.getMessage();
			return -1;
		}
	}
}
