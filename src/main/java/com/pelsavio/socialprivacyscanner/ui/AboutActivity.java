/*
 * Fills the about screen from VersionInfo and from UpdateManager's local pattern version,
 * formatted by PatternVersionHelper into string resources. It logs a Flurry page event each time
 * the screen comes to the front and makes the action bar's home arrow act as Back.
 */
package com.pelsavio.socialprivacyscanner.ui;

import android.os.Bundle;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.flurry.FlurryEvent;
import com.pelsavio.socialprivacyscanner.flurry.FlurryTrackerActivity;
import com.pelsavio.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.socialprivacyscanner.util.VersionInfo;

/**
 * Shows the app's name, its version and the version of the installed pattern.
 */
public class AboutActivity extends FlurryTrackerActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Shows the up arrow that onOptionsItemSelected turns into a Back press.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version,
				VersionInfo.getFullVerString()));
		((TextView) findViewById(R.id.about_pattern)).setText(getString(R.string.about_pattern,
				UpdateManager.PatternVersionHelper.toString(UpdateManager.getInstance(this)
						.getLocalPatternVersion())));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The event is logged in onResume rather than onCreate, so each return to the screen
		// counts again.
		FlurryAgent.logEvent(FlurryEvent.PAGE_ABOUT_ACTIVTIY);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Home acts like the Back key instead of opening a parent screen, and the item still
			// falls through to super.
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}
}
