/*
 * Opens the about screen under Robolectric and checks the two version lines it fills in during
 * setup. Each line, the app version and the pattern version, is compared as a full string
 * including its label.
 */
package com.pelsavio.socialprivacyscanner.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.pelsavio.socialprivacyscanner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsAppAndPatternVersions() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		assertEquals("Version 1.2.0.1033", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		assertEquals("Pattern 1.0.0.1000", ((TextView) about.findViewById(R.id.about_pattern)).getText().toString());
	}
}
