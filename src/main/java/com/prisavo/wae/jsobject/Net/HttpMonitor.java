/*
 * Polls a URL on a repeating alarm through a background Service and optionally narrows a JSON
 * array inside the response to matching items. The result is stored in SharedPreferences, and when
 * it differs from the stored value the service sets a static hasNew flag and may show a system
 * alert listing the new items. The script sets the static configuration fields (URL, filter, alert
 * field, interval) and then calls start. start copies the configuration into the service intent's
 * extras and schedules the alarm, so the static fields form the state shared between the script
 * object and the service.
 */
package com.prisavo.wae.jsobject.Net;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpMonitor  extends WaeAbstractJsObject {
	
	public static class HttpMonitorService extends Service{
		public static String monitorUrl = null; 
		public static String jsonList= null ;
		public static String jsonFilterName = null  ;
		public static String jsonFilterValue = null ;
		public static String jsonAlertName = null ;
		
		/**
		 * Set by the service when the stored result changes; the script reads it through hasNew
		 * and resets it through clearNew.
		 */
		public static boolean hasNew = false ;
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		/**
		 * Each alarm tick delivers an intent here. The configuration is taken from the extras only
		 * when monitorUrl is null, for example after the process was recreated and the static
		 * fields were lost.
		 */
		public int onStartCommand (Intent intent, int flags, int startId){
			if( intent==null) {
				Log.d("HttpMonitorService","HttpMonitorService intent is null ");
			} else {
				if(monitorUrl == null ) {
					Log.d("HttpMonitorService","HttpMonitorService found a null url, maybe service is recreate ");
					monitorUrl = intent.getStringExtra("url");
					jsonList = intent.getStringExtra("filter_list");
					jsonFilterName = intent.getStringExtra("filter_name");
					jsonFilterValue = intent.getStringExtra("filter_value");
					jsonAlertName = intent.getStringExtra("alert_name");
				}
				AsyncTask<String, String, String> atask = new AsyncTask<String, String, String>() {
					@Override
					protected String doInBackground(String... params)
					{
						monitor_task.run();
						return null;
					}
				};
				// Created before the task starts, on the thread running onStartCommand, so the
				// dialog posted from the background task runs on that thread.
				mHandler = new Handler( );
				atask.execute("");
			
			}
			
			return super.onStartCommand(intent, flags, startId);
		}
		
		public void setTitle(String s) {title = s ; }
		/**
		 * TYPE_SYSTEM_ALERT lets the dialog appear from a Service without an activity window. The
		 * trailing newlines and setLines(10) give the text a fixed, padded height.
		 */
		public void showDialog(String text){
			Log.d("HttpMonitorService","HttpMonitorService show dialog "+text);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			if(title!=null) b.setTitle(title);
			String s = text+"\n\n\n\n\n\n\n\n";
			TextView mview = new TextView(this);
			mview.setText(s);
			mview.setTextSize(24);
			mview.setPadding(50, 50, 50, 20);
			mview.setEms(80);
			mview.setLines(10);
			mview.setLineSpacing(12, 1);
			b.setView(mview);
			b.setPositiveButton("OK",null);
			AlertDialog alert = b.create();
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			alert.show();
		}
		
		Runnable monitor_task = new  java.lang.Runnable() {
			public void run() {
				Log.d("HttpMonitorService","HttpMonitorService start check : "+monitorUrl);
				try {
					// Uses 5-second connect and read timeouts and UTF-8. A null result, meaning a
					// non-200 status, ends this tick without touching the stored value.
					String r = httpget(monitorUrl,5,5,"UTF-8");
					if(r == null) {
						return ;
					}
					Log.d("HttpMonitorService","HttpMonitorService check Jsonlist: "+jsonList );
					JSONArray newlist = new JSONArray();
					// Keeps items whose filterName field equals filterValue, ignoring case, and
					// replaces r with the filtered array. With the name "status" and the value
					// "new", an item {"status":"NEW"} is kept.
					if(jsonList!=null) {
						JSONObject json = new JSONObject(r);
						JSONArray list = find(json,jsonList);
						// If the named array is not found, the tick ends without storing anything.
						if(list == null) {
							return ;
						}
						Log.d("HttpMonitorService","HttpMonitorService found Jsonglist: "+list.length() );
						for(int j=0;j<list.length();j++) {
							JSONObject item = (JSONObject) list.get(j);
							if(jsonFilterValue.equalsIgnoreCase(item.getString(jsonFilterName))){
								newlist.put(item);
							}
						}
						r = newlist.toString();
					}
					Log.d("HttpMonitorService","HttpMonitorService get after filter : "+r);
					
					SharedPreferences sperf = getSharedPreferences("httpmonitor", Context.MODE_PRIVATE);
					String oldstr = sperf.getString("HttpMonitor", "");
					// The stored default is an empty string, so the first non-empty result always
					// counts as new.
					if(!oldstr.equalsIgnoreCase(r)) {
						// When a filter is set, an empty filtered list is not stored, so the
						// previous value stays as the baseline for the next comparison.
						if(jsonList != null && newlist.length()==0) {
							return ;
						}
						SharedPreferences.Editor sedit = sperf.edit();
						sedit.putString("HttpMonitor", r);
						sedit.commit();
						hasNew = true;
						if(jsonAlertName!=null){
							String text = "";
							// Each message is prepended, so the last item in the list appears
							// first in the dialog.
							for(int j=0;j<newlist.length();j++) {
								JSONObject o = (JSONObject) newlist.get(j);
								String msg= o.getString(jsonAlertName);
								text = msg + "\n"+text;
							}
							final String str = text; 
							mHandler.post(new Runnable() {
								 public void run() {
									    showDialog(str);
								 }
							});
						}
					}
				} catch (IOException e) {
					Log.d("HttpMonitorService","HttpMonitorService meet Exception:  "+e.getLocalizedMessage());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			// Searches depth-first through nested objects for a key whose value is an array and
			// returns the first one found in key order. Arrays are not searched, and a matching
			// key whose value is not an array is passed over.
			public JSONArray find(JSONObject json,String listname){
				try {
					@SuppressWarnings("unchecked") Iterator<String> it = (Iterator<String>)json.keys();
				
					while(it.hasNext()){
						String k1 = it.next();
						if(k1.equals(listname)){
							Object o = json.get(listname);
							if(o instanceof JSONArray ){
								return (JSONArray)o;
							}
						}
						Object o = json.get(k1);
						if(o instanceof JSONObject){
							JSONArray obj = find((JSONObject)o, listname);
							if(obj!=null) return obj;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				return null;
			}
		};
		
		Handler mHandler = null;
		String title = null;
		
		/**
		 * Returns the body decoded with the given encoding, or the default encoding if none is
		 * given, and null for a non-200 status. Network errors propagate as exceptions to the
		 * caller.
		 */
		final String httpget(String url,int connectTimeout,int readTimeout,String encoding)
				throws UnknownHostException, MalformedURLException, ProtocolException, IOException {
			URL urlObj;
			
			InputStream inputStream = null;
			
			urlObj = new URL(url);
			boolean closeConn = false;
			String s = null ;
			HttpURLConnection conn = null;
			conn = (HttpURLConnection) urlObj.openConnection();
			conn.setConnectTimeout(connectTimeout*1000);
			conn.setReadTimeout(readTimeout*1000);
			conn.setRequestMethod("GET");
			
			if (conn.getResponseCode() == 200) {
				inputStream = conn.getInputStream();
				if (inputStream == null) {
					closeConn = true;
					throw new IOException(new HttpClient.HttpClientException(-1));
				}
				if(encoding!=null && encoding.trim().length()>0){
					s = IOUtils.toString(inputStream,encoding);
					inputStream.close();
				} else {
					s = IOUtils.toString(inputStream);
					inputStream.close();
				}
			} else {
				if (closeConn) {
					inputStream.close();
				}
			}
			return s;
		}
	} 
	
	@Override
	protected void init() {
		
	}
	
	public void fireEvent(){
		view.activity.runOnUiThread(new java.lang.Runnable() {
			@Override
			public void run() {
				Log.d("HttpMonitorService","HttpMonitorService found new message!");
				MessageManager.sendMessage(view, objectId, "New");
			}
		});
	}
	
	@Override
	public void destory() {
		super.destory();
	}
	protected void finalize() throws Throwable {
		super.finalize();

	}
	
	/**
	 * Alarm interval in seconds; a change takes effect only at the next start.
	 */
	int seconds = 30 ; 
	
	public void setInterval(int s) { seconds    =s ; }
	public void setMonitorUrl(String u) {HttpMonitorService.monitorUrl = u ; } 
	public boolean hasNew() { return HttpMonitorService.hasNew ; }
	public void clearNew() {HttpMonitorService.hasNew=false ; }
	public void setJSONFilter(String list,String filterName,String filterValue){
		Log.d("HttpMOnitor","set json filter !");
		HttpMonitorService.jsonList = list; 
		HttpMonitorService.jsonFilterName = filterName;
		HttpMonitorService.jsonFilterValue = filterValue;
	}
	
	public void setJSONAlert(String alertName) { HttpMonitorService.jsonAlertName = alertName ; }
	
	/**
	 * Static, so a later start from any instance cancels the previously scheduled alarm.
	 */
	static PendingIntent pendingIntent =null; 
	
	/**
	 * Captures the current configuration into extras. FLAG_CANCEL_CURRENT replaces any existing
	 * matching pending intent with one carrying these extras. The first run fires immediately and
	 * may wake the device; with the default 30 seconds it then repeats every 30000 ms.
	 */
	public void start() {
		AlarmManager am = (AlarmManager)view.activity.getSystemService(Context.ALARM_SERVICE);
		if(pendingIntent!=null){
			am.cancel(pendingIntent);
		}
		Intent intent = new Intent(view.activity,HttpMonitorService.class);
		intent.putExtra("url", HttpMonitorService.monitorUrl);
		intent.putExtra("filter_list", HttpMonitorService.jsonList);
		intent.putExtra("filter_name", HttpMonitorService.jsonFilterName);
		intent.putExtra("filter_value", HttpMonitorService.jsonFilterValue);
		intent.putExtra("alert_name", HttpMonitorService.jsonAlertName);
		pendingIntent = PendingIntent.getService(view.activity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime();
		
		am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,triggerAtTime,seconds*1000, pendingIntent);
		Log.d("HttpMOnitor","start alert "+seconds);
	}
}
