/*
 * Offers ways to read a MAC address. One runs a native getmac program, copied from assets into the
 * app's native folder, through CommandExecutor. The other reads the Wi-Fi connection info. getAMac
 * returns null.
 */
package com.prisavo.tools.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class MacGetterUtil {

	public static String getAMac(){
		return null;
	}

	public static String getMacInSocket(Context con){
		String mac = null;

		FileOperateUtil myUtil = FileOperateUtil.getFileOperateUtil(con);
		File getmac = new File(myUtil.getRootNativePath()+"/getmac");
		// The binary is copied only when absent and then given mode 755. If the copy still does
		// not appear, null is returned.
		if( getmac.exists() == false){
			myUtil.moveSpecificAssetsFiles2Data(true, "native/getmac");
			if(getmac.exists() == false){
				Log.e("mac","file /assets/native/getmac isn't exist!");
				return mac;
			}else{
				//如果是新创建的，则赋予可执行权限
				CommandExecutor.changeFilesMode(getmac,"755");
			}
		}

		// run the native getmac binary and read its output
		try {
			String cmd = getmac.getAbsolutePath();
			InputStream ins = CommandExecutor.getCommandConsoleWithBlock(cmd);
			// The program's full console output is returned unchanged, including any trailing
			// newline. An IOException leaves mac null.
			String tmp = IOUtils.toString(ins);
			mac = tmp;
		} catch (IOException e) {
			e.printStackTrace();
		}


		return mac;
	}

	public static String getWifiMac(Context con){
		//获取wifi管理对象
		WifiManager wifiManager = (WifiManager) con.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// Returns null when WifiManager reports no connection info.
		if(wifiInfo == null) {
			return null;
		}

		return wifiInfo.getMacAddress();  /// mac address ;
	}
}
