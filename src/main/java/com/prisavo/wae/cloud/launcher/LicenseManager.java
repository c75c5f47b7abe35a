/*
 * Derives a per-device license code as the SHA-1 hex of S_KEY, a server URL and the device id, and
 * stores it under the app's files/tva directory. load_code accepts the code only if it appears in
 * a list file on a mounted volume, and use_server writes a code directly. checkLicense compares
 * the saved code with a freshly derived one. check_hostcfg fills the static host_url, which the
 * one-argument getMyCode and checkLicense use, so it must run before them. A singleton holds the
 * activity used for file paths and the device id.
 */
package com.prisavo.wae.cloud.launcher;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class LicenseManager {
	public static final String L_CODELIST="tva_code.txt";
	public static final String L_HOSTCFG="tva_host.txt";
	public static LicenseManager _manager=null;
	public static String my_code_filename="cur_code.txt";
	public static String host_url=null;
    Activity activity=null;
    /**
     * Returns the single shared instance and rebinds it to host, so the activity from the latest
     * call is the one used.
     */
    public static LicenseManager getManager(Activity host) {
    	if(_manager==null) _manager=new LicenseManager();
    	_manager.activity=host;
    	return _manager;
    	
    }
    
    /**
     * Returns the first mount point in /proc/mounts that holds a readable filename, or null. The
     * result has no trailing slash, so callers add one.
     */
    public String searchPathOnUSB(String filename)
	{
		List<String> lines=null;
		try {
			FileInputStream fin=new FileInputStream("/proc/mounts");
			lines=IOUtils.readLines(fin);
			fin.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		if(lines==null) return null;
		Iterator<String> it=lines.iterator();
		while(it.hasNext()) {
			String ln=it.next();
			String[] items=ln.split("\\s+");
			if(items.length>2 && !items[1].isEmpty()) {
				String basepath=items[1];
				File cfile=new File(basepath+"/"+filename);
				if(cfile.canRead()){
					return basepath;
				}
			}
    	}
    	return null;
	}
    /**
     * Checks the listed folders in order and returns the first that holds a readable filename.
     * Each entry ends in a slash, which check_hostcfg relies on when it appends the file name
     * directly. Without an activity the app entry is empty, so the file is looked for at the
     * filesystem root.
     */
    public String searchPathOnSys(String filename)
	{
    	String app_path="";
    	if(activity!=null) app_path=activity.getFilesDir().getAbsolutePath()+"/tva/";
    	String[] checkPaths={
    			Environment.getExternalStorageDirectory().getPath()+"/tva/",
    			app_path,
    			"/mnt/sdcard/tva/",
    			"/mnt/sdcard/",
    			"/data/etc/tva/",
    			"/syste/etc/tva/",
    			"/system/etc/"
    	};
    	for(int ix=0; ix<checkPaths.length;ix++) {
    		final String basepath=checkPaths[ix];
			File cfile=new File(basepath+"/"+filename);
			if(cfile.canRead()) return basepath;
    	}
    	return null;
	}
    /**
     * Returns true only when tva_code.txt on a mounted volume has this device's code on some line,
     * compared trimmed and ignoring case, and that code was then written to
     * files/tva/cur_code.txt.
     */
    public boolean load_code(boolean show_debug_info) {
    	boolean result=false;
    	String usbPath=searchPathOnUSB(L_CODELIST);
    	if(usbPath==null || activity==null) 
    		return false;
    	if(show_debug_info)
    		Log.d("TvaConfig","TvaConfig try load code from path: "+usbPath);
    	
    	String mycode=getMyCode(show_debug_info);
    	try {
    		boolean found=false;
			FileInputStream fin=new FileInputStream(usbPath+"/"+L_CODELIST);
			BufferedReader rd=new BufferedReader(new InputStreamReader(fin));
			try {
	    		String ln=rd.readLine();
				while( ln != null) {
		    		if(ln.trim().equalsIgnoreCase(mycode)){
		    			found=true;
		    			break;
		    		}
					ln = rd.readLine();
				}
			} catch (IOException e) {
			}
			rd.close();
			fin.close();
			if(!found){
				return result;
			}
		} catch (FileNotFoundException e) {
			Log.d("TvaConfig","TvaConfig load code failed: "+e.getLocalizedMessage());
			return result;
		} catch (IOException e) {
			Log.d("TvaConfig","TvaConfig load code failed: "+e.getLocalizedMessage());
			return result;
		}
    	// code found in the list, store it as the current code
    	String cfgPath=activity.getFilesDir().getAbsolutePath()+"/tva";
    	File cfgpathfile=new File(cfgPath);
    	// getFilesDir returns a directory that already exists, so creating only the tva level is
    	// enough.
    	cfgpathfile.mkdir();
		try {
			IOUtils.write(mycode, new FileOutputStream(cfgPath+"/"+my_code_filename));
			return true;
		} catch (FileNotFoundException e) {
			Log.d("TvaConfig","TvaConfig write code failed: "+e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig","TvaConfig write code failed: "+e.getLocalizedMessage());
		}
    	return result;
    }
    
    public String getMyCode(boolean show_debug_info) {
    	return getMyCode(host_url, show_debug_info);
    }
    /**
     * If serverUrl is unset, Java concatenation inserts the text null, which yields a different
     * code than any real URL would.
     */
    public String getMyCode(String serverUrl, boolean show_debug_info) {
    	DeviceIDUtil u=new DeviceIDUtil(activity);
		// The device id is lowercased and its first character dropped before hashing, so an id of
		// 'Xab12' contributes 'ab12'.
		String id=u.getDeviceID().toLowerCase().substring(1);
		String inputstr=S_KEY+serverUrl+id;
		if(show_debug_info)
			Log.d("TvaConfig","TvaConfig input:  "+serverUrl+id);
    	try {
    	    MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
    	    messageDigest.reset();
    	    messageDigest.update(inputstr.getBytes());
    	    final byte[] data = messageDigest.digest();
    	    final StringBuffer hexString = new StringBuffer();
    	    for (int i = 0; i < data.length; i++) {
				// Masking with 0xFF maps a negative byte into 0..255, and single-digit results are
				// padded, so 0x0A becomes '0a'. The 20-byte digest therefore always gives 40
				// characters.
				String shaHex = Integer.toHexString(data[i] & 0xFF);
				if (shaHex.length() < 2) {
					hexString.append(0);
				}
				hexString.append(shaHex);
		    }
    	    if(show_debug_info)
    	    	Log.d("TvaConfig","TvaConfig output: "+hexString.toString());
    	    
			return hexString.toString();
    	}
    	catch(Exception e) {
			Log.d("TvaConfig","TvaConfig : system don't support SHA1 , exception is "+e.getLocalizedMessage()+"");
    	}
		// Null is returned only when SHA-1 is unavailable.
		return null;
    	
    }
    
    public String S_KEY="<license-salt>";
    public boolean checkLicense(boolean show_debug_info) {
    	return checkLicense(host_url, show_debug_info);
    }
    /**
     * Reads the saved code and requires at least 40 characters after trimming. Returns true only
     * when that code matches, ignoring case, the code derived for serverURL. A missing activity, a
     * missing file or a mismatch gives false.
     */
    public boolean checkLicense(String serverURL, boolean show_debug_info) {
    	if(activity!=null){
    		String cfgPath=activity.getFilesDir().getAbsolutePath()+"/tva/"+my_code_filename;
    		String saved_code=null;
    		try {
    			if(show_debug_info)
    				Log.d("TvaConfig","TvaConfig check code: "+cfgPath);
    			saved_code = IOUtils.toString(new FileInputStream(cfgPath)); 
    			if(saved_code!=null){
    				saved_code=saved_code.trim();
    			}
    			if(show_debug_info)
    				Log.d("TvaConfig","TvaConfig saved code: "+saved_code);
    			if(saved_code!=null && saved_code.length()>=40) {
    				// check format is valid
    				String outputstr=getMyCode(serverURL, show_debug_info);
    			    if(!outputstr.equalsIgnoreCase(saved_code))
    			    	Log.d("TvaConfig","TvaConfig : saved code is invalid");
    			    else return true;
    			}
    			else 
    				Log.d("TvaConfig","TvaConfig : invalid saved code");
    		} catch (FileNotFoundException e) {
    			Log.d("TvaConfig","TvaConfig : cann't read old code , exception is "+e.getLocalizedMessage()+"");
    		}
    		catch (IOException e) {
    			Log.d("TvaConfig","TvaConfig : cann't read old code , exception is "+e.getLocalizedMessage()+"");
    		}
    	}
    	return false;
    }
    /**
     * Writes the code for server_url as the saved code, so a later checkLicense with the same URL
     * succeeds; write failures are only printed.
     */
    public void use_server(String server_url){
		String outputstr=getMyCode(server_url,false);
	    String cfgPath=activity.getFilesDir().getAbsolutePath()+"/tva/";
	    File cfgFile=new File(cfgPath);
	    if(!cfgFile.isDirectory()){
	    	cfgFile.mkdir();
	    }
		try {
			FileOutputStream fout=new FileOutputStream(cfgPath+my_code_filename);
			fout.write(outputstr.getBytes());
			fout.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    /**
     * Stores the first line of tva_host.txt that contains '://' after its first character,
     * trimmed, as host_url. Returns false and leaves host_url unchanged when no folder holds the
     * file or no line qualifies.
     */
    public boolean check_hostcfg(final String default_host, boolean show_debug_info) {
    	boolean result=false;
    	if(activity!=null){
    		String hostPath=searchPathOnSys(L_HOSTCFG);
    		if(hostPath!=null) {
    			try {
    				FileInputStream fin=new FileInputStream(hostPath+L_HOSTCFG);
    				Log.d("TvaConfig","TvaConfig loaded ");
    				List<String> lines=IOUtils.readLines(fin);
    				fin.close();
    				String host=null;
    				for(int ix=0; ix<lines.size(); ix++) {
    					String line=lines.get(ix);
    					// Requiring indexOf greater than 0 demands a scheme before '://', so a
    					// line that starts with '://' is skipped.
    					if(line.indexOf("://")>0) {
    						host=line;
    						break;
    					}
    				}
    				if(host!=null) {
    					host_url=host.trim();
    					result=true;
    				}
    			}
    			catch(FileNotFoundException e) {
    				
    			} catch (IOException e) {
				}
    			
    		}
    	}
    	return result;
    }
}
