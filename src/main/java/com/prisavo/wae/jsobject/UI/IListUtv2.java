/*
 * Builds a page-controlled list for a D-pad screen and reports what happens in it through
 * MessageManager under this object's id. The page fills rows with addData, each holding a title
 * and two image values that SimpleAdapter2 binds to a row layout. It then calls update to rebuild
 * the adapter on the UI thread. Selection changes go through a Handler delay before "Selected" is
 * sent, clicks send "Selected" then "Click", and holding Enter or D-pad center sends
 * "KeyLongPress". Left, right, back and escape go to the page as "Keydown". The list starts
 * unfocusable until focusItem, or the inherited focus or show, gives it focus.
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

public class IListUtv2 extends IView {
	
	public static int SelectEvent = 100; 
	/**
	 * Wait in milliseconds before a selection change is reported; a new selection inside this time
	 * cancels the pending report, so moving down three rows within 500 ms sends one "Selected",
	 * for the third row.
	 */
	public int delayMillis = 500;
	Handler handler = null;
	SimpleAdapter2 listAdapter=null;
	int actived_pos = -1;
	/**
	 * Time of the last key down the list saw, -1 until the first one.
	 */
	long lastKeyUpdate = -1; 
	
	protected void init(){
		super.init();
	}
	
	public void setDelayMillis(int delay){
		this.delayMillis = delay;
	}
	
	/**
	 * Whole seconds since the last key down, truncated: a key at 10 000 ms and a call at 12 600 ms
	 * give 2. Before any key, the -1 start value makes the result about the current epoch time in
	 * seconds.
	 */
	public int getUpdateSeconds(){
		return (int)((System.currentTimeMillis() - lastKeyUpdate) / 1000);
	}

	@SuppressLint("HandlerLeak")
	public  void _create(){
		// Once a view exists this does nothing, so a repeated call does not build a second list.
		if(iview == null){		
			if(handler==null){
				// The Handler is created on the thread calling _create and delivers the delayed
				// "Selected" report, with the row position in arg1.
				handler = new Handler(){
		             public void handleMessage(Message msg) {
		               if(msg.what == IListUtv2.SelectEvent){
		            	 int pos = msg.arg1;
		            	 MessageManager.sendMessage(view, objectId, "Selected", pos);
		               }
		               super.handleMessage(msg);
		             }
		          };
			}
			view.activity.runOnUiThread(new Runnable(){
				@SuppressLint("NewApi")
				public void run(){
					ListView list = new ListView(view.activity){
					
						// Key code of the last reported long press, or -1; onKeyUp uses it to
						// swallow the matching key up.
						int longPressKeyCode = -1;
						public boolean onKeyUp(int keyCode, KeyEvent event){
							Boolean consumed=true;
							// After a reported long press the key up is not passed to the
							// ListView, so holding Enter does not also count as a click.
							if(longPressKeyCode==keyCode){
								longPressKeyCode=-1;
							}else{
								longPressKeyCode=-1;
								consumed = super.onKeyUp(keyCode, event);
							}
			                return consumed;
						}
						

						// Reached only for keys tracked with startTracking in onKeyDown, that is
						// Enter and D-pad center; reports the key with the currently selected row.
						public boolean onKeyLongPress(int keyCode, KeyEvent event) {
			        		Log.d("IListUTV", "get keydown long press "+keyCode );
			        		longPressKeyCode = keyCode;
			        		MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode,
			        				getSelectedItemPosition());
			                return true;
			            }

			        		@Override
			            	public boolean onKeyDown(int keyCode, KeyEvent event){
			            		lastKeyUpdate = System.currentTimeMillis();
			            		Boolean consumed = true;
			            		switch(keyCode){
			            		case KeyEvent.KEYCODE_ENTER:
			            		case KeyEvent.KEYCODE_DPAD_CENTER:
			            			Log.d("IListUTV", "get keydown "+keyCode );
			            			// Tracking the key down is what lets the framework call
			            			// onKeyLongPress when the key is held.
			            			event.startTracking();
			            			consumed = super.onKeyDown(keyCode, event);
			            			break;
			            		default:
			            			consumed = super.onKeyDown(keyCode, event);
			            			break;
			            		}
			            		return consumed;
			            	}

		        		@Override
		                public boolean dispatchKeyEvent(KeyEvent event)
		                {
		                    // The list handles the key first; only a key down it left unconsumed
		                    // is considered for reporting.
		                    boolean r = super.dispatchKeyEvent(event);
		                    int key = event.getKeyCode();
		                    Log.d("ListUtv","ListView dispatchKeyEvent: event: "+ key + " : r : " + r );
		                    if(!r && event.getAction() == KeyEvent.ACTION_DOWN ){ // keys the list did not consume are reported to the page
		                      switch(key){
		                        case KeyEvent.KEYCODE_DPAD_LEFT:
		                        case KeyEvent.KEYCODE_DPAD_RIGHT:
		                        case KeyEvent.KEYCODE_BACK:
		                        case KeyEvent.KEYCODE_ESCAPE:
		                        	MessageManager.sendMessage(view, objectId,"Keydown", key);
		                          r = true;
		                          break;
		                        default:
		                            break;
		                      }
		                    }
		                   return r;
		                }
		        		
		        		@Override
		        		protected void onFocusChanged(boolean gainFocus,int direction, Rect previouslyFocusedRect) {
		        			// On losing focus the selected row is checked so single-choice mode
		        			// keeps it marked, and its position is kept; on regaining focus that
		        			// mark is cleared and the position reset to -1.
		        			if(!gainFocus){
		        				int pos = this.getSelectedItemPosition();
		        				this.setItemChecked(pos, true);
		        				actived_pos = pos;
		        			}
		        			else if(actived_pos>=0){
		        				this.setItemChecked(actived_pos, false);
		        				actived_pos = -1;
		        			}
		        			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		        		}
		        		
		        		
					};
					// The list cannot take focus until focusItem, focus or show with focus makes
					// it focusable.
					list.setFocusable(false);
					 
					list.setVerticalScrollBarEnabled(false);
					list.setFadingEdgeLength(0);
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					Drawable d = view.activity.getResources().getDrawable(R.drawable.itemselector);
					list.setSelector(d);
					
					list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							Log.d("ILIST","item selected : "+position +" : "+ id);
							// Removing any pending report before posting a new one is what lets
							// only the last selection within delayMillis reach the page.
							handler.removeMessages(IListUtv2.SelectEvent);
							
							Message msg = new Message();
							msg.what = IListUtv2.SelectEvent;
							msg.arg1 = position;
							
							handler.sendMessageDelayed(msg,  delayMillis);							
						}
						
						public void onNothingSelected(AdapterView<?> parent) {
							Log.d("ILIST","item selected nothing ");
						}
					});
					
					// Reports the same four keys to the page on key down and returns true so the
					// list does not act on them.
					list.setOnKeyListener(new View.OnKeyListener(){
						public boolean onKey(View v,int keyCode,KeyEvent event){
							if(event.getAction()==KeyEvent.ACTION_DOWN){
								Log.d("ILIST","item keydown:  " + keyCode+":"+v);
								switch(keyCode){
								case KeyEvent.KEYCODE_DPAD_LEFT:
		                        case KeyEvent.KEYCODE_DPAD_RIGHT:
		                        case KeyEvent.KEYCODE_BACK:
		                        case KeyEvent.KEYCODE_ESCAPE:		                   
		                        	MessageManager.sendMessage(view, objectId, "Keydown", keyCode); 
		                        	return true;
								}
							}
							return false;
						}
					});
					
					list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							// A click is reported at once, without the delay used for selection
							// changes.
							MessageManager.sendMessage(view, objectId, "Selected", position);
							MessageManager.sendMessage(view, objectId, "Click", position);
						};
					});				
					// iview must be set before initAdapter, which casts it to ListView.
					iview = list;
					initAdapter();
		
					list.setDividerHeight(0);
					
				}
			});
		}
	}
	List<Map<String,Object>> getData(){
		return items;
	}
	/**
	 * Rows for the adapter; each map holds the keys title, left and right that initAdapter binds.
	 */
	List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
	public void clear(){
		// Replaces the list instead of emptying it, so the adapter on screen keeps its rows until
		// update builds a new one.
		items = new ArrayList<Map<String,Object>>();
	}
	public void addData(String title,String left_url,String right_url){
		Log.d("IListUtv","addData: "+title+":"+left_url+" : "+right_url);
		Map<String,Object> item = new HashMap<String,Object>();
		item.put("title", title);
		item.put("left",left_url);
		item.put("right", right_url);
		// Each add builds a new list and swaps the reference, so the list held by the current
		// adapter stays unchanged until update.
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>(items);
		next.add(item);
		items = next;
	}
	public void update(){
		
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				// A new adapter is needed because clear and addData replace the list object the
				// old adapter holds.
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});
		// Runs at once on the calling thread, possibly before the posted adapter rebuild.
		actived_pos= -1;
	}
	
	protected void initAdapter(){
		  
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.ilistutvitem2, new String[] {"title","left","right" }, new int[] {R.id.itemutv2title,R.id.itemutv2logoleft, R.id.itemutv2logoright });
		((ListView)iview).setAdapter(listAdapter);	
	}
	

	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview==null)
					Log.w("wae","The View isn't exist,you can't show it!");
				else{								
					ListView listview = (ListView)iview;
					// The "SelectItem" report is sent directly here, not through the delayed
					// handler.
					listview.setSelection(pos);
					MessageManager.sendMessage(view, objectId, "SelectItem", pos);
				}
			};
		});		  
	}
	
	public void focusItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){
			public void run(){
				if(iview==null)
					Log.w("wae","The View isn't exist,you can't show it!");
				else{								
					// Makes the list focusable, focuses it and marks it as the activity's topView
					// before moving the selection, then reports "Focus" and "Selected" at once.
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
					
					ListView listview = (ListView)iview;
					listview.setSelection(pos);	
					MessageManager.sendMessage(view, objectId, "Selected",pos);
				}
			};
		});    		
	}
	
}
