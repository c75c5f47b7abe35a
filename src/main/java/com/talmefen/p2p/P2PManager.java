package com.talmefen.p2p;

import android.annotation.SuppressLint;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.io.IOUtils;

@SuppressLint("NewApi")
public class P2PManager {

    String cachePath = null;
    String precachePath = null;
    String config_path=null;

    boolean lib_loaded = false;
    boolean lib_mode64 = false;

    private String path=null;

    private Runnable errorEvent = null;

    private Runnable successEvent = null;

    private int responseCode = -1;

    private String deviceID, message;

    /**
     * Default port, used by every URL builder until start receives a positive port from the native
     * init.
     */
    private int httpPort = 24188;

    int status_code=0;

    /**
     * Static so that the static getSupportedUrl can read them; setSeed and SetServerTime change
     * them for every caller.
     */
    static String seed = "talmefen nginx auth module";
    /**
     * Any value at or below zero makes getSupportedUrl use the device clock instead.
     */
    static int serverTime = -1;

    //
    // Singleton stuff
    //
    private static P2PManager _manager=null;
    /**
     * Only init2 creates an instance, so get returns null until init2 has run.
     */
    private P2PManager() {}

    boolean isrunning=false;

    boolean _isdebug=true;
    public void log(String msg)
    {
        if(_isdebug)
            Log.d("p2p manager",msg);
    }
    public boolean isDebug()
    {
        return _isdebug;
    }
    public void setDebug(boolean isdebug)
    {
        _isdebug=isdebug;
    }

    public String getCachePath()
    {
    	return cachePath;
    }

    public String getPreCachePath()
    {
    	return precachePath;
    }

    /**
     * Replaces the whole of path/peerconfig.ini with the string's bytes in the default charset,
     * and records config_path for the later native init; I/O errors are only printed.
     */
    public void writeconfig(String configstr)
    {
    	//write a config file
        try {
        	config_path=path+"/peerconfig.ini";
			FileOutputStream out = new FileOutputStream(config_path);
            out.write(configstr.getBytes());
            out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    }
    /**
     * Does nothing unless the debug flag file exists; in that case it forces debug logging on and
     * searches for a cache directory.
     */
    public void initconfig()
    {
        File   debugP2PflagFile = new   File("/sdcard/vodpeer.debug");
        if(debugP2PflagFile.exists()){
        	_isdebug=true;
            try {
    			Runtime.getRuntime().exec("chmod 755 " + path);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}

        	try {
				List<String> lines = IOUtils.readLines(new FileInputStream("/proc/mounts"));
				// Scans /proc/mounts from the last line backward, and the loop never reaches the
				// first two lines, so the match nearest the end of the file wins.
				for(int i=lines.size()-1;i>1;--i)
				{
					// Whitespace split, so items[1] is the mount point field of a mounts line.
					String[] items=lines.get(i).split("\\s+");
					if(items!=null && items.length!=0 && items[1]!=null)
					{
						//use the first mount point that has a cache directory
						File cachedir=new File(items[1]+"/talmefen_cache/vodpeer/");
						if(cachedir.isDirectory())
						{
							// Both paths sit on the same mount and end with a slash, which
							// getPreCachePath relies on when it appends a relative path.
							cachePath=items[1]+"/talmefen_cache/vodpeer/";
							precachePath=items[1]+"/talmefen_cache/data/";
							break;
						}
					}
				}

			} catch (IOException e1) {
				e1.printStackTrace();
			}

	        String config="";

	        if(cachePath!=null)
	        {
	        	config=config+"\n[cache]\ncache_path="+cachePath+"\ncache_flag=1\n";
	        }


	        // config is still the empty literal when no cache path was found, so nothing is
	        // written; otherwise this overwrites the content that init2 wrote.
	        if(config!="")writeconfig(config);

        }

    }
    public static P2PManager get() {

		return _manager;
	}
    /**
     * Each call replaces the shared instance, dropping any earlier load and running state.
     */
    public static P2PManager init2(String path,String config_content)
    {
        _manager=new  P2PManager();
        _manager.path=path;
        _manager.writeconfig(config_content);
        return _manager;
    }
    public void setCachePath(String path)
    {
    	cachePath=path;
    }
    /**
     * Reads the shared instance's path rather than this object's.
     */
    public String getPath()
    {
        return _manager.path;
    }
    /**
     * Extracts the resource vkkp2p.bin to path/vkkp2p.bin.so if that file is missing or empty,
     * then loads it; returns false if the resource is missing, the copy fails or the load fails.
     */
    public boolean checkLib32()
    {
        String filename = "vkkp2p.bin";

        File libfile = new File(path, filename+".so");
        log("check lib file "+libfile.length());
	    if(!libfile.exists() || libfile.length() == 0) {
	    	// Builds the resource path from the package name, giving
	    	// "/com/talmefen/p2p/vkkp2p.bin".
	    	String libname="/" + getClass().getPackage().getName();
	    	libname = (libname).replace(".", "/");
	    	libname += "/";
	    	libname += filename;
	    	Class clazz = P2PManager.class;
		    InputStream in = clazz.getResourceAsStream(libname);
	        log("read from resource "+libname+" : "+in);
		    if (in == null) {
		        return false;
		    }
		    try {
		        FileOutputStream out = new FileOutputStream(libfile);
		        byte buf[] = new byte[10240];
		        int l = in.read(buf) ;
		        log("read lib file with byte: " + l);
		        // Copies in 10240-byte chunks until read returns -1 at end of stream.
		        for(;l>0;l=in.read(buf)) {
		            out.write(buf,0,l);
		        }
		        out.flush();
		        out.close();
		        in.close();
            }
            catch(FileNotFoundException ex){
                log("write lib file meet: " + ex.getLocalizedMessage() );
                return false;
            }
		    catch(IOException ex){
                log("write lib file meet: " + ex.getLocalizedMessage() );
                return false;
            }
	    }

        log("try load "+libfile.getAbsolutePath());
        try {
            System.load(libfile.getAbsolutePath());
        }
        catch(UnsatisfiedLinkError e){
            log("load lib failed, remove it ");
            // Deleting the file makes the next call extract a fresh copy instead of loading the
            // same failing file again.
            libfile.delete();
            return false;
        }
        catch(Exception e){
            log("load lib failed, remove it ");
            libfile.delete();
            return false;
        }

        return true;
    }


    /**
     * Same extract-and-load steps as checkLib32, using the vkkp2p64.bin resource.
     */
    public boolean checkLib64()
    {
        String filename = "vkkp2p64.bin";

        File libfile = new File(path, filename+".so");

        log("check lib6e file "+libfile.length());
	    if(!libfile.exists() || libfile.length() == 0) {
	    	String libname="/" + getClass().getPackage().getName();
	    	libname = (libname).replace(".", "/");
	    	libname += "/";
	    	libname += filename;
	    	Class clazz = P2PManager.class;
		    InputStream in = clazz.getResourceAsStream(libname);

            log("read from resource "+libname+" : "+in);
		    if (in == null) {
		        return false;
		    }

		    try {
		        FileOutputStream out = new FileOutputStream(libfile);
		        byte buf[] = new byte[10240];
		        int l = in.read(buf) ;
		        log("read lib file with byte: " + l);
		        for(;l>0;l=in.read(buf)) {
		            out.write(buf,0,l);
		        }
		        out.flush();
		        out.close();
		        in.close();
            }
            catch(FileNotFoundException ex){
                log("write lib file meet: " + ex.getLocalizedMessage() );
                return false;
            }
		    catch(IOException ex){
                log("write lib file meet: " + ex.getLocalizedMessage() );
                return false;
            }
	    }

        log("try load "+libfile.getAbsolutePath());
        try {
            System.load(libfile.getAbsolutePath());
        }
        catch(Exception e){
            log("load lib failed, remove it ");
            libfile.delete();
            return false;
        }
        catch(UnsatisfiedLinkError e){
            log("load lib failed, remove it ");
            libfile.delete();
            return false;
        }
        return true;
    }
    /**
     * Tries the 32-bit library first and the 64-bit one only if that fails; after a success
     * lib_loaded short-circuits later calls to true, and lib_mode64 records which library loaded.
     */
    public boolean checkLib()
    {
        boolean bok =true;
        if(!lib_loaded )
        {

             log("checkLib  for two mode ");
             if (checkLib32())
             {
                 bok=true;
                 lib_loaded = true;
                 lib_mode64=false;
             } else {
                 log("checkLib  32 is not ok ");
                 if (checkLib64()) {
                     bok = true;
                     lib_loaded = true;
                     lib_mode64 = true;
                 } else {
                     bok = false;
                 }
             }

        }
        return bok;
    }
    public int getHttpPort() {
        return httpPort;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setErrorEvent(Runnable event) {
        errorEvent = event;
    }

    public void setSuccessEvent(Runnable event) {
        successEvent = event;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode()
    {
        return status_code;
    }

    /**
     * Runs initconfig on the caller's thread, then starts the native init on a new thread and
     * returns true at once; the real outcome arrives only through the callbacks.
     */
    public boolean start()
    {
        this.initconfig();

        Thread thr=new Thread(new Runnable() {
			@Override
			public void run() {
			    int httpport = -1;
			    if(!lib_loaded)
                {
                    log("start p2p failed, lib not loaded ! ");

                }
                else
                {
                    httpport = Vkkp2pi.init(path,config_path);
                    log("start p2p at "+path+" : "+ config_path);
                    if (httpport>0) {
                        isrunning=true;
                        httpPort=httpport;
                    }
                }
                // httpport stays -1 when the library was not loaded, so errorEvent fires; the
                // chosen callback runs on the worker thread.
                Runnable event = httpport > 0 ? successEvent : errorEvent;
                if (event != null) {
                    event.run();
                }
			}
        });

    	thr.start();

        return true;
    }
    /**
     * Calls the native fini directly, so the library must already have been loaded by checkLib.
     */
    public void stop()
    {
    	Vkkp2pi.fini();
    	isrunning=false;
    }
    public boolean isRunning()
    {
        return isrunning;
    }

    public void prepare(String url)
    {

    }

    public void pauseDownloading() {

	}


	/**
	 * True only when a cache path is set and that directory is writable.
	 */
	public boolean isCached() {
		if (cachePath == null)
			return false;
		File cf=new File(cachePath);
		return cf.canWrite();
	}
    public void setSeed(String newSeed)
    {
        seed=newSeed;
    }
    public void SetServerTime(int time)
    {
        serverTime=time;
    }

    static public String getSupportedUrl(String url,String termId)
    {
    	// The greedy match drops everything up to the last "url=", so a wrapped URL is reduced to
    	// its inner target.
    	String uri=url.replaceAll("http.*url=","");
    	uri=uri.replaceAll("http[s]*://.*?/","/");
    	uri=uri.replaceAll("\\?.*$","");

    	int stime = serverTime;
    	if( stime<=0 )  stime = (int)Math.floor(System.currentTimeMillis()/1000);
    	// Whole days since the epoch, for example 200000 seconds gives 200000/3600 = 55, and 55/24
    	// = 2.
    	int day = (int)Math.floor(stime/3600/24);

        String checkdata=seed+uri+termId+Integer.toString(day);

    	String retdata="";

    	// md5
    	MessageDigest md5=null;
    	try {
			 md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			return url;
		}
		byte[] bytes = md5.digest(checkdata.getBytes());

        char[] HEX_DIGITS={'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i=0; i<bytes.length; i++) {
            // Masking with 0x0f after the shift cancels the sign extension of negative bytes, so
            // the byte 0xff becomes "ff".
            ret.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            ret.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }

        retdata=ret.toString();


        // Lowercase isum and ssum parameter names become tsum; the uppercase placeholders {TSUM},
        // {SSUM} and {ISUM} all receive the same hash.
        String s=url.replace("{TID}", termId)
        	.replaceAll("[tsi]sum","tsum")
        	.replaceAll("\\{[TSI]SUM\\}",retdata);
        // The day is appended only if a replacement changed the text, where a change of letter
        // case alone does not count.
        if( !s.equalsIgnoreCase(url) )
        	s+="&ct="+day;
    	return s;
    }

    /**
     * The caller's URL is appended as given, without encoding.
     */
    public String getPlayedUrl(String url)
    {
        return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?m3u8end=%3f&url="+url;
    }

    public String getPlayedUrl0(String url,String termId)
    {
        return getSupportedUrl(url,termId);
    }

    public String getPlayedUrl1(String url,String termId)
    {
    	String nurl=getSupportedUrl(url,termId);
        return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?url="+nurl;
    }

    /**
     * Writes the signed URL to cachePath/playlist.def and returns a play URL whose k timestamp
     * changes on every call; if the write fails, it falls back to getPlayedUrl1, which signs the
     * URL again.
     */
    public String getPlayedUrl2(String url,String termId)
    {
    	String nurl=getSupportedUrl(url,termId);

    	try {
            FileOutputStream out = new FileOutputStream(cachePath+"/playlist.def");
            out.write(nurl.getBytes());
            out.close();
            return "http://127.0.0.1:"+httpPort+"/playlist/play.m3u8?k="+System.currentTimeMillis();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


        return getPlayedUrl1(url,termId);
    }

    /**
     * zap, the three relay values and the signed URL are concatenated into the query without
     * encoding.
     */
    public String getPrepareUrl(String url,String zap,String relay1,String relay2,String relay3,String termId)
    {
    	String nurl=getSupportedUrl(url,termId);
    	String rurl="http://127.0.0.1:"+httpPort+"/playlist/play2a/p.m3u8?use_session=yes&open_only=yes&zap="+zap
        +"&relay1="+relay1
        +"&relay2="+relay2
        +"&relay3="+relay3
        +"&url="+nurl;

        return rurl;
    }

    /**
     * Checks the extensions in the order mp4, flv, ts, mkv, each anywhere after the first
     * character, and defaults to mp4, so "x.ts?f=y.mp4" maps to down.mp4.
     */
    public String getVodUrl(String url)
    {
    	if(url.lastIndexOf(".mp4")>0)
    		return "http://127.0.0.1:"+httpPort+"/vttv/down.mp4?url="+url;
    	else if(url.lastIndexOf(".flv")>0)
    		return "http://127.0.0.1:"+httpPort+"/vttv/down.flv?url="+url;
    	else if(url.lastIndexOf(".ts")>0)
    		return "http://127.0.0.1:"+httpPort+"/vttv/down.ts?url="+url;
    	else if(url.lastIndexOf(".mkv")>0)
    		return "http://127.0.0.1:"+httpPort+"/vttv/down.mkv?url="+url;
    	else
    		return "http://127.0.0.1:"+httpPort+"/vttv/down.mp4?url="+url;

    }

	public String getPreCachePath(String url) {

		if(precachePath==null)
			return "";

		String dpath=url.replace("http://","").replace("http%3A//","");
		log("check pre cache path "+precachePath+dpath);
		File dfile=new File(precachePath+dpath);
		if(dfile.exists())
        {
			log("check pre cache path, found "+dpath);
        	return precachePath+dpath;
        }
		return "";
	}
	/**
	 * Builds the same path as getPreCachePath but without the null check or the existence check.
	 */
	public String getPossiblePreCachePath(String url) {
		String dpath=url.replace("http://","").replace("http%3A//","");
		log("guess pre cache path "+precachePath+dpath);
		return precachePath+dpath;
	}
}
