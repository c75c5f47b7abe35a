/*
 * Keeps a versioned web-app package on device storage up to date. It reads an XML config from a
 * remote URL, or from a fallback URL, that names a version and a zip URL. It downloads that zip,
 * extracts it into rootPath/<version>, records the version in a "version" file and removes other
 * version directories. When nothing is installed yet, doUpdating first tries a copy bundled in the
 * APK assets through updateByLocal. update_pkg runs doUpdating while marking the config URL in
 * urlPak, and updateWithProgress and updateOnBg run it on background threads. Static fields are
 * shared by all instances: the lastUpdateTime heartbeat, the currentUpdateing owner used to stop
 * superseded retries, and the failure runnables and messages.
 */
package com.prisavo.wae.pak;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.Xml;
import android.view.View;

import com.talmefen.tools.MyToast;
import com.prisavo.tools.MD5Util;
import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.wae.WaeApplication;
import com.prisavo.wae.WaeSettings;
import com.prisavo.wae.WaeWebChromeClient;
import com.prisavo.wae.uiAcceleration.nodes.CircleProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WaePackage { 
	
	/**
	 * Number of extra attempts updateWithProgress makes after a failed first one: retry_count++ <
	 * 5 passes for counts 0 to 4, so at most 6 update_pkg calls unless a 404 or a newer update
	 * ends the loop early.
	 */
	public static int UPDATE_MAX_TRIES = 5;
	//Local,  update version is same,  update from network,  fail to update.
	public static final int UPDATE_LOCAL = 0,
	                        UPDATE_SAME  = 1,
	                        UPDATE_NETWORK  = 2,
	                        UPDATE_FAIL= -1;
	/**
	 * When non-null, the constructor puts rootPath under this directory using only the first two
	 * characters of the config URL's MD5 string, so config URLs whose hashes share that prefix
	 * share one directory.
	 */
	public static String debug_root_path = null; 
	public static void setDebugRootPath(String _debug_root_path)
	{
		debug_root_path = _debug_root_path;
	}
	
	/**
	 * Config URLs with an update in progress: update_pkg adds the key before doUpdating and
	 * removes it afterwards, and isDownloading tests for it; the values are always empty strings.
	 */
	static public HashMap<String, String> urlPak = new HashMap<String, String>();
	
	public static String lastUrl = null;
	
	public static boolean isDownloading(String key) {
		log("isDownloading check key : " + key + " : " + urlPak.containsKey(key) );
		return urlPak.containsKey(key);
	}
	
	/**
	 * Callback that receives a URL; an instance is stored by setOnLoadUrlFinish.
	 */
	public interface onloadurlfinish{
		public void loadurl(String url);
	}
	onloadurlfinish monloadurlfinish;
	
	/**
	 * Last download percentage divided by 1.1 and truncated, e.g. rate 50 gives 45.
	 */
	static public int update_rate = 0;
	/**
	 * Set when an HTTP request in downloadFileTo gets 404; the retry loop in updateWithProgress
	 * stops on it and then clears it for the next update.
	 */
	boolean skip_update_retry_since_404 = false;
	/**
	 * Pause after each 10 KB chunk written while extracting; e.g. a 1 MB entry takes 103 reads,
	 * about 10 s of sleeping at 100 ms. updateWithProgress sets it to 0 for its run and restores
	 * it afterwards.
	 */
	int unzip_sleep_ms = 100;
	/**
	 * Cleared at the start of doUpdating and set on its failure paths to say which step failed.
	 */
	public static String errorMessage = null;
	
	/**
	 * Posted to the UI handler after the final failed attempt in updateWithProgress when a version
	 * is installed or initFailRunnable is null.
	 */
	public static Runnable downloadFailRunnable = null;
	/**
	 * Run on the worker thread after each failed attempt, before the 3 s retry pause.
	 */
	public static Runnable downloadFailRunnableFast = null;
	/**
	 * Posted after the final failed attempt when no version is installed (currentVersion is "").
	 */
	public static Runnable initFailRunnable = null;
	public static String errorUrlString = "";
	/**
	 * Instance whose updateWithProgress started most recently; an older retry loop that sees a
	 * different instance here stops. It is cleared only after a successful result.
	 */
	static WaePackage currentUpdateing = null;
	/**
	 * Key listener attached to every progress dialog that updateWithProgress creates.
	 */
	public static View.OnKeyListener updateKeyListener = null;
    /**
     * Logged when a retry loop stops because another instance took over currentUpdateing.
     */
    public static String downloadFailMsg1 = "Download Stopped , Another Process is Downloading!";
    /**
     * Toast text shown with the retry number from the third retry on.
     */
    public static String downloadFailMsg2 = "Download Failed and Retry! ";
    /**
     * Toast text shown after the final failure.
     */
    public static String downloadFailMsg3 = "Download Failed！";
    
    public int get_load_url_idx() {
		return load_url_idx;
	}
	public void set_load_url_idx(int idx) {
		load_url_idx = idx;
	}
	/**
	 * Read from the "name" file, replaced by the config's name attribute, and written back after a
	 * network update.
	 */
	String appName = "";
    /**
     * configUrl is the part of the constructor URL before "|"; rootPath is the storage directory
     * holding the version directories and the bookkeeping files.
     */
    String configUrl, rootPath, targetPath;
	/**
	 * Fallback config URL taken after "|"; it stays null when the constructor URL has no usable
	 * "|".
	 */
	String localConfigUrl;
	/**
	 * Bookkeeping paths under rootPath: version file, name file, downloaded config and temporary
	 * zip.
	 */
	String currentVersionPath, appNamePath, updateConfigPath, updatePackagePath;
	/**
	 * Installed version; "" when the version file is missing or empty, or when its
	 * rootPath/<version> directory does not exist.
	 */
	String currentVersion = "";
	/**
	 * updateVersion and updateUrl are filled by loadConfig from the first <string> element.
	 */
	String updateVersion = "";
	String updateUrl = "";
	Context context;
	int load_url_idx = -1;
	private boolean flag=true;
	/**
	 * size is the Content-Length of the last 200 response, -1 when the server sends none; hasRead
	 * counts bytes of the current download while mark is set.
	 */
	private long size = 1,hasRead=0;
	private int len=0;
	/**
	 * Read buffer of 100 KB reused by every downloadFileTo call on this instance.
	 */
	private byte b[]=new byte[1024 * 100];
	private int index=0;
	/**
	 * Bytes the stream reported as available right after connecting; only logged.
	 */
	public long aviable=(long) 0;
	/**
	 * Receives the download percentage during package downloads; updateWithProgress installs one
	 * that drives its dialog.
	 */
	FileSizeListener mOnFileSizeListener;
	/**
	 * Set when the installed version was extracted from bundled assets instead of downloaded.
	 */
	public boolean isUpdateByLocal = false;
	
	//============================================================================================
	private boolean updateHasCanceled = false;
	/**
	 * Heartbeat timestamp refreshed at each update stage and on every progress chunk;
	 * getUpdateTime and getIdleTime measure the time since it.
	 */
	public static long lastUpdateTime = 0;
	/**
	 * Dialog of the latest updateWithProgress call; a newer call dismisses the old one, and a
	 * worker dismisses its own dialog only if it is still this one.
	 */
	static CircleProgressDialog mpDialog  = null;
	
	public WaePackage(Context context, String url, String _lastUrl){
		lastUrl = _lastUrl;
		this.context = context;
		//====================================================================================
		int s1 = url.indexOf("|");
		log("s1=" + s1);
		if(s1>0){
			this.configUrl = url.substring(0, s1);
			log("configUrl" + configUrl);
			String lu = url.substring(s1+1);
			log("lu"+lu);
			this.localConfigUrl = lu;
			log("tva_config="+configUrl+",local_config="+localConfigUrl);
		}else{
			this.configUrl = url;
		}
		FileOperateUtil.getFileOperateUtil(context);
		//=====================================================================================
		log("waepack: configUrl >>>"+configUrl);
		// Hashing configUrl gives every config URL its own storage directory.
		String urlMd = MD5Util.getMD5Str(configUrl);

		if(debug_root_path == null){
			File appDir = context.getDir(context.getPackageName(), Context.MODE_PRIVATE);
			// Internal home uses the full hash under the app's private dir; any other home uses
			// the first 8 characters under the configured home and creates the directory.
			if(WaeSettings.s().getHomeType() == WaeSettings.TVA_HOME_TYPE.INTERNAL){
				targetPath = appDir.getAbsolutePath() + "/assets/tva_" + urlMd;
			}else{
				targetPath = WaeSettings.s().getTVAHOME(context)+"/tva_"+urlMd.substring(0,8);
				File dir = new File(targetPath);
				if(!dir.isDirectory()){
		        	dir.mkdirs();  
		        }  
			}
			this.rootPath = targetPath;
		}else{
			this.rootPath = debug_root_path+"/" + urlMd.substring(0,2);
			
		}
		log("waepack: rootpath >>>"+rootPath);
		File rootPathFile = new File(rootPath);
		if(!rootPathFile.exists()){
			rootPathFile.mkdirs();
		}
		
		currentVersionPath = rootPath + "/version";
		appNamePath = rootPath + "/name";
		updateConfigPath = rootPath + "/update_config.xml";
		updatePackagePath = rootPath + "/wae_update.zip";
		try {
			// Whitespace is stripped so a trailing newline does not break version comparisons. A
			// version whose directory is gone counts as not installed, which makes doUpdating
			// reinstall it. A missing file keeps the "" default.
			currentVersion = IOUtils.toString(new FileInputStream(currentVersionPath)).replaceAll("\\s+", "");
			if (!("".equals(currentVersion))){
				File htmlPathFile = new File(rootPath + "/" + currentVersion);
				if (!htmlPathFile.exists()){
					currentVersion = "";
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		try {
			log("oepn for appName" + appNamePath);
			appName = IOUtils.toString(new FileInputStream(appNamePath)).replaceAll("\\s+", "");
			log("appName" + appName);				
		} catch (FileNotFoundException e) {
			
		} catch (IOException e) {
		}
		log("package version is: " + currentVersion);
	}

	    interface FileSizeListener {
	        public void onSizeRateChanged(int rate);
	    }

	    public void setOnFileSzieLisener(FileSizeListener onfile) {
	    	mOnFileSizeListener=onfile;
	    }

	    /**
	     * Adds up the file sizes under f recursively. f and every subdirectory must be listable,
	     * because a null from listFiles throws a NullPointerException.
	     */
	    public   long getFileSize(File f)throws Exception   
	    {     
	        long size=0;     
	        File   flist[]=f.listFiles();     
	        for(int   i=0;i <flist.length;i++)     
	        {     
	          if(flist[i].isDirectory())     
	          {     
	              size=size+getFileSize(flist[i]);     
	          }     
	          else     
	          {     
	              size=size+flist[i].length();     
	          }     
	        }
	        return   size;     
	    }     
	
	//=========================================================================================
	
	public boolean downloadFileTo(String url, String filePath){
		log("download "+ url+"\t\t save to "+filePath);
		FileOutputStream fileos = null;
		InputStream is = null;
        try {
        	log("url>>>>>>>>>>>>>>>>xxxxx"+url);
	        	if(url.startsWith("file:///android_asset/")){
	        		is = context.getAssets().open(url.substring("file:///android_asset/".length()));
	        	}else{
	        		URL urlStr = new URL(url);
	        		log("before connect " + url);
	        		HttpURLConnection conn = (HttpURLConnection) urlStr.openConnection();
	                if (conn instanceof HttpsURLConnection) {
	                	log("check ssl: connect is https " + url);
			    	}
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(30 * 1000);
	            	conn.setRequestMethod("GET"); //默认GET 模式，好像不设置sendPost模式和GET模式没有区别
	            	log("prepare send ...  ... ");
	                int code = conn.getResponseCode();
	                log("get response code is: " + code);
	                // Only 200 yields a stream; a 404 also stops the retry loop in
	                // updateWithProgress.
	                if (code == HttpURLConnection.HTTP_OK) {
	                    size = conn.getContentLength();
	                    is = conn.getInputStream();
	                    aviable = (long)is.available();
	                    log("aviable <<<<<<<<<>>>>>>>"+aviable+">>>>>>>>>>>>>>>"+size);
	                }else if (code == HttpURLConnection.HTTP_NOT_FOUND){
	                   this.skip_update_retry_since_404 = true;
	                   log("get 404 for config url, skip retry ");
	                }
	        	}
	        	
	        	log("get inputStream :  "+is);
	            if (is == null) {
	            	log("downloadFile Failed");
	                return false;
	            }
            
            File myfile = new File(filePath);
            // Any older file is removed first, so a failed request that ends before this point
            // leaves no stale copy.
            if(myfile.exists())  {
        	   myfile.delete(); 
            }
            // The counter is reset per download so percentages do not carry over from an earlier
            // file.
            hasRead=(long) 0;
            
            fileos = new FileOutputStream(myfile);

            while ((len = is.read(b)) != -1) {
            	fileos.write(b, 0, len);
            	// mark starts false and only downloadPackage sets it, so config downloads before
            	// the first package download report no progress.
            	if (mark) {
            		hasRead+=len;
            		int rate = 0;
            		// Example: size 1,000,000 and hasRead 250,000 give rate 25. When size is -1 or
            		// already reached, rate stays 0.
            		if (size > hasRead) {
            			rate = (int) (hasRead*100/size);
            		}
            		log("has read:"+hasRead+" size:"+size+" index:"+index);
            		if (mOnFileSizeListener!=null) {
            			mOnFileSizeListener.onSizeRateChanged(rate);
            			update_rate = (int) (rate/1.1);
            			// Each chunk refreshes the heartbeat, so a slow but active download does
            			// not look idle.
            			lastUpdateTime = System.currentTimeMillis();
            		}
            	}
            }
            lastUpdateTime = System.currentTimeMillis();
            log("Download Success!!!");
            return true;
        } catch (IOException e) {
            log("downloadFileTo false IOException : " + e.getLocalizedMessage());
            return false;
        }
        catch (Exception e){
        	log("downloadFileTo false Exception : " + e.getLocalizedMessage());
        	return false;
        }
        finally {
        	log("downloadFileTo finally!");
            try {
                if (is != null) {
                    is.close();
                }
                if (fileos != null) {
                    fileos.close();
                }
            }catch (IOException e1){
            	e1.printStackTrace();
            }
        }
    }

	public boolean loadConfig(String configPath){
		log("configPath ::::::::::::::::" +configPath);
		XmlPullParser parser = Xml.newPullParser();
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(configPath);
			parser.setInput(stream, "UTF-8");    
	        //获取解析到的事件类型 
	        int event = parser.getEventType();  
	        //在事件类型不为文档结束的时候
	        while (event!= XmlPullParser.END_DOCUMENT) {
	            switch (event) {
	                case XmlPullParser.START_TAG:
	                	if (parser.getName().equals("string")){
	                		updateVersion = parser.getAttributeValue(null, "version");
	                		updateUrl = parser.getAttributeValue(null, "url");	 
	                		if (updateUrl.indexOf("://") < 0) {
	                			URL aurl = new URL(configUrl);
	                			URL uurl = new URL(aurl, updateUrl);
		                		updateUrl = uurl.toString();
	                		}	                		
	                		appName = parser.getAttributeValue(null, "name");
	                		// Returning here still runs the finally block, which closes the file.
	                		return true;	    
	                	}	                	
	                    break;    
	                case XmlPullParser.END_TAG:
	                    break; 
	            }
	            event = parser.next();
	        }
		} catch (XmlPullParserException e) {
	        e.printStackTrace();  
	      } catch (IOException e) {
	        e.printStackTrace();  
	      } finally {
	    	  if(stream!=null){
		    	    try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    	  }
	      }
		return false;	
	}
	
	
	/**
	 * Same parsing as loadConfig(String), but reads the given stream and resolves a relative url
	 * against the configPath argument. The stream is closed in every case.
	 */
	public boolean loadConfig(InputStream ins, String configPath){
		log("loadConfig from input stream");
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(ins, "UTF-8");    
	        int event = parser.getEventType();  
	        while (event!= XmlPullParser.END_DOCUMENT) {
	            switch (event) {
	                case XmlPullParser.START_TAG:
	                	if (parser.getName().equals("string")){
	                		updateVersion = parser.getAttributeValue(null, "version");
	                		updateUrl = parser.getAttributeValue(null, "url");	 
	                		if (updateUrl.indexOf("://") < 0) {
	                			URL aurl = new URL(configPath);
	                			URL uurl = new URL(aurl, updateUrl);
		                		updateUrl = uurl.toString();
	                		}	                		
	                		appName = parser.getAttributeValue(null, "name");
	                		return true;	    
	                	}	                	
	                    break;    
	                case XmlPullParser.END_TAG:
	                    break; 
	            }
	            event = parser.next();
	        }
		} catch (XmlPullParserException e) {
	        e.printStackTrace();
	      } catch (IOException e) {
	        e.printStackTrace();
	      } finally {
	    	  if(ins!=null){
		    	    try {
						ins.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    	  }
	      }
		return false;	
	}
	
	// assets are opened by name: only http(s) URLs get the cache breaker
	static String noCache(String url) {
		return url.startsWith("http") ? url + "?nocache=" + System.currentTimeMillis() : url;
	}

	/**
	 * Fetches the config into update_config.xml, trying localConfigUrl only if the main URL fails,
	 * then parses it. True means updateVersion, updateUrl and appName now come from that file.
	 */
	public boolean downloadConfig(){
		if(!this.downloadFileTo(noCache(this.configUrl), updateConfigPath)){
			log("downloadFileTo , error for " + this.configUrl);
			if ((localConfigUrl == null) || (!downloadFileTo(noCache(localConfigUrl), updateConfigPath))){
				return false;
			}
		}
		if (loadConfig(updateConfigPath)) {
			log("download config sucess!");
			return true;
		}
		return false;
	}
	
	 /** 
     * unzip the file to dest dir 
     */  
    private boolean UnZipFileTo(String zipFileName, String destDir){ 
    	// Walks the entries with a ZipInputStream but reads each file's bytes through
    	// ZipFile.getInputStream. Each entry path must pass isInsideDir; one that escapes destDir
    	// throws, so the method returns false and earlier entries stay extracted. Existing files
    	// are overwritten.
    	log(zipFileName + " UnZipFileTo "+ destDir);
    	File destDirFile = new File(destDir);
    	if(!destDirFile.exists()){
    		log("mkdirs "+ destDir);
    		destDirFile.mkdirs();    		
    		log("mkdirs "+ destDir);
    	}
    	
        try 
        { 
        	File zip_file = new File(zipFileName);
        	ZipFile zf = new ZipFile(zipFileName);  
            ZipInputStream zin = new ZipInputStream(new FileInputStream(zip_file)); 
            ZipEntry ze; 
            while ((ze = zin.getNextEntry()) != null) { 
                if (ze.isDirectory()) { 
                	String entryName = ze.getName();
                	String path = destDir + "/" + entryName; 
                	if (!isInsideDir(destDir, path)) {
                		throw new IOException("zip entry outside target directory: " + entryName);
                	}
                	log("mkdir - " + entryName);
                	File decompressDirFile = new File(path);
        			if(!decompressDirFile.exists()){
        				decompressDirFile.mkdirs();
        			}
                } else { 
                	String path = destDir + "/" + ze.getName(); 
                	if (!isInsideDir(destDir, path)) {
                		throw new IOException("zip entry outside target directory: " + ze.getName());
                	}
                	// Parent directories are created here because a zip may list files without
                	// separate directory entries.
                	String fileDir = path.substring(0,path.lastIndexOf("/"));
                	File fileDirFile = new File(fileDir);
        			if(!fileDirFile.exists()){
        				fileDirFile.mkdirs();
        			}
        			
                	File f = new File(path); 
                	if(!f.exists()){
                		f.createNewFile();
                	}                	
                	FileOutputStream fouts = new FileOutputStream(f); 
                	BufferedOutputStream bos = new BufferedOutputStream(fouts); 
                	BufferedInputStream bi = new BufferedInputStream(zf.getInputStream(ze));    					  
					byte[] readContent = new byte[10*1024];
					int readCount = bi.read(readContent);        
					while(readCount != -1){	
						bos.write(readContent, 0,readCount);
						// The pause runs per chunk, not per entry, so extraction time grows with
						// the bytes written.
						if (unzip_sleep_ms > 0) {
							try {
								Thread.sleep(unzip_sleep_ms);
							} catch (InterruptedException e) {
							}
						}
						readCount = bi.read(readContent); 					 
					}
					bos.close(); 
					fouts.close(); 
                } 
            } 
            zf.close();
        } catch (FileNotFoundException e) { 
        	log("WaePackage FileNotFoundException>>>>>>>>>>>>>>"+e.getLocalizedMessage()); 
            return false; 
        } catch (IOException e) { 
        	log("WaePackage IOException " + e.getLocalizedMessage()); 
            return false; 
        } 
        return true; 
    } 

    
    /**
     * unzip inputstream to the dest dir
     */
    private boolean UnZipFileTo(InputStream in, String destDir){ 
    	log("UnZipFileTo " + destDir +" from inputstream");
    	File destDirFile = new File(destDir);
    	if(!destDirFile.exists()){
    		log("UnZipFileTo mkdirs : " + destDir);
    		destDirFile.mkdirs();    		
    		log("UnZipFileTo mkdirs : " +destDir);
    	}
    	
        try 
        { 
        	ZipInputStream zin = new ZipInputStream(in); 
            ZipEntry ze; 
            while ((ze = zin.getNextEntry()) != null) { 
            	String entryName = ze.getName();
            	String path = destDir + "/" + entryName; 
            	if (!isInsideDir(destDir, path)) {
            		throw new IOException("zip entry outside target directory: " + entryName);
            	}
                if (ze.isDirectory()) {
                	log("mkdir - " + entryName);
                	File decompressDirFile = new File(path);
        			if(!decompressDirFile.exists()){
        				decompressDirFile.mkdirs();
        			}
                } else { 
                	String fileDir = path.substring(0,path.lastIndexOf("/"));
                	File fileDirFile = new File(fileDir);
        			if(!fileDirFile.exists()){
        				fileDirFile.mkdirs();
        			}
        			
                	File f = new File(path); 
                	if(!f.exists()){
                		f.createNewFile();
                	}                	
                	FileOutputStream fouts = new FileOutputStream(f); 
                	BufferedOutputStream bos = new BufferedOutputStream(fouts);	
              
					byte[] readContent = new byte[10*1024];
					int readCount = zin.read(readContent);    
					while(readCount != -1){				
						bos.write(readContent, 0,readCount);
						if (unzip_sleep_ms > 0) {
							try {
								Thread.sleep(unzip_sleep_ms);
							} catch (InterruptedException e) {
							}
						}
						readCount = zin.read(readContent);
					}
					bos.close(); 
					fouts.close(); 
                } 
                // Closing the entry moves the stream past any unread data before getNextEntry.
                zin.closeEntry();  
            } 
            zin.close();
        } catch (FileNotFoundException e) { 
        	log("WaePackage FileNotFoundException>>>>>>>>>>>>>>"+e.getLocalizedMessage()); 
            return false; 
        } catch (IOException e) { 
        	log("WaePackage IOException" + e.getLocalizedMessage()); 
            return false; 
        }   
        return true; 
    } 

	/**
	 * The empty-value checks only run when a different version is wanted; doUpdating returns
	 * UPDATE_SAME before calling this when the versions match. The zip goes to wae_update.zip, is
	 * extracted into rootPath/<updateVersion>, and is deleted on every outcome.
	 */
	public boolean downloadPackage(){
		if(currentVersion.equals("") || !currentVersion.equals(updateVersion)){
			if(updateVersion.equals(""))
			{
				log("update version is empty!");
				return false;
			}
			if(updateUrl.equals("")){
				log("update url is empty!");
				return false;
			}
		}
		
		// A leftover zip from an interrupted run is removed before downloading.
		File updateZipFile = new File(this.updatePackagePath);
		if(updateZipFile.exists()){
			updateZipFile.delete();
		}
		
		// Enables progress reporting in downloadFileTo for this and every later download on this
		// instance.
		mark=true;
		if(!this.downloadFileTo(noCache(updateUrl), this.updatePackagePath)){	
			log("download file failed: " + updateUrl);
			if(updateZipFile.exists()){
				updateZipFile.delete();
			}
			return false;
		}

		if(!UnZipFileTo(this.updatePackagePath, rootPath+"/" + updateVersion)){
			log("unzip file failed: " + updateUrl);
			if(updateZipFile.exists()){
				updateZipFile.delete();
			}
			return false;
		}
		
		if(updateZipFile.exists()){
			updateZipFile.delete();
		}
		return true;
	}
	
	
	
	/**
	 * Deletes every directory under rootPath except those named currentVersion and updateVersion.
	 * Plain files such as version, name and update_config.xml stay. doUpdating calls it before
	 * writing the new version, so the old and new directories both survive this pass.
	 */
	void deleteUselessRes(){
		//delete useless resources for save store space
		File rootFile = new File(this.rootPath);
	    File[] files = rootFile.listFiles();     
	    if (files == null) {     
	    	log(" deleteUselessRes listFiles is null ");
	    } else {
	    	log(" deleteUselessRes ");
		    for(File file:files)    
		    {     
		    	if(file.isDirectory())     
		    	{ 
		    		if(!file.getName().equals(currentVersion) && !file.getName().equals(updateVersion)) {
		    			try 
		    			{
							FileUtils.deleteDirectory(file);
			    		}
		    			catch (IOException e)
		    			{
							e.printStackTrace();
						}
		    		}
		    	
		        }      
		    }
	    }

	}
	
	
	public boolean updateByLocal(){
		String configname;
		//request config filename
		try{
			URI uri = new URI(this.configUrl);  
			configname = uri.getPath();
			if (configname.startsWith("/")) {
				configname = "apps" + configname;
			} else {
				configname = "apps/" + configname;				
			}
		}catch(URISyntaxException  e){
			log("e>>>>>>>>>: "+e.getLocalizedMessage());
			return false;
		}
		log("local zip file name in assert : " + configname + " for " + configUrl);
		try{
			InputStream ins = context.getResources().getAssets().open(configname);
			log("open local zip conifg name in assert : " + configname + " get " + ins);
			if (ins == null)
				return false;
			boolean r = this.loadConfig(ins, "file:///" + configname);
			log("write local config " + configname + " get result: " + r);
			if (!r)
				return false;
			String zipFilename = new URL(updateUrl).getPath().substring(1);
			log("local config file name in assert : version " + updateVersion + " ,data " + zipFilename);
			ins = context.getResources().getAssets().open(zipFilename);
			if (ins != null)
			{
				WaeApplication.DESTDIR = rootPath + "/" + updateVersion;
				log("updateByLocal    WaeApplication.DESTDIR: " + WaeApplication.DESTDIR);
				if (!UnZipFileTo(ins, WaeApplication.DESTDIR)) {
					log("unzip local package failed: " + zipFilename);
					return false;
				}
				try{
					FileUtils.write(new File(this.currentVersionPath), this.updateVersion);
					this.currentVersion = this.updateVersion;
				}catch(IOException e){
					log("e>>>>>>>>>: "+e.getLocalizedMessage());
					return true;
				}
				return true;
			}		
		}
		catch(IOException e){
			log("e>>>>>>>>>: "+e.getLocalizedMessage());
		}

		return false;
	}
	
	public void setOnLoadUrlFinish(onloadurlfinish onload) {
		monloadurlfinish = onload;
	}
	/**
	 * While doUpdating runs, isDownloading reports this config URL as busy.
	 */
	public int update_pkg(){
		lastUpdateTime = System.currentTimeMillis();
		log(" updating ..." + this.configUrl);
		urlPak.put(this.configUrl, "");
		int res = doUpdating();
		urlPak.remove(this.configUrl);
		log(" remove config in update() for " + this.configUrl);
		return res;
	}

	/**
	 * Tries the asset install only when nothing is installed; true means the assets supplied a
	 * version.
	 */
	public boolean doFirstUpdateByLocal()
	{
		if(this.currentVersion == null || currentVersion.equals("")){
			log("currentVersion is empty ");
			if(updateByLocal()){
				isUpdateByLocal = true;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true without network access when nothing is installed. Otherwise it downloads and
	 * parses the config, which also overwrites updateVersion, updateUrl, appName and
	 * update_config.xml, and returns true only for a new, non-empty version with a url.
	 */
	public boolean needUpdate()
	{
		if(this.currentVersion == null || currentVersion.equals("")) {
			return true;
		}
		if(!downloadConfig()){
			return false;
		}
		if(updateVersion.equals("")){
			return false;
		}
		if(updateVersion.equals(currentVersion)){
			return false;
		}
		if(updateUrl.equals("")){
			return false;
		}
		return true;
	}

	/**
	 * Order: asset install when nothing is installed (UPDATE_LOCAL), then config download, version
	 * checks (UPDATE_SAME), package download and extraction, cleanup, and the version and name
	 * files (UPDATE_NETWORK). Failures return UPDATE_FAIL with errorMessage set.
	 */
	public int doUpdating() {
		int updateStatus = UPDATE_FAIL;
		errorMessage = null;
		if(this.currentVersion == null || currentVersion.equals(""))
		{
			log("currentVersion is empty, try upload in local ... ");
			if(updateByLocal()){
				isUpdateByLocal = true;
				return UPDATE_LOCAL;			
			}
		}
		lastUpdateTime = System.currentTimeMillis();
		log("wae pak download config  ...");
		if(!downloadConfig()) {
			log(" false == downloadConfig()");
			errorMessage = "Fail to download config";
			return UPDATE_FAIL;
		}
		lastUpdateTime = System.currentTimeMillis();
		log("update version is " + updateVersion + " : " + currentVersion);
		if(updateVersion.equals(""))
		{
			log("update version is empty!");
			errorMessage = "Config Error, update version is empty!";
			return updateStatus;
		}

		if(updateVersion.equals(currentVersion)){
			log("update version is same!");
			return UPDATE_SAME;
		}
		try
		{
			// 解析时间戳，做比较
			long updateVersionValue = Long.parseLong(updateVersion);
			long currentVersionValue = Long.parseLong(currentVersion);

			if (updateVersionValue <= currentVersionValue)
			{
				log("update version is smaller!");
				return UPDATE_SAME;
			}
		}catch (Exception e) {
			// 忽略，版本号可能不是数字
		}
		if(updateUrl.equals(""))
		{
			log("update url is empty!");
			errorMessage = "Config Error, update url is empty!";
			return updateStatus;
		}

		lastUpdateTime = System.currentTimeMillis();
		if(!this.downloadPackage()) {
			errorMessage = "Config Error, download package error!";	
			return updateStatus;
		}

		// Cleanup runs after a successful extraction, so a failed download never removes the
		// installed version.
		deleteUselessRes();
		try{
			// If this write fails, currentVersion keeps the old value and UPDATE_NETWORK is still
			// returned; the next constructor then reads the old version file.
			FileUtils.write(new File(currentVersionPath), updateVersion);
			currentVersion = updateVersion;
		}catch(IOException e){
			e.printStackTrace();

		}
		try{
			FileUtils.write(new File(appNamePath), appName);

		}catch(IOException e){
			e.printStackTrace();
		}
		return UPDATE_NETWORK;
	}
	
	public static void setErrorUrl(String errUrl) {
		errorUrlString = errUrl;
	}
	
	public static void setDownloadFailRunnable(Runnable downloadFailRunable) {
		downloadFailRunnable = downloadFailRunable;
	}
	
	public static void setDownloadFailRunnableFast(Runnable downloadFailRunable) {
		downloadFailRunnableFast = downloadFailRunable;
	}
	
	public static void setInitFailRunnable(Runnable initFailRunable) {
		initFailRunnable = initFailRunable;
	}
	
	/**
	 * Milliseconds since lastUpdateTime, cast to int, which holds about 24.8 days. The first call
	 * with lastUpdateTime at 0 only starts the clock and returns 0.
	 */
	public static int getUpdateTime() {
		int elapsed = 0;
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
		} else {
			elapsed = (int)(System.currentTimeMillis() - lastUpdateTime);
		}
		return elapsed;
	}
	
	/**
	 * Computes the same value as getUpdateTime.
	 */
	public static int getIdleTime() {
		int elapsed = 0;
		if (lastUpdateTime == 0) {
			lastUpdateTime = System.currentTimeMillis();
		} else {
			elapsed = (int)(System.currentTimeMillis() - lastUpdateTime);
		}
		return elapsed;
	}
	
	//============================================================================================
	public void updateWithProgress(final Context context, final Handler uiHandler,final Runnable runnable) {		
		// Shows a progress dialog and runs update_pkg on a new thread, retrying failed attempts.
		// On final failure it posts the init or download failure runnable and a toast. In every
		// case it then posts runnable to uiHandler, so callers can reload after success or
		// failure.
		log(""+"updateWithProgress ... ");
		this.setUpdateHasCanceled(false);
		lastUpdateTime = System.currentTimeMillis();
		// Only one update dialog is kept; an older one is dismissed, and errors from dismissing
		// are logged and ignored.
		if (mpDialog != null) {
			log("found old dialog ....");
			try {
				if (mpDialog != null) {
					mpDialog.Dismiss();
				}
			} catch ( Exception e ) {
				log("dialog dismiss error! : " + e.getLocalizedMessage() );
			}
			mpDialog = null;
		}
		final CircleProgressDialog cpdialog =new CircleProgressDialog(context);
		mpDialog = cpdialog;
        cpdialog.setProgress(0);
        if (updateKeyListener != null) {
        	cpdialog.setKeyListener(updateKeyListener);
        }
		// Progress arrives on the download thread, so the dialog update is posted to uiHandler;
		// the dialog shows rate/1.1, e.g. 100 shows as 90.
		setOnFileSzieLisener(new FileSizeListener() {
			@Override
			public void onSizeRateChanged(final int rate) {
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
				        cpdialog.setProgress((int)(rate/1.1));
					}
				});
			}
		});
		
		if (!WaeSettings.s().hideTvaUpdateProgress) {
			cpdialog.Show();
		}
		
		// new thread to download zip file
		lastUpdateTime = System.currentTimeMillis();
		// Claims ownership so an older retry loop still running will stop at its next check.
		currentUpdateing = this;
		final WaePackage wp = this;
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {				
				// The foreground update extracts without per-chunk pauses; the old value is
				// restored after the loop.
				int old_unzip_sleep_ms = unzip_sleep_ms;
				unzip_sleep_ms = 0;
	      		int updateRes = wp.update_pkg();
	      		int retry_count = 0;
	      		// Retries only on UPDATE_FAIL (-1), never after a 404, and at most
	      		// UPDATE_MAX_TRIES times, waiting 3 s before each retry.
	      		while ((!skip_update_retry_since_404) && (updateRes == -1) && (retry_count++ < UPDATE_MAX_TRIES)){
	      			log("WaePackage update_pkg:  " + updateRes+" downloadFailRunnableFast: " + downloadFailRunnableFast);
	      			if (updateRes == -1) {
	      				if (downloadFailRunnableFast != null) {
	      					log("WaePackage waepackage download file failed and run downloadFailRunnableFast ");
	      					downloadFailRunnableFast.run();
	      				}
	      			}
	      			try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
	      			// After the pause, a loop whose instance lost currentUpdateing stops retrying
	      			// and keeps its last result.
	      			if (currentUpdateing != wp) {
	      				log("wae_pak "+downloadFailMsg1);
	      				break;
	      			}
	      			// Toasts appear for retries 3, 4 and 5 with the default limit; retryNumber
	      			// copies the counter for the posted runnable.
	      			if (retry_count>2) {
	      				final int retryNumber = retry_count;
	      				uiHandler.post(new Runnable() {
							@Override
							public void run() {
								MyToast.makeText(context, downloadFailMsg2+" [ " + retryNumber + " ]", 0).show();
							}
						});
	      			}
	      			updateRes = wp.update_pkg();
	      		}
	      		// Cleared here so a 404 in this update does not block retries in the next one.
	      		skip_update_retry_since_404 = false;
	      		
	      		unzip_sleep_ms = old_unzip_sleep_ms;
	      		log("update res: " + (updateRes != UPDATE_FAIL ? "sucess" : "failed"));  
	      		// Dismisses only this run's dialog; if a newer update has replaced mpDialog, that
	      		// dialog is left alone.
	      		if (cpdialog.isShowing() && (mpDialog == cpdialog)) {
	      			log("cancel dialog!!!!");
	      			cpdialog.Dismiss();
	      			mpDialog = null;
	      		} else {
	      			log("dialog has canceled, so skip toast and reload!");
	      		}
	      		if (UPDATE_FAIL == updateRes) {
	  				if (uiHandler != null) {
	  					uiHandler.post(new Runnable() {
							
							@Override
							public void run() {
								// With no installed version there is nothing to fall back on, so
								// initFailRunnable takes precedence; otherwise
								// downloadFailRunnable runs.
								if("".equals(currentVersion) && initFailRunnable != null){
									
									initFailRunnable.run();
								}else{
									if (downloadFailRunnable !=null) {
										log("WaePackage  waepackage download file , in TvLauncher ");
										downloadFailRunnable.run();
									}
								}
								
								MyToast.makeText(context, downloadFailMsg3, 0).show();
							}
						});
	  				}
	  			} else {
	  				currentUpdateing = null;
	  			}
      			log("call callback! "+String.valueOf(uiHandler)+" : " + String.valueOf(runnable));
	  			if (uiHandler != null && runnable != null) {
	  				log("try call callback to reload page!");
	  				uiHandler.post(runnable);
	  			}
			}
		}).start();
	}
	//======================================================================	
	// start update on backgroud thread
	// when updated from network, call runnable
	public void updateOnBg(final Handler handler, final Runnable updateOver) {
		
		// Runs update_pkg through WaeApplication.execute and posts updateOver only for
		// UPDATE_NETWORK, meaning a new version was downloaded and extracted. Local installs,
		// same-version results and failures post nothing, and an exception from execute is
		// ignored.
		final WaePackage wp = this;
		
		Runnable task = new Runnable() {

			public void run() {
				log("updateOnBg , start updating ... ");
				int r = wp.update_pkg();
				log("updateOnBg , start update return "+ r);
				if (r != UPDATE_FAIL)
				{
					if ((r == UPDATE_NETWORK) && (updateOver != null) && (handler != null)) {
						handler.post(updateOver);
					}
				}
			}
		};
		
		try {
			WaeApplication.execute(task);
		} catch (Exception e) {
			
		}
	}
	
	// get path of current version:  rootPath/{version}
	public String getCurrentPath() {
		// Returns an empty string when nothing is installed.
		return currentVersion.equals("")? "" : (rootPath+"/"+currentVersion);
	}


	public boolean isUpdateHasCanceled() {
		return updateHasCanceled;
	}


	public void setUpdateHasCanceled(boolean updateHasCanceled) {
		this.updateHasCanceled = updateHasCanceled;
	}
	
	/**
	 * Turns on progress counting in downloadFileTo; downloadPackage sets it and nothing in this
	 * class clears it.
	 */
	private boolean mark = false;

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing: with destDir "/d/v1", the
	 * entry "../x" becomes "/d/x" and fails. The separator suffix stops "/d/v10" from passing as
	 * inside "/d/v1".
	 */
	private static boolean isInsideDir(String destDir, String path) throws IOException {
		String base = new File(destDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		return target.equals(base) || target.startsWith(base + File.separator);
	}

	/**
	 * Writes to logcat only while WaeWebChromeClient.isOutputConsoleMessage is true.
	 */
	public static void log(String mesg) {
		if (WaeWebChromeClient.isOutputConsoleMessage) 
			Log.d("WaePackage", mesg);
	}
}
