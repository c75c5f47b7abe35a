package com.prisavo.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

	/**
	 * MD5 of the string's bytes as 32 lower-case hex characters.
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] temp = messageDigest.digest(str.getBytes("UTF-8"));
			StringBuilder buf = new StringBuilder();
			for (byte b : temp) {
				String ch = Integer.toHexString(b & 0xff);
				if (ch.length() == 1) {
					buf.append('0');
				}
				buf.append(ch);
			}
			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
