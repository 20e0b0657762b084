/*
 * Shows a splash screen that blocks listed device models and otherwise runs an update pass in the
 * background before routing the user onward. onCreate sets the push server URL and sender ID, then
 * checks Build.MODEL against a resource array. It either shows a blocking dialog or starts
 * AUProcessHandler. When the update task finishes, initialFPSA opens the saved scan result for a
 * logged-in user whose stored scan parses, or otherwise opens WelcomeActivity after a short delay.
 * The first-launch flag that gates the version write is set only in that task's completion step.
 */
package com.pelsavio.socialprivacyscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;

import com.pelsavio.socialprivacyscanner.register.GCMCommonUtilities;
import com.pelsavio.socialprivacyscanner.ui.PrivacyScanActivity;
import com.pelsavio.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.socialprivacyscanner.util.VersionInfo;

import java.io.IOException;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	static final String TAG= SplashActivity.class.getSimpleName();
	
	private boolean isNotificationUpdate = false;
	private Handler m_handler = new Handler();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Assigned on every create, before the device check, so these static values are set even
		// when the device is then rejected.
		GCMCommonUtilities.SERVER_URL = getString(R.string.server_url); 
    	GCMCommonUtilities.SENDER_ID = getString(R.string.sender_id);
		if(chkIsUnsupportedDevice())
		{
			showUnsupportedAlertDialog();
		}
		else
		{
			// An empty default means the flag has never been written; it becomes "true" only in
			// the update task's onPostExecute, so it stays empty until one update pass has
			// completed.
			String auLaunchFlag = SharedPreferenceControl.getString("fpsaAUFirstLaunch", "");
			try {
				// The task is started before the first-launch check, so
				// updateNewerAUPatternVersion runs on the main thread while the update runs in the
				// background; moving to the next screen happens only in the task's onPostExecute.
				AUProcessHandler();
				if("".equals(auLaunchFlag))//first launch fpsa 
				{
					updateNewerAUPatternVersion();
				}
			} catch (IOException e) {
				// If AUProcessHandler throws, the first-launch version write is skipped but the
				// splash layout is still set below.
				e.printStackTrace();
			}	

			isNotificationUpdate = false;	
			setContentView(R.layout.activity_splash);
		}

	}
	
	/**
	 * Copies the bundled pattern version into fpsa.pref only when it is newer than the stored
	 * build number. Example: a missing key reads as 0, so a bundled "120" gives 120 > 0 and all
	 * four keys are written; a stored 130 leaves them unchanged. parseInt throws
	 * NumberFormatException if the constant is not an integer.
	 */
	private void updateNewerAUPatternVersion()
	{
		SharedPreferences settings = getSharedPreferences("fpsa.pref", MODE_PRIVATE);
		int localPatternVersion =  settings.getInt("BuildNumber", 0);
		int apkPatternVersion =  Integer.parseInt(VersionInfo.PATTERN_VERSION_NO);
		if(apkPatternVersion > localPatternVersion)
		{
			settings.edit().putInt("BuildNumber", apkPatternVersion).commit();
			settings.edit().putInt("MajorVersion", VersionInfo.MAJOR_VERSION).commit();
			settings.edit().putInt("MinorVersion", VersionInfo.MINOR_VERSION).commit();
			settings.edit().putInt("Reserved", VersionInfo.RESERVED).commit();
		}
		
		
	}
	
	/**
	 * Compares both names in lower case using the default locale. Any exception, such as a missing
	 * array resource, is printed and the method falls through to false, so the device is then
	 * treated as supported.
	 */
	private boolean chkIsUnsupportedDevice()
	{
		
		try
		{
			 String[] unSupportedAry = getResources().getStringArray(R.array.unsupported_device);
			 
			 String modelName = Build.MODEL;
			 for(String unSupportedItem: unSupportedAry)
			 {
				 Log.d(TAG, "modelName:"+modelName+","+unSupportedItem);
				if( modelName.toLowerCase().equals(unSupportedItem.toLowerCase()))
				{
					return true;
				}
			 }
		}
		catch(Exception e)
		{			
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * On Honeycomb and later the dialog uses a Sherlock light dialog theme and an info icon;
	 * earlier versions use the default theme and an alert icon. It cannot be cancelled, its only
	 * button finishes the activity, and no layout is set on this path.
	 */
	private void showUnsupportedAlertDialog()
	{
		try{
						
			 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				 
		        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog)).setCancelable(false)
		        .setIcon(android.R.drawable.ic_dialog_info)
		        .setTitle(R.string.unsupport_dialog_title)
		        .setMessage(R.string.unsupport_dialog_desc)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	finish();                            
	                }
	            })
		        .show();		       
			 }
			 else
			 {
				 
		        new AlertDialog.Builder(this).setCancelable(false)
		        .setIcon(android.R.drawable.ic_dialog_alert)
		        .setTitle(R.string.unsupport_dialog_title)
		        .setMessage(R.string.unsupport_dialog_desc)
		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                	dialog.dismiss();
	                	finish();                            
	                }
	            })
		        .show();	
			 }
		}
		catch(Exception e)
		{			
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		
	}
	
	/**
	 * Logged-in users whose saved scan can be read go straight to PrivacyScanActivity. Everyone
	 * else, including a logged-in user whose saved scan fails to parse, goes to WelcomeActivity
	 * 100 ms later.
	 */
	private void initialFPSA(){	

		boolean bJumped = false;
		
		boolean bLoggedIn = SharedPreferenceControl.getBoolean("loggedIn");
		if(bLoggedIn)
		{
			Intent intent = new Intent();
			bJumped = jumpToLastScanResult(intent);
			
			if(bJumped){
				startActivity(intent);
				finish();
			}
		}
		
		// bJumped stays false when the user is not logged in, so this condition is true exactly
		// when no jump was made.
		if(!bLoggedIn || !bJumped){
			m_handler.postDelayed(new Runnable() {
				public void run() {	
					Intent intent = new Intent(SplashActivity.this, WelcomeActivity.class);
					SplashActivity.this.startActivity(intent);
			        finish();		        
				}		
			}, 100);
			
			setContentView(R.layout.activity_splash);
		}
		
	}

	private boolean jumpToLastScanResult(Intent  intent)
	{
		boolean bRet = true;
        String strPrivate = getPackageName()+".provider.Private";

        Cursor c = getContentResolver().query(Uri.parse("content://"+strPrivate+"/private"), null, null, null, null);
        Log.d(TAG, "Cursor:"+c.getCount());
        String strJson = "" ;
        if (c.moveToFirst()) {
            
            strJson = c.getString(c.getColumnIndex("content"));
            do {
                Log.v(TAG, c.getString(c.getColumnIndex("content")));
            } while (c.moveToNext());
            

        }
        c.close();
        
        try{
        	
        	JSONObject jsonScanResult = new JSONObject(strJson).getJSONObject("FBPSE");
        	Bundle bundle = new Bundle();
    		bundle.putString("scan", jsonScanResult.toString());
    		
    		// The caller starts this intent only when this method returns true.
    		intent.setClass(this, PrivacyScanActivity.class);
    		intent.putExtra("bundle", bundle);
        }
        catch(Exception e){
        	 Log.e(TAG, e.getMessage());
        	 bRet = false;
        }
        
		
		return bRet;
	}
	
	
	
    /**
     * Runs UpdateManager.update off the main thread, then calls initialFPSA and sets the
     * first-launch flag on the main thread. The update's return code is only logged, so routing
     * goes ahead whether or not the update succeeded.
     */
    private void AUProcessHandler() throws IOException
    {
    	Log.i(TAG, "[AU]Start AU Process in Splash Screen");    	

    	AsyncTask<Void, Void, Void> mAUTask = new AsyncTask<Void, Void, Void>() {
		 
		    @Override
		    protected Void doInBackground(Void... params) {	
		    	int update = UpdateManager.getInstance(getApplicationContext()).update();
		    	Log.i(TAG, "update:" + update);
		    	return null;
		    }
		 
		    @Override
		    protected void onPostExecute(Void result) {
		        initialFPSA();							
		        SharedPreferenceControl.putString("fpsaAUFirstLaunch","true");
		    }
    	};
    	
    	mAUTask.execute(null, null, null);
    }

	
	
}
