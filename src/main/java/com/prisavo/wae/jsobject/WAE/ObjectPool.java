/*
 * Lets script obtain shared instances by class name: _persistent and _singleton return the object
 * cached in the view's persistent or singleton pool, creating it with _create and caching it on
 * the first request. When _create gives null nothing is cached and null is returned, so a later
 * call tries again.
 */
package com.prisavo.wae.jsobject.WAE;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaePersistentJsObject;

public class ObjectPool extends WaePersistentJsObject {
	@Override
	protected void init() {
	}
	public ObjectPool() {

	}
	public WaeAbstractJsObject _persistent(String classname) {
		WaeAbstractJsObject obj = view.jsObjectHelper.persistentObjectPool.get(classname);
		if (obj == null) {
			obj = view.jsObjectHelper._create(classname);
			if (obj==null) obj = null;
			else {
				view.jsObjectHelper.persistentObjectPool.put(classname,obj);
			}
		}
		return obj;
	}
	public WaeAbstractJsObject _singleton(String classname) {
		WaeAbstractJsObject obj = view.jsObjectHelper.singletonObjectPool.get(classname);
		if (obj == null) {
			obj = view.jsObjectHelper._create(classname);
			if (obj==null) obj = null;
			else {
				view.jsObjectHelper.singletonObjectPool.put(classname, obj);
			}
		}
		return obj;
	}
}
