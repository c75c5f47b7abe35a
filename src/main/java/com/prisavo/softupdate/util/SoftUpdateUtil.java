/*
 * Checks a market server for a newer build of an installed Android package, then downloads and
 * installs it. Lookups fetch XML over HTTP from two endpoints built from one shared static base
 * address. One endpoint maps a device type name to a numeric ID; the other must return exactly one
 * appdata element with version and download attributes. The blocking update flow runs in this
 * order: read the installed package with its signatures, resolve the device type, fetch the remote
 * entry, compare versions, choose a timestamp-named file, download into it, check the package name
 * and signer set, then hand the file to the installer. Most failures are caught and reported as
 * null, -1 or false, and setMarketAddr must run before any lookup that should reach another
 * server.
 */
package com.prisavo.softupdate.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.prisavo.softupdate.domain.AppInfo;
import com.prisavo.softupdate.domain.DeviceType;
import com.prisavo.softupdate.domain.UpdateReturnInfo;
import com.prisavo.tools.ApkInstallUtil;
import com.prisavo.tools.CommandExecutor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoftUpdateUtil {

	/**
	 * When true, the private log helper writes debug lines; direct Log.d, Log.w and Log.e calls
	 * ignore this flag.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "SoftUpdate";
	
	public static final String sp_name_tag = "SOFTUPDATE_SP";
	public static final String hasDownloadAndInstallApk_tag = "HAS_DOWNLOADANDINSTALLAPK_TAG";
	
	/**
	 * Device type list endpoint; setMarketAddr replaces it together with the app data endpoint.
	 */
	private static String mDeviceTypesUrlStr = "http://appstore.vendor.example/index.php/api/getversion";
	/**
	 * App data endpoint prefix that already ends in '?', so callers append query parameters
	 * directly.
	 */
	private static String mBaseAppDataAddr = "http://appstore.vendor.example/index.php/api/bao?";
	
	/**
	 * Lazily created single instance; the Context from the first getSoftUpdateUtil call is kept
	 * for every later call.
	 */
	private static SoftUpdateUtil mSoftUpdateUtil = null;
	private Context mCon = null;
	
	/**
	 * Appends the fixed API paths to the given base: a base X yields X/index.php/api/bao? and
	 * X/index.php/api/getversion, so addr should not end with a slash.
	 */
	public static void setMarketAddr(String addr){
		mBaseAppDataAddr = addr+"/index.php/api/bao?";
		mDeviceTypesUrlStr = addr+"/index.php/api/getversion";
	}
	
	/**
	 * Creates the instance on the first call only; later calls ignore con, so the first caller's
	 * Context decides package lookups and storage paths.
	 */
	public static SoftUpdateUtil getSoftUpdateUtil(Context con){
		if(mSoftUpdateUtil == null)
		{
			mSoftUpdateUtil = new SoftUpdateUtil(con);
		}
		return mSoftUpdateUtil;
	}
	
	private SoftUpdateUtil(Context con)
	{
		this.mCon = con;		
	}
	
	
	/**
	 * Runs the whole update on the calling thread with network and file IO, so it must not run on
	 * the Android UI thread. Status is false at the first failing step: package not installed,
	 * unknown device type, not exactly one remote entry, remote version not newer, no target file,
	 * failed download, package or signer mismatch, or installer failure.
	 */
	private UpdateReturnInfo updateSoftWithBlock(String deviceTypeName , String packageName, String downloadApkSaveDirectory)
	{
		UpdateReturnInfo returnInfo = new UpdateReturnInfo();
		//获取当前已经安装的应用的信息
		PackageInfo curAppPackageInfo = null;
		try 
		{
			// GET_SIGNATURES is needed so that isSameSignedPackage can compare the installed
			// signing certificates with those in the downloaded archive.
			curAppPackageInfo = mCon.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
			if(curAppPackageInfo == null)
			{
				returnInfo.returnStatus = false;
				return returnInfo;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			returnInfo.returnStatus = false;
			return returnInfo;
		}		
		//获取该设备的类型号
		int deviceTypeID = getDeviceType(deviceTypeName);
		// -1 is what getDeviceType returns for a null name, a network or parse error, or no
		// matching entry.
		if(deviceTypeID == -1)
		{
			returnInfo.returnStatus = false;
		}
		else
		{
			//获取将要下载的应用的信息
			AppInfo downloadAppInfo = getDownloadAppInfo(packageName, deviceTypeID);
			if(downloadAppInfo == null)
			{
				returnInfo.returnStatus = false;
			}
			else
			{
				int curVersionCode = (int) curAppPackageInfo.versionCode;
				// Equal versions also skip the update: installed 5 against remote 5 returns false,
				// and only remote 6 or higher goes on to download.
				if(curVersionCode>=downloadAppInfo.getVersion())
				{//不必要更新
					Log.d(TAG, "Cur Version Code is "+curVersionCode+", it's newer than "+downloadAppInfo.getVersion());
					returnInfo.returnStatus = false;
				}
				else
				{//下载新的APK
					//创建下载目标
					File apkFile = getWillDownloadFile(downloadApkSaveDirectory);
					//下载新的APK
					boolean isDownloadSuccess = apkFile != null && downloadFile(downloadAppInfo.getDownloadAddr(), apkFile);
					// The && above skips the download when no target file exists, so either
					// condition here means there is no usable APK.
					if(apkFile == null || isDownloadSuccess == false)
					{
						returnInfo.returnStatus = false;
					}
					else if(!isSameSignedPackage(curAppPackageInfo, apkFile))
					{
						Log.w(TAG, "SoftUpdate--> Downloaded apk does not match installed package or signature");
						// The rejected file is removed before failure is reported, so it does not
						// stay in the download directory.
						apkFile.delete();
						returnInfo.returnStatus = false;
					}
					else
					{//安装APK
						// The installer's result decides success; the saved path is filled in only
						// when it reports true.
						boolean isSuccess = ApkInstallUtil.installApk(mCon, apkFile);
						if(isSuccess == false)
						{
							returnInfo.returnStatus = false;
						}
						else
						{
							returnInfo.returnStatus = true;
							returnInfo.downloadFileAbsolutePath = apkFile.getAbsolutePath();
						}
					}
				}				
			}
		}
		
		return returnInfo;
	}
	
	/**
	 * 获取程序更新信息,为了兼容按机型区分版本功能
	 * @param deviceTypeName 
	 * @param packageName 要更新程序的包名
	 * @return
	 */
	@Deprecated
	public AppInfo getUpdateAppInfo(String deviceTypeName , String packageName){
		// Returns null when the package is not installed, the device type is unknown or the lookup
		// fails.
		AppInfo appInfo = null;
		PackageInfo curAppPackageInfo = null;
		try {
			// Flags 0: only the presence of the package matters here, so signatures are not read.
			curAppPackageInfo = mCon.getPackageManager().getPackageInfo(packageName, 0);
			if(curAppPackageInfo == null)
			{
				return appInfo;
			}
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			return appInfo;
		}
		
		int deviceTypeID = getDeviceType(deviceTypeName);
		if(deviceTypeID != -1){
			appInfo = getDownloadAppInfo(packageName,deviceTypeID);
		}

		return appInfo;		
	}
	
	/**
	 * 获取程序更新信息
	 * @param packageName 要更新程序的包名
	 * @return
	 */
	public AppInfo getUpdateAppInfo(String packageName){
		AppInfo appInfo = null;
		
		// Queries without a model_id, unlike the device type overload, and does not require the
		// package to be installed.
		appInfo = getDownloadAppInfo(packageName);

		return appInfo;		
	}
	
	/**
	 * 获取设备类型列表
	 * @return
	 */
	@Deprecated
	public List<DeviceType> getDeviceTypes(){
		// Stays null if the connection fails before parsing starts; if parsing fails partway, the
		// list built up to that point is returned.
		List<DeviceType>  dList = null;
		try {
			URL url = new URL(mDeviceTypesUrlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// 5000 ms connect timeout.
			conn.setConnectTimeout(5000);
			InputStream ins = conn.getInputStream();	
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			DeviceType currentDeviceType = null;
			while(eventType != parser.END_DOCUMENT){
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					dList = new ArrayList<DeviceType>();
					break;
				case XmlPullParser.START_TAG:
					if(parser.getName().equalsIgnoreCase("info")){
						currentDeviceType  = new DeviceType();
						// id must be an integer string; a missing or non-numeric id throws
						// NumberFormatException, which is caught below, ends parsing and returns
						// the list built so far.
						currentDeviceType.deviceTypeID = new Integer(parser.getAttributeValue(null, "id"));
						currentDeviceType.deviceTypeName = parser.getAttributeValue(null, "name");
					}
					break;
				case XmlPullParser.END_TAG:
					// An info element is added only when its end tag is reached.
					if(parser.getName().equalsIgnoreCase("info") && currentDeviceType != null){
						dList.add(currentDeviceType);
						currentDeviceType  = null;
					}
					break;
					
				}
				eventType =parser.next();
			}
			ins.close();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		
		return dList;
	}
	
	/**
	 * 获取设备类型号(为了兼容按机型区分版本功能)
	 * @param deviceTypeName 设备类型名称
	 * @return -1为获取失败
	 */
	@Deprecated
	public int getDeviceType(String deviceTypeName) {
		// A null name returns -1 without making any network request.
		if(deviceTypeName == null)
		{
			return -1;
		}
		
		try 
		{
			// A null stream here covers an unreachable server, an HTTP error or a malformed URL.
			InputStream ins = getNetDataInputStream(mDeviceTypesUrlStr);
			if(ins == null)
			{
		    	return -1;
			}
				
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) 
				{
					case XmlPullParser.START_TAG:
						if(parser.getName().equalsIgnoreCase("info"))
						{
							String name = parser.getAttributeValue(null, "name");
							// The name match is exact and case-sensitive, while the element name
							// check above ignores case; the first usable match wins.
							if(deviceTypeName.equals(name))
							{
                                String id = parser.getAttributeValue(null, "id");
                                // A matching entry with a missing or non-numeric id is skipped,
                                // and the scan goes on to later info elements with the same name.
                                if (id != null) {
                                	try{
                                    return new Integer(parser.getAttributeValue(null, "id"));
                                	}catch(NumberFormatException e){
                                		log("get id when case an exception "+id);
                                		e.printStackTrace();
                                	}
                                }
							}
						}
						break;
				}
				
				eventType = parser.next();
			}
			
			ins.close();
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (XmlPullParserException e) 
		{
			e.printStackTrace();
		}
		
		// Reached after a full scan finds no usable match, or after any caught error.
		return -1;
	}
	
	/**
	 * 获取要下载的应用的信息
	 * @param packageName 要下载的应用的包名
	 * @param deviceTypeID 设备类型号
	 * @return 如果成功，返回要下载的应用的信息；反之，返回null
	 */
	public AppInfo getDownloadAppInfo(String packageName, Integer deviceTypeID)
	{
		AppInfo appInfo = null;
		// A null package returns null before any request is made; deviceTypeID must not be null
		// because toString is called on it.
		if(packageName == null)
		{
			Log.w(TAG, "SoftUpdate--> Package Name can't be null ");
			return appInfo;
		}
		
		try 
		{
			// Example: package p and ID 3 append bao=p&model_id=3 to the prefix; the package name
			// is inserted without URL encoding.
			String appDataUrl = mBaseAppDataAddr+"bao="+packageName + "&model_id="+deviceTypeID.toString();
			log("appDataUrl--->"+appDataUrl);
			InputStream ins = getNetDataInputStream(appDataUrl);
			if(ins == null)
				return null;
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			int count = 0;
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) 
				{
					case XmlPullParser.START_TAG:
						if(parser.getName().equalsIgnoreCase("appdata"))
						{
							// Every appdata element is counted, even one whose version is missing
							// or unparsable, so the count check below still rejects duplicates.
							count++;
							String versionStr = parser.getAttributeValue(null, "version");							
							log(parser.getAttributeValue(null, "download"));
							log("+++"+versionStr+"+++");
							// A blank or non-numeric version leaves appInfo unchanged, so a single
							// such element makes the method return null.
							if(versionStr != null && versionStr.trim().length() > 0){
								try{
									int version = new Integer(versionStr.trim());
									// The download attribute may be null; AppInfo stores it
									// exactly as given.
									appInfo = new AppInfo( packageName, version, parser.getAttributeValue(null, "download"));
								}catch(NumberFormatException e){
									Log.e(TAG, "Version Parse Occur Error."+e.getMessage());
								}
							}
						}
						break;
				}
				eventType=parser.next();
			}
			log("count"+count);
			// Exactly one appdata element is required; zero, or two and more, yield null.
			if(count == 1)
			{
				return appInfo;
				
			}
			else
			{
				String temDisplay = "";
				
				if(count == 0)
				{
					temDisplay = "No App Data";
					Log.w(TAG, "SoftUpdate--> "+temDisplay);
				}
				else
				{
					temDisplay = "App Data Count is "+count+(count>1? " It't too more ":" Count Error" );					
					Log.e(TAG, "SoftUpdate-->"+temDisplay);
				}
				
				ins.close();
				return null;
			}
			
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		// Reached only after a caught IO or XML error.
		return null;
	}
	
	/**
	 * 获取要下载的应用的信息
	 * @param packageName 要下载的应用的包名
	 * @return 如果成功，返回要下载的应用的信息；反之，返回null
	 */
	public AppInfo getDownloadAppInfo(String packageName)
	{
		AppInfo appInfo = null;
		if(packageName == null)
		{
			Log.w(TAG, "SoftUpdate--> Package Name can't be null ");
			return appInfo;
		}
		
		try 
		{
			// Same request without model_id; the parsing below follows the device type overload,
			// including the rule that exactly one appdata element must be present.
			String appDataUrl = mBaseAppDataAddr+"bao="+packageName;
			log("appDataUrl--->"+appDataUrl);
			InputStream ins = getNetDataInputStream(appDataUrl);
			if(ins == null)
				return null;
			
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(ins, "UTF-8");
			int eventType = parser.getEventType();
			int count = 0;
			while(eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType) 
				{
					case XmlPullParser.START_TAG:
						if(parser.getName().equalsIgnoreCase("appdata"))
						{
							count++;
							String versionStr = parser.getAttributeValue(null, "version");							
							log(parser.getAttributeValue(null, "download"));
							log("+++"+versionStr+"+++");
							if(versionStr != null && versionStr.trim().length() > 0){
								try{
									int version = new Integer(versionStr.trim());
									appInfo = new AppInfo( packageName, version, parser.getAttributeValue(null, "download"));
								}catch(NumberFormatException e){
									Log.e(TAG, "Version Parse Occur Error."+e.getMessage());
								}
							}
						}
						break;
				}
				eventType=parser.next();
			}
			log("count"+count);
			// Zero or several appdata elements give null, as in the overload above.
			if(count == 1)
			{
				return appInfo;
				
			}
			else
			{
				String temDisplay = "";
				
				if(count == 0)
				{
					temDisplay = "No App Data";
					Log.w(TAG, "SoftUpdate--> "+temDisplay);
				}
				else
				{
					temDisplay = "App Data Count is "+count+(count>1? " It't too more ":" Count Error" );					
					Log.e(TAG, "SoftUpdate-->"+temDisplay);
				}
				
				ins.close();
				return null;
			}
			
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	/**
	 * 获取文件下载保存目标
	 * @param fileSaveDirectory 目标文件的根目录
	 * @return
	 */
	public File getWillDownloadFile(String fileSaveDirectory) 
	{
		File dir = null;
		File targetFile = null;
		// The name is the current time in milliseconds, so a time of 123456 ms gives 123456.apk.
		String apkNormalName = System.currentTimeMillis()+".apk";  //文件名称用的是当前系统的时间
		
		// With no directory given, mounted external storage is preferred and the app's private
		// data directory is the fallback; a given directory is used as it is.
		if(fileSaveDirectory == null)
		{
			// mCon is needed for the data directory path, and this check only guards the branch
			// that uses it.
			if(mCon == null)
			{
				Log.d(TAG, "SoftUpdate-->Context can't be null ");
				return null;
			}
			
			
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{//存在sdcard
				dir = new File(Environment.getExternalStorageDirectory()+"/prisavo");
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				targetFile = new File(dir,apkNormalName);
				try 
				{
					// Creating and opening the file tests whether external storage is writable; an
					// IOException switches the target to the data directory.
					if(!targetFile.exists())
					{
						targetFile.createNewFile();						
					}
					
					FileOutputStream output = new FileOutputStream(targetFile);
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
					//文件保存在应用数据根目录
					dir = new File(getDownloadPathInData());
					if(!dir.exists())
					{
						dir.mkdirs();
					}
					
					targetFile = new File(getDownloadPathInData(),apkNormalName);
				}
			}
			else
			{//文件保存在应用数据根目录
				dir = new File(getDownloadPathInData());
				if(!dir.exists())
				{
					dir.mkdirs();
				}
				
				targetFile = new File(getDownloadPathInData(),apkNormalName);
			}
		}
		else
		{
			// A caller-supplied directory is not created here but just below.
			dir = new File(fileSaveDirectory);
			targetFile = new File(dir,apkNormalName);
		}		
		
		// Only a directory still missing at this point gets mode 755; the external and data
		// directories above were already created with their default modes.
		if(!dir.exists())
		{
			dir.mkdirs();
			CommandExecutor.changeFilesModeQuicklyForAndroid(dir ,"755");
		}	
		
		if(targetFile != null)
			Log.d(TAG, "Apk Save path is :"+targetFile.getAbsolutePath());
		return targetFile;		
	}
	
	/**
	 * 下载文件
	 * @param downloadAddr 文件的下载地址
	 * @param apkFile 文件下载后保存的地址
	 * @return
	 */
	public boolean downloadFile(String downloadAddr, File apkFile) 
	{
		// Returns true only after the whole body is copied and both streams are closed; a null
		// stream returns false without opening the file, and a copy error leaves what was written
		// so far.
		boolean downloadSuccess = false;
		try 
		{
			InputStream is = getNetDataInputStream(downloadAddr);
			if(is != null)
			{
				FileOutputStream fouts = new FileOutputStream(apkFile);
				// IOUtils.copyLarge streams in buffered chunks and counts bytes as a long, so file
				// size is not limited to the int range.
				IOUtils.copyLarge(is, fouts);
				fouts.close();
				is.close();
				
				CommandExecutor.changeFilesMode(apkFile ,"644");
				//修改下载目标的相关访问模式	
				CommandExecutor.changeFilesMode(apkFile.getParentFile() ,"755");
			
				downloadSuccess = true;
			}
		} 
		catch (FileNotFoundException e) 
		{
			Log.w(TAG, "SoftUpdate--> Download Error");
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.w(TAG, "SoftUpdate--> Download Error");
			e.printStackTrace();
		}
		
		return downloadSuccess;
	}
	
	/**
	 * 该方法用来获取手机网络文件链接的输入流
	 * @param urlStr
	 * @return
	 */
	private InputStream getNetDataInputStream(String urlStr)
	{
		// Opens the connection with a 5000 ms connect timeout and returns the raw response stream,
		// which the caller must close. A malformed URL, a failed connection or an HTTP error
		// status raised as IOException yields null.
		try 
		{
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			return conn.getInputStream();
			
		} 
		catch (MalformedURLException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			Log.e(TAG, "Net Error or Url Error");
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 删除更新程序下载过程中产生的临时文件
	 */
	public boolean deleteDownloadApk(){
		return false;
	}
	
	/**
	 * Example: package name p gives /data/data/p/download; mCon must not be null.
	 */
	public String getDownloadPathInData(){
        return "/data/data/"+mCon.getPackageName()+"/download";
	}
	
	/**
	 * Fails unless the archive parses, both packages have the same name and both carry non-empty
	 * signature arrays. The signers must then be equal as sets, so order and duplicates are
	 * ignored, but an extra or missing signer on either side rejects the APK.
	 */
	private boolean isSameSignedPackage(PackageInfo installed, File apkFile){
		PackageInfo archive = mCon.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if(archive == null || installed.packageName == null || !installed.packageName.equals(archive.packageName)){
			return false;
		}
		// installed must have been read with GET_SIGNATURES; otherwise its signatures are null and
		// this returns false.
		Signature[] installedSigs = installed.signatures;
		Signature[] archiveSigs = archive.signatures;
		if(installedSigs == null || archiveSigs == null || installedSigs.length == 0 || archiveSigs.length == 0){
			return false;
		}
		return new HashSet<Signature>(Arrays.asList(installedSigs)).equals(new HashSet<Signature>(Arrays.asList(archiveSigs)));
	}
	
	private void log(String value){
		if(DEBUG){
			Log.d(TAG, "SoftUpdate--> "+value);
		}
	}
	
}
