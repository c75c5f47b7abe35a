package com.prisavo.wae;

import android.util.Log;

public class WaeGlobal {
	WaeWebView view = null;
	public WaeGlobal(WaeWebView view){
		this.view = view;
	}
	
	/**
	 * The name is put into a javascript: URL and run in the page, so only dotted identifier paths
	 * are accepted, e.g. "a.b".
	 */
	public void setWae(final String varName)
	{
		if (!isVariableReference(varName)) {
			Log.w("wae", "setWae ignored invalid variable name: " + varName);
			return;
		}
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				String c = "javascript:"+varName+"=window.wae;";
				Log.v("wae","run js>>>" + c);
				view.loadUrl(c);
			}
		});
	}
	
	private static boolean isVariableReference(String name)
	{
		if (name == null || name.length() == 0)
			return false;
		// The -1 limit keeps empty parts, so "a..b" or a trailing dot is rejected.
		for (String part : name.split("\\.", -1)) {
			if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i)) || Character.isIdentifierIgnorable(part.charAt(i)))
					return false;
			}
		}
		return true;
	}
}
