/*
 * Stand-in for the Facebook SDK's Settings (Facebook is not reachable here): the install is only
 * logged.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class Settings {
	public static void publishInstallAsync(Context context, String applicationId) {
		Log.i("FacebookSettings", "publishInstallAsync " + applicationId);
	}
}
