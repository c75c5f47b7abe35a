/*
 * Keeps process-wide tables of strings and string arrays read from values XML in the app's assets,
 * and answers lookups by name. initStringResource, called from the ResourceUtils constructor, uses
 * putAll to parse each file in a values folder and then in the same folder suffixed with the
 * device language; loading only adds or replaces keys. get trims the stored text and can format
 * it, getArray returns arrays as stored, and destoryValuesResource empties both tables. The
 * two-argument putAll fills a caller's map instead and leaves the tables alone.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 对values文件中的字符资源进行全局统一 支持多语言
 */
public class StringUtils {

    /**
     * Hashtable rejects null keys and values, so a string element with no name attribute makes put
     * throw NullPointerException, which putAll does not catch.
     */
    private static Hashtable<String, String> resourceStrs = new Hashtable<String, String>();
    private static Hashtable<String, String[]> resourceStrArrays = new Hashtable<String, String[]>();
    private static String tempStr = null;

    public StringUtils() {
    }

    static void initStringResource(Context context, String path) {
        // Only the language code is used, for example "zh" for any region, so region folders such
        // as values-zh-rCN are not read.
        final String lanName = context.getResources().getConfiguration().locale
                .getLanguage();
        final AssetManager am = context.getApplicationContext().getAssets();

        InputStream stream = null;

        // Null means the assets root.
        if (null == path) {
            path = "";
        }
        String curPath = path;
        // Drops a trailing slash so that both the file join and the language suffix work:
        // "values/" becomes "values", giving "values/strings.xml" and "values-fr".
        if (curPath.endsWith("/")) {
            curPath = curPath.substring(0, curPath.length() - 1);
        }

        try {
            // A missing folder lists as empty and loads nothing. An IOException while opening one
            // file skips the rest of that folder.
            String[] valuesFile = am.list(curPath);
            if (null != valuesFile && valuesFile.length > 0) {
                for (String valueFile : valuesFile) {
                    stream = am.open(curPath + "/" + valueFile);
                    putAll(stream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // language-specific values override the defaults
        curPath = curPath + "-" + lanName;
        try {
            String[] valuesFile = am.list(curPath);
            if (null != valuesFile && valuesFile.length > 0) {
                for (String valueFile : valuesFile) {
                    stream = am.open(curPath + "/" + valueFile);
                    putAll(stream);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从字节流中获取res数据
     * 
     * @param stream
     */
    public static void putAll(InputStream stream) {
        final XmlPullParser parser = Xml.newPullParser(); // PULL解析器

        try {
            parser.setInput(stream, "UTF-8");
            int event = parser.getEventType(); // 事件类型
            String nodeName = null;
            ArrayList<String> stringArray = null;
            String arrayName = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    nodeName = parser.getName();
                    if (nodeName.equals("string")) {
                        String name = parser.getAttributeValue(null, "name");
                        // nextText consumes the closing tag. The text is stored untrimmed, and get
                        // trims it later.
                        String value = parser.nextText();
                        resourceStrs.put(name, value);
                    } else if (nodeName.equals("string-array")) {
                        arrayName = parser.getAttributeValue(null, "name");
                        stringArray = new ArrayList<String>();
                    } else if (nodeName.equals("item") && stringArray != null) {
                        // An item outside a string-array is skipped.
                        stringArray.add(parser.nextText());
                    }
                    break;
                case XmlPullParser.END_TAG:
                    nodeName = parser.getName();
                    if (nodeName.equals("string-array")) {
                        String[] arrays = new String[stringArray.size()];
                        stringArray.toArray(arrays);
                        // A later array with the same name replaces the earlier one whole. Its
                        // items are not trimmed, and getArray returns them as stored.
                        resourceStrArrays.put(arrayName, arrays);
                        arrays = null;
                        stringArray = null;
                        arrayName = null;
                    }
                    break;
                }
                event = parser.next();
            }
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Closes the caller's stream on every path.
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }

    /**
     * 通过String ID 获得相应的String
     * 
     * @param id
     *            Xml文件中的String id
     * @return 如果没有发现指定的id 则返回NULL
     */
    public static String get(String id) {
        // Trims because XML text keeps surrounding whitespace; for example, "\n  Hello  " returns
        // "Hello".
        tempStr = resourceStrs.get(id);
        if (null != tempStr) {
            tempStr = tempStr.trim();
        }
        return tempStr;
    }

    public static String[] getArray(String id) {
        return resourceStrArrays.get(id);
    }

    public static String get(String id, Object... args) {
        // For example, a stored " %1$d files " with argument 3 gives "3 files"; the default locale
        // decides the digit and separator style.
        tempStr = resourceStrs.get(id);
        if (null != tempStr) {
            tempStr = tempStr.trim();
        }
        // A missing id returns null, as get(id) does.
        return null == tempStr ? null : String.format(Locale.getDefault(), tempStr, args);
    }

    /**
     * ResourceUtils instances stay pooled and reload strings only in their constructor, so after
     * this call getString returns null until a new prefix builds a ResourceUtils.
     */
    public static void destoryValuesResource() {
        // Empties both tables; later loads refill them.
        resourceStrs.clear();
        resourceStrArrays.clear();
    }

    /**
     * 从字节流中获取res数据
     * 
     * @param stream
     * @param to
     */
    public static void putAll(InputStream stream, Map<String, String> to) {
        // Reads only string elements into the caller's map, untrimmed. Arrays and items are
        // ignored, the static tables are left untouched, and the stream is closed on every path.
        final XmlPullParser parser = Xml.newPullParser(); // PULL解析器

        try {
            parser.setInput(stream, "UTF-8");
            int event = parser.getEventType(); // 事件类型
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String nodeName = parser.getName();
                    if (nodeName.equals("string")) {
                        String name = parser.getAttributeValue(null, "name");
                        String value = parser.nextText();
                        to.put(name, value);
                    }
                    break;
                }
                event = parser.next();
            }
            return;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return;
    }

}
