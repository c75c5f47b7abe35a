/*
 * Marker subtype of the operation result callbacks that declares no methods of its own.
 */
package com.prisavo.tools;

public interface IOperaterProgressNotice extends IOperaterResultNotice {

}
