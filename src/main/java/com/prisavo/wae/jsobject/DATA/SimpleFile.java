/*
 * Gives script code text-file reading and writing under two device storage roots, plus several
 * path getters. Each read or write method checks the name, passes it through resolveInBase so it
 * cannot leave its root, then hands the path to readFileForJs or writeAll. The Talmefen root path
 * is computed once and cached in a static field shared by all instances.
 */
package com.prisavo.wae.jsobject.DATA;

import android.net.Uri;
import android.util.Log;

import com.prisavo.tools.file.FileOperateUtil;
import com.prisavo.tools.file.SystemStorageUtil;
import com.prisavo.wae.WaePersistentJsObject;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.io.FileUtils;

public class SimpleFile extends WaePersistentJsObject{
	private static String rootPrivatePath=null;	
	public String getAssetsPath(){
		return "file:///android_asset";
	}
	public String getRootPrivateTalmefenPath(){
		// Only the first call asks FileOperateUtil; later calls from any instance reuse the cached
		// value.
		if(rootPrivatePath==null)
		   rootPrivatePath=FileOperateUtil.getFileOperateUtil(view.activity).getRootPath();
		return rootPrivatePath;
	}
	@Override
	protected void init(){	
	}
	public String getPrivateRootPath(){
		return "/data/data/"+view.activity.getPackageName();
	}
	public String getAppRootPathInInnerFlash() {
		return SystemStorageUtil.getSystemStorageUtil(view.activity).getAppRootPath();
	}
	public String getRootPathInInnerFlash() {
		return SystemStorageUtil.getSystemStorageUtil(view.activity).getRootPath();
	}
	public boolean writeToAppRootPath(String fileName, String context,boolean overwrite){
		// A null or blank name fails with false before any path is built; the read methods return
		// an empty string for the same case.
		if(fileName==null||fileName.trim().length()==0) return false;
		String path=resolveInBase(getAppRootPathInInnerFlash(),fileName);
		if(path==null) return false;
		return writeAll(path,context,overwrite);
	}
	public boolean writeToRootPath(String fileName, String context,boolean overwrite){
		if(fileName==null||fileName.trim().length()==0) return false;
		String path=resolveInBase(getRootPathInInnerFlash(),fileName);
		if(path==null) return false;
		return writeAll(path,context,overwrite);
	}	
	
	public String readFromAppRootPath(String fileName){
		if(fileName==null||fileName.trim().length()==0) return "";
		String path=resolveInBase(getAppRootPathInInnerFlash(),fileName);
		if(path==null) return "";
		return readFileForJs(path);
	}
	
	public String readFromRootPath(String fileName){
		if(fileName==null||fileName.trim().length()==0) return "";
		String path=resolveInBase(getRootPathInInnerFlash(),fileName);
		if(path==null) return "";
		return readFileForJs(path);
	}
	
	/**
	 * Joins base and name, then compares canonical forms: base /sd/app with a.txt gives
	 * /sd/app/a.txt, while ../x resolves to /sd/x and yields null. The joined, non-canonical path
	 * is what gets returned.
	 */
	private String resolveInBase(String base, String fileName){
		String path=base;
		if(fileName.startsWith("/"))path+=fileName;
		else path+="/"+fileName;
		try {
			String root=new java.io.File(base+"/").getCanonicalPath();
			String target=new java.io.File(path).getCanonicalPath();
			// The trailing separator keeps a sibling such as /sd/app2 from matching root /sd/app,
			// and the root itself never passes.
			String prefix=root.endsWith(java.io.File.separator)?root:root+java.io.File.separator;
			if(target.startsWith(prefix)) return path;
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log.e("wae","SimpleFile path is outside of its root folder!");
		return null;
	}
	
	private String readFileForJs(String srcFileName) {
		// Kept when the file is missing, is a directory or fails to read, so callers get the text
		// NULL, not an empty string.
		String ret="NULL";
		java.io.File file=new java.io.File(removeFilePrefix(srcFileName));
		if(file.exists()&&!file.isDirectory()){
			try {
				ret= FileUtils.readFileToString(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Log.e("wae","SimpleFile readFile found file isn't exist!");
		}
		return ret;
	}
	private String removeFilePrefix(String src){
		String ret=src;
		if(src.toLowerCase().startsWith("file://"))ret=Uri.parse(src).getPath();
		return ret;
	}
	// A new file is always written once created; an existing one only when overwrite is set.
	private boolean writeAll(String pathName, String text, boolean overwrite) {
		boolean ret=false;
		java.io.File file = new java.io.File(File.removeFilePrefix(pathName));
		if(! file.exists()){
			// If creation fails, overwrite turns false and nothing is written.
			overwrite=File.createFile(pathName);
		}
		if(overwrite){
			Writer writer = null;
	        try {
	        	// FileWriter truncates, so the text replaces any old content instead of appending.
	        	writer = new FileWriter(pathName);
	        	BufferedWriter bw = new BufferedWriter(writer);
	            bw.write(text);   
	            bw.flush();
	            bw.close();
	        	ret=true;
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	} 
		}	
		return ret;
	}
}
