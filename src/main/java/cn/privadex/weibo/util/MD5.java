package cn.privadex.weibo.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	/**
	 * The MD5 digest of the UTF-8 bytes of s, as 32 lowercase hex digits.
	 */
	public static String encode(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// The mask turns byte -1 into 255, written "ff"; %02x pads, so 10 is written "0a".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 exist on every Java platform, so neither catch is expected to run.
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
