/*
 * Sets up app-wide state at start-up: the shared-preference wrapper first, then the update
 * manager's preferences and installed files. An IOException from either update step is printed and
 * start-up goes on.
 */
package com.pelsavio.socialprivacyscanner;

import android.app.Application;
import android.util.Log;

import com.pelsavio.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;

import java.io.IOException;

public class FpsaApplication extends Application{
	public static final String TAG = FpsaApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.d(TAG, "init shared preference control");
		SharedPreferenceControl.init(this);
		Log.d(TAG, "init update manager");
		try {
			UpdateManager.getInstance(getApplicationContext()).initPreference();
			UpdateManager.installFiles(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
