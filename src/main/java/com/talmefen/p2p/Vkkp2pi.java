package com.talmefen.p2p;

/*
 * native p2p interface
 *
 * 	init with path,config_path
 *
 *  fini
 */

public class Vkkp2pi {
	/**
	 * Returns the local HTTP port the proxy listens on; a value of zero or below is treated as
	 * failure.
	 */
	public native static int init(String path, String config_path);
	public native static int fini( );
}
