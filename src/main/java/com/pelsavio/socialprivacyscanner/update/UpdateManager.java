/*
 * Copies the pattern script files bundled under "assets/Library" in the APK into the app's data
 * directory, asks a native updater for newer patterns, and keeps the pattern and app versions in
 * the "fpsa.pref" preferences. installFiles runs on its own with a Context it is given. The
 * instance methods and every static path getter read the static context that getInstance stores,
 * so getInstance must run before any of them. initPreference seeds default version keys. update()
 * then passes the stored build number to the native code and saves the new number when that code
 * returns 0. The path getters build the locations of the installed scripts under
 * <dataDir>/Library/pattern.
 */
package com.pelsavio.socialprivacyscanner.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.minezo.fpsa.jni.FpsaAuJni;
import com.pelsavio.socialprivacyscanner.R;
import com.pelsavio.socialprivacyscanner.util.FilePath;
import com.pelsavio.socialprivacyscanner.util.VersionInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	static final String LOG_TAG = UpdateManager.class.getSimpleName();

	/**
	 * Top folder under the data directory that receives the copied assets; it also ends the asset
	 * prefix matched in installFiles.
	 */
	static final String AU_FOLDER_NAME = "Library";

	static final String PATTERN_FOLDER_NAME = "pattern";

	static final String FPSA_JAVASCRIPT_FILE_NAME = "fpsa.js";

	static final String FPS_ENGINE_UTIL_FILE_NAME = "PSUtil.js";

	static final String FPS_ENGINE_SCAN_FILE_NAME = "PSScan.js";

	static final String FPS_ENGINE_FIX_FILE_NAME = "PSFix.js";

	static final String JQUERY_FOLDER_NAME = "jQuery";

	static final String JQUERY_FILE_NAME = "jQuery.js";

	/**
	 * update() overwrites this with the au_address string resource before each use, so the value
	 * set here is never passed on by the shown code.
	 */
	static String AU_ADDRESS = "http://au.example/update";

	/**
	 * update() saves the new pattern version only when the result is this value; any other result
	 * leaves the preferences unchanged.
	 */
	static final int UPDATE_RESULT_SUCCESSFUL = 0;

	static final int UPDATE_RESULT_FAIL = 7;

	/**
	 * These four codes are matched against the return value of FpsaAuJni.getUpdateInfo in the
	 * private update method.
	 */
	static final int UPDATE_INFO_NEED_UPDATE = -1;

	static final int UPDATE_INFO_UPTODATE = -2;

	static final int UPDATE_INFO_NEWER = -3;

	static final int UPDATE_INFO_FAIL = -4;

	/**
	 * Created lazily by the first getInstance call; later calls return the same object.
	 */
	private static UpdateManager self = null;

	/**
	 * Replaced by every getInstance call and starts out null, so static getters called before any
	 * getInstance throw NullPointerException.
	 */
	private static Context context;

	// For Package Installed
	static final String PATTERN_INSTALLED = "PatternInstalled";

	/**
	 * Holds the versionCode recorded at the last upgrade copy in installFiles; the first-install
	 * branch never writes it.
	 */
	static final String APP_VERSION = "AppVersion";

	/**
	 * Build number captured just before the native download, saved by update() only when that
	 * download returns 0.
	 */
	private int lastPatternVer;

	static {
		// A missing native library is only logged, so the class still loads even though the
		// FpsaAuJni calls then have no library behind them.
		try {
			System.loadLibrary("fpsa-au-jni");
			Log.i(LOG_TAG, "load fpsa-au-jni library success");
		} catch (UnsatisfiedLinkError e) {
			Log.i(LOG_TAG, "load fpsa-au-jni library failed");
		}
	}

	public static UpdateManager getInstance(Context ctx) {
		if (self == null) {
			self = new UpdateManager();
		}

		// Set on every call, not just the first, so the most recent caller's Context is the one
		// all later path lookups use.
		context = ctx;

		return self;
	}

	/**
	 * Runs the native update with no proxy (empty host, port 0, flag -1) and the locally stored
	 * build number as the old version. On a return of 0 it stores major 1, minor 0, and
	 * lastPatternVer as the build number.
	 */
	public int update() {
		AU_ADDRESS = context.getString(R.string.au_address);
		Log.d(LOG_TAG, "au addr:" + context.getString(R.string.au_address));
		// getLocalPatternVersion always puts BuildNumber, reading an unset preference as 0, so the
		// 1000 fallback here applies only if that put failed; initPreference must run first to get
		// 1000.
		int ret = update(AU_ADDRESS, "", 0, "", "", -1,
				getLocalPatternVersion().optInt(BUILDNUMBER, DEFAULT_VALUE_BUILDNUMBER));
		if (ret == 0)
			updateLocalPatternVersion(PatternVersionHelper.toJSON(
					DEFAULT_VALUE_MAJORVERSION, DEFAULT_VALUE_MINORVERSION,
					DEFAULT_VALUE_RESERVED, lastPatternVer));
		return ret;
	}

	/**
	 * Writes only the major, minor and build keys; Reserved is left as it is. If any getInt
	 * throws, commit is never reached, so none of the three values are saved.
	 */
	private void updateLocalPatternVersion(JSONObject json) {
		final SharedPreferences settings = context.getSharedPreferences(
				"fpsa.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putInt(MAJORVERSION, json.getInt(MAJORVERSION));
			editor.putInt(MINORVERSION, json.getInt(MINORVERSION));
			editor.putInt(BUILDNUMBER, json.getInt(BUILDNUMBER));
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private int update(String auAddress, String auProxy, int auPort,
			String auProxyUsername, String auProxyPassword, int proxyFlg,
			int iOldVersion) {

		Log.d(LOG_TAG, "[AU] doInBackground, auAddress = " + auAddress
				+ " oldVersion = " + iOldVersion);

		int ret = UPDATE_RESULT_FAIL;
		// Sends the old build number together with the pattern and Library directories; the
		// integer it returns selects a case below.
		int info = FpsaAuJni.getUpdateInfo(auProxy, auPort, auProxyUsername,
				auProxyPassword, proxyFlg, auAddress, iOldVersion,
				getPatternPath(), getAuPath());
		Log.d(LOG_TAG, "[AU] getUpdateInfo return code: " + info);

		switch (info) {
		case UPDATE_INFO_NEED_UPDATE:
			Log.d(LOG_TAG, "[AU] need to do update");

			// free storage is only logged
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			// getAvailableBlocks returns an int, but multiplying by the long blockSize makes the
			// product long. For example, 3,000,000 blocks of 4096 bytes gives 12,288,000,000
			// without overflow.
			long freeStorage = stat.getAvailableBlocks() * blockSize;
			Log.d(LOG_TAG, "freeStorage = " + freeStorage);

			// start to do update
			Log.d(LOG_TAG, "[AU] start to download new pattern");
			// Must be read after getUpdateInfo has returned the need-update code and before the
			// download, because this is the number update() later saves as the local build.
			lastPatternVer = FpsaAuJni.resultVer;
			// Only this case changes ret. Up-to-date, newer, fail and unknown codes all return
			// UPDATE_RESULT_FAIL (7), so callers cannot tell "nothing to do" from a failure.
			ret = FpsaAuJni.update(auProxy, auPort, auProxyUsername,
					auProxyPassword, proxyFlg, auAddress, iOldVersion, "",
					getPatternPath(), getAuPath());
			break;
		case UPDATE_INFO_UPTODATE:
		case UPDATE_INFO_NEWER:
			Log.d(LOG_TAG, "[AU] no need update");
			break;
		case UPDATE_INFO_FAIL:
			Log.d(LOG_TAG, "[AU] fail to get update info");
			break;
		default:
			break;
		}
		Log.d(LOG_TAG, "[AU] update over! ret = " + ret);
		return ret;
	}

	/**
	 * Returns <dataDir>/Library/pattern, the directory the native updater writes into and under
	 * which every script getter below resolves.
	 */
	public static String getPatternPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME);
	}

	/**
	 * Returns <dataDir>/Library, the parent of the pattern directory; it is passed to the native
	 * calls as their second directory.
	 */
	public static String getAuPath() {
		return FilePath
				.combine(context.getApplicationInfo().dataDir, AU_FOLDER_NAME);
	}

	public static String getFPSAJavaScriptPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPSA_JAVASCRIPT_FILE_NAME);
	}

	public static String getFPSUtilLibPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				FPS_ENGINE_UTIL_FILE_NAME);
	}

	public static String getFPSScanLibPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				FPS_ENGINE_SCAN_FILE_NAME);
	}

	public static String getFPSFixLibPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, FPS_ENGINE_FIX_FILE_NAME);
	}

	/**
	 * Older layout with jQuery.js in a "jQuery" folder directly under pattern. getJQueryPath
	 * instead points into the third-party folder named in UpdateConstants.
	 */
	public static String getOldJQueryPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME, JQUERY_FOLDER_NAME,
				JQUERY_FILE_NAME);
	}

	public static String getJQueryPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_3RDPARTY,
				UpdateConstants.JS_FILENAME_JQUERY);
	}

	public static String getJQueryJsonPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_3RDPARTY,
				UpdateConstants.JS_FILENAME_JQUERY_JSON);
	}

	public static String getSprintfPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_3RDPARTY,
				UpdateConstants.JS_FILENAME_SPRINTF);
	}

	/**
	 * This getter and the four after it share the FOLDER_NAME_FACEBOOK folder and differ only in
	 * file name. The MFB group below uses the same file names inside FOLDER_NAME_MFACEBOOK.
	 */
	public static String getFBConstantsPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_FACEBOOK,
				UpdateConstants.JS_FILENAME_CONSTANTS);
	}

	public static String getFBFixerPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_FACEBOOK,
				UpdateConstants.JS_FILENAME_FIXER);
	}

	public static String getFBFixerHelperPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_FACEBOOK,
				UpdateConstants.JS_FILENAME_FIXERHELPER);
	}

	public static String getFBScannerPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_FACEBOOK,
				UpdateConstants.JS_FILENAME_SCANNER);
	}

	public static String getFBScannerHelperPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_FACEBOOK,
				UpdateConstants.JS_FILENAME_SCANNERHELPER);
	}

	public static String getMFBConstantsPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_MFACEBOOK,
				UpdateConstants.JS_FILENAME_CONSTANTS);
	}

	public static String getMFBFixerPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_MFACEBOOK,
				UpdateConstants.JS_FILENAME_FIXER);
	}

	public static String getMFBFixerHelperPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_MFACEBOOK,
				UpdateConstants.JS_FILENAME_FIXERHELPER);
	}

	public static String getMFBScannerPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_MFACEBOOK,
				UpdateConstants.JS_FILENAME_SCANNER);
	}

	public static String getMFBScannerHelperPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_MFACEBOOK,
				UpdateConstants.JS_FILENAME_SCANNERHELPER);
	}

	/**
	 * This getter and getPUtilPath resolve into the FOLDER_NAME_PSENGINE folder.
	 */
	public static String getContextHelperPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_PSENGINE,
				UpdateConstants.JS_FILENAME_CONTEXTHELPER);
	}

	public static String getPUtilPath() {
		return FilePath.combine(context.getApplicationInfo().dataDir,
				AU_FOLDER_NAME, PATTERN_FOLDER_NAME,
				UpdateConstants.FOLDER_NAME_PSENGINE,
				UpdateConstants.JS_FILENAME_PUTIL);
	}

	/**
	 * Has two branches. On the first run, when PatternInstalled is unset, it copies every asset
	 * under the prefix without any version check. On later runs it copies only when the app's
	 * versionCode went up and the bundled pattern number is larger than the local one.
	 */
	public static void installFiles(Context context) throws IOException {

		SharedPreferences settings = context.getSharedPreferences(
				"fpsa.pref", Context.MODE_PRIVATE);
		if (settings.getBoolean(PATTERN_INSTALLED, false)) {

			// The -1 default means any real versionCode counts as an upgrade when APP_VERSION has
			// never been written, which is always so right after a first install.
			int oldVersion = settings.getInt(APP_VERSION, -1);
			int nowVersion = 0;
			try {
				PackageInfo pInfo = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0);
				nowVersion = pInfo.versionCode;
				Log.d(LOG_TAG, "oldVersion:" + oldVersion + " - newVersion:"
						+ nowVersion);
				boolean bAppVersionUp = (nowVersion > oldVersion);
				if (bAppVersionUp) {

					// Prefers the build number recorded by the last asset copy and falls back to
					// BuildNumber. For example, ExtBuildNumber is unset, BuildNumber is 1000 and
					// the bundled number is 1200: 1200 > 1000, so the copy runs.
					int local_pattern_version = settings.getInt(EXTBUILDNUMBER,
							-1);
					// A non-numeric VersionInfo.PATTERN_VERSION_NO throws NumberFormatException,
					// which the NameNotFoundException handler below does not catch.
					int tar_version = Integer.parseInt(VersionInfo.PATTERN_VERSION_NO);
					if (local_pattern_version == -1) {
					   local_pattern_version = settings.getInt(BUILDNUMBER, 0);
					}
					Log.d(LOG_TAG,
							"new version update, pattern verion:"
									+ tar_version + " - "
									+ local_pattern_version);

					// When this is false, APP_VERSION stays unwritten, so the same comparison runs
					// again on every start until a newer bundled pattern arrives.
					boolean bShouldUpdate = (tar_version > local_pattern_version);
					if (bShouldUpdate) {
						OutputStream out = null;
						ZipFile zf = null;

						// An entry such as "assets/Library/pattern/fpsa.js" loses this prefix,
						// leaving "/pattern/fpsa.js", which is joined to the data dir and
						// "Library/" to form <dataDir>/Library/pattern/fpsa.js.
						final String APK_FILE_PREFIX = "assets/" + AU_FOLDER_NAME;
						final String CORE_FILE_PATH = context
								.getApplicationInfo().dataDir;
						final String APK_FILE_PATH = context.getPackageCodePath();		
						Log.d(LOG_TAG, "[AU]application data path:"
								+ CORE_FILE_PATH);
						Log.d(LOG_TAG, "[AU]apk file path:" + APK_FILE_PATH);
						try {
							// One 8 KB buffer is reused for every entry.
							byte[] buf = new byte[8192];
							zf = new ZipFile(APK_FILE_PATH);
							Enumeration<?> zes = zf.entries();
							while (zes.hasMoreElements()) {
								ZipEntry ze = (ZipEntry) zes.nextElement();
								String strFullEntryName = ze.getName();
								if (strFullEntryName != null
										&& strFullEntryName
												.startsWith(APK_FILE_PREFIX)) {
									String strEntryFullName_tmp = strFullEntryName
											.substring(APK_FILE_PREFIX.length());

									File f_out = new File(FilePath.combine(
											CORE_FILE_PATH, AU_FOLDER_NAME + "/",
											strEntryFullName_tmp));
									Log.d(LOG_TAG, "[AU] creating file: "
											+ f_out.getAbsolutePath());
									// Creates missing parent folders. createNewFile does nothing
									// when the file already exists, and FileOutputStream then
									// truncates it, so older copies are overwritten.
									f_out.getParentFile().mkdirs();
									f_out.createNewFile();

									InputStream in = zf.getInputStream(ze);
									out = new FileOutputStream(f_out);
									int len;
									// InputStream.read returns -1 at end of stream, which ends the
									// loop.
									while ((len = in.read(buf)) > 0) {
										out.write(buf, 0, len);
									}
									in.close();
									out.close();
									Log.i(LOG_TAG, "[AU]" + f_out.getAbsolutePath() + "  updated");
								}
							}
							zf.close();

						} catch (Exception e) {
							try {
								if (out != null) {
									out.close();
								}
								if (zf != null) {
									zf.close();
								}
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							e.printStackTrace();
							// A copy that failed part way records no version, so the next start
							// copies again.
							return;
						} finally {
							if (zf != null) {
								zf.close();
							}
						}
						// Reached only after the copy completed. It records the app version and
						// sets both ExtBuildNumber and BuildNumber to the bundled number, raises
						// NeedRefresh, and resets major, minor and reserved to their defaults.
						// Each value is committed separately.
						settings.edit().putInt(APP_VERSION, nowVersion).commit();
						settings.edit().putInt(EXTBUILDNUMBER, tar_version)
								.commit();
						settings.edit().putBoolean(NEED_REFRESH, true).commit();
						settings.edit().putInt(BUILDNUMBER, tar_version)
								.commit();
						settings.edit()
								.putInt(MAJORVERSION, DEFAULT_VALUE_MAJORVERSION)
								.commit();
						settings.edit()
								.putInt(MINORVERSION, DEFAULT_VALUE_MINORVERSION)
								.commit();
						settings.edit().putInt(RESERVED, DEFAULT_VALUE_RESERVED)
								.commit();

						Log.d(LOG_TAG, "update pattern by APK finish");
					}				
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the package cannot be looked up, nothing is copied and no preference changes.
				e.printStackTrace();
			}

		} else {

			// First-install path: the same copy loop as above, but with no version comparison.
			OutputStream out = null;
			ZipFile zf = null;

			final String APK_FILE_PREFIX = "assets/"+ AU_FOLDER_NAME;
			final String CORE_FILE_PATH = context.getApplicationInfo().dataDir;
			final String APK_FILE_PATH = context.getPackageCodePath();
		
			Log.d(LOG_TAG, "[AU]application data path:" + CORE_FILE_PATH);
			Log.d(LOG_TAG, "[AU]apk file path:" + APK_FILE_PATH);

			try {
				byte[] buf = new byte[8192];
				zf = new ZipFile(APK_FILE_PATH);
				Enumeration<?> zes = zf.entries();
				while (zes.hasMoreElements()) {
					ZipEntry ze = (ZipEntry) zes.nextElement();
					String strFullEntryName = ze.getName();
					if (strFullEntryName != null
							&& strFullEntryName.startsWith(APK_FILE_PREFIX)) {
						String strEntryFullName_tmp = strFullEntryName
								.substring(APK_FILE_PREFIX.length());

						File f_out = new File(FilePath.combine(CORE_FILE_PATH,
								AU_FOLDER_NAME + "/", strEntryFullName_tmp));
						Log.d(LOG_TAG, "[AU] creating file: "
								+ f_out.getAbsolutePath());
						f_out.getParentFile().mkdirs();
						f_out.createNewFile();

						InputStream in = zf.getInputStream(ze);
						out = new FileOutputStream(f_out);
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}
						in.close();
						out.close();
						Log.i(LOG_TAG, "[AU]" + f_out.getAbsolutePath() + "  installed");
					}
				}
				zf.close();
				
			} catch (Exception e) {
				try {
					if (out != null) {
						out.close();
					}
					if (zf != null) {
						zf.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				e.printStackTrace();
			} finally {
				if (zf != null) {
					zf.close();
				}
			}

			// Marks the first install done but writes no APP_VERSION or ExtBuildNumber. The next
			// start therefore takes the upgrade branch and compares the bundled number with
			// BuildNumber.
			settings.edit().putBoolean(PATTERN_INSTALLED, true).commit();
			Log.d(LOG_TAG, "install finish");

		}
	}

	// Keys and default values for fpsa.pref
	static final public String MAJORVERSION = "MajorVersion";
	static final public String MINORVERSION = "MinorVersion";
	static final public String RESERVED = "Reserved";
	static final public String BUILDNUMBER = "BuildNumber";
	/**
	 * Written only by the upgrade copy in installFiles; update() never sets it.
	 */
	static final public String EXTBUILDNUMBER = "ExtBuildNumber";
	static final public String NEED_REFRESH = "NeedRefresh";
	static final int DEFAULT_VALUE_MAJORVERSION = 1;
	static final int DEFAULT_VALUE_MINORVERSION = 0;
	static final int DEFAULT_VALUE_RESERVED = 0;
	/**
	 * The build number initPreference seeds when any version key is missing.
	 */
	static final int DEFAULT_VALUE_BUILDNUMBER = 1000;

	/**
	 * Reads each key with a default of 0, not the DEFAULT_VALUE constants, so on fresh preferences
	 * this returns all zeros until initPreference has run.
	 */
	public JSONObject getLocalPatternVersion() {
		final SharedPreferences settings = context.getSharedPreferences(
				"fpsa.pref", Context.MODE_PRIVATE);
		JSONObject data = new JSONObject();
		int local_major = settings.getInt(MAJORVERSION, 0);
		int local_minor = settings.getInt(MINORVERSION, 0);
		int local_reserved = settings.getInt(RESERVED, 0);
		int local_buildnumber = settings.getInt(BUILDNUMBER, 0);
		try {
			data.put(MAJORVERSION, local_major);
			data.put(MINORVERSION, local_minor);
			data.put(RESERVED, local_reserved);
			data.put(BUILDNUMBER, local_buildnumber);

		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i(LOG_TAG, "[AU]Local Pattern version : " + data.toString());
		return data;
	}

	/**
	 * Rewrites all four keys when any one is missing. For example, BuildNumber 1500 present with
	 * Reserved absent resets BuildNumber to 1000.
	 */
	public void initPreference() {
		final SharedPreferences settings = context.getSharedPreferences(
				"fpsa.pref", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();
		if (!settings.contains(MAJORVERSION) || !settings.contains(MINORVERSION)
				|| !settings.contains(RESERVED)
				|| !settings.contains(BUILDNUMBER)) {
			Log.i(LOG_TAG, "Never init Preference, init now.");
			editor.putInt(MAJORVERSION, DEFAULT_VALUE_MAJORVERSION);
			editor.putInt(MINORVERSION, DEFAULT_VALUE_MINORVERSION);
			editor.putInt(RESERVED, DEFAULT_VALUE_RESERVED);
			editor.putInt(BUILDNUMBER, DEFAULT_VALUE_BUILDNUMBER);
			editor.commit();
		}
	}


	/**
	 * Converts between the four-part version held in JSON and its integer or dotted string forms;
	 * it uses the same key names as the preferences.
	 */
	public static class PatternVersionHelper {
		public static JSONObject toJSON(int majorVersion, int minorVersion,
				int reserved, int buildNumber) {
			JSONObject json = new JSONObject();
			try {
				json.put(MAJORVERSION, majorVersion);
				json.put(MINORVERSION, minorVersion);
				json.put(RESERVED, reserved);
				json.put(BUILDNUMBER, buildNumber);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return json;
		}

		/**
		 * Concatenates the major, minor and build digits and ignores reserved: 1, 0, 1000 gives
		 * "101000", which parses to 101000. org.json getString turns the stored ints into text. A
		 * missing key leaves the result at 0.
		 */
		public static int toInteger(JSONObject json) {
			int result = 0;
			try {
				result = Integer.parseInt(json.getString(MAJORVERSION)
						+ json.getString(MINORVERSION)
						+ json.getString(BUILDNUMBER));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Joins all four parts with dots, so 1, 0, 0, 1000 gives "1.0.0.1000". If any key is
		 * missing, the assignment never happens and "0" is returned.
		 */
		public static String toString(JSONObject json) {
			String result = "0";

			try {
				result = json.getInt(MAJORVERSION) + "."
						+ json.getInt(MINORVERSION) + "."
						+ json.getInt(RESERVED) + "."
						+ json.getInt(BUILDNUMBER);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
	}

}
