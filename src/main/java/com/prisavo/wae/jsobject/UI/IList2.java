/*
 * Builds a version of the same key-driven single-choice ListView with a shorter 200 ms selection
 * delay, no long-press handling and no custom selector. Rows are staged in items and copied into
 * ex_items, the list the adapter is built on, when update runs. clear, addData and addDataByJson
 * also change items on the UI thread, so all changes to the lists happen there in posting order.
 * _create must run first to build the list, assign iview and install the adapter. Selection
 * changes report "Selected" after the delay, while clicks, selectItem and focusItem report it at
 * once.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.Rect;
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

import org.json.JSONArray;
import org.json.JSONException;

public class IList2 extends IView {
	public static int SelectEvent = 100;
	/**
	 * Delay in milliseconds; a new selection within it replaces the pending report.
	 */
	public int delayMillis = 200;
	public void setDelayMillis(int m){
		this.delayMillis = m;
	}

	@Override
	protected void init() {
		super.init();
	}

	Handler handler = null; 
	@SuppressLint("HandlerLeak") @Override
	public void _create() {
		if(this.iview == null){
			if(this.handler == null){
				// Bound to the looper of the thread that calls _create; it sends the delayed
				// "Selected" for the position in arg1.
				this.handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == SelectEvent) {
							int pos = msg.arg1;
							MessageManager.sendMessage(view, objectId, "Selected", pos);
							Log.d("ILIST", "send message Selected: " + pos);
						}
						super.handleMessage(msg);
					}
				};
			}
			
			view.activity.runOnUiThread(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					ListView list = new ListView(view.activity){
						// On losing focus, the selected row is checked and stored in actived_pos
						// so it stays marked; on gaining focus again, that row is unchecked and
						// actived_pos goes back to -1. Unlike IList0, there is no flag to turn
						// this off.
						@Override
						protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
							Log.d("ILIST", "onFocusChanged: " + gainFocus);
							if(!gainFocus) {
								int pos = this.getSelectedItemPosition();
								this.setItemChecked(pos, true);
								actived_pos = pos;
							} else if(actived_pos >= 0) {
								this.setItemChecked(actived_pos, false);
								actived_pos = -1;
							}
							super.onFocusChanged(gainFocus, direction,
									previouslyFocusedRect);
						}
					};
					
					list.setFocusable(false);
					list.setVerticalScrollBarEnabled(false);
					list.setFadingEdgeLength(0);
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View v, int position, long id) {
							Log.d("ILIST", "item selected : " + position + " : " + id);
							// Report "Selected" only once the selection has settled for delayMillis
							handler.removeMessages(SelectEvent);
							// Example: three moves within 200 ms leave only the last row's report,
							// sent 200 ms after that move.
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = position;
							handler.sendMessageDelayed(msg, delayMillis);
							
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							Log.d("ILIST", "item selected nothing ");
						}
					});
					// Runs before the ListView's own key handling; returning false lets the list
					// move its selection normally.
					list.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							boolean consume = true;
							int pos = list.getSelectedItemPosition();
							switch(keyCode) {
							case KeyEvent.KEYCODE_VOLUME_UP:
							case KeyEvent.KEYCODE_VOLUME_DOWN:
							case KeyEvent.KEYCODE_PAGE_UP:
							case KeyEvent.KEYCODE_PAGE_DOWN:
							case KeyEvent.KEYCODE_VOLUME_MUTE:
								consume = false;
								break;
							case KeyEvent.KEYCODE_DPAD_UP:
								Log.d("ILIST", "item keydown, found up   ");
								// Up is consumed and reported only on the first row; elsewhere it
								// moves the selection.
								if (pos == 0) {
									Log.d("ILIST", "item keydown at top  ");
									if(event.getAction() == KeyEvent.ACTION_DOWN) {
										MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
									}
								} else {
									consume = false;
								}
								break;
							
							case KeyEvent.KEYCODE_DPAD_DOWN:
								Log.d("ILIST", "item keydown, found  down  ");
								// With 10 rows, position 9 counts as the bottom; an empty list
								// gives -1 >= -1, so every down press is reported.
								if (list.getSelectedItemPosition() >= list.getCount() - 1) {
									Log.d("ILIST", "item keydown at bottom ");
									if(event.getAction() == KeyEvent.ACTION_DOWN) {
										MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
									}
								} else {
									consume = false;
								}
								break;
							case KeyEvent.KEYCODE_DPAD_CENTER:	
							case KeyEvent.KEYCODE_ENTER:
								// Sent on key down only.
								if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager
											.sendMessage(view, objectId,"Keydown", keyCode, list.getSelectedItemPosition());
									MessageManager
											.sendMessage(view, objectId,
													"Click",
													list.getSelectedItemPosition());
								}
								break;
                            default:
							    // Other keys are consumed and reported once per press, on key down
							    // only.
							    if (event.getAction() == KeyEvent.ACTION_DOWN) {
								    Log.d("ILIST", "item keydown:  " + keyCode);
								    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
                                }
								break;
							}
							return consume;
						}
					});
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// A clicked row is reported as selected at once, without the delay,
							// and then as clicked.
							MessageManager.sendMessage(IList2.this.view,
									objectId, "Selected", position);
							MessageManager.sendMessage(IList2.this.view,
									objectId, "Click", position);
						}

					});
					// iview must be set before initAdapter, which casts it to attach the adapter.
					iview = list;
					initAdapter();
					list.setDividerHeight(0);
				}
			});
		}
	}

	/**
	 * Row checked while the list has no focus, or -1; update resets it.
	 */
	int actived_pos = -1;

	SimpleAdapter2 listAdapter = null;

	/**
	 * Builds the adapter over ex_items once; update refills that same list instead of building a
	 * new adapter.
	 */
	protected void initAdapter() {
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.list2item,
				new String[] { "title", "logo" },
				new int[] { R.id.itemtitle, R.id.itemlogobg });
		((ListView)iview).setAdapter(listAdapter);
	}

	/**
	 * Returns -1 until _create's runnable has installed the adapter.
	 */
	public int getSelectedItemPosition() {
		if (this.listAdapter == null) {
			return -1;
		}
		ListView list = (ListView) iview;
		return list.getSelectedItemPosition();
	}

	public int getItemCount() {
		return this.listAdapter == null ? -1 : listAdapter.getCount();
	}

	
	/**
	 * Staging rows, changed on the UI thread by clear and the add methods.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Rows the adapter shows; only update changes what it holds.
	 */
	List<Map<String, Object>> ex_items = new ArrayList<Map<String, Object>>();

	List<Map<String, Object>> getData() {
		return ex_items;
	}

	/**
	 * Clears only the staging rows; the shown rows change at the next update.
	 */
	public void clear() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
			}
		});
	}

	/**
	 * Posted to the UI thread so it stays in order with clear and update posted from the same
	 * thread.
	 */
	public void addData(final String title, final String logobg_url, String logo_url) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Map<String, Object> item = new HashMap<String, Object>();
				item.put("title", title);
				item.put("logo", logobg_url);
				items.add(item);
			}
		});
	}
	

	/**
	 * Each entry must be an array with the title at index 0 and the logo at index 1. Nulls are
	 * skipped, and entries that are not arrays are logged and dropped. Invalid outer JSON is
	 * logged and adds nothing.
	 */
	public void addDataByJson(String jstr) {
		try {
			final JSONArray jarr = new JSONArray(jstr);
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONArray jitem = null;
					for (int i = 0;i < jarr.length(); i++) {
						if(!jarr.isNull(i)) {
							try {
								jitem = jarr.getJSONArray(i);
								if (jitem != null) {
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("title", jitem.optString(0));
									item.put("logo", jitem.optString(1));
									items.add(item);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refills ex_items in place and notifies the adapter; it needs initAdapter to have run, since
	 * it uses listAdapter.
	 */
	public void update() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ex_items.clear();
				for (int i = 0; i < items.size(); i++) {
					ex_items.add(items.get(i));
				}
				listAdapter.notifyDataSetChanged();
				actived_pos = -1;
			}
		});
	}

	/**
	 * Moves the selection to pos and reports "Selected" at once.
	 */
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					ListView listview = (ListView) iview;
					listview.setSelection(pos);
					MessageManager.sendMessage(view, objectId, "Selected", pos);
				}
			}
		});
	}

	/**
	 * Casts iview with no adapter check, so it needs _create to have built the list.
	 */
	public int currentPos() {
		ListView listview = (ListView) iview;
		return listview.getSelectedItemPosition();
	}

	/**
	 * Gives the list focus, records it as topView, then selects pos and reports "Focus" and
	 * "Selected" at once.
	 */
	public void focusItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
					ListView listview = (ListView) iview;
					listview.setSelection(pos);
					MessageManager.sendMessage(view, objectId, "Selected", pos);
				}
			}
		});		
	}

}
