/*
 * Runs as the intent service behind the GCM library. The base class calls these hooks, which hand
 * registration changes to TMPNServerUtilities and decode each message through its receiver. Errors
 * are only logged.
 */
package com.pelsavio.socialprivacyscanner.register;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.pelsavio.socialprivacyscanner.update.UpdateManager;

/**
 * Handles GCM's answers: a registration goes on to the TMPN server, and the push message
 * UPDATEPATTERN runs the pattern update.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base class gets the app's sender id here, and the library's registration for this
		// service uses it.
		super(GCMCommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		Log.i(GCMCommonUtilities.LOG_TAG, "Device registered: regId = " + regId);
		TMPNServerUtilities.register(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		Log.i(GCMCommonUtilities.LOG_TAG, "Device unregistered");
		TMPNServerUtilities.unregister(context, regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String message = TMPNServerUtilities.receiver(context, intent);
		Log.i(GCMCommonUtilities.LOG_TAG, "Received message: " + message);
		// The constant comes first in equals, so a null message is simply ignored and every other
		// message only gets logged.
		if (GCMCommonUtilities.UPDATE_PATTERN.equals(message)) {
			UpdateManager.getInstance(context).update();
		}
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.i(GCMCommonUtilities.LOG_TAG, "Received error: " + errorId);
	}
}
