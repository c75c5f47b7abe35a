/*
 * Serves HTTP/1.0 on a given port. start() submits this Runnable to a fixed pool of 20 threads,
 * and run() opens a ServerSocket and accepts connections in a loop, handing each socket to
 * HandleRequest on the same pool. HandleRequest reads the request line and headers, passes GET
 * requests to HandleGet and otherwise writes a 400 page. The accept loop itself occupies one pool
 * thread, leaving 19 for requests. getMimeType lazily fills a static suffix-to-type table from a
 * classpath resource on its first call.
 */
package com.talmefen.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MiniHttpServer implements Runnable
{
	int port;
	/**
	 * The pool is sized from this field at construction, so changing it later has no effect on the
	 * pool.
	 */
	private int fNumberOfThreads = 20;
    private Executor fThreadPool = Executors.newFixedThreadPool(fNumberOfThreads);
    /**
     * Set to true once the server socket is bound; the accept loop runs while it stays true.
     */
    boolean isRunning = false;
    
	public MiniHttpServer(int mPort)
	{
		super();
		port = mPort;
	}
    
    public void start()
    {
    	// run() executes on a pool thread, so start() returns at once.
    	this.fThreadPool.execute(this);
    }
    
    @Override
	public void run() 
    {
		Log.d("MiniHttpServer", "start server loop ...");
		try
		{
	        // Binding fails with an IOException, for example when the port is already in use, and
	        // that is caught below, ending run() without the end-of-loop log.
	        ServerSocket socket = new ServerSocket(port);
	        isRunning = true;
	        while(isRunning)
	        {
	            // Blocks until a client connects.
	            final Socket connection = socket.accept();

	            Runnable r = new Runnable() 
	            {
	                @Override
	                public void run() { HandleRequest(connection); }
	            };

	            // Connections arriving while every pool thread is busy wait in the executor's
	            // queue.
	            this.fThreadPool.execute(r);
	        }
	        
	        socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
        
    	Log.d("MiniHttpServer", "end server loop ...");
	}
	
	/**
	* Sends the HTTP response to the client, using the
	* status code and the content parameters.
	**/
	public boolean sendResponse (OutputStream outstream, int status, String content)
	{
		PrintWriter out = new PrintWriter(outstream, true);
		
		// Status code and content-type.
		out.println("HTTP/1.0 " + status);
		out.println("Content-type: " + "text/html");
		
		// Content-length and server-name
		// The server-name can be anything.
		out.println("Server-name: " + "myserver");
		// Uses the byte count in the platform default charset, the same charset the PrintWriter
		// encodes with, so the header matches the body bytes; for example, "Fatal Error!" gives
		// 12.
		out.println("Content-length: " + content.getBytes().length);
		
		// send a blank line to signal
		// the end of the headers.
		out.println("");
		out.print(content);
		
		out.flush();
		// Closing the writer closes the socket's output stream, which also closes the socket.
		out.close();
		return true;
	}
	
	// Sends a welcome page; returns false so the caller still treats the request as unhandled
	public boolean HandleGet(String requestUrl, ArrayList<String> headers, OutputStream outstream)
	{
		PrintWriter out = new PrintWriter(outstream, true);
		String status = "200";
		String content = "<html><head><title>Welcome</title></head><h1>Welcome</h1></html>";
		
		// Status code and content-type.
		out.println("HTTP/1.0 " + status);
		out.println("Content-type: " + "text/html");
		
		// Content-length and server-name
		// The server-name can be anything.
		out.println("Server-name: " + "myserver");
		out.println("Content-length: " + content.length());
		
		// send a blank line to signal
		// the end of the headers.
		out.println("");
		out.println(content);
		
		out.flush();
		out.close();
		return false;
	}
	
	private void HandleRequest(Socket s)
	{
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	
			// readLine returns null if the client closes before sending a line; the split below
			// then throws, and the generic catch logs it.
			String strtitline = in.readLine();
			Log.d("MiniHttpServer", "--- Client request: " + strtitline);
			
			// Splits on runs of whitespace; "GET /index.html HTTP/1.1" yields ["GET",
			// "/index.html", "HTTP/1.1"], so r[0] is the method and r[1] the path.
			String[] r = strtitline.split("\\s+");
			if(r==null || r.length<2)
			{
				sendResponse(s.getOutputStream(), 500, "Fatal Error!");
				s.close();
				return;
			}
			Log.d("MiniHttpServer", "--- Client request uri : " + r[1]);
			
			ArrayList<String> headers = new ArrayList<String>();
			// Starting with the non-empty request line makes the loop condition pass on entry; it
			// then reads until the blank line that ends the headers, and that blank line (or null
			// at end of stream) is added as the last entry.
			String str = strtitline;
		    while(str!=null && str.length() > 0)
			{
		    	str = in.readLine();
		    	headers.add(str);
				Log.d("MiniHttpServer", "--- recv header: " + str);
			}
			// Methods are matched case-insensitively, so "get" is accepted too.
			if(r[0].compareToIgnoreCase("GET")==0)
			{
				boolean isHandled = HandleGet(r[1], headers, s.getOutputStream());
				if(isHandled)
				{
					s.close();
					return;
				}
			}
			// Reached for every method other than GET, and for GET whenever HandleGet returns
			// false.
			PrintWriter out = new PrintWriter(s.getOutputStream(), true);
			String status = "400";
			String content = "<html><head><title>Fail</title></head><h1>Request failed</h1></html>";
			
			// Status code and content-type.
			out.println("HTTP/1.0 " + status);
			out.println("Content-type: " + "text/html");
			
			// Content-length and server-name
			// The server-name can be anything.
			out.println("Server-name: " + "myserver");
			out.println("Content-length: " + content.length());
			
			// send a blank line to signal
			// the end of the headers.
			out.println("");
			out.println(content);
			
			out.flush();
			out.close();
			s.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			Log.w("HttpServer", "Failed respond to client request: " + e.getLocalizedMessage());
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.e("HttpServer", "Failed respond to client request: "	+ e.getLocalizedMessage());
		} 
		finally 
		{
			// Runs on every path, including after an earlier close; closing an already closed
			// socket has no effect.
			if (s != null) 
			{
				try 
				{
					s.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Shared by all instances and null until the first getMimeType call fills it.
	 */
	public static HashMap<String, String> SuffixMimeType = null;
	
	public String getMimeType(String url) 
	{
		if (SuffixMimeType == null) 
		{
			SuffixMimeType = new HashMap<String, String>();
			
			// The resource name is resolved relative to this class's package.
			InputStream in = MiniHttpServer.class.getResourceAsStream("mime.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			try
			{
				String l = reader.readLine();
				while(l!=null)
				{
					// Splits only at the first whitespace run, so "html text/html" maps key "html"
					// to "text/html"; lines without whitespace are logged and skipped.
					String[] items = l.split("\\s+",2);
					if(items.length==2)
					{
						Log.d("HttpServer",  "HttpServer init mime : " + items[0] + "=>" + items[1] + ";");
						SuffixMimeType.put(items[0].toLowerCase(), items[1]);
					}
					else
					{
						Log.d("HttpServer",  "HttpServer init mime wrog " + items.length + " : "  + l);
					}
					
					l = reader.readLine();
				}
				
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		int lastP = url.lastIndexOf(".");
		// A URL without a dot, or whose only dot is at index 0, falls through to the default;
		// "/img/Logo.PNG" gives suffix "png".
		if(lastP>0)
		{
			String suffix = url.substring(lastP+1).toLowerCase();
			if(SuffixMimeType.containsKey(suffix))
				return SuffixMimeType.get(suffix);
		}
		
		return "application/octet-stream";
	}
}
