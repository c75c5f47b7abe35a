/*
 * Static string helpers for script: MD5 hex digests through MD5Util, and deriving a file name from
 * a URL. init is empty because the object keeps no state.
 */
package com.prisavo.wae.jsobject.Utils;

import android.util.Base64;

import com.prisavo.tools.MD5Util;
import com.prisavo.wae.WaeAbstractJsObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils extends WaeAbstractJsObject {
       static public String md5(String text){
    	  return MD5Util.getMD5Str(text);
       }
       static public String digest(String text){
    	  return md5(text);
       }
       /**
        * The name is the MD5 of the URL bytes in the platform charset, encoded as URL-safe Base64
        * without padding. Sixteen bytes give 22 characters. A ".png" or ".jpg" suffix from the URL
        * is kept. "-" and "_" are then removed, while "." is not, so names can be shorter than 22
        * characters and the suffix stays. If MD5 is unavailable, uname stays null and the URL
        * itself is used with separator characters stripped.
        */
       static public String url2name(String url){
   		String uname=null;
  		try {
  			    MessageDigest md = MessageDigest.getInstance("MD5");				
  		        byte[] md5= md.digest(url.getBytes());
  		        StringBuffer buf = new StringBuffer();		
  				uname = Base64.encodeToString(md5,Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING );
  				buf.append(uname);
  				if(url.endsWith(".png")){
   					buf.append(".png");
  				}else if(url.endsWith(".jpg")){
  					buf.append(".jpg");
     			}
  				uname=buf.toString();				
  		   } catch (NoSuchAlgorithmException e1) { 
  			 
   		   }	
           if(uname==null){
        	 uname= url.replaceAll("[\\&=+%/:?#]+","");	   
           }else{
        	 uname= uname.replaceAll("[\\&\\-_=+%/:?#]+","");
           }
           return uname;  		   		   
       }
	@Override
	protected void init() {
				
	}
	
	
}
