/*
 * Checks whether the server is reachable by fetching return.php under the configured host URL; a
 * reply whose first character is "1" counts as online.
 */
package com.prisavo.wae.cloud.launcher.tools;

import android.content.Context;
import android.util.Log;

import com.talmefen.ott.v2017.R;
import com.prisavo.tools.data.PropertyContentProviderUtil;

import java.net.URL;

public class NetWorkUtil {

	private Context mContext;

	public NetWorkUtil(Context mContext) {
		super();
		this.mContext = mContext;
	}

	/**
	 * if can access the network return true,cannot return false
	 */
	public boolean getNetState() {
		// The host comes from the stored "mainhosturl" property, falling back to the server_url
		// resource when that property is null or empty.
		PropertyContentProviderUtil pp = PropertyContentProviderUtil.getPropertyContentProviderUtil(this.mContext);
		String url = pp.getString("mainhosturl");
		if (url == null || "".equals(url)) {
			url = this.mContext.getString(R.string.server_url);
		}

		String cHost = url;
		if (cHost.endsWith("/")) {
			cHost = cHost + "return.php";
		} else {
			cHost = cHost + "/return.php";
		}
		try {
			String returnContent = DataService.request(new URL(cHost));
			Log.i("NetWorkUtil", "get content from service is " + returnContent);
			// A null reply, a first character other than "1", or any exception yields false; an
			// empty reply makes substring throw, and the catch turns that into false.
			if (returnContent != null) {
				if (returnContent.substring(0, 1).equals("1")) {
					return true;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return false;
	}
}
