/*
 * Drives the welcome activity and the license activity under Robolectric, clicking their views and
 * dialogs and checking which intents they start, which dialogs show and when the screens finish.
 * Each test builds a fresh activity with setup(). The static EULA flag is reset before each test,
 * and that flag decides whether a screen starts with the EULA unanswered. Work a screen posts to
 * the main looper runs only when idle() drains the queue, so several checks come after an idle()
 * call.
 */
package com.pelsavio.socialprivacyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.pelsavio.socialprivacyscanner.ui.PrivacyLicenseAgreementActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The welcome screen's tutorial, dialogs and sign-in entry, and the license screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs before every test. The flag is static, so a value left by one test would otherwise
	 * carry into the next, which expects the EULA not yet agreed.
	 */
	@Before
	public void eulaNotYetAgreed() {
		WelcomeActivity.bAgreeEula = false;
	}

	/**
	 * Runs every message queued on the main looper, so work the screen posted takes effect before
	 * the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The try-now button of the tutorial's last page. */
	private static Button tryNow(WelcomeActivity welcome) {
		ViewPager pager = (ViewPager) welcome.findViewById(R.id.viewpager);
		// Index 3 is the fourth tutorial page, and the fourth indicator radio button being checked
		// confirms the pager reached it.
		pager.setCurrentItem(3);
		idle();
		assertTrue(((RadioButton) welcome.findViewById(R.id.instruction4)).isChecked());
		// The pager keeps several pages as children, and every child is assumed to hold a
		// try_now_button view. The loop takes the first one that has a typeface set and a click
		// listener. If no child has both, the last page was not built and the helper fails.
		for (int i = 0; i < pager.getChildCount(); i++) {
			Button button = (Button) pager.getChildAt(i).findViewById(R.id.try_now_button);
			if (button.getTypeface() != null && button.hasOnClickListeners()) {
				return button;
			}
		}
		throw new AssertionError("page 4 not built");
	}

	@Test
	public void tutorialEulaPromiseAndSignIn() {
		// setup() runs create, start and resume. After it, the first indicator is checked and the
		// EULA dialog is already showing.
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertTrue(((RadioButton) welcome.findViewById(R.id.instruction1)).isChecked());
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals(welcome.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());

		Button tryNow = tryNow(welcome);
		assertEquals(View.VISIBLE, tryNow.getVisibility());
		tryNow.performClick();
		// Read right after the click, so this is the intent the try-now button started.
		Intent market = shadowOf(welcome).getNextStartedActivity();
		assertEquals(welcome.getString(R.string.tmms_market_url), market.getDataString());
		assertEquals("com.android.vending", market.getPackage());

		welcome.findViewById(R.id.promise_txt).performClick();
		assertEquals(welcome.getString(R.string.promise_dialog_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		welcome.btnSignInFB_onClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent main = shadowOf(welcome).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// Delivering result code 1 for the MainActivity request is what makes the welcome screen
		// finish.
		shadowOf(welcome).receiveResult(main, 1, null);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aListedAppInstalledHidesTryNow() {
		// The package is installed before the activity is built, so the screen sees it while
		// laying out the last page. The button is then GONE instead of VISIBLE.
		PackageInfo listed = new PackageInfo();
		listed.packageName = "com.pelsavio.mobilesecurity.lite";
		shadowOf(app.getPackageManager()).installPackage(listed);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(View.GONE, tryNow(welcome).getVisibility());
	}

	@Test
	public void decliningTheEulaGoesHomeAndItReturns() {
		// The controller is kept so the same activity can be paused and resumed later.
		org.robolectric.android.controller.ActivityController<WelcomeActivity> controller =
				Robolectric.buildActivity(WelcomeActivity.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// Declining starts the home intent and dismisses the dialog once the looper idles.
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Intent home = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertFalse(eula.isShowing());
		// The dialog is dismissed while declined, and a pause and resume shows the same dialog
		// object again.
		controller.pause().resume();
		assertTrue(eula.isShowing());
	}

	@Test
	public void licenseNeedsBothBoxesThenRegistersAndSignsIn() {
		PrivacyLicenseAgreementActivity license =
				Robolectric.buildActivity(PrivacyLicenseAgreementActivity.class).setup().get();
		Button agree = (Button) license.findViewById(R.id.agree_button);
		CheckBox one = (CheckBox) license.findViewById(R.id.agree_chk_1);
		CheckBox two = (CheckBox) license.findViewById(R.id.agree_chk_2);
		// The agree button is enabled only while both boxes are checked, and unchecking either one
		// disables it again.
		assertFalse(agree.isEnabled());
		one.setChecked(true);
		assertFalse(agree.isEnabled());
		two.setChecked(true);
		assertTrue(agree.isEnabled());
		one.setChecked(false);
		assertFalse(agree.isEnabled());
		one.setChecked(true);

		// Agreeing starts MainActivity and writes the checked message under the activity's own log
		// tag.
		agree.performClick();
		assertEquals(MainActivity.class.getName(),
				shadowOf(license).getNextStartedActivity().getComponent().getClassName());
		assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("PrivacyLicenseAgreementActivity").stream()
				.anyMatch(log -> log.msg.equals("GCM is not support!!")));

		// A FINISH broadcast with the extra action set to finishAll reaches the screen only after
		// idle(). The screen then finishes with result code 1.
		app.sendBroadcast(new Intent("android.intent.action.FINISH").putExtra("action", "finishAll"));
		idle();
		assertTrue(license.isFinishing());
		assertEquals(1, shadowOf(license).getResultCode());
	}

	@Test
	public void belowApi16WithoutAGoogleAccountTheLicenseAsksBeforeSignIn() {
		PrivacyLicenseAgreementActivity license =
				Robolectric.buildActivity(PrivacyLicenseAgreementActivity.class).setup().get();
		((CheckBox) license.findViewById(R.id.agree_chk_1)).setChecked(true);
		((CheckBox) license.findViewById(R.id.agree_chk_2)).setChecked(true);
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is lowered through reflection only around the click. The finally block restores
		// it, so later tests see the real level even if an assertion inside fails.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
		try {
			license.findViewById(R.id.agree_button).performClick();
			// At this level the click starts nothing at first and asks with a dialog. Its positive
			// button then starts both the account settings and MainActivity.
			assertNull(shadowOf(license).getNextStartedActivity());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		// Newest first: the account settings open over the sign-in.
		assertEquals("android.settings.ADD_ACCOUNT_SETTINGS", shadowOf(license).getNextStartedActivity().getAction());
		assertEquals(MainActivity.class.getName(), shadowOf(license).getNextStartedActivity().getComponent().getClassName());
	}
}
