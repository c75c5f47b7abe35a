/*
 * Forwards storage mount and unmount broadcasts to scripts as "Mounted" and "UnMounted" messages,
 * and checks the mount table for a removable volume. A static field remembers the last registered
 * receiver. A new instance unregisters that receiver before registering its own, so only one is
 * active at a time.
 */
package com.prisavo.wae.jsobject;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class mediaEvent extends WaeAbstractJsObject {
	BroadcastReceiver mReceiver=null;
	static BroadcastReceiver lastReceiver=null;

	@Override
	protected void init() {
		if (mReceiver == null) {
			if(lastReceiver!=null){
				view.activity.unregisterReceiver(lastReceiver);
				lastReceiver=null;
			}
			mReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
						Log.d("mediaEvent", "mediaEvent  Received SDCard Mount Event!");
						// The mount message carries the volume path from the broadcast's file URI;
						// the unmount message carries an empty string.
						MessageManager.sendMessage(view, objectId, "Mounted",
								intent.getData().getPath());
					} else if (intent.getAction().equals(
							Intent.ACTION_MEDIA_UNMOUNTED)) {
						Log.d("mediaEvent", "mediaEvent  Received SDCard UnMount Event!");
						MessageManager.sendMessage(view, objectId, "UnMounted",
								"");
					}
				}
			}; 
			IntentFilter filterSDCard = new IntentFilter();
			filterSDCard.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filterSDCard.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// The media broadcasts use file: data URIs, and a filter without a matching scheme
			// would not receive them.
			filterSDCard.addDataScheme("file");
			view.activity.registerReceiver(mReceiver, filterSDCard);
			lastReceiver = mReceiver;
		}
	}

	public boolean hasUsbMounted() {

		try {
			// Each /proc/mounts line lists device, mount point, type and options, so items[1] is
			// the mount point. For example, "/dev/block/sda1 /mnt/usb_storage vfat rw 0 0" leads
			// to a check of /mnt/usb_storage/LOST.DIR.
			List<String> lines = IOUtils.readLines(new FileInputStream("/proc/mounts"));
			File slostdir = new File("/sdcard/LOST.DIR");
			for(int i=0;i<lines.size();i++){
				String[] items = lines.get(i).split("\\s+");
				if(null==items || items.length<2) continue;
				File lostdir=new File(items[1]+"/LOST.DIR");
				// A mount counts as removable when it has a LOST.DIR folder that is not the
				// internal /sdcard one. Canonical paths are compared so that symlinked aliases of
				// /sdcard are not mistaken for a second volume.
				if(lostdir.isDirectory() && (!slostdir.isDirectory() || !lostdir.getCanonicalPath().equals(slostdir.getCanonicalPath()))){
					Log.d("mediaevent", "found usb mount on dir: "+lostdir.getAbsolutePath());
					return true;	
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Read errors and a table with no such mount both report false.
		return false;
	}
}
