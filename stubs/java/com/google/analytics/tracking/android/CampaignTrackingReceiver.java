/*
 * Stand-in for Google Analytics' campaign receiver (not available here), which AnalyticsReceiver
 * forwards the install referrer to: it only logs the referrer.
 */
package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("CampaignTrackingReceiver", "campaign referrer " + intent.getStringExtra("referrer"));
	}
}
