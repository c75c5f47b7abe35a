/*
 * Keeps an on-disk cache of PNG and JPEG images fetched over http or https, so WebView requests
 * can be answered from local files. Each URL maps to a file named by its MD5 digest, placed in one
 * of sixteen hex subfolders under waeimage. On a miss, a download starts on a shared thread pool,
 * and the caller at once gets a response whose stream is a pipe fed by that download. Stored files
 * can be queued for a HEAD check that deletes a file whose size differs from the server's, so the
 * next request downloads it again.
 */
package com.prisavo.wae;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;

public class WaeWebviewCache {
	private static WaeWebviewCache instance = null;
	private static final String VTAG = "WAECACHE";
	/**
	 * Three states: -1 not checked yet, 0 off, 1 on. The marker file is tested only on the first
	 * logd call.
	 */
	private static int logEnabled = -1;
	
	public static void  logd(String msg) {
		if(logEnabled == -1) {
			logEnabled = 0;
			try {
				File logVideoPlayer = new File("/sdcard/tva/log.webviewcache");
				if(logVideoPlayer.exists()){
					logEnabled = 1;
				}
			} catch(Exception e) { };
			Log.d(VTAG, "logEnabled: " + logEnabled);
		}
		
		if(logEnabled != 0) {
			Log.d(VTAG, msg);
		}
	}
	
	/**
	 * Serves both as the names of the sixteen bucket subfolders and to pick a bucket from the
	 * digest.
	 */
	static char[] HexDigits = 
		{ '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	// image downloader
	public static  ExecutorService thrpool = null;
	
	private WaeWebviewCache(){
	}

	/**
	 * Each call builds a new instance and replaces the one returned by getWaeWebviewCache.
	 */
	public static WaeWebviewCache initWaeWebviewCache(String cachePath){
		instance = new WaeWebviewCache();
		instance.setCacheRoot(cachePath);
		return instance;
	}
	
	public static WaeWebviewCache getWaeWebviewCache(){
		return instance;
	}	
	
	String sCacheRoot;
	/**
	 * Timeouts in seconds, multiplied by 1000 when set on a connection: 10 s to connect, 3 s to
	 * read.
	 */
	private int connectTimeout = 10;
	private int readTimeout = 3;
	/**
	 * Creates waeimage and its subfolders 0 to F if they are absent. sCacheRoot is set, and true
	 * returned, only when the folder ends up writable.
	 */
	public boolean setCacheRoot(String path){
		// check file existed
		String cachePath = path + "/waeimage/";
		File fpath = new File(cachePath);
		if(!(fpath.exists())) {
			fpath.mkdir();
		}
		for(int i = 0; i < HexDigits.length; i++) {
			File cpath = new File(cachePath+ "/"+ HexDigits[i]);
			if(! cpath.exists()){
				cpath.mkdir();
			}
		}
		boolean result = false;
		if(fpath.isDirectory() && fpath.canWrite()) {
			sCacheRoot = cachePath;
			result = true;
		}
	
		return result;
	}
	
	File cachePath = null;
	/**
	 * Only non-file http/https URLs ending in .png or .jpg (any case) are cached.
	 */
	public boolean supportCache( String nurl ){
		boolean result = false;
		String url = nurl.toLowerCase();
		
		if(!url.startsWith("file://")){
			logd("supportCache for : " + url);
			if((url.startsWith("http://") || url.startsWith("https://"))) {
				if(cachePath == null) {
					cachePath = new File(sCacheRoot);
				}
				
				if(cachePath.isDirectory()) {
					if(url.endsWith(".png") || url.endsWith(".jpg")){
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * The path is root + bucket + "/" + the URL-safe, unpadded Base64 of the 16-byte MD5 (22
	 * characters) + the original extension. The bucket is the low four bits of the first digest
	 * byte, so a first byte of 0x3A gives bucket "A".
	 */
	private String getCachePath( String url ){
		String uname = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] md5 = md.digest(url.getBytes());
			StringBuffer buf = new StringBuffer();
			buf.append(HexDigits[md5[0]&0x0F]);
			buf.append("/");
			uname = Base64.encodeToString(md5, Base64.URL_SAFE | Base64.NO_PADDING| Base64.NO_WRAP);
			buf.append( uname );
			if(url.toLowerCase().endsWith(".png")){
				buf.append(".png");
			}else if(url.toLowerCase().endsWith(".jpg")) {
				buf.append(".jpg");
			}
			uname = buf.toString();
		} catch (NoSuchAlgorithmException e) {
			// impossible for not this algorithm
		}
		// Used when MD5 is unavailable: the URL with its separator and escape characters removed.
		if(uname == null ) {
			uname = url.replaceAll("[\\&=+%/:?#]+", "");
		}
		
		return sCacheRoot+uname;
	}
	
	/**
	 * Returns false on any IOException. A copy failure deletes the partial file before rethrowing
	 * into that handler, so no truncated file stays on disk.
	 */
	public boolean downloadTo(String url, String fullPath) {
		try {
			URL urlStr = new URL(url);
			logd("waecache download from " + url);
			HttpURLConnection conn = (HttpURLConnection)  urlStr.openConnection();

			
			conn.setConnectTimeout(connectTimeout*1000);
			conn.setReadTimeout(this.readTimeout*1000);
			
			conn.setRequestMethod( "GET" );
			if( conn.getResponseCode() == 200 ){
				InputStream in = conn.getInputStream();
				FileOutputStream out = new FileOutputStream( fullPath );
				
				try {
					IOUtils.copy(in, out);
				} catch (IOException e) {
					try {
						out.close();
					} catch (IOException ignored) {
					}
					new File( fullPath ).delete();
					throw e;
				}

				in.close();
				out.close();
			}
			
			return true;
		} catch (IOException e) {
			logd("waecache download meet exception " + e.getLocalizedMessage() + " for " + url);
		}
		
		return false;
	}
	
	/**
	 * The pipe is connected before the download is queued, and the response is returned at once.
	 * The WebView's reads block until ImageDownloader writes data or closes the pipe. The MIME
	 * type is chosen by extension, so only .png and .jpg URLs get a non-null response.
	 */
	@SuppressLint("NewApi")
	public WebResourceResponse loadAndResponse(final String url) { 
		WebResourceResponse response = null;
		PipedOutputStream out = new PipedOutputStream();
		try {
			PipedInputStream in = new PipedInputStream( out );
			final String path= this.getCachePath( url );
			final WaeWebviewCache cache = this;
			
			ImageDownloader imageDownloader = new ImageDownloader(url, path, cache, out);
			if(thrpool == null) {
				thrpool = Executors.newCachedThreadPool();
			}
			thrpool.execute(imageDownloader);
			
			
			if(url.toLowerCase().endsWith(".png")){
				response = new WebResourceResponse("image/png", "UTF-8", in);
			}else if(url.toLowerCase().endsWith(".jpg")){
				response = new WebResourceResponse("image/jpeg", "UTF-8", in);
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}
	
	
	static class ImageDownloader implements Runnable {
		public boolean res;
		public String url;
		public String path;
		public WaeWebviewCache cache;
		public OutputStream out;
		
		public ImageDownloader(String u, String p, WaeWebviewCache c, OutputStream o) {
			url = u;
			path = p;
			cache = c;
			out = o;
		}
		
		/**
		 * The image is saved to disk in full first and then copied from the file into the pipe.
		 * Every path ends by closing the pipe, so the reader sees end of stream.
		 */
		@Override
		public void run() {
			logd("downloader download image: " + url);
			res = cache.downloadTo(url, path);
			if(res) {
				try {
					InputStream in = new FileInputStream( path );
					IOUtils.copy(in, out);

					in.close();
					out.close();
					logd("Download OK and send to browser for " + url);
					return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
	
			logd("Download ["+ res +"] and send fail for " + url);
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	static class ImageUpdater implements Runnable {
		public WaeWebviewCache cache;
		public ArrayList<String> updateList = new ArrayList<String>();
		public boolean isUpdating = false;
		
		public ImageUpdater(WaeWebviewCache c){
			cache = c;
		}
		@Override
		public void run() {
			isUpdating = true;
			// Takes one URL at a time under the list's lock, so check can add URLs while this
			// runs. isUpdating stops check from starting a second run.
			while(updateList.size() > 0) {
				String url = null;
				synchronized(updateList){
					if(updateList.size() > 0) {
						url = updateList.remove(0);
					}
				}
				if(url != null){
					boolean res = checkUpdate(url);
					logd("checkUpdate with res " + res + " for " + url);
				}
			}
			isUpdating = false;
		}
		
		/**
		 * Returns true when the file is absent, when its size matches, or when the server gives no
		 * length. Only a 200 HEAD reply with a positive Content-Length that differs deletes the
		 * file and returns false. Network errors keep the file and return true.
		 */
		public boolean checkUpdate(String url) {
			boolean result = true;
			
			String path= cache.getCachePath( url );
			File f = new File(path);
			if(! (f.exists())) {
				return true;
			}
			try {
				URL urlStr = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) HttpURLConnection.class.cast(urlStr.openConnection());

				conn.setConnectTimeout(cache.connectTimeout * 1000);
				conn.setReadTimeout(cache.readTimeout * 1000);
				conn.setRequestMethod("HEAD");
				if (conn.getResponseCode() == 200) {
					int len = conn.getContentLength();
					if(len>0) {
						if(f.length() != len){
							f.delete();
							result = false;
						}
					}
				}
			} catch (IOException e) {
			}
			
			return result;
		}
		
		public void check( String url ) {
			synchronized ( updateList ) {
				updateList.add( url );
			}
			
			// A new run is queued only when no run is active and the shared thread pool exists.
			synchronized (this) {
				if (!isUpdating && thrpool != null) {
					thrpool.execute(this);
				}
			}
			
		}
	}
	
	ImageUpdater imageUpdate = null;
	@SuppressLint("NewApi")
	public WebResourceResponse getCachedResponse( String url ){
		WebResourceResponse response = null;
		String path = getCachePath( url );
		File f = new File( path );
		if( f.canRead() ){
			logd("WaeResourceResponse: found cached url in " + path + " ; for " + url);
			
			long utime = System.currentTimeMillis() - f.lastModified();
			logd("WaeResourceResponse: found cached file: " + path + " just have "+ utime +"ms");			
			// 259200000 ms is 72 hours. Past that, overHours counts the extra whole hours and is
			// compared with the last two millisecond digits of the age. Example: an age of 82 h
			// plus 37 ms gives 10 against 37, so no check. An age of 110 h plus 37 ms gives 38
			// against 37, so a check is queued.
			if( utime > 259200000L ) {
				logd("WaeResourceResponse: found cached file: " + path + " has outdate " + utime);
				
				int overHours = (int) (utime/1000/3600 - 72);
				//	 invoke update logic
				
				if(overHours>(int) (utime % 100l))	{
					if(imageUpdate == null){
						imageUpdate = new ImageUpdater( this );
					}
					imageUpdate.check( url );
				}				
			}
			
			FileInputStream in = null;
			try {
				in = new FileInputStream( f );
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
			
			// The old file is still returned while its check is pending.
			if(url.toLowerCase().endsWith(".png")){
				response = new WebResourceResponse("image/png", "UTF-8", in);
			}else if(url.toLowerCase().endsWith(".jpg")){
				response = new WebResourceResponse("image/jpeg", "UTF-8", in);
			}
		}			
		
		return response;
	}
	
	// returns a file:// url for a cached image, or null if it isn't cached
	public String getCachedUrl( String url ){
		String cachedUrl = null;
		String path = getCachePath( url );
		File f = new File( path );
		// Unlike getCachedResponse, every readable hit queues an update check, whatever the file's
		// age.
		if( f.canRead() ){
			if(imageUpdate == null){
				imageUpdate = new ImageUpdater( this );
			}
			imageUpdate.check( url );
			cachedUrl = "file://"+path;
		}	
		return cachedUrl;
	}
}
