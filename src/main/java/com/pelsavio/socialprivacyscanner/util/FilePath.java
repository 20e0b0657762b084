package com.pelsavio.socialprivacyscanner.util;

import java.io.File;

public class FilePath {

	/**
	 * Nests each part under the one before it, so "a/", "/b" and "c" give "a/b/c".
	 */
	public static String combine(String... parts) {
		File path = new File(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			path = new File(path, parts[i]);
		}
		return path.getPath();
	}
}
