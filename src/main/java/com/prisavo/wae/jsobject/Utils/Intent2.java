/*
 * Holds one Android Intent that script builds and then starts as an activity, service or
 * broadcast. Each setIntentBy method replaces the intent with a new one and drops earlier flags
 * and extras, so setFlagNew and putExtra must come after it. Those and the start methods return
 * false while the intent is null. Alarm2 builds its PendingIntents from this same field.
 */
package com.prisavo.wae.jsobject.Utils;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.prisavo.wae.WaeAbstractJsObject;

public class Intent2 extends WaeAbstractJsObject {
	 Intent intent=null;public void reset(){}
	 @Override
	 protected void init(){
	 }
	 public void setIntentByCurrentApp(){
		 intent = new Intent();
		 intent.setPackage(view.activity.getPackageName());
	     intent.setClass(view.activity, view.activity.getClass());	 
	 }
	 public void setIntentByAction(String action){
		 intent = new Intent();
       intent.setAction(action);
	 }
	 /**
	  * 利用包名过去启动
	  */
	 public boolean setIntentByPackage(String pakname){
	  	 // Returns true even when the package has no launch intent. The field is then null, and
	  	 // later calls report false.
	  	 intent = view.activity.getPackageManager().getLaunchIntentForPackage(pakname);
  		 return true;
	 }
	 /**
	  * 通过包名启动,但调用不同的Activity
	  */
	 public boolean setIntentByPackageAndClass(String pakname,String clsname){
		 intent = new Intent();
		 // Explicit component with no check that the class exists.
		 intent.setComponent(new ComponentName(pakname,clsname));
		 return true;
	 }
	 public void setIntentByDataAndType(String url,String mime){
		intent = new Intent();
		intent.setDataAndType(Uri.parse(url),mime);
	 }
	 public boolean setFlagNew(){
		 boolean result;
		 if(intent==null){
			 result=false;
		 }else{
           // Adds NEW_TASK and CLEAR_TOP to the flags already on the intent.
           intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
           result=true;
		 }
		 return result;		 
	 }
	 public boolean putExtra(String key,String v){
		 boolean result;
		 if(intent==null){
			 result=false;
		 }else{
		   intent.putExtra(key,v);	
		   result=true;
		 }
		 return result;
	 }
	 public boolean start(){
		 boolean result ;
		 if(intent==null){
			 result=false;
		 }else{
	       view.activity.startActivity(intent);
	       result=true;
		 }
		return result; 
	 }
	 public boolean startService(){
		 boolean result ;
		 if(intent==null){
			 result=false;
		 }else{
	       view.activity.startService(intent);
	       result=true;
		 }
		return result; 

	 }
	 public boolean startBroadcast(){
		 boolean result ;
		 if(intent==null){
			 result=false;
		 }else{
	       view.activity.sendBroadcast(intent);
	       result=true;
		 }
		return result; 

	 }
}
