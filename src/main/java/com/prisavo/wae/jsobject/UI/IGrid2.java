/*
 * Wraps a GridView inflated from R.layout.grid2view whose tiles show an image, a title and three
 * flag images, and reports key presses, clicks and selections to the program through
 * MessageManager. Rows collect in items on the caller's thread; update copies a snapshot into
 * export_items, the list handed to the adapter, and notifies the adapter on the UI thread. Every
 * key-down other than volume keys and arrow moves inside the grid is consumed, most of them
 * forwarded as Keydown with the repeat count, and page up and page down jump three rows. The
 * selector is drawn only while the grid has focus.
 */
package com.prisavo.wae.jsobject.UI;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

public class IGrid2 extends IView {

    /**
     * The what value for the handler's delayed Selected reports.
     */
    static public int SelectEvent = 100;
    public int delayMillis = 500;
    Handler handler = null;
    SimpleAdapter2 gridAdapter = null;
    /**
     * Staging list filled by addData and emptied by clear; the adapter does not see it until
     * update copies it.
     */
    ArrayList<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
    /**
     * The list getData passes to the adapter; it changes only inside update's UI-thread runnable.
     */
    List<Map<String,Object>> export_items = new ArrayList<Map<String,Object>>();
    GridView igrid = null;
    /**
     * Counts focus gains; only the first, while it is still 0, sends Selected.
     */
    int fix_first_select_count = 0;

    protected void init() {
        super.init();
    }

    public void setDelayMillis(int m) {
        delayMillis  = m;
    }

    List<Map<String,Object>> getData() {
        return export_items;
    }

    /**
     * Empties only the staging list; the grid keeps its rows until the next update.
     */
    public void clear() {
        items.clear();
    }

    public void addData(String logo_url, String title, String flag_url, String fav_url, String l_url) {
        Map<String,Object> item = new HashMap<String, Object>();
        item.put("image", logo_url);
        item.put("title", title);
        item.put("flag", flag_url);
        item.put("favflag", fav_url);
        item.put("lockflag", l_url);
        items.add(item);
    }

    public void update() {

        Log.d("IGRID", "data size: " + items.size());
        // The copy is taken on the calling thread, so addData or clear calls made before the
        // runnable runs do not change what it publishes.
        final ArrayList<Map<String,Object>> snapshot = new ArrayList<Map<String,Object>>(items);
        view.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                export_items.clear();
                for (int i = 0 ; i < snapshot.size(); i++) {
                    export_items.add(snapshot.get(i));
                }
                gridAdapter.notifyDataSetChanged();
                // Making a focused view non-focusable drops its focus, so this is skipped while
                // the grid has focus.
                if (!iview.hasFocus()) {
                    iview.setFocusable(false);
                }
            }
        });
    }

    public void setPerferWidth(int w) {
        if (gridAdapter != null) {
            gridAdapter.setPerferWidth(w);
        }
    }

    /**
     * Returns false to let the GridView move the selection and true to consume the key; edge
     * presses are reported as Keydown with key code, position and repeatcount.
     */
    private boolean on_grid_keydown(final GridView igrid, int keyCode, final int repeatcount) {
        Log.d("IGRID", "on_grid_keydown  down: " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // 首先确认当前选中的值的位置
                int pos = igrid.getSelectedItemPosition();
                int cols = igrid.getNumColumns();
                Log.d("IGRID","onkey KEYCODE_DPAD_UP : " + pos + " : " + cols);
                if (pos < cols) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int pos3 = igrid.getSelectedItemPosition();
                int total = igrid.getCount();
                if (pos3 == total - 1) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                int cols3 = igrid.getNumColumns();
                int col_order3 = pos3 % cols3;
                // The end of any row also reports Keydown, e.g. position 7 with 4 columns.
                if (col_order3 == cols3 - 1) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                int cols2 = igrid.getNumColumns();
                if (cols2 == 0) return false;
                int col_order2 = igrid.getSelectedItemPosition() % cols2;
                Log.d("IGRID", "setOnKeyListener onkey down KEYCODE_DPAD_LEFT on col : " + col_order2 + " : " + repeatcount);
                if (col_order2 == 0) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                return false;
            case KeyEvent.KEYCODE_PAGE_UP:
                Log.d("IGRID", "onkey KEYCODE_PAGE_UP down: " + keyCode);
                int pos5 = igrid.getSelectedItemPosition();
                int cols5 = igrid.getNumColumns();
                igrid.getCount();
                // Goes up three rows, then back down a row at a time until on the grid: with 4
                // columns, 5 becomes -7, then -3, then 1. From 2 it returns to 2, so Keydown is
                // sent instead of a move.
                int npos5 = pos5 - cols5 * 3;
                while (npos5 < 0) {
                    npos5 += cols5;
                }
                if (npos5 == pos5) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                igrid.setSelection(npos5);
                return true;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                Log.d("IGRID", "onkey KEYCODE_PAGE_DOWN down: " + keyCode);
                int pos6 = igrid.getSelectedItemPosition();
                int cols6 = igrid.getNumColumns();
                int total6 = igrid.getCount();
                // Goes down three rows and back up while past the end: with 4 columns and 10
                // items, 5 becomes 17, 13, then 9, which is selected; from 9 it comes back to 9
                // and Keydown is sent.
                int npos6 = pos6 + cols6 * 3;
                while (npos6 >= total6) {
                    npos6 -= cols6;
                }
                Log.d("IGRID", "onkey KEYCODE_PAGE_DOWN from : " + pos6 + " to  " + npos6 + " total " + total6);
                if (npos6 == pos6) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                igrid.setSelection(npos6);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                Log.d("IGRID", "onkey KEYCODE_DPAD_DOWN down: " + keyCode);
                int pos4 = igrid.getSelectedItemPosition();
                int cols4 = igrid.getNumColumns();
                int total4 = igrid.getCount();
                // Rows count from 1: 10 items in 4 columns give tline 3, and positions 8 and 9 lie
                // on it.
                int tline = (total4 - 1) / cols4 + 1;
                int cline = pos4 / cols4 + 1;
                if (cline == tline) {
                    MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                    return true;
                }
                return false;
            // Volume keys are returned unhandled so the default volume handling can run.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return false;
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_ESCAPE:
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                Log.d("IGRID", "setOnKeyListener onkey Click : " + igrid.getSelectedItemPosition());
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                MessageManager.sendMessage(view, objectId, "Click", igrid.getSelectedItemPosition());
                return true;
            default:
                Log.d("IGRID", "setOnKeyListener onkey down : " + keyCode + " : " + repeatcount);

                // Any other key is forwarded and consumed, so the grid's own handling never sees
                // it.
                MessageManager.sendMessage(view, objectId, "Keydown", keyCode, igrid.getSelectedItemPosition(), repeatcount);
                return true;
        }
    }


    /**
     * Runs only while iview is null. The Handler is bound to the calling thread's Looper, and the
     * grid is inflated and wired in a runnable on the UI thread.
     */
    public void _create() {
        if (iview == null) {
            if (handler == null) {
                handler = new Handler() {
                    public void handleMessage(Message msg) {   // handle message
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
                    LayoutInflater flater = LayoutInflater.from(view.activity);
                    igrid = (GridView)flater.inflate(R.layout.grid2view,null);
                    igrid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                       @Override
                                                       public void onFocusChange(View v, boolean focused) {
                                                           Log.d("IGRID", "IGRID item onFocusChange : " + focused + " : " + view);
                                                           enableSelector(focused);
                                                           if (focused) {
                                                                // Only the first focus gain reports Selected, and
                                                                // always with position 0 rather than the grid's
                                                                // current selection.
                                                                if (fix_first_select_count++ == 0) {
                                                                    MessageManager.sendMessage(view, objectId, "Selected", 0);
                                                                }
                                                           }
                                                       }
                                                   });
                    igrid.setOnKeyListener(new GridView.OnKeyListener() {
                                               @Override
                                               public boolean onKey(View v, int keyCode, KeyEvent event) {
                                                   boolean handled = false;
                                                   // Key-ups are logged and left to the grid; key-downs
                                                   // carry the repeat count, so a held key keeps
                                                   // reporting.
                                                   if (event.getAction() != KeyEvent.ACTION_DOWN) {
                                                       Log.d("IGRID", "IGRID on key meet keyup : ");
                                                   } else {
                                                       handled = on_grid_keydown(igrid, keyCode, event.getRepeatCount());
                                                   }
                                                   return handled;
                                               }
                                           }
                    );
                    igrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Always debounced, even when delayMillis is zero and whether or not
                            // the grid has focus; each selection cancels the pending report.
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
                            MessageManager.sendMessage(view, objectId, "Click", position);
                        }
                    });
                    // The grid starts out unable to take focus.
                    igrid.setFocusable(false);
                    // Each of the five keys fills the view id at the same index in each
                    // R.layout.grid2item tile.
                    gridAdapter = new SimpleAdapter2(view.activity, getData(),
                            R.layout.grid2item,
                            new String[]{"image", "title", "flag", "favflag", "lockflag"},
                            new int[]{R.id.grid2_image,
                                    R.id.grid2_title,
                                    R.id.grid2_flag,
                                    R.id.grid2_flag2,
                                    R.id.grid2_flag3
                            }
                    );
                    igrid.setAdapter(gridAdapter);
                    iview = igrid;
                    // ColorDrawable(0) is fully transparent, which hides the selector until focus
                    // arrives.
                    igrid.setSelector(new ColorDrawable(0));
                }
            });
        }
    }

    /**
     * Switches between the grid2selbg drawable and a transparent one. It uses igrid, which only
     * _create's runnable sets.
     */
    public void enableSelector(boolean enabled) {
        if (view != null && view.activity != null) {
            if (enabled) {
                Drawable d = view.activity.getResources().getDrawable(R.drawable.grid2selbg);
                igrid.setSelector(d);
            } else {
                igrid.setSelector(new ColorDrawable(0));
            }
        }
    }

    /**
     * -1 until the adapter is built; otherwise the adapter's count.
     */
    public int getItemCount() {
        if (gridAdapter == null) {
            return -1;
        } else {
            return gridAdapter.getCount();
        }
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
