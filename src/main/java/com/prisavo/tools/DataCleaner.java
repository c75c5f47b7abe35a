package com.prisavo.tools;

import android.content.Context;
import android.webkit.WebView;

import org.apache.commons.io.FileUtils;

/**
 * Static helpers that clear the app cache directory and WebView state.
 */
public final class DataCleaner {

	/**
	 * 清除应用缓存
	 * 
	 * */
	public static void cleanAllCache(Context mContext){
		// Removes the cache directory itself too, and ignores any failure.
		FileUtils.deleteQuietly(mContext.getCacheDir());
	}
	
	
	/**
	 * 清除缓存
	 * 
	 * */
	public static void cleanWebViewCache(WebView webView){
		// true also deletes the disk cache, not only memory.
		webView.clearCache(true); // clear browser cache
	}
	
	/**
	 * 清除浏览历史
	 * 
	 * */
	public static void cleanWebViewHistory(WebView webView){
		webView.clearHistory();  // clear browser history
	}
	
	/**
	 * 清除输入框自动完成记录
	 * 
	 * */
	public static void cleanWebViewFormData(WebView webView){
		webView.clearFormData();  //clear form auto complete
	}
	
}
