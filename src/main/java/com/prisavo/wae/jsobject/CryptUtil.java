/*
 * Provides DES encryption in CBC mode with PKCS5 padding for strings, files and HTTP downloads,
 * plus a small HTTP server that decrypts stored files while sending them. Each key string is
 * turned into an 8-byte DES key by formatKey, and every cipher starts from the fixed IV that init
 * wraps, so init must run before the cipher methods are used. File data is encrypted in 1024-byte
 * plaintext chunks, each finished by its own doFinal, which gives 1032-byte cipher chunks, so the
 * decrypting paths read 1032 bytes at a time. File work runs on new threads and reports Success,
 * Info or Error through MessageManager rather than through the return value.
 */
package com.prisavo.wae.jsobject;

import android.util.Base64;
import android.util.Log;

import com.talmefen.tools.MiniHttpServer;
import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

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
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/////////////////////////////////////////////////
/// 简单的DES文件加密转换Crypter表
/// 包括：DES加密解密，加/解密下载到文件，加/解密文件，加密Socket Server的文件内容
/////////////////////////////////////////////////

public class CryptUtil extends WaeAbstractJsObject {
	/**
	 * Eight bytes, matching the DES block size; every cipher built here starts from this IV, so
	 * the same key and plaintext always give the same ciphertext.
	 */
	private static byte[] iv = { 1,2,3,4,5,6,7,8 };
	/**
	 * PKCS5 padding adds 1 to 8 bytes on each doFinal, so a full 1024-byte chunk grows to 1032
	 * bytes.
	 */
	private static String CipherMode="DES/CBC/PKCS5Padding";
	/**
	 * Wraps the iv array; it stays null until init runs.
	 */
	private IvParameterSpec zeroIv;
	
	protected void init(){
		zeroIv = new IvParameterSpec(iv);
	}
	
	/**
	 * Hashes the key string, behind a fixed prefix and encoded as UTF-8, with MD5, and keeps the
	 * first 8 of the 16 digest bytes as the DES key. Returns null if MD5 or UTF-8 is unavailable.
	 */
	public byte[] formatKey(String src) {
		byte[] rVal = null;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(("talmefen: " + src).getBytes("UTF-8"));
			final byte[] resultByte = messageDigest.digest();
			rVal = new byte[8];
			System.arraycopy(resultByte, 0, rVal, 0, 8);
		} catch (NoSuchAlgorithmException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return rVal;
	}
	
	/**
	 * Encrypts the text's bytes in the platform default charset and returns them as Base64.DEFAULT
	 * text, which breaks long output into lines; any cipher failure yields an empty string.
	 */
	public String encrypt(String pkey, String data) {
		try {
			SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
			Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);
			return Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.DEFAULT);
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
	 * Reverses encrypt: decodes the Base64, decrypts with the derived key and builds the text in
	 * the default charset. A wrong key usually raises BadPaddingException and returns an empty
	 * string.
	 */
	public String descrypt(String pkey, String data) {
		try {
			SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
			Cipher cipher = Cipher.getInstance(CipherMode);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);
			byte[] encrypted = Base64.decode(data, Base64.DEFAULT);
			byte[] decryptedData = cipher.doFinal(encrypted); // 正式执行解密操作
			return new String(decryptedData);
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
     * Starts encrypting src into dst on a background thread and returns true once that thread
     * starts; the real outcome arrives later as a Success or Error message. Setup failures, a
     * missing src among them, send Error with an empty text and return false.
     */
    public boolean encryptFile(String pkey, final String src, final String dst) {
        try {
            SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
            Cipher _cipher = Cipher.getInstance(CipherMode);
            _cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);
            
            // Output goes to dst.tmp and is renamed over dst only after the whole file is written,
            // so an exception while writing leaves dst untouched.
            final String tmp = dst + ".tmp";
            File tmpfile = new File(tmp);
            // Deletes a temp file left from an earlier run and creates any missing parent
            // directories before the streams are opened.
            tmpfile.delete();
            File pPath = tmpfile.getParentFile();
            if(null != pPath)
                pPath.mkdirs();
            
            final FileInputStream in = new FileInputStream(src);
            final Cipher cipher = _cipher;
            final FileOutputStream out = new FileOutputStream(tmp);
            Runnable eTask = new Runnable(){
                public void run() {
                    try {
                        int bufSize = 1024;
                        byte[] buffer = new byte[bufSize];
                        int len = in.read(buffer);
                        while(len > 0) {
                            // Each chunk is finished on its own, and doFinal resets the cipher to
                            // its initialized state with the same IV, so chunks are independent. A
                            // full 1024-byte chunk becomes 1032 bytes, and a final 100-byte chunk
                            // becomes 104.
                            byte[] encryptedData = cipher.doFinal(buffer, 0, len);
                            out.write(encryptedData, 0, encryptedData.length);
                            len = in.read(buffer);
                        }

                        out.close();
                        in.close();
                        File tfile = new File(tmp);
                        File dfile = new File(dst);
                        // The old dst is deleted first so that the rename can take its place.
                        if(dfile.exists())
                            dfile.delete();
                        tfile.renameTo(dfile);

                        MessageManager.sendMessage(view, objectId, "Success", "");
                    }catch(IOException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }catch(IllegalBlockSizeException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }catch(BadPaddingException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }
                }
            };

            new Thread(eTask).start();

            return true;
        } catch(InvalidKeyException e) {
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            e.printStackTrace();
        } catch(InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        MessageManager.sendMessage(view, objectId, "Error", "");
        return false;
    }
	
    /**
     * Follows the same thread, temp-file and messaging flow as encryptFile, but decrypts.
     */
    public boolean decryptFile(String pkey, final String src, final String dst) {
        try {
            SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
            Cipher _cipher = Cipher.getInstance(CipherMode);
            _cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);
            
            final String tmp = dst + ".tmp";
            File tmpfile = new File(tmp);
            tmpfile.delete();
            File pPath = tmpfile.getParentFile();
            if(null != pPath)
                pPath.mkdirs();
            
            final FileInputStream in = new FileInputStream(src);
            final Cipher cipher = _cipher;
            final FileOutputStream out = new FileOutputStream(tmp);
            Runnable eTask = new Runnable(){
                public void run() {
                    try {
                        // Reading 1032 bytes lines each read up with one chunk written by
                        // encryptFile or downloadTo, because each chunk is decrypted by its own
                        // doFinal.
                        int bufLen = 1032;
                        byte[] buffer = new byte[bufLen];
                        int len = in.read(buffer);
                        while(len > 0) {
                            byte[] decryptedData = cipher.doFinal(buffer, 0, len);
                            
                            out.write(decryptedData, 0, decryptedData.length);
                            len = in.read(buffer);
                        }

                        out.close();
                        in.close();
                        File tfile = new File(tmp);
                        File dfile = new File(dst);
                        if(dfile.exists())
                            dfile.delete();
                        tfile.renameTo(dfile);
                        
                        MessageManager.sendMessage(view, objectId, "Success", "");
                    }catch(IOException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }catch(IllegalBlockSizeException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }catch(BadPaddingException e) {
                        e.printStackTrace();
                        MessageManager.sendMessage(view, objectId, "Error", e.getLocalizedMessage());
                    }
                }
            };
            new Thread(eTask).start();

            return true;
        } catch(InvalidKeyException e) {
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            e.printStackTrace();
        } catch(InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        }
        MessageManager.sendMessage(view, objectId, "Error", "");
        return false;
    }
	
    // Reads until blocksize bytes are buffered or the stream ends; -1 if nothing was read.
    int readFully(InputStream  in, byte[] buffer, int blocksize) throws IOException {
        int len = blocksize;
        int total = 0;
        int readcount = in.read(buffer, total, len);
        // For example, with blocksize 1024, reads of 600 and then 424 bytes return 1024. If the
        // stream ends after 300 bytes, the next read gives -1 and 300 is returned.
        while(readcount >= 0) {
            if(readcount + total < blocksize) {
                total += readcount;
                len = blocksize - total;
            }else{
                total += readcount;
                return total;
            }
            
            readcount = in.read(buffer, total, len);
        }

        // A stream that is already at its end yields -1, which ends the callers' loops.
        if(total <= 0)
            total = -1;
        return total;
    }
    
    // Downloads mUrl and stores its content DES-encrypted at savePath.
    public boolean downloadTo(final String pkey, final String mUrl, final String savePath) {
        // Returns true once the download thread starts; progress and outcome arrive only as Info,
        // Success and Error messages.
        final String tmp = savePath + ".tmp";
        
        final File tmpfile = new File(tmp);
        tmpfile.delete();
        File pPath = tmpfile.getParentFile();
        if(null != pPath)
            pPath.mkdirs();
        
        // The cipher and URL are set up on the calling thread, so a bad key or a malformed URL
        // returns false at once, with no message sent.
        try{
            SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
            // 得到加密方式
            Cipher _cipher = Cipher.getInstance(CipherMode);
            // 设置为加密模式
            _cipher.init(Cipher.ENCRYPT_MODE, secretKey, zeroIv);
            
            final URL url = new URL(mUrl);
            final Cipher cipher = _cipher;
            Runnable dtask = new Runnable(){
                public void run() {
                    Log.d("Crypt", "Download prepare start ");
                    String msg = "";
                    try {
                        HttpURLConnection ucon = (HttpURLConnection)url.openConnection();
                        ucon.setRequestMethod("GET");
                        ucon.connect();
                        
                        Log.d("Crypt", "Download start " + mUrl);
                        InputStream in = ucon.getInputStream();
                        // A status of 300 or above sends Error with the numeric code in place of a
                        // message text and ends the thread.
                        int code = ucon.getResponseCode();
                        Log.d("Crypt", "Download get code " + code);
                        if(code >= 300){
                            MessageManager.sendMessage(view, objectId, "Error", mUrl, savePath, code);
                            return;
                        }
                        
                        // getContentLength returns -1 when the server sends no length, so
                        // receivers must allow for an unknown total.
                        long contentLength = ucon.getContentLength();
                        MessageManager.sendMessage(view, objectId, "Info", mUrl, savePath, contentLength, 0);

                        FileOutputStream out = new FileOutputStream(tmpfile);
                        long totalsize = 0;
                        int wcount = 0;

                        long startTime = System.currentTimeMillis();
                        
                        int bufSize = 1024;
                        byte[] buffer = new byte[bufSize];
                        // readFully keeps every plaintext chunk except the last at exactly 1024
                        // bytes even when the network returns short reads, so the saved file has
                        // the chunk layout that decryptFile and the server expect.
                        int len = readFully(in, buffer, bufSize);
                        while(len > 0) {
                            byte[] encryptedData = cipher.doFinal(buffer, 0, len);
                            
                            out.write(encryptedData, 0, encryptedData.length);
                            // totalsize counts plaintext bytes received, not the larger encrypted
                            // bytes written.
                            totalsize += len;
                            // Progress is sent on the 1st, 101st, 201st chunk and so on, about
                            // every 100 KB, together with the elapsed milliseconds.
                            if(wcount++ % 100 == 0)
                                MessageManager.sendMessage(view, objectId, "Info", mUrl, savePath, contentLength, totalsize, 
                                        System.currentTimeMillis() - startTime);
                            len = readFully(in, buffer, bufSize);
                        }

                        out.close();
                        in.close();

                        // A last Info reports the full total before the rename and the Success
                        // message.
                        MessageManager.sendMessage(view, objectId, "Info", mUrl, savePath, contentLength, totalsize, 
                                System.currentTimeMillis() - startTime);

                        File dstfile = new File(savePath);
                        if(dstfile.exists())
                            dstfile.delete();
                        tmpfile.renameTo(dstfile);

                        MessageManager.sendMessage(view, objectId, "Success", mUrl, savePath, System.currentTimeMillis() - startTime);
                        return; // success
                    }catch(ProtocolException e) {
                        e.printStackTrace();
                        msg = e.getLocalizedMessage();
                    }catch(FileNotFoundException e) {
                        msg = e.getLocalizedMessage();
                        e.printStackTrace();
                    }catch(IOException e) {
                        msg = e.getLocalizedMessage();
                        e.printStackTrace();
                    }catch(IllegalBlockSizeException e) {
                        msg = e.getLocalizedMessage();
                        e.printStackTrace();
                    }catch(BadPaddingException e) {
                        msg = e.getLocalizedMessage();
                        e.printStackTrace();
                    }
                    // Every failure caught in the thread ends here, sending the exception message.
                    MessageManager.sendMessage(view, objectId, "Error", mUrl, savePath, msg);
                }
            };

            Log.d("Crypt", "Download prepare " + mUrl);
            new Thread(dtask).start();
            return true;
        } catch(InvalidKeyException e) {
            e.printStackTrace();
        } catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch(NoSuchPaddingException e) {
            e.printStackTrace();
        } catch(InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return false;
    }
	
	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the check; a
	 * null or empty root means the filesystem root. Adding the separator keeps /data/app2 from
	 * matching root /data/app, while the root itself still matches. Any IOException counts as
	 * outside.
	 */
	private static boolean isWithinRoot(String root, File file) {
		try {
			String base = new File(root == null || root.length() == 0 ? File.separator : root).getCanonicalPath();
			String target = file.getCanonicalPath();
			if (target.equals(base))
				return true;
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Holds the most recently started server; each startServer call replaces this reference.
	 */
	MiniHttpServer server = null;
	/**
	 * Serves the files under root over HTTP on the given port and decrypts them as they stream
	 * out. Returns true once the server is started, or false if the cipher cannot be set up.
	 */
	public boolean startServer(String pkey, int port, final String root){
		try {
			SecretKey secretKey = new SecretKeySpec(formatKey(pkey), "DES");
			// 得到加密方式
			Cipher _cipher = Cipher.getInstance(CipherMode);
			// 设置为解密模式
			_cipher.init(Cipher.DECRYPT_MODE, secretKey, zeroIv);
			// One cipher serves every request; each doFinal returns it to its initialized state.
			final Cipher cipher = _cipher;
			
			server = new MiniHttpServer(port){
				@Override
				public boolean HandleGet(final String uri, ArrayList<String> reqheaders,
						OutputStream outstream) {
					Log.d("Crypt", "Crypt Server meet http request: " + uri);
					// The request path is appended to root as it is and then checked by
					// isWithinRoot, so a path that climbs out of root gets a 404.
					File mfile = new File(root + uri);
					Log.d("Crypt", "Crypt Server check file: " + mfile.getAbsolutePath());
					if (!isWithinRoot(root, mfile) || !mfile.exists()) {
						sendResponse(outstream, 404, "Error, No file found!");
						return true;
					}
					StringBuffer strbuffer = new StringBuffer();
					// The header is written by hand with bare newline endings and no
					// Content-Length, so the client reads the body until the stream closes.
					strbuffer.append("HTTP/1.0 200\n");
					strbuffer.append("Content-type: application/octet-stream\n");
					strbuffer.append("Server-name: myserver\n");
					strbuffer.append("\n");

					try {
						outstream.write(strbuffer.toString().getBytes("UTF-8"));
						
						FileInputStream in = new FileInputStream(mfile);
						// 1032-byte reads match the chunk size written by encryptFile and
						// downloadTo.
						int bufLen = 1032;
						byte[] buffer = new byte[bufLen];
						int len = in.read(buffer);
						while (len > 0) {
							byte[] decryptedData = cipher.doFinal(buffer, 0, len);
							
							outstream.write(decryptedData, 0, decryptedData.length);
							len = in.read(buffer);
						}

						// Closing the output stream ends the HTTP/1.0 response.
						outstream.close();
						in.close();
						return true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch(IllegalBlockSizeException e) {
						e.printStackTrace();
					} catch(BadPaddingException e) {
						e.printStackTrace();
					}

					// A failure while reading or decrypting sends a 404 and returns false.
					sendResponse(outstream, 404, "Error, No file found!");
					return false;
				}
			};
			
			server.start();
			return true;
		} catch(InvalidKeyException e) {
			e.printStackTrace();
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch(NoSuchPaddingException e) {
			e.printStackTrace();
		} catch(InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
        
		return false;
	}
	
}
