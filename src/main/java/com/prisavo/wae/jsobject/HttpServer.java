/*
 * Serves files from a configurable root directory over HTTP, and routes requests whose path begins
 * with a script prefix to script code. The handler reads webroot, scriptPrefix and contentMap on
 * each request, so set them before traffic arrives. For prefixed paths it posts a "Request"
 * message carrying the path, then replies 200 with the body stored for that path in contentMap, or
 * an empty body. Other paths are resolved under webroot and streamed back behind a MIME-type
 * header.
 */
package com.prisavo.wae.jsobject;

import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class HttpServer extends WaeAbstractJsObject {
	
	@Override
	protected void init() {
	}

	MiniHttpServer server = null;
	String webroot =  null;
	String scriptPrefix = null; 
	/**
	 * Keys are the full request paths, prefix included, as matched in HandleGet.
	 */
	HashMap<String,String> contentMap = new HashMap<String, String>();
	
	public void setRoot(String root) {
		webroot = root;
	}

	public void setScriptPrefix(String prefx) {
		scriptPrefix = prefx;
	}

	public void setContentMap(String key, String con) {
		contentMap.put(key, con);
	}

	/**
	 * Canonical paths resolve "..", so a request like "/../x" that leaves the root returns false.
	 * The trailing separator stops a sibling such as "/rootX" from matching "/root". Any
	 * IOException counts as outside the root.
	 */
	private boolean isUnderRoot(File file) {
		try {
			String base = new File(webroot + "/").getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Returns true once start() returns; each request is then answered by the HandleGet override
	 * below.
	 */
	public boolean startServer(int port)
	{
		server = new MiniHttpServer(port ) {
		
		@Override
		public boolean HandleGet(String filename,ArrayList<String> headers, OutputStream target) {
			
			Log.d("HttpServer", " Server meet http request: " + filename);
			
			if(scriptPrefix != null && filename.startsWith(scriptPrefix))
			{
			    // The reply uses whatever contentMap holds when this line runs, so a body must be
			    // registered for the path beforehand.
			    MessageManager.sendMessage(view, objectId, "Request", filename);
			    
			    if(contentMap.containsKey(filename))
			    	sendResponse(target, 200, contentMap.get(filename));
			    else
					sendResponse(target, 200, "");
			    
			    return true;
			}
			else
			{
				File mfile = new File(webroot + filename);
				Log.d("HttpServer", " Server check file: " + mfile.getAbsolutePath());
				// The request gets a 404 when the path escapes the root or the file does not
				// exist.
				if( !isUnderRoot(mfile) || !mfile.exists() )
				{
					sendResponse( target, 404, "Error, No file found!");
					return true;
				}
				
		        String type = HttpServer.this.server.getMimeType(filename);
		        StringBuffer strbuffer = new StringBuffer();  
		        strbuffer.append("HTTP/1.0 200\n");  
		        strbuffer.append("Content-type: " + type + "\n");  
		        strbuffer.append("Server-name: myserver\n");  
		        strbuffer.append("\n");  
		        FileInputStream in;
				try {
					target.write( strbuffer.toString().getBytes("UTF-8") );
					in = new FileInputStream(mfile);

		            byte buffer[] = new byte[1024];
		            // Copies the file in 1 KB chunks until read returns -1 (or 0).
		            int len = in.read(buffer);
		            while(len>0)
		            {
		            	target.write(buffer, 0, len);
		                len = in.read(buffer);
		            }	
		            target.close();
				    in.close();
					return true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// This path is reached after an I/O error, by which point the 200 header may
				// already have been written.
				sendResponse( target, 404, "Error, No file found!");
			}
			return false;
		}		
		};
		server.start();
	    return true;
	}

}
