/*
 * Base for page-scripted native views: each subclass builds its Android view in _create and stores
 * it in iview. This class attaches that view to the activity's root layout, then positions, shows,
 * focuses, hides and removes it. Most changes run through runOnUiThread and are reported to the
 * page with MessageManager under objectId, for example "Created", "Move", "Focus" and "Blur". The
 * activity's topView and HoldKeyView fields are shared with other views; show, focus, hold, hide
 * and _remove point them at this view or hand them back to the page view. A view stays GONE after
 * init until show makes it visible.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

public abstract class IView extends WaeAbstractJsObject {
	protected View iview=null;
	/**
	 * HoldKeyView as it was before this view took the key hold; it is put back when the hold is
	 * released or the view is hidden.
	 */
	View o_hview=null;//ori hold view
	
	protected void init(){
		// Subclasses post their view creation with runOnUiThread, and the attach step is posted
		// after it. It therefore runs after creation, whether both run at once on the UI thread or
		// are queued from another thread.
		_create();
		this.view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(null!=iview){
					// Added at 100 by 100 pixels and hidden; move sets the real bounds.
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams
							(100,100);
					view.activity.getRootView().addView(iview,lp);
					iview.setVisibility(View.GONE);
					
					MessageManager.sendMessage(view, objectId, "Created");
				}
			}
		});
	};
	
	public abstract void _create();
	
	/**
	 * Hides and releases key hold before removal so topView and HoldKeyView do not keep pointing
	 * at a removed view; view is let go only after the posted hide and removal ran.
	 */
	public void destory(){
		this.hide();
		this.hold(false);
	    this._remove();
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				IView.super.destory();
			}
		});
	}
	
	@JavascriptInterface
	public void move(final int x,final int y,final int width,final int height){
		view.activity.runOnUiThread(new Runnable(){
			@SuppressLint("NewApi")
			public void run(){
				if(iview==null)
					return;
				Rect outRect = new Rect();
				view.activity.getRootView().getWindowVisibleDisplayFrame(outRect);
				// The scale comes from the usable frame width: with a 1280-wide frame and no
				// padding the ratio is about 0.667, so x 960 becomes 640.
				int w =  (outRect.width() - view.activity.xpadding*2);
	            // positions are given for a 1920 wide layout
	            float ratio = w*1.00f/1920;
	            
	            int nx = (int)(x*ratio);
	            int ny = (int)(y*ratio);
	            int nw = width;
	            int nh = height;
	            // Below 0.95 the view keeps its given size and is scaled down visually from its
	            // top-left corner. Above 1.05 the size itself grows, so with a 3840 frame a 400 by
	            // 300 view becomes 800 by 600. In between, only the position is scaled.
	            if(ratio<0.95){
	            	iview.setPivotX(0);
	            	iview.setPivotY(0);
	            	iview.setScaleX(ratio);
	            	iview.setScaleY(ratio);
	            }
	            else if(ratio>1.05){
	            	nw =  (int)(width*ratio); 
	            	nh =  (int)(height*ratio);
	            }
	            Log.d("IView","move window orig : "+width+"x"+height+":"+x+":"+y+"  move window to : "+ nw+"x"+nh+":"+nx+":"+ny+"");
				MessageManager.sendMessage(view, objectId, "Move",nx,ny,nw
						,nh);
				// A zero or negative width or a negative height hides the view instead of laying
				// it out.
				if(width>0&&height>=0){
					// The cast relies on the FrameLayout parameters that init gives the view when
					// adding it.
					FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) iview.getLayoutParams();
	
					if(lp==null){
						lp = new FrameLayout.LayoutParams(nw,nh);
					}
					lp.leftMargin = nx;
					lp.topMargin = ny;
					lp.height = nh;
					lp.width = nw;
					iview.setLayoutParams(lp);
				}
				else{
					// hide the view
					iview.setVisibility(View.GONE);
				}
			}
		});	
	}
	
	@JavascriptInterface
	public void focus(final boolean doFocus) {
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview==null)
					Log.w("wae","The View isn't exist,you can't show it!");				
				else if(doFocus){
					Log.d("IVIEW","The View is and show!");
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId,"Focus");								
				}else{
					// Focus goes back to the page view, which becomes topView again.
					iview.clearFocus();
					view.requestFocus();
					view.activity.topView = view;
					MessageManager.sendMessage(view, objectId,"Blur");	
				}
			}
		});		
	};
	
	@JavascriptInterface
	public void show(final boolean withFoucs){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if( iview==null|| view==null || view.activity==null){
					Log.w("IView","The View isn't exist,you can't show it!");
				}
				else{
					iview.setVisibility(View.VISIBLE);
					if(withFoucs){
						iview.setFocusable(true);
						iview.setFocusableInTouchMode(true);
						iview.requestFocus();
						
						view.activity.topView = iview;
						MessageManager.sendMessage(view, objectId,"Focus");			
					}
				}
			}
		});
	};
	
	public void hold(boolean set_hold){
		// Only one earlier holder is kept: if this view already holds the keys, o_hview is not
		// overwritten. Release restores the earlier holder only while this view still holds the
		// keys, so a later holder is not displaced.
		if(set_hold){
			if( view.activity.HoldKeyView != iview){
				o_hview = view.activity.HoldKeyView;
				view.activity.HoldKeyView = iview;
			}
		}else{
			if(view.activity.HoldKeyView==iview){
				view.activity.HoldKeyView = o_hview;
			}
		}
	};
	
	@JavascriptInterface
	public void hide(){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview==null)
					Log.w("wae","The  View isn't exist,you can't hide it!");
				else{
					iview.setVisibility(View.GONE);
					
					// Hiding hands topView, the key hold and focus back so keys stop going to an
					// invisible view.
					if(view.activity.topView == iview){
						view.activity.topView = view;
					}
					
					if(view.activity.HoldKeyView == iview){
						view.activity.HoldKeyView = o_hview;
					}
					
					if(iview.isFocused()){
						view.requestFocus();
					}
				}
			}
		});
	};
	
	@JavascriptInterface
	public boolean isVisible(){
		return iview.getVisibility()==View.VISIBLE;
	}
	
	@JavascriptInterface
	public void setFocusable(boolean focusable){
		iview.setFocusable(focusable);
		iview.setFocusableInTouchMode(focusable);
	}
	
	public void _remove(){
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				Log.d("IView","remove ui view "+iview);
				if(iview==null)
					Log.w("wae","The  View isn't exist,you can't remove it!");
				else{
					// Detaches the view from the root layout and forgets it; the page view then
					// takes focus.
					view.activity.getRootView().removeView(iview);
					if(iview!=null){
						iview.clearFocus();
						iview.destroyDrawingCache();
					}
					iview=null;
					hold(false);
					view.requestFocusByForce();
				}
			}
		});
	};
	
	@JavascriptInterface
	public void setBackgroundColor(final int color){
		// The null check runs on the calling thread before anything is posted.
		if(iview==null)
			return;
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				iview.setBackgroundColor(color);
			}
		});
   };
   
   @JavascriptInterface
   public void setBackgroundColor(int alpha,int color){
	   // Replaces the top byte of color with the low 8 bits of alpha: alpha 0x80 with 0x123456
	   // gives 0x80123456.
	   int color2 = ((alpha&0xff)<<24);
	   color = (color&0x00ffffff) | color2;
	   setBackgroundColor((int)color);
   }
    
   @JavascriptInterface
   public void setPadding(final int left,final int top,final int right,final int bottom){
	   if(iview==null)
		   return;
	   view.activity.runOnUiThread(new Runnable(){
		   public void run(){
			   iview.setPadding(left, top, right, bottom);
		   }
	   });
    }
   
   	@JavascriptInterface
	public boolean isFocused(){
		return iview.isFocused();
	}
   	
   	@JavascriptInterface
	public boolean hasFocus(){
   		Log.d("IVIEW","hasFocus do : " + iview+ " : " + iview.hasFocus() + " : " + iview.findFocus());
		return iview.isFocused()||iview.hasFocus();
	}
    
    public void bringToFront(){
    	if(iview==null)
 		   return;
    	view.activity.runOnUiThread(new Runnable(){
    		public void run(){
    			// Moves the view to the end of the root layout's children so it draws above its
    			// siblings, then asks for layout and a redraw.
    			iview.bringToFront();
    			iview.requestLayout();
    			iview.invalidate();
    		}
    	});
	}
    
    public void _debug_find_focus(){
    	view.activity.runOnUiThread(new Runnable(){
    		public void run(){
	    		// Logs which view in the whole window currently holds focus.
	    		View rootview = view.activity.getWindow().getDecorView();
	    		View focused = rootview.findFocus();
	    		Log.d("IView"," findFocus in file: :" + focused);
    		}
    	});
    }
}
