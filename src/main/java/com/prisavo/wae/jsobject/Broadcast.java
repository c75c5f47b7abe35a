/*
 * Extends WaeAbstractJsObject with an empty init and no other members.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;

public class Broadcast extends WaeAbstractJsObject {
	protected void init() {
		
	}
	
}
