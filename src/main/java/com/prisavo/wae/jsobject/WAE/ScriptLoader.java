/*
 * Stores script code in the view's preloadJS field through save and resets it to null through
 * clean.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaePersistentJsObject;

public class ScriptLoader extends WaePersistentJsObject {
	@Override
	protected void init() {
	}

	public ScriptLoader() {
	}
	public void save(String code) {
		view.preloadJS = code;
	}
	public void clean() {
		view.preloadJS = null;
	}
}
