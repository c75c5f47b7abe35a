/*
 * Loads Android-style values XML from the app's assets into three static tables keyed by name
 * (strings, booleans and string arrays) and answers lookups from them. initStringResource lists
 * one assets folder and passes each file to putAll(InputStream), which pull-parses it into the
 * tables, and the get methods then read those tables. Loading more files adds to the tables, and a
 * name seen again replaces the earlier value. The two-argument putAll reads only string elements
 * into a map the caller supplies and leaves the static tables alone. Parse and I/O errors are
 * printed, and the stream is closed either way.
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

public class ValuesUtils {
	private static Hashtable<String, String> stringRes = new Hashtable<String, String>();
	private static Hashtable<String, Boolean> booleanRes = new Hashtable<String, Boolean>();
	private static Hashtable<String, String[]> resourceStrArrays = new Hashtable<String, String[]>();

	private static String	tempStr = null;

	public static void initStringResource(Context context, String assets_value_dir) {
		// 初始化文字资源
		AssetManager am = context.getApplicationContext().getAssets();
		try {
			assets_value_dir = assets_value_dir == null ? "" : assets_value_dir;
			String values_files[] = am.list(assets_value_dir);
			if (values_files != null && values_files.length > 0) {
				for (String value_file : values_files) {
					putAll(am.open(assets_value_dir.length() == 0 ? value_file : assets_value_dir + "/" + value_file));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses string, string-array and bool items. Items without a name attribute are appended to
	 * the current string-array; an unnamed item outside a string-array is skipped.
	 */
	public static void putAll(InputStream ins) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			// string_array is non-null only between a string-array start tag and its end tag,
			// which is how unnamed items are told apart from stray ones.
			ArrayList<String> string_array = null;
			String StringArrayName = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						// Hashtable rejects null keys and values with NullPointerException, which
						// neither catch below handles, so a string element needs a name attribute.
						if (name.equals("string"))
							stringRes.put(parser.getAttributeValue(null, "name"), parser.nextText());
						else if (name.equals("string-array")) {
							StringArrayName = parser.getAttributeValue(null, "name");
							string_array = new ArrayList<String>();
						} else if (name.equals("item")) {
							String itemName = parser.getAttributeValue(null, "name");
							String typeName = parser.getAttributeValue(null, "type");
							if (itemName != null) {
								// A named item is stored only when its type is bool; parseBoolean
								// gives true for "true" in any letter case and false for any other
								// text.
								if (typeName != null && typeName.equals("bool"))
									booleanRes.put(itemName, Boolean.parseBoolean(parser.nextText()));
							} else if (string_array != null) {
								string_array.add(parser.nextText());
							}
						}
						break;
					case XmlPullParser.END_TAG:
						name = parser.getName();
						if (name.equals("string-array")) {
							String[] temp_string_array = new String[string_array.size()];
							string_array.toArray(temp_string_array);
							resourceStrArrays.put(StringArrayName, temp_string_array);
							string_array = null;
							StringArrayName = null;
						}
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String get(String name) {
		// The value is trimmed on read and not when it is stored, so "  Hello " is returned as
		// "Hello", and a missing name gives null.
		tempStr = stringRes.get(name);
		if(tempStr != null) tempStr = tempStr.trim();
		return tempStr;
	}

	public static String[] getArray(String name) {
		return resourceStrArrays.get(name);
	}

	public static Boolean getBoolean(String name) {
		return booleanRes.get(name);
	}

	/**
	 * A missing name returns null, as get(name) does.
	 */
	public static String get(String name, Object... value) {
		// Formatting uses the default locale after the trim, so the stored " %d items " with the
		// argument 3 gives "3 items".
		tempStr = stringRes.get(name);
		if(tempStr != null) tempStr = tempStr.trim();
		return tempStr == null ? null : String.format(Locale.getDefault(), tempStr, value);
	}
	
	
	/**
	 * Empties stringRes; later loads refill it. The other tables are left as they are.
	 */
	public static void destoryValuesResource(){
		stringRes.clear();
	}
	
	
	/**
	 * Unlike the other putAll, the text is stored untrimmed, and bool items and string arrays are
	 * ignored.
	 */
	public static void putAll(InputStream ins, Map<String, String> values) {
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals("string")) {
							values.put(parser.getAttributeValue(null, "name"), parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
					default:
						break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				ins.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
