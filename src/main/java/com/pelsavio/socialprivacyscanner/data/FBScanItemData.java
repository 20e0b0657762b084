package com.pelsavio.socialprivacyscanner.data;

import java.util.Map;
import java.util.Set;

/**
 * One privacy setting: its possible values keyed by index, the current index and the risky ones.
 */
public class FBScanItemData {
	private String itemId;
	private Set<String> riskSet;
	private String title;
	private String desc;
	private Map<Integer, String> possibleValueMap;
	private String current;

	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public Set<String> getRiskSet() {
		return riskSet;
	}

	public void setRiskSet(Set<String> riskSet) {
		this.riskSet = riskSet;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Map<Integer, String> getPossibleValueMap() {
		return possibleValueMap;
	}

	public void setPossibleValueMap(Map<Integer, String> possibleValueMap) {
		this.possibleValueMap = possibleValueMap;
	}

	public String getCurrent() {
		return current;
	}

	public void setCurrent(String current) {
		this.current = current;
	}

	/**
	 * True when the current value is one of the risky ones.
	 */
	public boolean isRisk() {
		return riskSet != null && riskSet.contains(current);
	}
}
