/*
 * Stand-in for the Facebook SDK's Facebook class (Facebook is not reachable here): a dialog
 * cannot be shown, so every dialog reports cancel to its listener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {
	private final String mAppId;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		Log.i("Facebook", "dialog " + action + " for app " + mAppId + ": no Facebook here, cancelled");
		listener.onCancel();
	}

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}
}
