package com.pelsavio.socialprivacyscanner.data;

import java.util.List;

/**
 * One tag of the scan result with its items.
 */
public class FBScanData {
	private String id;
	private String tag;
	private List<FBScanItemData> itemList;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public List<FBScanItemData> getItemList() {
		return itemList;
	}

	public void setItemList(List<FBScanItemData> itemList) {
		this.itemList = itemList;
	}

	/**
	 * How many of the items are risky.
	 */
	public int getPrivacyCount() {
		int count = 0;
		for (FBScanItemData item : itemList) {
			if (item.isRisk()) {
				count++;
			}
		}
		return count;
	}
}
