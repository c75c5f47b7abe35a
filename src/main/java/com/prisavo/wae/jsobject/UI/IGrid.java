/*
 * Wraps an Android GridView for page script, showing one cell per entry in items, each with an
 * image and lock, favourite and time-shift fields bound through SimpleAdapter2. _create builds the
 * grid on the UI thread and sets iview. clear, addData and addDataByJson queue list changes on the
 * UI thread, and update then refreshes the adapter. Key, focus, selection and click handling turn
 * user actions into events sent to the page with MessageManager. Edge key presses become Keydown
 * with the key code and position, and selection changes are debounced through a Handler before
 * Selected is sent.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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

/**
 * Grid Object，实现网格视图(目前只支持特定相关样式）
 * 包括台标，锁，收藏，时移状态；
 *
 */

public class IGrid extends IView {
	/**
	 * Message what-code that tags delayed selection reports on handler.
	 */
	public static int SelectEvent = 100;

	/**
	 * Debounce delay for Selected; zero or less sends each selection at once.
	 */
	public int delayMillis = 500;
	public boolean isFocused = false;
	Handler handler = null;

	@Override
	protected void init() {
		super.init();
	}
	
	
	public void setDelayMillis(int m) {
		delayMillis = m;
	}

	SimpleAdapter2 gridAdapter = null;
	/**
	 * Backing list shared with gridAdapter; this class changes it only inside runOnUiThread, so
	 * changes run on the UI thread in the order they were posted.
	 */
	List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();

	List<Map<String, Object>> getData() {
		return items;
	}

	/**
	 * 清空数据
	 */
	public void clear() {
		// Entries disappear from the grid only after update notifies the adapter.
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				items.clear();
			}
		});
	}

	/**
	 * 提供：台标 + 锁 + 收藏 + 时移
	 * 
	 * @param logo_url 台标
	 * @param lock_url 是否上锁
	 * @param fav_url 是否收藏
	 * @param ts_url 是否支持时移
	 */
	public void addData(String logo_url, String lock_url, String fav_url, String ts_url) {
		Log.d("IGrid", "addData: " + logo_url);
		final Map<String, Object> item = new HashMap<String, Object>();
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

	public void addDataByJson(final String jstr) {
		try {
			// Parsed on the caller's thread; a malformed string only prints a stack trace and
			// queues nothing.
			final JSONArray jarr = new JSONArray(jstr);

			view.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					for (int i = 0; i < jarr.length(); i++) {
						if (!jarr.isNull(i)) {
							try {
								// Each element must be an array of up to four strings, e.g.
								// ["a.png","","1"] gives image a.png, fav 1 and empty lock and ts.
								// Null elements are skipped, and elements that are not arrays
								// throw here and are skipped too.
								JSONArray jitem = jarr.getJSONArray(i);
								if (jitem != null) {
									Map<String, Object> item = new HashMap<String, Object>();
									item.put("image", jitem.optString(0));
									item.put("lock", jitem.optString(1));
									item.put("fav", jitem.optString(2));
									item.put("ts", jitem.optString(3));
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

	public void update() {
		Log.d("IListUtv", "data size: " + items.size());
		view.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gridAdapter.notifyDataSetChanged();
				iview.setFocusable(false);
			}
		});
	}
	
	public void setPerferWidth(int w) {
		if(null != gridAdapter) {
			// Has no effect before _create has built the adapter.
			gridAdapter.setPerferWidth(w);
		}
	}

	/**
	 * Counts up/down presses since the last selection change, focus gain or click. While it is
	 * above zero, further up/down presses are consumed, so the grid moves at most one row until
	 * onItemSelected resets it.
	 */
	int updown_keycount = 0;
	/**
	 * True only while the grid's onMeasure runs; the adapter reads it through isOnMeasure.
	 */
	boolean gridOnMeasure = false;

	/**
	 * Returns true when the key is consumed, which stops the grid's own handling; false lets
	 * GridView move the selection.
	 */
	private boolean on_grid_keydown(GridView igrid, int keyCode) {
		Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_ESCAPE:
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT: {
			int cols = igrid.getNumColumns();
			if (cols == 0) {
				return false;
			}
			// With 5 columns, position 10 is in column 0, so Keydown is reported and the grid does
			// not move; position 7 is in column 2 and falls through.
			int col_order = igrid.getSelectedItemPosition() % cols;
			if (col_order == 0) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_RIGHT: {
			int pos = igrid.getSelectedItemPosition();
			int total = igrid.getCount();
			// The last item reports Keydown, e.g. position 11 of 12 items.
			if (pos == total - 1) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				return true;
			}

			int cols = igrid.getNumColumns();
			int col_order = pos % cols;
			// In the last column a right press is swallowed without an event: with 5 columns,
			// position 9 stays put instead of wrapping to the next row.
			if (col_order == (cols - 1)) {
				return true;
			}

			break;
		}
		case KeyEvent.KEYCODE_DPAD_DOWN: {
			Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
			int pos = igrid.getSelectedItemPosition();
			int cols = igrid.getNumColumns();
			int total = igrid.getCount();
			// Rows count from 1: 12 items in 5 columns give tline 11/5+1 = 3, and position 10
			// gives cline 3, so a down press there reports Keydown.
			int tline = (total - 1) / cols + 1;
			int cline = pos / cols + 1;
			if (cline == tline) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				return true;
			}

			if ((updown_keycount++) > 0){
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_UP: {
			int pos = igrid.getSelectedItemPosition();
			int cols = igrid.getNumColumns();
			Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + pos + " : " + cols);
			// The first row holds the positions below cols, e.g. 0 to 4 with 5 columns.
			if (pos < cols) {
				MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
				return true;
			}

			if ((updown_keycount++) > 0){
				return true;
			}
			break;
		}
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER: {
			Log.d("IGRID", "setOnKeyListener onkey Click : " + igrid.getSelectedItemPosition());
			// Sends Keydown and then Click for the same position.
			MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
			MessageManager.sendMessage(view, objectId, "Click", igrid.getSelectedItemPosition());
			return true;
		}
		default:
			break;
		}
		Log.d("IGRID", "setOnKeyListener onkey down return false : " + keyCode);
		return false;
	}

	@Override
	public void _create() {
		if (iview == null) {
			if (handler == null) {
				// Delayed SelectEvent messages land here and are sent to the page as Selected with
				// the position stored in arg1.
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
						int longPressKeyCode = -1;
						@Override
						public boolean onKeyUp(int keyCode, KeyEvent event) {
							// The key up after a reported long press is consumed, so no normal
							// click follows the long press.
							if( longPressKeyCode == keyCode ) {
							  longPressKeyCode = -1;
								return true;
							} else {
								longPressKeyCode = -1;
								return super.onKeyUp(keyCode, event);
							}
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
							switch (keyCode) {
							case KeyEvent.KEYCODE_DPAD_CENTER:
							case KeyEvent.KEYCODE_ENTER: {
								Log.d("GridView", "get keydown " + keyCode);
								// Tracking is needed for onKeyLongPress to be called for these
								// keys. Repeats of a held key are consumed without a Click.
								event.startTracking();
								if (event.getRepeatCount() == 0) {
									on_grid_keydown(this, keyCode);
								}
								return true;
							}
							default:
								break;
							}
							return super.onKeyDown(keyCode, event);
						}
						
						@Override
						protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
							gridOnMeasure = true;
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
							gridOnMeasure = false;
						}
					};
				
					// Fixed at five columns with 25-pixel gaps, with the columns stretched to fill
					// the width.
					igrid.setNumColumns(5);
					igrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
					igrid.setHorizontalSpacing(25);
					igrid.setVerticalSpacing(25);
					igrid.setVerticalScrollBarEnabled(false);
					igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							isFocused = hasFocus;
							if (!isFocused) {
								MessageManager.sendMessage(view, objectId, "Blur");
							} else {
								// Regaining focus drops any pending report, re-reports the current
								// selection after delayMillis and lets up/down through again.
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
							if (event.getAction() != KeyEvent.ACTION_DOWN) {
								return false;
							}
							// Enter and center go to onKeyDown above so that long presses are tracked.
							if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
								return false;
							}
							// The OnKeyListener runs before the GridView's onKeyDown, so a true
							// result here blocks the grid's own move.
							return on_grid_keydown(igrid, keyCode);
						}
					});

					igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
							updown_keycount = 0;
							Log.d("IGRID", "IGRID item selected : " + position+" : " +id+" foucsed: "+isFocused);
							// Selection changes while unfocused are not reported; selectItem sends
							// its own SelectItem event instead.
							if (!isFocused) {
								return;
							}

							if (delayMillis <= 0) {
								MessageManager.sendMessage(view, objectId, "Selected", position);
								return;
							}

							// Removing the pending message first means only the last selection
							// within delayMillis is sent: with 500 ms and three moves 200 ms
							// apart, only the third is reported, 500 ms after it.
							handler.removeMessages(SelectEvent);
							Message msg = new Message();
							msg.what = SelectEvent;
							msg.arg1 = position;
							handler.sendMessageDelayed(msg, delayMillis);
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {

						}

					});

					igrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
							updown_keycount = 0;
							MessageManager.sendMessage(view, objectId, "Click", position);
						}
					});

					// These keys must match those addData and addDataByJson put in each item; each
					// maps to the view id at the same index in idLayout within R.layout.griditem.
					String[] myLayout = new String[] { "image", "lock", "fav", "ts" };
					int idLayout[] = new int[] { R.id.item_image, R.id.item_lock, R.id.item_fav, R.id.item_ts };
				    gridAdapter = new SimpleAdapter2(view.activity, getData(), R.layout.griditem, myLayout, idLayout){
						@Override
						public boolean isOnMeasure() {
							Log.d("IGRID", "gridOnMeasure for getView : " + gridOnMeasure);
							return gridOnMeasure;
						}
					};
					
					igrid.setAdapter(gridAdapter);
					iview = igrid;
				}
			});
		}
	}
	
	public int getItemCount() {
		// -1 means the grid has not been created yet.
		return gridAdapter == null ? -1 : gridAdapter.getCount();
	}
	
	public int getSelectedItemPosition() {
		// Returns -1 until _create has made the adapter.
		if(gridAdapter == null)
			return -1;
		GridView igrid = (GridView) iview;
		return igrid.getSelectedItemPosition();
	}
	
	public void selectItem(final int pos) {
		view.activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// If called before _create has finished its UI-thread work, this only logs a
				// warning and sends no event.
				if (iview == null) {
					Log.w("wae", "The View isn't exist,you can't show it!");
				}else{
					GridView igrid = (GridView) iview;
					igrid.setSelection(pos);
					MessageManager.sendMessage(view, objectId, "SelectItem", pos);
				}
			}
		});
	}
	
}
