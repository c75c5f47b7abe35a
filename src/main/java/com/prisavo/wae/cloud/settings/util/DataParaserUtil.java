package com.prisavo.wae.cloud.settings.util;

import com.prisavo.tools.res.StringUtils;

import java.io.InputStream;
import java.util.HashMap;

public class DataParaserUtil {

	/**
	 * Server names and their URLs from a default_server.xml stream
	 * (&lt;resources&gt;&lt;string name="mainhosturl"&gt;http://...&lt;/string&gt;...), or null when
	 * it holds none.
	 */
	public static HashMap<String, String> getDefaultServerFromXML(InputStream inputStream) {
		HashMap<String, String> map = new HashMap<String, String>();
		StringUtils.putAll(inputStream, map);
		return map.isEmpty() ? null : map;
	}
}
