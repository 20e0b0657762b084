/*
 * Maps a fixed set of numeric item ids to privacy-setting question titles and returns each title
 * shortened to at most 20 characters. A single static buffer, shared by every call, builds the
 * shortened text.
 */
package com.pelsavio.socialprivacyscanner.data;

import java.util.HashMap;

public class FBItemMap {
	private static HashMap<String, String> titleMap = new HashMap<String, String>();
	private static final StringBuffer stringBuf = new StringBuffer(300);
	private static final int MAX_LENGTH = 20;
	static {
		titleMap.put("31", "Review posts friends tag you in before they appear on your timeline?");
		titleMap.put("33", "Who can see posts you've been tagged in on your timeline?");
		titleMap.put("34", "Who can see what others post on your timeline?");
		titleMap.put("35", "Review tags people add to your own posts before the tags appear on Facebook?");
		titleMap.put("20", "Who can see your future posts?");
		titleMap.put("23", "Who can look you up using the email address or phone number you provided?");
		titleMap.put("24", "Do you want other search engines to link to your timeline?");
		titleMap.put("81", "Apps others use");
		titleMap.put("82", "Instant personalization");
		titleMap.put("83", "Old versions of Facebook for mobile");
	}

	public static String getItemTitleByItemId(String itemId) {
		// Unknown ids, including null, come back unchanged so callers always get something to
		// show.
		if (!titleMap.containsKey(itemId)) {
			return itemId;
		}
		String title = titleMap.get(itemId);
		// Cut long titles to MAX_LENGTH characters, ending with "..."
		if (title.length() > MAX_LENGTH) {
			// The buffer still holds the previous call's text, so it is emptied before reuse.
			if (stringBuf.length() > 0) {
				stringBuf.delete(0, stringBuf.length());
			}
			stringBuf.append(title);
			stringBuf.delete(MAX_LENGTH, stringBuf.length());
			// "Who can see your future posts?" (30 chars) keeps 20 chars, then its last three
			// become "...", giving "Who can see your ...".
			stringBuf.replace(stringBuf.length() - 3, stringBuf.length(), "...");
			title = stringBuf.toString();
		}

		return title;
	}
}
