/*
 * Keeps a static connectivity flag up to date from connectivity-change broadcasts, which other
 * code reads through isConnected(). When a broadcast shows the device offline while one of this
 * app's activities is in front, it opens NoNetworkActivity. The flag starts false and changes only
 * in onReceive. So it reports the last broadcast received, not a live query, and stays false until
 * the first connectivity broadcast arrives.
 */
package com.pelsavio.socialprivacyscanner.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelsavio.socialprivacyscanner.NoNetworkActivity;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {
	public static final String TAG = NetworkStatusBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Static so every instance of the receiver shares the value and callers can read it without an
	 * instance.
	 */
	private static boolean isConnected = false;
	
	public static boolean isConnected() {
		return isConnected;
	}

	/**
	 * Takes the most recent running task and compares the package of its top activity with the
	 * app's own package name; returns true only on an exact match.
	 */
	private boolean isOnTop(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// The first in the list of RunningTasks is always the foreground task.
		ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

		String topPackageName=foregroundTaskInfo.topActivity.getPackageName(); 

		if(topPackageName.equals("com.pelsavio.socialprivacyscanner")) {
			return true;
		}
		return false;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, "receive intent: " + action);

		// Any other action is only logged and changes nothing.
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			Log.d(TAG, "network type: "
					+ ((networkInfo != null) ? networkInfo.getTypeName() + ":" + networkInfo.getSubtypeName() : "no network adapter"));
			Log.d(TAG, "network isConnectedOrConnecting: "
					+ ((networkInfo != null) ? String.valueOf(networkInfo
							.isConnectedOrConnecting())
							: "no network adapter"));
			// A null active network means no adapter is up. Both that case and a network that is
			// neither connected nor connecting count as offline; isConnected() reports the result.
			isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();
			if (!isConnected) {
				Log.i(TAG, "no network");
				Log.i(TAG, "isOnTop: " + isOnTop(context));
				// The no-network screen is started only while this app is in front, so going
				// offline while another app is in use shows nothing.
				if (isOnTop(context)) {
					Intent newIntent = new Intent(context, NoNetworkActivity.class);
					// A receiver's context is not an Activity, and starting an activity from a
					// non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(newIntent);
				}
			}
		}
	}

}
