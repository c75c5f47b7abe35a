/*
 * Default property getters. Each logs the request under tag "js" and returns null, and the key is
 * appended to the method name with no separator.
 */
package com.prisavo.js;

import android.util.Log;

public class BaseJsObject {

	public String getProperty(String key){
		log("getProperty" + key);
		return null;
	}

	public String getProperties(String key){
		log("getProperties" + key);
		return null;
	}

	public String getPropertyEpgServer(){
		log("getPropertyEpgServer");
		return null;
	}

	public String getPropertyLicenseServer(){
		log("getPropertyLicenseServer");
		return null;
	}
	
	private void log(String str){
		Log.d("js", "JsObject--> "+str);
	}
}
