/*
 * Robolectric tests of losing and regaining the network. The shadow ConnectivityManager's active
 * network is set to null or restored, CONNECTIVITY_ACTION broadcasts are sent and the main looper
 * is idled, and the tests read started activities and sent broadcasts from the shadows. The top
 * task is faked through the shadow ActivityManager, so the receiver's check of which package is in
 * front can be steered.
 */
package com.pelsavio.socialprivacyscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelsavio.socialprivacyscanner.receiver.NetworkStatusBroadcastReceiver;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** NoNetworkActivity and NetworkStatusBroadcastReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

	/**
	 * Installs a single running task whose top activity belongs to the given package; the class
	 * part is only built from that name.
	 */
	private void topActivity(String packageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(packageName, packageName + ".Top");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(task));
	}

	/**
	 * Each call sends, delivers by idling and takes the next started activity, so a null result
	 * means that broadcast opened nothing.
	 */
	private Intent connectivityChanged() {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void signInWaitsForTheNetworkAndGoesOnWhenItIsBack() {
		// Kept so the same connected network can be restored later in the test.
		NetworkInfo connected = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no network, MainActivity starts NoNetworkActivity instead of going on to sign-in.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Intent noNetwork = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(NoNetworkActivity.class.getName(), noNetwork.getComponent().getClassName());

		NoNetworkActivity screen = Robolectric.buildActivity(NoNetworkActivity.class, noNetwork).setup().get();
		screen.findViewById(R.id.go_to_settings).performClick();
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());

		shadowOf(cm).setActiveNetworkInfo(connected);
		// Once the network is back, this broadcast makes the screen finish and send
		// MainActivity.CONNECTIVITY_ACTION.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> MainActivity.CONNECTIVITY_ACTION.equals(i.getAction())));
		// The sign-in page is checked after MainActivity is paused and resumed, that is, once it
		// comes back to the front after the network returned.
		main.pause().resume();
		assertEquals("https://www.facebook.com/", shadowOf(main.get().browser).getLastLoadedUrl());
	}

	@Test
	public void signInLeftBeforeTheNetworkIsBackClosesCleanly() {
		shadowOf(cm).setActiveNetworkInfo(null);
		// The test passes if destroy does not throw while MainActivity is still waiting for the
		// network.
		Robolectric.buildActivity(MainActivity.class).setup().destroy();
	}

	@Test
	public void networkDropOpensTheScreenOnlyWhileTheAppIsOnTop() {
		topActivity(app.getPackageName());
		// Still connected, so nothing opens and isConnected stays true.
		assertNull(connectivityChanged());
		assertTrue(NetworkStatusBroadcastReceiver.isConnected());
		shadowOf(cm).setActiveNetworkInfo(null);
		// Disconnected, but another app is on top, so nothing opens; the next step puts this app
		// back on top and the screen opens.
		topActivity("com.example.other");
		assertNull(connectivityChanged());
		topActivity(app.getPackageName());
		assertEquals(NoNetworkActivity.class.getName(), connectivityChanged().getComponent().getClassName());
		assertFalse(NetworkStatusBroadcastReceiver.isConnected());
	}
}
