/*
 * Encrypts and decrypts strings, files, downloads and served files with DES in CBC mode and PKCS5
 * padding. Every operation builds its key with formatKey and uses the one shared IV spec, which
 * each entry point creates on first use. File and download work runs on a new thread once the
 * cipher and streams are set up; it writes to a ".tmp" sibling and then renames that over the
 * target. Content is handled in independent chunks, where 1024 plaintext bytes become 1032
 * ciphertext bytes. decryptFile and the HTTP server read back in 1032-byte pieces, so their input
 * must have been written by encryptFile or downloadTo.
 */
package com.prisavo.wae.jsobject;

import android.util.Base64;
import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtilS extends WaeAbstractJsObject {
	/**
	 * DES works on 8-byte blocks, so the CBC IV must be exactly 8 bytes. Every call reuses it,
	 * which lets descrypt and decryptFile undo output made by an earlier encrypt or encryptFile
	 * call with the same key.
	 */
	private static byte iv[] = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * PKCS5 padding always adds 1 to 8 bytes up to the next multiple of 8. A full 1024-byte chunk
	 * is already aligned and gains a whole 8-byte pad block, giving 1032.
	 */
	private static String CipherMode = "DES/CBC/PKCS5Padding";
	/**
	 * Built from iv by whichever public method runs first, then shared by all later calls.
	 */
	private static IvParameterSpec myIv = null;
	 	
	// DES key: first 8 bytes of the MD5 of the prefixed key string
    public static byte[] formatKey(String ctx) {
    	// The prefix is hashed together with the caller's key. A key produced here only matches
    	// one derived the same way.
    	String pre = "talmefen: ";
    	byte[] ret = null;
        try {			
        	MessageDigest md;
			md = MessageDigest.getInstance("MD5");	        
	        md.reset();
	        // String concatenation turns a null ctx into the text "null" rather than failing.
	        md.update((pre + ctx).getBytes("UTF-8"));
	        byte[] digest = md.digest();
	        // MD5 yields 16 bytes. DES takes an 8-byte key, so only the first half is kept.
	        ret = new byte[8];
	        System.arraycopy(digest, 0, ret, 0, 8);
		} catch (NoSuchAlgorithmException e) {
			// A null result reaches the SecretKeySpec constructor in each caller.
			ret = null;
		} catch (UnsupportedEncodingException e) {
			ret = null;
		}        
    	return ret;
    }    
    
	/**
	 * Returns Base64 without line breaks, or "" when any listed crypto exception occurs. For
	 * example, 5 content bytes are padded to 8 cipher bytes and become 12 Base64 characters.
	 */
	public static String encrypt(String key, String content) {
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			Cipher mCipher = Cipher.getInstance(CipherMode);
			mCipher.init(Cipher.ENCRYPT_MODE, rskey, myIv);
			// getBytes() uses the platform default charset, and descrypt rebuilds the text with
			// that same default.
			return Base64.encodeToString(mCipher.doFinal((content).getBytes()),
					Base64.NO_WRAP);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Reverses encrypt by decoding Base64 and then decrypting. A wrong key or damaged input
	 * normally ends in BadPaddingException or IllegalBlockSizeException, and the method returns
	 * "".
	 */
	public static String descrypt(String key, String encrypt) // 解密
	{
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {
			SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			Cipher mCipher = Cipher.getInstance(CipherMode);
			mCipher.init(Cipher.DECRYPT_MODE, rskey, myIv);
			// DEFAULT decoding also accepts the unwrapped NO_WRAP text that encrypt produces.
			byte[] decrypt = Base64.decode(encrypt, Base64.DEFAULT);
			byte[] decryptResult = mCipher.doFinal(decrypt);
			return new String(decryptResult);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns false at once if cipher setup fails or src cannot be opened. True only means the
	 * worker thread was started; the result of the encryption itself is only printed.
	 */
	public static boolean encryptFile(String key, String src, String dst) {
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		try {

			// Output goes to the temporary name first, so dst is replaced only after the whole
			// file has been written.
			final String tmp = dst + ".tmp";

			final SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.ENCRYPT_MODE, rskey, myIv);

			File tmpfile = new File(tmp);
			// Removes any temporary file left by an earlier run and creates missing parent folders
			// before the output stream opens.
			tmpfile.delete();
			File dpdir = tmpfile.getParentFile();
			if ( dpdir != null )
				dpdir.mkdirs();
			final FileInputStream in = new FileInputStream(src);
			final FileOutputStream out = new FileOutputStream(tmp);
			
			Runnable eTask = new Runnable() {
				@Override
				public void run() {
					try {
						// each 1024-byte chunk is encrypted as its own padded block sequence
						byte[] buffer = new byte[1024];
						// decryptFile expects every chunk except the last to come from a full
						// 1024-byte read. This loop relies on read filling the buffer.
						int len = in.read(buffer);
						while (len > 0) {
							// doFinal pads the chunk and resets the cipher to the same key and IV.
							// For example, a 2500-byte file is read as 1024, 1024 and 452 bytes
							// and written as 1032, 1032 and 456 bytes.
							byte d[] = cipher.doFinal(buffer, 0, len);
							out.write(d, 0, d.length);
							len = in.read(buffer);
						}
						// Streams are closed before the rename so that all bytes are flushed to
						// the temporary file.
						out.close();
						in.close();
						File tfile = new File(tmp);
						File dfile = new File(dst);
						// An existing destination is removed first, because renameTo may not
						// replace an existing file.
						if (dfile.exists()) {
							dfile.delete();
						}
						tfile.renameTo(dfile);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(eTask).start();
			return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Mirror of encryptFile with a DECRYPT cipher. The same synchronous checks decide the return
	 * value, and the decryption itself runs on the new thread.
	 */
	public static boolean decryptFile(String key, String src, String dst) {	
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		
		try {

			final String tmp = dst + ".tmp";

			final SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.DECRYPT_MODE, rskey, myIv);

			File tmpfile = new File(tmp);
			tmpfile.delete();
			File dpdir = tmpfile.getParentFile();
			if ( dpdir != null )
				dpdir.mkdirs();
			final FileInputStream in = new FileInputStream(src);
			final FileOutputStream out = new FileOutputStream(tmp);
			
			Runnable eTask = new Runnable() {
				@Override
				public void run() {
					try {
						// an encrypted 1024-byte chunk is 1032 bytes long
						byte[] buffer = new byte[1032];
						// Each 1032-byte read must line up with one encrypted chunk. A trailing
						// piece such as 456 bytes decrypts back to 452. A misaligned piece fails
						// the padding check and stops the loop, leaving the ".tmp" file behind.
						int len = in.read(buffer);
						while (len > 0) {
							byte d[] = cipher.doFinal(buffer, 0, len);
							out.write(d, 0, d.length);
							len = in.read(buffer);
						}
						out.close();
						in.close();
						File tfile = new File(tmp);
						File dfile = new File(dst);
						if (dfile.exists()) {
							dfile.delete();
						}
						tfile.renameTo(dfile);
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
				}
			};
			new Thread(eTask).start();
			return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}
		
	
	/**
	 * Plaintext chunk size for downloadTo. It equals the 1024 used by encryptFile, so downloaded
	 * files share the 1032-byte ciphertext chunk format.
	 */
	final static int BlockSize = 1024; 
	
	// reads until the buffer holds len bytes or the stream ends; -1 if nothing was read
	static int readFully(InputStream in, byte[] buffer, int len)
			throws IOException { 
		int t = 0; 
		int l = in.read(buffer, 0, len); 
		// Keeps reading until the requested length is reached or read returns -1. For example,
		// with len 1024 and a 1500-byte stream, the first call returns 1024, the second returns
		// 476, and the third returns -1.
		while (l >= 0) { 
			t += l; 
			if (t >= len)
				return t;
			l = in.read(buffer, t, len - t); 
		} 

		// Maps "nothing read before end of stream" to -1, so callers can stop on len <= 0.
		if (t <= 0) 
			t = -1; 

		return t; 
	} 

	/**
	 * Downloads mUrl and stores it encrypted in the chunk format of encryptFile, so decryptFile or
	 * startServer can read the result. Returns false only for cipher setup errors or a malformed
	 * URL. True means the download thread was started.
	 */
	public static boolean downloadTo(final String key, final String mUrl,
			final String to) { 
		final String tmp = to + ".tmp";
		
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}

		File tmpfile = new File(tmp);
		tmpfile.delete();
		File dpdir = tmpfile.getParentFile();
		if ( dpdir != null )
			dpdir.mkdirs();
		try {

			final SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.ENCRYPT_MODE, rskey, myIv);

			
			final URL url = new URL(mUrl); 
			
			Runnable dtask = new Runnable(){				
				@Override
				public void run() {
					Log.d( "Crypt" , "Download prepare start " );
					try {
						HttpURLConnection ucon;
						// The connection is opened inside the worker, because Android rejects
						// network access on the main thread.
						ucon = (HttpURLConnection) url.openConnection();
    					ucon.setRequestMethod("GET");
    					ucon.connect();

						Log.d( "Crypt" , "Download start " + mUrl );
						// HttpURLConnection throws IOException here for error statuses. Only a
						// status below 300 leads to a written file.
						InputStream in = ucon.getInputStream();
						
						int code = ucon.getResponseCode();
						
						Log.d( "Crypt" , "Download get code " + code );

						if(code < 300) {
							long total = ucon.getContentLength();
							FileOutputStream out = new FileOutputStream(tmpfile);
							long totalsize = 0;
							int wcount = 0;
							long st = System.currentTimeMillis();
							byte[] buff = new byte[BlockSize];
							// readFully fills each 1024-byte buffer even when the network delivers
							// smaller pieces. Because of that, every ciphertext chunk except the
							// last is exactly 1032 bytes.
							int len = readFully(in, buff, BlockSize);
							while (len > 0) {
								byte d[] = cipher.doFinal(buff, 0, len);
								out.write(d, 0, d.length);
								// Counts plaintext bytes, not the padded ciphertext bytes.
								totalsize += len;
								
								int mod = wcount % 100;
								++wcount;
								len = readFully(in, buff, BlockSize);
							}
							out.close();
							in.close();
							File dstfile = new File(to);
							if ( dstfile.exists() ) {
								dstfile.delete();
							}
							// The finished temporary file replaces any earlier copy at the
							// destination only after the whole download has been written.
							tmpfile.renameTo(dstfile);
						}
					} catch (ProtocolException e) {
						e.printStackTrace();
						e.getLocalizedMessage();
					} catch (FileNotFoundException e)
					{
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (IOException e)
					{
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.getLocalizedMessage();
						e.printStackTrace();
					}
				}
			};
			
			Log.d( "Crypt" , "Download prepare " + mUrl );
			new Thread(dtask).start();
			return true;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}	

	/**
	 * Holds the server made by the most recent startServer call. Each call replaces the reference.
	 */
	static MiniHttpServer server = null;

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links. With root "/sdcard/media",
	 * a request for "/../secret" resolves to "/sdcard/secret" and is rejected.
	 */
	private static boolean isUnderRoot(String root, File file) {
		try {
			// Concatenating with "" turns a null root into the text "null". An empty root is
			// treated as the filesystem root.
			String prefix = "" + root;
			String base = new File(prefix.length() == 0 ? File.separator : prefix).getCanonicalPath();
			String path = file.getCanonicalPath();
			if (path.equals(base)) {
				return true;
			}
			// The trailing separator stops "/sdcard/media2/x" from passing as being under root
			// "/sdcard/media".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return path.startsWith(base);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside root, and the caller answers with
			// 404.
			return false;
		}
	}
	
	/**
	 * Starts an HTTP server that decrypts files under root on the fly. One DECRYPT cipher is
	 * created here and reused for every request. Returns false only if cipher setup fails.
	 */
	public static boolean startServer(final String key , int port , final String root ) {
		if(myIv == null) {
			myIv = new IvParameterSpec(iv);
		}
		
		try {
			SecretKeySpec rskey = new SecretKeySpec(formatKey(key), "DES");
			final Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.DECRYPT_MODE, rskey, myIv);

			server = new MiniHttpServer(port) {
				@Override
				public boolean HandleGet(String sRequestPath,
						ArrayList<String> headerParts,
						OutputStream outOutputStream) {
					Log.d( "Crypt" , "Crypt Server meet http request: " + sRequestPath);				
	
					// The request path is appended directly to root. isUnderRoot then rejects
					// anything that resolves outside that folder.
					File mfile = new File(root + sRequestPath);
					Log.d( "Crypt" , "Crypt Server check file: " + mfile.getAbsolutePath());
					
					if (!isUnderRoot(root, mfile) || !mfile.exists()) {
						sendResponse(outOutputStream, 404, "Error, No file found!");
						return true;
					}
	
					StringBuffer strbuffer = new StringBuffer();
					// Minimal HTTP/1.0 header with no Content-Length, so the body ends when the
					// stream is closed.
					strbuffer.append("HTTP/1.0 200\n");
					strbuffer.append("Content-type: application/octet-stream\n");
					strbuffer.append("Server-name: myserver\n");
					strbuffer.append("\n");
					try {
						outOutputStream.write(strbuffer.toString().getBytes("UTF-8"));
	
	
						final FileInputStream in = new FileInputStream(mfile);						
						// 1032 matches one encrypted chunk written by encryptFile or downloadTo.
						byte[] buffer = new byte[1032];
						int len = in.read(buffer);
						while (len > 0) {
							// doFinal resets the shared cipher after each chunk, so it is ready
							// for the next chunk and the next request.
							byte d[] = cipher.doFinal(buffer, 0, len);
							outOutputStream.write(d, 0, d.length);
							len = in.read(buffer);
						}
						// Closing the stream marks the end of the response body for the client.
						outOutputStream.close();
						in.close();
						return true;
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch (BadPaddingException e) {
						e.printStackTrace();
					}
					
					// Reached only when opening, reading, decrypting or writing threw. Returns
					// false to the server.
					sendResponse(outOutputStream, 404, "Error, No file found!");
					return false;
				}
			};
			server.start();			
			return true; 
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		return false;
	}


	@Override
	protected void init() {
	}
}
