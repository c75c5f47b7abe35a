/*
 * Produces a device identifier by trying a configurable list of sources in order and stopping at
 * the first non-empty result, which it writes back to the default SharedPreferences. The sources
 * are the in-memory value, SharedPreferences, a content provider query, the eth0 MAC, the wlan0
 * MAC and a random hash. getDeviceID is the entry point: an externally set ID wins, otherwise
 * getMacAddress runs the search, returning a debug ID first if one was set. The order array, the
 * last found ID, the debug ID and the external ID are static, so every instance shares them.
 * setDeivceIDType replaces the order and clears the cached ID. MAC-based IDs share one shape: "m"
 * followed by the hex digits without colons.
 */
package com.prisavo.tools;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

public class DeviceIDUtil {
	/** 使用内存中缓存的macid */
	public static final int DEVICEID_USE_CACHE	=0;
	
	/** 使用本地的Preference */ 
	public static final int DEVICEID_USE_PREF  	= 1;
	
	/**
	 * Selects the content provider lookup in getLocalBossMacid; setDeivceIDType spells it "lb".
	 */
	public static final int DEVICEID_USE_LOCALBOSS=2;
	
	/** 使用有线网卡的物理ID */
	public static final int DEVICEID_USE_LAN	=3;
	
	/**
	 * Selects the wlan0 MAC read through NetworkInterface by getWlanMac7; setDeivceIDType spells
	 * it "wlan".
	 */
	public static final int DEVICEID_USE_WLAN	=4;
	
	/**
	 * Selects a random hashed ID from getUUID; no name in setDeivceIDType maps to it, so it
	 * appears only if deviceid_order is assigned directly.
	 */
	public static final int DEVICEID_USE_UUID	=5;
	
	/** 用来存取共享缓存信息，macid属性 */
	public static final String KEY_SHARE_MACID = "KEY_SHARE_MACID";
	private static final String TAG = "DeviceIDUtil";
	
	 
	/**
	 * Default search order is cache, preferences, eth0, then wlan0; entries are tried left to
	 * right, and any code the switch in getMacAddress does not match, such as -1, is skipped.
	 */
	public static int deviceid_order[] ={0, DEVICEID_USE_PREF, DEVICEID_USE_LAN, DEVICEID_USE_WLAN };
	 
	/**
	 * When non-null, getMacAddress returns this value before consulting any source and shows a
	 * toast; it is not saved to preferences.
	 */
	static String debug_id = null;
	public  static void setDebugID(String did) {
		debug_id = did;
	}
	
	/**
	 * Last ID found, shared by all instances; an empty string means nothing has been found yet.
	 */
	static String macid ="";
	private Context mContext = null;
	/** 通过外部设定成终端ID号 */
	public static String external_device_id = null;
	
	public DeviceIDUtil(Context context) {
		this.mContext = context;
	}
	
	/**
	 * A step that yields a non-null, non-empty ID ends the loop, is committed under
	 * KEY_SHARE_MACID and returned. With the default order, a first run with no stored preference
	 * reads eth0, and later runs return the cached or stored value. If every step fails, the last
	 * step's value is returned, which may be empty or null.
	 */
	private String getMacAddress() {
		if (debug_id != null) {
			Toast.makeText(mContext, "Device is in debug mode ! device id is " + debug_id, Toast.LENGTH_LONG).show();
			return debug_id;
		}
		
		for (int i = 0; i < deviceid_order.length; i++) {
			switch (deviceid_order[i]) {
			
			// Reuses whatever an earlier call left in macid; an empty string falls through to the
			// next source.
			case 	DEVICEID_USE_CACHE :
				log("getMacAddress DEVICEID_USE_CACHE " + macid);
				break;
				
			case  DEVICEID_USE_PREF  	:
				SharedPreferences mSharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				// Overwrites macid, with an empty string when nothing is stored yet.
				macid = mSharedPrefs.getString(KEY_SHARE_MACID, "");

				log("getMacAddress DEVICEID_USE_PREF " + macid);
				break;
				
			case 	DEVICEID_USE_LOCALBOSS :
				macid = getLocalBossMacid();
				log("getMacAddress DEVICEID_USE_LOCALBOSS " + macid);
				break;
				
			case 	DEVICEID_USE_LAN	:
				macid = getEthMac();
				log("getMacAddress DEVICEID_USE_LAN " + macid);
				break;
			case 	DEVICEID_USE_WLAN	:
				macid = getWlanMac7();
				log("getMacAddress DEVICEID_USE_WLAN " + macid);
				break;
				
			case 	DEVICEID_USE_UUID	:
				macid = getUUID();
				log("getMacAddress DEVICEID_USE_UUID " + macid);
				break;
				
			default:
				// Skips the store-and-return check below for unknown codes.
				continue;
			}
			
			// Even a value read from preferences is written back; commit writes synchronously
			// before the ID is returned.
			if ((macid != null) && (!"".equals(macid))) {
				SharedPreferences mSharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString(KEY_SHARE_MACID, macid);
				editor.commit();
				return macid;
			}
		}
		return macid;
	}
	
	public String getUUID() {
		// Hashes a fresh random UUID with MD5 and keeps the first 16 of the 32 hex digits, so each
		// call gives a new ID; if MD5 is unavailable, the full 36-character UUID string is
		// returned.
		String  mac = UUID.randomUUID().toString();
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte [] temp= messageDigest.digest(mac.getBytes());
			String lastx ="";
			for (byte b :temp) {
				// Masking with 0xff turns a byte such as -1 into 255, giving "ff" rather than
				// "ffffffff"; single digits are zero-padded so each byte adds exactly two
				// characters.
				String ch = Integer.toHexString(b & 0xff);
				if (ch.length()==1) {ch = "0" +ch;}
				lastx = lastx + ch;
			}
			mac = lastx.substring(0, 16);
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return mac;
		
	}
	
	/** 查当前的狗资源，看看是否已经存了macid
	 */
	 public String getLocalBossMacid() {
		 // Returns column 0 of the first row, or an empty string when the query gives null or no
		 // rows; the finally block closes the cursor on every path, including the early return.
		 ContentResolver resolver = mContext.getContentResolver();
		 Uri selectUri = Uri.parse("content://com.talmefen.db.localboss.providers/macid");
		 Cursor cr = null;
		 try {
			 cr = resolver.query(selectUri, null, null, null, null);
			if (cr == null) { return "";}
			while(cr.moveToNext()) {
				return cr.getString(0);
			}
		} finally {
			if (cr != null) { cr.close();}
		}
		 
		 return "";
	    }
	
	
	private String getSN() {
		// Reads the "udrm_sn" system setting and returns null when it is absent.
		String udrm_macid;
		if ((udrm_macid = (Settings.System.getString(mContext
				.getContentResolver(), "udrm_sn"))) == null) {
			udrm_macid = null;
		}

		return udrm_macid;
	}
	
	public String getDeviceID() {
		
		// An external ID overrides every other source, including debug_id, and is neither cached
		// nor saved.
		if (external_device_id != null) {
			Log.d("DeviceID" , "return device id changed by extneral config function : " + external_device_id);
			return external_device_id;
		}
		 
		return getMacAddress();
	}
	
	/**
	 * 通过WifiManager获取无线网卡MAC
	 */
	public String getWlanMac() {
		// Stays empty when the MAC is null or when any exception occurs, such as a missing
		// WifiManager.
		String mMac = "";
		try {
			WifiManager wifiManager = (WifiManager)mContext.getSystemService(
				    Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				String macAddress = wifiInfo.getMacAddress();
			
				if (macAddress == null) {
				} else {
					mMac = getHandleMac(macAddress);
				}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mMac;
	}
	
	
	/**
	 * Turns "00:1A:2B:3C:4D:5E" into "m001A2B3C4D5E"; letter case is kept, and a null argument
	 * throws NullPointerException.
	 */
	private String getHandleMac(String mac) {
		StringBuffer sb = new StringBuffer();
		sb.append("m");
		sb.append(mac.replace(":", ""));
		
		return sb.toString().trim();
	}

	public String getWlanMac2() {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			// A missing file returns "" at once; an empty file makes getHandleMac throw on null,
			// which is caught and also yields "".
			File file = new File(wlanMacPath);
			if (file.exists()) {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String wlanMac = br.readLine();

				return getHandleMac(wlanMac);
			} else {
				return "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return "";
	}
	
	
	@SuppressLint("NewApi")
	public String getWlanMac7() {
		// Matches the interface name case-insensitively; returns "" if wlan0 is absent, has no
		// hardware address, or enumeration throws.
		try {
			List<NetworkInterface> all = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface nif : all) {
				if (nif.getName().equalsIgnoreCase("wlan0")) {
					byte[] macBytes = nif.getHardwareAddress();
					if (macBytes == null) {
						return "";
					}

					StringBuilder res1 = new StringBuilder();
					for (byte b : macBytes) {
						// %02x formats a Byte as unsigned, so each byte gives exactly two
						// lowercase digits.
						res1.append(String.format("%02x", b));
					}
					return "m" + res1.toString();
				}
			}
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * Gates every message from log(); on by default.
	 */
	public static boolean DeviceID_Debug = true;
	public static void log(String msg) {
		if (DeviceID_Debug) {
			Log.d("DeviceID", msg);
		}
		
	}
	
		
	
	/**
	 * Each sysfs file holds one interface's MAC as colon-separated text on one line.
	 */
	private String wlanMacPath = "/sys/class/net/wlan0/address";
	private String ethMacPath = "/sys/class/net/eth0/address";
	
	/**
	 * 读取系统接口获取eth MAC [系统指定接口]
	 */
	@SuppressLint("NewApi")
	public String getEthMac() {
		FileReader fr = null;
		BufferedReader br = null;
		try {
			// A missing file returns "" without the fallback below, while a read error or an empty
			// file falls through to the interface scan.
			File file = new File(ethMacPath);
			if (file.exists()) {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				String ethMac = br.readLine();
				return getHandleMac(ethMac);
			} else {
				return "";
			}
		} catch (Exception e) {
			log("getEthMac meet exception " + e.getLocalizedMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
				}
			}
		}
		
		// 读取文件失败时，遍历网络接口取第一个有效的MAC
		try {
	        // Returns the first interface with a usable hardware address that is not
	        // 02:00:00:00:00:00, so the order in which the system lists interfaces decides which
	        // MAC wins.
	        final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
	        while (interfaces.hasMoreElements()) {
	            final NetworkInterface iF = interfaces.nextElement();
	            final byte[] addr = iF.getHardwareAddress();
	            if (addr == null || addr.length == 0) {
	                continue;
	            }
	            final StringBuilder buf = new StringBuilder();
	            for (byte b : addr) {
	                buf.append(String.format("%02X:", b));
	            }
	            // Drops the trailing colon left by the format, so "AA:BB:" becomes "AA:BB".
	            if (buf.length() > 0) {
	                buf.deleteCharAt(buf.length() - 1);
	            }
	            final String mac = buf.toString();
	            log("---mac interfaceName=" + iF.getName() + ", mac=" + mac);
	            if("02:00:00:00:00:00".equalsIgnoreCase(mac)){
	                continue;
	            }
	            return getHandleMac(mac);
	        }
	    } catch (SocketException ex) {
	    	log("getEthMac meet SocketException " + ex.getLocalizedMessage());
	    }
	    log("getEthMac failed! ");
	    return "";
	}
	
	/**
	 * @param order : the order of device id types using in finding , like "cache,lb,wlan,lan".
	 *    available values are :"cache,pref,lb,wlan,lan"
	 */
	public void setDeivceIDType(String  order) {
		// Clearing the cache stops the next lookup from returning a value found under the old
		// order. Names are matched case-insensitively but not trimmed, so "uuid" or " lan" becomes
		// -1 and is skipped. For example, "pref,wlan" gives {1, 4}.
		macid   = "";
		String[] types = order.split(",");
		int [] itypes = new int[types.length];
		for (int i=0; i< types.length;i++) {
			if ("cache".compareToIgnoreCase(types[i]) == 0) {
				itypes[i] = DEVICEID_USE_CACHE;
			} else if ("pref".compareToIgnoreCase(types[i]) == 0) {
				itypes[i] = DEVICEID_USE_PREF;
			} else if ("lb".compareToIgnoreCase(types[i]) == 0) {
				itypes[i] = DEVICEID_USE_LOCALBOSS;
			} else if ("lan".compareToIgnoreCase(types[i]) == 0) {
				itypes[i] = DEVICEID_USE_LAN;
			} else if ("wlan".compareToIgnoreCase(types[i]) == 0) {
				itypes[i] = DEVICEID_USE_WLAN;
			} else {
				itypes[i] = -1;
			}
		}
		
		// Replaces the static order for every instance.
		deviceid_order = itypes;
	}
	
	
}
