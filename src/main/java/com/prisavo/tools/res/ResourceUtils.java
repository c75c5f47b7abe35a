/*
 * Loads layouts, PNG images and XML drawables from the app's assets under a folder prefix, and
 * serves strings that the constructor loads into StringUtils. getResourceUtils keeps one instance
 * per prefix, and the constructor builds the layout, drawable and values paths before filling
 * StringUtils' static tables. getDrawable and getDrawableFromXml cache results per instance in
 * sDraws, getDrawList builds state lists from getDrawable results and caches them in sDrawLists,
 * and destoryResource empties both caches. The string getters read StringUtils directly rather
 * than instance state.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ResourceUtils {

    private static final String TAG = "ResourceUtils";
    /**
     * The constructor puts the prefix in front of each of these folder names, so a prefix must end
     * in "/" to name a parent folder.
     */
    public static final String DEFALUT_VALUES_PATH = "values/";
    public static final String DEFALUT_LAYOUT_PATH = "layout/";
    public static final String DEFALUT_DRAWABLE_PATH = "drawable/";
    public static final String ASSETS_ROOT_PATH = "assets/";

    private String mLayoutPath = ResourceUtils.DEFALUT_LAYOUT_PATH;
    private String mDrawablePath;
    private String mValuesPath;

    /**
     * Keyed by the prefix passed to getResourceUtils, including null; nothing in this class
     * removes entries, so each instance stays reachable from this static map.
     */
    private static HashMap<String, ResourceUtils> resourceUtilsPool = new HashMap<String, ResourceUtils>(
            10);

    /**
     * One cache serves both getDrawable and getDrawableFromXml, so a name already loaded by either
     * is what the other returns for that name.
     */
    private HashMap<String, Drawable> sDraws = new HashMap<String, Drawable>();
    private HashMap<String, Drawable> sDrawLists = new HashMap<String, Drawable>();

    private Context mContext = null;

    private ResourceUtils(Context context, String jarname) {
        mDrawablePath = DEFALUT_DRAWABLE_PATH;
        mValuesPath = DEFALUT_VALUES_PATH;
        mContext = context;
        if (jarname != null) {
            mLayoutPath = jarname + mLayoutPath;
            mDrawablePath = jarname + mDrawablePath;
            mValuesPath = jarname + mValuesPath;
        }
        // StringUtils keeps its tables in static fields shared by all instances, so a second
        // prefix adds to and overwrites the strings of the first.
        StringUtils.initStringResource(mContext, mValuesPath);
    }

    /**
     * Not synchronized. The first Context seen for a prefix is kept, and later calls with that
     * prefix get the cached instance whatever context they pass.
     */
    public static ResourceUtils getResourceUtils(Context context,
            String jarname) {
        ResourceUtils resourceUtils = null;
        if (null != resourceUtilsPool) {
            resourceUtils = resourceUtilsPool.get(jarname);
        }
        if (null == resourceUtils) {
            resourceUtils = new ResourceUtils(context, jarname);
            resourceUtilsPool.put(jarname, resourceUtils);
        }
        return resourceUtils;
    }

    public void destoryResource() {
        sDraws.clear();
        sDrawLists.clear();
    }

    public View extractView(String fileName, ViewGroup parent) {
        View view = null;
        try {
            StringBuilder sb = new StringBuilder();
            // Builds, for example, "assets/layout/main.xml" for fileName "main" with no prefix;
            // the parser reads the compiled XML form that openXmlResourceParser expects.
            sb.append(ASSETS_ROOT_PATH).append(mLayoutPath).append(fileName)
                    .append(".xml");
            final XmlResourceParser layout = mContext.getApplicationContext()
                    .getAssets().openXmlResourceParser(sb.toString());
            final LayoutInflater li = (LayoutInflater) mContext
                    .getApplicationContext().getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            // With a non-null parent the inflated view is attached to it and the parent is
            // returned; with null the new view itself is returned. An IOException leaves the
            // result null.
            view = li.inflate(layout, parent);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * 按钮资源列表
     * 
     * @return
     * @throws Exception
     */
    private Drawable genStateListDrawable(String normal, String press,
            String focus, String disabled) throws Exception {
        // StateListDrawable uses the first state set that matches, so disabled goes in first and
        // the empty base set goes in last; added earlier, the base would match every state and
        // hide the others. A null name leaves that state out.
        StateListDrawable sld = new StateListDrawable();

        if (null != disabled) {
            Drawable disabledDraw = getDrawable(disabled);
            sld.addState(new int[] { -android.R.attr.state_enabled }, disabledDraw);
        }
        if (null != press) {
            Drawable pressDraw = getDrawable(press);
            sld.addState(new int[] { android.R.attr.state_pressed }, pressDraw);
        }
        if (null != focus) {
            Drawable focusDraw = getDrawable(focus);
            sld.addState(new int[] { android.R.attr.state_focused }, focusDraw);
        }

        // base
        if (null != normal) {
            Drawable normalDraw = getDrawable(normal);
            sld.addState(new int[] {}, normalDraw);
        }

        return sld;
    }

    synchronized public Drawable getDrawList(String id) throws Exception {
        Drawable d = sDrawLists.get(id);
        if (null == d) {
            // Each known id names its files by suffix in the order normal, pressed, focused,
            // disabled: "btn_left" loads btn_left_n.9, _p.9, _f.9 and _d.9 through getDrawable,
            // which adds ".png". An unknown id leaves d null, and that null is cached and
            // returned.
            if (id.equals("btn")) {
                d = genStateListDrawable(new StringBuilder(id).append("_n.9")
                        .toString(),
                        new StringBuilder(id).append("_p.9").toString(), null,
                        null);
            } else if (id.equals("btn_right")) {
                d = genStateListDrawable(new StringBuilder(id).append("_n.9")
                        .toString(),
                        new StringBuilder(id).append("_p.9").toString(),
                        new StringBuilder(id).append("_f.9").toString(), null);
            } else if (id.equals("play_bg")) {
                d = genStateListDrawable(new StringBuilder(id).append("_n")
                        .toString(),
                        new StringBuilder(id).append("_p").toString(),
                        new StringBuilder(id).append("_f").toString(), null);
            } else if (id.equals("btn_left")) {
                d = genStateListDrawable(new StringBuilder(id).append("_n.9")
                        .toString(),
                        new StringBuilder(id).append("_p.9").toString(),
                        new StringBuilder(id).append("_f.9").toString(),
                        new StringBuilder(id).append("_d.9").toString());
            }
            sDrawLists.put(id, d);
        }
        return d;
    }

    /**
     * 提取单个图片资源 图片必须是PNG图片 如果是9 PATCH 图片 在代码中获取时，以"xxxxxx.9"
     * 
     * @param id
     *            图片名称（不含".png"）
     * @return
     */
    synchronized public Drawable getDrawable(String id) {
        // check if it have the background image.
        Drawable d = sDraws.get(id);

        // A miss loads from assets. An exception returns null without caching, while a null from
        // extractDrawable is stored but reads as a miss, so it is retried on the next call.
        if (null == d) {
            try {
                d = extractDrawable(id);
                sDraws.put(id, d);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return d;
    }

    /**
     * 提取assets下drawable文件夹下xml文件资源 Drawable格式的文件要用此方法获取
     * 
     * @param id
     *            xml文件名称（不含".xml"）
     * @return
     */
    synchronized public Drawable getDrawableFromXml(String id) {
        // check if it have the background image.
        Drawable d = sDraws.get(id);
        if (null == d) {
            try {
                d = extractDrawableFromXml(id);
                sDraws.put(id, d);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return d;
    }

    private Drawable extractDrawable(String drawableId) {
        Drawable d = null;
        try {
            // Opens mDrawablePath + id + ".png", for example "drawable/btn_n.9.png" for id
            // "btn_n.9".
            final InputStream bitmapStream = getResourceStream(drawableId
                    + ".png");
            final TypedValue value = new TypedValue();
            // Marks the image as drawn for the default 160 dpi density, so the framework scales it
            // to the screen density when decoding.
            value.density = DisplayMetrics.DENSITY_DEFAULT;
            if (SDKVersionUtils.getsSdkVersion() > SDKVersionUtils.SDK_CUPCAKE) {
                d = DrawableUtils.createFromResourceStream(mContext
                        .getApplicationContext().getResources(), value,
                        bitmapStream, drawableId, null);
            } else {
                d = Drawable.createFromResourceStream(mContext
                        .getApplicationContext().getResources(), value,
                        bitmapStream, drawableId);
            }
            // A missing file leaves bitmapStream null, so the stream is closed only when
            // getResourceStream actually opened it.
            if(null != bitmapStream) {
                bitmapStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return d;
    }

    private Drawable extractDrawableFromXml(String drawableId) {
        try {
            StringBuilder sb = new StringBuilder();
            // Unlike getResourceStream, this path carries the "assets/" prefix, as in
            // "assets/drawable/name.xml". createFromXml builds the drawable type named by the root
            // element, and any IO or parse error returns null.
            sb.append(ASSETS_ROOT_PATH).append(mDrawablePath).append(drawableId)
                    .append(".xml");
            final XmlResourceParser drawable = mContext.getAssets()
                    .openXmlResourceParser(sb.toString());
            Drawable d = Drawable.createFromXml(mContext.getResources(), drawable);
            drawable.close();
            return d;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return null;
    }

    private InputStream getResourceStream(String name) {
        // AssetManager.open takes a path relative to the assets folder, so there is no "assets/"
        // prefix here. A missing file throws IOException and yields null.
        final String path = mDrawablePath + name;
        InputStream in = null;
        try {
            in = mContext.getApplicationContext().getAssets().open(path);
            if (null == in) {
                Log.e(TAG, "ERROR: InputStream getResourceStream return null "
                        + path);
            }
        } catch (IOException e) {
            e.printStackTrace();
            in = null;
        }
        return in;
    }

    /**
     * Reads StringUtils' shared table, so the value is whatever the last loaded prefix stored
     * under that id, not necessarily this instance's.
     */
    public String getString(String id) {
        return StringUtils.get(id);
    }

    public String getString(String id, Object... args) {
        return StringUtils.get(id, args);
    }

    /**
     * Returns the stored array itself, with its items untrimmed.
     */
    public String[] getStringArray(String id) {
        return StringUtils.getArray(id);
    }

}
