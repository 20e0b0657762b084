/*
 * Robolectric tests of sign-in and the scan. Each test builds MainActivity and takes its two web
 * views. The login view is driven by calling its WebViewClient callbacks directly and its fpsa_js
 * bridge by reflection; the scan view is driven through its client and its external JavaScript
 * interface. The tests check the URLs loaded into each view, the progress screen, the result list
 * and count, the row stored in the content provider and the error dialog.
 */
package com.pelsavio.socialprivacyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.provider.PrivateResultMetaData;
import com.pelsavio.socialprivacyscanner.ui.PrivacyScanActivity;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Facebook sign-in in MainActivity, then the privacy scan in the shared scan web view. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	/**
	 * Three items. The first has Current 0 in Risk [0,1] and the third has Current 0 in Risk [0],
	 * while the second's Current 1 is not in Risk [0]. So two items are risky, which matches the 2
	 * shown on screen and the stored total.
	 */
	public static final String SCAN = "{\"privacy\":{\"ID\":\"1\",\"Items\":["
			+ "{\"ID\":\"34\",\"Risk\":[0,1],\"Title\":\"Timeline posts\",\"Desc\":\"\","
			+ "\"PossibleValue\":{\"0\":\"Everyone\",\"1\":\"Friends of friends\",\"2\":\"Friends\"},\"Current\":\"0\"},"
			+ "{\"ID\":\"24\",\"Risk\":[0],\"Title\":\"Search engines\",\"Desc\":\"\","
			+ "\"PossibleValue\":{\"0\":\"Yes\",\"1\":\"No\"},\"Current\":\"1\"},"
			+ "{\"ID\":\"20\",\"Risk\":[0],\"Title\":\"Future posts\",\"Desc\":\"\","
			+ "\"PossibleValue\":{\"0\":\"Public\",\"1\":\"Friends\",\"2\":\"Only me\"},\"Current\":\"0\"}]}}";

	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private WebView login;
	private WebView scan;

	@Before
	public void openSignIn() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		login = main.browser;
		// browser shows the sign-in page; mWebView is where the settings page loads and
		// ScanPrivacy() is called.
		scan = main.mWebView;
	}

	/** What the pattern would call on the login page's fpsa_js object. */
	private void callLoginPage(String method, Object... args) throws Exception {
		// The bridge is reached by method name, so every public method with that name is invoked
		// with the given arguments. The looper is then idled for any work the method posts.
		Object bridge = shadowOf(login).getJavascriptInterface("fpsa_js");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				// setAccessible lets the call through even when the bridge's class itself is not
				// public.
				m.setAccessible(true);
				m.invoke(bridge, args);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A page loading in the login web view, from start to finish. */
	private void loadLoginPage(String url) {
		// Start and then finish, in the order a real load reports them.
		shadowOf(login).getWebViewClient().onPageStarted(login, url, null);
		shadowOf(login).getWebViewClient().onPageFinished(login, url);
	}

	private LoginProgressActivity progressScreen() {
		// Takes the next started activity, so it must be called once for each progress screen.
		Intent progress = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginProgressActivity.class.getName(), progress.getComponent().getClassName());
		return Robolectric.buildActivity(LoginProgressActivity.class, progress).setup().get();
	}

	@Test
	public void signInScansAndShowsTheResult() throws Exception {
		assertEquals("https://www.facebook.com/", shadowOf(login).getLastLoadedUrl());
		// Starting to load the mobile home.php counts as signed in: the login view is hidden and
		// the progress screen starts.
		shadowOf(login).getWebViewClient().onPageStarted(login, "https://m.facebook.com/home.php", null);
		assertEquals(View.GONE, login.getVisibility());
		LoginProgressActivity progress = progressScreen();
		// Pausing and resuming must not show the login view again.
		controller.pause().resume();
		assertEquals(View.GONE, login.getVisibility());

		String settings = shadowOf(scan).getLastLoadedUrl();
		assertTrue(settings, settings.startsWith("https://www.facebook.com/settings"));
		// Finishing the requested settings page makes the scan state inject the library and then
		// call ScanPrivacy(), which is the last URL loaded.
		shadowOf(scan).getWebViewClient().onPageFinished(scan, settings);
		assertEquals("javascript:ScanPrivacy()", shadowOf(scan).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(main.getString(R.string.login_privacy_now),
				((TextView) progress.findViewById(R.id.status_title)).getText().toString());

		((JScriptNotifyHandler) shadowOf(scan).getJavascriptInterface("external")).notifyScanResult(SCAN);
		// Idling lets the result passed through the external interface finish the progress screen
		// and start PrivacyScanActivity.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(progress.isFinishing());
		Intent result = shadowOf(main).getNextStartedActivity();
		assertEquals(PrivacyScanActivity.class.getName(), result.getComponent().getClassName());

		final PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class, result).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.listview_private_scan_result);
		// The list is filled in the background, so the test waits. Its adapter is a
		// HeaderViewListAdapter because the list has a header or footer. The count is 2 of the 3
		// items.
		Idle.until(() -> ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount() == 2);
		assertEquals("2", ((TextView) screen.findViewById(R.id.tv_privacy_scan_number)).getText().toString());

		Cursor c = main.getContentResolver().query(PrivateResultMetaData.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		JSONObject stored = new JSONObject(c.getString(c.getColumnIndex("content")));
		c.close();
		// Both sides are normalised through JSONObject before they are compared.
		assertEquals(new JSONObject(SCAN).toString(), stored.getJSONObject("FBPSE").toString());
		assertEquals(2, stored.getInt("total"));
	}

	@Test
	public void patternCapturesTheAccountAndDetectsASignedInSession() throws Exception {
		// On this URL GetAccount is still called, but the account it reports is not kept; on
		// login.php below it is.
		loadLoginPage("http://m.facebook.com/?refsrc=https%3A%2F%2Fm.facebook.com%2F");
		assertEquals("javascript:GetAccount()", shadowOf(login).getLastLoadedUrl());
		callLoginPage("notifyLoginAccount", "me@example.com");
		assertEquals("", SharedPreferenceControl.getString("logingAcc", ""));

		loadLoginPage("https://m.facebook.com/login.php");
		assertEquals("javascript:GetAccount()", shadowOf(login).getLastLoadedUrl());
		callLoginPage("notifyLoginAccount", "me@example.com");
		assertEquals("me@example.com", SharedPreferenceControl.getString("logingAcc", ""));

		loadLoginPage("https://www.facebook.com/");
		// On the desktop home page the pattern checks the session instead. notifyLoggedIn then
		// hides the login view and starts the scan, as a home.php load does.
		assertEquals("javascript:CheckLoggedIn()", shadowOf(login).getLastLoadedUrl());
		callLoginPage("notifyLoggedIn");
		assertEquals(View.GONE, login.getVisibility());
		progressScreen();
		assertTrue(shadowOf(scan).getLastLoadedUrl().startsWith("https://www.facebook.com/settings"));
	}

	@Test
	public void scanPageErrorDismissesProgressAndShowsTheDialog() {
		shadowOf(login).getWebViewClient().onPageStarted(login, "https://m.facebook.com/home.php", null);
		LoginProgressActivity progress = progressScreen();
		// Reports -2, WebViewClient.ERROR_HOST_LOOKUP, with the scan view's last loaded URL as the
		// failing URL.
		shadowOf(scan).getWebViewClient().onReceivedError(scan, -2, "host lookup failed",
				shadowOf(scan).getLastLoadedUrl());
		shadowOf(Looper.getMainLooper()).idle();
		// The error reaches the scan state's error listeners, which finish the progress screen and
		// show the unsupported dialog.
		assertTrue(progress.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.unsupport_dialog_title), shadowOf(dialog).getTitle().toString());
	}
}
