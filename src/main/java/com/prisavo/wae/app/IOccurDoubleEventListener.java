/*
 * Callback interface whose single method receives the current page number.
 */
package com.prisavo.wae.app;

public interface IOccurDoubleEventListener {
	public void onOccurDoubleEvent(int currentPage);
}
