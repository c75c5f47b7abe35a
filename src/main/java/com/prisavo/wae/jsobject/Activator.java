/*
 * Provides a script-facing object that ties device IDs to a server URL through a SHA-1 checksum.
 * On init it looks for a host file and a device list, first on mounted volumes from /proc/mounts
 * and then in fixed storage directories, and writes one "id:checksum:host" line per listed device
 * beside them. The use_* methods and checkLicense_by_url read such lines from a local file or an
 * HTTP response. They take the first line whose id prefixes this device's trimmed ID, recompute
 * its checksum and, on a match, store the URL and checksum as "mainhosturl" and "auth_chksum" in
 * the "JS_CONFIG" preferences.
 */
package com.prisavo.wae.jsobject;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.prisavo.tools.DeviceIDUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Activator extends WaeAbstractJsObject {

	/**
	 * Seconds; checkLicense_by_url multiplies it by 1000 to get the millisecond connect timeout.
	 */
	int connectTimeout = 5;
	/**
	 * Seconds; multiplied by 1000 for the read timeout, so with the defaults a request waits at
	 * most 5 s per phase.
	 */
	int readTimeout = 5;
	
	@Override
	protected void init() {
		// Generating the license list is a side effect of initialisation and its boolean result is
		// discarded, so a missing input file shows up only in the log.
		crypt_license_file() ;
	}
	
	/**
	 * Returns the first mount point, in /proc/mounts order, under which filename is readable, or
	 * null when none is or the mounts table can't be read. Mounts are not filtered by file system
	 * type, so any mounted path qualifies.
	 */
	public String searchPathOnUSB(String filename)
	{
        List<String> lines=null;
        try {
        	FileInputStream fin = new FileInputStream("/proc/mounts");
        	lines=IOUtils.readLines(fin);
			fin.close();
		} catch (FileNotFoundException e1) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: "+e1.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig", "TvaConfig searchPathOnUSB: "+e.getLocalizedMessage());
		}  
        if(lines==null)
        {
        	return null;
        }
        for (Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
			String iline =  iterator.next();
			// A mounts line such as "dev /mnt/usb vfat rw 0 0" splits on whitespace; lines with
			// fewer than three fields are skipped.
			String items[] = iline.split("\\s+");
			if(items.length>2)
			{
				// second column of /proc/mounts is the mount point
				String basepath = items[1];
				if(basepath.isEmpty())
				{
					continue;
				}
                File cfile=new File(basepath+"/"+filename);
                if (cfile.canRead()) {
                    return basepath;
                }
            }
		}
        return null;
	}

	
	/**
	 * Hashes devId, then a fixed key, then hosturl with SHA-1 and returns 40 lowercase hex digits,
	 * or null if SHA-1 is unavailable. The key includes the runtime class's simple name, so
	 * renaming or subclassing this class changes every checksum. Writer and readers must pass
	 * identically normalised arguments for the strings to match.
	 */
	String chksum(String devId,String hosturl)
	{
		String chk_key="talmefen."+getClass().getSimpleName();
		String instr=devId+chk_key+hosturl;
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");
			messageDigest.reset();
			messageDigest.update(instr.getBytes());
			byte[] data=messageDigest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < data.length; i++) {
	            // Masking with 0xFF stops negative bytes from sign-extending, and a leading zero
	            // pads values below 16; for example, byte 0x0A gives "a", which becomes "0a", so
	            // every byte yields two digits.
	            String shaHex = Integer.toHexString(data[i] & 0xFF);
	            if (shaHex.length() < 2) {
	            	hexString.append(0);
	            }
	            hexString.append(shaHex);
	        }
	        return hexString.toString();
		} catch (Exception e) {
			Log.d("TvaConfig","TvaConfig : system don't support SHA1 , exception is "+e.getLocalizedMessage());
		}
		return null;
	}
	


	/**
	 * Returns true only after the output file is written. It returns false when no directory holds
	 * the host file or when any read or write fails. The device list must sit in the same
	 * directory as the host file, and the output goes there too, replacing any existing file.
	 */
	public boolean crypt_license_file()
	{
		String hostfile="tva_host.txt";//read
		String maclist="tva_devlist.txt";//read same path with hostfile
		String outfile="tva_lic.lst";//write

		String  usbpath=searchPathOnUSB(hostfile);
		if(usbpath==null) // not found in usb, search in sdcard and sys dir
		{
			usbpath=searchPathOnSys(hostfile);
		}
        if(usbpath==null)
        {
            return false;
        }
        String hoststr=null;
        try {
			hoststr = IOUtils.toString(new FileInputStream(usbpath+"/"+hostfile));
			// All whitespace, including inner spaces and line breaks, is removed so the host is a
			// single token.
			hoststr=hoststr.replaceAll("\\s+", "");
		} catch (FileNotFoundException e1) {
			Log.e("TvaConfig", "TvaConfig: read hostfile meet "+e1.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read hostfile meet "+e.getLocalizedMessage());
			return false;
		}
		List<String> lines=null;
		try {
			lines = IOUtils.readLines(new FileInputStream(usbpath+"/"+maclist));
		} catch (FileNotFoundException e1) {
			Log.e("TvaConfig", "TvaConfig: read maclist meet "+e1.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read maclist meet "+e.getLocalizedMessage());
			return false;
		}
		try {
			FileOutputStream fout = new FileOutputStream(usbpath+"/"+outfile);
			for (Iterator<String> iterator = lines.iterator(); iterator.hasNext();) {
				String line = iterator.next();
				// Lines shorter than four characters, such as blank ones, produce no entry.
				if(line.length()<4)
				{
					continue;
				}
				// For example, the device line "AA BB" becomes id "aabb". The checksum uses the
				// lowercased host, while the written line keeps the host as read.
				String devId=line.replaceAll("\\s+", "");
				devId=devId.toLowerCase();
		        String chksum=chksum(devId,hoststr.toLowerCase());
				// Readers split on runs of colons and whitespace with a limit of three parts, so a
				// host containing colons, such as a port, stays whole in the third part.
				line=devId+":"+chksum+":"+hoststr+"\r\n";
				fout.write(line.getBytes());
			}
	        fout.close();
	        return true;
		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: write out file meet "+e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: write out file meet "+e.getLocalizedMessage());
			return false;
		}
		
	}
	
	
	/**
	 * Probes the fixed directories in array order and returns the first in which filename is
	 * readable, or null. The order sets precedence: the external storage tva folder first, then
	 * the app's private tva folder. Returned paths end in "/", so callers' added "/" gives a
	 * double slash that java.io.File collapses.
	 */
	public String searchPathOnSys(String filename)
	{
		String app_path=view.activity.getFilesDir().getAbsolutePath()+"/tva/";
		String checkPaths[]={Environment.getExternalStorageDirectory().getPath()+"/tva/", app_path, "/mnt/sdcard/tva/", "/mnt/sdcard/", 
				"/data/etc/tva/", "/syste/etc/tva/","/system/etc/"};
		for(int i=0;i<checkPaths.length;i++)
		{
			String basepath=checkPaths[i];
			File cfile=new File(basepath+"/"+filename);
			if (cfile.canRead()) {
				return basepath;
				}
		}
		return null;
	}
	
	/**
	 * Reports only whether a license file is readable in one of the searchPathOnSys locations; its
	 * content is not checked.
	 */
	public boolean has_default_setting()
	{
		String licfile="tva_lic.lic";
		String licpath=searchPathOnSys(licfile);
		Log.e("TvaConfig", "TvaConfig: find licfile at "+licpath);
		if(licpath==null)
		{
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Returns true after storing the host URL and checksum from the first line that matches this
	 * device and verifies. It returns false if there is no file, no such line, or an I/O failure.
	 */
	public boolean use_default_setting()
	{
		String licfile="tva_lic.lic";
		String licpath=searchPathOnSys(licfile);
		Log.e("TvaConfig", "TvaConfig: find licfile at "+licpath);
		if(licpath==null)
		{
			return false;
		}
		DeviceIDUtil u = new DeviceIDUtil(view.activity);
		String id = u.getDeviceID().toLowerCase();
		// The first character of the lowercased device ID is dropped; every reader in this class
		// does the same, so license ids must match the trimmed form.
		id=id.substring(1);
		try {
			FileInputStream fin = new FileInputStream(licpath+"/"+licfile);
	        
			BufferedReader rd = new BufferedReader(new InputStreamReader(fin));
			String line = rd.readLine(); // read the first line
	        while(line != null)
	        {
	        	if(line.length()<4)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	String items[] = line.split("[:\\s]+",3);
	        	if(items.length<3)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	// Prefix match: line id "aabb" accepts any trimmed device ID that starts with
	        	// "aabb". A line whose checksum fails is skipped and scanning continues.
	        	if(id.startsWith(items[0]))
	        	{
	        		String chksum=chksum(items[0], items[2]);
	        		if(chksum.equals(items[1]))
	        		{
	        			String hosturl=items[2];
	        			
	        			// MODE_MULTI_PROCESS is requested so that processes sharing JS_CONFIG
	        			// reload these values.
	        			SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
	        			jsConfig_SP.edit().putString("mainhosturl", hosturl).commit();
	        			jsConfig_SP.edit().putString("auth_chksum", chksum).commit();
	        			
	        			rd.close();
	        			fin.close();
	        			return true;
	        		}
	        	}
	        	line = rd.readLine();
	        }
	        rd.close();
	        fin.close();
	        
		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet "+e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet "+e.getLocalizedMessage());
			return false;
		} 
		return false;
	}
	
	
	/**
	 * The three set_serverurl variants differ only in the auth_chksum written: empty here,
	 * caller-supplied in set_serverurl_2, the literal "onetime" in set_serverurl_onetime.
	 */
	public boolean set_serverurl(String server_url)
	{

        SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
        jsConfig_SP.edit().putString("mainhosturl", server_url).commit();
        jsConfig_SP.edit().putString("auth_chksum", "").commit();
        return true;
	}
	/**
	 * Called by checkLicense_by_url with a checksum that has just been verified.
	 */
	public boolean set_serverurl_2(String server_url,String auth_chksum)
	{
		SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
		jsConfig_SP.edit().putString("mainhosturl", server_url).commit();
		jsConfig_SP.edit().putString("auth_chksum", auth_chksum).commit();
		return true;
	}
	public boolean set_serverurl_onetime(String server_url)
	{

        SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
        jsConfig_SP.edit().putString("mainhosturl", server_url).commit();
        jsConfig_SP.edit().putString("auth_chksum", "onetime").commit();
        return true;
	}
	

	/**
	 * Same existence check as has_default_setting, but searches mount points through
	 * searchPathOnUSB.
	 */
	public boolean has_usb()
	{
		String licfile="tva_lic.lic";
		String licpath=searchPathOnUSB(licfile);
		Log.e("TvaConfig", "TvaConfig: find licfile at "+licpath);
		if(licpath==null)
		{
			return false;
		}
		else {
			return true;
		}
	}
	/**
	 * Same matching and storing as use_default_setting, with the license file located on a mounted
	 * volume.
	 */
	public boolean use_usb()
	{
		String licfile="tva_lic.lic";
		String licpath=searchPathOnUSB(licfile);
		Log.e("TvaConfig", "TvaConfig: find licfile at "+licpath);
		if(licpath==null)
		{
			return false;
		}
		DeviceIDUtil u = new DeviceIDUtil(view.activity);
		String id = u.getDeviceID().toLowerCase();
		id=id.substring(1);
		try {
			FileInputStream fin = new FileInputStream(licpath+"/"+licfile);
	        
			BufferedReader rd = new BufferedReader(new InputStreamReader(fin));
			String line = rd.readLine(); // read the first line
	        while(line != null)
	        {
	        	if(line.length()<4)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	String items[] = line.split("[:\\s]+",3);
	        	if(items.length<3)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	if(id.startsWith(items[0]))
	        	{
	        		String chksum=chksum(items[0], items[2]);
	        		if(chksum.equals(items[1]))
	        		{
	        			String hosturl=items[2];
	        			SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
	        			jsConfig_SP.edit().putString("mainhosturl", hosturl).commit();
	        			jsConfig_SP.edit().putString("auth_chksum", chksum).commit();
	        			
	        			rd.close();
	        			fin.close();
	        			return true;
	        		}
	        	}
	        	line = rd.readLine();
	        }
	        rd.close();
	        fin.close();
	        
		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet "+e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet "+e.getLocalizedMessage());
			return false;
		} 
		return false;
	}	
	

	/**
	 * Checks only this fixed path, not the searchPathOnSys list, and tests existence rather than
	 * readability.
	 */
	public boolean has_last_lic()
	{
		String licfilename="tva_lic.lic";
		String licpath="/sdcard/tva/";
		
		File lastlicfile=new File(licpath+licfilename);
		if(lastlicfile.exists())
		{
			return true;
		}
		else {
			return false;
		}
	}
	/**
	 * Same verification as use_default_setting, but reads the fixed path directly; a missing file
	 * surfaces as FileNotFoundException and yields false.
	 */
	public boolean use_last_lic()
	{
		String licfilename="tva_lic.lic";
		String licpath="/sdcard/tva/"+licfilename;
		
		Log.e("TvaConfig", "TvaConfig: find licfile at "+licpath);
		if(licpath==null)
		{
			return false;
		}
		DeviceIDUtil u = new DeviceIDUtil(view.activity);
		String id = u.getDeviceID().toLowerCase();
		id=id.substring(1);
		try {
			FileInputStream fin = new FileInputStream(licpath);
	        
			BufferedReader rd = new BufferedReader(new InputStreamReader(fin));
			String line = rd.readLine(); // read the first line
	        while(line != null)
	        {
	        	if(line.length()<4)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	String items[] = line.split("[:\\s]+",3);
	        	if(items.length<3)
	        	{
	        		line = rd.readLine();
	        		continue;
	        	}
	        	if(id.startsWith(items[0]))
	        	{
	        		String chksum=chksum(items[0], items[2]);
	        		if(chksum.equals(items[1]))
	        		{
	        			String hosturl=items[2];
	        			SharedPreferences jsConfig_SP= view.activity.getSharedPreferences("JS_CONFIG", android.content.Context.MODE_MULTI_PROCESS);
	        			jsConfig_SP.edit().putString("mainhosturl", hosturl).commit();
	        			jsConfig_SP.edit().putString("auth_chksum", chksum).commit();
	        			return true;
	        		}
	        	}
	        	line = rd.readLine();
	        }
	        rd.close();
	        fin.close();
	        
		} catch (FileNotFoundException e) {
			Log.e("TvaConfig", "TvaConfig: open lic file meet "+e.getLocalizedMessage());
			return false;
		} catch (IOException e) {
			Log.e("TvaConfig", "TvaConfig: read lic file meet "+e.getLocalizedMessage());
			return false;
		} 
		return false;
	}
	

	public void log(String msg)
	{
		// Output reaches logcat only while the console flag is set, which also hides the checksum
		// traces in checkLicense_by_url.
		if(WaeWebChromeClient.isOutputConsoleMessage)
		{
			Log.d("Activator",msg);
		}
	}
	
	
	
	
	/**
	 * Returns at once; the download and matching run on a new thread. The outcome arrives
	 * asynchronously through MessageManager: "Success" with the host URL, or "Fail" when no line
	 * matches. "Error" follows a malformed URL, a connection, protocol or I/O failure, a non-200
	 * response, or a null stream.
	 */
	public void checkLicense_by_url(final String licurl)
	{

		log( "checkLicense_by_url" + licurl);
				
		DeviceIDUtil u = new DeviceIDUtil(view.activity);
		// The device ID is read on the calling thread and captured as final for the worker.
		final String id = u.getDeviceID().toLowerCase().substring(1);
		Thread sthr =new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					 URL url = new URL(licurl);
					 HttpURLConnection conn = (HttpURLConnection) url.openConnection();                      
					 conn.setConnectTimeout(connectTimeout*1000);
					 conn.setReadTimeout(readTimeout*1000);
					 conn.setRequestMethod("GET");

					 if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
					 {
						 InputStream inputStream = conn.getInputStream();
						 if(inputStream!=null)
						 {
							 BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
							 String line = rd.readLine(); // read the first line
							 while(line != null)
							 {
								 if(line.length()<4)
								 {
									 line = rd.readLine();
									 continue;
								 }
								 String items[] = line.split("[:\\s]+",3);
								 if(items.length<3)
								 {
									 line = rd.readLine();
									 continue;
								 }
								 if(id.startsWith(items[0]))
								 {
									 String chksum=chksum(items[0], items[2]);
									 log("TvaConfig: check chksum :"+items[1]+":"+chksum+":"+items[2]+":");
									 
									 if(chksum.equals(items[1]))
									 {
										 log("TvaConfig: found lic for "+items[0]);
										 
										 String hosturl=items[2];
										 // Stored before "Success" is sent, so JS_CONFIG already
										 // holds the URL when the page is notified.
										 set_serverurl_2(hosturl, chksum);
										 MessageManager.sendMessage(view, objectId, "Success", hosturl);
										 rd.close();
										 inputStream.close();
										 return;
									 }
								 }
								 line = rd.readLine();
							 }
						 
							 try {
								 rd.close();
								 inputStream.close();
							 } catch (IOException e) {
								 e.printStackTrace();
							 }
							 MessageManager.sendMessage(view, objectId, "Fail", "No license for device!");
							 return;
						 }
					 }
	        
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Reached by every path that neither matched nor finished reading the body.
				MessageManager.sendMessage(view, objectId, "Error", "Server connect failed!");
			}
    	});
		sthr.start();
		
		
	}	

	
}
