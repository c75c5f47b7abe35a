package com.prisavo.wae.cloud.market.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.prisavo.market.utils.ApkSilentInstaller;
import com.prisavo.market.utils.UrlTool;
import com.prisavo.tools.ApkInstallUtil;
import com.prisavo.wae.utils.Market.ITerminalManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the apps that the force host names for this model on the device. Every period it asks
 * <host>/index.php/api/force?model_id=<id> for a list in the market's app format:
 * <content><appdata apk_name="pk" ver_code="3" cate_id="9" ico="icon url" download="apk url"/>
 * <appdata apk_name="pk2" action="uninstall"/></content>.
 * A missing or older app is downloaded into the apk cache and installed, an app marked
 * "uninstall" is removed (silently when the system allows it, else through the system
 * installer), and each change is reported to the listener once the package manager shows it.
 */
public class ForceInstallManager implements ITerminalManager {
	private static final String TAG = "TalmefenMarketPlugin";
	private static final long INSTALL_TIMEOUT = 60000;

	public interface InstallEventListener {
		public void onApkInstalled(String pkname, String cate_id, String icon);

		public void onApkInstalled(String pkname);

		public void onApkUninstalled(String pkname);

		public void onApkUpdated(String pkname, String cate_id, String icon, int oldVer, int newVer);
	}

	static class ForcedApp {
		String pkname, cate_id, icon, download;
		int ver_code;
		boolean uninstall;
	}

	private Context context;
	private File apkCache;
	private InstallEventListener listener;
	private Timer timer;
	/** Version each package had when its install or removal was started, -1 when absent. */
	private HashMap<String, Integer> started = new HashMap<String, Integer>();

	public ForceInstallManager(Context context, File apkCache) {
		this.context = context;
		this.apkCache = apkCache;
	}

	public void setInstallEventListener(InstallEventListener listener) {
		this.listener = listener;
	}

	/** (force host, model id, unused, check period in ms), as MarketService passes them. */
	@Override
	public synchronized void beginService(String host, String modelId, String terminalId, long period) {
		stopService();
		if (host == null || host.length() == 0) {
			Log.v(TAG, "No force host, force installation is off");
			return;
		}
		final String url = host.replaceAll("/+$", "") + "/index.php/api/force?model_id=" + Uri.encode(modelId);
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				check(url);
			}
		};
		timer = new Timer();
		if (period > 0) {
			timer.schedule(task, 0, period);
		} else {
			timer.schedule(task, 0);
		}
	}

	@Override
	public synchronized void stopService() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void check(String url) {
		for (ForcedApp app : fetchList(url)) {
			if (reached(app)) {
				report(app);
				continue;
			}
			if (!started.containsKey(app.pkname)) {
				started.put(app.pkname, installedVersion(app.pkname));
			}
			if (app.uninstall) {
				if (!new ApkSilentInstaller(context).uninstall(app.pkname, INSTALL_TIMEOUT)) {
					ApkInstallUtil.uninstallApk(context, app.pkname);
				}
			} else {
				install(app);
			}
			if (reached(app)) {
				report(app);
			}
		}
	}

	private List<ForcedApp> fetchList(String url) {
		List<ForcedApp> apps = new ArrayList<ForcedApp>();
		InputStream is = UrlTool.getStreamFromUrl(url);
		if (is == null) {
			Log.v(TAG, "Force list not available: " + url);
			return apps;
		}
		try {
			XmlPullParser xml = Xml.newPullParser();
			xml.setInput(is, "utf-8");
			for (int ev = xml.next(); ev != XmlPullParser.END_DOCUMENT; ev = xml.next()) {
				if (ev == XmlPullParser.START_TAG && "appdata".equals(xml.getName())
						&& xml.getAttributeValue(null, "apk_name") != null) {
					ForcedApp app = new ForcedApp();
					app.pkname = xml.getAttributeValue(null, "apk_name");
					app.cate_id = xml.getAttributeValue(null, "cate_id");
					app.icon = xml.getAttributeValue(null, "ico");
					app.download = xml.getAttributeValue(null, "download");
					app.uninstall = "uninstall".equals(xml.getAttributeValue(null, "action"));
					try {
						app.ver_code = Integer.parseInt(xml.getAttributeValue(null, "ver_code"));
					} catch (NumberFormatException e) {
					}
					apps.add(app);
				}
			}
		} catch (Exception e) {
			Log.v(TAG, "ERROR: force list " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(is);
		}
		return apps;
	}

	private void install(ForcedApp app) {
		if (app.download == null) {
			return;
		}
		File apk = new File(apkCache, app.pkname + ".apk");
		InputStream is = UrlTool.getStreamFromUrl(app.download);
		if (is == null) {
			Log.v(TAG, "Download failed: " + app.download);
			return;
		}
		try {
			FileUtils.copyInputStreamToFile(is, apk);
		} catch (IOException e) {
			Log.v(TAG, "Download failed: " + app.download);
			return;
		}
		if (context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0) == null) {
			Log.v(TAG, "Not an apk: " + app.download);
			apk.delete();
			return;
		}
		apk.setReadable(true, false);
		Log.v(TAG, "Force installing " + app.pkname + " from " + apk);
		if (!new ApkSilentInstaller(context).install(apk.getAbsolutePath(), INSTALL_TIMEOUT)) {
			ApkInstallUtil.installApk(context, apk);
		}
	}

	private int installedVersion(String pkname) {
		try {
			return context.getPackageManager().getPackageInfo(pkname, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	private boolean reached(ForcedApp app) {
		int ver = installedVersion(app.pkname);
		return app.uninstall ? ver < 0 : ver >= app.ver_code;
	}

	private void report(ForcedApp app) {
		Integer old = started.remove(app.pkname);
		if (old == null || listener == null) {
			return;
		}
		new File(apkCache, app.pkname + ".apk").delete();
		if (app.uninstall) {
			listener.onApkUninstalled(app.pkname);
		} else if (old >= 0) {
			listener.onApkUpdated(app.pkname, app.cate_id, app.icon, old, installedVersion(app.pkname));
		} else if (app.cate_id == null && app.icon == null) {
			listener.onApkInstalled(app.pkname);
		} else {
			listener.onApkInstalled(app.pkname, app.cate_id, app.icon);
		}
	}
}
