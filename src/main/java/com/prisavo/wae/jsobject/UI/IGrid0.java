/*
 * Wraps an Android GridView of image tiles and reports selections, clicks, focus loss and edge key
 * presses to the rest of the program through MessageManager, tagged with objectId. Callers queue
 * rows with addData, which is posted to the UI thread in order with clear, and then call update so
 * the adapter redraws. _create builds the grid, its listeners and the SimpleAdapter2 in a runnable
 * on the UI thread; until that runnable has run, gridAdapter is null and getItemCount and
 * getSelectedItemPosition return -1. Selection reports are debounced through a Handler, and
 * updown_keycount lets only one vertical move through per selection change.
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

public class IGrid0 extends IView {

    /**
     * The what value of the handler's delayed Selected messages; removeMessages with it cancels a
     * pending report, so only the newest one survives the delay.
     */
    static public int SelectEvent = 100;
    /**
     * Debounce delay for Selected reports, in milliseconds. Zero or less makes onItemSelected
     * report at once, but the report on gaining focus still goes through the handler with this
     * delay.
     */
    public int delayMillis = 500;
    /**
     * Mirrors the grid's focus and is written by the focus listener; selection changes are
     * reported only while it is true.
     */
    public boolean isFocused = false;
    Handler handler = null;
    SimpleAdapter2 gridAdapter = null;
    /**
     * Row maps keyed image, lock, fav and ts, the same keys the adapter is built with; getData
     * hands this list to the adapter, and add and clear change it only on the UI thread.
     */
    List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
    /**
     * Counts up and down presses that are not at an edge since the last selection change, focus
     * gain or item click. The first press returns false so the grid moves; later ones are consumed
     * until onItemSelected resets it to 0.
     */
    int updown_keycount = 0;
    /**
     * True only while the grid's onMeasure runs; the adapter reads it through isOnMeasure.
     */
    boolean gridOnMeasure = false;

    protected void init() {
        super.init();
    }

    public void setDelayMillis(int m) {
        delayMillis = m;
    }

    List<Map<String,Object>> getData() {
        return items;
    }

    public void clear() {
        // This clears the list on the UI thread, in order with posted adds, without notifying the
        // adapter. The grid keeps stale rows until update() runs.
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
            }
        });
    }

    /**
     * The row is built on the calling thread and appended on the UI thread; the adapter is not
     * notified here, so update() has to follow.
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

    /**
     * When called off the UI thread, the logged size can lag behind adds and clears still waiting
     * to run. Each update also leaves the grid unable to take focus.
     */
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
        if (gridAdapter != null) {
            gridAdapter.setPerferWidth(w);
        }
    }

    /**
     * Returns false to let the GridView handle the key and true to consume it. Left, top and
     * bottom edges, back, escape, enter and center send Keydown with the key code and selected
     * position; right sends it only on the last item.
     */
    private boolean on_grid_keydown(final GridView igrid, int keyCode) {
        Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // 首先确认当前选中的值的位置
                int pos = igrid.getSelectedItemPosition();
                int cols = igrid.getNumColumns();
                Log.d("IGRID", "onkey KEYCODE_DPAD_UP : " + pos + " : " + cols);
                // Positions below the column count are the top row, e.g. 0 to 3 with 4 columns.
                if (pos < cols) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                    return true;
                }
                // Not at the top: the first press passes to the grid and further ones are
                // swallowed until the selection changes.
                if (updown_keycount++ > 0) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int pos4 = igrid.getSelectedItemPosition();
                int total = igrid.getCount();
                if (pos4 == total - 1) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                    return true;
                }
                int cols4 = igrid.getNumColumns();
                // With 4 columns position 7 gives 3, the last column; that press is consumed and
                // nothing is sent.
                int col_order4 = pos4 % cols4;
                if (col_order4 == cols4 - 1) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                int cols2 = igrid.getNumColumns();
                // With no column count yet the key is left to the grid, which also avoids a modulo
                // by zero.
                if (cols2 == 0) return false;
                int col_order2 = igrid.getSelectedItemPosition() % cols2;
                if (col_order2 == 0) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
                int pos3 = igrid.getSelectedItemPosition();
                int cols3 = igrid.getNumColumns();
                int total3 = igrid.getCount();
                // Rows count from 1: with 10 items and 4 columns tline = 9/4+1 = 3, and position 8
                // gives cline = 8/4+1 = 3, the last row, so Keydown is sent; position 5 gives row
                // 2 and the grid moves down.
                int tline = (total3 - 1) / cols3 + 1;
                int cline = pos3 / cols3 + 1;
                if (cline == tline) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                    return true;
                }
                if (updown_keycount++ > 0) {
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                return true;
            // Enter and center send Keydown and then Click for the same position.
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.d("IGRID", "setOnKeyListener onkey Click : " + igrid.getSelectedItemPosition());
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition());
                MessageManager.sendMessage(view, objectId, "Click", igrid.getSelectedItemPosition());
                return true;
            default:
                break;
        }

        Log.d("IGRID", "setOnKeyListener onkey down return false : " + keyCode);

        return false;
    }


    /**
     * Runs only while iview is null. The Handler is created on the calling thread and bound to its
     * Looper, which must exist; the grid is built later in a runnable on the UI thread.
     */
    public void _create() {

        if (iview == null) {
            if (handler == null) {
                handler = new Handler() {
                    public void handleMessage(Message msg) {   // handle message
                        // arg1 holds the position captured when the report was scheduled; reports
                        // cancelled by a newer selection never reach here.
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
                    // Key code of the last reported long press, -1 when none is pending.
                    int longPressKeyCode = -1;
                    public boolean onKeyUp(int keyCode, KeyEvent event) {
                        // The release after a reported long press is consumed. Any other key-up
                        // clears the flag and falls through.
                        if (longPressKeyCode == keyCode) {
                            longPressKeyCode = -1;
                            return true;
                        }
                        else {
                            longPressKeyCode = -1;
                            return super.onKeyUp(keyCode, event);
                        }
                    }
                    // Reports KeyLongPress with the selected position and records the key so its
                    // release is swallowed in onKeyUp.
                    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
                        android.util.Log.d("GridView", "get keydown long press " + keyCode);
                        longPressKeyCode = keyCode;
                        MessageManager.sendMessage(view, objectId, "KeyLongPress", keyCode, this.getSelectedItemPosition());
                        return true;
                    }
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                            case KeyEvent.KEYCODE_DPAD_CENTER:

                                android.util.Log.d("GridView", "get keydown " + keyCode);
                                // startTracking() is required for onKeyLongPress to be called for
                                // these keys. Repeats of a held key are consumed without a Click.
                                event.startTracking();
                                if (event.getRepeatCount() == 0) {
                                    on_grid_keydown(this, keyCode);
                                }
                                return true;
                        }
                        return super.onKeyDown(keyCode, event);
                    }
                    @Override
                    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                        // Set around super.onMeasure so that adapter work done during measuring
                        // sees true.
                        gridOnMeasure = true;
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        gridOnMeasure = false;
                    }
                };
                // Columns are 120 px with AUTO_FIT, so the column count follows the grid's width
                // and getNumColumns can change; STRETCH_SPACING puts leftover width between
                // columns.
                igrid.setColumnWidth(120);
                igrid.setNumColumns(GridView.AUTO_FIT);
                igrid.setStretchMode(GridView.STRETCH_SPACING);
                igrid.setHorizontalSpacing(10);
                igrid.setVerticalSpacing(10);
                igrid.setVerticalScrollBarEnabled(false);
                igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean focused) {
                        isFocused = focused;
                        if (!isFocused) {
                            MessageManager.sendMessage(view, objectId, "Blur");
                        } else {
                            // Gaining focus cancels any pending report, schedules one for the
                            // current position after delayMillis, and re-arms the vertical-move
                            // guard.
                            handler.removeMessages(SelectEvent);
                            Message msg = new Message();
                            msg.what = SelectEvent;
                            msg.arg1 = igrid.getSelectedItemPosition();
                            handler.sendMessageDelayed(msg, delayMillis);
                            updown_keycount = 0;
                        }
                    }
                });
                igrid.setOnKeyListener(new GridView.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only ACTION_DOWN is routed. Key-up passes to the GridView, which makes
                        // onKeyUp above the one place that handles it. Enter and center go to
                        // onKeyDown above so that long presses are tracked.
                        if (event.getAction() != KeyEvent.ACTION_DOWN) {
                            return false;
                        }
                        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                            return false;
                        }
                        return on_grid_keydown(igrid, keyCode);
                    }
                });
                igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        updown_keycount = 0;
                        Log.d("IGRID", "IGRID item selected : " + position + " : " + id + " foucsed: " + isFocused);
                        // Selections made while the grid lacks focus are not reported as Selected.
                        if (isFocused) {
                            if (delayMillis <= 0) {
                                MessageManager.sendMessage(view, objectId, "Selected", position);
                            } else {
                                // Each selection replaces the pending one, so moving quickly
                                // across tiles reports only the tile where the cursor stays for
                                // delayMillis.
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
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // An item click reports Click straight away and resets the vertical-move
                        // guard.
                        updown_keycount = 0;
                        MessageManager.sendMessage(view, objectId, "Click", position);
                    }
                });
                // The four keys fill the four view ids at the same index in each R.layout.griditem
                // tile.
                gridAdapter = new SimpleAdapter2(view.activity, getData(),
                        R.layout.griditem,
                        new String[]{"image", "lock", "fav", "ts"},
                        new int[]{R.id.item_image,
                                R.id.item_lock,
                                R.id.item_fav,
                                R.id.item_ts
                        }
                ) {
                    // Exposes gridOnMeasure to the adapter.
                    @Override
                    public boolean isOnMeasure() {
                        Log.d("IGRID", "gridOnMeasure for getView : " + gridOnMeasure);
                        return gridOnMeasure;
                    }
                };
                igrid.setAdapter(gridAdapter);
                // Assigned after the adapter is attached.
                iview = igrid;
            }
        });
        }
    }

    /**
     * -1 means the adapter has not been built yet; otherwise the adapter's count.
     */
    public int getItemCount() {
        if (gridAdapter == null) {
            return -1;
        } else {
            return gridAdapter.getCount();
        }
    }

    /**
     * -1 until _create's runnable has set the adapter; otherwise the grid's selected position,
     * which is itself -1 when nothing is selected.
     */
    public int getSelectedItemPosition() {
        if (gridAdapter == null) {
            return -1;
        }
        final GridView igrid = (GridView)iview;
        return igrid.getSelectedItemPosition();
    }

    /**
     * Posts the move to the UI thread and then reports SelectItem with pos; before the grid exists
     * it only logs a warning.
     */
    public void selectItem(final int pos) {
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (iview == null) {
                    android.util.Log.w("wae", "The View isn't exist,you can't show it!");
                } else {
                    GridView igrid = (GridView)iview;
                    igrid.setSelection(pos);
                    MessageManager.sendMessage(view, objectId, "SelectItem", pos);
                }
            }
        });
    }
}
