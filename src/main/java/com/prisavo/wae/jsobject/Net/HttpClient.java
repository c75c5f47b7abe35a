/*
 * Exposes HTTP, local-file and asset fetching to scripts in a WaeWebView. Asynchronous outcomes
 * are posted as messages through MessageManager, and synchronous results are returned as strings.
 * GET fetches funnel through getWithSyncInner and POSTs through sendPostInner; async variants run
 * them on WaeApplication's executor and then call sendMessage with an event type, URL, response
 * code and content. Responses can be kept in a static on-disk cache under sCacheRoot, keyed by an
 * MD5-based path, or in a content-provider store; cache hits return at once while CacheUpdater or
 * a background task refreshes the entry. init must run first, since it captures the thread used as
 * the lock for blocking calls and creates the cache updater.
 */
package com.prisavo.wae.jsobject.Net;

import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.prisavo.tools.DataCacher;
import com.prisavo.tools.data.PropertyContentProviderUtil;
import com.prisavo.view.ProgressView;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.WaeWebView;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpClient extends WaeAbstractJsObject {

	private static final String TAG = "wae";

	/**
	 * Shared by every instance: the first init to find it null sets it. getCachePath prefixes
	 * every cache file with it, so it must end with a separator, which the trailing slash in
	 * setCacheRootPath provides.
	 */
	static String sCacheRoot = null;
	/**
	 * Static like the cache root, so one log file receives output from every instance; null means
	 * log writes only to Logcat.
	 */
	static FileOutputStream debugLogFile = null;
	/**
	 * Names the sixteen cache subdirectories. Indexed by the low four bits of the first MD5 byte,
	 * it also picks which subdirectory holds a given URL.
	 */
	static char[] HexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'A', 'B', 'C', 'D', 'E', 'F' };

	/**
	 * Used only as a monitor: getWithSync waits on it and its worker notifies on it.
	 */
	private Thread mJsThread = null;

	@Override
	protected void init() {
		mJsThread = view.jsObjectHelper.jsThread;
		// The updater needs this instance because it fetches with this object's timeouts and
		// encoding and writes through its cache methods.
		cacheUpdater = new CacheUpdater(this);

		// Only the first instance sets the shared root; later ones reuse it.
		if (sCacheRoot == null) {
			setCacheRootPath(WaeSettings.s().getTVAHOME(view.activity));
		}
	}

	/**
	 * Creates <path>/hccache/ and its sixteen one-letter subdirectories, then adopts it as the
	 * root only if it is a writable directory; on false the previous root is kept. mkdir results
	 * are not checked, so the final isDirectory test decides success. For path "/sdcard/app" the
	 * root becomes "/sdcard/app/hccache/".
	 */
	public boolean setCacheRootPath(String path) {
		String cachePath = path + "/hccache/";
		File fpath = new File(cachePath);
		if (fpath.exists() == false) {
			fpath.mkdir();
		}
		for (int i = 0; i < HexDigits.length; i++) {
			File cpath = new File(cachePath + "/" + HexDigits[i]);
			if (cpath.exists() == false) {
				cpath.mkdir();
			}
		}

		boolean result = false;
		if (fpath.isDirectory() && fpath.canWrite()) {
			sCacheRoot = cachePath;
			result = true;
		}

		return result;
	}

	/**
	 * Replaces any open log file with one opened for appending, so earlier content survives. If
	 * opening fails, the field stays null and logging goes to Logcat only.
	 */
	public void setDebugLogFile(String logfile) {
		if (debugLogFile != null) {
			try {
				debugLogFile.close();
			} catch (IOException e) {
			}
			debugLogFile = null;
		}
		try {
			debugLogFile = new FileOutputStream(logfile, true);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes nothing, not even to Logcat, unless console output is enabled. Each line is flushed
	 * at once so the file holds everything logged so far.
	 */
	private static void log(String content) {
		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.d(TAG, content);
			if (debugLogFile != null) {
				StringBuffer buf = new StringBuffer();
				buf.append(content).append("\n");
				try {
					debugLogFile.write(buf.toString().getBytes());
					debugLogFile.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * In seconds; getWithSyncInner multiplies it by 1000 before passing it to the connection.
	 */
	private int mConnectionTimeOut = 30;

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.mConnectionTimeOut = connectionTimeOut;
	}

	/**
	 * In seconds, converted the same way as the connection timeout.
	 */
	private int mReadTimeOut = 60;

	public void setReadTimeOut(int readTimeOut) {
		this.mReadTimeOut = readTimeOut;
	}

	/**
	 * Charset for decoding responses and for reading and writing cache files. A blank value makes
	 * getWithSyncInner fall back to the default charset.
	 */
	private String mEncoding = "UTF-8";

	public void setEncoding(String encoding) {
		this.mEncoding = encoding;
	}

	private boolean returnCacheData = false;

	public void setReturnCacheData(boolean returnCacheData) {
		this.returnCacheData = returnCacheData;
	}

	/**
	 * Returns 0 at once and fetches on the executor, reading the timeout and encoding fields when
	 * the task runs, not when it is queued. Success posts Complete with code 200. Failures post
	 * Error with -1 for I/O and unknown hosts, the server status for a non-200 reply, and -10 for
	 * security setup or any other exception. The cache is not touched.
	 */
	public int start(final String url) {
		WaeApplication.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = getWithSyncInner(url, mConnectionTimeOut,
							mReadTimeOut, mEncoding);
					sendMessage(view, objectId, "Complete", url, 200, result);
				} catch (UnknownHostException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"Connection Failed", e.getLocalizedMessage());
				} catch (IOException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"Connection Failed", e.getLocalizedMessage());
				} catch (HttpClientException e) {
					sendMessage(view, objectId, "Error", url, e.responseCode,
							"ResponseCode Error");
				} catch (KeyManagementException e) {
					sendMessage(view, objectId, "Error", url, -10,
							"KeyManagementException Error");
				} catch (NoSuchAlgorithmException e) {
					sendMessage(view, objectId, "Error", url, -10,
							"NoSuchAlgorithmException Error");
				} catch (Exception e) {
					sendMessage(view, objectId, "Error", url, -10,
							"Exception Error");
				}
			}

		});
		return 0;
	}

	/**
	 * Works like start, but a successful body is written to the disk cache before Complete is
	 * posted. Every failure reports code -1 with the exception message, except non-200 replies,
	 * which carry the server status.
	 */
	public int startAndSaveCache(final String url) {
		WaeApplication.execute(new Runnable() {

			@Override
			public void run() {
				try {
					String result = getWithSyncInner(url, mConnectionTimeOut,
							mReadTimeOut, mEncoding);
					// A failed cache write is only logged, so Complete still follows.
					setCacheData(url, result);
					sendMessage(view, objectId, "Complete", url, 200, result);
				} catch (UnknownHostException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"Connection Failed", e.getLocalizedMessage());
				} catch (IOException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"Connection Failed", e.getLocalizedMessage());
				} catch (HttpClientException e) {
					sendMessage(view, objectId, "Error", url, e.responseCode,
							"ResponseCode Error");
				} catch (KeyManagementException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"KeyManagementException", e.getLocalizedMessage());
				} catch (NoSuchAlgorithmException e) {
					sendMessage(view, objectId, "Error", url, -1,
							"NoSuchAlgorithmException", e.getLocalizedMessage());
				} catch (Exception e) {
					sendMessage(view, objectId, "Error", url, -1, "Exception",
							e.getLocalizedMessage());
				}
			}

		});
		return 0;
	}

	/**
	 * Goes through the deprecated overload chain, which ends in the four-argument version with the
	 * current read timeout and encoding.
	 */
	public String getWithSync(final String url) {
		return getWithSync(url, mConnectionTimeOut);
	}

	/**
	 * Blocks the caller until a pool thread finishes the fetch, with the progress overlay shown
	 * meanwhile, and caches a successful body. On failure the exception is kept in lastException
	 * and an empty string is returned, so callers must use isError to tell an empty body from a
	 * failure.
	 */
	public String getWithSync(final String url, int timeout, int readTimeOut,
			String encoding) {
		final ResultType syncResult = new ResultType();
		show();

		// Cleared first so that isError reflects only this call.
		lastException = null;

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Thread.State jsThreadState = mJsThread.getState();
				jsThreadState = Thread.State.WAITING;
				{
					try {
						syncResult.result = getWithSyncInner(url, timeout,
								readTimeOut, encoding);
						setCacheData(url, syncResult.result);
					} catch (IOException e) {
						lastException = e;
					} catch (HttpClientException e) {
						lastException = e;
					} catch (Exception e) {
						lastException = e;
					}
				}
				// The completion flag is set under the same lock the caller waits on, so the
				// notify cannot slip in between the caller's check and its wait.
				synchronized (mJsThread) {
					syncResult.isCompleted = true;
					mJsThread.notify();
				}
			}
		};
		WaeApplication.execute(runnable);

		synchronized (mJsThread) {
			try {
				// If the worker already finished, isCompleted is true and the caller skips
				// waiting; otherwise wait releases the lock until notify.
				if (syncResult.isCompleted == false)
					mJsThread.wait();
			} catch (InterruptedException e) {
				// If interrupted, the method carries on with whatever result is present; a null
				// result becomes an empty string.
				e.printStackTrace();
			}
		}

		hide();

		return syncResult.result != null ? syncResult.result : "";
	}

	/**
	 * True only when the most recent getWithSync call failed; no other method sets or clears
	 * lastException.
	 */
	public boolean isError() {
		return lastException != null;
	}

	@Deprecated
	public String getWithSync(final String url, int timeout) {
		return getWithSync(url, timeout, mEncoding);
	}

	@Deprecated
	public String getWithSync(final String url, int timeout, String encoding) {
		return getWithSync(url, timeout, mReadTimeOut, encoding);
	}

	public void getWithAsync(final String url) {
		getWithAsync(url, mConnectionTimeOut);
	}

	/**
	 * Stores the arguments in the instance fields before starting, so they also apply to every
	 * later call that reads those fields.
	 */
	public void getWithAsync(final String url, int timeout, int readTimeOut,
			String encoding) {
		setConnectionTimeOut(timeout);
		setReadTimeOut(readTimeOut);
		setEncoding(encoding);
		log("getWithAsync: start ... " + url);
		start(url);
	}

	public void getWithAsync2(final String url) {
		log("getWithAsync2: start ... " + url);
		getWithAsync2(url, mConnectionTimeOut, mReadTimeOut, mEncoding);
	}

	/**
	 * On a cache hit the stored text is posted at once as Complete with code 0, unlike a network
	 * result's 200, and a background refresh is queued. On a miss the settings are stored and
	 * startAndSaveCache fetches and caches. The timeout and encoding arguments are ignored on a
	 * hit.
	 */
	public void getWithAsync2(final String url, int timeout, int readTimeOut,
			String encoding) {
		String result = getCacheData(url);
		if (result != null) {
			log("getWithSyncByCache Hit in Cache [" + result.length()
					+ "] for " + url);
			cacheUpdater.update(url);
			sendMessage(view, objectId, "Complete", url, 0, result);
		} else {
			setConnectionTimeOut(timeout);
			setReadTimeOut(readTimeOut);
			setEncoding(encoding);
			startAndSaveCache(url);
		}
	}

	@Deprecated
	public void getWithAsync(final String url, int timeout) {
		getWithAsync(url, timeout, mEncoding);
	}

	@Deprecated
	public void getWithAsync(final String url, int timeout, String encoding) {
		getWithAsync(url, timeout, mReadTimeOut, encoding);
	}

	public void clearCacheData(String url) {

	}

	/**
	 * Builds sCacheRoot + hex digit + "/" + Base64 of the URL's MD5 digest. A digest whose first
	 * byte is 0x3C lands under C/. A byte of -3 sign-extends to 0x...FD and lands under D/,
	 * because the mask keeps only the low four bits, giving an index from 0 to 15.
	 */
	private String getCachePath(String url) {
		String uname = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] md5hash = md5.digest(url.getBytes());

			StringBuffer buf = new StringBuffer();
			buf.append(HexDigits[((int) md5hash[0]) & 0x0f]);
			buf.append("/");
			uname = Base64.encodeToString(md5hash, 11);
			buf.append(uname);
			uname = buf.toString();
		} catch (NoSuchAlgorithmException e) {

		}
		if (uname == null) {
			uname = url.replaceAll("[\\&=+%/:?#]+", "");
		}
		uname = sCacheRoot + uname;
		return uname;
	}

	/**
	 * Returns null when the file is missing or unreadable or reading fails, which callers treat as
	 * a miss.
	 */
	public String getCacheData(String url) {
		String text = null;
		File cfile = new File(getCachePath(url));
		if (cfile.canRead() == true) {
			try {
				text = FileUtils.readFileToString(cfile, mEncoding);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return text;
	}

	/**
	 * Overwrites or creates the file for this URL and returns false, after logging, when the write
	 * fails. The logged canWrite is false for a file that does not exist yet.
	 */
	public boolean setCacheData(String url, String data) {
		boolean result = false;
		File cfile = new File(getCachePath(url));
		log("setCacheData : " + cfile.getAbsolutePath() + " : "
				+ cfile.canWrite());
		try {
			FileUtils.writeStringToFile(cfile, data, mEncoding);
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
			log("setCacheData failed : " + e.getLocalizedMessage());
		}

		return result;
	}

	/**
	 * Serves a cached copy at once and queues a refresh. Only a miss blocks on the network,
	 * through getWithSync, which caches the body and returns "" on failure.
	 */
	public String getWithSyncByCache(String url) {
		String result = "";
		result = getCacheData(url);
		if (result != null) {
			log("getWithSyncByCache Hit in Cache [" + result.length()
					+ "] for " + url);
			cacheUpdater.update(url);
		} else {
			log("getWithSyncByCache Miss in Cache for " + url);
			result = getWithSync(url);
			log("getWithSyncByCache Get in Net [" + result.length()
					+ "] for " + url);
		}

		return result;
	}

	/**
	 * Created in init; null before init runs.
	 */
	CacheUpdater cacheUpdater = null;

	/**
	 * Drains a deduplicated queue of URLs, refetching each one and overwriting its cache file.
	 * preloadIsRunning marks a drain in progress, and update starts a new run only when it is
	 * false.
	 */
	public static class CacheUpdater implements Runnable {
		ArrayList<String> updateUrlList = new ArrayList<String>();
		public boolean preloadIsRunning = false;
		public HttpClient hc;

		public CacheUpdater(HttpClient httpClient) {
			hc = httpClient;
		}

		@Override
		public void run() {
			preloadIsRunning = true;
			String url = null;
			while (true) {
				// The URL is taken off the list under its lock but fetched outside it, so update
				// can keep adding while a slow request runs.
				synchronized (updateUrlList) {
					if (updateUrlList.size() > 0) {
						url = updateUrlList.remove(0);
					} else {
						url = null;
					}
				}
				if (url == null) {
					break;
				} else {
					// Failures are swallowed and the URL is not requeued, so its old cache file
					// stays until a later update succeeds.
					try {
						log("getWithSyncByCache start update with list size ["
								+ updateUrlList.size() + "] for " + url);
						String res = hc.getWithSyncInner(url,
								hc.mConnectionTimeOut, hc.mReadTimeOut,
								hc.mEncoding);
						hc.setCacheData(url, res);
						log("getWithSyncByCache get update result ["
								+ res.length() + "] for " + url);
					} catch (IOException e) {
					} catch (HttpClientException e) {
					} catch (KeyManagementException e) {
					} catch (NoSuchAlgorithmException e) {
					} catch (Exception e) {
					}
				}
			}

			preloadIsRunning = false;
		}

		/**
		 * Ignores a URL that is already waiting. A URL currently being fetched has left the list,
		 * so it can be queued again.
		 */
		public void update(String url) {
			synchronized (updateUrlList) {
				if (updateUrlList.contains(url) == false) {
					updateUrlList.add(url);
					log("getWithSyncByCache add update with list size ["
							+ updateUrlList.size() + "] for " + url);
				} else {
					return;
				}
			}
			if (preloadIsRunning == false) {
				WaeApplication.execute(this);
			}
		}
	}

	/**
	 * Queues a background fetch that fills or refreshes the disk cache without returning anything
	 * or posting a message.
	 */
	public void preloadCache(String url) {
		cacheUpdater.update(url);
	}

	/**
	 * Created lazily on the first global-cache call.
	 */
	PropertyContentProviderUtil propertyContentProviderUtil = null;

	/**
	 * Uses the content-provider store instead of the disk cache. A hit returns the stored text at
	 * once and refreshes it in the background; a miss fetches on the calling thread behind the
	 * progress overlay. Only non-blank bodies are stored, so a failed or empty fetch never
	 * replaces an entry, and a null result becomes "" in the finally block.
	 */
	public String getWithSyncByGlobalCache(String url) {
		String result = null;

		if (propertyContentProviderUtil == null) {
			propertyContentProviderUtil = PropertyContentProviderUtil
					.getPropertyContentProviderUtil(view.activity);
		}
		try {
			final String endcodeKey = URLEncoder.encode(url, "UTF-8");
			String cacheDataItem = propertyContentProviderUtil
					.getString(endcodeKey);
			if (cacheDataItem != null) {// can get data from cache
				// start async httpGet operation
				Log.d(TAG, "getWithSync with global cache data");
				WaeApplication.execute(new Runnable() {
					@Override
					public void run() {
						String result = null;
						try {
							result = getWithSyncInner(url, mConnectionTimeOut,
									mReadTimeOut, mEncoding);
						} catch (IOException e) {

						} catch (HttpClientException e) {

						} catch (KeyManagementException e) {

						} catch (NoSuchAlgorithmException e) {

						} catch (Exception e) {

						}
						if (result != null && result.trim().length() != 0) {
							propertyContentProviderUtil.putString(endcodeKey,
									result);
						}
					}
				});
				result = cacheDataItem;

			} else {
				show();
				try {
					result = getWithSyncInner(url, mConnectionTimeOut,
							mReadTimeOut, mEncoding);
				} catch (IOException e) {
				} catch (HttpClientException e) {
				} catch (KeyManagementException e) {
				} catch (NoSuchAlgorithmException e) {
				} catch (Exception e) {
				}
				if (result != null && result.trim().length() != 0) {
					propertyContentProviderUtil.putString(endcodeKey, result);
				}
				hide();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} finally {
			if (result == null) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * Posts type, URL and detail as separate message arguments, without the response-code slot
	 * that sendMessage adds.
	 */
	private void simpleSendMessage(String type, String index, String string) {
		MessageManager.sendMessage(view, objectId, type, index, string);
	}

	/**
	 * Probes a URL with HEAD requests on a new thread, following redirects by hand. It posts
	 * CheckOK with the original and final URL for a 2xx reply, or CheckError with the status or
	 * exception message.
	 */
	public void check(final String url, int timeout_sec) {
		// reports CheckOK or CheckError
		if (timeout_sec <= 0) {
			// A non-positive timeout becomes 3 seconds, so 0 gives 3000 ms for both connect and
			// read.
			timeout_sec = 3;
		}
		final int timeout = timeout_sec * 1000;
		Runnable checkTask = new Runnable() {
			@Override
			public void run() {
				try {
					boolean isRedirect = false;
					String real_url = url;
					do {
						isRedirect = false;

						URL urlObj = new URL(real_url);
						HttpClient.log("URL-->" + real_url);
						HttpURLConnection conn = (HttpURLConnection) urlObj
								.openConnection();
						conn.setConnectTimeout(timeout);
						conn.setReadTimeout(timeout);
						conn.setInstanceFollowRedirects(false); // redirects are followed manually
						conn.setRequestMethod("HEAD"); // check just need head
						int status = conn.getResponseCode();
						// Only 301, 302 and 303 are followed; 307 and 308 fall through to the
						// CheckError branch.
						if (status == HttpURLConnection.HTTP_MOVED_TEMP
								|| status == HttpURLConnection.HTTP_MOVED_PERM
								|| status == HttpURLConnection.HTTP_SEE_OTHER) {
							isRedirect = true;
							String new_url = conn.getHeaderField("Location");
							log("URL 302 redirect -->" + new_url);
							if (new_url.indexOf("http://") >= 0) {
								real_url = new_url;
							} else {
								URI u = new URI(real_url);
								URI n = u.resolve(new_url);
								real_url = n.toString();
							}
						} else if (status >= 200 && status <= 299) {
							simpleSendMessage("CheckOK", url, real_url);
						} else {
							simpleSendMessage("CheckError", url, "Code: "
									+ status);
						}
					} while (isRedirect);
				} catch (MalformedURLException e) {
					// can not form a URL after redirect.
					simpleSendMessage("CheckError", url, e.getLocalizedMessage());
				} catch (ProtocolException e) {
					// If the URL does not support the method.
					simpleSendMessage("CheckError", url, e.getLocalizedMessage());
				} catch (IOException e) {
					simpleSendMessage("CheckError", url, e.getLocalizedMessage());
				} catch (URISyntaxException e) {
					// can not form a URL after redirect.
					simpleSendMessage("CheckError", url, 
							e.getLocalizedMessage());
				}
			}
		};
		new Thread(checkTask).start();
	}

	/**
	 * Reads a bundled asset, a local file URI, or anything URL can open over HttpURLConnection,
	 * with timeouts in seconds. Any status other than 200, including other 2xx codes, throws
	 * HttpClientException carrying that status.
	 */
	private String getWithSyncInner(String url, int connectTimeout,
			int readTimeout, String encoding) throws UnknownHostException,
			HttpClientException, MalformedURLException, ProtocolException,
			IOException, NoSuchAlgorithmException, KeyManagementException {
		String text = "";
		if (url.startsWith("file:///android_asset/")) {
			String tempUrl = url.substring("file:///android_asset/".length());
			text = IOUtils.toString(view.activity.getAssets().open(tempUrl),
					encoding);
		} else if (url.startsWith("file://")) {
			// URI.create throws IllegalArgumentException on a malformed URI. Every caller shown
			// here reaches that only through its general Exception handler.
			text = FileUtils.readFileToString(new File(URI.create(url)),
					encoding);
		} else {
			URL urlObj = new URL(url);
			log("URL-->" + url + " : " + urlObj.getHost());
			HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
			
			// Turns off connection-level caching so each call reaches the server.
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);

			conn.setConnectTimeout(connectTimeout * 1000);
			conn.setReadTimeout(readTimeout * 1000);
			conn.setRequestMethod("GET");
			int responseCode = conn.getResponseCode();
			log("URL-->" + url + " : " + responseCode);
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new HttpClientException(responseCode);
			}
			InputStream inputStream = conn.getInputStream();
			if (inputStream == null) {
				log("URL-->" + url + " inputStream is null ");
				throw new HttpClientException(-1);
			}
			// A null or blank encoding reads with IOUtils' default charset.
			if (encoding != null && encoding.trim().length() > 0) {
				log("get result ..." + encoding);
				text = IOUtils.toString(inputStream, encoding);
			} else {
				text = IOUtils.toString(inputStream);
			}
		}
		return text;
	}

	/**
	 * Arguments reach MessageManager as url, responseCode, content, then any extras in order. A
	 * null event type becomes Complete and null content becomes "", so those positions never hold
	 * null.
	 */
	private static void sendMessage(WaeWebView view, int id, String eventType,
			String url, int responseCode, String content, Object... args) {
		eventType = eventType != null ? eventType : "Complete";
		content = content != null ? content : "";
		Object[] all = new Object[3 + args.length];
		all[0] = url;
		all[1] = responseCode;
		all[2] = content;
		System.arraycopy(args, 0, all, 3, args.length);
		MessageManager.sendMessage(view, id, eventType, all);
	}

	/**
	 * Hands the result from the pool thread to the blocked caller in getWithSync. isCompleted is
	 * written under the mJsThread lock, and result is written before it.
	 */
	static class ResultType {
		public String result = null;
		public boolean isCompleted = false;
	}

	/**
	 * Carries an HTTP status, or -1 when no body stream was available. Its message is null because
	 * the superclass constructor gets none.
	 */
	static class HttpClientException extends Exception {
		private static final long serialVersionUID = 7707217313044052742L;
		public int responseCode = -1;

		public HttpClientException(int r) {
			super();
			responseCode = r;
		}
	}

	public static class TrustAnyHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	}

	public static class TrustAnyTrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType)
				throws CertificateException {
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[] {};
		}
	}

	/**
	 * Uses Apache's DefaultHttpClient with none of the instance timeout or encoding settings. It
	 * returns null when the request fails or has no entity, and consumes the entity afterwards to
	 * release its content.
	 */
	public String get(final String url) {

		HttpEntity entity = null;
		String result = null;
		entity = getHttpEntity(url);
		if (entity == null) {
			return null;
		}
		try {
			result = IOUtils.toString(entity.getContent());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (null != entity) {
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Any exception, including network errors, is printed and turned into a null return.
	 */
	private HttpEntity getHttpEntity(String url) {
		HttpEntity entity = null;
		try {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			HttpResponse response = httpclient.execute(httpget);
			entity = response.getEntity();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return entity;
	}

	@Deprecated
	public void getCurrentPageUrl() {
		// Reads view.getUrl on the UI thread, hence the post.
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MessageManager.sendMessage(view, objectId,
						"GetCurrentPageUrl", view.getUrl());
			}
		});
	}

	@Deprecated
	public void getDataAsyncByCallBack(final String url, String functionName) {
		log("getDataAsyncByCallBack");
		WaeApplication.execute(new Runnable() {
			@Override
			public void run() {
				String data = "";
				try {
					data = getWithSyncInner(url, mConnectionTimeOut,
							mReadTimeOut, mEncoding);
				} catch (UnknownHostException e) {
				} catch (IOException e) {
				} catch (HttpClientException e) {
				} catch (KeyManagementException e) {
				} catch (NoSuchAlgorithmException e) {
				} catch (Exception e) {
				}
				if (null != view) {
					view.execScriptLineAsync(functionName
							+ "({ arguments : "
							+ com.prisavo.wae.jsobject.WAE.MessageManager
									.toJson(new String[] { data }) + " })");
				}
			}
		});
	}

	/**
	 * Keeps only the first value of each header and skips the null key, which HttpURLConnection
	 * uses for the status line. Any I/O failure gives "".
	 */
	public String getResponseHeaders(final String urlStr) {
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if (conn.getResponseCode() == -1) {
				Log.w(TAG, "getResponseHeaders response code is -1 !");
			}
			Map<String, List<String>> headFields = conn.getHeaderFields();
			JSONObject jsonObject = new JSONObject();
			if (null == headFields) {
				return "";
			}
			for (Map.Entry<String, List<String>> headFieldEntry : headFields
					.entrySet()) {
				try {
					String name = headFieldEntry.getKey();
					if (null != name) {
						jsonObject.put(headFieldEntry.getKey(),
								headFieldEntry.getValue().get(0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return jsonObject.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	private View progressView = null;

	/**
	 * The touch listener returns true so touches stop at the overlay and do not reach the page
	 * underneath while it shows.
	 */
	private View getProgressViewInner() {
		progressView = ProgressView.getProgressView(view.activity,
				HttpClient.class);
		progressView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		return progressView;
	}

	private void show() {
		// Posted to the UI thread, so the overlay may appear after the caller's request has
		// already started.
		view.activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				view.activity.show(getProgressViewInner(), true);
			}
		});
	}

	private void hide() {
		if (view != null && view.activity != null) {
			view.activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					view.activity.hide(getProgressViewInner());
				}
			});
		}
	}

	/**
	 * Written by the getWithSync worker and read by isError.
	 */
	Exception lastException = null;

	@Override
	public void destory() {
		// Saves DataCacher's data before the base class tears down.
		DataCacher.getDataCacher(view.activity).saveCacheData();
		super.destory();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Downloads on the executor into path, replacing any existing file and creating missing parent
	 * directories first. Timeouts are fixed at 30 seconds whatever the instance settings. A 200
	 * reply posts Success with code 0, a non-200 reply posts Failure with its status, and an
	 * exception posts Failure with -1; path is the content of every message.
	 */
	public void downloadTo(final String downloadUrl, final String path) {
		Runnable downloadTask = new Runnable() {
			@Override
			public void run() {
				log("Downloading " + downloadUrl + " into " + path);
				File f = new File(path);
				// The file is deleted before the request, so a failed download leaves no file
				// rather than the old one.
				if (f.exists() == true) {
					f.delete();
				}
				File d = f.getParentFile();
				if (d != null && d.exists() == false) {
					d.mkdirs();
				}
				File file = new File(path);
				try {
					URL urlObj = new URL(downloadUrl);
					log("downloadUrl: URL-->" + downloadUrl + " : "
							+ urlObj.getHost());
					HttpURLConnection conn = (HttpURLConnection) urlObj
							.openConnection();

					conn.setConnectTimeout(30 * 1000);
					conn.setReadTimeout(30 * 1000);
					conn.setRequestMethod("GET");
					conn.setUseCaches(false);

					int responseCode = conn.getResponseCode();
					log("Downloading " + downloadUrl + " responseCode: "
							+ responseCode);
					if (responseCode != HttpURLConnection.HTTP_OK) {
						sendMessage(view, objectId, "Failure", downloadUrl,
								responseCode, path);
						return;
					}
					InputStream inputStream = conn.getInputStream();
					if (inputStream == null) {
						sendMessage(view, objectId, "Failure", downloadUrl, -1,
								path);
						return;
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						IOUtils.copy(inputStream, fos);
						inputStream.close();
						fos.close();
						sendMessage(view, objectId, "Success", downloadUrl, 0, path);
					} finally {
						inputStream.close();
					}
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				sendMessage(view, objectId, "Failure", downloadUrl, -1, path);
			}
		};
		WaeApplication.execute(downloadTask);
	}

	/**
	 * Sends data as the request body with the given Content-Type. Content-Length and the written
	 * bytes both come from getBytes with the default charset, so they agree; encoding only decodes
	 * the reply. The same timeout applies to connect and read, and a non-200 reply throws
	 * HttpClientException.
	 */
	private String sendPostInner(String url, String type, String data,
			String encoding, int timeout) throws IOException,
			NoSuchAlgorithmException, KeyManagementException,
			HttpClientException {
		String text = "";
		URL urlObj = new URL(url);
		log("Send Post: URL-->" + url + " : " + urlObj.getHost());
		HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

		conn.setConnectTimeout(timeout * 1000);
		conn.setReadTimeout(timeout * 1000);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setUseCaches(false);
		conn.setRequestProperty("Content-Type", type);
		conn.setRequestProperty("Content-Length",
				String.valueOf(data.getBytes().length));

		OutputStream outputStream = conn.getOutputStream();
		outputStream.write(data.getBytes());

		int responseCode = conn.getResponseCode();
		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new HttpClientException(responseCode);
		}
		InputStream inputStream = conn.getInputStream();
		if (inputStream == null) {
			throw new HttpClientException(-1);
		}
		if (encoding != null && encoding.trim().length() > 0) {
			text = IOUtils.toString(inputStream, encoding);
		} else {
			text = IOUtils.toString(inputStream);
		}
		return text;
	}

	/**
	 * Returns "" for any failure, the same as an empty reply, after printing the stack trace.
	 */
	public String sendPostSync(String url, String type, String data,
			String encode, int timeout) {
		try {
			return sendPostInner(url, type, data, encode, timeout);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (HttpClientException e) {
			e.printStackTrace();
		}
		return "";
	}

	public String sendPostSync(String url, String type, String data,
			String encode) {
		return sendPostSync(url, type, data, encode, mConnectionTimeOut);
	}

	public String sendPostSync(String url, String type, String data) {
		return sendPostSync(url, type, data, mEncoding, mConnectionTimeOut);
	}

	/**
	 * Posts Complete with code 200 and the body, or Error with code -1 and the exception message.
	 * A non-200 reply also reports -1; its message is null, which sendMessage turns into "".
	 */
	public void sendPostAsync(final String url, final String type,
			final String data, final String encode, final int timeout) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String r = sendPostInner(url, type, data, encode, timeout);
					sendMessage(view, objectId, "Complete", url, 200, r);
					return;
				} catch (KeyManagementException e) {
					sendMessage(view, objectId, "Error", url, -1,
							e.getLocalizedMessage());
				} catch (NoSuchAlgorithmException e) {
					sendMessage(view, objectId, "Error", url, -1,
							e.getLocalizedMessage());
				} catch (IOException e) {
					sendMessage(view, objectId, "Error", url, -1,
							e.getLocalizedMessage());
				} catch (HttpClientException e) {
					sendMessage(view, objectId, "Error", url, -1,
							e.getLocalizedMessage());
				}
			}
		};
		WaeApplication.execute(runnable);
	}

	public void sendPostAsync(String url, String type, String data,
			String encode) {
		sendPostAsync(url, type, data, encode, mConnectionTimeOut);
	}

	public void sendPostAsync(String url, String type, String data) {
		sendPostAsync(url, type, data, mEncoding, mConnectionTimeOut);
	}

	/**
	 * Posts an empty form-encoded body.
	 */
	public void sendPostAsync(String url) {
		sendPostAsync(url, "application/x-www-form-urlencoded", "", mEncoding,
				mConnectionTimeOut);
	}

	public void sendPostAsync(String url, String data) {
		sendPostAsync(url, "application/x-www-form-urlencoded", data, mEncoding,
				mConnectionTimeOut);
	}
}
