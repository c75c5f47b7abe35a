/*
 * Keeps a shared pool of HLS recording threads keyed by target path and reschedules itself every
 * 30 seconds with AlarmManager. Each pass starts a download from the intent extras when a url is
 * given. Then, if a USB directory exists, it scans the status directory. Each subfolder's
 * down.info may start a recording whose time window is open, and pooled downloads whose status
 * subfolder is gone are stopped.
 */
package com.prisavo.wae.cloud;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.prisavo.wae.cloud.hlsdownloader.M3u8down;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends IntentService {
	
	/**
	 * Static, so it outlives each service instance; add refuses any path that is still present
	 * here.
	 */
	static HashMap<String,DownThr> downpool = new HashMap<String,DownThr>();
	public String usb_root = "/storage/usbotg/";
	public File usb_path = null;
	public String status_path = "/sdcard/tvarec/";
	
	public DownloadService() {
		super("DownloadService");
	}
	public DownloadService(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d("DownloadService", "DownloadService onHandle ... ");
		// Alarm-fired intents carry no url and go straight to the scan; a missing duration becomes
		// 0.
		if (intent != null && intent.getStringExtra("url") != null) {
			add(intent.getStringExtra("url"), intent.getStringExtra("path"), intent.getIntExtra("duration", 0));
		}
		if (chk_usb() != null) {
			scanStatusPath();
		}
		// The same request code and Intent give the same PendingIntent, so each call replaces the
		// pending alarm instead of adding another.
		delayAlarm();
	}
	
	public void delayAlarm(){
		Intent service = new Intent(this, DownloadService.class);
		PendingIntent pintent = PendingIntent.getService(this, 1, service, 0);
		AlarmManager am =(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+30*1000, pintent);
	}
	
	/**
	 * Returns the first non-hidden subdirectory of usb_root in listing order, also kept in
	 * usb_path, or null if there is none.
	 */
	public File chk_usb() {
		File usb_root_path = new File(usb_root);
		File fpath = null;
		if (usb_root_path.isDirectory()) {
			File[] ulist = usb_root_path.listFiles();
			for(int i=0;i<ulist.length;i++){
				if (ulist[i].isDirectory() && !ulist[i].getName().startsWith(".")) {
					usb_path = ulist[i];
					return usb_path;
				}
			}
		}
		return fpath;
	}
	
	public void scanStatusPath() {
		File statuspath = new File(this.status_path);
		if (statuspath.isDirectory()) {
			File[] flist = statuspath.listFiles();
			for(int i=0;i<flist.length;i++){
				if (flist[i].isDirectory() && !flist[i].getName().startsWith(".")){
					Log.d("DownloadService", "DownloadService scan path , found "+flist[i].getName());
					loadfile(flist[i]);
				}
			}
			// stop downloads whose status directory has been removed
			Iterator<Map.Entry<String, DownThr>> iter = downpool.entrySet().iterator();  
			while (iter.hasNext()) {  
			    Map.Entry<String, DownThr> entry = iter.next();  
			    String path = entry.getKey();
			    // Only the last path segment is matched, e.g. key '/mnt/x/rec1' is checked as
			    // status_path + '/rec1'.
			    int pos = path.lastIndexOf("/");
			    if (pos < 0) {
			    	continue;
			    }
			    String cpath = path.substring(pos+1);
			    Log.d("DownloadService", "DownloadService check download path  "+cpath);
			    File cfile = new File(status_path+"/"+cpath);
			    if (!cfile.isDirectory()) {
			    	DownThr dthr = entry.getValue();
			    	// Removing through the iterator avoids a ConcurrentModificationException; the
			    	// thread sees stop_flag at its next loop check.
			    	iter.remove();
			    	dthr.worker.stop_flag = true;
			    }
			}  
		}
	}

	public boolean loadfile(File infopath) {
		try {
			// Reads at most 10 KB of down.info in a single read call.
			FileInputStream in = new FileInputStream(infopath.getAbsolutePath()+"/down.info");
			byte[] buf = new byte[10*1024];
			int len = in.read(buf);
			in.close();
			if (len <= 0) {
				return false;
			}

			JSONObject jsonobj = new JSONObject(new String(buf,0,len));
			Log.d("DownloadService", "DownloadService read download info: "+jsonobj.getString("runname")+":"+jsonobj);
	        int starttime = jsonobj.getInt("starttime");
	        int endtime = starttime+jsonobj.getInt("total");
	        // All times are epoch seconds, e.g. starttime 1000 and total 600 give the window 1000
	        // to 1600.
	        int now = (int)(System.currentTimeMillis()/1000);
	        // A pooled path is dropped once its window ends, which allows a later pass to restart
	        // it; an unpooled path starts only while now lies inside the window.
	        if (downpool.containsKey(jsonobj.getString("downpath"))) {
	        	if (endtime < now) {
	        		downpool.remove(jsonobj.getString("downpath"));
	        	}
	        	Log.d("DownloadService", "DownloadService has "+jsonobj.getString("runname"));
	        } else if (starttime > now) {
	        	Log.d("DownloadService", "DownloadService starttime need wait "+starttime+":"+now+":"+jsonobj.getString("runname"));
	        } else if (endtime < now) {
	        	Log.d("DownloadService", "DownloadService endtime is outdated "+endtime+":"+now+":"+jsonobj.getString("runname"));
	        } else {
	        	add(jsonobj.getString("churl"),jsonobj.getString("downpath"),jsonobj.getInt("total"));
	        }

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
		
	public boolean add(String url,String path,int duration) { 
		Log.d("DownloadService", "DownloadService add "+url +" to "+path);
		if (downpool.containsKey(path)) {
			return false;
		}
		DownThr thr = new DownThr(url, path, duration);
		downpool.put(path, thr);
		thr.start();
		return true;
	}

	public static class DownThr extends Thread {

		M3u8down worker;
		String url = null;
		String path = null;
		int duration = 0;
		/**
		 * Becomes 3 when downloadLoop returns, whether the loop ran to its time limit or was
		 * stopped.
		 */
		int status = 0; // 0: not started, 1: working, 3: finished
		
		public DownThr(String newurl,String newpath,int newduration){
			this.url = newurl;
			this.path = newpath;
			this.duration = newduration;
			worker = new M3u8down(this.url, this.path);
		}
		
		@Override
		public void run() {
			this.status = 1;
			worker.downloadLoop(this.duration);
			this.status = 3;
		}

	}
}
