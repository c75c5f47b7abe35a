/*
 * Shows a spinning ProgressBar with a text message to its right, in a horizontal LinearLayout with
 * a transparent background. It overrides the base class so it never takes focus or holds keys:
 * focus and hold do nothing, and show always passes false. Its hide only sets the layout to GONE,
 * without the topView, key-hold and focus handover done by the base hide.
 */
package com.prisavo.wae.jsobject.UI;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ILoadingBar extends IView {
	android.widget.ProgressBar ibar = null;
	TextView ititle = null;
	String message = null;

	public void focus(boolean doFocus) {};
	
	public void show(boolean withFoucs){
		super.show(false);
	};
	
	public void hold(boolean set_hold) {};
	
	public void hide() {
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview==null)
					Log.w("wae","The  View isn't exist,you can't hide it!");
				else{
					iview.setVisibility(View.GONE);
				}
			}
		});
	};

	public void _create(){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				
				// Built on the UI thread; ibar and ititle stay null until this runs, which
				// setMessage and setFontSize check for.
				ibar = new android.widget.ProgressBar(view.activity);
				ibar.setFocusable(false);
				ibar.setFocusableInTouchMode(false);
				
				ititle = new TextView(view.activity);
								
				LinearLayout ilayout = new LinearLayout(view.activity);
			    ilayout.setOrientation(LinearLayout.HORIZONTAL); 
			    ilayout.setBackgroundColor(0);
				
			    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			            LinearLayout.LayoutParams.WRAP_CONTENT, 
			            LinearLayout.LayoutParams.WRAP_CONTENT); 
		        lp.leftMargin = 20;
		        lp.bottomMargin = 10;
		        lp.topMargin = 10;
		        
		        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
	            LinearLayout.LayoutParams.WRAP_CONTENT, 
	            LinearLayout.LayoutParams.WRAP_CONTENT); 
		        lp2.leftMargin = 10;
		        lp2.bottomMargin = 10;
		        lp2.topMargin = 20;
		        		       
		        ibar.setLayoutParams(lp);
		        ititle.setLayoutParams(lp2);
	                
		        // Without a unit, TextView.setTextSize uses scaled pixels, so the default size is
		        // 20 sp.
		        ititle.setTextSize(20.0f);
			    ilayout.addView(ibar);		
				ilayout.addView(ititle);
								
				iview = ilayout;
				ibar.setProgress(0);
			}
		});
	};
	
	public void setMessage(String title){
		// A call before creation is dropped, and a message equal to the current one is not posted
		// again. The posted Runnable reads the field when it runs, so the latest message is shown.
		if(ibar!=null){
			if(message==null)
				message = title;
			else if(this.message.equals(title))
				return;
			else
				this.message = title;
			view.activity.runOnUiThread(new Runnable(){
				public void run(){
					ititle.setText(message);
				}
			});
		}
	}
	
	public void setFontSize(final float size){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(ititle!=null){
					ititle.setTextSize(size);
				}
			}
		});
    }
	
	public void setBackgroundColor(int color){    
	          final int bgColor = color;
	          view.activity.runOnUiThread(new Runnable(){
	              public void run(){
	                  if(iview!=null)
	                      iview.setBackgroundColor(bgColor);
	              }
	          });
	    }
}
