/*
 * Holds only compile-time string constants: four folder names and ten JavaScript file names.
 * Because they are static final strings, Java inlines the values into any class that uses them, so
 * changing one needs those classes rebuilt too.
 */
package com.pelsavio.socialprivacyscanner.update;

/**
 * Folder and file names of the pattern, under the pattern folder.
 */
public class UpdateConstants {
	/**
	 * These are bare names without slashes, so java.io.File can nest them under any base folder,
	 * as FilePath.combine does.
	 */
	public static final String FOLDER_NAME_3RDPARTY = "3rdparty";
	public static final String FOLDER_NAME_PSENGINE = "psengine";
	public static final String FOLDER_NAME_FACEBOOK = "facebook";
	public static final String FOLDER_NAME_MFACEBOOK = "mfacebook";

	public static final String JS_FILENAME_JQUERY = "jquery.js";
	public static final String JS_FILENAME_JQUERY_JSON = "jquery.json.js";
	public static final String JS_FILENAME_SPRINTF = "sprintf.js";
	public static final String JS_FILENAME_PUTIL = "putil.js";
	public static final String JS_FILENAME_CONTEXTHELPER = "contexthelper.js";
	public static final String JS_FILENAME_CONSTANTS = "constants.js";
	public static final String JS_FILENAME_SCANNER = "scanner.js";
	public static final String JS_FILENAME_SCANNERHELPER = "scannerhelper.js";
	public static final String JS_FILENAME_FIXER = "fixer.js";
	public static final String JS_FILENAME_FIXERHELPER = "fixerhelper.js";
}
