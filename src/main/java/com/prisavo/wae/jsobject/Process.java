package com.prisavo.wae.jsobject;

import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Holds only the most recent process started; each start() overwrites it.
 */
public class Process extends WaeAbstractJsObject {
	java.lang.Process process = null;
	@Override
	protected void init() {
		
	}
	public boolean start(String cmdline,String cwd)
	{
		// The command line is split on whitespace with no quoting, so no argument can contain a
		// space.
		String []cmds = cmdline.split("\\s+");
		ProcessBuilder pb = new ProcessBuilder(cmds);
		if (cwd != null && !cwd.isEmpty())
		{
			pb.directory(new File(cwd));
		}
		// Stderr is merged into stdout so one reader drains both.
		pb.redirectErrorStream(true);
		try {
			process = pb.start();
			MessageManager.sendMessage(view, objectId,"start");
		} catch (IOException e) {
			e.printStackTrace();
			MessageManager.sendMessage(view, objectId,"error","meet exception: "+e.getLocalizedMessage());
			return false;
		}		
		return true;
	}
	/**
	 * Fire and forget: the process is neither awaited nor read.
	 */
	public void system(String path) {
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(path);
		} catch (IOException e) {
			Log.e("wae", "Does not exist effective the executable");
			e.printStackTrace();
		}
	}
	public boolean daemon(String path)
	{
		boolean r = start(path,null);
		if (r && process!=null)
		{
			// Drains output to end of stream on its own thread, then sends everything in a single
			// "complete" message. On a read error it sends whatever was collected.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					InputStream is = process.getInputStream();
			        BufferedReader br = new BufferedReader(new InputStreamReader(is));
			        StringBuffer buf=new StringBuffer();
			        String line;
			        try {
			        	while ((line = br.readLine()) != null) {
			        		buf.append(line);
			        		buf.append("\n");
			        	}
			        } catch (IOException e) {
			        	try {
							is.close();
						} catch (IOException e1) {
						}
			        }
			        MessageManager.sendMessage(view, objectId,"complete",buf.toString());
				}
			});
			t.start();
			return true;
		}else
		{
			return false;
		}
	}
	/**
	 * Blocks the caller until the process closes its output. The exit code is not awaited. Returns
	 * "" if the process cannot be started.
	 */
	public String readAll(String cmdline)
	{
		String []cmds = cmdline.split("\\s+");
		ProcessBuilder pb = new ProcessBuilder(cmds);
		pb.redirectErrorStream(true);
		java.lang.Process p;
		try {
			p = pb.start();			
	        InputStream is = p.getInputStream();
	        BufferedReader br = new BufferedReader(new InputStreamReader(is));
	        StringBuffer buf=new StringBuffer();
	        String line;
	        try {
	        	while ((line = br.readLine()) != null) {
	        		buf.append(line);
	        		buf.append("\n");
	        	}
	        } catch (IOException e) {
	        	try {
					is.close();
				} catch (IOException e1) {
					
				}
	        }
	        return buf.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return "";
	}
}
