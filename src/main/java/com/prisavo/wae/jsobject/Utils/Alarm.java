/*
 * Builds one Android Intent from script calls and either starts an activity with it at once or
 * schedules that start through AlarmManager. init (and reset, which calls it) points the intent at
 * the hosting activity; the setters then change its action, component, data or extras in place, so
 * they must come after init or reset. Each scheduling method wraps the current intent in an
 * activity PendingIntent with request code 0 and FLAG_UPDATE_CURRENT, so a later schedule for a
 * matching intent replaces the earlier one. cancel rebuilds that same PendingIntent to remove it.
 */
package com.prisavo.wae.jsobject.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm extends WaeAbstractJsObject {
	 /**
	  * Shared by every setter and start method; it stays null until init runs.
	  */
	 Intent intent;
	 public Alarm(){
		 
	 }
	 @Override
	 protected void init() {
		   // Starts from an explicit intent for the hosting activity's own class and package.
		   intent = new Intent();
		   intent.setPackage(view.activity.getPackageName());
	       intent.setClass(view.activity, view.activity.getClass());	 
	}
	public void reset(){
		init();
	}
	public void setAction(String action){
       intent.setAction(action);
	 }
	 /**
	  * 利用包名过去启动
	  */
	 public boolean setPackage(String pakname){
	  	 // Copies only the component of the package's launch intent, and keeps the current action,
	  	 // data and extras; it returns false and changes nothing when the package has no launcher
	  	 // entry.
	  	 Intent nint=null;
	  	 nint = view.activity.getPackageManager().getLaunchIntentForPackage(pakname);  	
	  	 if(nint==null){
	  		 return false;
	  	 }
	  	 intent.setComponent(nint.getComponent());
	  	 return true;
	 }
	 public void initByPackage(String pakname){
		 // Replaces the whole intent, dropping earlier settings. It becomes null when the package
		 // has no launch intent.
		 intent=view.activity.getPackageManager().getLaunchIntentForPackage(pakname);  		 
	 }
	 /**
	  * 通过包名启动,但调用不同的Activity
	  */
	 public boolean setPackage(String pakname,String actname){
		 // A null activity name or one shorter than three characters falls back to the package's
		 // launch component. Otherwise the component is set directly without checking that it
		 // exists, so it always returns true.
		 if(actname==null||actname==""||actname.length() < 3){
			return setPackage(pakname);
		 }else{
			 intent.setComponent(new ComponentName(pakname,actname));
  		   return true;
		 }
	 }
	 public void setDataAndType(String url,String mime){
       intent.setDataAndType(Uri.parse(url),mime);
	 }
	 public void putExtra(String key,String v){
	   intent.putExtra(key,v);	 
       
	 }
	 public void start(){
		 view.activity.startActivity(intent);
	 }
	 public void startByAction(String action){
		intent.setAction(action);
		start();
	 }
	 public void startByPackage(String pakname,String actname){
		 if(setPackage(pakname,actname))
			 start();
	 }
	 public void startDelayed(int seconds){
	        // The PendingIntent is built from the current intent. A later call with a matching
	        // intent updates its extras instead of adding a second alarm.
	        PendingIntent sender = PendingIntent.getActivity(view.activity, 0,
	                intent, PendingIntent.FLAG_UPDATE_CURRENT);	 	 
		    Calendar calendar = Calendar.getInstance();
		    calendar.setTimeInMillis(System.currentTimeMillis());
		    // Example: seconds 90 at 10:00:00 gives 10:01:30. RTC_WAKEUP uses wall-clock time and
		    // wakes the device.
		    calendar.add(Calendar.SECOND, seconds); 
		    AlarmManager am;
		    am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
		    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);	 
	 }
	 public void cancel(){
        // Cancelling only works while the intent still matches the one scheduled, because it
        // rebuilds an equal PendingIntent with the same request code.
        PendingIntent sender = PendingIntent.getActivity(view.activity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager am;
	    am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
        am.cancel(sender);
	 }
	 public void startAt(int year,int month,int hour,int min,int sec){
	        PendingIntent sender = PendingIntent.getActivity(view.activity, 0,
	                intent, PendingIntent.FLAG_UPDATE_CURRENT);
		    Calendar calendar = Calendar.getInstance();
		    calendar.set(Calendar.YEAR, year);  
		    // Callers pass months 1 to 12, while Calendar counts from 0, so 3 (March) becomes 2.
		    // Day of month is not set, so it keeps today's day.
		    calendar.set(Calendar.MONTH, month-1);  
		    calendar.set(Calendar.HOUR_OF_DAY,hour);  
		    calendar.set(Calendar.MINUTE, min);  
		    calendar.set(Calendar.SECOND, sec);  
		    calendar.set(Calendar.MILLISECOND, 0);  
		    AlarmManager am;
		    am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
		    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	 }
	 public void startAtToday(int hour,int min,int sec){
         PendingIntent sender = PendingIntent.getActivity(view.activity, 0,
                 intent, PendingIntent.FLAG_UPDATE_CURRENT);
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(System.currentTimeMillis());
         // Only the time of day changes. If that time has already passed today, AlarmManager fires
         // the alarm at once.
         calendar.set(Calendar.HOUR_OF_DAY, hour);  
 		 calendar.set(Calendar.MINUTE, min);  
		 calendar.set(Calendar.SECOND, sec);  
		 calendar.set(Calendar.MILLISECOND, 0); 
	     AlarmManager am;
	     am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
	     am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	     // Formats the computed trigger time for the log only.
	     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	     String str=format.format(calendar.getTime());
	     Log.d("Alarm","alarm will be run at "+str);
		 
	 }
	 public void startAtTomorrow(int hour,int min,int sec){
        PendingIntent sender = PendingIntent.getActivity(view.activity, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // add rolls into the next month or year, so Dec 31 becomes Jan 1 before the time is set.
        calendar.add(Calendar.DAY_OF_YEAR, 1);
	    calendar.set(Calendar.HOUR_OF_DAY, hour);  
		calendar.set(Calendar.MINUTE, min);  
		calendar.set(Calendar.SECOND, sec);  
		calendar.set(Calendar.MILLISECOND, 0);  
        AlarmManager am;
        am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);  
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    String str=format.format(calendar.getTime());
	    Log.d("Alarm","alarm will be run at "+str);
	 }
}
