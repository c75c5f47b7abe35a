/*
 * Exposes app-market operations to web page script: it downloads, installs, uninstalls, opens and
 * lists apps, and reports events back to the page. Queued downloads and install records come from
 * two services that the MarketPluginAdapter singleton supplies. initMgr binds them lazily, so each
 * public entry point calls it first and falls back to an error code, an empty result or a toast
 * while they are still null. An Observer registered on the download manager turns its
 * notifications into page messages sent through MessageManager. A separate path downloads an APK
 * straight to external storage on a worker thread and opens the platform installer. Nearly every
 * method reads view.activity, so the object must be attached to a view before it is used.
 */
package com.prisavo.wae.jsobject.Market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.prisavo.market.utils.ApkInstallerTools;
import com.prisavo.market.utils.AppInfoXmlUtil;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.net.DownloadeUtil;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.WaeDialog;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.jsobject.Internationalization;
import com.prisavo.wae.jsobject.WAE.MessageManager;
import com.prisavo.wae.utils.Market.AppInfo;
import com.prisavo.wae.utils.Market.IAppDbManager;
import com.prisavo.wae.utils.Market.IAppDownloadManager;
import com.prisavo.wae.utils.Market.MarketPluginAdapter;
import com.prisavo.wae.utils.Market.ObserverArgs;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class Manager extends WaeAbstractJsObject {
	/**
	 * Result codes: the negatives mean failure and 200 means success; errDesc turns a code into
	 * display text.
	 */
	private static final int ERR_C_FAIL = -1, ERR_C_NO_SERVICE = -2, ERR_C_NO_CACHE = -3, ERR_C_NO_TMP = -4, ERR_C_DOWNLOAD_FAIL = -5,
			ERR_C_NO_TASK = -6, ERR_C_OK = 200;
	/**
	 * Event names handed to MessageManager.sendMessage, which the page uses to tell notifications
	 * apart.
	 */
	private static final String E_On_AppInstalled = "AppInstalled", E_On_AppDownloaded = "AppDownloaded",
			E_On_ProgressChanged = "ProgressChanged", E_On_AppDeleted = "AppDeleted";
	private static final int MSG_NO_MEM = 0;
	private static final String TAG = "TalmefenMarketPlugin";

	/**
	 * Filled once by the static block below; errDesc uses a fallback text for any code missing
	 * from it.
	 */
	private static final HashMap<Integer, String> errTable = new HashMap<Integer, String>();
	static {
		errTable.put(ERR_C_OK, "成功");
		errTable.put(ERR_C_FAIL, "失败");
		errTable.put(ERR_C_NO_SERVICE, "服务未启动");
		errTable.put(ERR_C_NO_CACHE, "创建缓存失败");
		errTable.put(ERR_C_NO_TMP, "创建临时文件失败");
		errTable.put(ERR_C_DOWNLOAD_FAIL, "下载文件失败");
		errTable.put(ERR_C_NO_TASK, "无此下载任务");
	}

	/**
	 * Binds the services as early as possible; if the adapter is not ready yet, each later call
	 * retries through initMgr.
	 */
	public Manager() {
		initMgr();
	}

	/**
	 * Returns the table entry for the code, or the fallback text for any code not in the table,
	 * for example -7.
	 */
	private static String errDesc(int code) {
		String ret = errTable.get(code);
		if (ret == null)
			ret = "未知错误";
		return ret;
	}

	public void clearHistory() {
		view.clearHistory();
	}

	/**
	 * When needConfirm is true, a dialog appears only if the back-action setting is CONFIRM, and
	 * with any other setting the call does nothing. The activity finishes only when the pressed
	 * button's label equals the platform OK text, ignoring case. When needConfirm is false, the
	 * activity finishes at once.
	 */
	public void exit(boolean needConfirm) {
		if (needConfirm) {
			String exitStr = Internationalization.get("TAG_EXIT", "EXIT ?");
			if (WaeSettings.s().backAction == WaeSettings.BackAction.CONFIRM) {
				WaeDialog.confirm(view.activity, "", exitStr, new WaeDialog.OnCloseListener() {
					@Override
					public void onClose(Context context, String btnStr) {
						if (context.getString(android.R.string.ok).equalsIgnoreCase(btnStr) && context instanceof Activity) {
							((Activity) context).finish();
						}
					}
				});
			}
		} else
			view.activity.finish();
	}

	public void exit() {
		exit(false);
	}

	public String getModelId() {
		return MarketPluginAdapter.getfModelId();
	}

	public String getModelName() {
		return MarketPluginAdapter.getfModelName();
	}

	/**
	 * Bound to the looper of the thread that constructs this object; toast posts to it from other
	 * threads.
	 */
	private Handler uiHandler = new Handler();

	/**
	 * Both stay null until initMgr gets them from the adapter; once set, download shares dbSev and
	 * notifies myObserver.
	 */
	private IAppDownloadManager download = null;
	private IAppDbManager dbSev = null;

	Context appContext;
	/**
	 * progressDialog and downloadCanceled are shared between the UI thread and the worker thread
	 * of downloadInstallApp.
	 */
	ProgressDialog progressDialog = null;
	boolean downloadCanceled = false;
	/**
	 * Selects the uninstall path in deleteApp; it is only ever assigned true here.
	 */
	boolean useSystemUninstall = true;

	/**
	 * Returns ERR_C_NO_TASK (-6) when no download service is bound; otherwise returns whatever the
	 * download manager reports for that URL.
	 */
	public int inquiryProgress(String remote) {
		initMgr();
		if (download == null) {
			return ERR_C_NO_TASK;
		} else
			return download.inquiryProgress(remote);
	}

	/**
	 * Safe to call repeatedly: it returns at once when both services are set. When the adapter is
	 * missing, the fields stay null and the callers take their fallback. The observer is added
	 * only at the moment the download manager is first obtained, so one instance registers it
	 * once.
	 */
	private void initMgr() {
		if (dbSev != null && download != null)
			return;
		MarketPluginAdapter adpt = MarketPluginAdapter.getInstance();
		if (adpt == null) {
			Log.d("TAG", "adpt????????????????????????????????????????");
			Log.v(TAG, "MarketService is not started");
		} else {
			if (dbSev == null)
				dbSev = adpt.getAppDbManager();
			if (download == null) {
				download = adpt.getAppDownloadManager();
				download.setDbManager(dbSev);

				download.getObservable().addObserver(myObserver);
			}
		}
	}

	/**
	 * Removes the observer so the download manager's observable stops notifying this instance.
	 */
	@Override
	protected void finalize() throws Throwable {
		if (download != null)
			download.getObservable().deleteObserver(myObserver);
		super.finalize();
	}

	public void stopDownload(String remote) {
		initMgr();
		if (download != null)
			download.stopTask(remote);
	}

	/**
	 * Builds a JSON-style array of task strings; for example, tasks a and b give ["a","b"], an
	 * empty set gives [], and no service gives an empty string.
	 */
	public String getAllDownloadTasks() {
		initMgr();
		if (download != null) {
			Set<String> tasks = download.getAllTaskList();
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			int i = 0;
			for (String task : tasks) {
				if (i > 0)
					sb.append(",");
				sb.append("\"" + task + "\"");
				i++;
			}
			sb.append("]");
			return sb.toString();
		}
		return "";
	}

	public void addDownloadInstallApp(String remote) {
		initMgr();
		if (download != null)
			download.addTask(remote);
		else
			toast("No download service");
	}

	/**
	 * Delegates with an empty package name and title.
	 */
	public void addDownloadInstallApp(String remote, String cate, String icon) {
		addDownloadInstallApp(remote, cate, icon, "", "");
	}

	/**
	 * TYPE_SYSTEM_ALERT makes the window draw above other apps' windows; its only button just
	 * dismisses the dialog.
	 */
	public void showdialog(String title) {
		Dialog adb = new AlertDialog.Builder(view.activity).setTitle(title).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		}).create();
		adb.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		adb.show();
	}

	/**
	 * Free space on the data partition in MiB, using integer division; for example, 1000 blocks of
	 * 4096 bytes are 4,096,000 bytes, which gives 3.
	 */
	public long getAvailaleSize() {

		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return availableBlocks * blockSize / 1024 / 1024;
	}

	/**
	 * Blocking download into a fixed folder on external storage. It returns the file's absolute
	 * path on success, "1" if an existing file could not be deleted, "2" if the download threw
	 * IOException, and "3" if no file exists afterwards.
	 */
	public String downloadAppToSdcard(String url) {
		// 文件夹初始化
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/TALMEFEN_MARKET";
		File fpath = new File(path);
		if (!fpath.isDirectory())
			fpath.mkdir();

		// 清除文件夹内所有apk
		File[] all = fpath.listFiles();
		if (all != null) {

			// Any name containing "apk" anywhere is removed, not only names ending in .apk.
			for (int i = 0; i < all.length; i++) {
				File f = all[i];
				if (f.getName().contains("apk"))
					f.delete();
			}
		}

		// 获得文件名
		String name = MD5Util.getMD5Str(url + new Long(System.currentTimeMillis()).toString()) + ".apk";
		// The name hashes the URL together with the current time, so repeated downloads of one URL
		// get different names.
		File result = new File(path + "/" + name);
		String res = null;

		// The delete matters only if a file with this name already exists.
		if (result.isFile() && !result.delete()) {
			res = "1"; // delete failed
		} else {
			try {
				DownloadeUtil.download(view.activity, url, path, name, true);
			} catch (IOException e) {
				e.printStackTrace();
				return "2"; // download failed
			}

			if (result.isFile())
				res = result.getAbsolutePath();
			else
				res = "3"; // download failed

		}

		return res;

	}

	/**
	 * Shows a cancellable progress dialog and runs downloadAppToSdcard on a new thread. On success
	 * it sends a "Success" message carrying the URL to the page and then starts the installer on
	 * the UI thread.
	 */
	public void downloadInstallApp(final String url, final String pkname) {

		Log.d("market", "downloadInstallApp " + url);
		downloadCanceled = false;

		progressDialog = ProgressDialog.show(view.activity, "Download", "Downloading The App");
		progressDialog.setCancelable(true);

		// Cancelling only sets the flag; the worker thread checks it after the download finishes.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				downloadCanceled = true;
			}
		});

		final Activity activity = view.activity;
		Thread workThread = new Thread(new Runnable() {

			public void run() {

				final String apkFile = downloadAppToSdcard(url);

				// The download has already run to the end here; a cancel only discards the result.
				if (downloadCanceled)
					return;

				if (apkFile == "1") {
					progressDialog.dismiss();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(view.activity, "无法删除删除文件，可能之前文件仍然下载中！", Toast.LENGTH_LONG).show();

						}
					});
				} else if (apkFile == "2") {
					progressDialog.dismiss();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(view.activity, "下载失败", Toast.LENGTH_LONG).show();

						}
					});
				} else if (apkFile == "3") {
					progressDialog.dismiss();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(view.activity, "下载失败", Toast.LENGTH_LONG).show();

						}
					});
				} else {
					// Success path: any value other than the three codes is the downloaded file's
					// path.
					progressDialog.dismiss();
					Log.d("market", "download over!");
					final Runnable r = new Runnable() {
						public void run() {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							File nFile = new File(apkFile);
							intent.setDataAndType(Uri.fromFile(nFile), "application/vnd.android.package-archive");
							// FLAG_ACTIVITY_NEW_TASK is set above; the file is then marked for
							// deletion when the VM exits.
							activity.startActivity(intent);
							nFile.deleteOnExit();
						}
					};
					Log.d("market", "download over, start intent!");
					// The page hears about success before the installer activity is started.
					MessageManager.sendMessage(Manager.this.view, Manager.this.objectId, "Success", url);
					activity.runOnUiThread(r);

				}
			}
		});

		workThread.start();

	}

	/**
	 * Wraps category, icon, package name and title in an AppInfo and queues it under the URL.
	 */
	public void addDownloadInstallApp(String remote, String cate, String icon, String pkname, String title) {

		initMgr();
		Log.v(TAG, "download--->url=" + remote + " , cate=" + cate + " , icon=" + icon + " , pkname=" + pkname + " , title=" + title);
		if (download != null) {
			AppInfo app = new AppInfo();
			app.cate_id = cate;
			app.ico = icon;
			app.apk_name = pkname;
			app.cnName = title;
			download.addTask(remote, app);
		} else
			toast("No download service");

	}

	public String getLatestInstalleds() {
		initMgr();
		ArrayList<AppInfo> dd = new ArrayList<AppInfo>();
		if (dbSev != null) {
			List<String> ls = dbSev.getAllInstallRecords();
			PackageManager pm = view.activity.getPackageManager();

			for (String one : ls) {
				AppInfo info = new AppInfo();
				info.apk_name = one;
				String cnn = "";
				try {
					cnn = (String) pm.getApplicationLabel(pm.getApplicationInfo(one, 0));
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				info.cnName = cnn;
				info.ico = dbSev.getAppIcon(one);

				dd.add(info);
			}

		}
		String ret = AppInfoXmlUtil.toXml(dd);
		return ret;


	}
	public void removeApp(String pname){
		deleteApp(pname);
	}
	/**
	 * With system uninstall, this opens the platform uninstall screen and sends no AppDeleted
	 * event. Otherwise a background thread uninstalls silently and reports ERR_C_OK or ERR_C_FAIL
	 * through AppDeleted.
	 */
	public void deleteApp(final  String packageName) {

		if (useSystemUninstall) {
			Uri packageURI = Uri.parse("package:" + packageName);
			Intent uninstallIntent =new Intent(Intent.ACTION_DELETE, packageURI);  
			view.activity.startActivity(uninstallIntent);
		} else {

			new Thread(new Runnable() {
				public void run() {
					// Returns quietly when the view or activity is already gone.
					if (view == null || view.activity == null)
						return;

					boolean ret = ApkInstallerTools.getInstance().UnInstallApkSilence(view.activity, packageName);
					if (ret) {
						sendOnAppDeleted(ERR_C_OK, "ok", packageName);
					} else {
						sendOnAppDeleted(ERR_C_FAIL, "fail", packageName);
					}
				}
			}).start();
		}
	}

	public void openApp(String packageName) {
		PackageManager pm = view.activity.getPackageManager();
		// Packages with no launch intent are ignored.
		Intent it = pm.getLaunchIntentForPackage(packageName);
		if (it != null)
			view.activity.startActivity(it);
	}

	public boolean isAppInstalled(String packageName) {
		boolean ret;
		PackageManager pm = view.activity.getPackageManager();
		try {
			// A NameNotFoundException means the package is not installed.
			ret = (pm.getPackageInfo(packageName, 0) != null);
		} catch (NameNotFoundException e) {
			ret = false;
		}
		return ret;
	}

	public int getAppVersionCode(String packagename) {
		// Stays -1 when the package is not found.
		int versionCode = -1;
		PackageManager packageManager = view.activity.getPackageManager();
		try {
			PackageInfo info = packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	public String getLocalApps() {
		initMgr();
		PackageManager pm = view.activity.getPackageManager();

		List<AppInfo> apps = new ArrayList<AppInfo>();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo one : packages) {
			AppInfo info = new AppInfo();
			info.apk_name = one.packageName;
			info.cnName = one.applicationInfo.loadLabel(pm).toString();
			String ico = "";
			if (dbSev != null) {
				String fn = dbSev.getAppIcon(info.apk_name);
				if (fn.equals(""))
					ico = "";
				else
					ico = "file://" + fn;
			}
			info.ico = ico;

			// Tests the FLAG_SYSTEM bit, so preinstalled system apps are left out.
			if ((one.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.add(info);
			}
		}

		String ret = AppInfoXmlUtil.toXml(apps);
		Log.v(TAG, ret);
		return ret;
	}

	/**
	 * Same lookup as getLocalApps(), but it keeps only the exact package-name match and does not
	 * filter out system apps; no match yields an empty list.
	 */
	public String getLocalApps(String pkname) {
		initMgr();
		PackageManager pm = view.activity.getPackageManager();

		List<AppInfo> apps = new ArrayList<AppInfo>();
		List<PackageInfo> packages = pm.getInstalledPackages(0);
		for (PackageInfo one : packages) {
			AppInfo info = new AppInfo();
			info.apk_name = one.packageName;
			info.cnName = one.applicationInfo.loadLabel(pm).toString();
			String ico = "";
			if (dbSev != null) {
				String fn = dbSev.getAppIcon(info.apk_name);
				if (fn.equals(""))
					ico = "";
				else
					ico = "file://" + fn;
			}
			info.ico = ico;

			if (info.apk_name.equals(pkname)) {
				apps.add(info);
			}
		}

		String ret = AppInfoXmlUtil.toXml(apps);
		Log.v(TAG, ret);
		return ret;
	}

	/**
	 * Checks a minimum argument count for each notification type before forwarding: three for
	 * installed, four for downloaded and progress, and two for message, whose second argument is
	 * shown as a toast. Other types, or shorter lists, are dropped silently.
	 */
	private Observer myObserver = new Observer() {

		@Override
		public void update(Observable observable, Object data) {
			if (data != null && data instanceof ObserverArgs) {
				ObserverArgs args = (ObserverArgs) data;
				Log.v(TAG, "data=" + args.args.toString());
				// type 2: installed, 5: downloaded, 3: progress, 4: message
				if (args.type == 2 && args.args.size() >= 3) {

					MessageManager.sendMessage(view, objectId, E_On_AppInstalled, args.args.get(0), args.args.get(1), args.args.get(2));
					Log.v(TAG, "Message sended");
				} else if (args.type == 5 && args.args.size() >= 4) {

					MessageManager.sendMessage(view, objectId, E_On_AppDownloaded, args.args.get(0), args.args.get(1), args.args.get(2), args.args.get(3));

				} else if ((args.type == 3) && args.args.size() >= 4) {

					MessageManager.sendMessage(view, objectId, E_On_ProgressChanged, args.args.get(0), args.args.get(1), args.args.get(2), args.args.get(3));
				} else if ((args.type == 4) && args.args.size() >= 2) {
					toast((String) args.args.get(1));
				}
			}
		}};

	/**
	 * Each send helper does nothing while no view is attached.
	 */
	private void sendOnProgressChanged(final int prog, final String remote, final String local, final String pk) {
		if (view != null) {
			MessageManager.sendMessage(view, objectId, E_On_ProgressChanged, prog, remote, local, pk);
		}
	}

	private void sendOnError(int code, String msg) {

	}

	/**
	 * Shows the toast directly on the main looper; from any other thread it posts through
	 * uiHandler. Does nothing while no view is attached.
	 */
	private void toast(final String msg) {

		if (view == null)
			return;
		if (Looper.myLooper() != Looper.getMainLooper()) {
			uiHandler.post(new Runnable() {
				
				public void run() {
					Toast.makeText(view.activity, msg, Toast.LENGTH_LONG).show();
				}});
		} else {
			Toast.makeText(view.activity, msg, Toast.LENGTH_LONG).show();
		}

	}

	private void sendOnAppDownloaded(int code, String result, String remote, String local) {

		if (view != null) {
			MessageManager.sendMessage(view, objectId, E_On_AppDownloaded, code, result, remote, local);
			Log.v(TAG, "Message sended");
		}

	}

	private void sendOnAppInstalled(int code, String result, String pkName) {
		if (view != null) {
			MessageManager.sendMessage(view, objectId, E_On_AppInstalled, code, result, pkName);
			Log.v(TAG, "Message sended");
		}
	}

	private void sendOnAppDeleted(int code, String result, String pkName) {
		if (view != null) {
			MessageManager.sendMessage(view, objectId, E_On_AppDeleted, code, result, pkName);
			Log.v(TAG, "Message sended");
		}
	}

	private void sendMsg(String fn, Object[] objs) {

	}

	@Override
	protected void init() {
		// Keeps the application context and retries service binding now that view.activity exists.
		appContext = view.activity.getApplication();
		initMgr();
	}

	// Returns 0 on success, 1 for a missing or empty file, 2 if installation failed
	public int installSlient(String filePath) {

		// A missing file also has length 0, so it returns 1 as well.
		if (filePath == null || filePath.length() == 0)
			return 1;

		File file = new File(filePath);
		if (file == null || file.length() <= 0 || !file.exists() || !file.isFile())
			return 1;

		// "pm install -r" replaces the package if it is already installed.
		String[] args = { "pm", "install", "-r", filePath };
		ProcessBuilder processBuilder = new ProcessBuilder(args);
		Process process = null;
		BufferedReader successResult = null;
		BufferedReader errorResult = null;
		StringBuilder successMsg = new StringBuilder();
		StringBuilder errorMsg = new StringBuilder();
		int result;
		try {

			process = processBuilder.start();
			successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
			errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			String s;
			// Reads stdout until the process closes it, then reads stderr.
			while ((s = successResult.readLine()) != null) {
				successMsg.append(s);
			}
			while ((s = errorResult.readLine()) != null) {
				errorMsg.append(s);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (successResult != null) {
					successResult.close();
				}
				if (errorResult != null) {
					errorResult.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (process != null) {
				process.destroy();
			}
		}

		// Only the stdout text decides the outcome; after an exception stdout is usually empty,
		// which gives 2.
		if (successMsg.toString().contains("Success") || successMsg.toString().contains("success")) 
		{
			result = 0;
		} else 
		{
			result = 2;
		}
		
		Log.d("installSlient", "successMsg:" + successMsg + ", ErrorMsg:" + errorMsg);
		return result;
	}
}
