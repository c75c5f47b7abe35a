/*
 * Gives script a fixed ad media address and resolves its MIME type. The type comes from the
 * platform's MimeTypeMap, keyed by the address's file extension.
 */
package com.prisavo.wae.jsobject.Media;

import android.webkit.MimeTypeMap;

import com.prisavo.wae.WaePersistentJsObject;

import java.util.HashMap;

public class AD extends WaePersistentJsObject {
	private static HashMap<String, String> mimeTypes = null;
	
	@Override
	protected void init() {
		if (mimeTypes == null) {
			mimeTypes = new HashMap<String, String>(20);
		}
		if (mimeTypes.isEmpty()) {
			mimeTypes.put("mp4", "video/mp4");
			mimeTypes.put("avi", "video/avi");
			mimeTypes.put("rmvb", "video/rmvb");
			mimeTypes.put("asf", "video/asf");
			mimeTypes.put("flv", "video/flv");
			mimeTypes.put("f4v", "video/f4v");
			mimeTypes.put("mov", "video/mov");
			mimeTypes.put("mpg", "video/mpg");
			mimeTypes.put("mpeg", "video/mpeg");
			mimeTypes.put("m4v", "video/m4v");
			mimeTypes.put("3gp", "video/3gp");
			mimeTypes.put("m3u8", "video/m3u8");
			mimeTypes.put("ts", "video/ts");
			
			mimeTypes.put("png", "image/3gpp");
			mimeTypes.put("jpg", "image/3gpp");
			mimeTypes.put("jpeg", "image/3gpp");
		}
	}
	@Override
	public void destory() {
		mimeTypes = null;
		super.destory();
	}

	/**
	 * Always returns the same local file URL, whether or not that file exists.
	 */
	public String getADAddr() {
		return "file:///sdcard/da.mp4";
	}

	/**
	 * The extension "mp4" is taken from the URL and looked up in the platform table. The result is
	 * null if the platform has no mapping for it.
	 */
	public String getADType() {
		String extension = MimeTypeMap.getFileExtensionFromUrl(getADAddr());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}
}
