/*
 * Variant of Alarm2 that cancels its alarm when the JS object is destroyed, and that logs before
 * delegating interval scheduling. The nested BroadcastReceiver only logs what it receives.
 */
package com.prisavo.wae.jsobject.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmEvent extends Alarm2 {
	public static class AlarmEventReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) { 
			 Log.d("AlarmEventReceiver","AlarmEventReceiver recv message!");
    	}
	}
	 @Override
     protected void init(){
		 
	 }
	 @Override
	 public void reset() {
	 }
	 @Override
	 public void destory() {
		 // cancel returns false without side effects when nothing was scheduled, so teardown works
		 // either way.
		 cancel();
		 super.destory();
	 }
	 
	 @Override
	 public boolean startInternval(int seconds){
		 Log.d("AlarEvent","AlarmEvent set internval "+seconds+" : "+pintent);
		 return super.startInternval(seconds);
	 }

}
