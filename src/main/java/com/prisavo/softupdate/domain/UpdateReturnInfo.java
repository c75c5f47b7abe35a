/*
 * Result of an update attempt: a success flag that defaults to false, the absolute path of the
 * saved APK when the attempt succeeds, and an optional error text.
 */
package com.prisavo.softupdate.domain;

public class UpdateReturnInfo {
	public boolean returnStatus = false;
	public String downloadFileAbsolutePath = null;	
	private String errorInfo = null;
		
	public UpdateReturnInfo() {
		super();
	}

	public UpdateReturnInfo(boolean returnStatus, String downloadFileAbsolutePath) {
		super();
		this.returnStatus = returnStatus;
		this.downloadFileAbsolutePath = downloadFileAbsolutePath;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	
}
