package com.pelsavio.socialprivacyscanner;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
