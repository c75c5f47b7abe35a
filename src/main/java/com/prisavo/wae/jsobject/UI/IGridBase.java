/*
 * Wraps an Android GridView as a script-driven grid whose items are maps of title, image, lock,
 * fav and ts strings, filled by addData or addDataByJson and shown once update() notifies the
 * adapter. _create builds the grid on the UI thread, so iview and gridAdapter stay null until that
 * runnable runs. Key, focus, selection, click and scroll events become MessageManager messages
 * such as "Keydown", "Click", "Selected", "Focus" and "Blur". Selection reports made while focused
 * go through a Handler and are delayed by delayMillis, so only the last one of a quick series is
 * sent.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.talmefen.ott.v2017.R;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.SimpleAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class IGridBase extends IView {
	@Override
	protected void init() {
		super.init();
	}
	/**
	 * Message code used with the handler to deliver a delayed "Selected" event.
	 */
	public static int SelectEvent = 100;
	/**
	 * Read only when _create's runnable builds the grid, so changing it later does not change the
	 * column count; subclasses set it in init.
	 */
	int numColumn = 5;
	/**
	 * Delay for "Selected" reports; in onItemSelected a value of 0 or less sends immediately, but
	 * the focus-gain path always posts through the handler.
	 */
	public int delayMillis = 500;
	public boolean isFocused = false;
	Handler handler = null;
	public void setDelayMillis(int m){
		delayMillis = m;
	}
	/*list stuff */
	SimpleAdapter2 gridAdapter = null;
	/**
	 * Backing list handed to the adapter; the methods here change it only inside UI-thread
	 * runnables.
	 */
	List<Map<String, Object>> items = new  ArrayList<Map<String, Object>>();
	List<Map<String, Object>> getData() {
		return items;
	}
	/**
	 * Does not notify the adapter, so update() must follow for the grid to redraw.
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
	 * The map is built on the caller's thread and appended on the UI thread; its keys must match
	 * the from-array in getAdapter.
	 */
	public void addData(final String title, final String logo_url, final String lock_url, final String fav_url, final String ts_url) {
		final Map<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("image", logo_url);
		item.put("lock", lock_url);
		item.put("fav", fav_url);
		item.put("ts", ts_url);
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.add(item);
			}
		});
	}
	/**
	 * Expects an array of arrays, e.g. [["A","a.png"]] gives title "A", image "a.png" and "" for
	 * lock, fav and ts, since optString returns "" for missing indexes. Null entries are skipped,
	 * a non-array entry is logged and the rest still load, and an unparsable string adds nothing.
	 */
	public void addDataByJson(String jstr) {
		try {
			final JSONArray jarr = new JSONArray(jstr);
			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					/* Value by order is Title, Image Url, Lock Url, Favorite Url and TS Url if have */
					for(int i = 0; i < jarr.length(); i++) {
						if (jarr.isNull(i)) {
							continue;
						}
						try {
							JSONArray jitem = jarr.getJSONArray(i);
							if (jitem != null) {
								Map<String, Object> item = new HashMap<String, Object>();
								item.put("title", jitem.optString(0));
								item.put("image", jitem.optString(1));
								item.put("lock", jitem.optString(2));
								item.put("fav", jitem.optString(3));
								item.put("ts", jitem.optString(4));
								items.add(item);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The size is logged on the caller's thread, before the runnables already posted by addData
	 * may have run.
	 */
	public void update() {
		Log.d("IGridBase","data size: "+ items.size());
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// If the grid had focus it is made focusable again, refocused, recorded as the
				// activity's topView and a "Focus" event is sent; otherwise it becomes
				// unfocusable.
				boolean hasfocus = hasFocus();
				gridAdapter.notifyDataSetChanged();
				if (hasfocus) {
					iview.setFocusable(true);
					iview.setFocusableInTouchMode(true);
					
					iview.requestFocus();
					view.activity.topView = iview;
					MessageManager.sendMessage(view, objectId, "Focus");
				}else {
					iview.setFocusable(false);
				}
			}
		});
	}
	public void setPerferWidth(int w) {
		if (gridAdapter != null)
			gridAdapter.setPerferWidth(w);
	}

	int updown_keycount = 0;
	/**
	 * Returns true to consume the key; at an edge it sends "Keydown" with the selected position so
	 * the script can move focus out of the grid.
	 */
	private boolean on_grid_keydown(GridView igrid, int keyCode)
	{
		boolean ret = false;
		Log.d("IGRID","on_grid_keydown  down: "+keyCode);
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_LEFT:
		{
			/* 抛出 */
			int cols = igrid.getNumColumns();
			if (cols == 0) {
				//Somehow not got onMeasured. as a protect it.
				return false;
			}
			// Example: with 5 columns position 10 gives 0, the first column, so the key is
			// reported; position 11 gives 1 and the grid moves left itself.
			int col_order = (igrid.getSelectedItemPosition() % cols);
			if (col_order  == 0  )
			{
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				ret = true;

			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		{
			/* 抛出 */
			int pos = igrid.getSelectedItemPosition();
			int total = igrid.getCount();
			// The last item reports the key; otherwise the last column of a row (e.g. 5 columns,
			// position 9 gives 4) consumes it silently so focus cannot leave sideways.
			if (pos == total - 1) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				ret = true;
			}else {
				int col = igrid.getNumColumns();
				int cola_order = (pos % col);
				if (cola_order  == col - 1 )
				{
					ret = true;
				}
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_UP:
			Log.d("IGRID","onkey KEYCODE_DPAD_UP : "+igrid.getSelectedItemPosition()+" : "+igrid.getNumColumns());
			{
				/* is in first line ,then throw */
				int pos = igrid.getSelectedItemPosition();
				int cols = igrid.getNumColumns();
				if (pos < cols)
				{
					MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
					ret = true;
				}else {
					// Below the first row only the first press since the last reset reaches the
					// grid; further presses are consumed until selection, focus or a click resets
					// the counter.
					if (updown_keycount++ > 0)
						ret = true;
					else {
						ret = false;
					}
				}

			}
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			Log.d("IGRID","onkey KEYCODE_DPAD_DOWN down: "+keyCode);
			{
				/* is in last line ,then throw */
				int pos = igrid.getSelectedItemPosition();
				int cols = igrid.getNumColumns();
				int total = igrid.getCount();
				// Example: 12 items in 5 columns give (11)/5+1 = 3 rows; position 10 gives 10/5+1
				// = 3, the last row, so the key is reported.
				int tline = (total - 1)/ cols +1;
				int cline = pos / cols + 1;
				if (cline == tline)
				{
					MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
					ret = true;
				} else {
					if (updown_keycount++>0)
						ret = true;
					else 
						ret = false;
				}
			}

			break;
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
			ret = true;
			break;
		// Enter and center send "Keydown" and then "Click", both with the selected position.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:	
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
			MessageManager.sendMessage(view, objectId, "Click", igrid.getSelectedItemPosition());
			ret = true;
			break;
		default:
			break;
		}
		if (!ret)
			Log.d("IGRID","setOnKeyListener onkey down return false : "+keyCode);
		return ret;
	}

	@Override
	public void _create() {
		// Runs only once per view; the no-argument Handler binds to the calling thread's Looper
		// and turns SelectEvent messages into "Selected" events.
		if (iview == null) {
			if (handler == null) {
				handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if (msg.what == SelectEvent) {
							int pos = msg.arg1;
							MessageManager.sendMessage(view, objectId, "Selected", pos);
						}
						super.handleMessage(msg);
					}
				};
			}
			view.activity.runOnUiThread(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					final GridView igrid = new GridView(view.activity) {
						// Key code of the last reported long press, or -1.
						int longPressKeyCode = -1;
						@Override
						public boolean onKeyUp(int keyCode, KeyEvent event) {
							boolean ret = false;
							// After a reported long press the key-up is consumed so no click
							// follows. The code is reset on every key-up.
							if (longPressKeyCode == keyCode) {
								longPressKeyCode = -1;
								ret = true;
							}else {
								longPressKeyCode = -1;
								ret = super.onKeyUp(keyCode, event);
							}
							return ret;
						}
						@Override
						public boolean onKeyLongPress(int keyCode, KeyEvent event) {
							Log.d("GridView", "get keydown long press " + keyCode);
							longPressKeyCode = keyCode;
							MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, getSelectedItemPosition());
							return true;
						}
						@Override
						public boolean onKeyDown(int keyCode, KeyEvent event) {
							switch(keyCode)
							{
							case KeyEvent.KEYCODE_ENTER:
							case KeyEvent.KEYCODE_DPAD_CENTER:
								Log.d("GridView", "get keydown " + keyCode);
								// startTracking is required for onKeyLongPress to fire for ENTER
								// and CENTER. Repeats of a held key are consumed without a Click.
								event.startTracking();
								if (event.getRepeatCount() == 0) {
									on_grid_keydown(this, keyCode);
								}
								return true;
							}
							return super.onKeyDown(keyCode, event);
						}
						@Override
						protected void onMeasure(int widthMeasureSpec,
								int heightMeasureSpec) {
							// Set around super.onMeasure so the adapter's isOnMeasure reports true
							// for getView calls made while measuring.
							gridOnMeasure = true;
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
							gridOnMeasure = false;
						}

					};

					igrid.setNumColumns(numColumn);
					igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					igrid.setHorizontalSpacing(25);
					igrid.setVerticalSpacing(25);
					igrid.setVerticalScrollBarEnabled(false);
					igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Losing focus sends "Blur"; gaining it replaces any pending
							// SelectEvent with a delayed one for the current position and resets
							// the up/down counter.
							isFocused = hasFocus;
							if (!isFocused)
							{
								MessageManager.sendMessage(view, objectId, "Blur");
							}else {
								handler.removeMessages(SelectEvent);
								Message msg = new Message();
								msg.what = SelectEvent;
								msg.arg1 = igrid.getSelectedItemPosition();
								handler.sendMessageDelayed(msg, delayMillis);
								updown_keycount = 0;
							}
						}
					});
					igrid.setOnKeyListener(new View.OnKeyListener() {
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {

							// Only ACTION_DOWN goes to on_grid_keydown. Other actions fall through
							// to the grid. Enter and center go to onKeyDown above so that long
							// presses are tracked.
							if (event.getAction() != KeyEvent.ACTION_DOWN)
								return false;
							if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
								return false;
							return on_grid_keydown(igrid,keyCode);
						}
					});
					igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,View v, int position, long id) {
							updown_keycount = 0;
							Log.d("IGRID","IGRID item selected : "+ position+" : " + id + " foucsed: "+ isFocused);
							// Unfocused selection changes are not reported.
							if (isFocused) {
								if (delayMillis <= 0)
									MessageManager.sendMessage(view, objectId, "Selected", position);
								else {
									handler.removeMessages(SelectEvent);
									Message msg = new Message();
									msg.what = SelectEvent;
									msg.arg1 = position;
									handler.sendMessageDelayed(msg, delayMillis);
								}
							}
						}
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
					});
					igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int position, long id) {
							updown_keycount = 0;
							MessageManager.sendMessage(view  ,objectId, "Click", position);
						}
					});
					igrid.setOnScrollListener(new AbsListView.OnScrollListener() {
						// Index of the first visible item after the last scroll, or -1 before any
						// scroll.
						int cidx = -1;
						@Override
						public void onScrollStateChanged(AbsListView view,
								int scrollState) {
							// When scrolling stops, the first visible item is selected, reported
							// as "Selected" without delay, and the grid takes focus.
							if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && cidx != -1) {
								igrid.setSelection(cidx);
								MessageManager.sendMessage(IGridBase.this.view  ,objectId, "Selected", cidx);
								igrid.requestFocus();
							}
						}
						@Override
						public void onScroll(AbsListView view,
								int firstVisibleItem, int visibleItemCount,
								int totalItemCount) {
							cidx = firstVisibleItem;
						}
					});
					// Built through the overridable getAdapter so subclasses can change the item
					// layout and bound fields.
					gridAdapter = getAdapter();
					igrid.setAdapter(gridAdapter);

					iview = igrid;
				}
			});
		}
	}
	public void setSpacing(int d) {
		GridView igrid = (GridView)iview;
		igrid.setHorizontalSpacing(d);
		igrid.setVerticalSpacing(d);
	}
	public SimpleAdapter2 getAdapter() {

		// Each key in the from-array is bound to the view id at the same index; isOnMeasure
		// exposes gridOnMeasure to the adapter.
		SimpleAdapter2 adapter = new SimpleAdapter2(view.activity, getData(),R.layout.griditembase, new String[] {"title","image","lock","fav", "ts" }, new int[] {R.id.item_title,R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_ts }) {
			@Override
			public boolean isOnMeasure() {
				Log.d("IGRID","gridOnMeasure for getView : "+ gridOnMeasure);
				return gridOnMeasure;
			}
		};
		return adapter;
	}
	
	boolean gridOnMeasure = false;
	public int getItemCount() {
		// -1 until _create's runnable has created the adapter.
		return gridAdapter == null ? -1 : gridAdapter.getCount();
	}
	/**
	 * Casts iview, so it relies on _create having built the grid.
	 */
	public int getSelectedItemPosition() {
		if (gridAdapter == null)
			return -1;
		GridView igrid = (GridView)iview;
		return igrid.getSelectedItemPosition();
	}
	public void setVerticalScrollBarEnabled(boolean f) {
		iview.setVerticalScrollBarEnabled(f);
	}
	/**
	 * Selects on the UI thread and sends "Selected" at once, bypassing the delay.
	 */
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (iview == null) {
					Log.w("wae","The View isn't exist,you can't show it!");
				}else {
					GridView igrid = (GridView)iview;
					igrid.setSelection(pos);
					MessageManager.sendMessage(view  ,objectId, "Selected", pos);
				}
			}
		});
	}
}
