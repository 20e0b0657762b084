/*
 * Holds the app's version and build constants and builds version strings from them.
 */
package com.pelsavio.socialprivacyscanner.util;

import android.util.Log;

public class VersionInfo {
	public final static int MAJOR_VERSION = 1;
	public final static int MINOR_VERSION = 0;
	public static final int RESERVED = 0;
	
	public static final String BUILD_NO = "1033";
	public static final String VERSION_NO = "1.2.0";
	public static final String PATTERN_VERSION_NO = "1091";

	/**
	 * Joins the full version and the build, giving "1.2.0.1033".
	 */
	public static String getFullVerString() {
		return VERSION_NO + "." + BUILD_NO;
	}
	
	//Get version string for AU, e.g. 1.2.1033
	public static String getVerStringForAU() {
		Log.d("version", "VERSION_NO= " + VERSION_NO);
		// split takes a regular expression, so the dot is escaped; "1.2.0" splits into three
		// tokens.
		String[] tokens =VERSION_NO.split("\\.");
		return tokens[0] +"."+ tokens[1]+"."+ BUILD_NO;
	}
	
	/**
	 * Keeps only the major and minor parts, giving "1.2".
	 */
	public static String getVerStringForTracker() {
		Log.d("version", "VERSION_NO= " + VERSION_NO);
		String[] tokens =VERSION_NO.split("\\.");
		return tokens[0] +"."+ tokens[1];
	}
	
}
