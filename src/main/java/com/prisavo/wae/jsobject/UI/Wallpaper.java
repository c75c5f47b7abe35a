/*
 * Stores and reads wallpaper path strings per type in a named store that is opened on first use
 * and then kept. "Cur" variants put "_" plus the app's package name into the key, giving each app
 * its own current wallpaper per type. A missing key reads as "", and both plural getters return
 * null.
 */
package com.prisavo.wae.jsobject.UI;

import com.prisavo.tools.file.InnerFlashSharedPeference;
import com.prisavo.wae.WaePersistentJsObject;

/**
 * Stores wallpaper paths as strings in the TALMEFEN_CONFIGURATION store. Keys are the trimmed type
 * plus "_WALLPAPER".
 */
public class Wallpaper extends WaePersistentJsObject{

	private static final String WALLPAPER_KEY_APPEND="_WALLPAPER";

	private static final String WALLPAPER_CONFIG_NAME = "TALMEFEN_CONFIGURATION";
	
	private InnerFlashSharedPeference innerFlashSharedPeference = null;
	@Override
	protected void init() {

	
		
	}
	
	/**
	 * Opens the store once and caches it; the first call needs view.activity to be set.
	 */
	private InnerFlashSharedPeference getWallpaperInnerFlashSharedPeference(){
		
		if(innerFlashSharedPeference==null)
			innerFlashSharedPeference = InnerFlashSharedPeference.getInnerFlashSharedPeference(view.activity,WALLPAPER_CONFIG_NAME,3);
		
		
		return innerFlashSharedPeference;
	}
	
	
	/**
	 * Trimming makes " home " and "home" share the key "home_WALLPAPER"; a later call with the
	 * same type replaces the path.
	 */
	public void addSoftWallpaper(String wallPaperType, String wallPaperPath) {
		getWallpaperInnerFlashSharedPeference().editor
				.putString(wallPaperType.trim() + WALLPAPER_KEY_APPEND, wallPaperPath).commit();
		
	}

	public String getSoftWallpaper(String wallPaperType) {

		return getWallpaperInnerFlashSharedPeference().getString(wallPaperType.trim() + WALLPAPER_KEY_APPEND, "");
	}

	public String[] getSoftWallpapers(String wallPaperTypes) {
		return null;
	}

	/**
	 * For type "home" in package p the key is "home_p_WALLPAPER", distinct from the plain key.
	 */
	public void addCurSoftWallpaper(String wallPaperType, String wallPaperPath) {

		getWallpaperInnerFlashSharedPeference().editor.putString(
				wallPaperType.trim() + "_" + view.activity.getPackageName() + WALLPAPER_KEY_APPEND, wallPaperPath).commit();
	}

	public String getCurSoftWallpaper(String wallPaperType) {

		return getWallpaperInnerFlashSharedPeference().getString(
				wallPaperType.trim() + "_" + view.activity.getPackageName() + WALLPAPER_KEY_APPEND, "");
	}

	public String[] getCurSoftWallpapers(String wallPaperTypes) {

		return null;
	}

}
