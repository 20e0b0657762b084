/*
 * Holds one shared WebView in a static field, created lazily under a lock from whatever context is
 * passed on the first request. setWebView replaces it directly, and the two public flags are plain
 * static state for other classes.
 */
package com.pelsavio.socialprivacyscanner;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

public class WebViewControl {
		private static final String TAG = WebViewControl.class.getSimpleName();
		private static WebView instance = null;
		static String lock = "lock";
		public static boolean isLoggedin = false;
		public static boolean isPosting = false;
		
		public static WebView getWebViewService(Context context) {
			try {
				synchronized (lock) {
					if (instance == null) { 
				        instance = new WebView(context);
					    Log.d(TAG,"new a webviwe instance ...");
					} else {
					   Log.d(TAG,"hava a instance ...");
					   }
				}
			} catch(Exception e) {
					e.printStackTrace();
					
			}
			
		return instance;
		}
		

			public static void setWebView(WebView webView) {
				instance = webView;
			}		
}
