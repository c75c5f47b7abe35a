/*
 * Keeps a local folder of HTML packages in step with a remote XML manifest. Each start command
 * hands a config URL to one background thread. That thread prunes old folders, fetches the
 * manifest and compares each package's version with the versions stored in shared preferences. It
 * downloads and unpacks changed packages into a new timestamp-named folder and copies unchanged
 * ones from the newest earlier folder. Only when every step succeeds does it record the new index
 * page path and the package versions; otherwise it deletes the new folder. A start that arrives
 * while the thread is alive is dropped, and the thread calls stopSelf when it ends.
 */
package com.prisavo.wae.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.ui.WidgetBackgroundUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Bound clients get a Messenger backed by IncomingHandler, while started clients trigger the
 * update run through onStartCommand.
 */
@Deprecated
public class WaeHtmlResDownloadService extends Service {

	private static final String TAG = "ZIP_UPDATE";
	public static final String ZIP_CONFIG_ADDR = "ZIP_CONFIG_ADDR";
	public static final String FOLDER_NAME_TAG = "FOLDER_NAME_TAG";
	public static final String SAVE_VERSIONS_COUNT = "SAVE_VERSIONS_COUNT";
	private static final String ZIP_UPDATE_SHAREDPREFERENCES_TAG = "ZIP_UPDATE_SHAREDPREFERENCES_TAG";
	/**
	 * Number of timestamp folders deleteUselessRes keeps. It is replaced from the FOLDER_NAME_TAG
	 * int extra on each start, and being static the last value persists across starts within the
	 * process.
	 */
	private static int SaveFolderCount = 1;

	// 用于Activity和Service通讯
	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * Created with the no-argument constructor while the service is initialised on the main
	 * thread, so it is bound to that thread's Looper; the worker uses it to post the success toast
	 * back there.
	 */
	Handler mHandler = new Handler();

	/**
	 * 处理客户端发给Service的消息的Handler。
	 */
	class IncomingHandler extends Handler { // Handler of incoming messages from
											// clients.

		@Override
		public void handleMessage(Message msg) {
			// Only a default case exists, so every message goes straight to the base Handler.
			switch (msg.what) {
			default:
				break;
			}
			super.handleMessage(msg);
		}

	}

	@Override
	public IBinder onBind(Intent arg0) {
		MyToast.makeText(getApplicationContext(), "binding",
				0).show();
		// The binder delivers client messages to IncomingHandler through mMessenger.
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "Service onCreate");
		super.onCreate();
	}

	/**
	 * The single worker thread; onStartCommand checks isAlive on it to refuse overlapping runs.
	 */
	private Thread preThread = null;


	private int execCheckZipUpdate(Bundle intentBundle) {

		// A null bundle is treated the same as a missing URL, which stops the service without
		// starting a worker.
		final String zip_config_url = intentBundle == null ? null : intentBundle
				.getString(WaeHtmlResDownloadService.ZIP_CONFIG_ADDR);

		if (zip_config_url == null) {
			Log.i(TAG,
					"In WaeHtmlResDownloadService onStartCommand , intent isn't contain data");
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}
		SaveFolderCount = intentBundle.getInt(FOLDER_NAME_TAG, SaveFolderCount);
		final FileOperateUtil fileOperateUtil = FileOperateUtil
				.getFileOperateUtil(this);
		preThread = new Thread(new Runnable() {

			// State shared by the helper methods below: rootHtmlPath is set first in run,
			// newHtmlPath is set just before downloading, and preHtmlPath stays null when no
			// earlier folder exists.
			String rootHtmlPath = null;
			String newHtmlPath = null;
			String preHtmlPath = null;

			@Override
			public void run() {

				// The finally block calls stopSelf on every exit path, including the early returns
				// after a failed fetch or when nothing needs updating.
				try {
					SharedPreferences zipItemsPrefs = getSharedPreferences(
							ZIP_UPDATE_SHAREDPREFERENCES_TAG, MODE_PRIVATE);
					rootHtmlPath = fileOperateUtil.getRootHtmlPath();
					File rootHtmlFile = new File(rootHtmlPath);
					if (!rootHtmlFile.exists()) {
						rootHtmlFile.mkdirs();
					}

					// 首先删除无用的零碎页面
					deleteUselessRes();

					// This runs after pruning, so the folder chosen here is one that survived
					// deleteUselessRes.
					String preHtmlPartPath = getPreFolderName();
					if (preHtmlPartPath != null) {
						preHtmlPath = rootHtmlPath + "/" + preHtmlPartPath;
					}

					// 首先比对本地和服务端的更新情况
					ArrayList<ZipItem> zipItems = null;
					Log.d(TAG, "分析数据，判断是否需要更新相应的Zip包");

					try {
						URL url = new URL(zip_config_url);
						HttpURLConnection conn = (HttpURLConnection) url
								.openConnection();
						// Both timeouts are 10 s. A non-200 response leaves zipItems null, and the
						// check below then ends the run.
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.setRequestMethod("GET");
						int responseCode = conn.getResponseCode();
						if (responseCode == 200) {
							InputStream inputStream = conn.getInputStream();
							zipItems = analyseZIPConfigXml(inputStream);
						} else {
							Log.w(TAG, "ZIP DATA is NULL");
						}

					} catch (IOException e) {
						Log.e(TAG, "ZIP_CONFIG.XML download orrur error ！"
								+ zip_config_url);
						e.printStackTrace();
						return;
					}

					// analyseZIPConfigXml returns null on a parse error or an item name that
					// escapes the root, so such a manifest aborts the run.
					if (zipItems == null || zipItems.isEmpty()) {
						Log.d(TAG, "网络端无数据包");
						return;
					}

					// The first manifest entry names the subfolder used for INDEX_PAGE. It is read
					// before the removal below, so it applies whether or not that entry changed.
					String indexFolderName = zipItems.get(0).name;

					ArrayList<ZipItem> needUpdataZipItems = new ArrayList<ZipItem>(
							3);
					// A missing preference yields -1, and any difference triggers an update, not
					// only a higher server version. For example, stored 4 against server 3 is
					// still re-downloaded, while stored 3 against server 3 is skipped.
					for (ZipItem zipItem : zipItems) {
						int localVersion = zipItemsPrefs
								.getInt(zipItem.name, -1);
						if (localVersion != zipItem.version) {
							needUpdataZipItems.add(zipItem);
						}
					}
					if (needUpdataZipItems == null
							|| needUpdataZipItems.isEmpty()) {
						Log.d(TAG, "Already is the latest, need not update");
						return;
					}
					// ZipItem does not override equals, so removal is by identity; these are the
					// same objects, leaving zipItems holding only unchanged packages.
					for (ZipItem zipItem : needUpdataZipItems) {
						zipItems.remove(zipItem);
					}

					// The folder is named by the current epoch milliseconds, so numeric folder
					// names sort chronologically for getPreFolderName and deleteUselessRes.
					newHtmlPath = rootHtmlPath + "/"
							+ System.currentTimeMillis();
					// 下载更新对应的数据
					Log.d(TAG, "下载更新对应的数据");
					boolean isDownloaded = false;
					if (!needUpdataZipItems.isEmpty()) {
						// 建新目录
						new File(newHtmlPath).mkdirs();
						// The loop stops at the first failed download or unzip and puts that item
						// back in zipItems. isDownloaded is then false, which routes the run to
						// rollback.
						for (ZipItem needUpdateZipItem : needUpdataZipItems) {
							if (downloadZipFile(needUpdateZipItem)
									&& UnZipItem(needUpdateZipItem)) {
								isDownloaded = true;
							} else {
								zipItems.add(needUpdateZipItem);
								isDownloaded = false;
								break;
							}
						}

					}

					// 我们尝试将其他的Item 复制到新的目录
					// 1) zipItems 为空，说明数据已经完成更新；
					// 2) zipItems 不为空，说明一样需要复制数据
					boolean isMoved = true;
					// Unchanged packages are copied from the previous folder. moveFolder returns
					// false when preHtmlPath is null. For example, if the manifest lists A and B,
					// only A changed and no earlier folder exists, B cannot be copied and the
					// whole new folder is discarded.
					if (isDownloaded && !zipItems.isEmpty()) {
						Log.d(TAG, "将未更新的网页移动到新目录");
						for (ZipItem zipItem : zipItems) {
							if (!moveFolder(preHtmlPath, newHtmlPath, zipItem)) {
								isMoved = false;
							}
						}
					} else if (isDownloaded) {
						Log.d(TAG, "数据已经完整更新");
					} else {
						Log.w(TAG, "部分内容未更新，系统将做出回滚!");
					}

					// Downloaded archives in the root are removed whatever the outcome.
					deleteZipFiles();

					// INDEX_PAGE in the "MAIN" preferences gets a trailing slash, for example
					// root/1700000000000/index/. Versions are recorded only here, so a failed run
					// leaves them unchanged and the next run retries the same packages.
					if (isMoved && isDownloaded) {
						getSharedPreferences("MAIN", MODE_PRIVATE)
								.edit()
								.putString(
										"INDEX_PAGE",
										newHtmlPath + "/" + indexFolderName
												+ "/").commit();

						SharedPreferences.Editor editor = zipItemsPrefs.edit();
						for (ZipItem needUpdateZipItem : needUpdataZipItems) {
							editor.putInt(needUpdateZipItem.name,
									needUpdateZipItem.version);
						}
						editor.commit();
						// The notice is posted to the main-thread handler with a delay of 60 000
						// ms.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								MyToast.makeText(WaeHtmlResDownloadService.this,
										"数据已更新，重启后生效",
										1).show();
							}
						}, 1000 * 60);
						
						Log.d(TAG, "数据更新成功");
					} else {
						// On failure the new timestamp folder is deleted and the previous folder
						// and INDEX_PAGE stay as they were.
						try {
							FileUtils.deleteDirectory(new File(newHtmlPath));
						} catch (IOException e) {
							e.printStackTrace();
						}
						Log.w(TAG, "数据更新失败");
					}

					zipItems.clear();

				} finally {
					stopSelf();
				}

			}

			// Only files directly in the root with the extension "zip" are deleted; subfolders are
			// not searched.
			private void deleteZipFiles() {
				Log.d(TAG, "删除下载的ZIP文件");
				File rootFile = new File(rootHtmlPath);
				FileFilter fileFilter = new FileFilter() {

					@Override
					public boolean accept(File pathname) {
						return FilenameUtils.isExtension(pathname.getName(),
								"zip");
					}
				};
				File[] files = rootFile.listFiles(fileFilter);
				if (files != null) {
					for (File file : files) {
						file.delete();
					}
				}

			}

			// When the root has exactly one entry, its name is returned whatever it is. With
			// several entries, the largest numeric directory name wins, for example "2000" from
			// 1000, 2000 and tmp, and non-numeric names are logged and skipped. The method returns
			// null when the root is empty or holds no numeric directory.
			private String getPreFolderName() {
				String folderName = null;
				File rootFile = new File(rootHtmlPath);
				File[] files = rootFile.listFiles();
				if (files != null) {
					int length = files.length;
					if (length > 0) {
						if (length == 1) {
							folderName = files[0].getName();
						} else {
							// 按时间升序排序，取最新的目录 (the newest version folder)
							ArrayList<Long> filenames = new ArrayList<Long>(5);
							for (File curFile : files) {
								if (curFile.isDirectory()) {
									try {
										long fileNameLong = Long
												.valueOf(curFile.getName());
										filenames.add(Long.valueOf(fileNameLong));
									} catch (NumberFormatException e) {
										Log.e(TAG, " NumberFormatException, file name is "
												+ curFile.getName());
									}
								}
							}
							Collections.sort(filenames);
							if (!filenames.isEmpty()) {
								folderName = "" + filenames.get(filenames.size() - 1);
							}
						}
					}
				}
				return folderName;
			}

			/**
			 * 删除多余的网页页面，只保留 SaveFolderCount 个版本，将旧版本进行删除
			 * */
			private void deleteUselessRes() {
				File rootFile = new File(rootHtmlPath);
				File[] files = rootFile.listFiles();
				if (files == null) {
					Log.d(TAG, " deleteUselessRes listFiles is null ");
					return;
				}
				// The early exit counts every entry, files included, while deletion below
				// considers only numeric directories.
				if (files.length <= SaveFolderCount) {
					return;
				}

				ArrayList<Long> filenames = new ArrayList<Long>(5);
				for (File curFile : files) {
					if (curFile.isDirectory()) {
						try {
							long fileNameLong = Long.valueOf(curFile.getName());
							filenames.add(Long.valueOf(fileNameLong));
						} catch (NumberFormatException e) {
							Log.e(TAG, " NumberFormatException, file name is "
									+ curFile.getName());
						}
					}
				}
				Collections.sort(filenames);

				// The oldest numeric folders are removed until SaveFolderCount remain. For
				// example, a count of 1 with 1000, 2000 and 3000 deletes 1000 and 2000; a count of
				// 0 deletes all of them.
				for (int i = 0; i < filenames.size() - SaveFolderCount; i++) {
					File curFile = new File(rootFile, "" + filenames.get(i));
					try {
						FileUtils.deleteDirectory(curFile);
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

			}

			// Unpacks root/name.zip into newHtmlPath/name. Entries are enumerated through
			// ZipInputStream, but their bytes are read through ZipFile.getInputStream.
			private boolean UnZipItem(ZipItem needUpdateZipItem) {
				Log.d(TAG, "Service UnZipItem " + needUpdateZipItem.name);
				String archive = rootHtmlPath + "/" + needUpdateZipItem.name
						+ ".zip";
				String savePath = newHtmlPath + "/" + needUpdateZipItem.name;
				File archiveFile = new File(archive);
				try {
					ZipFile zipFile = new ZipFile(archive);
					ZipInputStream zipIn = new ZipInputStream(
							new FileInputStream(archiveFile));
					ZipEntry zipEntry;
					String canonicalSavePath = new File(savePath)
							.getCanonicalPath();

					while ((zipEntry = zipIn.getNextEntry()) != null) {
						String entryName = zipEntry.getName();
						String path = savePath + "/" + entryName;
						String canonicalPath = new File(path).getCanonicalPath();
						// Every entry must resolve to the target folder or beneath it. An entry
						// such as "../x" resolves outside, throws, and makes the method return
						// false, which rolls the update back.
						if (!canonicalPath.equals(canonicalSavePath)
								&& !canonicalPath.startsWith(canonicalSavePath
										+ File.separator)) {
							throw new IOException(
									"Zip entry is outside of the target dir: "
											+ entryName);
						}
						if (zipEntry.isDirectory()) {
							File decompressDirFile = new File(path);
							if (!decompressDirFile.exists()) {
								decompressDirFile.mkdirs();
							}

						} else {
							// The path always contains "/" because it is built with one, so
							// substring yields the entry's parent folder, which is created first.
							String fileDir = path.substring(0,
									path.lastIndexOf("/"));
							File fileDirFile = new File(fileDir);
							if (!fileDirFile.exists()) {
								fileDirFile.mkdirs();
							}
							File outFile = new File(path);
							if (!outFile.exists()) {
								outFile.createNewFile();
							}
							FileOutputStream fouts = new FileOutputStream(
									outFile);
							BufferedOutputStream bos = new BufferedOutputStream(
									fouts);
							BufferedInputStream bufIn = new BufferedInputStream(
									zipFile.getInputStream(zipEntry));
							byte[] readContent = new byte[1024];
							int readCount = bufIn.read(readContent);
							while (readCount != -1) {
								bos.write(readContent, 0, readCount);
								readCount = bufIn.read(readContent);
							}
							bos.flush();
							bos.close();
							fouts.flush();
							fouts.close();
						}
					}
					zipFile.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				return true;
			}

			// Saves the archive to root/name.zip, replacing any file already there. Only a 200
			// response followed by a complete copy returns true.
			private boolean downloadZipFile(ZipItem needUpdateZipItem) {
				Log.d(TAG, "Service downloadZipFile " + needUpdateZipItem.name);

				String downloadSavePath = rootHtmlPath + "/"
						+ needUpdateZipItem.name + ".zip";

				boolean isDownload = false;
				InputStream inputStream = null;
				FileOutputStream output = null;
				try {
					URL urlStr = new URL(needUpdateZipItem.downloadUrl);
					HttpURLConnection conn = (HttpURLConnection) urlStr
							.openConnection();
					conn.setConnectTimeout(10000);
					conn.setRequestMethod("GET");
					int responseCode = conn.getResponseCode();

					if (responseCode == 200) {
						inputStream = conn.getInputStream();
						File zipFile = new File(downloadSavePath);
						if (zipFile.exists()) {
							zipFile.delete();
						}
						output = new FileOutputStream(zipFile);

						IOUtils.copy(inputStream, output);
						// The finally block still runs after this return, closing both streams
						// before the caller unzips the file.
						return true;
					} else {
						Log.e(TAG, "download zip occur error , URL is ："
								+ needUpdateZipItem.downloadUrl);
						Log.e(TAG,
								"this download url  is not correct! The http response code is "
										+ responseCode);
						isDownload = false;
					}

				} catch (IOException e) {
					Log.e(TAG, "download zip occur error , URL is ："
							+ needUpdateZipItem.downloadUrl);
					Log.e(TAG, e.getMessage());
					isDownload = false;
				} finally {
					try {

						if (inputStream != null) {
							inputStream.close();
						}

						if (output != null) {
							output.close();
						}

					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return isDownload;
			}

			// Copies rather than moves. copyDirectoryToDirectory places prev/name inside
			// curFolderName as curFolderName/name. The method returns false when preFolderName is
			// null or the copy throws.
			private boolean moveFolder(String preFolderName,
					String curFolderName, ZipItem zipItem) {
				boolean isMoved = false;

				if (preFolderName != null) {
					String trueNeedMoveSourceFolder = preFolderName + "/"
							+ zipItem.name;
					File file = new File(curFolderName);

					try {
						FileUtils.copyDirectoryToDirectory(new File(
								trueNeedMoveSourceFolder), file);
						isMoved = true;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return isMoved;
			}

			/**
			 * @param input the ZIP config XML stream, closed when done
			 * @return the ZipItem list
			 */
			private ArrayList<ZipItem> analyseZIPConfigXml(InputStream input) {
				// Each "string" start tag supplies name, type, version and url attributes. A
				// version that fails to parse stays -1, and that item is skipped. A name rejected
				// by isInsideRoot aborts the whole parse with null. The input stream is closed in
				// every case.
				XmlPullParser parser = Xml.newPullParser();
				ArrayList<ZipItem> zipItems = new ArrayList<ZipItem>(5);
				try {
					parser.setInput(input, "UTF-8");
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:
							if (parser.getName().equals("string")) {
								String item_name = parser.getAttributeValue(
										null, "name");
								String item_type = parser.getAttributeValue(
										null, "type");
								String item_version_str = parser
										.getAttributeValue(null, "version");
								String item_downloadUrl = parser
										.getAttributeValue(null, "url");
								int item_version = -1;
								try {
									item_version = Integer
											.parseInt(item_version_str);
								} catch (NumberFormatException e) {
									Log.e(TAG,
											"NumberFormatException , value is "
													+ item_version_str);
								}

								// The name check runs before the version filter, so even an item
								// that would be skipped can abort the parse.
								if (!isInsideRoot(item_name)) {
									throw new XmlPullParserException(
											"Invalid item name: " + item_name);
								}
								if (item_version != -1) {
									ZipItem zipItem = new ZipItem(item_name,
											item_type, item_version,
											item_downloadUrl);
									zipItems.add(zipItem);
								}
							}
							break;
						default:
							break;
						}
						eventType = parser.next();
					}
				} catch (XmlPullParserException e) {

					e.printStackTrace();
					return null;
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					try {
						input.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return zipItems;
			}

			// Accepts only names that resolve strictly beneath the root. "../x" is rejected, as is
			// any name resolving to the root itself, because the separator is appended. A
			// canonicalisation failure also counts as rejection.
			private boolean isInsideRoot(String name) {
				try {
					String rootCanonical = new File(rootHtmlPath)
							.getCanonicalPath();
					String itemCanonical = new File(rootHtmlPath + "/" + name)
							.getCanonicalPath();
					return itemCanonical.startsWith(rootCanonical
							+ File.separator);
				} catch (IOException e) {
					return false;
				}
			}

		});
		// The thread runs on its own; the method returns at once with the same start mode as the
		// missing-URL path.
		preThread.start();

		return START_STICKY_COMPATIBILITY;
	}

	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Bundle intentBundle;
		// A start received while the worker is still running is dropped rather than queued.
		if (preThread != null && preThread.isAlive()) {
			Log.i(TAG,
					"In WaeHtmlResDownloadService onStartCommand , intent is null");
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		}

		if (intent == null) {
			Log.i(TAG,
					"In WaeHtmlResDownloadService onStartCommand , intent is null");
			stopSelf();
			return START_STICKY_COMPATIBILITY;
		} else {
			intentBundle = intent.getExtras();
		}

		return execCheckZipUpdate(intentBundle);

	}

	/**
	 * One manifest entry. There is no equals override, so list operations compare items by
	 * identity.
	 */
	class ZipItem {
		/**
		 * 资源名称
		 * */
		public String name = null;
		/**
		 * 资源类型 目前定义字段为zip
		 * */
		public String type = null;
		/**
		 * 资源版本
		 * */
		public int version = 0;
		/**
		 * 资源对应的下载地址
		 * */

		public String downloadUrl = null;

		public ZipItem(String name, String type, int version,
				String downloadUrl) {
			super();
			this.name = name;
			this.type = type;
			this.version = version;
			this.downloadUrl = downloadUrl;
		}

	}

	/**
	 * Builds a single-line, bold, red, 18-size text view that cannot be clicked, focused or
	 * enabled. Its background comes from WidgetBackgroundUtil with the colour 0xffebebe4.
	 */
	private TextView getNoticeInfoTextView(Context context) {
		TextView infoNotice_TV = new TextView(context);

		Drawable radiusBackground = WidgetBackgroundUtil
				.getRadiusBackground(10, 10, 0xffebebe4);
		infoNotice_TV.setBackgroundDrawable(radiusBackground);

		infoNotice_TV.setTextSize(18);
		infoNotice_TV.setSingleLine(true);
		infoNotice_TV.setClickable(false);
		infoNotice_TV.setFocusable(false);
		infoNotice_TV.setFocusableInTouchMode(false);
		infoNotice_TV.setEnabled(false);
		infoNotice_TV.setTypeface(Typeface.DEFAULT_BOLD);
		infoNotice_TV.setTextColor(Color.RED);

		return infoNotice_TV;

	}

	@SuppressWarnings("unused")
	private void showDebugVersion(String zip_config_url) {
	}

	/**
	 * Only logs; a worker thread still running is not interrupted and continues to its end.
	 */
	@Override
	public void onDestroy() {

		Log.d(TAG, "Service onDestroy");

		super.onDestroy();
	}
}
