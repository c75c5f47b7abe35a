/*
 * Turns a notice XML feed into NoticeItemInfo objects. The public parseData reads the whole stream
 * into a string and feeds it to a SAX handler, which builds one item per data element from its
 * attributes. A null stream gives an empty list. A string that is empty or unreadable gives null,
 * and a SAX error part-way keeps the items parsed before it. The XmlPullParser helpers are
 * separate attribute readers that fall back to a default.
 */
package com.talmefen.service.notifiction.utils;

import android.util.Log;
import android.util.Xml;

import com.talmefen.service.notification.NotificationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParser;

/**
 * 解析xml对象
 */
public class XmlUtil {

	private static class NoticeXmlParser extends DefaultHandler
	{
		
		private ArrayList<NoticeItemInfo> ret = null;
		private NoticeItemInfo info;
		
		/**
		 * 从Stream中解析
		 */
		public ArrayList<NoticeItemInfo> parseData(InputStream in) {
			// Cleared on each call; startDocument creates the list, so ret stays null if parsing
			// fails before the document starts.
			ret = null;
			try {
				Xml.parse(in, Xml.Encoding.UTF_8, this);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}
			
			return ret;
		}
		
		/**
		 * 从字符串中解析，xml中请不要有影响解析的字符
		 */
		public ArrayList<NoticeItemInfo> parseData(String text) {
			// Empty or null text, such as getStreamString returning null after an IOException,
			// yields null rather than an empty list.
			ret = null;
			if(text == null || text.length() == 0)
				return ret;
			try {
				Xml.parse(text, this);
			}catch(SAXException ex){
				NotificationService.log("parseData meet: " + ex.getLocalizedMessage());
			} 
			
			return ret;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			super.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			super.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
		}

		@Override
		public void startDocument() throws SAXException {
			ret = new ArrayList<NoticeItemInfo>(5);
			super.startDocument();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			try {
				// Only data elements become notices; other elements are ignored.
				if ("data".equals(qName) && this.ret != null) {
					info = new NoticeItemInfo();
					// Missing or non-numeric id becomes 0 and type becomes 1 through safeLong.
					info.id = (int) XmlUtil.safeLong(attributes.getValue("id"), 0);
					
					info.type = (int)XmlUtil.safeLong(attributes.getValue("type"), 1);
					
					//时间属性不带世纪前缀, 如13/12/12 13:00:00
					SimpleDateFormat datefromat=new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					
					// Prefixing "20" turns 13/12/12 13:00:00 into 2013/12/12 13:00:00. A missing
					// attribute gives "20null", whose ParseException is caught below and drops the
					// element.
					info.begin = datefromat.parse("20"+attributes.getValue("begin"));
					info.end = datefromat.parse("20"+attributes.getValue("end"));
					info.action_url = attributes.getValue("url");
					info.title = XmlUtil.safeString(attributes.getValue("title"), "");
					info.content = XmlUtil.safeString(attributes.getValue("content"), "");
					info.interval = (int)XmlUtil.safeLong(attributes.getValue("interval"), 0);
					info.duration = (int)XmlUtil.safeLong(attributes.getValue("duration"), 0);
					info.position = (int)XmlUtil.safeLong(attributes.getValue("position"), 1);

					String strcolor = attributes.getValue("text_color");
					if (strcolor != null && strcolor.length() > 1) {
						// Strips the first character, e.g. the hash, and prefixes FF for opaque
						// alpha: "#00FF00" becomes FF00FF00, and the int cast gives 0xFF00FF00.
						// With an eight-digit value such as #80112233, the cast keeps only the low
						// 32 bits, so the given alpha 0x80 survives.
						BigInteger b_c = new BigInteger(
								"FF"
										+ attributes.getValue("text_color")
												.toString().substring(1), 16);
						long longcolor = Long.parseLong(b_c.toString());
						info.text_color = (int) longcolor;
					} else
						info.text_color = 0xFF009FFF;// NOTE 缺省的字体颜色；
					
					strcolor = attributes.getValue("bj_color");
					if (strcolor != null && strcolor.length() > 1) {
						BigInteger b_c = new BigInteger(
								"FF"
										+ attributes.getValue("bj_color")
												.toString().substring(1), 16);
						long longcolor = Long.parseLong(b_c.toString());
						info.bj_color = (int) longcolor;
					} else
						info.bj_color = 0xEF005AFF;// NOTE 缺省的背景颜色；
					// The attribute is required: parseFloat(null) throws, and the element is then
					// skipped without being added.
					info.bj_alpha = Float.parseFloat(attributes.getValue("bj_transparency"));	
					
					ret.add(info);
				}
			} catch (Exception e) {
				Log.d("TalmefenNotificationService", "接口参数异常 : "+e.getLocalizedMessage());
				e.printStackTrace();
			}
			super.startElement(uri, localName, qName, attributes);
		}
	}
	
	public static ArrayList<NoticeItemInfo> parseData(InputStream inputStream)
	{
		ArrayList<NoticeItemInfo> ret;
		// Null input gets a fresh empty list, so callers must still handle the null that a failed
		// parse returns.
		if(inputStream == null)
			ret = new ArrayList<NoticeItemInfo>(20);
		else{
			NoticeXmlParser parser = new NoticeXmlParser();
			String xml = getStreamString(inputStream); 
			Log.v("Talmefen", "talmefen xml string: " + xml);
			ret = parser.parseData(xml);
		}
		return ret;
	}
	
	private static String safeString(String s, String def)
	{
		return (s != null ? s : def);
	}
	
	/**
	 * Long.parseLong also throws NumberFormatException for null, so a missing attribute returns
	 * def with a warning.
	 */
	private static long safeLong(String lv, long def)
	{
		long r = def;
		try {
			r = Long.parseLong(lv);
		} catch(NumberFormatException nfe) {
			Log.w("XmlUtil", "safeLong parse " + lv + ",  meet " + nfe.getLocalizedMessage());
		};
		return r;
	}
	
	public static long optXmlAttrsLong(XmlPullParser xml, String key, long def)
	{
		// Looks the attribute up with an empty namespace; absent or unparsable values return def.
		String str = xml.getAttributeValue("", key);
		long r = def;
		try{
			if(str != null)
				r = Long.parseLong(str);
		}catch(Exception ex){};
		return r;
	}
	
	public static String optXmlAttrsString(XmlPullParser xml, String key, String def)
	{
		String r = xml.getAttributeValue("", key);
		return (r != null ? r : def);
	}
	
	private static String getStreamString(InputStream in)
	{
		if(in == null)
			return "";
		
		String s = null;
		try {
			// Decodes with the platform default charset and appends a newline after each line, so
			// line breaks are normalized to "\n".
			BufferedReader reader=new BufferedReader(new InputStreamReader(in));
			StringBuilder sb = new StringBuilder();
			String line = null;  
			while ((line = reader.readLine()) != null) {  
				sb.append(line + "\n");  
			}
			reader.close();
			return sb.toString();
		} catch (IOException e) {}
		return s;
	}
}
