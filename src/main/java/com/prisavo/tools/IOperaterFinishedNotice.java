/*
 * Deprecated marker that adds nothing to the success, failure and finish callbacks it inherits.
 */
package com.prisavo.tools;

@Deprecated
public interface IOperaterFinishedNotice extends IOperaterResultNotice{

	
}
