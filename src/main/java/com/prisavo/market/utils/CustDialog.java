/*
 * Holds only a main method with an empty body, so running it exits at once.
 */
package com.prisavo.market.utils;

public class CustDialog {

	public static void main(String[] args) {
	}
}
