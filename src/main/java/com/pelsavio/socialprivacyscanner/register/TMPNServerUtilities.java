/*
 * Registers the device's GCM registration id with the push server at
 * GCMCommonUtilities.SERVER_URL. register builds a device id from an MD5 of PID and IMEI, and a
 * SHA-1 key over the salted request fields. It then wraps them as JSON through
 * RegisterDestinationIDRequest2Json and posts them through post. It retries with doubling delays
 * until the response's ReturnCode is "200", and then flags the device as registered on the server
 * in GCMRegistrar. Because register sleeps between attempts, it blocks its calling thread for
 * minutes when the server keeps failing.
 */
package com.pelsavio.socialprivacyscanner.register;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>TMPNServerUtilities</code> talks to the TMPN server to register the
 * device's GCM registration id.
 */
public final class TMPNServerUtilities {
    /**
     * Six attempts leave room for at most five sleeps, because no sleep follows the last attempt.
     */
    private static final int MAX_ATTEMPTS = 6;
    /**
     * Base delay before the first retry; register adds a random 0 to 999 ms to it once.
     */
    private static final int BACKOFF_MILLI_SECONDS = 10000;
    private static final Random random = new Random();

    /**
     * Register this account/device pair within the server.
     * 
     * @return whether the registration succeeded or not.
     */
    public static boolean register(Context context, final String regId) {
        Log.i(GCMCommonUtilities.LOG_TAG, "registering device (regId = " + regId + ")");
        String serverUrl = GCMCommonUtilities.SERVER_URL;

        // get uniqueID & hash key
        String UniqueID = HashUtil.Encrypt(GCMCommonUtilities.PID + "." + getIMEI(context), HashUtil.HASH_SPEC_MD5);
        // The order of the fields and the "|" separators are part of the hashed text, so changing
        // either changes every HashKey.
        String HashKeyString = GCMCommonUtilities.Salt + UniqueID + "|" + GCMCommonUtilities.PID + "|" + regId
                + "|" + GCMCommonUtilities.PNServiceID;
        String HashKey = HashUtil.Encrypt(HashKeyString, HashUtil.HASH_SPEC_SHA1);
        String params = null;

        try {
            // make param string in json
            params = TMPNServerUtilities.RegisterDestinationIDRequest2Json(UniqueID, GCMCommonUtilities.PID, regId,
                    GCMCommonUtilities.PNServiceID, HashKey);
        } catch (JSONException e) {
            Log.d(GCMCommonUtilities.LOG_TAG, "Get error when make up RegisterDestinationIDRequest!");
            return false;
        }
        // Example: a random part of 500 gives sleeps of 10500, 21000, 42000, 84000 and 168000 ms,
        // about 5.4 minutes across the five retries.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d(GCMCommonUtilities.LOG_TAG, "Attempt #" + i + " to register");
            // post returns null on any error, and "200".equals(null) is false, so network or parse
            // errors count as failed attempts.
            if ("200".equals(post(serverUrl, params))) {
                GCMRegistrar.setRegisteredOnServer(context, true);
                Log.i(GCMCommonUtilities.LOG_TAG, "TMPN Server: successfully added device!");
                return true;
            } else {
                Log.e(GCMCommonUtilities.LOG_TAG, "Failed to register on attempt " + i);
                // Leaves the loop after the final failure without sleeping again.
                if (i == MAX_ATTEMPTS) {
                    break;
                }
                try {
                    Log.d(GCMCommonUtilities.LOG_TAG, "Sleeping for " + backoff + " ms before retry");
                    Thread.sleep(backoff);
                } catch (InterruptedException e) {
                    Log.d(GCMCommonUtilities.LOG_TAG, "Thread interrupted: abort remaining retries!");
                    // Restores the interrupt flag so code further up the call chain can still see
                    // the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
                // increase backoff exponentially
                backoff *= 2;
            }
        }
        Log.d(GCMCommonUtilities.LOG_TAG, "Could not register device on Demo Server after" + MAX_ATTEMPTS
                + " attempts.");
        return false;
    }

    /**
     * TMPN needs no unregistration; this only logs.
     */
    static void unregister(final Context context, final String regId) {
        Log.i(GCMCommonUtilities.LOG_TAG, "TMPN deosn't need to unregister");
    }

    // post request to server
    private static String post(String url, String params) {
        // Returns the ReturnCode string from a body shaped like
        // {"RegisterDestinationIDResponse":{"ReturnCode":...}}. The result depends only on that
        // JSON, not on the HTTP status line, and it is null when any step throws, including an
        // unparsable URL or a body that is not JSON.
        String rel = null;
        HttpClient client = new DefaultHttpClient();

        try {
            Log.i(GCMCommonUtilities.LOG_TAG, "POST URL :" + url);
            HttpPost httprequest = new HttpPost(new URI(url));
            StringEntity se = new StringEntity(params);

            httprequest.setEntity(se);
            HttpResponse httpResponse = client.execute(httprequest);

            String retSrc = EntityUtils.toString(httpResponse.getEntity());
            Log.i(GCMCommonUtilities.LOG_TAG, "Get String :" + retSrc);

            rel = new JSONObject(retSrc).getJSONObject("RegisterDestinationIDResponse").getString("ReturnCode");
            Log.i(GCMCommonUtilities.LOG_TAG, "ReturnCode = " + rel);
        } catch (Exception e) {
            Log.e(GCMCommonUtilities.LOG_TAG, "Exception happen. Error is " + e.toString());
            e.printStackTrace();
        } finally {
            // A new client is made for every call, so its connections are shut down here whether
            // the request succeeded or threw.
            client.getConnectionManager().shutdown();
        }
        return rel;
    }

    /**
     * Read the push notification message from a GCM receive intent.
     * 
     * @param context
     * @param intent
     * @return the "message" extra, or null if the intent is not a GCM receive intent
     */
    public static String receiver(final Context context, final Intent intent) {
        String rel = null;

        // Any other action leaves the result null.
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            rel = intent.getExtras().getString("message");
            Log.i(GCMCommonUtilities.LOG_TAG, "Receiver message :" + rel);
        }
        return rel;
    }

    /**
     * Nests the five fields under "RegisterDestinationIDRequest". Since JSONObject.put with a null
     * value removes the key, a null HashKey or UniqueID is simply left out of the request.
     */
    public static String RegisterDestinationIDRequest2Json(final String uid, final String pid, final String regID,
            final String pnserviceID, final String hashkey) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("UniqueID", uid);
        data.put("PID", pid);
        data.put("DestinationID", regID);
        data.put("PNServiceID", pnserviceID);
        data.put("HashKey", hashkey);
        JSONObject holder = new JSONObject();
        holder.put("RegisterDestinationIDRequest", data);
        return holder.toString();
    }

    /**
     * The device id can be null, for example when no telephony id is available; that case is
     * logged as a warning and still returned.
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = telephonyManager.getDeviceId();

        Log.d(GCMCommonUtilities.LOG_TAG, "Device Id(IMEI) : " + imei);
        if (imei == null) {
            Log.w(GCMCommonUtilities.LOG_TAG, "getDeviceID is NULL");
        }
        return imei;
    }

}
