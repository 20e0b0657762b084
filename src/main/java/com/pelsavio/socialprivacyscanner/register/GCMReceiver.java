/*
 * Tells the GCM base receiver to pass incoming intents to GCMIntentService by returning that
 * class's name.
 */
package com.pelsavio.socialprivacyscanner.register;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return GCMIntentService.class.getName();
    }
}
