/*
 * Hashes a string with a named MessageDigest algorithm and returns the digest as lowercase hex.
 * TMPNServerUtilities uses it to build MD5 device ids and SHA-1 keys.
 */
package com.pelsavio.socialprivacyscanner.register;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	// Hash Algorithm
	public static final String HASH_SPEC_MD5 = "MD5";
	public static final String HASH_SPEC_SHA1 = "SHA-1";
	public static final String HASH_SPEC_SHA256 = "SHA-256";


	/**
	 * Returns null when the source is null, when the algorithm name is null or empty, or when the
	 * algorithm is unknown. The input bytes come from the platform default charset.
	 */
	public static String Encrypt(String strSrc, String encName) {

		MessageDigest md = null;
		String strDes = null;

		if (strSrc == null) {
			Log.e(GCMCommonUtilities.LOG_TAG, "src is null");
			return null;
		}
		byte[] bt = strSrc.getBytes();
		try {
			if (encName == null || encName.equals("")) {
				Log.e(GCMCommonUtilities.LOG_TAG, "encName is null");
				return null;
			}
			md = MessageDigest.getInstance(encName);
			md.update(bt);
			strDes = bytes2Hex(md.digest()); // to HexString
			if (strDes == null || strDes.length() == 0) {
				Log.e(GCMCommonUtilities.LOG_TAG, "result is null");
			}
		} catch (NoSuchAlgorithmException e) {
			Log.e(GCMCommonUtilities.LOG_TAG, "" + e);
			return null;
		}
		return strDes;
	}

	public static String bytes2Hex(byte[] bts) {
		String des = "";
		String tmp = null;
		for (int i = 0; i < bts.length; i++) {
			// Masking with 0xFF turns the signed byte into 0 to 255, so a byte of -1 gives "ff"
			// and not "ffffffff".
			tmp = (Integer.toHexString(bts[i] & 0xFF));
			// Pads single-digit values, for example 0x0a giving "a", to "0a", so every byte yields
			// exactly two hex characters.
			if (tmp.length() == 1) {
				des += "0";
			}
			des += tmp;
		}
		return des;
	}
}
