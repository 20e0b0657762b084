package com.pelsavio.socialprivacyscanner.facebook;

/**
 * One step of the scan web view's work, driven by its page callbacks.
 */
public interface State {
	void start();

	void error(int errorCode, String description, String failingUrl);

	void process(String url);
}
