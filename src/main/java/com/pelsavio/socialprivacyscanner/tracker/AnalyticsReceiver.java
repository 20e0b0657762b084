/*
 * Handles the install-referrer broadcast. It parses the referrer query string into utm parameters,
 * stores the expected ones in a private preferences file, and reports an install event to Google
 * Analytics and Flurry when a campaign name is present. The finally block then passes the same
 * intent to Analytics' CampaignTrackingReceiver, loaded by reflection, whether that handling
 * succeeded or threw. The early returns before the try skip that forwarding.
 */
package com.pelsavio.socialprivacyscanner.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = AnalyticsReceiver.class.getSimpleName();
	public static final String PREFS_FILE_NAME = "ReferralParamsFile";
	/**
	 * Only these keys are copied into preferences; other referrer parameters are parsed but not
	 * stored.
	 */
	public static final String EXPECTED_PARAMETERS[] = {
		"utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign"
	};
	/**
	 * Holds the campaign of the last referrer handled and is visible within the package.
	 */
	static String Campaign_Name = null;

	@Override
	public void onReceive(Context context, Intent intent) {
        if (intent != null)
            Log.e(LOG_TAG, "onReceive = " + intent.getAction());
		// Querying the bundle forces its extras to be unparceled, so extras that cannot be read
		// fail here and the receiver returns before any parsing.
		try
		{
			Bundle bundle = intent.getExtras();
			if (bundle != null)
				bundle.containsKey(null);
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
            return;
		}
		if (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
			return;
		String referrer = intent.getStringExtra("referrer");
		if (referrer == null || referrer.length() == 0)
		{
			Log.e(LOG_TAG, "referrer == null");
			return;
		}
		
		try {
            Log.v(LOG_TAG, "referrer=" + referrer);
            Map<String, String> referralParams = parseURLParameters(referrer);
            // Null only when the referrer contains neither "=" nor an encoded "%3D".
            if (referralParams != null) {
            	// Kept for the store page, which reads utm_campaign as its VID.
            	SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).edit();
            	for (String name : EXPECTED_PARAMETERS) {
            		if (referralParams.get(name) != null)
            			editor.putString(name, referralParams.get(name));
            	}
            	// commit writes the preferences synchronously before the events are sent.
            	editor.commit();
            	Campaign_Name = referralParams.get("utm_campaign");
        		// Parts are appended in the fixed order Source, Medium, Term, Content, whatever
        		// order the referrer used; source google and medium cpc give
        		// "#Source-google#Medium-cpc".
        		String label = "";
                String Campaign_Content = referralParams.get("utm_content");
                String Campaign_Source = referralParams.get("utm_source");
                String Campaign_Medium = referralParams.get("utm_medium");
                String Campaign_Term = referralParams.get("utm_term");
                if(Campaign_Source != null){
                	label = label + "#Source-" + Campaign_Source;
                }
                if(Campaign_Medium != null){
                	label = label + "#Medium-" + Campaign_Medium;
                }
                if(Campaign_Term != null){
                	label = label + "#Term-" + Campaign_Term;
                }
                if(Campaign_Content != null){
                	label = label + "#Content-" + Campaign_Content;
                }
            	Log.i(LOG_TAG, "Campaign_Name = " + Campaign_Name + ", label = " + label );
            	// Events are sent only when utm_campaign is present, with a value of 1.
            	if(Campaign_Name != null){
					EasyTracker.getInstance().setContext(context);
            		EasyTracker.getTracker().sendEvent( "InstallEvent", Campaign_Name, label, 1L);//EventType, campaignname, label, value
            		FlurryAgent.logEvent("InstallEvent");
            	}
            }
            
		} 
		catch (Exception e) {
			e.printStackTrace();
		}finally{
            try {
                // If the Analytics class is not on the classpath, the ClassNotFoundException is
                // printed and the intent is not forwarded.
                BroadcastReceiver receiver =  (BroadcastReceiver)Class.forName("com.google.analytics.tracking.android.CampaignTrackingReceiver").newInstance();
                
                receiver.onReceive(context, intent);
                Log.d(LOG_TAG, "Forwarded to: com.google.analytics.tracking.android.CampaignTrackingReceiver");
                }
            catch (java.lang.InstantiationException e) {
                e.printStackTrace();} 
            catch (IllegalAccessException e) {
                e.printStackTrace();	
            } 
            catch (ClassNotFoundException e) {
                e.printStackTrace();	
            }
			
		}

	}

	/**
	 * Only when the referrer has no "=" and contains "%3D" is it URL-decoded; with neither it
	 * yields null. For example, "utm_source%3Dgoogle%26utm_campaign%3Dspring" decodes to
	 * "utm_source=google&utm_campaign=spring", giving two entries. Values in a referrer that
	 * already had "=" are not decoded.
	 */
	static Map<String, String> parseURLParameters(String referrer)
	{
		if (referrer == null)
			return null;
		if (!referrer.contains("="))
		{
			if (referrer.contains("%3D"))
				try
				{
					referrer = URLDecoder.decode(referrer, "UTF-8");
				}
				catch (UnsupportedEncodingException e)
				{
					return null;
				}
			else
				return null;
		}
		Log.v(LOG_TAG, "In parseURLParameters, referrer = " + referrer);
		HashMap<String, String> params = new HashMap<String, String>();
		for (String param : referrer.split("&")){
			// "a=b=c" splits to three parts and keeps "b"; "a=" and "flag" split to one part, so
			// the key maps to null; "=x" stores x under the empty key.
			String[] keyValue = param.split("=");
			if (keyValue.length > 1)
			{
				params.put(keyValue[0], keyValue[1]);
				Log.v(LOG_TAG, "key = " + keyValue[0] + ", value = " + keyValue[1]);
			}
			else
				if (keyValue.length == 1)
					params.put(keyValue[0], null);
		}
		return params;
	}
	

}
