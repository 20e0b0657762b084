package com.pelsavio.socialprivacyscanner.util;

import android.content.Context;
import android.graphics.Typeface;

public class StringUtil {

	/**
	 * The platform's Roboto Regular; no font asset is bundled.
	 */
	public static Typeface getRobotoRegularFont(Context context) {
		return Typeface.create("sans-serif", Typeface.NORMAL);
	}

	public static boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}
}
