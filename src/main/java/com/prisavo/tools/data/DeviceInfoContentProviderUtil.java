/*
 * Wraps GlobalDeviceInfoDAO in a lazily created shared instance that stores device status strings
 * by key. The three setters write fixed keys through putString. getString returns the
 * statusDetailInfo of the stored DeviceInfo. close drops both the DAO and the shared instance, so
 * the next getter call builds a fresh one. A reference kept after close hits the null-DAO branches
 * and gets null or 0.
 */
package com.prisavo.tools.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;

import java.util.List;

public class DeviceInfoContentProviderUtil {
	/**
	 * Created on the first getter call and cleared by close; the getter itself is not
	 * synchronized.
	 */
	private static DeviceInfoContentProviderUtil mDeviceInfoContentProviderUtil = null;

	private GlobalDeviceInfoDAO globalDeviceInfoDAO;

	/**
	 * The record count only triggers warnings, one for 0 or less and one for more than 200; no
	 * data is written or trimmed here.
	 */
	private DeviceInfoContentProviderUtil(Context context) {
		super();

		globalDeviceInfoDAO = null;

		globalDeviceInfoDAO = GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(context);

		// 检查数据表中的记录数
		long count = globalDeviceInfoDAO.getCount();

		if (count <= 0) {
			Log.w("wae",
					"in PropertyContentProviderUtil constructor find the data table is empty ");

			// 当前不进行初始化
		} else if (count > 200) {
			Log.w("wae",
					"in PropertyContentProviderUtil constructor find the data too much,exceed 200 lines");
		}
	}

	/**
	 * The Context is used only when the instance is first created; later calls ignore it and
	 * return the existing instance.
	 */
	public static DeviceInfoContentProviderUtil getDeviceInfoContentProviderUtil(Context context) {
		if (null == mDeviceInfoContentProviderUtil) {
			mDeviceInfoContentProviderUtil = new DeviceInfoContentProviderUtil(context);
		}

		return mDeviceInfoContentProviderUtil;
	}

	/**
	 * Returns the saved row's URI as a string, or null when the save fails or the DAO is gone.
	 */
	public String setTalmefenNetStatus(String status) {
		return putString("TALMEFEN_NET_STATUS_NAME", status);
	}

	public String setDeviceID(String deviceID) {
		return putString("TALMEFEN_DEVICE_ID_NAME", deviceID);
	}

	public String setRemoteControlStatus(String remoteControlStatus) {
		return putString("TALMEFEN_REMOTE_CONTROL_STATUS_NAME",
				remoteControlStatus);
	}

	/**
	 * Returns null both when the DAO has been released and when no record exists for the key, so
	 * callers cannot tell these cases apart.
	 */
	public String getString(String key) {
		String value = null;

		if (null == globalDeviceInfoDAO) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
		} else {
			DeviceInfo deviceInfo = globalDeviceInfoDAO.find(key);

			if (null == deviceInfo) {
				Log.w("wae", "PropertyContentProviderUtil getString() return DataParams is null! ");
			} else {
				value = deviceInfo.statusDetailInfo;
			}
		}

		return value;
	}

	/**
	 * Saves key and value as a new DeviceInfo and returns the URI string the DAO reports, or null
	 * if the DAO returns no URI.
	 */
	public synchronized String putString(String key, String value) {
		String uri = null;

		if (null == globalDeviceInfoDAO) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
		} else {
			DeviceInfo deviceInfo = new DeviceInfo(key, value);
			Uri returnUri = globalDeviceInfoDAO.save(deviceInfo);

			if (null != returnUri)
				uri = returnUri.toString();
		}

		return uri;
	}

	/**
	 * Returns the count reported by the DAO's bulk save, or 0 after close.
	 */
	public synchronized int putString(List<DeviceInfo> deviceInfos) {
		int result = 0;

		if (null == globalDeviceInfoDAO) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
		} else {
			result = globalDeviceInfoDAO.save(deviceInfos);
		}

		return result;
	}

	public synchronized int remove(String key) {
		int result = 0;

		if (null == globalDeviceInfoDAO) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
		} else {
			result = globalDeviceInfoDAO.delete(key);
		}

		return result;
	}

	public synchronized int clear() {
		int result = 0;

		if (null == globalDeviceInfoDAO) {
			Log.e("wae", "PropertyContentProviderUtil globalDeviceInfoDAO is null ");
		} else {
			result = globalDeviceInfoDAO.deleteAll();
		}

		return result;
	}

	/**
	 * Not synchronized, unlike the writers. After this runs, a writer that already holds the
	 * reference finds the DAO null and only logs the error.
	 */
	public void close() {
		globalDeviceInfoDAO = null;
		mDeviceInfoContentProviderUtil = null;
	}
}
