/*
 * Builds a single-choice ListView that is driven by keys and reports what happens in it through
 * MessageManager as named events such as "Selected", "Click", "Keydown", "KeyLongPress" and
 * "Focus". Rows are staged in items by clear, addData and addDataByJson, and they only reach the
 * screen when update copies them into nitems and rebuilds the adapter. _create must run first: it
 * builds the list on the UI thread, assigns iview and installs the first adapter, and most other
 * methods cast iview to ListView. Selection changes are reported after a delay through handler,
 * while clicks and focusItem report at once. actived_pos and disableAutoChecked together keep the
 * last row checked while the list has no focus.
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
import android.view.ViewGroup;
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

public class IList0 extends IView {
	/**
	 * Message code for pending "Selected" reports; removeMessages uses it to drop the stale ones.
	 */
	public static int SelectEvent = 100;
	/**
	 * Time in milliseconds between the last selection change and its "Selected" report.
	 */
	public int delayMillis = 500;
	public void setDelayMillis(int m){
		this.delayMillis = m;
	}

	@Override
	protected void init() {
		super.init();
	}

	/**
	 * Created once in _create with the looper of the calling thread, so handleMessage runs on that
	 * thread; the selection listener uses it, and the list is only built after it exists.
	 */
	Handler handler = null; 
	@SuppressLint("HandlerLeak") @Override
	public void _create() {
		// Later calls do nothing once iview holds the list.
		if(this.iview == null){
			if(this.handler == null){
				this.handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Only the delayed selection reports are handled here; the row position
						// travels in arg1.
						if (msg.what == SelectEvent) {
							int pos = msg.arg1;
							MessageManager.sendMessage(view, objectId, "Selected", pos);
						}
						super.handleMessage(msg);
					}
				};
			}
			
			// The ListView is built and configured on the UI thread, which can happen after
			// _create has returned when it is called from another thread.
			view.activity.runOnUiThread(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					ListView list = new ListView(view.activity){
						// Key code of the last reported long press, or -1; onKeyUp uses it to tell
						// the release of a long press from a plain press.
						int longPressKeyCode = -1;
						@Override
						public boolean onKeyUp(int keyCode, KeyEvent event) {
							// A key up that ends a reported long press is swallowed so it does not
							// also act as a click.
							if(this.longPressKeyCode == keyCode) {
								this.longPressKeyCode = -1;
								return true;
							}else{
								this.longPressKeyCode = -1;
							}
							return super.onKeyUp(keyCode, event);
						}
						// Reports the long press with the selected row and arms longPressKeyCode
						// so the matching key up is swallowed; the key listener below also calls
						// it directly when a held center or enter key repeats.
						@Override
						public boolean onKeyLongPress(int keyCode, KeyEvent event) {
							Log.d("IListUTV", "get keydown long press " + keyCode);
							this.longPressKeyCode = keyCode;
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, this.getSelectedItemPosition());
							return true;
						};
						// Center and enter start tracking so the framework can later deliver
						// onKeyLongPress for them; the missing break lets every key, tracked or
						// not, reach the ListView's own handling.
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_ENTER:
								Log.d("IListUTV", "get keydown " + keyCode);
								event.startTracking();
							default:
								return super.onKeyDown(keyCode, event);
							}
						}
						// The ListView and its key listener get the event first; only a key down
						// that nothing consumed, for back, left, right or escape, is forwarded as
						// "Keydown" and then marked handled.
						@Override
						public boolean dispatchKeyEvent(KeyEvent event) {
							boolean r = super.dispatchKeyEvent(event);
							int k = event.getKeyCode();
							Log.d("ListUtv", "ListView dispatchKeyEvent: event: " + k + " : r : " + r);
							if(!r && event.getAction() == KeyEvent.ACTION_DOWN) {
								switch (k) {
								case KeyEvent.KEYCODE_BACK:
								case KeyEvent.KEYCODE_DPAD_LEFT:
								case KeyEvent.KEYCODE_DPAD_RIGHT:
								case KeyEvent.KEYCODE_ESCAPE:
									MessageManager.sendMessage(view, objectId, "Keydown", k);
									r = true;
									break;
								}
							}
							return r;
						}
						
						// While the list has no focus, the selected row stays checked so it keeps
						// its highlight, and its index is stored in actived_pos. When focus
						// returns, that check is removed and actived_pos goes back to -1. With
						// disableAutoChecked set, only actived_pos is tracked.
						@Override
						protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
							if(!gainFocus) {
								int pos = this.getSelectedItemPosition();
								if (!disableAutoChecked) {
									this.setItemChecked(pos, true);
								}
								actived_pos = pos;
							} else if(actived_pos >= 0) {
								if (!disableAutoChecked) {
									this.setItemChecked(actived_pos, false);
								}
								actived_pos = -1;
							}
							super.onFocusChanged(gainFocus, direction,
									previouslyFocusedRect);
						}
					};
					
					// The list starts non-focusable; focusItem turns focus on when it is wanted.
					list.setFocusable(false);
					list.setVerticalScrollBarEnabled(false);
					list.setFadingEdgeLength(0);
					// Single choice mode is what makes setItemChecked show a checked row.
					list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					list.setDividerHeight(0);
					Drawable d = view.activity.getResources().getDrawable(R.drawable.itemselector);
					list.setSelector(d);
					list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int position, long id) {
							Log.d("ILIST", "item selected : " + position + " : " + view);
							// Report "Selected" only once the selection has settled for delayMillis
							handler.removeMessages(SelectEvent);
							// Example: moving through rows 3, 4 and 5 within 500 ms cancels the
							// pending reports for 3 and 4, so only row 5 is reported, 500 ms after
							// the last move.
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = position;
							handler.sendMessageDelayed(msg, delayMillis);
							
							// Subclass hook, called at once for every selection, unlike the
							// delayed report.
							onListItemSelected(view, position);
						}
						
						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
							Log.d("ILIST", "item selected nothing ");
							onListNothingSelected();
						}
					});
					// The key listener runs before the ListView's own key handling; returning
					// false hands the key back so the list can move its selection.
					list.setOnKeyListener(new View.OnKeyListener() {

						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							// Every key is consumed unless a case below releases it.
							boolean consume = true;
							int pos = list.getSelectedItemPosition();
							switch(keyCode) {
							case KeyEvent.KEYCODE_VOLUME_UP:
							case KeyEvent.KEYCODE_VOLUME_DOWN:
							case KeyEvent.KEYCODE_PAGE_UP:
							case KeyEvent.KEYCODE_PAGE_DOWN:
							case KeyEvent.KEYCODE_VOLUME_MUTE:
								// Volume and paging keys are left to the system and the list.
								consume = false;
								break;
							case KeyEvent.KEYCODE_DPAD_UP:
								Log.d("ILIST", "item keydown, found up   ");
								// Up on the first row cannot move, so it is reported as "Keydown"
								// with the row and consumed; on other rows it is passed on and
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
								// Example: with 10 rows, position 9 is >= 9 and counts as the
								// bottom. With no rows the position is -1 and the count minus one
								// is also -1, so an empty list reports every down press as being
								// at the bottom.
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
								Log.d("ILIST", "file:: item keydown to fire click:  " + keyCode);
								// Sent on key down only; the key up is consumed too.
								if (event.getAction() == KeyEvent.ACTION_DOWN && event.isLongPress()) {
									// isLongPress becomes true on the repeated down events of a
									// held key, so a held key takes the long press path instead of
									// sending more clicks.
									list.onKeyLongPress(keyCode, event);
								} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
									MessageManager.sendMessage(view, objectId,"Keydown", keyCode, list.getSelectedItemPosition());
									MessageManager.sendMessage(view, objectId,
											"Click", list.getSelectedItemPosition());
								}
								break;
                            default:
							    // Any other key is reported once per press, on key down, and
							    // consumed.
							    if (event.getAction() == KeyEvent.ACTION_DOWN) {
								    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, pos);
                                }
								break;
							}
							return consume;
						}
					});
					// A touched or clicked row reports "Selected" at once, without the delay,
					// followed by "Click".
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Log.d("ILIST", "file:: setOnItemClickListener to fire click:  "
								+ position);
							// IList0.this.view is needed because the listener's own view parameter
							// hides the outer field.
							MessageManager.sendMessage(IList0.this.view,
									objectId, "Selected", position);
							MessageManager.sendMessage(IList0.this.view,
									objectId, "Click", position);
						}

					});
					// iview is set before initAdapter because initAdapter casts it to attach the
					// adapter.
					iview = list;
					initAdapter();
				}
			});
		}
	}

	/**
	 * Casts iview, so it only works after _create's runnable has built the list.
	 */
	public void setDividerHeight(int d) {
		ListView list = (ListView) this.iview;
		list.setDividerHeight(d);
	}

	/**
	 * Empty hook for subclasses; it runs on the UI thread with the selected row's view.
	 */
	public void onListItemSelected(View v, int pos) {
		
	}

	public void onListNothingSelected() {
		
	}

	/**
	 * Row left checked while the list has no focus, or -1 when there is none; setChecked and
	 * onFocusChanged write it and update resets it.
	 */
	int actived_pos = -1;
	/**
	 * When true, rows are never checked automatically and actived_pos is only kept as a record.
	 */
	boolean disableAutoChecked = false;
	/**
	 * Records pos so that the next gain of focus unchecks it, and checks it on the UI thread
	 * unless auto-check is turned off.
	 */
	public void setChecked(int pos) {
		actived_pos = pos;
		if (!disableAutoChecked) {
			final int position = pos;
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ListView list = (ListView) iview;
					list.setItemChecked(position, true);
				}
			});
		}			
	}

	SimpleAdapter2 listAdapter = null;
	/**
	 * Staging list filled by clear and the add methods; the screen does not see it until update.
	 */
	ArrayList<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	/**
	 * Rows currently given to the adapter, returned by getData and rebuilt by update.
	 */
	ArrayList<Map<String, Object>> nitems = new ArrayList<Map<String, Object>>();

	List<Map<String, Object>> getData() {
		return nitems;
	}

	/**
	 * Returns -1 until the first adapter exists, which happens inside _create's runnable.
	 */
	public int getSelectedItemPosition() {
		if (this.listAdapter == null) {
			return -1;
		}
		ListView list = (ListView) iview;
		return list.getSelectedItemPosition();
	}

	/**
	 * Replaces only the staging list, so the shown rows stay until the next update.
	 */
	public void clear() {
		items = new ArrayList<Map<String, Object>>();
	}

	/**
	 * The map keys match the from-array in initAdapter, which binds title and logo to the row
	 * views.
	 */
	public void addData(String title, String logobg_url, String logo_url) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("logo", logobg_url);
		items.add(item);
	}

	/**
	 * Expects an array of arrays, with the title at index 0, the logo at 1 and the ts value at 4.
	 * Example: [["A","a.png"]] adds a row titled A with logo a.png and an empty ts, since
	 * optString returns "" for a missing index. Invalid outer JSON is logged and adds nothing.
	 */
	public void addDataByJson(String jstr) {
		try {
			final JSONArray jarr = new JSONArray(jstr);
			// Rows are appended on the UI thread, and posts from one thread run in order, so an
			// update posted afterwards from the same thread sees them.
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					JSONArray jitem = null;
					for (int i = 0;i < jarr.length(); i++) {
						// Null entries are skipped; an entry that is not an array throws
						// JSONException and is dropped without a log.
						if(!jarr.isNull(i)) {
							try {
								jitem = jarr.getJSONArray(i);
								if (jitem != null) {
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("title", jitem.optString(0));
									item.put("logo", jitem.optString(1));
									item.put("ts", jitem.optString(4));
									items.add(item);
								}
							} catch (JSONException e) {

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
	 * Copies the staged rows into a fresh nitems list and builds a new adapter over it, so later
	 * add calls change nothing on screen until update runs again.
	 */
	public void update() {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				nitems = new ArrayList<Map<String, Object>>();

				for (int i = 0; i < items.size(); i++) {
					nitems.add(items.get(i));
				}
				initAdapter();
				listAdapter.notifyDataSetChanged();
			}
		});
		// Reset on the calling thread, possibly before the posted rebuild has run.
		this.actived_pos = -1;
	}

	/**
	 * Binds the "title" and "logo" keys to the itemtitle and itemlogobg views of the ilist0item
	 * row; subclasses override this to use other layouts.
	 */
	protected void initAdapter() {
		listAdapter = new SimpleAdapter2(view.activity, getData(),
				R.layout.ilist0item,
				new String[] { "title", "logo" },
				new int[] { R.id.itemtitle, R.id.itemlogobg });
		((ListView)iview).setAdapter(listAdapter);
	}

	/**
	 * -1 means there is no adapter yet, as opposed to 0 for an empty list.
	 */
	public int getItemCount() {
		return this.listAdapter == null ? -1 : listAdapter.getCount();
	}

	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
				} else {
					ListView listview = (ListView) iview;
					// A row on screen keeps its offset; off screen rows are placed 100 pixels
					// from the top.
					ViewGroup item = (ViewGroup) listview
							.getChildAt(pos - listview.getFirstVisiblePosition());
					// Example: with rows 5 onward on screen, pos 7 maps to child 2; a pos outside
					// the visible range gives null.
					Log.d("ILIST", "selectItem ViewGroup " + item);
					if (item != null) {
						listview.setSelectionFromTop(pos, item.getTop());
					} else {
						listview.setSelectionFromTop(pos, 100);
					}
				}
			}
		});
	}

	/**
	 * Makes the list focusable, gives it focus, records it as the activity's topView and selects
	 * pos; "Focus" and an immediate "Selected" are both sent from the UI thread.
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
