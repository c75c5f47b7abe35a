/*
 * Parses Android values XML into a Bundle: string elements become strings, string-array elements
 * become string arrays, and named items of type "bool" become booleans. Each public method creates
 * a Bundle and passes each input stream to putAll, which closes it; when several files set a key,
 * the last one parsed wins. A failure while opening input returns null, but a parse error inside
 * putAll is only printed, so a partly filled Bundle can come back.
 */
package com.prisavo.tools.res;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class String2Util {
	/**
	 * Null or unreadable input returns null. For a directory, each entry is parsed in listFiles
	 * order; an entry that cannot be opened as a file throws, and the whole call returns null.
	 */
	public static Bundle parseFile2Bundle(Context context, File resFile) {
		try {
			if (null != resFile && resFile.canRead()) {
				final Bundle b = new Bundle();
				if (resFile.isFile()) {
					final FileInputStream stream = new FileInputStream(resFile);
					putAll(stream, b);
				} else {
					final File[] valuesFile = resFile.listFiles();
					for (File valueFile : valuesFile) {
						final FileInputStream stream = new FileInputStream(
								valueFile);
						putAll(stream, b);
					}
				}
				return b;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * valuePath is relative to the assets folder, for example "values/strings.xml".
	 */
	public static Bundle parseAssetsResFile2Bundle(Context context,
			String valuePath) {
		final AssetManager am = context.getApplicationContext().getAssets();
		try {
			final Bundle b = new Bundle();
			final InputStream stream = am.open(valuePath);
			putAll(stream, b);
			return b;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Bundle parseAssetsResFiles2Bundle(Context context,
			String valuePath) {
		final AssetManager am = context.getApplicationContext().getAssets();
		InputStream stream = null;
		try {
			final String valuesPath = valuePath;

			// A missing folder lists as empty and gives an empty Bundle; for example, "values"
			// opens "values/strings.xml" and each other file it lists.
			String[] valuesFile = am.list(valuesPath);
			final Bundle b = new Bundle();
			if (null != valuesFile && valuesFile.length > 0) {
				for (String valueFile : valuesFile) {
					stream = am.open(valuesPath + "/" + valueFile);
					putAll(stream, b);
				}
			}
			return b;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 从字节流中获取res数据
	 * 
	 * @param stream
	 */
	public static Bundle parseResStream2Bundle(InputStream stream) {
		final Bundle b = new Bundle();
		putAll(stream, b);
		return b;
	}

	private static void putAll(InputStream stream, Bundle b) {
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
						// nextText reads up to and including the end tag, so the loop never sees a
						// string's end tag.
						String value = parser.nextText();
						b.putString(name, value);
					} else if (nodeName.equals("string-array")) {
						arrayName = parser.getAttributeValue(null, "name");
						stringArray = new ArrayList<String>();
					} else if (nodeName.equals("item")) {
						String nameValue = parser.getAttributeValue(null,
								"name");
						String typeValue = parser.getAttributeValue(null,
								"type");
						// An item without a name is an element of the open string-array; an item
						// outside a string-array is skipped.
						if(null == nameValue) {
						    if(null != stringArray)
						        stringArray.add(parser.nextText());
						} else if(null != typeValue && typeValue.equals("bool")) {
						    // parseBoolean gives true only for "true" in any letter case; any
						    // other text stores false.
						    b.putBoolean(nameValue, Boolean.parseBoolean(parser.nextText()));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					nodeName = parser.getName();
					// Closing the array stores the collected items, then clears the state for the
					// next array. For example, items x and y under name "a" give
					// putStringArray("a", {"x", "y"}).
					if (nodeName.equals("string-array")) {
						String[] arrays = new String[stringArray.size()];
						stringArray.toArray(arrays);
						b.putStringArray(arrayName, arrays);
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
				// Runs on every path, so callers must not reuse the stream afterwards.
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return;
	}
}
