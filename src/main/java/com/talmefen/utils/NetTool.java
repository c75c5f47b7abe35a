/*
 * Fetches URLs with HTTP GET through Apache HttpClient and returns the body as a stream, a string
 * or a decoded Bitmap. getStreamFromUrl is the shared path for the other two. Each of the three
 * returns null on a non-200 status or on an exception, without rethrowing it. The timeout is a
 * static value, so setTimeOut affects every later request.
 */
package com.talmefen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class NetTool {
	private static final String TAG = NetTool.class.getCanonicalName();

	/**
	 * Milliseconds, used for both the connect timeout and the socket read timeout; the default is
	 * 30 seconds.
	 */
	private static int TIME_OUT = 30 * 1000;

	public static void setTimeOut(int timeout){
		TIME_OUT=timeout;
	}

	public static Bitmap getBitmapFromWeb(String bitmapUrl) {
		InputStream inptStrm = getStreamFromUrl(bitmapUrl);
		if (null != inptStrm) {
			try {
				BufferedInputStream bufIs = new BufferedInputStream(inptStrm,
						1024);
				// decodeStream returns null when the bytes are not a decodable image, and that
				// null is returned as is.
				Bitmap bm = BitmapFactory.decodeStream(bufIs);
				bufIs.close();
				return bm;
			} catch (IOException e) {
			}
		}
		return null;
	}

	public static String getStringFromUrl(String urlStr) {
		String result = null;
		InputStream inptStrm = getStreamFromUrl(urlStr);
		if (null != inptStrm) {
			try {
				// This IOUtils overload decodes with the platform default charset.
				result = IOUtils.toString(inptStrm);
			} catch (IOException e) {
			}
		}
		return result;
	}

	public static InputStream getStreamFromUrl(String path) {
		InputStream inputStream = null;

		HttpGet request = new HttpGet(path);
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);
		// Read timeout: the longest wait for data on an open connection before an exception, which
		// the empty catch turns into a null result.
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);
		HttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpResponse response = client.execute(request);
			// Any status other than 200, including redirects the client does not follow, yields
			// null.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i(TAG, "Response is not ok. url="+path);
				return null;
			}
			inputStream = response.getEntity().getContent();
		} catch (Exception e) {
		}

		return inputStream;
	}
}
