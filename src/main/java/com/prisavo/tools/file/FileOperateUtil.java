/*
 * Copies bundled assets out of the installed APK into a private app directory and hands out paths
 * under it, plus a few small file helpers. The moveAssetsFiles2Data and
 * moveSpecificAssetsFiles2Data overloads take the APK path from ApplicationInfo.sourceDir and
 * delegate to Extract or ExtractSpecifixFiles. Those two walk the APK as a zip and stream the
 * matching entries to disk. One instance is shared through getFileOperateUtil, and its Context is
 * used for every directory lookup. The root path, and the cache, native and html paths derived
 * from it, are static and computed lazily, so setRootPath must run before any getter if the
 * derived paths are to follow it.
 */
package com.prisavo.tools.file;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;

import com.prisavo.tools.IOperaterFinishedNotice;
import com.prisavo.tools.IOperaterProgressNotice;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class FileOperateUtil {

	private static final String TAG = "FileOperateUtil";
	private static final boolean DEBUG = false ;
	// Logging is disabled.
	private static void log(String m){
	}
	
	/**
	 * Fetches the current thread's stack and passes each frame's class and method name through
	 * log, between begin and end markers.
	 */
	static void printStack(){
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		log("printStack begin -----------");
		StackTraceElement ste_;
		for(int i=0;i<stes.length;i++){
			ste_ = stes[i];
			log("\t\t\t: "+ste_.getClassName() +" 。"+ste_.getMethodName()+"-----");
		}
		log("------------end" );
	}

	/**
	 * Shared instance, created on the first getFileOperateUtil call and kept for as long as the
	 * class is loaded.
	 */
	private static FileOperateUtil myUtil = null;
	
	/**
	 * Size in bytes both of the zip read buffer and of the buffered streams used while extracting.
	 */
	private final int BUFFER = 8192;
	private Context mCon;
	private FileOperateUtil(Context context){
		mCon = context;
	}
	
    /**
     * Lazy singleton: only the Context passed on the first call is kept, and the argument of every
     * later call is ignored.
     */
    public static FileOperateUtil getFileOperateUtil(Context context) {
        if (myUtil == null) {
            myUtil = new FileOperateUtil(context);
        }
        return myUtil;
    }
    
    public String getSdcardPath(){
        return Environment.getExternalStorageDirectory().toString();
    }
    
    /**
     * Extracts every asset with no progress feedback, by passing a notice whose callbacks do
     * nothing.
     */
    public String moveAssetsFiles2Data(boolean isForceMove){
    	
    	return moveAssetsFiles2Data(isForceMove, new IOperaterProgressNotice() {
			
			@Override
			public void onOperaterSuccess() {
				
			}
			
			@Override
			public void onOperaterFinish() {
				
			}
			
			@Override
			public void onOperaterFailure() {
				
			}
		});
    }
    
    /**
     * @deprecated
     * @param isForceMove
     * @param notices
     * @return
     */
    public String moveAssetsFiles2Data(boolean isForceMove , final IOperaterFinishedNotice notices){
    	
    	
    	ApplicationInfo info = mCon.getApplicationInfo();
    	String targetPath = Extract(info.sourceDir, mCon.getPackageName(), isForceMove);
    		// Only onOperaterFinish is called, and it is called whether Extract returned the
    		// target path or returned null after an I/O error.
    		if(notices != null)
    			notices.onOperaterFinish();
    	return targetPath;

    	
    }
    
    
    
    public String moveAssetsFiles2Data(boolean isForceMove , final IOperaterProgressNotice notices){
    	
    	
    		ApplicationInfo info = mCon.getApplicationInfo();
    		String targetPath = Extract(info.sourceDir, mCon.getPackageName(), isForceMove);
    		// Success and failure callbacks are never invoked here, so callers learn the outcome
    		// only from whether the returned path is null.
    		if(notices != null)
    			notices.onOperaterFinish();
    	return targetPath;
    }
    
    /**
     * Extracts one subfolder of assets with a no-op notice; path is appended to "assets/" as in
     * ExtractSpecifixFiles.
     */
    public String moveSpecificAssetsFiles2Data(boolean isForceMove, String path){

    	return moveSpecificAssetsFiles2Data(isForceMove, path, new IOperaterProgressNotice() {
			
			@Override
			public void onOperaterSuccess() {
				
			}
			
			@Override
			public void onOperaterFinish() {
				
			}
			
			@Override
			public void onOperaterFailure() {
				
			}
		});
    	
    }
    
    public String moveSpecificAssetsFiles2Data(boolean isForceMove, String path , final IOperaterFinishedNotice notices){
    	ApplicationInfo info = mCon.getApplicationInfo();
    	String targetPath = ExtractSpecifixFiles(info.sourceDir, mCon.getPackageName(), path, isForceMove);
    	// As in the other overloads, the finish callback runs even when extraction returned null.
    	if(notices != null)
    		notices.onOperaterFinish();
		return targetPath;
    }
    
    
    public String moveSpecificAssetsFiles2Data(boolean isForceMove, String path , final IOperaterProgressNotice notices){
    	ApplicationInfo info = mCon.getApplicationInfo();
    	String targetPath = ExtractSpecifixFiles(info.sourceDir, mCon.getPackageName(), path, isForceMove);
    	if(notices != null)
    		notices.onOperaterFinish();
		return targetPath;
    }
    
    /**
     * @deprecated
     * @param sourcePath  apk file to extract from
     * @param packageName mine packagename
     * @param isForceMove extract again even if the target dir exists
     * @return target dir
     */
    public String Extract(String sourcePath, String packageName, boolean isForceMove){
        // Context.getDir creates and returns a private directory named app_ plus packageName; the
        // files go under its assets subfolder.
        File assetFilePath = mCon.getDir(packageName, Context.MODE_PRIVATE);

        String targetP = assetFilePath.getAbsolutePath() + "/assets";
        File targetPF = new File(targetP);
        // An existing target is taken as already extracted. With isForceMove true the files are
        // rewritten, but files that are no longer in the APK are not deleted.
        if(targetPF.exists()&& !isForceMove)
        	return targetP;

        try {
        	// Creates the assets directory up front so it exists even if no entries match; parents
        	// of nested entries are made per entry below.
        	targetPF.mkdir();
            ZipFile zipfile = new ZipFile(sourcePath);
            
            Enumeration<?> emu = zipfile.entries();
            while (emu.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) emu.nextElement();
                String ename = entry.getName();

                // Entry names are relative paths inside the zip. Directory entries are skipped
                // because their folders are created from each file's parent.
                if( ename.startsWith("assets") && !entry.isDirectory()){
                	
                // The entry name already begins with assets, so assets/www/index.html lands at
                // <dir>/assets/www/index.html, inside targetP.
                File destinationFilePath = new File(assetFilePath + "/" + ename);
                File destinationParent = destinationFilePath.getParentFile();

                destinationParent.mkdirs();

                    BufferedInputStream is = new BufferedInputStream(
                            zipfile.getInputStream(entry), BUFFER);

                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];

                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);
                    // read and write until last byte is encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    // Flush before closing so the last partial buffer reaches the file. With
                    // BUFFER 8192, a 20000-byte entry is read as 8192, 8192 and 3616 bytes, and
                    // the next read returns -1.
                    dest.flush();
                    dest.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // On an I/O error the method returns null, but files already written and the created
            // directory stay, so a later call without isForceMove returns early with the target
            // path.
            return null;
        }
        return targetP;
    }
    
    
    /**
     * @deprecated
     * @param sourcePath  apk file to extract from
     * @param packageName mine packagename
     * @param path        sub path below assets
     * @param isForceMove extract again even if the target dir exists
     * @return target dir
     */
    public String ExtractSpecifixFiles(String sourcePath, String packageName, String path, boolean isForceMove){
        File assetFilePath = mCon.getDir(packageName, Context.MODE_PRIVATE);
        // tt is both the zip-name prefix and the relative target: path "html" gives the prefix
        // assets/html and the target <dir>/assets/html.
        String tt = "assets/";
        tt += path;
        
        
        String targetP = assetFilePath.getAbsolutePath() + "/" +tt;
        File targetPF = new File(targetP);
        // Same early exit as Extract: an existing subfolder is returned unless isForceMove is
        // true.
        if(targetPF.exists() && !isForceMove)
        	return targetP;

        try {
        	// mkdir creates only the last level; for a nested path, the mkdirs call made for each
        	// entry creates the missing parents.
        	targetPF.mkdir();
            ZipFile zipfile = new ZipFile(sourcePath);
            
            Enumeration<?> emu = zipfile.entries();
            while (emu.hasMoreElements()) {

                ZipEntry entry = (ZipEntry) emu.nextElement();
                String ename = entry.getName();

                // Prefix match on raw entry names, so path "html" selects entries such as
                // assets/html/index.html.
                if( ename.startsWith(tt) && !entry.isDirectory()){
                	
                File destinationFilePath = new File(assetFilePath+"/" + ename);
                File destinationParent = destinationFilePath.getParentFile();

                destinationParent.mkdirs();

                    BufferedInputStream is = new BufferedInputStream(
                            zipfile.getInputStream(entry), BUFFER);

                    int currentByte;
                    // establish buffer for writing file
                    byte data[] = new byte[BUFFER];

                    FileOutputStream fos = new FileOutputStream(destinationFilePath);
                    BufferedOutputStream dest = new BufferedOutputStream(fos,
                            BUFFER);
                    // read and write until last byte is encountered
                    while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                        dest.write(data, 0, currentByte);
                    }
                    dest.flush();
                    dest.close();
                    is.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The partial-output behaviour of Extract applies here too: the created subfolder
            // makes the next unforced call return early.
            return null;
        }
        return targetP;
    	
    }
    
    /**
     * 
     * @param sourcePath  apk file to extract from
     * @param packageName mine packagename
     * @return target dir
     */
    @Deprecated
    public String Extract(String sourcePath, String packageName){
    	// Never forces re-extraction, so an existing assets directory is returned as it is.
    	return this.Extract(sourcePath, packageName, false);
    }
    
    /**
     * @deprecated
     * @param isForceMove
     * @return target dir
     */
    public String Extract(boolean isForceMove){
    	// Uses the installed APK of this Context's app as the zip source and the app's own package
    	// name for the target directory.
    	ApplicationInfo info = mCon.getApplicationInfo();
    	return Extract(info.sourceDir, mCon.getPackageName(), isForceMove);
    }

    
 
    /**
     * @deprecated
     * @param context
     * @param name_asset asset file to copy
     * @param name_data  target file in the app's files dir
     */
    public static void moveFile2Data(Context context, String name_asset, String name_data){
    	FileOutputStream data_fouts;
		try {
			// openFileOutput with MODE_PRIVATE replaces any existing file of that name in the
			// app's files directory.
			data_fouts = context.openFileOutput(name_data, Context.MODE_PRIVATE);
			
			InputStream asset_ins = context.getAssets().open(name_asset);
			// IOUtils.copy streams the whole asset into the file.
			IOUtils.copy(asset_ins, data_fouts);
	    	asset_ins.close();
			data_fouts.close();
		} catch (FileNotFoundException e) {
			// Errors are only printed, so the caller gets no sign that the copy failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    
    /**
     * 
     * @deprecated
     * @param path
     * @return file content, lines ended by '\n'
     */
    static public String readFile(String path) {
    	FileInputStream fileIS ;
    	BufferedReader br;
		StringBuilder text = new StringBuilder();
		try {
			// Lines are read with the platform default charset and each one gets a trailing
			// newline, so both "a\nb" and "a\r\nb\r\n" come back as "a\nb\n".
			fileIS = new FileInputStream(path);
			br = new BufferedReader(new InputStreamReader(fileIS));
			String line;

		while((line = br.readLine()) != null) {
		    text.append(line);
		    text.append('\n');
		}
		} catch (IOException e) {
		}
		// An I/O error is swallowed, so the result is whatever was read before it, or an empty
		// string if the file could not be opened.
		return   text.toString();
		
    	
	}
    
    
    
    
    
    /**
     * Shared by all instances; null means not set yet, in which case getRootPath fills in a
     * default.
     */
    private static String rootPath = null;
    //default files path
    
    public static void setRootPath(String rootp){
    	// Overwrites unconditionally, but the derived cache, native and html paths keep any value
    	// already computed from the old root.
    	rootPath = rootp;
    }
    
    /**
     * Sets the root only if none is set yet, returning false when a value already exists, whether
     * set explicitly or defaulted by getRootPath.
     */
    public static boolean safeSetRootPath(String rootp){
    	if(rootPath != null)
    		return false;
    	rootPath = rootp;
    	return true;
    }
    
    
    public String getRootPath(){
    	if(rootPath == null){
    		// For package com.example.app the default is
    		// /data/data/com.example.app/app_com.example.app/assets, mirroring the app_ plus
    		// package name directory that Context.getDir gives Extract.
    		rootPath = "/data/data/"+ mCon.getPackageName()+"/app_"+mCon.getPackageName() +"/assets";
    	}
    	return rootPath;
    }
    
    /**
     * Computed once from getRootPath and cached statically, so later root changes do not update
     * it.
     */
    private static String rootCachePath = null;
    public String getRootCachePath(){
    	if(rootCachePath == null){
    		rootCachePath = getRootPath()+"/cache";
    	}
    	return rootCachePath;
    }
    
    private static String rootNativePath = null;
    public String getRootNativePath(){
    	if(rootNativePath == null){
    		// Like the cache path, this is fixed at the first call; with the default root it ends
    		// in assets/native.
    		rootNativePath = getRootPath()+"/native";
    	}
    	return rootNativePath;
    }
    
    private static String rootHtmlPath = null;
    public String getRootHtmlPath(){
    	if(rootHtmlPath == null){
    		// Same lazy, one-time derivation, giving the html subfolder of whichever root was
    		// current at the first call.
    		rootHtmlPath = getRootPath()+"/html";
    	}
    	return rootHtmlPath;
    }
}
