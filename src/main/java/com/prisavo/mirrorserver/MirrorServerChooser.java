/*
 * Asks a native executable for a usable mirror server URL and caches the answer in static fields
 * that all instances share. The constructor fixes the executable's paths under the app's native
 * directory. getMirrorServerUrl runs the executable with a base URL, and readMirrorLicenseIns
 * parses its output into a MirrorServer. When the lookup is switched off or finds nothing, the
 * caller's base URL comes back unchanged.
 */
package com.prisavo.mirrorserver;

import android.content.Context;
import android.util.Log;

import com.prisavo.exception.FileNotMovedException;
import com.prisavo.tools.CommandExecutor;
import com.prisavo.tools.file.FileOperateUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class MirrorServerChooser {
	private static final boolean DEBUG = true;
	private static final String TAG = "MirrorServerChooser";
	private static boolean isMirrorServerOpen = true;
	private static MirrorServer mirrorServer = null;
	private static String mirrorServerPath = null;
	private static String mirrorServerFilePath =null;
	private Context mContext;
	
	public MirrorServerChooser(Context con){
		mContext = con;
		FileOperateUtil myUtil = FileOperateUtil.getFileOperateUtil(mContext);
		// Each construction overwrites the static paths, so the most recent Context decides where
		// every instance looks.
		mirrorServerPath = myUtil.getRootPath() + "/native"; 
		mirrorServerFilePath = mirrorServerPath + "/prisavo_mirrorserver/mirrorserver";
	}
	
	public static void unEnabledMirrorServer(){
		isMirrorServerOpen = false;
	}	
	
	public static void enabledMirrorServer(){
		isMirrorServerOpen = true;
	}

	public String getMirrorServerUrl(String base_mirror_server_url) throws FileNotMovedException {
		return getMirrorServerUrl(base_mirror_server_url,false);
	}
	/**
	 * get a aviliably mirror server address, if you don't choice the address you want to get again,the method will return some address which have got.
	 * @param base_mirror_server_url
	 * @param isForceGetAgain
	 * @return
	 */
	public String getMirrorServerUrl(String base_mirror_server_url, boolean isForceGetAgain) throws FileNotMovedException {
		if (isMirrorServerOpen) {
			// A cached URL is reused only after a successful lookup; a failed lookup stores null,
			// so the next call runs the executable again.
			if (!isForceGetAgain && mirrorServer != null && mirrorServer.getServerUrl() != null) {
				base_mirror_server_url = mirrorServer.getServerUrl();
			} else {
				log("Mirror Server Native App Addr:" + mirrorServerPath);
				File mirrorServerRootFile = new File(mirrorServerPath);
				if(!mirrorServerRootFile.exists()){
					// Thrown before any process starts when the native directory is absent.
					throw new FileNotMovedException();
				}
				
				CommandExecutor.changeFilesMode(new File(mirrorServerPath), "755");
				mirrorServer = getMirrorServer(mirrorServerFilePath,base_mirror_server_url);
				
				log("-->base_mirror_server_url--->"+base_mirror_server_url);
				if(mirrorServer != null){
					base_mirror_server_url = mirrorServer.getServerUrl();
				}else {
					log("mirror Server get a no , can't find a useful url,It'll be return a address which you input");
				}
			}
		}
		return base_mirror_server_url;
	}

	private MirrorServer getMirrorServer(String mirrorServerFilePath, String base_mirror_server_url) {
		MirrorServer result;
		try {
			// The base URL is the executable's only argument; its standard output is then read
			// line by line until end of stream.
			Process process = Runtime.getRuntime().exec(new String[] { mirrorServerFilePath, base_mirror_server_url });
			InputStream ins = process.getInputStream();
			result = readMirrorLicenseIns(ins);
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	private MirrorServer readMirrorLicenseIns(InputStream ins) {
		MirrorServer result = null;
		DataInputStream dataIns = new DataInputStream(ins);
		try {
			int index;
			String line = "",key,value;
			while (true) {
				line = dataIns.readLine();
				if (line == null) {
					break;
				}
				index = line.indexOf(":");
				// An index of 0 or less covers lines with no colon and lines that start with one;
				// a bare no line ends the lookup with null, and any other such line is skipped.
				if(index<=0){
					if("no".equals(line.trim())){
						return null;
					}
					continue;
				}
				key = line.substring(0, index);
				value = line.substring(index + 1);
				
				log("Line out -->" + line+"--->"+key+"---"+value);
				
				// Keys are compared exactly, without trimming; if several yes lines appear, the
				// last one wins.
				if (key.equals("yes")) {
					result = new MirrorServer(true, value);
				} 
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public void log(String content){
		if (DEBUG) {
			Log.d(TAG, "->" + content);
		}
	}

}
