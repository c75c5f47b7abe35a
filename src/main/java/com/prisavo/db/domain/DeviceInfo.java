/*
 * Carries one device record as a name and a status string, which GlobalDeviceInfoDAO stores in its
 * name and value columns; each constant is a fixed string equal to its own identifier.
 */
package com.prisavo.db.domain;

public class DeviceInfo {
	
	/** 是否联网 */
	public final static String TALMEFEN_NET_STATUS_NAME = "TALMEFEN_NET_STATUS_NAME";
	public final static String TALMEFEN_DEVICE_UNIQUENESS_NAME = "TALMEFEN_DEVICE_UNIQUENESS_NAME";
	/** 是否绑定遥控器 */
	public final static String TALMEFEN_REMOTE_CONTROL_STATUS_NAME = "TALMEFEN_REMOTE_CONTROL_STATUS_NAME";
	/** 设备id **/
	public final static String TALMEFEN_DEVICE_ID_NAME = "TALMEFEN_DEVICE_ID_NAME";
	
	/**
	 * Compared against the name column by the DAO's find, update and delete.
	 */
	public String name;
	public String statusDetailInfo;
	
	public DeviceInfo(String name, String deviceStatus) {
		this.name = name;
		this.statusDetailInfo = deviceStatus;
	}
	@Override
	public String toString() {
		return "DeviceInfo [name=" + name + ", statusDetailInfo="
				+ statusDetailInfo + "]";
	}
	
}
