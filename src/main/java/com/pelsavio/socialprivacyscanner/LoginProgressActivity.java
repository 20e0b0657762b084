/*
 * Title-less progress screen shown while the main screen signs in and fetches settings. It listens
 * for broadcasts with the MAIN action and a "message" extra: "privacy" and "fetching_settings"
 * swap the status title, while "dismiss" or any other value closes the screen. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it lives exactly as long as the
 * activity. On each resume with no connected network it opens the no-network screen over itself.
 */
package com.pelsavio.socialprivacyscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;

public class LoginProgressActivity extends Activity {
	public static final String TAG = LoginProgressActivity.class.getSimpleName();

	private BroadcastReceiver mReceiver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate & registerReceiver");
		
		// Has to come before setContentView, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login_dialog);
		IntentFilter intentFilter = new IntentFilter("android.intent.action.MAIN");
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("message");
				if (message.equals("dismiss"))
					finish();
				else if (message.equals("privacy")) {
					TextView textView = (TextView) findViewById(R.id.status_title);
					textView.setText(R.string.login_privacy_now);
				} 
				else if (message.equals("fetching_settings")) {
					TextView textView = (TextView) findViewById(R.id.status_title);
					textView.setText(R.string.login_fetching_settings);
				} 
				else {
					finish();
				}
				Log.i("LoginProgressActivity", message);
			}
		};
		registerReceiver(mReceiver, intentFilter);
	}
	
	/**
	 * Back does nothing, so this screen closes only when a broadcast tells it to.
	 */
	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		ConnectivityManager cm =
		        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			 Intent intent = new Intent(this, NoNetworkActivity.class).setFlags(
				     Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy & unregisterReceiver");
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}
}
