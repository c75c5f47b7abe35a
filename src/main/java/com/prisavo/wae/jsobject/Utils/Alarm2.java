/*
 * Schedules an intent built through the Intent2 setters with AlarmManager. The intent must be set
 * first, then wrapped by one of the setPending methods as an activity, service or broadcast
 * PendingIntent (request code 0, FLAG_UPDATE_CURRENT). Each scheduling method returns false and
 * does nothing while no PendingIntent is held. cancel removes the alarm and clears the
 * PendingIntent, so it must be wrapped again before the next schedule. init and reset are empty,
 * so state carries over between uses.
 */
package com.prisavo.wae.jsobject.Utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Alarm2 extends Intent2 {
	 /**
	  * Set by the setPending methods and cleared by cancel. Scheduling calls use it as the alarm
	  * target.
	  */
	 PendingIntent pintent=null;
	 @Override
     protected void init(){
		 
	 }
	 @Override
	 public void reset() {
	 }
	 public void setPendingActivity(){
         // Captures the intent as it is now; later changes through putExtra reach the alarm only
         // after setPending is called again.
         pintent = PendingIntent.getActivity(view.activity, 0,
                 intent, PendingIntent.FLAG_UPDATE_CURRENT);	 		 		 
	 }
	 public void setPendingService(){
         pintent = PendingIntent.getService(view.activity, 0,
                 intent, PendingIntent.FLAG_UPDATE_CURRENT);	 		 		 
	 }
	 public void setPendingBroadcast(){
         pintent = PendingIntent.getBroadcast(view.activity, 0,
                 intent, PendingIntent.FLAG_UPDATE_CURRENT);	 		 		 
	 }
	 
	 public boolean cancel(){
		 if(pintent==null){
			 return false;
		 }else{
		    AlarmManager am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
            am.cancel(pintent);
            // Clearing it makes later schedule calls return false until a setPending method runs
            // again.
            pintent=null;//reset
		    return true;
		 }
	 }
	 public boolean startDelayed(int seconds){
		   boolean result = false;
		   if(pintent!=null){
			    Calendar calendar = Calendar.getInstance();
			    calendar.setTimeInMillis(System.currentTimeMillis());
			    // Example: seconds 90 at 10:00:00 gives a wall-clock trigger at 10:01:30, which
			    // wakes the device.
			    calendar.add(Calendar.SECOND, seconds); 
			    AlarmManager am;
			    am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
			    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);	
			    result=true;
		   }
		   return result;
	 }
  	 public boolean startAt(int year,int month,int hour,int min,int sec){
		 boolean result=false;
  		 if(pintent!=null){
			    Calendar calendar = Calendar.getInstance();
			    calendar.set(Calendar.YEAR, year);  
			    // Months are 1 to 12 and are shifted to Calendar's 0-based value. The day of month
			    // stays the current day.
			    calendar.set(Calendar.MONTH, month-1);  
			    calendar.set(Calendar.HOUR_OF_DAY,hour);  
			    calendar.set(Calendar.MINUTE, min);  
			    calendar.set(Calendar.SECOND, sec);  
			    calendar.set(Calendar.MILLISECOND, 0);  
 		        AlarmManager am;
			    am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
			    am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
			    result=true;
  		 }
  		 return result;
	 }
	 public boolean startAtToday(int hour,int min,int sec){
		 boolean result=false;
  		 if(pintent!=null){
	         Calendar calendar = Calendar.getInstance();
	         calendar.setTimeInMillis(System.currentTimeMillis());
	         // A time already past today makes AlarmManager fire the alarm at once.
	         calendar.set(Calendar.HOUR_OF_DAY, hour);  
	 		 calendar.set(Calendar.MINUTE, min);  
			 calendar.set(Calendar.SECOND, sec);  
			 calendar.set(Calendar.MILLISECOND, 0); 
		     AlarmManager am;
		     am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE); 
		     am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
			 result=true;
		     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		     String str=format.format(calendar.getTime());
		     Log.d("Alarm","alarm will be run at "+str);
          }
  		 return result;	 
	 }
	 public boolean startAtTomorrow(int hour,int min,int sec){
		 boolean result=false;
   		 if(pintent!=null){
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(System.currentTimeMillis());
	        // Moves one day ahead, rolling over month or year ends, before setting the time.
	        calendar.add(Calendar.DAY_OF_YEAR, 1);
  		    calendar.set(Calendar.HOUR_OF_DAY, hour);  
			calendar.set(Calendar.MINUTE, min);  
			calendar.set(Calendar.SECOND, sec);  
			calendar.set(Calendar.MILLISECOND, 0);  
	        AlarmManager am;
	        am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);  
			am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pintent);
		    result=true;
		    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		    String str=format.format(calendar.getTime());
		    Log.d("Alarm","alarm will be run at "+str);
	     }
   		 return result;	 
  	 }
  	
   	 public boolean startInternval(int seconds){
   		 boolean result=false;
   		 Log.d("Alarm","Alarm set internval "+seconds+" : "+pintent);
   		 if(pintent!=null){
   		   AlarmManager am;
        
		   am = (AlarmManager) view.activity.getSystemService(Context.ALARM_SERVICE);
		   //用相对时间方式
		   long triggerAtTime = SystemClock.elapsedRealtime();
	       // Interval in milliseconds: seconds 60 gives 60000. The product is an int, so inputs
	       // above 2147483 overflow before being widened.
	       am.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
			   	                     seconds*1000, pintent);
	 
	       result = true;
		 }
		 return result;
	 }
}
