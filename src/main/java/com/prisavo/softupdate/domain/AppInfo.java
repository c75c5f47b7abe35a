/*
 * Read-only record of one server update entry: the package name, the integer version that is
 * compared with the installed versionCode, and the address the new APK is downloaded from.
 */
package com.prisavo.softupdate.domain;

public class AppInfo {
	private String packageName = null;
	private Integer version = -1;
	private String downloadAddr = null;
	
	public AppInfo(String packageName , Integer version, String downloadAddr) {
		super();
		
		this.packageName = packageName;
		this.version = version;
		this.downloadAddr = downloadAddr;
	}
	public Integer getVersion() {
		return version;
	}
	public String getDownloadAddr() {
		return downloadAddr;
	}
	
	public String getPackageName() {
		return packageName;
	}
	@Override
	public String toString() {
		return "AppInfo [packageName=" + packageName + ", version=" + version
				+ ", downloadAddr=" + downloadAddr + "]";
	}
	
	
	
}
