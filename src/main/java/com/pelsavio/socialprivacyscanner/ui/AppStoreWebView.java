package com.pelsavio.socialprivacyscanner.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.flurry.FlurryTrackerActivity;
import com.pelsavio.socialprivacyscanner.util.LangMapping;

public class AppStoreWebView extends FlurryTrackerActivity {

	/**
	 * Receives the page's answers to the prompts. The link is stored first by
	 * shouldOverrideUrlLoading and read later, when the answer arrives; it is never cleared, so it
	 * holds the last intercepted link.
	 */
	private class MyJavaScriptInterface {
		private String link = null;

		public void setLink(String url) {
			link = url;
		}

		/**
		 * Builds a launcher shortcut named title that opens the stored link, using the page's icon
		 * when one can be downloaded.
		 */
		public void webclip(final String title, String imgURL) {
			Log.d(TAG, "webclip's name: " + title + " icon's url: " + imgURL);
			if (link == null) {
				Log.e(TAG, "webclip link is null!");
				return;
			}
			// A relative icon path such as "../img/a.png" becomes domain +
			// "/officescan/img/a.png". Only the two dots are dropped; the slash is kept. A page
			// that gives no icon leaves imgURL null, and the shortcut goes without one.
			if (imgURL != null && imgURL.startsWith("..")) {
				imgURL = domain + "/officescan" + imgURL.substring(2);
			}
			// The icon is fetched off the main thread; without it the launcher uses its default.
			final String target = link;
			new AsyncTask<String, Void, Bitmap>() {
				@Override
				protected Bitmap doInBackground(String... urls) {
					try {
						// Every failure here falls to the catch below and yields null: a null or
						// malformed URL, a network error, or data that decodeStream cannot decode.
						InputStream in = new URL(urls[0]).openStream();
						try {
							return BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (Exception e) {
						Log.e(TAG, "webclip icon " + urls[0] + " not loaded: " + e);
						return null;
					}
				}

				@Override
				protected void onPostExecute(Bitmap icon) {
					Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
					shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_VIEW, Uri.parse(target)));
					if (icon != null) {
						shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
					}
					sendBroadcast(shortcut);
				}
			}.execute(imgURL);
		}

		public void nativeapp(String packageName) {
			Log.d(TAG, "native app's package name: " + packageName);
			if (link == null) {
				Log.e(TAG, "native app link is null!");
				return;
			}
			// The installed app opens; otherwise the link goes to the system's viewer.
			Intent intent = packageName == null ? null : getPackageManager().getLaunchIntentForPackage(packageName);
			if (intent == null) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			}
			// With no activity to handle the intent, the tap only logs and nothing opens.
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no activity for " + intent);
			}
		}
	}

	/**
	 * Drives the progress dialog from load progress and answers the prompt() calls made by the
	 * injected javascript: URLs.
	 */
	private class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Called on every progress step; showProgressDlg builds a dialog only when none is
			// showing, so dialogs don't stack. At 100 the dialog is dismissed and mPDialog set to
			// null, so a later step shows a new one.
			showProgressDlg();
			if (newProgress == 100) {
				dismissProgressDlg();
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
		}

		/**
		 * The prompt message is a marker and the default value a JSON array of arguments. For a
		 * known marker, confirm() returns the page's prompt() call and true stops any prompt
		 * dialog; other messages get the default handling.
		 */
		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			if ("HTMLOUT.nativeapp".equals(message)) {
				try {
					// A missing packagename attribute gives getAttribute null, so the array is
					// [null] and argAt passes null, which makes nativeapp go straight to the link.
					JSONArray args = new JSONArray(defaultValue);
					callback.nativeapp(argAt(args, 0));
				} catch (JSONException e) {
					Log.e(TAG, "native app arguments are malformed");
				}
				// Confirmed even when parsing failed, so the page's prompt() call still returns.
				result.confirm();
				return true;
			}
			if ("HTMLOUT.webclip".equals(message)) {
				try {
					JSONArray args = new JSONArray(defaultValue);
					callback.webclip(argAt(args, 0), argAt(args, 1));
				} catch (JSONException e) {
					Log.e(TAG, "webclip arguments are malformed");
				}
				result.confirm();
				return true;
			}
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public void onRequestFocus(WebView view) {
			super.onRequestFocus(view);
		}
	}

	private String TAG = AppStoreWebView.class.getSimpleName();

	/**
	 * Returns null for a JSON null and for an index past the end, since isNull is true in both
	 * cases; for a one-element array, index 1 gives null.
	 */
	private static String argAt(JSONArray args, int index) throws JSONException {
		return args.isNull(index) ? null : args.getString(index);
	}

	/**
	 * Time allowed before the load counts as failed: 60 * 1000 ms = 60 s.
	 */
	private final int TIME_FOR_OUT = 60 * 1000;
	CountDownTimer mTimer = null;


	/**
	 * Shared by the WebViewClient, which sets the link, and the chrome client, which calls webclip
	 * or nativeapp with the page's answer.
	 */
	MyJavaScriptInterface callback = new MyJavaScriptInterface();

	private String domain = null;

	/**
	 * Null once a dialog has been dismissed; showProgressDlg also replaces it when the dialog is
	 * no longer showing.
	 */
	ProgressDialog mPDialog = null;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.appstorewebview);
		setTitle(getString(R.string.cross_sell_title));

		// enable ActionBar app icon to act as up navigation
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);

		final WebView browser = (WebView) findViewById(R.id.store_webviw);
		browser.setWebChromeClient(new MyWebChromeClient());
		browser.getSettings().setJavaScriptEnabled(true);

		WebSettings webSettings = browser.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(false);

		browser.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean rc = true;
				Log.d(TAG, "The url in app store is " + url);

				if (url.startsWith("market://")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "no activity for viewing market intent");
					}
				} else if (url.endsWith(".apk")) {
					// setLink must come before the javascript: load, because the prompt answer
					// reads the link.
					callback.setLink(url);
					// Ask the page for the native app's package name
					browser.loadUrl("javascript:prompt('HTMLOUT.nativeapp', JSON.stringify([document.getElementById('nativeapp').getAttribute('packagename')]));");
				} else if (url.startsWith("webclip://")) {
					callback.setLink(url.substring("webclip://".length()));
					// Ask the page for the webclip's name and icon
					browser.loadUrl("javascript:prompt('HTMLOUT.webclip', JSON.stringify([document.getElementById('webclip').getAttribute('name'), document.getElementById('webclip').getAttribute('icon')]));");
				} else {
					rc = super.shouldOverrideUrlLoading(view, url);
				}

				return rc;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				dismissProgressDlg();
				cancelTimer();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				onNetworkError();
			}
		});

		// The timer starts before loading, so a page that never finishes still ends in the error
		// dialog after 60 s.
		startTimer();
		showProgressDlg();
		String url = createAppStoreURL();
		Uri storeUri = Uri.parse(url);
		domain = storeUri.getScheme() + "://" + storeUri.getAuthority();
		browser.loadUrl(url);

	}

	

	@Override
	protected void onResume() {
		super.onResume();

		// Logged on every resume, not just the first.
		FlurryAgent.logEvent("PAGE_APP_STORE_WEBVIEW_ACTIVTIY");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	

	/**
	 * Appends the query parameters straight after the cross_sell_url string, with no "?" or "&" of
	 * its own, so the resource must already end with one. VID comes from the referral preferences
	 * and falls back to "FBTest-VID".
	 */
	public String createAppStoreURL() {
		String url = getApplicationContext().getString(R.string.cross_sell_url);
		String locale  = LangMapping.getMapLang(getApplicationContext().getResources().getConfiguration().locale.toString());
		Log.d(TAG, "locale = " + locale);
		
		url += "Target=" + getApplicationContext().getString(R.string.Target) + "&PID="
				+ getApplicationContext().getString(R.string.url_parameter_PID_value) + "&FunID="
				+ getApplicationContext().getString(R.string.FunID) + "&VID="
				+ getApplicationContext().getSharedPreferences("ReferralParamsFile", MODE_PRIVATE).getString("utm_campaign", "FBTest-VID")
				+ "&Locale=" + locale;
		Log.d(TAG, "url = " + url);
		return url;

	}

	/**
	 * Reached from onReceivedError and from the timer's onFinish. The dialog cannot be cancelled;
	 * OK is the only way out, and it closes the activity.
	 */
	private void onNetworkError() {
		dismissProgressDlg();
		cancelTimer();
		new AlertDialog.Builder(this)
				.setTitle(R.string.no_network_title)
				.setMessage(R.string.no_network_content)
				.setCancelable(false)
				.setPositiveButton(R.string.message_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	private void startTimer() {

		// Ticks every second and does nothing on each tick; only the finish matters.
		mTimer = new CountDownTimer(TIME_FOR_OUT, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				onNetworkError();
			}

		}.start();
	}

	/**
	 * Called from onPageFinished, onNetworkError and onDestroy, so it may run more than once. Any
	 * exception from cancel, a null timer included, is swallowed.
	 */
	private void cancelTimer() {
		try {
			mTimer.cancel();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the timer so it cannot raise the error dialog after the activity is gone.
		cancelTimer();
	}

	private void showProgressDlg() {
		if (mPDialog == null || !mPDialog.isShowing()) {
			mPDialog = new ProgressDialog(this);
			mPDialog.setMessage(getResources().getString(R.string.wait));
			mPDialog.setIndeterminate(true);
			// Backing out of the dialog closes the whole screen, not just the dialog.
			mPDialog.setCancelable(true);
			mPDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							AppStoreWebView.this.finish();
						}
					});
			try {
				mPDialog.show();
			} catch (Exception e) {
			}
		}
	}

	private void dismissProgressDlg() {
		if (mPDialog != null && mPDialog.isShowing()) {
			try {
				mPDialog.dismiss();
				mPDialog = null;
			} catch (Exception e) {
			}
		}
	}

}
