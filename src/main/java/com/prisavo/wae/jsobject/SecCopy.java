package com.prisavo.wae.jsobject;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SecCopy extends WaeAbstractJsObject{

	@Override
	protected void init() {
		
	}
	/**
	 * Every byte is XORed with this value. XOR is its own inverse, so running encrypt on an output
	 * restores the input. The value is static, so changing it changes every copy and the reading
	 * of files already written.
	 */
	public static byte key=0x17;
	public void encrypt(final String src,final String dst)
	{
		// Output goes to dst+".tmp" and is renamed afterwards, so dst appears only once fully
		// written. A leftover tmp is deleted first and parent directories are created.
		final String tmp = dst+".tmp";
		File tmpfile = new File(tmp);
		tmpfile.delete();
		File pPath = tmpfile.getParentFile();
		if (pPath!=null)
			pPath.mkdirs();
		Runnable eTask = new Runnable() {		 
            @Override
			public void run() {
            	FileInputStream in ;
				try {
					in = new FileInputStream(src);					
	            	FileOutputStream out = new FileOutputStream(tmp);
	            	// 1,024,000-byte buffer. read() returns -1 at end of file, which ends the
	            	// loop.
	            	byte []buffer = new byte[1024*1000];
	            	int len = in.read(buffer);
	            	while (len>0){
	            		int i;
	            		for (i=0;i<len;i++)
            				buffer[i]^=key;
	            		out.write(buffer,0,len);
	            		len = in.read(buffer);	            		
	            	}
	            	out.close();
	            	in.close();
	            	File tfile = new File(tmp);
	            	tfile.renameTo(new File(dst));
	            	MessageManager.sendMessage(view, objectId, "Success", "");
	            	return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	// Reached only when an exception skipped the success return.
            	MessageManager.sendMessage(view, objectId, "Error", "");
            }
		};
		new Thread(eTask).start();
	}
	public void encrypt_move(final String src,final String dst)
	{
		final String tmp = dst+".tmp";
		File tmpfile = new File(tmp);
		tmpfile.delete();
		File pPath = tmpfile.getParentFile();
		if (pPath!=null)
			pPath.mkdirs();
		Runnable eTask = new Runnable() {		 
            @Override
			public void run() {
            	FileInputStream in ;
				try {
					in = new FileInputStream(src);					
	            	FileOutputStream out = new FileOutputStream(tmp);
	            	byte []buffer = new byte[1024*1000];
	            	int len = in.read(buffer);
	            	while (len>0){
	            		int i;
	            		for (i=0;i<len;i++)
            				buffer[i]^=key;
	            		out.write(buffer,0,len);
	            		len = in.read(buffer);	            		
	            	}
	            	out.close();
	            	in.close();
	            	File tfile = new File(tmp);
	            	tfile.renameTo(new File(dst));
	            	// The source is deleted only after the temp file has been renamed to dst.
	            	File sfile = new File(src);
	            	sfile.delete();
	            	MessageManager.sendMessage(view, objectId, "Success", "");
	            	return;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
            	MessageManager.sendMessage(view, objectId, "Error", "");
            }
		};
		new Thread(eTask).start();
	}
}
