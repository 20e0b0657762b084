/*
 * Drives sign-in and the privacy scan. On the first resume with a network it sets up a visible
 * login WebView on the sign-in page and watches each load: sign-in pages get script that reports
 * the account, and any URL recognised as signed-in hides the web view and calls settings().
 * settings() opens the progress screen and launches the scan controller in its Privacy state. The
 * controller's listeners and the Handler, fed by the controller and the script bridges, move
 * mScanState from INIT to PRIVACY to SCAN and on to the result screen. Progress reaches
 * LoginProgressActivity by broadcast, and a connectivity broadcast restarts the step that
 * mScanState names.
 */
package com.pelsavio.socialprivacyscanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.facebook.Settings;
import com.flurry.android.FlurryAgent;
import com.pelsavio.socialprivacyscanner.facebook.FacebookScanController;
import com.pelsavio.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.facebook.WebViewManager;
import com.pelsavio.socialprivacyscanner.flurry.FlurryTrackerActivity;
import com.pelsavio.socialprivacyscanner.ui.PrivacyScanActivity;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;

@SuppressWarnings("deprecation")
public class MainActivity extends FlurryTrackerActivity {
	static final String TAG = MainActivity.class.getSimpleName();
	
	/**
	 * Sent by NoNetworkActivity once a connection is back; mNetworkRecoveryReceiver listens for
	 * it.
	 */
	public static final String CONNECTIVITY_ACTION = "com.pelsavio.network.action.connectivity";
	
	/**
	 * The login pair (with any "login.php") triggers the account-reading script, the exact desktop
	 * sign-in URL triggers the signed-in check, and the logged-in and homepage URLs count as a
	 * finished sign-in.
	 */
	private static final String FB_M_URL_LOGIN_HTTP = "http://m.facebook.com/?refsrc";
	private static final String FB_M_URL_LOGIN_HTTPS = "https://m.facebook.com/?refsrc";
	private static final String FB_M_URL_LOGGED_IN_HTTPS = "https://m.facebook.com/?_rdr";
	private static final String FB_M_URL_LOGGED_IN_HTTP = "http://m.facebook.com/?_rdr";
	private static final String FB_URL_LOG_IN_HTTPS = "https://www.facebook.com/";
	private static final String FB_URL_HOMEPAGE_WELCOME_HTTPS = "https://www.facebook.com/?sk=welcome";
	private static final String FB_URL_HOMEPAGE_DEFAULT = "http://www.facebook.com/";
	private static final String FB_URL_HOMEPAGE_WELCOME = "http://www.facebook.com/?sk=welcome";
	private static final String FB_M_URL_HOMEPAGE_HTTPS = "https://m.facebook.com/home.php";
	private static final String FB_M_URL_HOMEPAGE2 = "http://m.facebook.com/home.php?refsrc";
	private static final String FB_M_URL_HOMEPAGE3 = "http://m.facebook.com/home.php";
	private static final String FB_M_URL_DOWNLOAD = "http://m.facebook.com/download.php";

	FacebookScanController fbScanController;
	
	AsyncTask<Void, Void, Void> mAUTask;

	/**
	 * INIT means sign-in is the step to redo, PRIVACY means settings() has launched the scan
	 * controller, and SCAN means its privacy page finished loading.
	 */
	enum ScanState { INIT, PRIVACY, SCAN }
	ScanState mScanState = ScanState.INIT;
	
	Button btnLogin = null;
	private ProgressDialog mProgressDialog;
	// Web view used by the scan controller
	public WebView mWebView = null;
	
	// Login web view
	public WebView browser = null;

	// The page the login web view is loading; its bridge answers only pages served over https.
	private volatile String mLoginPageUrl = "";
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so the view and action-bar work below runs on the UI thread even when messages come
	 * from bridge threads.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg id: "+ msg.what);
			switch (msg.what) {
				// The new setting is logged and nothing more.
				case JScriptNotifyHandler.UPDATE_SETTING_TASK:
					Bundle bundle = msg.getData();
					String strUpdateSetting = bundle.getString("updatesetting"); 
					Log.i(TAG, "setting has updated: " + strUpdateSetting);
					break;
				case JScriptNotifyHandler.SCAN_TASK:
					// Closes the progress screen before the result screen opens.
					Intent i = new Intent("android.intent.action.MAIN").putExtra("message", "dismiss");
					sendBroadcast(i);
					Bundle scanBundle = msg.getData();
					goPrivacyResultPage(scanBundle);
					break;
				// Posted by the login bridge's notifyLoggedIn; does the same work as BackToFPSA in
				// the web view client.
				case JScriptNotifyHandler.LOGGED_TASK:						
					// finish manual login
					browser.setVisibility(View.GONE);
					settings(true);
					getSupportActionBar().show();
					break;
				default:
					break;
			}
			
		}	

	};

	private BroadcastReceiver mNetworkRecoveryReceiver = new BroadcastReceiver() {
		@Override  
		public void onReceive(Context context, Intent intent) {  
			String action = intent.getAction();  
			if (CONNECTIVITY_ACTION.equals(action)) {
				Log.i(TAG, "receive recovery action: " + mScanState);

				// In INIT the sign-in page is loaded again; in PRIVACY or SCAN, settings(false)
				// relaunches the scan controller without starting another progress screen.
				switch (mScanState) {
				case INIT:
					loginFB();					
					break;
				case PRIVACY:
				case SCAN:	
					settings(false);
					break;
				default:
					break;				
				}

			}

		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Only redirects here; set-up waits for onResume, which checks the network again.
		if (!checkNetworkStatus()) {
			Log.d(TAG, "no network on MainActivity");
			Intent intent = new Intent(this, NoNetworkActivity.class).setFlags(
				     Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "Resume FPSA");
		Settings.publishInstallAsync(getApplicationContext(), getString(R.string.facebook_id));
		FlurryAgent.logEvent("PAGE_MAIN_ACTIVTIY");
		if (!checkNetworkStatus()) {
			Intent intent = new Intent(this, NoNetworkActivity.class).setFlags(
				     Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (browser == null) {
			// Set up once: a later resume (after the progress screen, a dialog or the no-network
			// screen) leaves the sign-in or scan under way to go on.
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			registerReceiver(mNetworkRecoveryReceiver, new IntentFilter(CONNECTIVITY_ACTION));
			// setupLoginWV assigns browser, which loginFB below needs and which keeps this branch
			// from running on later resumes.
			setupLoginWV();
			mWebView = WebViewControl.getWebViewService(this);
			// The scan runs in its own web view, apart from the login one, and reports back
			// through mHandler.
			fbScanController = new FacebookScanController(this, mWebView, mHandler);
			// Script notifications routed through JScriptNotifyHandler also land in mHandler.
			JScriptNotifyHandler.setCallbackHandler(mHandler);
			loginFB();
			// When the stored "everlogin" flag reads false, the visit is logged as a first-time
			// sign-in.
			boolean isEverLogin = chkEverLogin();
			if (!isEverLogin) {
				FlurryAgent.logEvent("FUNNEL_FIRST_TIME_LOGIN");
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Cancels with interruption so a running background task does not outlive the activity.
		if (mAUTask != null) {
			mAUTask.cancel(true);
		}
		
		// Closes the progress screen if it is still open.
		Intent i = new Intent("android.intent.action.MAIN").putExtra("message", "dismiss");
		sendBroadcast(i);
		
		// Registered together with the login web view's set-up.
		if (browser != null) {
			unregisterReceiver(mNetworkRecoveryReceiver);
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() {
		boolean isEverLogin = chkEverLogin();
		if (!isEverLogin) {
			FlurryAgent.logEvent("FUNNEL_BACK_PRESSED_ON_FIRST_TIME_LOGIN");
		}
		// Clears the scan web view's form data, history and cache, disk files included, before
		// leaving.
		mWebView.clearFormData();
		mWebView.clearHistory();
		mWebView.clearCache(true);
		// Sends "onlyFinishLicense" on the FINISH action, whereas goPrivacyResultPage sends
		// "finishAll" on the same action.
		Intent i = new Intent("android.intent.action.FINISH").putExtra("action", "onlyFinishLicense");
		sendBroadcast(i);

		finish();

		super.onBackPressed();
	}
	
	/**
	 * One dialog is reused: the first call creates it indeterminate and not cancellable, and later
	 * calls re-show it with its first message. Any exception from showing is ignored.
	 */
	private void showProgressDialog(String message) {
		try {
			if (mProgressDialog == null) {				
				mProgressDialog = ProgressDialog.show(this, "", message, true, false);
			} else
				mProgressDialog.show();
		} catch (Exception e) {
		}
	}
	
	/**
	 * The same non-cancellable dialog in two builds: from Honeycomb on with the Sherlock light
	 * dialog theme and info icon, and before that with the default theme and alert icon. OK sets
	 * result code 1 and finishes the activity.
	 */
	private void showUnsupportedAlertDialog() {
		  try {          
			  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			  {  	
				  new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Sherlock_Light_Dialog))  
				  .setCancelable(false)
				  .setIcon(android.R.drawable.ic_dialog_info)  
				  .setTitle(R.string.unsupport_dialog_title)
				  .setMessage(R.string.unsupport_dialog_desc)  
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					  public void onClick(DialogInterface dialog, int whichButton) {
						  dialog.dismiss();  
						  setResult(1);
						  finish();
					  }  
				  }) 
				  .show(); 		  		  
			  } 
			  else 
			  {   			  
				  new AlertDialog.Builder(this)  
				  .setCancelable(false)	
				  .setIcon(android.R.drawable.ic_dialog_alert)  
				  .setTitle(R.string.unsupport_dialog_title)
				  .setMessage(R.string.unsupport_dialog_desc)  
				  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {  
					  public void onClick(DialogInterface dialog, int whichButton) {  
						  dialog.dismiss();  
						  setResult(1);
						  finish();
					  }  
				  })  
				  .show();

				  
			  }
		  } catch (Exception e) { 
			  e.printStackTrace();  
		  }  
	}

	
	/**
	 * Dismisses the dialog only while it is showing; exceptions from dismissing are ignored.
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing())
			try {
				mProgressDialog.dismiss();
			} catch (Exception e) {				
			}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void setupLoginWV()
	{
		// The library is loaded before every helper call so that GetAccount and CheckLoggedIn
		// exist on the page.
		final String _JS_LIB = WebViewManager.GetJsLib();
		final String _JS_GET_ACCOUNT = "javascript:GetAccount()";
		final String _JS_CHK_LOGIN = "javascript:CheckLoggedIn()";
		browser = (WebView) findViewById(R.id.store_webviw);
		WebSettings settings = browser.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
		settings.setJavaScriptEnabled(true);

		// Exposed to page script as fpsa_js. Its methods run on a WebView background thread, so
		// they read the volatile mLoginPageUrl and pass UI work to mHandler instead of touching
		// views.
		class JsObject {
	         @JavascriptInterface
	         public void notifyLoginAccount(String strAcc) {
	             if (!mLoginPageUrl.startsWith("https://")) {
	                 return;
	             }
	             Log.i(TAG, "notifyLoginAccount: " + strAcc);
	             SharedPreferenceControl.putString("logingAcc", strAcc);
	         }	
			 @JavascriptInterface
			 public void notifyLoggedIn() {
				if (!mLoginPageUrl.startsWith("https://")) {
					return;
				}
				Log.i(TAG, "notifyLoggedIn");
				mHandler.sendEmptyMessage(JScriptNotifyHandler.LOGGED_TASK);	
	         }
	    }
	     
	    browser.addJavascriptInterface(new JsObject(), "fpsa_js");
		browser.requestFocus(View.FOCUS_DOWN);
		// Takes focus on touch down or up so fields inside the page can get keyboard input;
		// returning false leaves the touch to the web view.
		browser.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
		
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted - " + url);
				// Set when loading starts, so that bridge calls from this page are checked against
				// the page now loading.
				mLoginPageUrl = url;
				// No spinner once the web view is hidden, as in loads after sign-in has finished.
				if (browser.getVisibility() != View.GONE) {
					showProgressDialog(getString(R.string.wv_loading));
				}
				// Checked at load start, so a redirect to a signed-in URL ends sign-in before that
				// page finishes loading.
				CheckURL(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading - " + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "OnPageFinished - " + url);

				dismissProgressDialog();
				// The account reader runs on sign-in pages (mobile ?refsrc or any login.php), and
				// the signed-in check runs on the exact desktop URL that loginFB opens. That
				// check's bridge call posts LOGGED_TASK.
				if (url.startsWith(FB_M_URL_LOGIN_HTTP) ||
					url.startsWith(FB_M_URL_LOGIN_HTTPS) ||	
					url.contains("login.php")) {
					Log.d(TAG, "inject js to get account");
					browser.loadUrl(_JS_LIB);
					browser.loadUrl(_JS_GET_ACCOUNT);
				} 
				else if (url.equals(FB_URL_LOG_IN_HTTPS)) {	
					Log.d(TAG, "check if already signed in");
					browser.loadUrl(_JS_LIB);
					browser.loadUrl(_JS_CHK_LOGIN);
				}
					
			}

			// Leaves the sign-in view for the scan: it starts settings with the progress screen,
			// hides the web view and shows the action bar again.
			private void BackToFPSA() {
				Log.d(TAG, "BackToFPSA()");
				settings(true);		
				browser.setVisibility(View.GONE);
				getSupportActionBar().show();	
			}

			private void CheckURL(String url) {
				Log.d(TAG, "CheckURL= " + url);				

				// m.facebook
				if (url.indexOf("add_friend.php") != -1) {
					BackToFPSA();
				}
				else if (url.indexOf("home.php?refsrc") != -1) {
					BackToFPSA();
				}
				else if (url.indexOf("home.php?_dmr") != -1) {
					BackToFPSA();
				}				
				else if (url.equals(FB_M_URL_LOGGED_IN_HTTP) ||
					url.equals(FB_M_URL_LOGGED_IN_HTTPS)) {
					Log.d(TAG, "Already signed in");
					BackToFPSA();
				}
				else if (	url.startsWith(FB_M_URL_HOMEPAGE2) ||
							url.startsWith(FB_M_URL_DOWNLOAD) ||
							url.startsWith(FB_M_URL_HOMEPAGE3) ||
							url.equals(FB_URL_HOMEPAGE_DEFAULT) ||
							url.equals(FB_URL_HOMEPAGE_WELCOME_HTTPS) ||
							url.equals(FB_URL_HOMEPAGE_WELCOME) || 
							url.startsWith(FB_M_URL_HOMEPAGE_HTTPS)
							) {
					Log.i(TAG, "manual login sucess");						
					BackToFPSA();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
		});
	}	
	
	/**
	 * Hides the action bar and shows the web view on the desktop sign-in page. Runs on first
	 * set-up and again when the network comes back in INIT.
	 */
	private void loginFB() {
		Log.i(TAG, "flow - go login");		

		getSupportActionBar().hide();		
		browser.loadUrl(FB_URL_LOG_IN_HTTPS);
		browser.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Moves to PRIVACY, opens the progress screen only when asked, and tells that screen settings
	 * are being fetched. It then launches the scan controller.
	 */
	private void settings(boolean bStartProgressActivity) {
		Log.i(TAG, "flow - setting page");
		mScanState = ScanState.PRIVACY;
		
		if (bStartProgressActivity) {
			Intent intent = new Intent(this, LoginProgressActivity.class).setFlags(
				     Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}			

		Intent fetchingIntent = new Intent("android.intent.action.MAIN").putExtra("message", "fetching_settings");
		sendBroadcast(fetchingIntent);

		// When the page finishes, the state moves to SCAN and the progress text switches to
		// privacy; on an error the progress screen closes and the unsupported dialog appears.
		fbScanController.getBuilder()
			.setState(fbScanController.new Privacy())
			.addPageFinishedListener(new FacebookScanController.PageFinishedListener() {
				@Override
				public void onPageFinished(String result) {
					Log.i(TAG, "flow - trigger scan");
					mScanState = ScanState.SCAN;
			        Intent privacyIntent = new Intent("android.intent.action.MAIN").putExtra("message", "privacy");
			        sendBroadcast(privacyIntent);
				}
			})
			.addReceivedErrorListener(new FacebookScanController.ReceivedErrorListener() {

				@Override
				public void onReceivedError(int errorCode, String description,
						String failingUrl) {
					Log.i(TAG, "onReceivedError...");
					Intent i = new Intent("android.intent.action.MAIN").putExtra("message", "dismiss");
					sendBroadcast(i);
					showUnsupportedAlertDialog();
				}
				
			})
			.launch();
	}
		
	private boolean chkEverLogin() {
		return SharedPreferenceControl.getBoolean("everlogin");
	}
	
	/**
	 * Resets to INIT, sets result code 1 and sends "finishAll" on the FINISH action. It then opens
	 * the result screen with the scan bundle under "bundle" and closes itself.
	 */
	private void goPrivacyResultPage(Bundle bundle) {
		Log.d(TAG, "goPrivacyResultPage");
		mScanState = ScanState.INIT;
		
		setResult(1);
		Intent i = new Intent("android.intent.action.FINISH").putExtra("action", "finishAll");
		sendBroadcast(i);
		
		Intent intent = new Intent();
        intent.setClass(getApplicationContext(), PrivacyScanActivity.class);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
		finish();
	}

	/**
	 * A null active network counts as offline; otherwise the network must be both available and
	 * connected.
	 */
	private boolean checkNetworkStatus() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo nif = connectivity.getActiveNetworkInfo();	
		return (nif != null && nif.isAvailable() && nif.isConnected());
	}
}
