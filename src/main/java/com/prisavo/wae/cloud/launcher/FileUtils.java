package com.prisavo.wae.cloud.launcher;

import android.content.Context;

import com.prisavo.tools.file.FileOperateUtil;

public class FileUtils {

	/**
	 * The text of the file at path ("" when it cannot be read).
	 */
	public static String read(Context context, String path) {
		return FileOperateUtil.readFile(path);
	}
}
