/*
 * Makes DataCleaner available in this package under the name Cleaner, unchanged.
 */
package com.prisavo.wae.jsobject;

import com.prisavo.wae.jsobject.DATA.DataCleaner;

public class Cleaner extends DataCleaner {
	
}
