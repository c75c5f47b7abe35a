/*
 * Public device type ID and name; -1 and null mean unset.
 */
package com.prisavo.softupdate.domain;

public class DeviceType {
	public int deviceTypeID = -1;
	public String deviceTypeName = null;
}
