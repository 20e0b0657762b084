/*
 * Tests the store web page activity together with the install-referrer receiver. The receiver
 * stores campaign parameters in the ReferralParamsFile preferences, and the activity reads them to
 * build the page URL it loads. The other tests drive the page's clients by hand. A tapped link
 * goes to the WebViewClient, which answers by loading a javascript prompt. The prompt's answer
 * goes to the WebChromeClient, after which the activity starts an app, views the link or
 * broadcasts a shortcut. A load error shows a dialog whose OK finishes the activity.
 */
package com.pelsavio.socialprivacyscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pelsavio.socialprivacyscanner.Idle;
import com.pelsavio.socialprivacyscanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The store page, fed by the install referrer (AnalyticsReceiver). */
@RunWith(RobolectricTestRunner.class)
public class AppStoreWebViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private AppStoreWebView store;
	private WebView page;

	@Before
	public void noReferrer() {
		// Clears the stored referral values before each test, so a campaign left by one test
		// cannot change the VID in the next. commit() writes synchronously, so the preferences are
		// already empty when an activity is built.
		app.getSharedPreferences("ReferralParamsFile", 0).edit().clear().commit();
	}

	private void open() {
		// The WebView is looked up only after setup(), by which time the activity has loaded its
		// first URL.
		store = Robolectric.buildActivity(AppStoreWebView.class).setup().get();
		page = (WebView) store.findViewById(R.id.store_webviw);
	}

	/** A link tapped on the page, then the page's prompt() answer to the script that asks it. */
	private void tap(String url, String prompt, String answer) {
		// The client must claim the link by returning true, and instead load a script that calls
		// prompt with the expected first argument.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url));
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:prompt('" + prompt + "'"));
		// The receiver does nothing; the test only needs a result object to hand to onJsPrompt.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult r) {
			}
		});
		// The prompt handler must also return true. Idling then runs the work the activity posts
		// in reply to the answer.
		assertTrue(shadowOf(page).getWebChromeClient().onJsPrompt(page, url, prompt, answer, result));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theReferrersCampaignIsTheStorePagesVid() {
		// The referrer holds utm pairs joined by &, and the receiver stores each value under its
		// key. So utm_medium reads back as cpc, and the campaign spring becomes the page's VID.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.putExtra("referrer", "utm_source=google&utm_medium=cpc&utm_campaign=spring"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cpc", app.getSharedPreferences("ReferralParamsFile", 0).getString("utm_medium", null));
		open();
		assertEquals("http://127.0.0.1/appstore?Target=FBPSA&PID=FP10&FunID=MoreApps&VID=spring&Locale=EN-US",
				shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void withoutACampaignTheVidIsTheDefault() {
		// With only utm_source stored, there is no campaign, and VID falls back to FBTest-VID.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=google"));
		shadowOf(Looper.getMainLooper()).idle();
		open();
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("&VID=FBTest-VID&"));
	}

	@Test
	public void anApkLinkOpensTheInstalledApp() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.installed";
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.installPackage(info);
		ComponentName launcher = new ComponentName("com.example.installed", "com.example.installed.Main");
		pm.addActivityIfNotPresent(launcher);
		// The installed package gets an activity with a MAIN and LAUNCHER filter, so a launch
		// intent for the package resolves to that component.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(launcher, filter);
		open();
		// The answer names a package that is installed, so the activity starts the package's
		// launcher activity instead of following the apk link.
		tap("http://127.0.0.1/apps/installed.apk", "HTMLOUT.nativeapp", "[\"com.example.installed\"]");
		assertEquals(launcher, shadowOf(store).getNextStartedActivity().getComponent());
	}

	@Test
	public void anApkLinkOfAnAppNotInstalledIsViewed() {
		open();
		// Here the named package is not installed, so the activity views the apk link itself with
		// ACTION_VIEW.
		tap("http://127.0.0.1/apps/other.apk", "HTMLOUT.nativeapp", "[\"com.example.other\"]");
		Intent view = shadowOf(store).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/apps/other.apk", view.getDataString());
	}

	@Test
	public void aWebclipLinkPutsAShortcutForTheLink() throws Exception {
		open();
		tap("webclip://http://127.0.0.1/clip/page.html", "HTMLOUT.webclip", "[\"My clip\",\"../img/clip.png\"]");
		Idle.until(() -> !shadowOf(app).getBroadcastIntents().isEmpty()
				&& lastBroadcast().getAction().equals("com.android.launcher.action.INSTALL_SHORTCUT"));
		Intent shortcut = lastBroadcast();
		assertEquals("My clip", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("http://127.0.0.1/clip/page.html", opens.getDataString());
		assertTrue(ShadowLog.getLogsForTag("AppStoreWebView").stream()
				.anyMatch(log -> log.msg.contains("http://127.0.0.1/officescan/img/clip.png")));

		// The broadcast count is taken first, so the second wait ends only on a new broadcast. A
		// null icon still yields a shortcut carrying the name.
		int sent = shadowOf(app).getBroadcastIntents().size();
		tap("webclip://http://127.0.0.1/clip/page.html", "HTMLOUT.webclip", "[\"No icon\",null]");
		Idle.until(() -> shadowOf(app).getBroadcastIntents().size() > sent);
		assertEquals("No icon", lastBroadcast().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
	}

	private Intent lastBroadcast() {
		// Returns the most recent broadcast the application sent; callers first make sure the list
		// is not empty.
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void aLoadErrorShowsTheDialogWhoseOkCloses() {
		open();
		// An error reported for the loaded page shows the no-network dialog. Its OK, once the
		// looper idles, finishes the activity.
		shadowOf(page).getWebViewClient().onReceivedError(page, -2, "host lookup failed", shadowOf(page).getLastLoadedUrl());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(store.getString(R.string.no_network_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(store.isFinishing());
	}
}
