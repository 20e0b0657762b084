/*
 * Base activity that installs a custom action bar and keeps Flurry and Google Analytics sessions
 * in step with the visible lifetime. onStart opens a Flurry session, logs a page view and starts
 * EasyTracker. onStop ends both, so a subclass that overrides either method must call super.
 */
package com.pelsavio.socialprivacyscanner.flurry;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.pelsavio.socialprivacyscanner.R;

public class FlurryTrackerActivity extends SherlockFragmentActivity{
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
        // Setup Custom ActionBar
        getSupportActionBar().setIcon(R.drawable.ico_action_bar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        // Inflated with a null parent, so layout params on the root of actionbar_title are not
        // applied before setCustomView.
        View cView = getLayoutInflater().inflate(R.layout.actionbar_title, null);

        getSupportActionBar().setCustomView(cView);
        
        // Initialize EasyTracker    
 	   	EasyTracker.getInstance().setContext(this);
    }   
	
	public void onStart() {
        super.onStart();
        // Debug information
        FlurryAgent.setReportLocation(true);
        FlurryAgent.setCaptureUncaughtExceptions(true);
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogLevel(Log.VERBOSE);
        // The Flurry key comes from the string resource flurry_kw.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_kw));
        FlurryAgent.onPageView();
        // Google ANA
        EasyTracker.getInstance().activityStart(this);
        
    }
	
	public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
        EasyTracker.getInstance().activityStop(this);
    }
	
	/**
	 * Each call loads a new Typeface from assets; nothing is cached.
	 */
	private Typeface getRegularFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/Interstate-Regular.otf");
    }
	
	private Typeface getExtraLightFont() {
		return Typeface.createFromAsset(getAssets(), "fonts/Interstate-ExtraLight.otf");
    }

}
