/*
 * Stand-in for Google Analytics' Tracker (not available here): events are only logged.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", "sendEvent " + category + "/" + action + "/" + label + "/" + value);
	}
}
