/*
 * Wraps a single-choice ListView whose rows show "title", "logobg" and "logo" from each data map,
 * and reports user activity as MessageManager messages tagged with objectId. _create builds the
 * view on the UI thread, addData and clear replace the items list, and update rebuilds the adapter
 * from that list. Selection changes are debounced through handler, so "Selected" is sent only for
 * a position that stays selected for delayMillis. actived_pos holds the row left checked while the
 * list is unfocused, or -1.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IListUtv extends IView {
	public static int SelectEvent = 100;
	/**
	 * Moving from row 1 to row 3 with under 500 ms between steps sends "Selected" only for row 3.
	 */
	public int delayMillis = 500;
	public void setDelayMillis(int m){
		this.delayMillis = m;
	}
	Handler handler = null;
    SimpleAdapter2 listAdapter = null;
    int actived_pos = -1;
    
    List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
    
    protected void init() {
    	super.init();
    }
    
    @SuppressLint("HandlerLeak") 
    @Override
    public void _create() {
    	// Skipped once iview has been assigned, and the handler is built only on the first call.
    	if(iview == null){
	    	if(handler == null){
	    		// Built on the calling thread's looper, so the delayed SelectEvent is handled on
	    		// that thread.
	    		handler=new Handler(){  
	    			public void handleMessage(Message msg) {
		    			if(msg.what == SelectEvent){
		    				int pos = msg.arg1;
			    			MessageManager.sendMessage(view,objectId,"Selected",pos);
		    			}
	    				super.handleMessage(msg);
	    			}
	    		}; 
	    	}
	    	this.view.activity.runOnUiThread(new Runnable() {		
				@SuppressLint("NewApi") @Override
				public void run() {
					ListView list = new ListView(view.activity){
						// Holds the key code whose long press was already reported, so its key-up
						// is swallowed and does not also act as a normal press.
						int longPressKeyCode = -1;
				    	@Override
				    	public boolean onKeyUp(int keyCode, KeyEvent event) { 
				    		if(longPressKeyCode == keyCode){
				    			longPressKeyCode = -1;
				    			return true;
				    		}
				    		longPressKeyCode = -1;
				    		return super.onKeyUp(keyCode,event);
				    	}
				    	@Override
					    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
					      Log.d("IListUTV","get keydown long press "+keyCode);
					      longPressKeyCode = keyCode;
					     MessageManager.sendMessage(view,objectId,"KeyLongPress",keyCode,getSelectedItemPosition());
		                   
					           return true;
					    };
				    	@Override
					     public boolean onKeyDown(int keyCode,KeyEvent event) {  
				    		boolean consumed = false;
					        switch (keyCode) {
					        case KeyEvent.KEYCODE_DPAD_CENTER:
					        case KeyEvent.KEYCODE_ENTER:{
					            Log.d("IListUTV","get keydown "+keyCode);
					        	// startTracking is what lets onKeyLongPress fire when center or
					        	// enter is held down.
					        	event.startTracking();
					        	consumed = super.onKeyDown(keyCode,event);
					        	break;
					        }
					        default:{
					        	consumed = super.onKeyDown(keyCode,event);
					        	break;
					        }
					        }
					        return consumed;
					     }  
					    @Override
					     public boolean dispatchKeyEvent(KeyEvent event) {  
					     boolean r = super.dispatchKeyEvent(event);  
					     int k = event.getKeyCode();
					     Log.d("ListUtv", "ListView dispatchKeyEvent: event: "+k+" : r : "+r);
					     // Left, right, back and escape that the list itself did not consume are
					     // forwarded as "Keydown" and marked as handled.
					     if(!r && event.getAction() == KeyEvent.ACTION_DOWN) {
					    	 switch(k) {
					    	 case KeyEvent.KEYCODE_DPAD_LEFT:
					     	 case KeyEvent.KEYCODE_DPAD_RIGHT:
					     	 case KeyEvent.KEYCODE_BACK:
					     	 case KeyEvent.KEYCODE_ESCAPE:
					        	 MessageManager.sendMessage(view,objectId,"Keydown",k);
					        	 r = true;
					        	 break;
					    	 }
					     }
					      return r;  
					     }   
				    	
				    	@Override
				    	
				    	protected void onFocusChanged(boolean gainFocus,
				    			int direction, Rect previouslyFocusedRect) {
				    		// On losing focus, the current row is checked and remembered in
				    		// actived_pos. On regaining focus, that check is removed and
				    		// actived_pos is reset to -1.
				    		if(!gainFocus) {
				    			int pos = this.getSelectedItemPosition();
				    			this.setItemChecked(pos, true);
				    			actived_pos = pos;
				    		}
				    		else {
				    			if(actived_pos >= 0) {
				    				this.setItemChecked(actived_pos, false);
				    				actived_pos = -1;
				    			}
				    		}
				    		super.onFocusChanged(gainFocus, direction,
				    				previouslyFocusedRect);
				    	}
					};
					list.setVerticalScrollBarEnabled(false);
					list.setFadingEdgeLength(0);
					// Single choice mode lets setItemChecked mark one row at a time, which the
					// focus handling and setChecked rely on.
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					@SuppressWarnings("deprecation")
					Drawable d = view.activity.getResources().getDrawable(R.drawable.itemselector);
					list.setSelector(d);
					list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
			    			Log.d("ILIST","item selected : "+position+" : "+id);
			    	    	// Cancelling the pending report leaves only the newest position
			    	    	// waiting out the delay.
			    	    	handler.removeMessages(SelectEvent);
			    			Message msg = new Message();
			    			msg.what = SelectEvent;
			    			msg.arg1 = position;
			    			handler.sendMessageDelayed(msg,delayMillis);
						}
	
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
			    			Log.d("ILIST","item selected nothing ");					
						}
					});
					// The key listener runs before the list's own key handling, so these four keys
					// go to MessageManager as "Keydown" and are consumed there.
					list.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (event.getAction() == KeyEvent.ACTION_DOWN) {
								Log.d("ILIST","item keydown:  "+keyCode+":"+v);
			    			 switch (keyCode) {
			    			 	case KeyEvent.KEYCODE_DPAD_LEFT:
			    			 	case KeyEvent.KEYCODE_DPAD_RIGHT:
			    			 	case KeyEvent.KEYCODE_BACK:
			    			 	case KeyEvent.KEYCODE_ESCAPE:
			    			 		
			    			 		MessageManager.sendMessage(view,objectId,"Keydown",keyCode);
			    			 		return true;
			    			 }
			    			}	
							return false;
						}
					});
					// A click sends "Selected" at once, bypassing the delay, and then "Click" for
					// the same position.
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
			    			MessageManager.sendMessage(view,objectId,"Selected",position);					
			    			MessageManager.sendMessage(view,objectId,"Click",position);					
						}
					});
			    	iview = list;
			    	initAdapter();
					list.setDividerHeight(0);
				}
			});
    	}
    }
    
    /**
     * Runs on the calling thread and needs iview to exist already. It marks pos as checked and
     * records it as the remembered row.
     */
    public void setChecked(int pos){
    	((ListView)iview).setItemChecked(pos, true);
    	actived_pos = pos;
    }
	
	List<Map<String, Object>> getData() {
		return items;
	}

	public void clear() {
		items = new ArrayList<Map<String, Object>>();
	}
	
	public void addData(String title, String logobg_url, String logo_url) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("logobg", logobg_url);
		item.put("logo", logo_url);
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>(items);
		next.add(item);
		items = next;
	}

	public void update() {
		this.view.activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				// A new adapter is built over the current items each time, because addData and
				// clear replace the list instead of changing it in place.
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});
		actived_pos = -1;
	}

	protected void initAdapter() {
		this.listAdapter = new SimpleAdapter2(this.view.activity, getData(),
		R.layout.ilistutvitem, new String[] { "title", "logobg", "logo" }, new int[] { R.id.itemtitle, R.id.itemlogobg, R.id.itemlogo });
		((ListView)this.iview).setAdapter(this.listAdapter);
	}

	/**
	 * Only moves the selection on the UI thread, without requesting focus or sending messages
	 * itself. It logs and stops if the list has not been created.
	 */
	public void selectItem(final int pos) {
		this.view.activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
			 if(iview == null) {
			    Log.w("wae", "The View isn't exist,you can't show it!");
			    return;
			 }
		        
			 
             ListView listview = (ListView)iview;
             listview.setSelection(pos);
			}
		});
	}
	
	/**
	 * Focuses the list and makes it the activity's topView. It then selects pos and sends "Focus"
	 * and an immediate "Selected" for pos.
	 */
	public void focusItem(final int pos) {
		this.view.activity.runOnUiThread(new Runnable() {			
			@Override
			public void run() {
			 if(iview == null) {
			    Log.w("wae", "The View isn't exist,you can't show it!");
			    return;
			 }
			    
			 iview.setFocusable(true);
		     iview.setFocusableInTouchMode(true);
             iview.requestFocus();
             view.activity.topView = iview;
             MessageManager.sendMessage(view,objectId,"Focus");
             ListView listview = (ListView)iview;
             listview.setSelection(pos);
             MessageManager.sendMessage(view,objectId,"Selected",pos);

			}
		});
	}

  
	
}
