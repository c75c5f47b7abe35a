/*
 * Builds an overlay window of images from a JSON list and runs enter, focus and exit animations on
 * it. getJSON parses each entry into a JSViewInfo keyed by id and records the ids, in order, in
 * arraykey. It then posts ON_FINISH to handler, whose handling calls ShowView. ShowView creates an
 * invisible ImageView per entry, adds the focus box, and adds the layout to the WindowManager.
 * Focuse and move load asset images into the views. getOutKey must set the exit direction,
 * background key and screen mode before exit builds a background image and slides it out. hide
 * then removes the window. mHashMap and mViewMap share keys, and the JSON must include a "bg"
 * entry.
 */
package com.prisavo.wae.Animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.wae.WaeApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindowView {
    // 定义变量
    public static final String TAG = "WindowView";
    /**
     * Key into mViewMap of the view that currently holds focus.
     */
    public String mFocus;//有焦点的View
    public String mScreen;
    /**
     * Key into WaeApplication.localDrawableMap for the background image path.
     */
    public String mBgKey;//背景图片
    /**
     * One of left, right, left-left, right-right, top or top-top chooses the background size and
     * offset in ReSetParams; any other value keeps MATCH_PARENT with zero margins.
     */
    public String mChangeScr;//前后台左右滑动动画
    public FocusBoxView fox; //焦点框
    /**
     * 定义LayoutParams对象
     */
    private WindowManager.LayoutParams wmParams;
    /**
     * 全屏布局
     */
    private RelativeLayout layout;
    /**
     * 用于控制窗口
     */
    private WindowManager wm;
    /**
     * Id to parsed layout data; the matching ImageViews go into mViewMap under the same id.
     */
    private HashMap<String, JSViewInfo> mHashMap;
    private HashMap<String, ImageView> mViewMap;
    public uiAnimation mUiAnimation;
    public Context mContext;
    /**
     * Message codes that getJSON posts to handler.
     */
    public final int ON_FINISH = 1;
    public final int ON_FAIL = 2;
    String key;
    JSViewInfo value;
    public int duration = 500;
    /**
     * Ids in JSON order, read by index in ShowView and exit; it has room for 100 ids, so the list
     * must not be longer.
     */
    public String[] arraykey = new String[100];
    public String path;
    File file;
    /**
     * An empty value makes exit start no slide animation.
     */
    public String mDirectionOut = "";//退出方向
    /**
     * Shared stream used only inside SetBitMap and reset to null after each call.
     */
    InputStream bitmap = null;

    // 构造
    public WindowView(Context context, uiAnimation uiAnimation) {
        mUiAnimation = uiAnimation;
        mContext = context;
        init();
    }

    // 初始化
    protected void init() {
        mHashMap = new HashMap<String, JSViewInfo>();
        mViewMap = new HashMap<String, ImageView>();
        wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // 设置LayoutParams(全局变量）相关参数
        wmParams = new WindowManager.LayoutParams();
        // The flags let touches pass through the overlay and keep it from taking key focus.
        wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        wmParams.format = 1;
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layout = new RelativeLayout(mContext);
        // The window size is fixed at 2560x1440 and does not follow the display size.
        wmParams.width = 2560;
        wmParams.height = 1440;
        fox = new FocusBoxView(mContext);
        // Stays hidden until the first FocusBoxView animation ends.
        fox.setVisibility(View.INVISIBLE);
        fox.bringToFront();
    }

    /**
     * 进入动画
     */
    public void Focuse(String foc) {
        mFocus = foc;
        SetBitMap(mFocus);
    }

    /**
     * 重新加载 重新更改位置，切换
     */
    public void ReLoad() {
        // The layout must not already be attached, so this follows hide(); WindowManager refuses
        // to add a view that is already added.
        wm.addView(layout, wmParams);
        mViewMap.get(mFocus).startAnimation(mUiAnimation.ZoomIn());
    }

    /**
     * Each call adds a new background ImageView on top and replaces the "bg" entry in mViewMap. It
     * then writes the chosen size back into the "bg" JSViewInfo, which exit uses to compute the
     * slide distance.
     */
    public void ReSetParams() {
        ImageView imgbg = new ImageView(mContext);
        RelativeLayout.LayoutParams createParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // mChangeScr must be set by getOutKey first; calling equals on null would throw.
        if (mChangeScr.equals("left") || mChangeScr.equals("right-right")) {
            // For left or right-right, the image is 2560 wide with a margin of -1280, so only its
            // right half starts on screen.
            createParams.leftMargin = -1280;
            createParams.topMargin = 0;
            createParams.width = 2560;
            createParams.height = 720;
        } else if (mChangeScr.equals("left-left") || mChangeScr.equals("right")) {
            createParams.leftMargin = 0;
            createParams.topMargin = 0;
            createParams.width = 2560;
            createParams.height = 720;
        } else if (mChangeScr.equals("top")) {
            createParams.leftMargin = 0;
            createParams.topMargin = -720;
            createParams.width = 1280;
            createParams.height = 1440;
        } else if (mChangeScr.equals("top-top")) {
            createParams.leftMargin = 0;
            createParams.topMargin = 0;
            createParams.width = 1280;
            createParams.height = 1440;
        }
        imgbg.setVisibility(View.VISIBLE);
        imgbg.setLayoutParams(createParams);
        layout.addView(imgbg);
        mViewMap.put("bg", imgbg);
        mHashMap.get("bg").setWidth(createParams.width);
        mHashMap.get("bg").setHight(createParams.height);
        SetBitMap("bg");
        Log.d("TAG", "createParamswidth=>>>" + createParams.width + "hight>>>>" + createParams.height);
    }

    /**
     * 退出动画
     */
    public void exit() {
        // Hides every view listed in arraykey, then shows "bg" again.
        for (int i = 0; i < mHashMap.size(); i++) {
            mViewMap.get(arraykey[i]).setVisibility(View.INVISIBLE);
            if (arraykey[i].equals("bg")) {
                mViewMap.get("bg").setVisibility(View.VISIBLE);
            }
        }
        // Runs after the hiding loop so the new background view, added last, is not hidden; the
        // calls below then animate this new view.
        ReSetParams();
        if (mDirectionOut.equals("left")) {
            // The slide distance is half the background size, e.g. width 2560 gives 1280, matching
            // the -1280 margin; for top, height 1440 gives 720.
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateleftOut((int) mHashMap.get("bg").getWidth() / 2));
        } else if (mDirectionOut.equals("right")) {
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslaterightOut((int) mHashMap.get("bg").getWidth() / 2));
        } else if (mDirectionOut.equals("top")) {
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateTopOut((int) mHashMap.get("bg").getHight() / 2));
        } else if (mDirectionOut.equals("bottom")) {
            Log.d("TAG", "createParamswidth=>>>" + mViewMap.get("bg").getWidth() + "hight>>>>" + mViewMap.get("bg").getHeight());
            mViewMap.get("bg").startAnimation(mUiAnimation.TranslateBottomOut((int) mHashMap.get("bg").getHight() / 2, layout, mViewMap.get("bg")));
        }
    }

    /**
     * 设置滑动方向
     */
    public void getOutKey(String direction, String bgKey, String changeScreen) {
        mDirectionOut = direction;
        mBgKey = bgKey;
        mChangeScr = changeScreen;
    }

    /**
     * 隐藏
     */
    public void hide() {
        // Needs the layout to be attached, by ShowView or ReLoad.
        wm.removeView(layout);

    }

    /**
     * 设置图片
     */
    public void SetBitMap(String ID) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // The background path comes from the application drawable map; every other id uses the
        // address parsed from JSON.
        if (ID.equals("bg")) {
            path = WaeApplication.localDrawableMap.get(mBgKey);
            Log.d(TAG, "设置背景图片》》》" + WaeApplication.localDrawableMap.get(mBgKey) + "path>>" + path);
        } else {
            path = mHashMap.get(ID).getAddress();
        }
        // AssetManager paths are relative to the assets root, so "/img/a.png" becomes "img/a.png".
        if (path.startsWith("/"))
            path = path.substring(1);
        try {
            bitmap = mContext.getAssets().open(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The stream is decoded with RGB_565, 2 bytes per pixel with no alpha, then closed below.
        mViewMap.get(ID).setImageBitmap(BitmapFactory.decodeStream(bitmap, null, options));
        if (bitmap != null) {
            try {
                bitmap.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared so a later call never closes a stream it did not open.
        bitmap = null;
    }

    /**
     * 移动焦点
     */
    public void move(String ID) {
        Log.d(TAG, "move");
        // mFocus still names the old view here because it is updated only at the end.
        mViewMap.get(mFocus).clearAnimation();
        mViewMap.get(ID).bringToFront();
        SetBitMap(ID);
        mFocus = ID;
    }

    /**
     * 开始显示
     */
    public void ShowView() {
        // One ImageView per parsed entry, positioned by its x/y margins and sized by width/hight,
        // and kept invisible.
        for (int i = 0; i < mHashMap.size(); i++) {
            ImageView img = new ImageView(mContext);
            RelativeLayout.LayoutParams createParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            createParams.leftMargin = (int) mHashMap.get(arraykey[i]).getX();
            createParams.topMargin = (int) mHashMap.get(arraykey[i]).getY();
            createParams.height = (int) mHashMap.get(arraykey[i]).getHight();
            createParams.width = (int) mHashMap.get(arraykey[i]).getWidth();
            img.setVisibility(View.INVISIBLE);
            img.setLayoutParams(createParams);
            mViewMap.put(arraykey[i], img);
            layout.addView(img);
        }
        // Added after the images so the focus box is drawn above them.
        layout.addView(fox);
        wm.addView(layout, wmParams);
    }

    /**
     * 解析JSON数据
     */
    public void getJSON(String mJson) {
        Log.d(TAG, "JSON>>>>>>>>" + mJson);
        // Null or empty input is ignored and posts no message.
        if (mJson != null && !mJson.equals("")) {
            try {
                JSONObject jObject = new JSONObject(mJson);
                JSONArray mJsonArray = jObject.getJSONArray("ViewList");
                for (int i = 0; i < mJsonArray.length(); i++) {
                    JSViewInfo viewInfo = new JSViewInfo();
                    viewInfo.setAddress(mJsonArray.getJSONObject(i).getString("address"));
                    // Numbers arrive as strings, so a non-numeric value raises
                    // NumberFormatException instead of JSONException.
                    viewInfo.setWidth(Float.parseFloat(mJsonArray.getJSONObject(i).getString("width")));
                    viewInfo.setHight(Float.parseFloat(mJsonArray.getJSONObject(i).getString("hight")));
                    viewInfo.setId(mJsonArray.getJSONObject(i).getString("id"));
                    viewInfo.setX(Float.parseFloat(mJsonArray.getJSONObject(i).getString("x")));
                    viewInfo.setY(Float.parseFloat(mJsonArray.getJSONObject(i).getString("y")));
                    // The rectangle uses left/top rather than x/y, e.g. left 100 with width 200
                    // gives right 300.
                    float right = (Float.parseFloat(mJsonArray.getJSONObject(i).getString("left")) + Float.parseFloat(mJsonArray.getJSONObject(i).getString("width")));
                    float bottom = (Float.parseFloat(mJsonArray.getJSONObject(i).getString("top")) + Float.parseFloat(mJsonArray.getJSONObject(i).getString("hight")));
                    viewInfo.setRectf(new RectF(Float.parseFloat(mJsonArray.getJSONObject(i).getString("left")),
                            Float.parseFloat(mJsonArray.getJSONObject(i).getString("top")),
                            right,
                            bottom
                    ));
                    Log.d(TAG, "right" + right + "bottom" + bottom);
                    // A repeated id replaces the earlier map entry but still takes its own
                    // arraykey slot.
                    mHashMap.put(viewInfo.getId(), viewInfo);
                    arraykey[i] = viewInfo.getId();
                }
                // Posting to handler runs ShowView on the thread whose Looper the handler was
                // bound to when this object was built.
                handler.sendEmptyMessage(ON_FINISH);
            } catch (JSONException e) {
                Log.d(TAG, "JSONException");
                handler.sendEmptyMessage(ON_FAIL);
                e.printStackTrace();
            }
        }

    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this WindowView.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == ON_FINISH) {
                ShowView();
            } else if (msg.what == ON_FAIL) {
                MyToast.makeText(mContext, "数据格式解析错误", Toast.LENGTH_LONG).show();
            }
        }
    };
}
