/*
 * Provides static HTTP GET helpers built on HttpURLConnection that report every failure as an
 * HCException with a code and a message. connect is the shared entry point: it uses the timeout in
 * seconds for both connecting and reading, does not follow redirects, and returns the body stream
 * only on status 200. get, getLines, download and downloadAppend each call connect, then either
 * collect the body as text or lines or copy its bytes into a local file, overwriting or appending.
 * Their shorter forms use a 10 second timeout.
 */
package com.prisavo.wae.cloud.hlsdownloader;

import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * 下载辅助
 */
public class HC {

	/**
	 * code holds an HTTP status, 300 for any redirect, or -1 for I/O and empty-stream failures;
	 * data holds the message or, for a redirect, the Location header value.
	 */
	public static class HCException extends Exception {

		private static final long serialVersionUID = 588913292588176942L;
		public int code = -1;
		public String data = null;

		public HCException(int e, String msg) {
			code = e;
			data = msg;
		}

	}

	public static void log(String msg) {
		Log.d("HLSDownloader", msg);
	}

	/**
	 * Called from finally blocks, where the streams may already be closed on the success path;
	 * close errors are only printed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 连接URL
	 * 
	 * @param url
	 * @param timeout
	 *            timeout sec
	 * @return InputStream
	 * @throws HCException
	 */
	public static InputStream connect(String url, int timeout)
			throws HCException {
		try {
			URL myFileUrl = new URL(url);
			log("URL-->" + url + " : " + myFileUrl.getHost());
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setConnectTimeout(timeout * 1000);
			conn.setReadTimeout(timeout * 1000);
			conn.setRequestMethod("GET");
			// Redirects are passed back to the caller, which resolves the Location itself, as
			// M3u8down.start does.
			conn.setInstanceFollowRedirects(false);
			conn.connect();
			int code = conn.getResponseCode();
			// redirects are reported to the caller with code 300 and the new location
			if (code >= 300 && code < 400) {
				String loc = conn.getHeaderField("Location");
				throw new HCException(300, loc);
			} else if (code >= 400) {
				throw new HCException(code, "Http Server Error");
			} else if (code > 200) {
				throw new HCException(code, "NOT SUPPORT");
			} else if (code != 200) {
				throw new HCException(code, "UNKOWN ERROR");
			}
			InputStream is = conn.getInputStream();
			if (is == null) {
				throw new HCException(-1, "DATA ERROR");
			}
			return is;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		}
	}

	/**
	 * Get data from URL
	 * 
	 * @param url
	 * @param timeout
	 *            timeout sec
	 * @return String data
	 * @throws HCException
	 */
	public static String get(String url, int timeout) throws HCException {
		try {
			InputStream is = connect(url, timeout);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			int rlen = 0;
			StringBuffer res = new StringBuffer();
			char[] cbuf = new char[10240];
			rlen = rd.read(cbuf);
			// A read of 0 or -1 ends the loop; the 10240-char buffer sets only the chunk size, not
			// a limit on the body.
			while (rlen > 0) {
				res.append(cbuf, 0, rlen);
				rlen = rd.read(cbuf);
			}
			rd.close();
			is.close();
			return res.toString();
		} catch (IOException e) {
			e.printStackTrace();
			throw new HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		}
	}

	/**
	 * 连接URL并获取数据
	 * 
	 * @param url
	 * @return String data
	 * @throws HCException
	 */
	public static String get(String url) throws HCException {
		return get(url, 10);
	}

	/**
	 * get lines from url
	 * 
	 * @param url
	 * @param timeout
	 *            timeout sec
	 * @return String lines
	 * @throws HCException
	 */
	public static ArrayList<String> getLines(String url, int timeout)
			throws HCException {
		try {
			InputStream is = connect(url, timeout);
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			ArrayList<String> reslist = new ArrayList<String>();
			String line = rd.readLine();
			while (line != null) {
				reslist.add(line);
				line = rd.readLine();
			}
			rd.close();
			is.close();
			return reslist;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		}
	}

	/**
	 * get lines from url by GET method
	 * 
	 * @param url
	 * @return String lines
	 * @throws HCException
	 */
	public static ArrayList<String> getLines(String url) throws HCException {
		return getLines(url, 10);
	}

	/**
	 * Copies the response body to localpath, truncating any existing file, and returns the number
	 * of bytes written; a failed transfer can leave a partial file behind.
	 */
	public static long download(String url, String localpath, int timeout)
			throws HCException {
		InputStream is = null;
		FileOutputStream output = null;
		try {
			is = connect(url, timeout);
			output = new FileOutputStream(localpath, false);
			long total = 0;
			int rlen = 0;
			byte[] cbuf = new byte[10 * 10 * 1024]; // 100kb
			rlen = is.read(cbuf);
			while (rlen > 0) {
				output.write(cbuf, 0, rlen);
				total += rlen;
				rlen = is.read(cbuf);
			}
			output.close();
			is.close();
			return total;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		} finally {
			// Closes the streams again if an exception stopped the copy before the explicit closes
			// ran.
			closeQuietly(output);
			closeQuietly(is);
		}
	}

	public static long download(String url, String localpath)
			throws HCException {
		return download(url, localpath, 10);
	}

	/**
	 * Works like download but opens the file in append mode, so successive calls concatenate
	 * bodies; M3u8down relies on this to build one transport stream file from many segments.
	 */
	public static long downloadAppend(String url, String localfile, int timeout)
			throws HCException {
		InputStream is = null;
		FileOutputStream output = null;
		try {
			is = connect(url, timeout);
			output = new FileOutputStream(localfile, true);
			long total = 0;
			int rlen = 0;
			byte[] cbuf = new byte[10 * 10 * 1024]; // 100k data
			rlen = is.read(cbuf);
			while (rlen > 0) {
				output.write(cbuf, 0, rlen);
				total += rlen;
				rlen = is.read(cbuf);
			}
			output.close();
			is.close();
			return total;
		} catch (IOException e) {
			e.printStackTrace();
			throw new HCException(-1,
					"Exception :" + e.getLocalizedMessage());
		} finally {
			closeQuietly(output);
			closeQuietly(is);
		}
	}

	public static long downloadAppend(String url, String localpath)
			throws HCException {
		return downloadAppend(url, localpath, 10);
	}
}
