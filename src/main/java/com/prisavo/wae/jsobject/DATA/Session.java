/*
 * Stores string pairs for scripts in one static map, so every Session object in the process sees
 * the same entries until they are removed or cleared.
 */
package com.prisavo.wae.jsobject.DATA;

import com.prisavo.wae.WaeAbstractJsObject;

import java.util.HashMap;

public class Session extends WaeAbstractJsObject {

	public static HashMap<String,String> session=new HashMap<String,String> ();
	
	@Override
	protected void init() {
	}
	
	public void put(String key, String value) {
		session.put(key, value);
	}

	public String get(String key) {
		// A key stored with a null value also returns null; has tells it apart from an absent key.
		return session.containsKey(key) ? session.get(key) : null;
	}

	public boolean has(String key) {
		return session.containsKey(key);
	}

	public void remove(String key) {
		session.remove(key);
	}

	public void clear() {
		session.clear();
	}
}
