/*
 * Shows white text, 24 pixels high by default, and like the loading bar never takes focus or holds
 * keys. setText posts the change to the UI thread only when the text differs from the last value
 * set.
 */
package com.prisavo.wae.jsobject.UI;

import android.graphics.Color;
import android.util.TypedValue;
import android.widget.TextView;

public class ITextview extends IView {
	TextView ititle = null;
	String title = null;

	public void focus(boolean doFocus) {};
	public void show(boolean withFoucs){
		super.show(false);
	};
	public void hold(boolean set_hold) {};

	public void _create(){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				ititle = new TextView(view.activity);
				ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX,24);
				ititle.setTextColor(Color.WHITE);
				iview = ititle;
			}
		});
	};
	
	public void setText(String titleStr){
		if(this.title==null||!this.title.equals(titleStr)){
			this.title=titleStr;
			view.activity.runOnUiThread(new Runnable(){
				public void run(){
					ititle.setText(title);
				}
			});
		}
	}
	
	public void setFontSize(float size){
		if(ititle!=null){
			ititle.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
		}
   }
	
	public void setTextColor(int color){
		   if(ititle!=null){
			   // A color with a zero alpha byte is made opaque: 0x336699 becomes 0xFF336699.
			   if((color&0xff000000)==0)
				   color |= 0xff000000;
	           ititle.setTextColor(color);
	       }
	   }
	
	public void setTextColor2(int rgb,int alpha){
		   if(ititle!=null){
			   // Alpha is masked to 8 bits and placed in the top byte: rgb 0x336699 with alpha
			   // 0x80 gives 0x80336699.
			   int cc = (rgb&0x00ffffff);
			   cc |= ((alpha&0xff)<<24);           
	           ititle.setTextColor(cc);
	       }
	   }
}
