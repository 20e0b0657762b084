/*
 * Checks UpdateManager's pattern update against a folder on this machine: serve writes a version
 * file and a pattern script into it, update() is run, and the test reads back the installed script
 * and the BuildNumber kept in the fpsa.pref preferences. removeServer deletes the folder after
 * each test, so every test starts with no server. The tests expect the bundled pattern, which
 * contains function ScanPrivacy, to be installed with BuildNumber 1000 before they run.
 */
package com.pelsavio.socialprivacyscanner.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Pattern update through the AU stand-in folder that au_address names. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	public static final File AU_SERVER = new File("/tmp/fpsa-au");

	private final Application app = RuntimeEnvironment.getApplication();

	/** Puts a pattern of the given build on the AU stand-in. */
	public static void serve(int build) throws IOException {
		new File(AU_SERVER, "pattern").mkdirs();
		// The version file holds only the build number as text; the tests expect update() to
		// install only when it is above the stored BuildNumber.
		Files.write(new File(AU_SERVER, "version").toPath(), String.valueOf(build).getBytes("UTF-8"));
		// The script text names its build, so installedPattern can tell a served copy from the
		// bundled one.
		Files.write(new File(AU_SERVER, "pattern/fpsa.js").toPath(),
				("/* build " + build + " */").getBytes("UTF-8"));
	}

	public static String installedPattern() throws IOException {
		return new String(Files.readAllBytes(new File(UpdateManager.getFPSAJavaScriptPath()).toPath()), "UTF-8");
	}

	@After
	public void removeServer() throws IOException {
		// Children go first because File.delete removes only empty folders.
		new File(AU_SERVER, "pattern/fpsa.js").delete();
		new File(AU_SERVER, "pattern").delete();
		new File(AU_SERVER, "version").delete();
		AU_SERVER.delete();
	}

	@Test
	public void newerPatternIsInstalledAndItsBuildSaved() throws Exception {
		serve(2000);
		assertEquals(0, UpdateManager.getInstance(app).update());
		assertEquals("/* build 2000 */", installedPattern());
		SharedPreferences prefs = app.getSharedPreferences("fpsa.pref", 0);
		assertEquals(2000, prefs.getInt("BuildNumber", 0));
		// Build 2000 is reported as version 1.0.0.2000, with the build in the last place.
		assertEquals("1.0.0.2000",
				UpdateManager.PatternVersionHelper.toString(UpdateManager.getInstance(app).getLocalPatternVersion()));
	}

	@Test
	public void aBundledCopyThatFailsIsTriedAgainAtTheNextStart() throws Exception {
		File pattern = new File(UpdateManager.getFPSAJavaScriptPath());
		// A folder where the script belongs makes installFiles fail to write it, so AppVersion
		// stays unset (-1) and the next call copies again.
		pattern.delete();
		pattern.mkdir();
		UpdateManager.installFiles(app);
		SharedPreferences prefs = app.getSharedPreferences("fpsa.pref", 0);
		assertEquals(-1, prefs.getInt("AppVersion", -1));

		// With the folder gone, the second call installs the bundled script and records its build,
		// 1091.
		pattern.delete();
		UpdateManager.installFiles(app);
		assertTrue(installedPattern().contains("function ScanPrivacy"));
		assertEquals(1091, prefs.getInt("BuildNumber", 0));
	}

	@Test
	public void sameOrOlderBuildChangesNothing() throws Exception {
		// An equal build (1000) and an older one (999) both leave the bundled script and
		// BuildNumber 1000 in place; the second serve overwrites the first one's files.
		for (int build : new int[] {1000, 999}) {
			serve(build);
			assertEquals(7, UpdateManager.getInstance(app).update());
			assertFalse(installedPattern().contains("build"));
			assertEquals(1000, app.getSharedPreferences("fpsa.pref", 0).getInt("BuildNumber", 0));
		}
	}

	@Test
	public void noServerChangesNothing() throws Exception {
		// With no served folder, update() returns 7, as it does for a build that is not newer.
		assertEquals(7, UpdateManager.getInstance(app).update());
		assertTrue(installedPattern().contains("function ScanPrivacy"));
		assertEquals(1000, app.getSharedPreferences("fpsa.pref", 0).getInt("BuildNumber", 0));
	}
}
