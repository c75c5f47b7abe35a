/*
 * Empty class marked deprecated, with no fields, constructors or methods.
 */
package com.talmefen.tools;

@Deprecated
public class LocalHtmlChecker {
	
}
