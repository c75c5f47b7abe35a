/*
 * Exposes device and service details read from a content provider, plus the device's local network
 * addresses, as string-returning methods on a persistent script object. Each of the four getters
 * queries one provider path, moves to the first row and returns its first column. They close the
 * cursor in a finally block, so it is released even on the early return. The permission method
 * packs its two keys into URL-encoded JSON and passes that as the selection string. The address
 * method walks the network interfaces directly and needs no provider.
 */
package com.prisavo.wae.jsobject.Authority;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.prisavo.wae.WaePersistentJsObject;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalBoss extends WaePersistentJsObject{
	@Override
    protected void init() {}
	
	/**
	 * 获取 LocalBoss 主要信息
	 * @return LocalBoss信息
	 */
    public String getLocalBossLists(){
    	ContentResolver cr = view.activity.getContentResolver();
        Cursor c = cr.query(Uri.parse("content://com.talmefen.db.localboss.providers/"), null, null, null, null);
        // A missing provider gives "", and a cursor with no rows falls through to the final
        // return, which also gives "".
        if (c == null) {
             return "";
        } else {
        	try{ 	
				 if(c.moveToNext()){
					return  c.getString(0);
				 }
        	}finally {
				  c.close();
			 }
        }
        return "";
    }
    
    /**
     * 查询 LocalBoss 服务信息
     * 
     * @return LocalBoss 服务信息
     */
    public String getLocalBossServerLists(){
    	ContentResolver cr = view.activity.getContentResolver();
        Cursor c = cr.query(Uri.parse("content://com.talmefen.db.localboss.providers/serverlist"), null, null, null, null);
        if (c == null) {
             // Unlike the sibling getters, a missing provider here yields the four-character
             // string "null", so callers can tell it apart from an empty result "".
             return "null";
        } else {
        	try{ 	
		    	 if(c.moveToNext()){
		    		return  c.getString(0);
		    	 }
    	    }finally {
 				  c.close();
 			 }
        }
        return "";
    }
    
    /**
     * 用户管理判断获取 LocalBoss Device ID信息
     * 
     * @return LocalBoss Device ID 信息
     */
    public String getLocalBossDeviceId(){
    	ContentResolver cr = view.activity.getContentResolver();
        Cursor c = cr.query(Uri.parse("content://com.talmefen.db.localboss.providers/deviceid"), null, null, null, null);
        if (c == null) {
             return "";
        } else {
        	try{ 	
		    	 if(c.moveToNext()){
		    		return  c.getString(0);
		    	 }
    	    }finally {
 				  c.close();
 			 }
        }
        return "";
    }
    
    /**
     * 用户获取 LocalBoss Mac地址信息
     * 
     * @return LocalBoss MAC地址
     */
	public String getLocalBossMacId(){
    	ContentResolver cr = view.activity.getContentResolver();
        Cursor c = cr.query(Uri.parse("content://com.talmefen.db.localboss.providers/macid"), null, null, null, null);
        if (c == null) {
             return "";
        } else {
        	try{ 	
		    	 if(c.moveToNext()){
		    		return  c.getString(0);
		    	 }
    	    }finally {
 				  c.close();
 			 }
        }
        return "";
	}
	
	/**
	 * 获取本机局域网 IP地址
	 * 
	 * @return 本机局域网 IP地址，每行一个
	 */
	public String getLocalIpAddress(){
		StringBuilder IPStringBuilder = new StringBuilder();
		try{
			Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaceEnumeration.hasMoreElements()){
				NetworkInterface networkInterface = networkInterfaceEnumeration.nextElement();
				Enumeration<InetAddress> inetAddressEnumeration = networkInterface.getInetAddresses();
				while(inetAddressEnumeration.hasMoreElements()){
					InetAddress inetAddress = inetAddressEnumeration.nextElement();
					if(!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && inetAddress.isSiteLocalAddress()
					) {
						IPStringBuilder.append(inetAddress.getHostAddress().toString()+"\n");
					}
				}
			}
		}catch(SocketException ex){

		}
		// On a SocketException the walk stops and whatever was collected so far is returned, which
		// may be the empty string.
		return IPStringBuilder.toString();
	}

	/**
     * 权限查询
     * @param permissonKey: 权限类型，token
     * @param serverKey: 子服务证书
     * @return 查询结果；无 provider 时返回空串，无结果或出错时返回 "-3"
     */
	public String getLocalBossPermisson(String permissonKey, String serverKey){
		// JSONObject.put with a null value drops the key, so a null argument leaves that field out
		// of the JSON entirely.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("PERMISSON_KEY", permissonKey);
			jsonObject.put("SERVER_KEY", serverKey);
			// URL-encoding turns the JSON into one token, e.g. a key value "a b" appears as a+b
			// and the braces and quotes as %7B and %22. It travels as the query's selection
			// argument, not as part of the URI.
			String permissionStr = URLEncoder.encode(jsonObject.toString(), "UTF-8");

			ContentResolver cr = view.activity.getContentResolver();
			Cursor c = cr.query(Uri.parse("content://com.talmefen.db.localboss.providers/permission"), null, permissionStr, null, null);
			if (c == null) {
				return "";
			} else {
				try {
					if (c.moveToNext()) {
						return c.getString(0);
					} else {
						// A provider that answers with no rows is reported as "-3", the same value
						// the method returns after a JSON or encoding failure.
						return "-3";
					}
				} finally {
					c.close();
				}
			}
		}catch(JSONException e){
			e.printStackTrace();
		}catch (UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return "-3";
	}
}
