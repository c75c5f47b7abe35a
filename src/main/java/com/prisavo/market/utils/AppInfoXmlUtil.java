/*
 * Serialises a list of app records into one XML string. Each record becomes an appdata element
 * whose attributes carry its fields and whose text is its cnName, and all of them are wrapped in a
 * single content element. Every value passes through esc, which replaces the five XML special
 * characters.
 */
package com.prisavo.market.utils;

import com.prisavo.wae.utils.Market.AppInfo;

import java.util.List;

public class AppInfoXmlUtil {
	public static String toXml(List<AppInfo> ls)
	{
		String ret = "";
		if(ls==null || ls.size()==0)
		{
			return ret;
		}
		ret += toXmlNode(ls);
		return ret;
	}
	/**
	 * Does no null check of its own; toXml makes that check before calling it.
	 */
	public static String toXmlNode(List<AppInfo> ls)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<content>");
		for(AppInfo one: ls)
		{
			sb.append(toXmlNode(one));
		}
		sb.append("</content>");
		return sb.toString();
	}
	public static String toXmlNode(AppInfo info)
	{
		// Values are escaped for XML before insertion;
		// null fields appear as the text null.
		String app_id = " app_id=\""+esc(info.app_id)+"\"";
		String ico = " ico=\""+esc(info.ico)+"\"";
		String updatetime = " updatetime=\""+esc(info.updatetime)+"\"";
		String lang = " lang=\""+ esc(info.lang) +"\"";
		
		
		String platfrom = " platfrom=\""+esc(info.platfrom)+"\"";
		String isfree = " isfree=\""+esc(info.isfree)+"\"";
		String device = " device=\""+esc(info.device)+"\"";
		String apk_name = " apk_name=\""+esc(info.apk_name)+"\"";
		String apk_size = " apk_size=\""+esc(info.apk_size)+"\"";
		String model = "  model=\""+esc(info.model)+"\"";
		String installtime = " installtime=\""+esc(info.installtime)+"\"";
		String ver_code = " ver_code=\""+esc(info.ver_code)+"\"";
		String version = " version=\""+esc(info.version)+"\"";
		String description = " description=\""+esc(info.description)+"\"";
		String cate_id = " cate_id=\""+esc(info.cate_id)+"\"";
		
					
		
		
		
		
		
		
		
		String ret ="";
		String node0 = "<appdata";
		// The order of concatenation here sets the attribute order in the output.
		String atts = app_id + ico + updatetime + lang +platfrom + isfree + device +apk_name+apk_size+model+installtime+
	 ver_code+version+description+cate_id;
		String node1 = ">";
		String value = esc(info.cnName);
		String node2 = "</appdata>";
		
		ret = node0+atts+node1+value+node2;
		return ret;
	}
	private static String esc(Object v)
	{
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again; for example, a<b becomes a&lt;b, not a&amp;lt;b.
		String s = String.valueOf(v);
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}
}
