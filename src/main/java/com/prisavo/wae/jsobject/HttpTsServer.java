/*
 * Acts as a local HTTP relay that turns a live HLS playlist into one continuous TS byte stream.
 * getLocalUrl wraps a playlist URL in a localhost URL; when a player requests it, HandleGet pulls
 * out the part after "url=", stores it in mediaUri and calls sendMedia. sendMedia writes a header
 * and then loops: getSegmentUrl re-fetches the playlist through httpgetm3u8, which records segment
 * URIs newer than start_seq keyed by sequence number, and the lowest new segment is downloaded and
 * copied to the response. start_seq, segments and mediaUri are shared fields that persist across
 * requests.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;

public class HttpTsServer extends WaeAbstractJsObject {
	
	@Override
	protected void init() {
	}

	
	/**
	 * Maps sequence number to segment URI as written in the playlist, which may be relative.
	 * TreeMap iteration runs in ascending sequence order.
	 */
	TreeMap<Integer, String> segments = new TreeMap<Integer, String>(); 
	/**
	 * The highest sequence number already handed out; -1 before any.
	 */
	int start_seq = -1;
	MiniHttpServer server = null;
	URI mediaUri = null;
	
	String getMurl(String filename){
		int mpos = filename.indexOf("url=");
		String murl =	null;
		if(mpos < 0){
			return murl;
		}
		else {
			murl = filename.substring(mpos+4);
			int npos = murl.indexOf("/fake.ts");
			if(npos > 0)
				murl = murl.substring(0, npos);
			Log.d("HttpServer", " media url is : " + murl);
		}
		return murl;
	}
	
	/**
	 * result stays true; the method returns false only when writing the header fails. Each empty
	 * poll sleeps 2 s, and the counter must pass 30 before the loop breaks: 32 consecutive empty
	 * polls, about 64 s.
	 */
	boolean sendMedia(OutputStream target)
	{
		boolean result = true;
		
        StringBuffer strbuffer = new StringBuffer();  
        strbuffer.append("HTTP/1.0 200\n");  
        strbuffer.append("Content-type: application/octet-stream\n");  
        strbuffer.append("Server-name: myserver\n");  
        strbuffer.append("\n");  
      
		try {
			target.write( strbuffer.toString().getBytes() );
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		}
		int errorcount = 0;
		while( true )
		{
			String seg_url = getSegmentUrl();
			if(seg_url == null)
			{
				Log.d("TsServer", "get one segment url  is null , errorcount: "+errorcount);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {	}
				if(errorcount > 30)
					break;
				errorcount ++;
			}
			else
			{
				Log.d("TsServer", "get one segment url : "+seg_url);
				// Resetting here means only consecutive empty polls count toward the limit.
				errorcount = 0;
				 try {
					// A false return means a non-200 reply; the response is then closed, ending
					// the stream for the player.
					boolean r = sendSegmentByUrl(target, seg_url, 5);
					if( r == false )
					{
						Log.d("TsServer", "sendSegmentByUrl return false");
						(target).close();
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("TsServer", "sendSegmentByUrl meet exception: "+e.getLocalizedMessage());
					try {
						(target).close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					break;
				}
			}	
		}
		return result;
	}
	
	/**
	 * The timeout is in seconds and is applied to both connect and read. The body is copied in 100
	 * KB chunks. A non-200 reply returns false without writing anything.
	 */
	boolean sendSegmentByUrl(OutputStream target, String segment_url, int timeout) 
			throws IOException{
			 Boolean result = false;
			
			 URL urlObj = new URL(segment_url);
	         Log.d("TsServer", "sendSegmentByUrl -->" + segment_url);
	         HttpURLConnection conn = (HttpURLConnection) urlObj
	                 .openConnection();
	         conn.setConnectTimeout(timeout * 1000);
	         conn.setReadTimeout(timeout * 1000);
	         conn.setRequestMethod("GET");
	         if (conn.getResponseCode() == 200) {
	            InputStream in = conn.getInputStream();
	            byte[] buf = new byte[100*1024];
	            int n = in.read(buf);
	            while (n != -1) {
	        	  (target).write(buf, 0, n);
	        	  n = in.read(buf);
	            }
	            in.close();
	            result = true;
	         }
	         return result;
	}
	
	/**
	 * First refreshes the playlist; a failed fetch is only logged, and any entries already queued
	 * are still used. It then walks entries in ascending order, dropping those at or below
	 * start_seq and removing the first newer one. For start_seq=10 and keys {9,11,12}: 9 is
	 * dropped, 11 is returned resolved against mediaUri, start_seq becomes 11, and 12 stays
	 * queued.
	 */
	String getSegmentUrl(){

		try {
			int cur_seq = httpgetm3u8(mediaUri, 5);
			Log.d("TsServer", "get m3u8 , current seq is : "+cur_seq);			
		} catch (IOException e) {
			e.printStackTrace();
		}

		if(segments.size() > 0)
		{
			//get the lower sequense
			Iterator<Map.Entry<Integer, String>> it = segments.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer, String> entry = it.next();
				if(entry.getKey() > start_seq){
					it.remove();
					start_seq = entry.getKey();
					Log.d("TsServer", "get m3u8 , push seq is : "+entry.getKey());
					return mediaUri.resolve(entry.getValue()).toString();
				}else
					it.remove();
			}
			
			segments.firstEntry();
		}
		return null;
	}
	
	/**
	 * Each non-# line of length 2 or more gets key cur_sequense+v, where v counts such lines after
	 * the sequence tag. For "#EXT-X-MEDIA-SEQUENCE:100" followed by three URIs, the keys are 100,
	 * 101 and 102, each added only if above start_seq. Returns -1 when the reply is not 200 or has
	 * no sequence tag.
	 */
	private int httpgetm3u8(URI muri, int timeout ) 
			throws IOException { 
		int cur_sequense = -1;

		URL urlObj = new URL(muri.toString());
		
		Log.d("TsServer", "URL-->" + muri.toString());

        HttpURLConnection conn = (HttpURLConnection) urlObj
                .openConnection();
        conn.setConnectTimeout(timeout * 1000);
        conn.setReadTimeout(timeout * 1000);
        conn.setRequestMethod("GET");
        int mcode = conn.getResponseCode();
        if (mcode == 200) {
            InputStream in = conn.getInputStream();
            if (in != null) {
                List<String> m3u8lines = IOUtils.readLines(in);
                in.close();
                
                int v = 0;
                Iterator<String> it = m3u8lines.iterator();
                while (it.hasNext()) {
                	String line = it.next();
                	if(line != null && line.length()>=2){
                		if(line.charAt(0) == '#'){//get segment sequence number
                			if(line.contains("#EXT-X-MEDIA-SEQUENCE:")){
                				// 22 is the length of "#EXT-X-MEDIA-SEQUENCE:", so the rest of the
                				// line is parsed as the number.
                				cur_sequense = Integer.parseInt(line.substring(22));
                				// A jump of more than 20 moves start_seq to just before the
                				// playlist, so its first segment comes next. On the first fetch
                				// with start_seq -1 and sequence 100, the difference is 101, so
                				// start_seq becomes 99.
                				if(Math.abs(cur_sequense-start_seq)>20){
                					Log.d("TsServer", "found current seq "+cur_sequense+" is far with old seq "+start_seq+" , so fix it!");
                					start_seq=cur_sequense-1;
                				}
                			}
                		}
                		else{
                			if(cur_sequense+v > start_seq){
                				segments.put(cur_sequense+v, line);
                				Log.d("TsServer", "add new segment " + (cur_sequense+v)+":"+line+"!");
                			}
                			v++;
                		}
                	}
               }
            }
        }
		return cur_sequense;
	}
	
	int server_port = -1;
	/**
	 * The port is stored for getLocalUrl, so start must run before local URLs are built.
	 */
	public boolean start(int port){
		server_port = port;
		server = new MiniHttpServer(port ) {
			@Override
			public boolean HandleGet(String filename,ArrayList<String> headers, OutputStream target) {
				
				boolean result = false;
				
				Log.d("HttpServer", " Server meet http request: " + filename);
				
				String muri = getMurl(filename);
				
				if(muri != null){
					try {
						// mediaUri is shared, so a new request switches the playlist that a
						// running sendMedia loop polls. If parsing fails, the previous value is
						// kept.
						mediaUri = new URI(muri);
					} catch (URISyntaxException e) {
						e.printStackTrace();
					}
				}
				
				// A 404 is sent when no "url=" is found or no playlist URI has ever been parsed.
				if(muri == null || mediaUri == null){
					this.sendResponse( target, 404, "Error, No url found!");
					result = false;
				}
				else {
					result = sendMedia(target);
				}
				
				return result;			
			}		
		};
		server.start();
	    return true;
	}
	
	public String getLocalUrl(String ourl)
	{
		// ourl is inserted as given. getMurl later takes everything after the first "url=" up to
		// "/fake.ts".
		return "http://127.0.0.1:"+server_port+"/hls2ts/t.ts?url="+ourl+"/fake.ts";
	}
}
