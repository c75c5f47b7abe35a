/*
 * Passes script-side settings to the WaeSettings singleton, the image cache and the chrome client:
 * save and load delegate to WaeSettings, and each setter writes one setting.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebviewCache;

public class Setting extends WaeAbstractJsObject {
	@Override
	protected void init() {
	}

	public Setting() {
	}
	
	
	public void save() {
		WaeSettings.s().save();
	}
	public void load() {
		WaeSettings.s().load();
	}
	
	public void setBackAction(String type) {
		// Names are compared case-insensitively; a name matching none of the four leaves
		// backAction unchanged.
		if ("skip".compareToIgnoreCase(type) == 0) WaeSettings.s().backAction = WaeSettings.BackAction.SKIP;
		if ("confirm".compareToIgnoreCase(type) == 0) WaeSettings.s().backAction = WaeSettings.BackAction.CONFIRM;
		if ("exit_last".compareToIgnoreCase(type) == 0) WaeSettings.s().backAction = WaeSettings.BackAction.EXIT_LAST;
		if ("exit".compareToIgnoreCase(type) == 0) WaeSettings.s().backAction = WaeSettings.BackAction.EXIT;
	}
	public void setUseLocalImageCache(boolean flag) {
		WaeSettings.s().useLocalImageCache = flag;

	}

	public void setImageCacheRoot(String cacheRoot) {
		WaeWebviewCache cache = WaeWebviewCache.getWaeWebviewCache();
		// The first call creates the cache at the given root; later calls pass the new root to the
		// existing cache.
		if(cache == null) {
			WaeWebviewCache.initWaeWebviewCache(cacheRoot);
		}
		else {
			cache.setCacheRoot(cacheRoot);
		}
	}

	public void setImageCacheDebugLog(String f)
	{
	}
	public void setListImageCacheRoot(String cacheRoot)
	{
		// Only records localImageCacheRoot in settings; the cache set up by setImageCacheRoot is
		// not touched.
		WaeSettings.s().localImageCacheRoot = cacheRoot;
	}

	public void setConsoleLog(boolean f) {
		// A static field, so the setting is shared by every WaeWebChromeClient instance rather
		// than set per view.
		WaeWebChromeClient.isOutputConsoleMessage = f;
	}

}
