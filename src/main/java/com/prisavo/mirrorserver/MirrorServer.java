/*
 * Holds one mirror lookup result: a status flag and the server URL that the lookup returned.
 */
package com.prisavo.mirrorserver;

public class MirrorServer{
	private boolean status;
	private String serverUrl;
	
	public MirrorServer(boolean status, String serverUrl){
		this.status = status;
		this.serverUrl = serverUrl;
	}
	
	public boolean isStatus() {
		return status;
	}

	public String getServerUrl() {
		return serverUrl;
	}
}
