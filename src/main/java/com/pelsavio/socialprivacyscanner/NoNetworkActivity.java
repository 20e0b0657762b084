/*
 * Title-less screen shown while there is no connection, with a button that opens Wi-Fi settings.
 * While resumed it listens for the platform connectivity broadcast. Once a connected network is
 * active it sends MainActivity.CONNECTIVITY_ACTION, so the main screen can restart its current
 * step, and then closes.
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
import android.view.View;
import android.view.Window;

public class NoNetworkActivity extends Activity {
	public static final String TAG = NoNetworkActivity.class.getSimpleName();	
	
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {  
		    @Override  
		    public void onReceive(Context context, Intent intent) {  
		    	ConnectivityManager cm =
		    	        (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		    	NetworkInfo info = cm.getActiveNetworkInfo();
		    	// Connectivity broadcasts also report losses and networks still connecting, and
		    	// only a connected active network ends this screen.
		    	if (info != null && info.isConnected()) {
		    		Log.i(TAG, "network is back");
		    		sendBroadcast(new Intent(MainActivity.CONNECTIVITY_ACTION));
		    		finish();
		    	}
		    }
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_no_network);
		
		findViewById(R.id.go_to_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}
	
	@Override
    public void onResume() {
		// CONNECTIVITY_ACTION is a sticky broadcast, so registering here delivers the latest one
		// at once, for example on return from Wi-Fi settings.
		registerReceiver(mConnReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onResume();
    }

	@Override
    public void onPause() {
		// Paired with onResume, so the receiver is registered only while this screen is in front.
		unregisterReceiver(mConnReceiver);
		super.onPause();
    }
}
