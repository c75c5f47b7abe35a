package com.prisavo.wae.cloud.launcher.tools;

import com.prisavo.tools.net.HttpUtil;

import java.net.URL;

public class DataService {

	/**
	 * The body of a GET of url ("" when it cannot be fetched).
	 */
	public static String request(URL url) {
		return HttpUtil.get(url.toString());
	}
}
