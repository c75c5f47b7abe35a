/*
 * Exposes network state to the WAE script layer as loosely formatted text: the active connection's
 * type and state, Wi-Fi link and DHCP details from WifiManager, and Ethernet details parsed from
 * ifconfig and getprop output. getNetInfo and getNetDhcoInfo choose the Wi-Fi or eth0 path from
 * the active network type, and return an empty string when init has not set up the
 * ConnectivityManager or nothing is connected. init registers a connectivity receiver which, once
 * setNetListener(true) has been called, stores each broadcast NetworkInfo in mNetworkInfo and
 * pushes it as a NetChanged message. Before registering, init unregisters the receiver left by the
 * previously initialised instance, which a static field holds.
 */
package com.prisavo.wae.jsobject.Net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.prisavo.db.dao.GlobalDeviceInfoDAO;
import com.prisavo.db.domain.DeviceInfo;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

public class NetworkManager extends WaeAbstractJsObject {
	private static final String LOG_TAG = "NetworkManager";
	public static final String WIFI = "wifi";
	public static final String WIMAX = "wimax";
	public static final String TYPE_WIFI = "wifi";
	public static final String TYPE_NONE = "none";
	public static final String TYPE_UNKNOWN = "unknown";
	public static int NOT_REACHABLE = 0;
	public static int REACHABLE_VIA_CARRIER_DATA_NETWORK = 1;
	public static int REACHABLE_VIA_WIFI_NETWORK = 2;
	/**
	 * Shared by every instance: the receiver most recently registered by init, so a newly
	 * initialised instance can unregister it and destory can tell whether its own receiver is
	 * still the registered one.
	 */
	static BroadcastReceiver lastReceiver = null;
	ConnectivityManager sockMan;
	WifiManager wifiManager = null;
	/**
	 * Last NetworkInfo seen, written both by getNetStatus and by the receiver.
	 */
	private NetworkInfo mNetworkInfo = null;
	@Override
	protected void init() {
		// Both system services must be fetched here before getNetStatus, getWifiDhcpInfo or
		// getWifiInfo is called, since those use them without a null check.
		sockMan = (ConnectivityManager) view.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) view.activity.getSystemService(Context.WIFI_SERVICE);
		
		IntentFilter intentFilter = new IntentFilter();
		// Register the receiver of network state changes
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Set up a receiver to detect network status changes.
		// When something changes, a network update is sent to JavaScript.
		if (receiver == null) {
			if (lastReceiver != null) {
				// To avoid receiver conflict between two networkmanagers
				try {
					view.activity.unregisterReceiver(lastReceiver);
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error unregisterReceiver network receiver: " + e.getMessage(), e);
				}
				lastReceiver = null;
			}
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// Broadcasts arriving while listening is off are dropped without updating
					// mNetworkInfo; the flag starts false, so nothing is sent until
					// setNetListener(true).
					if (mIsListeningNetChange) {
						mNetworkInfo = (NetworkInfo) intent
								.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
						sendUpdate(mNetworkInfo);
					}
				}
			};
			try {
				view.activity.registerReceiver(receiver, intentFilter);
				// Recorded only after a successful registration, so a failed register leaves
				// lastReceiver null and no later instance tries to unregister it.
				lastReceiver = receiver;
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error registerReceiver network receiver: " + e.getMessage(), e);
			}
		}
	}
	
	@Override
	public void destory() {
		// Unregisters only while this instance still owns the static registration; if a later
		// instance's init already unregistered it, this skips a call that Android would reject for
		// an unregistered receiver.
		if (lastReceiver == receiver) {
			view.activity.unregisterReceiver(lastReceiver);
			lastReceiver = null;
		}
		super.destory();
	}
	
	/**
	 * 取得卫达网络信息
	 */
	public String getTalmefenNetworkInfo(){
		// Looks up the stored device-info record under this fixed key and returns its
		// statusDetailInfo, or an empty string when no record exists.
		DeviceInfo prisavoNetStatus =GlobalDeviceInfoDAO.getGlobalDeviceInfoDAO(view.activity).find("TALMEFEN_NET_STATUS_NAME");
		String prisavoNetStat="";
		if(prisavoNetStatus==null){
			Log.w("wae", "can't find the talmefen network info ");
		}else{
			prisavoNetStat=prisavoNetStatus.statusDetailInfo;
		}
		    return prisavoNetStat;
	}

	public String getNetStatus() {
		// getActiveNetworkInfo returns null with no active network, and an empty string is
		// returned then.
		mNetworkInfo = sockMan.getActiveNetworkInfo();
		if (mNetworkInfo == null) {
			return "";
		}
		return getNetworkInfo(mNetworkInfo);
	}

	private boolean mIsListeningNetChange = false;
	
	/**
	 * 设置是否需要监听网络改变
	 * @param isNeedListen
	 */
	public void setNetListener(boolean isNeedListen){
		mIsListeningNetChange = isNeedListen;
	}
    public String getNetDhcoInfo(){
        if (sockMan == null) {
            return "";
        }
        NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();
        if (activeInfo == null) {
            return "";
        }
        // Any type other than Wi-Fi, mobile data included, is read from the eth0 interface.
        switch(activeInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return getWifiDhcpInfo();
            default:
                return getLANDhcpInfo();
        }
    }

    public String getNetInfo(){
        if (sockMan == null) {
            return "";
        }
        NetworkInfo activeInfo = sockMan.getActiveNetworkInfo();
        if (activeInfo == null) {
            return "";
        }
        switch(activeInfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return getWifiInfo();
            default:
                return getLANInfo();
        }
    }

    public String getWifiDhcpInfo() {
        DhcpInfo di = wifiManager.getDhcpInfo();
        StringBuffer sb = new StringBuffer();
        // Each DhcpInfo address field is an int converted by intToInetAddress; the lease duration
        // is appended as its raw number.
        sb.append("{").append("IPADDR:").append(intToInetAddress(di.ipAddress)).append(",");
        sb.append("GATEWAY:").append(intToInetAddress(di.gateway)).append(",");
        sb.append("NETMASK:").append(intToInetAddress(di.netmask)).append(",");
        sb.append("DNS1:").append(intToInetAddress(di.dns1)).append(",");
        sb.append("DNS2:").append(intToInetAddress(di.dns2)).append(",");
        sb.append("DHCPServer:").append(intToInetAddress(di.serverAddress)).append(",");
        sb.append("LEASE:").append(di.leaseDuration).append("}");
        return sb.toString();
    }

    public String getLANInfo() {
        StringBuilder sb = new StringBuilder();
        String ip = null;
        try {
            InputStream console = CommandExecutor.getCommandConsoleWithBlock("ifconfig eth0");
            String str = IOUtils.toString(console);
            String[] st = str.split(" ");
            for (int i = 0; i < st.length; i++) {
                if (st[i].equalsIgnoreCase("ip")) {
                    i++;
                    ip = st[i];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Fields with no Ethernet equivalent are written as the literal text null, and a missing
        // ip or mac is also rendered as null by StringBuilder.
        String mac = getMacAddress();
        sb.append("{").append("IPADDR: ").append(ip).append(",");
        sb.append("SSID: ").append("null").append(", ");
        sb.append("BSSID: ").append("null").append(", ");
        sb.append("MAC: ").append(mac).append(", ");
        sb.append("Supplicant state: ").append("null").append(", ");
        sb.append("RSSI: ").append("null").append(", ");
        sb.append("Link speed: ").append("null").append(", ");
        sb.append("Net ID: ").append("null").append("}");
        return sb.toString();
    }

    /**
     * 获取mac地址（去掉冒号，带前缀 m）
     */
    private String getMacAddress() {
        FileOperateUtil myUtil = FileOperateUtil.getFileOperateUtil(view.activity);
        // Runs the getmac program from the native root directory; output such as 00:11:22:33:44:55
        // becomes m001122334455 once colons are removed and trim strips surrounding whitespace.
        String path = myUtil.getRootNativePath() + "/getmac";
        String userId = null;
        if (!"".equals(path)) {
            String mstr = null;
            try {
                InputStream ins = CommandExecutor.getCommandConsoleWithBlock(path);
                mstr = IOUtils.toString(ins);
                Log.i("wae", "getmac:--->" + mstr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            String deviceMacAddress;
            String userdata;
            // Output containing the text get error, or no output because the command threw,
            // switches to the Wi-Fi adapter's MAC instead.
            if(mstr != null && !mstr.contains("get error")) {
                deviceMacAddress = mstr.replace(":","");
                userId = ("m" + deviceMacAddress).trim();
                userdata = ("mac" + deviceMacAddress).trim();
                Log.i("wae", "getmac  userID--->" + userId + "userdata--->" + userdata);
            }else {
                // getMacAddress may return null here, and no id is produced then.
                WifiManager wifi = (WifiManager) view.activity.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();
                String mMacAddr = info.getMacAddress();
                Log.w("wae", "Socket get Mac occur Error , so we will return Wifi Mac Addr : " + mMacAddr);
                if (mMacAddr == null) {
                    // userId is still null here, so the caller receives null.
                    return userId;
                }
                deviceMacAddress = mMacAddr.replace(":","");
                userId = ("m" + deviceMacAddress).trim();
                userdata = ("mac" + deviceMacAddress).trim();
                Log.i("wae", "wify userID--->" + userId + "userdata--->" + userdata);
            }
            System.out.println("DeviceIDUtil--userID-->"+userId+"---userData-->"+userdata);
        }
        return userId;
    }


    public String getLANDhcpInfo(){
        StringBuffer sb = new StringBuffer();
        String ip = null;
        String mask = null;
        try {
            InputStream console = CommandExecutor.getCommandConsoleWithBlock("ifconfig eth0");
            String str = IOUtils.toString(console);
            String[] st = str.split(" ");
            // Same tokenising as getLANInfo, also taking the token after "mask" as the netmask.
            for (int i = 0; i < st.length; i++) {
                if (st[i].equalsIgnoreCase("ip")) {
                    i++;
                    ip = st[i];
                }else if (st[i].equalsIgnoreCase("mask")){
                    i++;
                    mask = st[i];
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        String dns1 = null;
        try {
            // DNS servers come from system properties; each value is the raw command output,
            // appended unchanged.
            InputStream console = CommandExecutor.getCommandConsoleWithBlock("getprop net.dns1");
            dns1 = IOUtils.toString(console);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String dns2 = null;
        try {
            InputStream console = CommandExecutor.getCommandConsoleWithBlock("getprop net.dns2");
            dns2 = IOUtils.toString(console);
        } catch (IOException e) {
            e.printStackTrace();
        }
        sb.append("{").append("IPADDR:").append(ip).append(",");
        String gateway = "null";
        if(ip != null) {
            gateway = ip.substring(0, ip.lastIndexOf(".")) + ".1";
        }
        sb.append("GATEWAY:").append(gateway).append(",");
        sb.append("NETMASK:").append(mask).append(",");
        sb.append("DNS1:").append(dns1).append(",");
        sb.append("DNS2:").append(dns2).append(",");
        sb.append("DHCPServer:").append("null").append(",");
        sb.append("LEASE:").append("null").append("}");
        return sb.toString();
    }

    /**
     * Returns null rather than an empty string when WifiManager has no connection info.
     */
    public String getWifiInfo() {
        String result = null;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return result;
        }

        StringBuffer sb = new StringBuffer();
        String none = "<none>";
        String NONE = none;

        String ssid = info.getSSID();
        String bssid = info.getBSSID();
        String macAddress = info.getMacAddress();
        SupplicantState supplicantState = info.getSupplicantState();
        int rssi = info.getRssi();
        int link = info.getLinkSpeed();
        int netid = info.getNetworkId();

        String ipAddress = intToInetAddress(info.getIpAddress());
        Formatter.formatIpAddress(12);
        if (ssid != null) {
            // Android reports a known SSID wrapped in double quotes; they are stripped so the
            // value can be quoted again below.
            ssid = ssid.replace("\"", "");
        }
        sb.append("{").append("IPADDR: ").append("\"").append(ipAddress).append("\"").append(",");
        sb.append("SSID: ").append("\"").append(ssid == null ? none : ssid).append("\"").append(", ");
        sb.append("BSSID: ").append("\"").append(bssid == null ? none : bssid).append("\"").append(", ");
        sb.append("MAC: ").append("\"").append(macAddress == null ? none : macAddress).append("\"").append(", ");
        sb.append("SupplicantState: ").append("\"").append(supplicantState == null ? NONE : supplicantState).append("\"").append(", ");
        sb.append("RSSI: ").append(rssi).append(", ");
        sb.append("LinkSpeed: ").append("\"").append(link).append("\"").append(", ");
        sb.append("NetID: ").append("\"").append(netid).append("\"").append("}");
        result = sb.toString();
        return result;
    }

	private void sendUpdate(NetworkInfo info) {
		// Pushes the summary to the script side under the event name NetChanged, addressed by this
		// object's objectId.
		MessageManager.sendMessage(view, objectId, "NetChanged", getNetworkInfo(info));
	}

	private String getNetworkInfo(NetworkInfo info) {
		StringBuilder builder = new StringBuilder("{");
		// Produces text like {type: WIFI, detailtype: none, state: CONNECTED/CONNECTED, ...}; an
		// empty or null subtype becomes none, a null reason unspecified and null extra info none.
		builder.append("type: ")
		.append(info.getTypeName())
		.append(", detailtype: ")
		.append((info.getSubtypeName() == null || info
				.getSubtypeName().equals("")) ? "none"
				: info.getSubtypeName()).append(", state: ")
				.append(info.getState()).append("/")
				.append(info.getDetailedState())
				.append(", reason: ")
				.append(info.getReason() == null ? "unspecified"
						: info.getReason()).append(", extra: ")
						.append(info.getExtraInfo() == null ? "none"
								: info.getExtraInfo())
								.append(", roaming: ")
								.append(info.isRoaming())
								.append(", failover: ")
								.append(info.isFailover())
								.append(", isAvailable: ")
								.append(info.isAvailable()).append("}");

		return builder.toString();
	}

	/**
	 * Set by init and cleared by destroy; init creates and registers a receiver only while this is
	 * null, so repeated init calls register once.
	 */
	BroadcastReceiver receiver = null;

	/**
	 * Unregisters this instance's receiver without consulting the static lastReceiver and clears
	 * the field, logging rather than throwing if it was not registered.
	 */
	public void destroy() {
		if (receiver != null) {
			try {
				view.activity.unregisterReceiver(receiver);
			} catch (Exception e) {
				Log.e(LOG_TAG,"Error unregistering network receiver: " + e.getMessage(), e);
			}
			receiver = null;
		}
	}

    private String intToInetAddress(int netAddress){
        return new StringBuilder().append(netAddress & 0xff).append(".")
                .append((netAddress >> 8) & 0xff).append(".")
                .append((netAddress >> 16) & 0xff).append(".")
                .append(netAddress >> 24 & 0xff).toString();
    }


	public static String getLocalIpAddress() {
		try {
			// Walks every interface and returns the first address that is neither loopback nor
			// link-local, which may be IPv4 or IPv6 depending on enumeration order; an empty
			// string means none was found or the interfaces could not be listed.
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("WifiPreference IpAddress", ex.toString());
		}
		return "";
	}
}
