/*
 * Fetches a URL with an HTTP GET through Apache HttpClient and returns the body as a raw stream, a
 * decoded Bitmap or a String. getStreamFromUrl makes the request, and the other two methods call
 * it and convert its stream. Every method reports failure by returning null, never by throwing,
 * and every request reads the shared static TIME_OUT.
 */
package com.prisavo.market.utils;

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

public class UrlTool {
	private static final String TAG = "TalmefenMarketPlugin";
	/**
	 * Used for both the connect and the read timeout; HttpConnectionParams reads it as
	 * milliseconds, so 30000 is thirty seconds.
	 */
	private static int TIME_OUT = 30000;
	
	/**
	 * The value is passed through unchanged and only affects requests started after this call,
	 * because getStreamFromUrl reads TIME_OUT each time it builds a client.
	 */
	public static void setTimeOut(int sec){
		TIME_OUT = sec;
	}

	public static Bitmap getBitmapFromWeb(String url) {
		Bitmap bitmap = null;
		InputStream in;

		in = UrlTool.getStreamFromUrl(url);
		if (in != null) {
			try {
				BufferedInputStream bufferIn = new BufferedInputStream(in, 1024);
				// decodeStream returns null when the bytes are not a decodable image, so a 200
				// response can still yield null here.
				bitmap = BitmapFactory.decodeStream(bufferIn);
				bufferIn.close();
			} catch (final IOException bte) {
			}

		}
		return bitmap;

	}

	public static String getStringFromUrl(String urlStr) {
		String text = null;
		InputStream in;
		in = UrlTool.getStreamFromUrl(urlStr);
		if (in != null) {
			try {
				text = IOUtils.toString(in);

			} catch (IOException e) {
			}
		}
		return text;
	}

	public static InputStream getStreamFromUrl(String path) {
		InputStream in = null;
		HttpGet httpRequest = new HttpGet(path);

		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT);// 联接超时
		HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT);

		HttpClient httpClient = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		try {
			response = httpClient.execute(httpRequest);
			// Any status other than 200, for example 204 or 404, gives null; any exception from
			// execute also leaves in as its initial null.
			if (response.getStatusLine().getStatusCode() != 200) {
				Log.i(TAG, "Response is not ok. url=" + path);
				return null;
			}
			in = response.getEntity().getContent();
		} catch (Exception e1) {
		}
		return in;

	}
}
