/*
 * Stand-in for Google Analytics' EasyTracker (not available here): keeps the context and hands
 * out one Tracker, whose events are only logged.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
	private static final String TAG = "EasyTracker";
	private static final EasyTracker sInstance = new EasyTracker();
	private static final Tracker sTracker = new Tracker();

	public static EasyTracker getInstance() {
		return sInstance;
	}

	public static Tracker getTracker() {
		return sTracker;
	}

	public void setContext(Context context) {
		Log.v(TAG, "setContext " + context.getClass().getSimpleName());
	}

	public void activityStart(Activity activity) {
		Log.v(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.v(TAG, "activityStop " + activity.getClass().getSimpleName());
	}
}
