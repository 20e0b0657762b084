/*
 * Robolectric tests of push registration and the pattern push. Agreeing to the EULA on the welcome
 * screen leads, when the Google Services Framework package is installed, to a started
 * GCMIntentService, which the test then runs itself. When nothing already listens on port 18091,
 * the test starts a server as a separate Java process and destroys it at the end. The pattern push
 * is checked against a pattern served through UpdateTest.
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
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.pelsavio.socialprivacyscanner.register.GCMCommonUtilities;
import com.pelsavio.socialprivacyscanner.register.GCMIntentService;
import com.pelsavio.socialprivacyscanner.update.UpdateTest;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Push registration after the EULA (GCM stand-in, then the TMPN stand-in on port 18091, which the
 * test starts unless one is listening there), and the pattern push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void eulaNotYetAgreed() {
		// bAgreeEula is static, so it is reset before each test; otherwise a value left by an
		// earlier test would carry over.
		WelcomeActivity.bAgreeEula = false;
	}

	@After
	public void removeAuServer() throws Exception {
		// Runs after every test, including those that never served a pattern.
		new UpdateTest().removeServer();
	}

	private void installGoogleServicesFramework() {
		// A package entry with this name is all that tells the with-framework tests apart from
		// withoutGoogleServicesFrameworkTheScreenGoesOn.
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		shadowOf(app.getPackageManager()).installPackage(gsf);
	}

	/** Launches the app to the welcome screen and agrees to the EULA. */
	private ActivityController<WelcomeActivity> agreeEula() throws Exception {
		ActivityController<WelcomeActivity> welcome =
				Robolectric.buildActivity(WelcomeActivity.class, LaunchTest.launch()).setup();
		// The dialog shown during setup is the EULA, and its positive button agrees to it.
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return welcome;
	}

	private static boolean tmpnListening() {
		// A successful connect is the whole check; try-with-resources closes the socket at once.
		try (Socket socket = new Socket("127.0.0.1", 18091)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Starts stubs/tmpn/TmpnServer.java unless one is listening; returns null when none was started. */
	private static Process startTmpnServer() throws Exception {
		if (tmpnListening()) {
			return null;
		}
		// Runs the source file directly with this JVM's java launcher and writes both output
		// streams to one log file under target.
		Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/tmpn/TmpnServer.java").redirectErrorStream(true)
				.redirectOutput(new File("target/tmpn-stand-in.log")).start();
		long end = System.currentTimeMillis() + 30000;
		while (!tmpnListening()) {
			// The test gives up if the process died or thirty seconds passed, and destroys the
			// process first so it does not linger.
			if (!server.isAlive() || System.currentTimeMillis() > end) {
				server.destroy();
				throw new AssertionError("the TMPN stand-in did not start: see target/tmpn-stand-in.log");
			}
			Thread.sleep(100);
		}
		return server;
	}

	/** Plays the system's part: runs the intent service that GCMReceiver started. */
	private void runStartedService() {
		// Takes the next started service, so each call consumes one intent, and fails unless that
		// intent is for GCMIntentService.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) delivers the intent with flags 0 and start id 1, as the system would.
		Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
	}

	@Test
	public void eulaAgreedRegistersWithGcmAndTheServer() throws Exception {
		Process tmpn = startTmpnServer();
		try {
			installGoogleServicesFramework();
			agreeEula();
			runStartedService();
			// The server registration finishes on another thread, so the test polls instead of
			// idling once.
			Idle.until(() -> GCMRegistrar.isRegisteredOnServer(app));
			assertTrue(GCMRegistrar.getRegistrationId(app).startsWith("APA91"));
		} finally {
			// Only a server this test started is destroyed; one that was already listening is left
			// running.
			if (tmpn != null) {
				tmpn.destroy();
			}
		}
	}

	@Test
	public void withoutGoogleServicesFrameworkTheScreenGoesOn() throws Exception {
		WelcomeActivity welcome = agreeEula().get();
		// Without the framework, no service starts and the registration id stays empty.
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("", GCMRegistrar.getRegistrationId(app));
		assertFalse(welcome.isFinishing());
		assertTrue(ShadowLog.getLogsForTag(WelcomeActivity.TAG).stream()
				.anyMatch(log -> log.msg.equals("GCM is not support!!")));
	}

	@Test
	public void aServerThatRefusesLeavesTheDeviceUnregistered() throws Exception {
		installGoogleServicesFramework();
		// Stores an old id in the GCM library's preferences before launch, so a registration id
		// exists when the EULA is agreed.
		app.getSharedPreferences("com.google.android.gcm", 0).edit().putString("regId", "APA91old").commit();
		ActivityController<WelcomeActivity> welcome =
				Robolectric.buildActivity(WelcomeActivity.class, LaunchTest.launch()).setup();
		// Changed after setup and before the EULA is agreed, so the registration goes to port 1 on
		// this host, where no server is expected to answer.
		GCMCommonUtilities.SERVER_URL = "http://127.0.0.1:1/RegisterDestinationID";
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The test waits for the back-off log line, which shows that the first server attempt has
		// failed.
		Idle.until(() -> ShadowLog.getLogsForTag(GCMCommonUtilities.LOG_TAG).stream()
				.anyMatch(log -> log.msg.startsWith("Sleeping for")));

		// After the screen is destroyed, the test waits for a service start and runs it. The run
		// ends with the id cleared and the device not registered on the server.
		welcome.pause().stop().destroy();
		Idle.until(() -> shadowOf(app).peekNextStartedService() != null);
		runStartedService();
		Idle.until(() -> GCMRegistrar.getRegistrationId(app).isEmpty());
		assertFalse(GCMRegistrar.isRegisteredOnServer(app));
	}

	@Test
	public void patternPushRunsTheUpdate() throws Exception {
		// UpdateTest serves a pattern with build 2000 before the push arrives.
		UpdateTest.serve(2000);
		// Sent the way GCM delivers a push: the RECEIVE action, limited to this package, with
		// UPDATE_PATTERN as the message extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", GCMCommonUtilities.UPDATE_PATTERN));
		shadowOf(Looper.getMainLooper()).idle();
		runStartedService();
		// The update counts as done when BuildNumber reaches the served build; the installed
		// file's content is checked next.
		Idle.until(() -> app.getSharedPreferences("fpsa.pref", 0).getInt("BuildNumber", 0) == 2000);
		assertEquals("/* build 2000 */", UpdateTest.installedPattern());
	}
}
