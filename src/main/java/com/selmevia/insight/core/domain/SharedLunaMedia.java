/*
 * Adds a free-form map of string key-value pairs to LunaMedia.
 */
package com.selmevia.insight.core.domain;

import java.util.HashMap;
import java.util.Map;

public class SharedLunaMedia extends LunaMedia {

	private static final long serialVersionUID = 7952092303874399347L;

	protected Map<String, String> miscInfo = new HashMap<String, String>();

	/**
	 * A repeated key replaces the earlier value.
	 */
	public void addMiscInfo(String key, String value) {
		miscInfo.put(key, value);
	}

	public String getMiscInfo(String key) {
		if (miscInfo.containsKey(key)) {
			return miscInfo.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Returns the stored map itself, so edits through it change this object.
	 */
	public Map<String, String> getMiscInfo() {
		return miscInfo;
	}

	public void setMiscInfo(Map<String, String> miscInfo) {
		this.miscInfo = miscInfo;
	}
}
