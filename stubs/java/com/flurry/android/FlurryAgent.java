/*
 * Stand-in for the Flurry analytics SDK (not available here): the static calls the app makes,
 * each only logged. Nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void setReportLocation(boolean report) {
		Log.v(TAG, "setReportLocation " + report);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.v(TAG, "setCaptureUncaughtExceptions " + capture);
	}

	public static void setLogEnabled(boolean enabled) {
		Log.v(TAG, "setLogEnabled " + enabled);
	}

	public static void setLogLevel(int level) {
		Log.v(TAG, "setLogLevel " + level);
	}

	/**
	 * The API key is ignored here, whereas the Flurry SDK starts its session for that key.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.v(TAG, "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.v(TAG, "onEndSession " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.v(TAG, "onPageView");
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}
}
