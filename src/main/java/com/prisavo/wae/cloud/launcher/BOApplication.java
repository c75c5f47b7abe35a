/*
 * Application that, on each start, sends the crash trace left by the previous run to a report
 * endpoint, then installs ExceptionHandler to write the next trace. The two share a crash file
 * under TvLauncherActivity.debugPath across restarts. It also runs one background logcat capture
 * at a time, guarded by the static logThr, and searches mounted volumes for a named directory.
 * Both the crash file path and the log path follow debugPath as it stands when each is used.
 */
package com.prisavo.wae.cloud.launcher;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.prisavo.wae.WaeApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class BOApplication extends WaeApplication {
	/**
	 * Endpoint that receives the previous run's crash text as a POST body in reportError.
	 */
	public static String report_err_url="http://crash-report.example/ott/ott.php";
	/**
	 * Start of the capture file name; with pid 4321 the file becomes <logpath>/ott_4321.log.
	 */
	public static String logPrefix="ott";
	/**
	 * Non-null while a capture thread runs; the thread resets it to null on exit, which lets
	 * saveLogcat start a new one.
	 */
	public static Thread logThr=null;
	/**
	 * When true, the capture keeps only logcat lines whose text contains this process id.
	 */
	public static boolean usePidFilter=false;
	public boolean isLuncherStarted=false;
	
    @Override
    public void onCreate() {
    	super.onCreate();
		Context cont=getApplicationContext();
		// ExceptionHandler writes this same path when the app dies, so an existing file means the
		// previous run crashed.
		String newErrFilePath=TvLauncherActivity.debugPath+"/talmefen_launcher.err";
    	File errfile=new File(newErrFilePath); 
    	if(errfile.exists()){
    		// The content is read into memory before the file is renamed below, so the upload
    		// thread does not depend on the file.
    		final String err=FileUtils.read(cont, newErrFilePath);
    		String text="App crashed abnormally, please check the compatibility!";
			// The notice is shown only on devices that have this debug directory.
			File dfile=new File("/sdcard/tva/debug");
	    	if(dfile.exists())
	    		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	    	
    		// The upload runs on its own thread rather than the one running onCreate.
    		new Thread(new Runnable() {
				@Override
                public void run() {
                    reportError(err);
        			Log.d("Error", "Last Error : " + err);
                }
            }).start();	        
    		
    		// Any earlier .old copy is removed first so the renamed file replaces it, which keeps
    		// only the latest crash and stops the same trace from being sent again on the next
    		// start.
    		File oefile=new File(newErrFilePath+".old");
    		oefile.delete();
    		errfile.renameTo(oefile);
    	}
        // Installed after the old file is moved aside, so a crash from here on writes a fresh file
        // for the next start to pick up.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
    }

    /**
     * Sends err as the request body with a JSON content type. The response is not read, and
     * failures are only printed, so the caller never learns whether a report was lost.
     */
    protected void reportError(String err) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(report_err_url);
            StringEntity entity = new StringEntity(err);
            entity.setContentEncoding("UTF-8");
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            httpclient.execute(httpPost);

        } catch (MalformedURLException e) {

        } catch (IOException e) {
            e.printStackTrace();

        }
    }
    
    /**
     * Captures into whatever debugPath holds at the time of the call.
     */
    static public void saveLogcat() {
    	String logpath=TvLauncherActivity.debugPath;
    	saveLogcat(logpath);
    }
    static public void saveLogcat(final String logpath) {
    	Log.d("WaeLog","saveLogcat to "+logpath);
    	// Only one capture runs at a time; a second call while logThr is set only logs a warning.
    	if(logThr==null){
    		// find and kill other logcat process
        	File[] files = new File("/proc").listFiles();
        	for (File file : files) {

                if (!file.isDirectory())
                       continue;

                int pid;

                try {
                       pid = Integer.parseInt(file.getName());
                } catch (NumberFormatException e) {
                       continue;
                }

                try {
                       String cmdlinename=file.getAbsolutePath()+"/cmdline";
                       FileInputStream in = new FileInputStream(cmdlinename);
                       // At most 100 bytes are read, which is enough to test the logcat prefix.
                       byte[] buf = new byte[100];
                       try
                       {
                              int len  = in.read(buf);
                              in.close();
                              
                              if(len>0) {
                            	  String cmd=new String(buf,0,len);
    	                              if (cmd.startsWith("logcat")) {
    	                            	  Log.d("WaeLog", "find another logcat process, try kill it : "+pid);
    	                            	  android.os.Process.killProcess(pid);
    	                              }
                              }
	                      } 
	                      catch (IOException e) 
	                      {
	                      }
                }
                catch (FileNotFoundException e)
                {
                }
    		}
        	try {
            		Process p;
            		// The child logcat streams the device log until it is destroyed; the thread
            		// below consumes its output.
            		p = Runtime.getRuntime().exec("logcat");
            		final InputStream  is=p.getInputStream();
            		logThr=new Thread() {
            			public void run(){
            	    		String pidFilter=""+android.os.Process.myPid();
            	    		String logfile=logpath+"/"+logPrefix+"_"+android.os.Process.myPid()+".log";
            	    		Log.d("WaeLog","saveLogcat Thread start .... save file to  "+logfile);
            	    		BufferedReader rd=new BufferedReader(new InputStreamReader(is));
            	    		String ln;
            	    		FileOutputStream os=null;
            	    		try {		
            	        		try {
            		    			os=new FileOutputStream(logfile);
            	        		} catch (Exception e) {
            	        			Log.d("WaeLog","read logcat process failed. message: "+e.getMessage());
            	        			return ;
            	        		}
            		    		// Each kept line is flushed at once, so the file stays current
            		    		// even if the process is killed.
            		    		while((ln=rd.readLine())!=null) {
            		    			if( !usePidFilter || ln.contains(pidFilter) ){
            		    				os.write(ln.getBytes());
            		    				os.write("\n".getBytes());
            		    				os.flush();
            		    			}
            		    		}
            	    		} catch (Exception e) {
            	    			Log.d("WaeLog","read logcat process failed. message: "+e.getMessage());
            	    		} finally {
            	    			if(os!=null) {
            	    				try { os.close(); } catch (IOException e) { }
            	    			}
            	    			if(rd!=null) {
            	    				try { rd.close(); } catch (Exception e) { }
            	    			}
            	    			// This cleanup runs on every exit path, including the early return
            	    			// when the log file cannot be opened. Destroying the child and
            	    			// clearing logThr here is what allows a later capture to start.
            	    			try { p.destroy(); } catch (Exception e) { }
            	    			logThr=null;
            	    		}
            			}
            		};
            		logThr.start();
        	}
        	catch (Exception e) {
        		Log.d("WaeLog","open logcat process failed. message: "+e.getMessage());
        	}
    	}
    	else
    		Log.w("WaeLog","another log thread has running...");
    }
	
	/**
	 * Returns <mountpoint>/<pathname> for the first mount point in /proc/mounts under which
	 * pathname is a directory. Returns null if no mount point qualifies or the mounts file cannot
	 * be read.
	 */
	public static String searchAbsPathByBasename(String pathname)
	{
		String result=null;
		List<String> lines=null;
		try {
			FileInputStream fin=new FileInputStream("/proc/mounts");
			lines=IOUtils.readLines(fin);
			fin.close();
		} catch (FileNotFoundException e) {
			Log.d("TvaConfig","TvaConfig searchPathOnUSB: "+e.getLocalizedMessage());
		} catch (IOException e) {
			Log.d("TvaConfig","TvaConfig searchPathOnUSB: "+e.getLocalizedMessage());
		}
		if(lines==null) return null;
		Iterator<String> it=lines.iterator();
		while(it.hasNext()) {
			String ln=it.next();
			// A mounts line such as 'dev /mnt/usb vfat rw' splits on whitespace into items, with
			// the mount point /mnt/usb in items[1].
			String[] items=ln.split("\\s+");
			if(items.length>2 && !items[1].isEmpty()) {
				String basepath=items[1];
				File cfile=new File(basepath+"/"+pathname);
				Log.d("TvaConfig","TvaConfig LicenseCheck: check file: "+cfile.getAbsolutePath());
				if(cfile.isDirectory()){
					result=basepath+"/"+pathname;
					break;
				}
				else {
					// try next 
					Log.d("TvaConfig","TvaConfig: check file can not read! ");
				}
			}
		}
		return result;
	}
	
}
