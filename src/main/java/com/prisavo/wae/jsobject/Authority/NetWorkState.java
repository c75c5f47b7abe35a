/*
 * Reports network details to scripts: a state string and a zip path read from a content provider,
 * and a Wi-Fi-or-not flag taken from the connectivity service. Each provider read takes the first
 * column of the first row and falls back to a default when nothing comes back.
 */
package com.prisavo.wae.jsobject.Authority;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaePersistentJsObject;

public class NetWorkState extends WaePersistentJsObject{
	/**
	 * These public, non-final fields are the values getNetState returns, so changing them changes
	 * what scripts receive.
	 */
	public int WirelessNetworks=1; 
	public int NiredNetwork=0;
	@Override
    protected void init() {
		
    }
	
	public String getNetworkState() {
   	    // Stays "-1" when the provider is absent or returns no row.
   	    String NetworkState="-1";
   	    ContentResolver cr = view.activity.getContentResolver();
   	    Cursor c = cr.query(Uri.parse("content://com.talmefen.db.network.providers/netstate"), null, null, null, null);
   	    if (c == null) {
   	    }else {
	       if(c.moveToNext()){
	          NetworkState= c.getString(0);
	        } 	
	       c.close();
   	    }
   	    return NetworkState;
	}

	public int getNetState(){
		ConnectivityManager connectMgr = (ConnectivityManager) view.activity.getSystemService(view.activity.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectMgr.getActiveNetworkInfo();
		// Anything other than an active Wi-Fi network, including a mobile connection or no active
		// network at all, reports NiredNetwork (0).
		return ((info != null) && (info.getType() == ConnectivityManager.TYPE_WIFI)) ? WirelessNetworks : NiredNetwork;
	}
	
    public String getZipPath(){
		ContentResolver cr;
		String mUrlPath = "";
        String[] projections = {"name", "value" }; 
        String[] selectargs = {"HOST_KEY"};
        cr = view.activity.getContentResolver();
		try {
		     Cursor cursor = cr.query(Uri.parse("content://com.talmefen.db.network.providers/zippath"), projections, null, null, null); 
		     if (cursor != null && cursor.moveToNext()) {
		            mUrlPath = cursor.getString(0);
		            cursor.close();
		     } else {
		            Log.v("TAG", "cursor == null");
		     }   
		    }catch (Exception e) {  
		    	 e.printStackTrace();
		    }
		    // Returns "" when no row comes back or the query throws.
		    return mUrlPath;
	    }

}
