package com.pelsavio.socialprivacyscanner.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one preferences file. init must run once, from FpsaApplication,
 * before any other call.
 */
public class SharedPreferenceControl {
	private static final String PREFS_NAME = "fpsa.pref";
	private static SharedPreferences sPrefs;

	public static void init(Context context) {
		sPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getString(String key, String defValue) {
		return sPrefs.getString(key, defValue);
	}

	public static void putString(String key, String value) {
		sPrefs.edit().putString(key, value).commit();
	}

	public static boolean getBoolean(String key) {
		return sPrefs.getBoolean(key, false);
	}

	public static void putBoolean(String key, boolean value) {
		sPrefs.edit().putBoolean(key, value).commit();
	}
}
