/*
 * Keeps a versioned local copy of web resource packages. A started service fetches an XML list of
 * ZIP packages from the Intent's data URL and compares each package's version with the one stored
 * in SharedPreferences. Changed packages are downloaded and unpacked into a new timestamp-named
 * folder under the root HTML path, and unchanged ones are copied across from the previous folder.
 * All work runs on one background thread whose fields hold the root, new and previous folder paths
 * shared by the helper methods. Only when every download, unpack and copy succeeds are the new
 * index path and package versions saved and a toast posted; otherwise the new folder is deleted
 * and the service stops itself.
 */
package com.prisavo.wae.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.file.FileOperateUtil;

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

/** 用来从服务器下载Zip包，并解压到新的安装目录下，在使用本功能时需要特别注意
 * 1.在SharePreferences中存储的相应的值，value为zip包的版本号，同时存储的依据是相应的name属性
 * 2.安装目录不被删除存储的个数默认为1，可在Intent中增加相应额外信息修改
 * */
@Deprecated
public class WaeNativeResDownloadService extends Service {
	private static final String ZIP_UPDATE_SHAREDPREFERENCES_TAG = "ZIP_UPDATE_SHAREDPREFERENCES_TAG";
	
	private static final String TAG = "ZIP_UPDATE";
	
	public static final String SAVE_VERSIONS_COUNT = "SAVE_VERSIONS_COUNT";
	
	private static final String FOLDER_NAME_TAG = "FOLDER_NAME_TAG";
	
	/**
	 * Number of numeric install folders kept by deleteUselessRes; it is static, so a value taken
	 * from one start Intent stays in force for later starts in the same process.
	 */
	private static int SaveFolderCount = 1;
	/** 获取到的ZIP包，每项包含相应的名字，版本号，downloadUrl等信息 */
	class ZipItem {
		public String name = null;
		public String type = null;
		public int version = 0;
		public String downloadUrl = null;
		
		public ZipItem(String name,String type,int version,String downloadUrl) {
			this.name = name;
			this.type = type;
			this.version = version;
			this.downloadUrl = downloadUrl;
		}
	}
	/**
	 * Created when the service is instantiated on the main thread, so the success toast posted
	 * from the worker thread is shown on the main thread.
	 */
	Handler mHandler = new Handler();
	
	@Override
	public void onCreate() {
		Log.d(TAG,"Service onCreate");
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG,"Cur service "+this);
		// A null Intent carries no config URL, so the service just stops.
		if(intent == null) {
			stopSelf();
		}
		else{
			String zip_config_url = intent.getDataString();
			if(zip_config_url != null) {
				// SAVE_VERSIONS_COUNT wins, then FOLDER_NAME_TAG, then the current static value;
				// with neither extra the count stays as it was, e.g. 1.
				SaveFolderCount = intent.getIntExtra(SAVE_VERSIONS_COUNT, intent.getIntExtra(FOLDER_NAME_TAG, SaveFolderCount));
				final FileOperateUtil fileOperateUtil = FileOperateUtil.getFileOperateUtil(this);
				// The network and file work runs off the main thread; the three path fields are
				// set in run and read by the helper methods below, so those helpers need run to
				// have set rootHtmlPath first.
				new Thread(new Runnable() {
					String rootHtmlPath = null;
					String newHtmlPath = null;
					String preHtmlPath = null;
					@Override
					public void run() {
						try {
							SharedPreferences zipItems_sp = getSharedPreferences(ZIP_UPDATE_SHAREDPREFERENCES_TAG, MODE_PRIVATE);
							//1.创建根目录
							rootHtmlPath = fileOperateUtil.getRootHtmlPath();
							File rootHtmlFile = new File(rootHtmlPath);
							if(!rootHtmlFile.exists()) {
								rootHtmlFile.mkdirs();
							}
							//2.删除无用安装
							deleteUselessRes();
							//3.获取前一个安装文件
							String preHtmlPartPath = getPreFolderName();
							if(preHtmlPartPath != null) {
								preHtmlPath = rootHtmlPath +"/"+ preHtmlPartPath;
							}
							Log.d(TAG, "\u5206\u6790\u6570\u636e\uff0c\u5224\u65ad\u662f\u5426\u9700\u8981\u66f4\u65b0\u76f8\u5e94\u7684Zip\u5305");
							//2.分析数据，并且判断相应的网站是否需要更新，需要更新比较版本号实现
							ArrayList<ZipItem> zipItems = null;
							try {
								URL url = new URL(zip_config_url);
								HttpURLConnection conn = (HttpURLConnection) url.openConnection();
								conn.setConnectTimeout(10000);
								conn.setReadTimeout(10000);
								conn.setRequestMethod("GET");// 设置请求方法为GET
								int responseCode = conn.getResponseCode();
								if(responseCode == 200) {
									InputStream inputStream = conn.getInputStream();
									zipItems = analyseZIPConfigXml(inputStream);
								}
								else {
									Log.w(TAG, "ZIP DATA is NULL");
								}
							} catch (IOException e) {
								Log.e(TAG,"ZIP_CONFIG.XML download orrur error \uff01");
								e.printStackTrace();
								return ;//finally也会被调用
							}
							// A parse failure also yields null, so it ends the run the same way as
							// having nothing to update.
							if(zipItems == null || zipItems.isEmpty()) {
								Log.d(TAG, "Already is the latest, need not update");
								return ;
							}
							//3.解析拿到第一项的名称，这也就是为什么需要保证配置文件的顺序同HTML一致的原因
							String indexFolderName = zipItems.get(0).name;
							//4.返回需要更新的ZipItems
							ArrayList<ZipItem> needUpdataZipItems = new ArrayList<WaeNativeResDownloadService.ZipItem>(3);
							for (ZipItem zipItem : zipItems) {
								// -1 marks a package never installed; any version different from
								// the stored one, higher or lower, schedules a download. E.g.
								// stored 3 and listed 3 stays; listed 2 downloads.
								int versionInSP = zipItems_sp.getInt(zipItem.name, -1);
								if(versionInSP!=zipItem.version) {
									needUpdataZipItems.add(zipItem);
								}
							}
							// After this, zipItems holds only unchanged packages, which must be
							// copied from the previous install rather than downloaded.
							for (ZipItem zipItem : needUpdataZipItems) {
								zipItems.remove(zipItem);
							}
							// Timestamp names keep install folders numeric and increasing, which
							// deleteUselessRes and getPreFolderName rely on to find the oldest and
							// newest.
							newHtmlPath = rootHtmlPath + "/" + System.currentTimeMillis();
							Log.d(TAG, "\u4e0b\u8f7d\u66f4\u65b0\u5bf9\u5e94\u7684\u6570\u636e");
							//4.下载更新对应的数据，解压到相应的位置
							boolean isDownloaded = false;
							boolean isMoved = true;
							if(!needUpdataZipItems.isEmpty()) {
								new File(newHtmlPath).mkdirs();
								// Stops at the first package that fails to download or unpack;
								// that package goes back into zipItems and isDownloaded ends
								// false, so the whole update is discarded.
								for (ZipItem needUpdateZipItem : needUpdataZipItems) {
									if(downloadZipFile(needUpdateZipItem)) {//下载
										if(UnZipItem(needUpdateZipItem)) {//解压
											isDownloaded = true;
											continue;
										}
									}
									zipItems.add(needUpdateZipItem);
									isDownloaded = false;
									break;
								}
							}
							//5.将zipItems中的数据复制到新的安装位置
							Log.d(TAG, "\u5c06\u672a\u66f4\u65b0\u7684\u7f51\u9875\u79fb\u52a8\u5230\u65b0\u76ee\u5f55");
							// With no changed packages isDownloaded stays false, so nothing is
							// copied and the new folder path is deleted below.
							if(isDownloaded && !zipItems.isEmpty()) {
								//只有更新数据成功了，移动数据才有意义
								for (ZipItem zipItem : zipItems) {
									// Any failed copy, including the case of no previous install,
									// marks the update as failed.
									if(!moveFolder(preHtmlPath,newHtmlPath,zipItem)) {//移动数据是否不存在来判断
										isMoved = false;
									}
								}
							}
							// Downloaded archives are removed whether or not the update succeeded.
							deleteZipFiles();
							if(isMoved && isDownloaded) {
								//将index聚合存储下
								getSharedPreferences("MAIN", Context.MODE_PRIVATE).edit().putString("INDEX_PAGE", newHtmlPath + "/" + indexFolderName+"/").commit();

								// Versions are written only after everything succeeded, so a
								// failed run downloads the same packages again on the next start.
								SharedPreferences.Editor editor = zipItems_sp.edit();
								//全部正确才存储新的下载信息
								for (ZipItem needUpdateZipItem : needUpdataZipItems) {
									//更新本地保存的包的版本号
									editor.putInt(needUpdateZipItem.name, needUpdateZipItem.version);
								}
								editor.commit();
								mHandler.post(new Runnable() {

									@Override
									public void run() {
										MyToast.makeText(WaeNativeResDownloadService.this, "\u6570\u636e\u5df2\u66f4\u65b0\uff0c\u91cd\u542f\u540e\u751f\u6548", Toast.LENGTH_LONG).show();
									}
								});
								Log.d(TAG, "\u6570\u636e\u66f4\u65b0\u6210\u529f");
							}
							else{
								try {
									FileUtils.deleteDirectory(new File(newHtmlPath));
								} catch (IOException e) {
									e.printStackTrace();
								}
								Log.w(TAG, "\u6570\u636e\u66f4\u65b0\u5931\u8d25");
							}
							zipItems.clear();
						} finally {
							// Runs on every way out of run, including the early returns, so the
							// service stops after one pass.
							WaeNativeResDownloadService.this.stopSelf();
						}
					}
					//安装完毕后删除Zip包
					private void deleteZipFiles() {
						Log.d(TAG, "\u5220\u9664\u4e0b\u8f7d\u7684ZIP\u6587\u4ef6");
						File rootFile = new File(rootHtmlPath);
						FileFilter fileFilter = new FileFilter() {
							@Override
							public boolean accept(File pathname) {
								return FilenameUtils.isExtension(pathname.getName(), "zip");
							}
						};
						File[] files = rootFile.listFiles(fileFilter);
						for (File file : files) {
							file.delete();
						}
					}
					//2.获取旧版本文件名称
					private String getPreFolderName() {
						File rootFile = new File(rootHtmlPath);
						File[] files = rootFile.listFiles();
						int fileLength = files.length;
						if(fileLength <= 0) {
							return null;
						}
						else if(fileLength == 1) {
							return files[0].getName();
						}
						else{
							ArrayList<Long> filenames = numericFolders(files);
							return filenames.isEmpty() ? null : String.valueOf(filenames.get(filenames.size() - 1));
						}
					}
					//1.删除旧的无用安装
					private void deleteUselessRes() {
						File rootFile = new File(rootHtmlPath);
						File[] files = rootFile.listFiles();
						if(files.length <= SaveFolderCount) {
							//安装包数量不大于最大阀值
							return;
						}
						ArrayList<Long> filenames = numericFolders(files);
						for(int i = 0;i < filenames.size() - SaveFolderCount;++i) {//安装包数量大于阀值，则删除掉对应的文件
							File curFile = new File(rootFile, filenames.get(i)+"");
							try {
								FileUtils.deleteDirectory(curFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					// version folders (numeric names) in ascending order; downloaded ZIPs and other entries skipped
					private ArrayList<Long> numericFolders(File[] files) {
						ArrayList<Long> filenames = new ArrayList<Long>(5);
						for (File file : files) {
							if(file.isDirectory()) {
								try {
									filenames.add(Long.valueOf(file.getName()));
								} catch (NumberFormatException e) {
									Log.e(TAG, " NumberFormatException, file name is " + file.getName());
								}
							}
						}
						Collections.sort(filenames);
						return filenames;
					}
					//3.解压单个Zip包
					private boolean UnZipItem(ZipItem needUpdateZipItem) {
						Log.d(TAG, "Service UnZipItem "+needUpdateZipItem.name);
						String archive = rootHtmlPath+"/"+needUpdateZipItem.name+".zip";
						String savePath = newHtmlPath + "/"+needUpdateZipItem.name;
						File zip_file = new File(archive);
						try {
							ZipFile zf = new ZipFile(archive);
							ZipInputStream zin = new ZipInputStream(new FileInputStream(zip_file));
							while (true) {
								ZipEntry ze = zin.getNextEntry();
								if (ze == null) {
									break;
								}
								String entryName = ze.getName();
								String path = savePath + "/" + entryName;
								// Entries whose canonical path would land outside savePath, e.g. a
								// name containing ../, are skipped.
								if (!isInsideFolder(savePath, path)) {
									continue;
								}
								if (ze.isDirectory()) {
									File decompressDirFile = new File(path);
									if (!decompressDirFile.exists()) {
										decompressDirFile.mkdirs();
									}
								} else {
									// Parent folders are made here too, since an archive need not
									// list a directory entry before its files.
									String fileDir = path.substring(0,path.lastIndexOf("/"));
									File fileDirFile = new File(fileDir);
									if (!fileDirFile.exists()) {
										fileDirFile.mkdirs();
									}
									File f = new File(path);
									if (!f.exists()) {
										f.createNewFile();
									}
									BufferedOutputStream bos = new BufferedOutputStream(
											new FileOutputStream(f));
									BufferedInputStream bi = new BufferedInputStream(
											zf.getInputStream(ze));
									byte[] readContent = new byte[1024];
									int readCount = bi.read(readContent);
									while (readCount != -1) {
										bos.write(readContent, 0, readCount);
										readCount = bi.read(readContent);
									}
									bos.close();
								}
							}
							zf.close();
							return true;
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						return false;
					}
					// Compares canonical paths so . and .. segments are resolved; the separator
					// suffix stops a sibling such as base2 from matching base.
					private boolean isInsideFolder(String baseFolder, String path) throws IOException {
						String basePath = new File(baseFolder).getCanonicalPath();
						String targetPath = new File(path).getCanonicalPath();
						return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
					}
					//1.下载单个Zip包
					private boolean downloadZipFile(ZipItem needUpdateZipItem) {
						Log.d(TAG, "Service downloadZipFile "+needUpdateZipItem.name);
						String downloadSavePath = rootHtmlPath + "/" +needUpdateZipItem.name + ".zip";
						InputStream inputStream = null;
						FileOutputStream fouts = null;
						try {
							URL url = new URL(needUpdateZipItem.downloadUrl);
							HttpURLConnection conn = (HttpURLConnection) url.openConnection();
							conn.setConnectTimeout(10000);
							conn.setRequestMethod("GET");
							int responseCode = conn.getResponseCode();
							if(responseCode == 200) {
								inputStream = conn.getInputStream();
							}
							else{
								return false;
							}
							File zipFile = new File(downloadSavePath);
							if(zipFile.exists()) {
								zipFile.delete();
							}
							fouts = new FileOutputStream(zipFile);
							IOUtils.copy(inputStream, fouts);
							return true;
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								if(inputStream!=null)
								inputStream.close();
								if(fouts!=null)
								fouts.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						return false;
					}
					// Copies prev/name into cur, producing cur/name; returns false when there is
					// no previous install or the copy fails.
					private boolean moveFolder(String preFolderName, String curFolderName, ZipItem zipItem) {
						if(preFolderName == null)//没有旧的安装目录时无数据可移动，返回false
							return false;
						String trueNeedMoveSourceFolder = preFolderName + "/" + zipItem.name;
						File file = new File(curFolderName);
						try {
							FileUtils.copyDirectoryToDirectory(new File(trueNeedMoveSourceFolder), file);
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						}
						return true;
					}

					//解析ZIP配置文件
					private ArrayList<ZipItem> analyseZIPConfigXml(InputStream ins) {
						XmlPullParser parser = Xml.newPullParser();
						ArrayList<ZipItem> zipItems = new ArrayList<ZipItem>(5);
						try {
							parser.setInput(ins, "UTF-8");
							int eventType = parser.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
								case XmlPullParser.START_DOCUMENT:
									break;
								case XmlPullParser.START_TAG:// 获取到标签名称
									if (parser.getName().equals("string")) {// 获取到name节点
										String item_name = parser
												.getAttributeValue(null, "name");
										String item_type = parser
												.getAttributeValue(null, "type");
										int item_version = Integer
												.parseInt(parser
														.getAttributeValue(null, "version"));
										String item_downloadUrl = parser
												.getAttributeValue(null, "url");
										// Rejects names such as ../x that would place the package
										// folder outside the root folder.
										if (!new File(rootHtmlPath + "/" + item_name).getCanonicalPath()
												.startsWith(new File(rootHtmlPath).getCanonicalPath() + File.separator)) {
											throw new XmlPullParserException("Invalid item name: " + item_name);
										}
										ZipItem zipItem = new ZipItem(item_name,item_type,item_version,item_downloadUrl);
										zipItems.add(zipItem);
									}
									break;
								case XmlPullParser.END_TAG:// 获取到标签结束
									break;
								}
								eventType = parser.next();
							}
							return zipItems;
						} catch (XmlPullParserException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
						finally{
							try {
								ins.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						return null;
					}
				}).start();
			}
		}
		// 0 is the value of START_STICKY_COMPATIBILITY.
		return 0;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"Service onDestroy");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
