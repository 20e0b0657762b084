/*
 * Runs the welcome screen: a four-page swipeable tutorial, a license dialog and push-notification
 * registration. onCreate builds the pager and the promise-text handler, and creates the license
 * dialog unless the package is the JP build; onResume keeps showing that dialog until it is
 * accepted. Accepting calls registerPN, which on pre-Jelly Bean devices without a Google account
 * first asks the user to add one. RegisterProcessHandler then registers with GCM and, when needed,
 * with the app's server in a background task. The sign-in button leads to a license screen in the
 * JP build or to a promise dialog and MainActivity otherwise, and a result code of 1 closes this
 * screen.
 */
package com.pelsavio.socialprivacyscanner;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.pelsavio.socialprivacyscanner.flurry.FlurryTrackerActivity;
import com.pelsavio.socialprivacyscanner.register.TMPNServerUtilities;
import com.pelsavio.socialprivacyscanner.ui.PrivacyLicenseAgreementActivity;

public class WelcomeActivity extends FlurryTrackerActivity  {
	
	/**
	 * The tag is taken from MainActivity's class name, so log lines from this class appear under
	 * that tag.
	 */
	final static String TAG = MainActivity.class.getSimpleName();
	private PagerAdapter mPagerAdapter;
	/**
	 * Both flags are static, so they are shared by every instance and survive activity recreation
	 * within the same process; after acceptance the license dialog is not shown again until the
	 * process restarts.
	 */
	static boolean bNeedToSignInGoogleAccount = false;
	static boolean bAgreeEula = false;
	private AlertDialog eulaDialog;


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		initialisePaging();
		
		setupPromiseDialog();
		// In the JP build eulaDialog stays null, so onResume shows nothing and the license is
		// handled through PrivacyLicenseAgreementActivity from the sign-in button.
		if(!checkIsJPBuild()) {
			initEula();
		}
	}
	
	private boolean checkIsJPBuild() {
		String pkgJP = getString(R.string.jp_packagename);
		return getPackageName().equals(pkgJP);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Declining does not set bAgreeEula, and the dialog cannot be cancelled, so it reappears
		// on every resume until the user agrees.
		if(!bAgreeEula && eulaDialog != null) {
			if(!eulaDialog.isShowing()) {
				eulaDialog.show();
			}
		}
	}
	
	AsyncTask<Void, Void, Void> mRegisterTask;
	
	@Override
	protected void onDestroy() {
		// Cancels any pending server registration and dismisses the dialog so it is not left
		// attached to a destroyed window.
		if (mRegisterTask != null) {
			mRegisterTask.cancel(true);
		}
		if (eulaDialog != null) {
			eulaDialog.dismiss();
		}
		try
		{
			// An UnsupportedOperationException from GCMRegistrar is caught and logged so that
			// super.onDestroy still runs.
			GCMRegistrar.onDestroy(this);		
		}
		catch(UnsupportedOperationException e)
		{
		       Log.v(TAG, "GCM is not support!!");
		}
		super.onDestroy();
	}
	
	/**
	 * Only builds the dialog; onResume shows it. LinkMovementMethod makes links in the license
	 * text clickable.
	 */
	private void initEula() {
		TextView tvEula = new TextView(this);
		tvEula.setPadding(25, 10, 25, 20);
		tvEula.setText(getText(R.string.eula));
		tvEula.setMovementMethod(LinkMovementMethod.getInstance());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.eula_title);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.agree_eula,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						bAgreeEula = true;
						registerPN();
					}
		});
		builder.setNegativeButton(R.string.decline_eula,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Go back to the home screen.
						Intent intent = new Intent(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_HOME);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}
		});
		builder.setView(tvEula);
		builder.setInverseBackgroundForced(true);
		eulaDialog = builder.create();

	}
	
	/**
	 * Example: API 15 with no Google account shows the sign-in prompt; API 15 with an account, or
	 * any API of 16 and above, goes straight to registration.
	 */
	private void registerPN() {
		int sdk_int = android.os.Build.VERSION.SDK_INT;
		Log.i(TAG, "SDK version is " + sdk_int);
		if( (sdk_int < Build.VERSION_CODES.JELLY_BEAN) && 
		  ( false == checkGoogleAccount(WelcomeActivity.this) ) ) //check the Google account if the os version < 16
		{
			Log.i(TAG, "SDK version < 16 or doesn't sign-in google account");
			ShowMsgDialog(getString(R.string.ask_for_sign_in_gaccount));
		}
		else
		{
			bNeedToSignInGoogleAccount = false;
			RegisterProcessHandler();
		}
	}

    /**
     * Logs the click to Flurry and Google Analytics. Both branches use request code 0, and
     * onActivityResult ignores the request code.
     */
    public void btnSignInFB_onClick(View view) {
    
		FlurryAgent.logEvent("CLICK_SIGN_IN_BUTTON");
		EasyTracker.getTracker().sendEvent("ui_action", "button_press", "CLICK_SIGN_IN_BUTTON", 1L);

		if(checkIsJPBuild()) {
			Intent intent = new Intent();
			intent.setClass(this, PrivacyLicenseAgreementActivity.class);
			startActivityForResult(intent, 0);
		} else {
			new AlertDialog.Builder(this).setTitle(R.string.promise_dialog_title)
	        .setMessage(R.string.promise_dialog_desc)
	        .setPositiveButton(getString(R.string.promise_dialog_btn_ok),
		        	new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		              Intent intent = new Intent(getBaseContext(), MainActivity.class);
		              startActivityForResult(intent, 0);
		        	}
		    }).show();         
		}
    	
    }	
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// RESULT_OK is -1 and RESULT_CANCELED is 0, so this closes the screen only when the
    	// started activity sets the code 1 explicitly.
    	if(resultCode == 1) {
    		finish();
    	}
    }
	
    /**
     * Must run after setContentView, since it looks up promise_txt in the inflated layout; the
     * dialog's button only dismisses it.
     */
    private void setupPromiseDialog(){
    	View promiseView = findViewById(R.id.promise_txt);
    	promiseView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				  new AlertDialog.Builder(WelcomeActivity.this).setTitle(R.string.promise_dialog_title)
			        .setMessage(R.string.promise_dialog_desc)
			        .setPositiveButton(WelcomeActivity.this.getString(R.string.promise_dialog_btn_ok),
		            	new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int which) {}
		    			}).
					show();         				
			}
		});
    }
	
    /**
     * Supplies four pages; pager index i is passed to WelcomeTutorial.newInstance, which stores i
     * + 1.
     */
    private class WelcomeTutorialPagerAdapter extends FragmentPagerAdapter {

        private static final int NUMBER_OF_PAGES = 4 ; 

        public WelcomeTutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	return WelcomeTutorial.newInstance(i);
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGES;
        }
    	
    }
    
	private void initialisePaging(){
	    mPagerAdapter = new WelcomeTutorialPagerAdapter(super.getSupportFragmentManager());
	    ViewPager pager = (ViewPager) super.findViewById(R.id.viewpager);
	    pager.setAdapter(this.mPagerAdapter);		
	    // The negative margin lets neighbouring pages overlap into view, and an offscreen limit of
	    // 2 keeps up to two pages on each side alive.
	    pager.setPageMargin(-70);	    
		pager.setOffscreenPageLimit(2);//Show left page or right page 
		RelativeLayout.LayoutParams layout = 
				( RelativeLayout.LayoutParams )pager.getLayoutParams();
		// The pager takes half the screen height in pixels; for example, an 800 px tall screen
		// gives 400 px.
		layout.height = this.getResources().getDisplayMetrics().heightPixels/2;

		//Adjust the top margin on small mdpi screens
		
		if(this.getResources().getDisplayMetrics().heightPixels <= 480 && this.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_MEDIUM){
			// Only screens at most 480 px tall at medium density, such as 320x480 mdpi, get this 4
			// px top margin.
			layout.topMargin = 4;
		}

		
		pager.setLayoutParams(layout);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Uses one of the four radio buttons as the page indicator; positions outside 0 to
				// 3 change nothing.
				switch(position){
		            case 0 : 
		                RadioButton rb1 = (RadioButton) findViewById(R.id.instruction1) ;
		                rb1.setChecked(true) ;		    
		               break ;
		         
		            case 1 :  
		                RadioButton rb2 = (RadioButton) findViewById(R.id.instruction2) ;
		                rb2.setChecked(true) ;	    
		               break ;
		         
		            case 2 :
		                RadioButton rb3 = (RadioButton) findViewById(R.id.instruction3) ;
		                rb3.setChecked(true) ;
		                break ;

		            case 3 :
		                RadioButton rb4 = (RadioButton) findViewById(R.id.instruction4) ;
		                rb4.setChecked(true) ;
		                break ;
				}
					
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
		
		// The first indicator is checked directly instead of relying on the page-change listener.
		pager.setCurrentItem(0);
		((RadioButton) findViewById(R.id.instruction1)).setChecked(true);
	}
	
	  /**
     * Checks that the reference is not null, and throws a customized
     * {@link NullPointerException} if it is.
     */
    private void checkNotNull(Object reference, String name) {
        if (reference == null) {
            throw new NullPointerException(
                    getString(R.string.error_config, name));
        }
    }

	/**
	 * When bNeedToSignInGoogleAccount is set by the prompt's OK button, it is cleared and only the
	 * add-account settings screen is opened; nothing is registered on that call. Otherwise it
	 * checks the device and manifest, then registers with GCM if no registration ID is stored. If
	 * the device is already registered with GCM but not with the server, it sends the ID to the
	 * server in the background and unregisters from GCM if that fails.
	 */
	private void RegisterProcessHandler()
	{		
		 Log.i(TAG, "Start GCM Register Process");
	     String SENDER_ID = getString(R.string.sender_id);
		
	     if(bNeedToSignInGoogleAccount)
	     {
	    	 bNeedToSignInGoogleAccount = false;
	    	 startCreateGoogleAccount(WelcomeActivity.this);
	     }
	     else
	     {
			 try
			 {
			       // Make sure the device has the proper dependencies.
			       GCMRegistrar.checkDevice(WelcomeActivity.this);
			
			       // Make sure the manifest was properly set.
			       GCMRegistrar.checkManifest(WelcomeActivity.this);
			
			       final String regId = GCMRegistrar.getRegistrationId(WelcomeActivity.this);
			       // An empty ID means GCM has no registration yet; register only starts the
			       // request, and the ID arrives later outside this method.
			       if (regId.equals("")) 
			       {
			               GCMRegistrar.register(WelcomeActivity.this, SENDER_ID);
			       }
			       else
			       {
			               Log.v(TAG, "GCM already registered");
			               
			               if (GCMRegistrar.isRegisteredOnServer(WelcomeActivity.this)) 
			               {                        
			                       Log.v(TAG, "TMPN server already registered");
			               } 
			               else
			               {
		                       final Context activity= WelcomeActivity.this;
		                       mRegisterTask = new AsyncTask<Void, Void, Void>() {
		
		                               @Override
		                               protected Void doInBackground(Void... params) {
		                            	   try {
			                                       boolean registered = TMPNServerUtilities.register(activity,regId);
			                                       // Registering with the app server failed,
			                                       // so unregister the device from GCM.
			                                       if ( !registered )
			                                       {      
			                                               GCMRegistrar.unregister(activity);
			                                       }
		                            	   } catch(Exception e) {
		                            		   e.printStackTrace();
		                            	   }
		                                       return null;
		                               }
		
		                               @Override
		                               protected void onPostExecute(Void result) {
		                                       // Cleared when the task finishes, so onDestroy finds
		                                       // nothing left to cancel.
		                                       mRegisterTask = null;
		                               }
		
		                       };
		                       mRegisterTask.execute(null, null, null);
			               }
			       }
			 }
			 catch(UnsupportedOperationException e)
			 {
			       Log.v(TAG, "GCM is not support!!");
			 }
	     }
	}
	
    /**
     * Its OK button sets the sign-in flag and calls RegisterProcessHandler again, which then opens
     * the add-account screen. The method always returns true.
     */
    public boolean ShowMsgDialog(String Msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(this.getString(R.string.app_name));
		builder.setMessage(this.getString(R.string.ask_for_sign_in_gaccount));
		builder.setPositiveButton(this.getString(R.string.message_ok) , new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int id) {
					Log.i(TAG, "Ok button click");
    				bNeedToSignInGoogleAccount = true;
					RegisterProcessHandler();
				}
		});

		AlertDialog alert = builder.create();
		alert.show();   
		return true;
    }
	
	/**
	 * Returns true as soon as any account of type com.google exists; the loop stops after logging
	 * the first one.
	 */
	public static boolean checkGoogleAccount(Context context ) {
		boolean bGoogleAccount = false;
		
		AccountManager am = AccountManager.get(context); 
		Account[] accounts = am.getAccountsByType("com.google"); 
		for (Account account : accounts) 
		{ 
			String possibleEmail = account.name;
			Log.i(TAG, "possibleEmail goolge account  = " + possibleEmail );
			bGoogleAccount = true;
			break;
		}
		
		if( false == bGoogleAccount)
		{
			Log.i(TAG, "no goolge account"  );
		}
		
		return bGoogleAccount;
	}
	
	/**
	 * Opens the system add-account screen through its action string. Callers here pass an
	 * activity; a non-activity context would need FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void startCreateGoogleAccount(Context context )
	{
		Log.i(TAG, "Start create goolge account"  );
		Intent intent = new Intent();
		intent.setAction("android.settings.ADD_ACCOUNT_SETTINGS");           	
		context.startActivity(intent);
	}
}
