package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.net.TunnelServerNoSSL;
import com.talmefen.net.TunnelServerSSL;
import com.talmefen.p2p.P2PManager;
import com.talmefen.p2p.Vkkp2pi;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import net.fs.client.FSClient;

import org.apache.commons.io.IOUtils;

/**
 * JS-facing wrapper over the P2PManager singleton. Every member except isRunning calls
 * P2PManager.get() without a null check.
 */
public class P2PController extends WaeAbstractJsObject {
	public static boolean isSupportP2P = true;

	@Override
	protected void init() {

	}

	public String getPath() {
		return P2PManager.get().getPath();
	}

	public boolean isRunning() {
		// This is the only getter that returns false, instead of throwing, when no manager exists
		// yet.
		return P2PManager.get() == null ? false : P2PManager.get().isRunning();
	}

	public boolean isCached() {
		return P2PManager.get().isCached();
	}

	public int getStatusCode() {
		return P2PManager.get().getStatusCode();
	}

	public boolean checkCachePath() {
		return isCached();
	}

	public int getHttpPort() {
		return P2PManager.get().getHttpPort();
	}

	public String getVODUrl(String url) {
		return P2PManager.get().getVodUrl(url);
	}

	public String getCachedPath() {
		return P2PManager.get().getCachePath();
	}

	public String getPreCachedUrl(String url) {
		return P2PManager.get().getPreCachePath(url);
	}

	public String getPossiblePreCachePath(String url) {
		return P2PManager.get().getPossiblePreCachePath(url);
	}

	public void stop() {
		P2PManager.get().stop();
	}

	public void writeconfig(String conf) {
		P2PManager m = P2PManager.get();
		m.writeconfig(conf);
	}

	public String readVodConfig() {
		String config_name = "vod.ini";
		// The resource path is built from this class's package, so vod.ini must sit beside this
		// class. Example: "/com/prisavo/wae/jsobject/vod.ini".
		String resPath = new StringBuilder()
				.append("/" + this.getClass().getPackage().getName())
				.toString().replace(".", "/") + "/" + config_name;
		InputStream in = getClass().getResourceAsStream(resPath);
		try {
			String config_string = IOUtils.toString(in);
			return config_string;
		} catch (IOException e) {

		} finally {
			try {
				in.close();
			} catch (IOException e) {

			}
		}
		// A resource that cannot be read yields "" rather than null.
		return "";
	}

	public String searchPath(String dirname) {
		try {
			List<String> lines = IOUtils.readLines(new FileInputStream(
					"/proc/mounts"));
			// Walks /proc/mounts from the last entry backwards, so later mounts win. The loop
			// stops before index 1, so the first two lines are never checked.
			for (int i = lines.size() - 1; i > 1; i--) {
				String item = lines.get(i);
				// The second whitespace-separated field of a mounts line is the mount point.
				String[] items = item.split("\\s+");
				if (items == null || items.length < 2 || items[1] == null)
					continue;
				File cachedir = new File(items[1] + "/" + dirname);
				Log.d("p2p", "check cache dir ::: " + cachedir.getAbsolutePath());
				if (cachedir.isDirectory()) {
					return cachedir.getAbsolutePath();
				}
			}
		} catch (IOException e1) {

		}

		// Fallback used when no mount point holds the directory or /proc/mounts cannot be read.
		File cachedir = new File("/sdcard/" + dirname);
		if (cachedir.isDirectory()) {
			return cachedir.getAbsolutePath();
		}
		return null;
	}

	public void resetVodMode() {
		String native_dir = view.activity.getCacheDir() + "/vodpeer";
		File ndir = new File(native_dir);
		if (!ndir.exists()) {
			ndir.mkdir();
		}
		String config_string = readVodConfig();

		String cache_path = searchPath("vodcache");
		if (cache_path != null) {

			// Only the first "cache_path=cache/" is replaced. The found path is inserted without a
			// trailing slash.
			config_string = config_string.replaceFirst("cache_path=cache/",
					"cache_path=" + cache_path);
		}

		// init2 takes the edited config, so the cache path must be patched in before this call.
		P2PManager p2pManager = P2PManager.init2(native_dir, config_string);
		if (cache_path != null)
			p2pManager.setCachePath(cache_path);
		// A running instance is shut down and given one second before checkLib runs.
		if (p2pManager.isRunning()) {
			Vkkp2pi.fini();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}
		p2pManager.checkLib();
	}

	/**
	 * Returns true at once if already running. The callbacks are attached only on a fresh start,
	 * and before m.start() so they are in place when it reports.
	 */
	public boolean start() {
		if (!isSupportP2P)
			return false;
		P2PManager m = P2PManager.get();
		if (m.isRunning())
			return true;
		boolean r = m.checkLib();
		if (r) {
			m.setErrorEvent(new Runnable() {
				public void run() {
					Log.d("P2PControll", "P2PControll onError ");
					// The status code is read when the event fires, not when the callback is
					// registered.
					MessageManager.sendMessage(view, objectId, "Error",
							m.getStatusCode());
				}
			});

			m.setSuccessEvent(new Runnable() {
				public void run() {
					Log.d("P2PControll", "P2PControll onSuccess ");
					MessageManager.sendMessage(view, objectId, "Success",
							m.getStatusCode());
				}
			});
			m.start();
			return true;
		} else
			return false;
	}

	public void keepstart() {
		P2PManager m = P2PManager.get();
		if (!m.isRunning()) {
			start();
		}
	}

	public void keepstartwithcache() {

		Log.d("P2PControll", "P2PControll keepstartwithcache ");
		P2PManager m = P2PManager.get();
		if (!m.isRunning()) {
			Log.d("P2PControll", "P2PControll keepstartwithcache is not running ,start ");
			start();
		} else {
			// If already running, the engine is restarted only when the cache check fails.
			if (!checkCachePath()) {
				Log.d("P2PControll", "P2PControll keepstartwithcache checkCachePath false stop it ");
				stop();
				start();
			}
		}
	}

	public void setDebug(boolean d) {
		P2PManager.get().setDebug(d);
	}

	/**
	 * url is appended without encoding, so any '&' or '#' in it changes the query.
	 */
	public String getInfoUrl(String url) {
		return "http://127.0.0.1:" + getHttpPort()
				+ "/vttcmd/downinfo.do?url=" + url;
	}

	/**
	 * Returns "" on a non-200 response or any I/O failure, so an empty body and a failure look the
	 * same.
	 */
	private String httpget(String url) {
		try {
			URL urlStr = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlStr
					.openConnection();
			conn.setRequestMethod("GET");
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "";
			}
			InputStream inputStream = null;
			try {
				inputStream = conn.getInputStream();
				String r = IOUtils.toString(inputStream);
				return r;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null)
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The port is read on the calling thread. The request runs on a background task, and the reply
	 * is sent as "Add" together with the original url and extra.
	 */
	public void addDownload(String url, String extra) {
		final String req_url = "http://127.0.0.1:" + getHttpPort()
				+ "/vttcmd/downmanual_add.do?sha1=&filename=&autocache=0&url="
				+ url;
		WaeApplication.execute(new Runnable() {
			public void run() {
				String r = httpget(req_url);
				MessageManager.sendMessage(view, objectId, "Add", r, url, extra);
			}
		});
	}

	public void delDownload(String url, String extra) {
		final String req_url = "http://127.0.0.1:"
				+ getHttpPort()
				+ "/vttcmd/downmanual_del.do?sha1=&systime=&sign=&url="
				+ url;
		WaeApplication.execute(new Runnable() {
			public void run() {
				String r = httpget(req_url);
				MessageManager
						.sendMessage(view, objectId, "Del", r, url, extra);
			}
		});
	}

	public void getInfo(String url, String extra) {
		final String req_url = "http://127.0.0.1:"
				+ getHttpPort()
				+ "/vttcmd/downinfo.do?url="
				+ url;
		WaeApplication.execute(new Runnable() {
			public void run() {
				String r = httpget(req_url);
				MessageManager.sendMessage(view, objectId, "Info", r, url,
						extra);
			}
		});
	}

	/**
	 * Shares the "Info" event name with getInfo, but sends only the response body.
	 */
	public void getDownloadInfo() {
		final String req_url = "http://127.0.0.1:" + getHttpPort()
				+ "/vttcmd/downmanual_inf.do";
		WaeApplication.execute(new Runnable() {
			public void run() {
				String r = httpget(req_url);
				MessageManager.sendMessage(view, objectId, "Info", r);
			}
		});
	}

	public boolean supportAccelServer() {
		return true;
	}

	/**
	 * Only http URLs are passed on; any exception from FSClient is ignored.
	 */
	public void resetAccelUrl(String ourl) {
		String surl = ourl.toLowerCase();
		if (surl.startsWith("http://")) {
			try {
				FSClient.resetAccURL(ourl);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * The scheme is matched case-insensitively, but the original-case URL is passed on. Schemes
	 * other than http and https come back unchanged.
	 */
	public String getAccelUrl(String ourl) {
		String surl = ourl.toLowerCase();
		if (surl.startsWith("http://")) {
			try {
				ourl = FSClient.getAccURL(ourl);
			} catch (Exception e) {

			}
		} else if (surl.startsWith("https://")) {
			ourl = TunnelServerSSL.getNoSSLURL(ourl);
		}
		return ourl;
	}

	public String getHiddenURL(String ourl) {
		String surl = ourl.toLowerCase();
		if (surl.startsWith("http://")) {
			ourl = TunnelServerNoSSL.getHiddenURL(ourl);
		} else if (surl.startsWith("https://")) {
			ourl = TunnelServerSSL.getNoSSLURL(ourl);
		}
		return ourl;
	}

	public String getPlayedUrl(String url) {
		return P2PManager.get().getPlayedUrl(url);
	}

	public String getPlayedUrl0(String url, String termID) {
		return P2PManager.get().getPlayedUrl0(url, termID);
	}

	public String getPlayedUrl1(String url, String termID) {
		return P2PManager.get().getPlayedUrl1(url, termID);
	}

	public String getPlayedUrl2(String url, String termID) {
		return P2PManager.get().getPlayedUrl2(url, termID);
	}
	static void log(String msg){
		if (WaeWebChromeClient.isOutputConsoleMessage) {
			Log.d("P2P", msg);
		}
	}
	public void checkAccUrl(String url, final String termId, int delay) {
		log("checkAccUrl: " + url);
		final String nurl = url;
		WaeApplication.execute(new Runnable() {
			public void run() {
				String z1url = getAccelUrl(nurl);
				log("getAccelUrl: " + z1url);
				String z1node = z1url.replaceAll("playlist.m3u8.*$", "");
				String requrl;
				// When acceleration changed the URL, a second accel node and the original node are
				// also sent. Otherwise only the first node is sent.
				if (!z1url.equals(nurl)) {
					String z2url = getAccelUrl(nurl);
					String z2node = z2url.replaceAll("playlist.m3u8.*$", "");
					String nnode = nurl.replaceAll("playlist.m3u8.*$", "");
					requrl = P2PManager.get().getPrepareUrl(z1url, "", z1node,
							z2node, nnode, termId);
				} else {
					requrl = P2PManager.get().getPrepareUrl(z1url, "", z1node,
							"", "", termId);
				}
				log("getPrepareUrl: " + requrl);
				String r = httpget(requrl);
				// The prepare response is used as the path under the local play2a endpoint. A
				// failed request leaves the bare "/playlist/play2a/" path.
				String rurl = "http://127.0.0.1:"
						+ P2PManager.get().getHttpPort() + "/playlist/play2a/"
						+ r;
				log("getPrepareUrl get " + rurl);
				// delay is in milliseconds and holds back only the notification, not the request.
				if (delay > 0) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {

					}
				}
				MessageManager.sendMessage(view, objectId, "PlayedUrlReady",
						rurl, r, requrl);
			}
		});
	}
}
