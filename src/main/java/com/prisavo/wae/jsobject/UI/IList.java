/*
 * IList builds a titled, focusable list widget and reports user interaction to the scripting side
 * as named MessageManager events such as "Selected", "Click", "Keydown", "Wakeup", "Focus" and
 * "Blur". _create must run first. It makes the Handler and posts construction of the ListView,
 * title and layout to the UI thread. The other methods check iview or ilist and only log a warning
 * while these are null. Row data lives in items and is bound to the list when initAdapter or
 * update runs. Touch, focus, selection and key listeners stamp lastActiveTime, which getIdleTime
 * measures from.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IList extends IView {
	/**
	 * Message.what code for the delayed selection report; removeMessages uses it to cancel any
	 * report still pending.
	 */
	public static int SelectEvent = 100;
	/**
	 * Debounce delay in milliseconds between the last selection change and its "Selected" event.
	 */
	public int delayMillis = 500;
	Handler handler=null;
	SimpleAdapter2 listAdapter = null; 
	ListView ilist = null;
	TextView iTitle = null;
	int titleSize = 30;
	/**
	 * Row saved when the list loses focus and restored when focus returns; -1 means nothing is
	 * saved.
	 */
	int lastSelectItem = -1;
	LinearLayout ilayout = null;
	/**
	 * When true, up on the first row wraps to the last row and down on the last row wraps to the
	 * first.
	 */
	public boolean updown_repeat = true;
	/**
	 * Selection changes since the last delivered "Selected"; the handler resets it.
	 */
	int idle_count = 0;
	long lastActiveTime = -1;

	protected void init() {
		super.init();
	}
	
	public void setDelayMillis(int m) {
		delayMillis = m;
	}
	
	public void set_updown_repeat_mode(boolean is_repeat) {
		updown_repeat = is_repeat;
	}
	
	public int getIdleTime() {
		return (int) (System.currentTimeMillis() - lastActiveTime);
	}
	
	@SuppressLint("HandlerLeak") public void _create(){
		if (iview == null) {
			if (handler == null) {
				// The no-argument Handler binds to the Looper of the thread calling _create, so
				// delayed SelectEvent messages are handled on that thread.
				handler = new Handler() {  
					@Override  
					public void handleMessage(Message msg) {  
						if (msg.what == SelectEvent) {
							int pos = msg.arg1;
							// Runs once selection has settled for delayMillis; clearing idle_count
							// restarts the count used for "Wakeup".
							MessageManager.sendMessage(IList.this.view, IList.this.objectId, "Selected", pos);
							idle_count = 0;
						}
						
						super.handleMessage(msg);  
					}
				};  	
			}
			
			// Views are built on the UI thread; iview is set only at the end, so methods that
			// check it see a fully built widget.
			view.activity.runOnUiThread(new Runnable() {
				public  @SuppressLint("NewApi") void run() {
					ilist = new ListView(view.activity);
					ilist.setFocusable(true);
					ilist.setFocusableInTouchMode(true);
					ilist.setVerticalScrollBarEnabled(false);
					ilist.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							lastActiveTime = System.currentTimeMillis();
							// Returning false records activity without consuming the touch, so the
							// ListView still scrolls and clicks.
							return false;
						}
					});
					
					ilist.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							Log.d("IList", "ListView focus changed: " + hasFocus);
							lastActiveTime = System.currentTimeMillis();
							if (hasFocus) {
								// While hidden, the saved row is kept for a later focus gain.
								if (ilist.getVisibility() != View.VISIBLE) {
									Log.d("IList", "ListView has focus but not visiable! ");
								} else {
									if (lastSelectItem >= 0) {
										ilist.setSelection(lastSelectItem);
									}
									
									// Cleared after use so an old position is not restored again
									// on a later focus gain.
									lastSelectItem = -1;
								}
							} else {
								// When nothing is selected this stores a negative position, which
								// the check above skips.
								lastSelectItem = ilist.getSelectedItemPosition();
							}
						}
					});
					
					ilist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View sview, int position, long id) {
							Log.d("ILIST", "item selected : " + position + " : " + id + " idle_count: " + idle_count);
							lastActiveTime = System.currentTimeMillis();
							// Compares the old value, so after six reports with none delivered,
							// the seventh sends "Wakeup" and resets the count.
							if (idle_count++ > 5) {
								idle_count = 0;
								MessageManager.sendMessage(view, objectId, "Wakeup", "");
							}
							
							// Cancelling the pending report means that fast scrolling yields one
							// event. With 500 ms and selections at 0, 100 and 200 ms, only the
							// third is sent, at about 700 ms.
							handler.removeMessages(SelectEvent);
							
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = position;
							
							handler.sendMessageDelayed(msg, delayMillis);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
							Log.d("ILIST", "item selected nothing ");
						}});
					
					ilist.setOnKeyListener(new View.OnKeyListener() { 
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							lastActiveTime = System.currentTimeMillis();
	                        // Only key-down is acted on; key-up events fall through to return
	                        // false.
	                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                        	Log.d("ILIST", "item keydown:  " + keyCode + ":" + v);
	                            switch (keyCode) {
	                                case KeyEvent.KEYCODE_ENTER:
	                                case KeyEvent.KEYCODE_DPAD_CENTER:
	                                	int pos = ilist.getSelectedItemPosition();
	                            		MessageManager.sendMessage(view, objectId, "Click", pos);
	                                    // The key is consumed so the ListView does not also
	                                    // handle it as an item click after "Click" is sent.
	                                    return true;
	                                // These keys are forwarded and consumed, so neither the
	                                // ListView nor the activity handles them too.
	                                case KeyEvent.KEYCODE_DPAD_RIGHT:
	                                case KeyEvent.KEYCODE_DPAD_LEFT:
	                                case KeyEvent.KEYCODE_BACK:
	                                case KeyEvent.KEYCODE_ESCAPE:
	                                	MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
	                                	return true;
	                                	
	                                case KeyEvent.KEYCODE_DPAD_UP:
	                                	if (updown_repeat) {
	                                		int pos_up = ilist.getSelectedItemPosition();
	                                		Log.d("ILIST", "item keydown up , current pos :" + pos_up);
	                                		// Example: with 10 rows and row 0 selected, up selects
	                                		// row 9. An empty list falls through to the default
	                                		// handling.
	                                		if (pos_up == 0){
	                                			int c = ilist.getCount();
	                                			if (c > 0) {
	                                				ilist.setSelection(c - 1);
	                                				return true;
	                                			}
	                                		}
	                                	}
	                                	
	                                	break;
	                                case KeyEvent.KEYCODE_DPAD_DOWN:
	                                	if (updown_repeat) {
	                                		int pos_down = ilist.getSelectedItemPosition();
	                                		int total = ilist.getCount();
	                                		Log.d("ILIST", "item keydown up , current pos :" + pos_down + "  : count " + total);
	                                		// Example: with 10 rows and row 9 selected, down
	                                		// selects row 0.
	                                		if (pos_down ==  total - 1){
	                                			ilist.setSelection(0);
	                                			return true;
	                                		}
	                                	}
	                                	break;
	                                default: {
	                                	// Other keys are reported, but break leads to return
	                                	// false, so the ListView still handles them.
	                                	MessageManager.sendMessage(view, objectId, "Keydown", keyCode);
	                                    break;
	                                }
	                            }
	                        }
	                        
	                        // Unconsumed keys, including up and down without a wrap, get the
	                        // ListView's default navigation.
	                        return false;
	                    }
	                });
					
					ilist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							// A click reports "Selected" at once, bypassing the debounce, and then
							// "Click".
							MessageManager.sendMessage(view, objectId, "Selected", position);
							MessageManager.sendMessage(view, objectId, "Click", position);
						}});
					
					// Needs ilist to exist, so it runs after the ListView is created.
					initAdapter();
					
					ilist.setDividerHeight(1);
					 
					LinearLayout.LayoutParams lplist = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
					ilist.setLayoutParams(lplist);
					
					iTitle = new TextView(view.activity);
					iTitle.setText("LiveTV");
					iTitle.setTextSize(titleSize);
					iTitle.setFocusable(false);
					
					ilayout = new LinearLayout(view.activity);
					ilayout.setOrientation(LinearLayout.VERTICAL);
					// Black with alpha 0x60, so the content behind stays visible.
					ilayout.setBackgroundColor(0x60000000);
					
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					lp.bottomMargin = 10;
					lp.topMargin = 10;
					iTitle.setLayoutParams(lp);
					iTitle.setGravity(Gravity.CENTER);
					
					// The layout and the title share one params object, with full width, wrapped
					// height and 10-pixel top and bottom margins.
					ilayout.setLayoutParams(lp);
					ilayout.addView(iTitle);
					ilayout.addView(ilist);
					iview = ilayout;
				}
			});
		}
	}
	
	
	protected void initAdapter() { 
		// The keys map, in order, to the row view ids. The adapter holds the list object items
		// refers to at this moment.
		listAdapter = new SimpleAdapter2(view.activity, getData(), 
				R.layout.ilistitem,
				
				new String[] {"title", "logobg", "logo"},
				new int[] {R.id.itemtitle, R.id.itemlogobg, R.id.itemlogo});
		ilist.setAdapter(listAdapter);
	}

	
	public void focus(final boolean doFocus) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
				}else{
					if(doFocus == true){
						Log.d("IVIEW", "The View is and show!");
						ilist.requestFocus();
						view.activity.topView = iview;
						MessageManager.sendMessage(view, objectId, "Focus");
						
						// Reapplies the current selection once the list has focus.
						int pos = ilist.getSelectedItemPosition();
						ilist.setSelection(pos);
					}else{
						// Focus and topView go back to the parent view, and "Blur" is sent.
						ilist.clearFocus();
						view.requestFocus();
						view.activity.topView = view;
						MessageManager.sendMessage(view, objectId, "Blur");
					}
				}
			}
		});
	}
	
	
	public void show(final boolean withFoucs) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iview == null){
					Log.w("IView", "The View isn't exist,you can't show it!");
				}else{
					// Visibility is always set; focus and the "Focus" event happen only when
					// withFoucs is true.
					iview.setVisibility(View.VISIBLE);
					if(withFoucs == true){
						Log.d("IView", "The IView request focus");
						ilist.requestFocus();
						view.activity.topView = iview;
						MessageManager.sendMessage(view, objectId, "Focus");
					}
				}
			}
		});
	}

	List<Map<String, Object>> getData() {
		return items;
	}
	
	/**
	 * Replaced rather than changed in place, so an adapter keeps its old list until update rebinds
	 * it.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	public void clear() {
		// The list on screen keeps showing the old rows until update runs.
		items = new ArrayList<Map<String, Object>>();
	}
	
	public void addData(String title, String logobg_url, String logo_url) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("logobg", logobg_url);
		item.put("logo", logo_url);
		// Copies and then swaps, leaving the list an existing adapter holds unchanged.
		List<Map<String, Object>> next = new ArrayList<Map<String, Object>>(items);
		next.add(item);
		items = next;
	}
	
	public void setTitleSize(int size) {
		titleSize = size;
		// Before _create has built the title, only the stored size changes; the build reads
		// titleSize later.
		if (iTitle != null) {
			view.activity.runOnUiThread(new Runnable() {
				public void run() {
					iTitle.setTextSize(titleSize);
				}
			});
		}		
	}
	
	public void setTitle(final String title) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				// iTitle is set before iview during the build, so a non-null iview means iTitle
				// exists.
				if(iview == null){
					Log.w("IView", "The View isn't exist,you can't show it!");
				}else{
					iTitle.setText(title);
				}
			}
		});
		
	}

	public void update() {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				// A new adapter over the current items replaces the old one; this is how clear and
				// addData become visible.
				initAdapter();
				listAdapter.notifyDataSetChanged();
				Log.d("IView", "IList update over");
			}
		});
	}
	
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(ilist == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
				}else{
					Log.w("ILIST", "ILIST selectItem " + pos);
					ilist.setSelection(pos);
					// Unlike focusItem, this reports "SelectItem" and leaves focus as it is.
					MessageManager.sendMessage(view, objectId, "SelectItem", pos);
				}
			}
		});		
	}
	
	public void focusItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			public void run() {
				if(iview == null){
					Log.w("wae", "The View isn't exist,you can't show it!");
				}else{
					// Focuses the container layout rather than the ListView, then sends "Focus"
					// and an immediate "Selected" for pos.
					iview.setFocusable(true);  
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
					
					ilist.setSelection(pos);
					MessageManager.sendMessage(view, objectId, "Selected", pos);
				}
			}
		});		
	}
}
