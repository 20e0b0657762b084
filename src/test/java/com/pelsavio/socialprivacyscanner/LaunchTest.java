/*
 * Robolectric tests of start-up. Most tests build SplashActivity, idle until it starts another
 * activity and check which one, given the loggedIn flag and any row stored in the content
 * provider. One test checks the pattern file and the PatternInstalled flag left by application
 * start. Another sets an unsupported model and checks that only a non-cancelable dialog appears
 * and that its button finishes the splash. launch is reused by other test classes.
 */
package com.pelsavio.socialprivacyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.socialprivacyscanner.provider.PrivateResultMetaData;
import com.pelsavio.socialprivacyscanner.ui.PrivacyScanActivity;
import com.pelsavio.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.socialprivacyscanner.util.SharedPreferenceControl;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/** Start-up (FpsaApplication) and launch (SplashActivity). */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * One item whose Current 0 is in its Risk list, so it counts as risky and matches the stored
	 * total of 1.
	 */
	static final String SCAN = "{\"privacy\":{\"ID\":\"1\",\"Items\":[{\"ID\":\"20\",\"Risk\":[0],"
			+ "\"Title\":\"Future posts\",\"Desc\":\"\",\"PossibleValue\":{\"0\":\"Public\",\"1\":\"Friends\","
			+ "\"2\":\"Only me\"},\"Current\":\"0\"}]}}";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the launcher activity and returns the activity it goes on to. */
	static Intent launch() throws Exception {
		// setup runs create, start and resume, so anything SplashActivity starts in those
		// callbacks, or later from its background work, is captured on its shadow.
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// peek leaves the intent queued so the next line can take it; Idle.until throws after ten
		// seconds if nothing starts.
		Idle.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void startUpInstallsTheBundledPattern() throws Exception {
		File pattern = new File(UpdateManager.getFPSAJavaScriptPath());
		assertTrue(pattern.getPath(), pattern.isFile());
		// The content is checked too, so a file that exists but lacks ScanPrivacy still fails.
		assertTrue(new String(Files.readAllBytes(pattern.toPath()), "UTF-8").contains("function ScanPrivacy"));
		assertTrue(app.getSharedPreferences("fpsa.pref", 0).getBoolean("PatternInstalled", false));
	}

	@Test
	public void notSignedInOpensWelcome() throws Exception {
		assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
		// Launch also stores a BuildNumber int in fpsa.pref, the same file SharedPreferenceControl
		// uses.
		assertEquals(1091, app.getSharedPreferences("fpsa.pref", 0).getInt("BuildNumber", 0));
	}

	@Test
	public void signedInWithStoredResultOpensIt() throws Exception {
		SharedPreferenceControl.putBoolean("loggedIn", true);
		ContentValues values = new ContentValues();
		// The row wraps the scan under FBPSE together with the account and the total, the shape
		// SignInTest reads back after a real scan.
		values.put("content", "{\"FBPSE\":" + SCAN + ",\"fb_account\":\"a@b.c\",\"total\":1}");
		app.getContentResolver().insert(PrivateResultMetaData.CONTENT_URI, values);

		Intent next = launch();
		assertEquals(PrivacyScanActivity.class.getName(), next.getComponent().getClassName());
		// Both sides go through JSONObject, so spacing in the literal does not affect the
		// comparison.
		assertEquals(new JSONObject(SCAN).toString(), next.getBundleExtra("bundle").getString("scan"));
	}

	@Test
	public void signedInWithoutStoredResultOpensWelcome() throws Exception {
		SharedPreferenceControl.putBoolean("loggedIn", true);
		assertEquals(WelcomeActivity.class.getName(), launch().getComponent().getClassName());
	}

	@Test
	public void unsupportedModelGetsOnlyTheBlockingDialog() throws Exception {
		// Set before the activity is built, so its start-up check sees this model.
		ShadowBuild.setModel("unsupported model 2");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals(app.getString(R.string.unsupport_dialog_title), shadowOf(dialog).getTitle().toString());
		// The dialog is not cancelable, so its button is the only way out.
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		// Null shows that nothing was started, not even the welcome screen.
		assertNull(shadowOf(splash).getNextStartedActivity());
	}
}
