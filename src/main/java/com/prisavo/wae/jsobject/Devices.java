/*
 * Reports device, display, version and identifier facts as strings or numbers. Most values come
 * from the hosting view's activity, Android Build constants, system settings, a device-info DAO or
 * content providers. The screen size is computed once and cached in a static field. The other
 * methods look their values up again on every call.
 */
package com.prisavo.wae.jsobject;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.tools.data.DeviceInfoContentProviderUtil;
import com.prisavo.wae.WaeAbstractJsObject;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class Devices extends WaeAbstractJsObject {
	public static final String TAG = "Device";
	/**
	 * Shared by all instances and filled on the first getSystemDisplayInfo call, so later display
	 * changes are not reflected.
	 */
	private static String screenInfo = null;
	public static String uuid;// 设备UUID
	public static String waeVersion = "1.3.0";
	public static String platform = "Android";

	public Devices() {
	}

	@Override
	protected void init() {
	}

	/**
	 * Returns JSON such as {"width":1920,"height":1080} taken from the default display's metrics.
	 */
	public String getSystemDisplayInfo() {
		if (screenInfo == null) {
			DisplayMetrics dm = new DisplayMetrics();
			view.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("width", dm.widthPixels);
				jsonObject.put("height", dm.heightPixels);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			screenInfo = jsonObject.toString();
		}

		return screenInfo;
	}
	
	/**
	 * Android获取应用窗口尺寸（去掉手机状态栏和应用标题栏）
	 */
	public String getAppDisplayInfo() {
		// Measures the activity's root view at call time rather than the physical display.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("width", view.activity.getRootView().getWidth());
			jsonObject.put("height", view.activity.getRootView().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	/**
	 * Android全屏指计算webview的尺寸 实际尺寸
	 */
	public String getFullScreenViewSizeInfo() {
		// The width and height come from the same root view as getAppDisplayInfo.
		JSONObject jsonObject = new JSONObject();
		View aNewView = new View(view.activity);
		aNewView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		aNewView.setVisibility(View.GONE);
		try {
			jsonObject.put("width", view.activity.getRootView().getWidth());
			jsonObject.put("height", view.activity.getRootView().getHeight());
		}catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

	public int getStatusBarHeight(){
		// Converts a fixed 25 dp to pixels and rounds up. For example, density 1.5 gives 37.5,
		// which becomes 38.
		return (int) Math.ceil(25 * view.activity.getResources().getDisplayMetrics().density);
	}

	public String getOSPlatform() {
		return platform;
	}

	public String getWaeVersion() {
		return waeVersion;
	}

	public String getUuid() {
		// Reads ANDROID_ID from secure settings on each call. The static uuid field is not
		// touched.
		String uuid = Settings.Secure.getString(
				view.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return uuid;
	}

	public String getModel() {
		String model = Build.MODEL;
		return model;
	}

	public String getProductName() {
		String productname = Build.PRODUCT;
		return productname;
	}

	public String getOSVersion() {
		String osversion = Build.VERSION.RELEASE;
		return osversion;
	}

	public int getSDKVersion() {
		int sdkversion = Build.VERSION.SDK_INT ;
		return sdkversion;
	}

	public String getTimeZoneID() {
		TimeZone tz = TimeZone.getDefault();
		return (tz.getID());
	}

	/**
	 * 返回设备启动到当前的时间，包括休眠时间
	 */
	public Long getElapsedRealtime(){
		// Milliseconds since boot, boxed into a Long.
		return SystemClock.elapsedRealtime();
	}
	
	
	/**
	 * 获得tvata的deviceid
	 */
	public String getTalmefenDeviceID() {
		// Looks up a stored record by key name and returns its detail text. It returns "" and logs
		// a warning when no record exists; the two lookups below follow the same pattern.
		DeviceInfo deviceInfo = GlobalDeviceInfoDAO
				.getGlobalDeviceInfoDAO(view.activity).find(
						"TALMEFEN_DEVICE_ID_NAME");
		if (deviceInfo == null) {
			Log.w("wae",
					"can't find the talmefen devices id");
			return "";
		}
		return deviceInfo.statusDetailInfo;
	}
	
	/**
	 * 设置获取deviceid的方式
	 */
	public void setDeivceIDType(String order) {
		// A new DeviceIDUtil is created on each call. For the chosen order to affect getDeviceID,
		// DeviceIDUtil itself must keep it beyond this instance.
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
		deviceIDUtil.setDeivceIDType(order);
	}

	/**
	 * 获得设备的deviceid
	 */
	public String getDeviceID() {
		DeviceIDUtil deviceIDUtil = new DeviceIDUtil(view.activity);
		return deviceIDUtil.getDeviceID();
	}
	
	
	/**
	 * get the deviceid from  local boss
	 */

	private final String LOCAL_BOSS_DATA_PROVIDER_URI = "content://com.talmefen.db.localboss.providers/deviceid";

	/**
	 * Returns the first column of the first row from the provider. It returns "" when the query
	 * gives no cursor or no rows.
	 */
	public String getLocalBossDeviceId() {
		ContentResolver contentResolver = view.activity
				.getContentResolver();
		Cursor cursor = contentResolver.query(
				Uri.parse(LOCAL_BOSS_DATA_PROVIDER_URI), null, null, null, null);
		if (cursor == null) {
			return "";
		}

		try {
			// The loop returns on its first pass, so it works as a single "if a row exists" check.
			while (cursor.moveToNext()) {
				return cursor.getString(0);
			}
		} finally {
			// Runs even on the early return, so the cursor is always closed.
			cursor.close();
		}

		return "";
	}

	/**
	 * 获得tvata top给设备发送的唯一的名字
	 */
	public String getTalmefenDeviceName() {
		DeviceInfo deviceInfo = GlobalDeviceInfoDAO
				.getGlobalDeviceInfoDAO(view.activity).find(
						"TALMEFEN_DEVICE_UNIQUENESS_NAME");
		if (deviceInfo == null) {
			Log.w("wae",
					"can't find the talmefen devices name");
			return "";
		}
		return deviceInfo.statusDetailInfo;
	}

	public String getTalmefenRemoteControlStatus() {
		DeviceInfo deviceInfo = GlobalDeviceInfoDAO
				.getGlobalDeviceInfoDAO(view.activity).find(
						"TALMEFEN_REMOTE_CONTROL_STATUS_NAME");
		if (deviceInfo == null) {
			Log.w("wae",
					"can't find the talmefen remote control status ");
			return "";
		}
		return deviceInfo.statusDetailInfo;
	}

	/**
	 * 保存tvata给设备的唯一名字
	 */
	public void saveTalmefenDeviceName(String value) {
		// Writes through the content-provider helper under the same key name that
		// getTalmefenDeviceName looks up.
		DeviceInfoContentProviderUtil
				.getDeviceInfoContentProviderUtil(view.activity).putString(
						"TALMEFEN_DEVICE_UNIQUENESS_NAME", value);

	}
}
