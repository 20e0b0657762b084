/*
 * Shows the license screen with two agreement checkboxes. The agree button works only while both
 * are checked; tapping it starts push-notification registration and opens MainActivity. On Android
 * below 4.1 with no Google account, a dialog asks the user to sign in; after OK, MainActivity
 * opens and account creation starts in place of registration, carried over by the static
 * bNeedToSignInGoogleAccount flag. A result of 1, from MainActivity or from the finish broadcast,
 * is passed on to this screen's caller.
 */
package com.pelsavio.socialprivacyscanner.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.pelsavio.socialprivacyscanner.MainActivity;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.WelcomeActivity;
import com.pelsavio.socialprivacyscanner.register.TMPNServerUtilities;

public class PrivacyLicenseAgreementActivity extends Activity {
	static final String TAG = PrivacyLicenseAgreementActivity.class.getSimpleName();

	private BroadcastReceiver mReceiver;

	private CheckBox agreeCheckOne;

	private CheckBox agreeCheckTwo;

	private Button agreeButton;

	/**
	 * Static, so it is shared by every instance of this screen. It is set true only by the
	 * dialog's OK, and RegisterProcessHandler resets it as it acts on it.
	 */
	static boolean bNeedToSignInGoogleAccount = false;
	/**
	 * Holds the server-registration task while it runs; onPostExecute sets it back to null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.privacy_license_layout);

		TextView agreeText1 = (TextView) findViewById(R.id.agree_txt_1);
		agreeText1.setText(getText(R.string.agree_check_desc_1));
		// Makes links inside the agreement text clickable.
		agreeText1.setMovementMethod(LinkMovementMethod.getInstance());

		TextView agreeText2 = (TextView) findViewById(R.id.agree_txt_2);
		agreeText2.setText(getText(R.string.agree_check_desc_2));
		agreeText2.setMovementMethod(LinkMovementMethod.getInstance());

		agreeButton = (Button) findViewById(R.id.agree_button);
		agreeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration starts before MainActivity opens; when it asks for a Google account
				// first, MainActivity opens once that prompt is answered. A result code of 1 from
				// MainActivity comes back through onActivityResult.
				if (registerPN()) {
					Intent intent = new Intent(getBaseContext(), MainActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		});

		agreeCheckOne = (CheckBox) findViewById(R.id.agree_chk_1);
		// The button is enabled only when both boxes are checked; checking one while the other is
		// clear changes nothing, and unchecking either disables it.
		agreeCheckOne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (agreeCheckOne.isChecked() && agreeCheckTwo.isChecked()) {
						agreeButton.setEnabled(true);
						agreeButton.setClickable(true);
						agreeButton.setTextColor(Color.parseColor("#222222"));
					}
				} else {
					agreeButton.setEnabled(false);
					agreeButton.setClickable(false);
					agreeButton.setTextColor(Color.parseColor("#BEBEBE"));
				}
			}
		});

		// Same rule as for the first box, so either box can be the last one checked.
		agreeCheckTwo = (CheckBox) findViewById(R.id.agree_chk_2);
		agreeCheckTwo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (agreeCheckOne.isChecked() && agreeCheckTwo.isChecked()) {
						agreeButton.setEnabled(true);
						agreeButton.setClickable(true);
						agreeButton.setTextColor(Color.parseColor("#222222"));
					}
				} else {
					agreeButton.setEnabled(false);
					agreeButton.setClickable(false);
					agreeButton.setTextColor(Color.parseColor("#BEBEBE"));
					
				}
			}
		});

		IntentFilter intentFilter = new IntentFilter("android.intent.action.FINISH");
		// A value of "onlyFinishLicense" in the "action" extra just closes the screen; any other
		// value sets result 1 first, the same as a result of 1 from MainActivity.
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, "onReceive finish actino");
				String bundleExtraStr = intent.getStringExtra("action");
				if (bundleExtraStr.equals("onlyFinishLicense")) {
					finish();
				} else {
					PrivacyLicenseAgreementActivity.this.setResult(1);
					finish();
				}
			}
		};

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		unregisterReceiver(mReceiver);

		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		default:
			return null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent commIntent) {
		Log.d("@@@", "onActivityResult");

		// Only result 1 is passed on; any other result leaves this screen open.
		if (resultCode == 1) {
			setResult(1);
			finish();
		}
	}

	/**
	 * False when it shows the Google account prompt instead of registering.
	 */
	private boolean registerPN() {
		// Only devices below API 16 that have no Google account get the prompt; on API 16 and up,
		// registration goes ahead whether or not there is an account.
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		Log.i(TAG, "SDK version is " + sdkVersion);
		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN && (WelcomeActivity.checkGoogleAccount(this) == false)) {
			Log.i(TAG, "SDK version < 16 or doesn't sign-in google account");
			ShowMsgDialog(getString(R.string.ask_for_sign_in_gaccount));
			return false;
		} else {
			// Cleared so a true left over from an earlier dialog does not send this path to
			// account creation.
			bNeedToSignInGoogleAccount = false;
			RegisterProcessHandler();
			return true;
		}
	}

	/**
	 * Always returns true. Registration goes on only after OK, with the flag set so the
	 * account-creation screen opens instead of GCM, over MainActivity, which opens first.
	 */
	public boolean ShowMsgDialog(String msg) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.app_name));
		builder.setMessage(getString(R.string.ask_for_sign_in_gaccount));
		builder.setPositiveButton(getString(R.string.message_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(TAG, "Ok button click");
						bNeedToSignInGoogleAccount = true;
						startActivityForResult(new Intent(getBaseContext(), MainActivity.class), 0);
						RegisterProcessHandler();
					}
				});

		final AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	private void RegisterProcessHandler() {
		Log.i(TAG, "Start GCM Register Process");
		final String SENDER_ID = getString(R.string.sender_id);
		// The flag is reset before use, so account creation opens once for each OK.
		if (bNeedToSignInGoogleAccount) {
			bNeedToSignInGoogleAccount = false;
			WelcomeActivity.startCreateGoogleAccount(this);
		} else {
			try {
				// checkDevice throws UnsupportedOperationException on a device without GCM
				// support, which the catch below logs.
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				final String regId = GCMRegistrar.getRegistrationId(this);
				// An empty ID means the device has no GCM registration yet; register only starts
				// the request, and its result arrives later, outside this method.
				if (regId.equals("")) {
					GCMRegistrar.register(this, SENDER_ID);
				} else {
					Log.v(TAG, "GCM already registered");
					// The device has a GCM ID but the server does not yet know it, so the ID is
					// sent to the server in the background.
					if (GCMRegistrar.isRegisteredOnServer(this)) {
						Log.v(TAG, "TMPN server already registered");
					} else {
						final Context activity = this;
						mRegisterTask = new AsyncTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								try {
									// Register on the TMPN server
									boolean rc = TMPNServerUtilities.register(activity, regId);
									// If the server refuses, the GCM registration is undone, so
									// the device is not left registered with GCM alone.
									if (!rc) {
										// Server registration failed, so
										// unregister the device from GCM
										GCMRegistrar.unregister(activity);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {
								mRegisterTask = null;
							}

						};
						mRegisterTask.execute(null, null, null);
					}
				}
			} catch (UnsupportedOperationException ex) {
				Log.v(TAG, "GCM is not support!!");
			}
		}
	}
}
