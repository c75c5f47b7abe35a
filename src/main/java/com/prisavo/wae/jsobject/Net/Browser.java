/*
 * Exposes a few controls of the script's view: clearing its cache, including disk files, and
 * reading or replacing the user-agent string through the view's settings.
 */
package com.prisavo.wae.jsobject.Net;

import android.annotation.TargetApi;

import com.prisavo.wae.WaeAbstractJsObject;

@TargetApi(3)
public class Browser extends WaeAbstractJsObject {

	@Override
	protected void init() {
	}

	public void clearCache() {
		view.clearCache(true);
	}
	
	public void setProxy(String proxyStr){
		view.setHttpAuthUsernamePassword("10.0.0.172", "","","");
	}
	
	public String userAgent() {
		return view.getSettings().getUserAgentString();
	}

	public void setUserAgent(String useragent) {
		view.getSettings().setUserAgentString(useragent);
	}
}
