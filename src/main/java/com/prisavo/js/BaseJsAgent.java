/*
 * Default property setters. Each one only writes its arguments to the debug log under tag "js" and
 * returns true, storing nothing. Subclasses can override any of them.
 */
package com.prisavo.js;

import android.util.Log;

public class BaseJsAgent {

	public boolean SetProperty(String key, String value) {
		log("SetProperty " + key + " " + value);
		return true;
	}

	public boolean SetProperties(String properties_str) {
		log("SetProperties " + properties_str);
		return true;
	}

	public boolean setPropertyEpgServer(String epgServer) {
		log("setPropertyEpgServer " + epgServer);
		return true;
	}

	public boolean setPropertyLicenseServer(String licServer) {
		log("setPropertyLicenseServer " + licServer);
		return true;
	}

	private void log(String str){
		Log.d("js", "JsAgent--> "+str);
	}

}
