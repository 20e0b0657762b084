/*
 * Drives the scan result activity under Robolectric. The tests fire the callbacks of its WebView
 * client and its JavaScript interface named external by hand. They then check the risk list, the
 * count label, the stored result row and the intents started. open() feeds a saved scan with two
 * risky rows. fix() taps a row, picks an option and finishes the setting page's load, after which
 * the activity loads a FixPrivacy script and waits for answer() to deliver the reply. Timed list
 * updates happen only when the main looper's clock is moved on with idleFor.
 */
package com.pelsavio.socialprivacyscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.pelsavio.socialprivacyscanner.Idle;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.SignInTest;
import com.pelsavio.socialprivacyscanner.WebViewControl;
import com.pelsavio.socialprivacyscanner.WelcomeActivity;
import com.pelsavio.socialprivacyscanner.data.FBScanItemData;
import com.pelsavio.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.socialprivacyscanner.provider.PrivateResultMetaData;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;
import com.pelsavio.socialprivacyscanner.widget.PrivacyScanRiskListView;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The result screen: fixing a setting, rescan, the menu and sign-out. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyScanActivityTest {
	private PrivacyScanActivity screen;
	private ListView list;
	/**
	 * The WebView the activity gets from WebViewControl. Tests read its last loaded URL and call
	 * its clients directly.
	 */
	private WebView scan;

	/** Opens the result screen on SignInTest.SCAN, whose two risky rows are items 20 and 34. */
	private void open() throws Exception {
		Bundle bundle = new Bundle();
		bundle.putString("scan", SignInTest.SCAN);
		// The scan JSON goes under key scan inside a Bundle, which is put in the intent under the
		// extra named bundle.
		Intent intent = new Intent().putExtra("bundle", bundle);
		screen = Robolectric.buildActivity(PrivacyScanActivity.class, intent).setup().get();
		list = (ListView) screen.findViewById(R.id.listview_private_scan_result);
		scan = WebViewControl.getWebViewService(screen);
		// The rows are filled after setup, so the helper waits until the wrapped adapter holds
		// both risky rows.
		Idle.until(() -> rows().getCount() == 2);
	}

	private android.widget.ListAdapter rows() {
		// The list carries header views, so the row data lives in the adapter wrapped by
		// HeaderViewListAdapter.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private String count() {
		return ((TextView) screen.findViewById(R.id.tv_privacy_scan_number)).getText().toString();
	}

	/** Taps risk row n, picks value in the option dialog, OK, and lets the setting page load. */
	private void fix(int row, int value) {
		// performItemClick takes a list position that counts header views. Adding the header count
		// turns row index 0 into position 1 when there is one header.
		shadowOf(list).performItemClick(row + list.getHeaderViewsCount());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView options = (ListView) dialog.findViewById(R.id.listView1);
		// value is a child index in the option list, and that option's selector view is clicked to
		// choose it.
		options.getChildAt(value).findViewById(R.id.cb_selector).performClick();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The positive button loads a setting page. Finishing that load by hand makes the activity
		// load the FixPrivacy script that callers check.
		String page = shadowOf(scan).getLastLoadedUrl();
		shadowOf(scan).getWebViewClient().onPageFinished(scan, page);
	}

	private void answer(String json) {
		((JScriptNotifyHandler) shadowOf(scan).getJavascriptInterface("external")).notifyConfigResult(json);
	}

	/**
	 * Parses the content column of the provider's first row, and fails the test if there is no
	 * row.
	 */
	private JSONObject stored() throws Exception {
		Cursor c = screen.getContentResolver().query(PrivateResultMetaData.CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		JSONObject json = new JSONObject(c.getString(c.getColumnIndex("content")));
		c.close();
		return json;
	}

	/**
	 * Walks FBPSE.privacy.Items for the item with this ID and returns its Current value, or null
	 * if no item matches.
	 */
	private static String currentOf(JSONObject stored, String id) throws Exception {
		org.json.JSONArray items = stored.getJSONObject("FBPSE").getJSONObject("privacy").getJSONArray("Items");
		for (int i = 0; i < items.length(); i++) {
			if (id.equals(items.getJSONObject(i).getString("ID"))) {
				return items.getJSONObject(i).getString("Current");
			}
		}
		return null;
	}

	@Test
	public void fixingASettingFlipsAndRemovesItsRow() throws Exception {
		open();
		fix(0, 1);
		// Row 0 is item 20 and option 1 becomes its value, which gives FixPrivacy('20','1').
		assertEquals("javascript:FixPrivacy('20','1')", shadowOf(scan).getLastLoadedUrl());
		answer("{\"result\":\"success\"}");
		// One second after a success, the row shows the fix message. The row is read from child 1,
		// past the header view.
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		assertEquals(screen.getString(R.string.fix_concern_message),
				((TextView) list.getChildAt(1).findViewById(R.id.tv_detail_subitem_desc)).getText().toString());

		// After three more seconds the fixed row is gone. Item 34 is the only row left, the count
		// and its label have changed, and the stored result holds item 20's new value and the
		// lowered total.
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(1, rows().getCount());
		assertEquals("34", ((FBScanItemData) rows().getItem(0)).getItemId());
		assertEquals("1", count());
		assertEquals(screen.getString(R.string.privacy_status_label_odd),
				((TextView) screen.findViewById(R.id.tv_right_label1)).getText().toString());
		JSONObject stored = stored();
		assertEquals("1", currentOf(stored, "20"));
		assertEquals(1, stored.getInt("total"));
	}

	@Test
	public void withoutTheHeaderATapFixesTheRowTapped() throws Exception {
		open();
		((PrivacyScanRiskListView) list).setHeaderViewVisibility(false);
		fix(0, 1);
		assertEquals("javascript:FixPrivacy('20','1')", shadowOf(scan).getLastLoadedUrl());
	}

	@Test
	public void collapsingTheHeaderEndsAtItsLastStep() throws Exception {
		open();
		((PrivacyScanRiskListView) list).completeRefreshing();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// Runs queued tasks one at a time, capped at 1000. A collapse that keeps reposting work
		// fails the idle check instead of hanging the test.
		for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		assertTrue(looper.isIdle());
	}

	@Test
	public void aValueStillInTheRiskSetKeepsTheRow() throws Exception {
		open();
		// Option 1 for item 34 is still a risky value for that item. Only the row's Current
		// changes, and the count stays 2.
		fix(1, 1);
		assertEquals("javascript:FixPrivacy('34','1')", shadowOf(scan).getLastLoadedUrl());
		answer("{\"result\":\"success\"}");
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(2, rows().getCount());
		assertEquals("1", ((FBScanItemData) rows().getItem(1)).getCurrent());
		assertEquals("2", count());
	}

	@Test
	public void aFailedFixToastsAndKeepsTheRow() throws Exception {
		open();
		// A failure reply shows the update_result toast and leaves the rows, the count and item
		// 20's stored Current of 0 unchanged.
		fix(0, 2);
		answer("{\"result\":\"failure\"}");
		shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
		assertEquals(screen.getString(R.string.update_result), ShadowToast.getTextOfLatestToast());
		assertEquals(2, rows().getCount());
		assertEquals("2", count());
		assertEquals("0", currentOf(stored(), "20"));
		// Tapping a row after the failure opens a new dialog, so a failed fix does not block
		// further fixes.
		Dialog before = ShadowDialog.getLatestDialog();
		shadowOf(list).performItemClick(1);
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void rescanReplacesTheResult() throws Exception {
		open();
		// Rescan loads the scan page. Its start shows the progress dialog, and its finish runs
		// ScanPrivacy().
		screen.findViewById(R.id.btn_rescan).performClick();
		String page = shadowOf(scan).getLastLoadedUrl();
		shadowOf(scan).getWebViewClient().onPageStarted(scan, page, null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(scan).getWebViewClient().onPageFinished(scan, page);
		assertEquals("javascript:ScanPrivacy()", shadowOf(scan).getLastLoadedUrl());

		((JScriptNotifyHandler) shadowOf(scan).getJavascriptInterface("external"))
				.notifyScanResult(SignInTest.SCAN.replace("\"Current\":\"0\"", "\"Current\":\"2\""));
		// The reply turns every Current of 0 into 2, which leaves no risky rows. So the count
		// shows 0 in the green colour, the dialog closes and the stored total is 0.
		Idle.until(() -> rows().getCount() == 0);
		assertEquals("0", count());
		assertEquals(screen.getResources().getColor(R.color.fpsa_green),
				((TextView) screen.findViewById(R.id.tv_privacy_scan_number)).getCurrentTextColor());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, stored().getInt("total"));
	}

	@Test
	public void aNewPatternRescansOnResume() throws Exception {
		open();
		// The test sets NeedRefresh and reports this activity as the top task, then resets the
		// WebView to about:blank so a new load is visible.
		screen.getSharedPreferences("fpsa.pref", 0).edit().putBoolean("NeedRefresh", true).commit();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(screen, PrivacyScanActivity.class);
		shadowOf((ActivityManager) screen.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
		scan.loadUrl("about:blank");

		// The second activity is built with the same intent, and its setup loads the settings page
		// into the same WebView the test holds and clears NeedRefresh.
		Robolectric.buildActivity(PrivacyScanActivity.class, screen.getIntent()).setup();
		assertTrue(shadowOf(scan).getLastLoadedUrl().startsWith("https://www.facebook.com/settings"));
		assertFalse(screen.getSharedPreferences("fpsa.pref", 0).getBoolean("NeedRefresh", true));
	}

	@Test
	public void menuOpensRateAboutAndMoreApps() throws Exception {
		open();
		// The second ActionMenuItem argument is the item id: 1 opens the market page, 5 the about
		// screen and 4 the store page.
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(screen, 0, 1, 0, 0, "Rate"));
		assertEquals(screen.getString(R.string.fpsa_market_url), shadowOf(screen).getNextStartedActivity().getDataString());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(screen, 0, 5, 0, 0, "About"));
		assertEquals(AboutActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(screen, 0, 4, 0, 0, "More apps"));
		assertEquals(AppStoreWebView.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signOutDeletesTheResultAndOpensWelcome() throws Exception {
		// Set before open(), because the account dialog shows this stored value.
		SharedPreferenceControl.putString("logingAcc", "me@example.com");
		open();
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new ActionMenuItem(screen, 0, 3, 0, 0, "Account"));
		AlertDialog account = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("me@example.com", ((TextView) account.findViewById(R.id.tv_account)).getText().toString());
		// Confirming loads the mobile site. Only when that page finishes does the activity start
		// the welcome screen, finish, clear loggedIn and delete the stored result.
		account.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		String page = shadowOf(scan).getLastLoadedUrl();
		assertEquals("https://m.facebook.com/", page);
		shadowOf(scan).getWebViewClient().onPageFinished(scan, page);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
		assertFalse(SharedPreferenceControl.getBoolean("loggedIn"));
		Cursor c = screen.getContentResolver().query(PrivateResultMetaData.CONTENT_URI, null, null, null, null);
		assertEquals(0, c.getCount());
		c.close();
	}
}
