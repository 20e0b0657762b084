/*
 * Bridges JavaScript in a WebView to the app. Each @JavascriptInterface method wraps its argument
 * in a Message and sends it to one static Handler that all instances share. setCallbackHandler
 * must run before any notify call, because sHandler is used without a null check.
 */
package com.pelsavio.socialprivacyscanner.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class JScriptNotifyHandler{

	/**
	 * Message.what codes. A receiver switches on them and reads the bundle key that goes with each
	 * task: "scan" for SCAN_TASK and "updatesetting" for UPDATE_SETTING_TASK.
	 */
	public static final int SCAN_TASK = 3;
	public static final int LOGGED_TASK = 4;
	public static final int UPDATE_SETTING_TASK = 2;
	
	static final String LOG_TAG = JScriptNotifyHandler.class.getSimpleName();
	private static Handler sHandler;
	
	public static void setCallbackHandler(Handler handler){
		sHandler = handler;
	}
	
	@JavascriptInterface
	public void notifyScanResult(String strJson){
		Log.i(LOG_TAG, "notifyScanResult()- "+strJson);
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("scan", strJson);
		msg.setData(bundle);
		msg.what = SCAN_TASK;
		sHandler.sendMessage(msg);
	}
	
	@JavascriptInterface
	public void notifyConfigResult(String strJson){
		Log.i(LOG_TAG, "notifyConfigResult()- "+strJson);
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putString("updatesetting", strJson);
		msg.setData(bundle);
		msg.what = UPDATE_SETTING_TASK;
		sHandler.sendMessage(msg);
	}

	@JavascriptInterface
	public void notifyLoggedIn() {
		Log.i(LOG_TAG, "notifyLoggedIn()");
	    // Login carries no payload, so only the what code is sent.
	    sHandler.sendEmptyMessage(LOGGED_TASK);
	}

	@JavascriptInterface
	public void log(String msg) {
		Log.i(LOG_TAG, msg);
	}
}
