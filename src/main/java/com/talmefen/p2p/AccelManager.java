/*
 * Declares an empty public class in the p2p package, with no fields or methods.
 */
package com.talmefen.p2p;

public class AccelManager {


}
