/*
 * Deprecated alias that inherits the result callbacks unchanged through IOperaterFinishedNotice.
 */
package com.prisavo.tools;

@Deprecated
public interface OperaterFinishedNotice extends IOperaterFinishedNotice {

}
