package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A metadata standard (e.g. Dublin Core) that media fields map to, with its XML namespace.
 */
public class MediaFieldStandard implements Serializable {
	private int standardId;
	private String standardName;
	private String namespace;

	private static final long serialVersionUID = 70000L;

	public int getStandardId() {
		return standardId;
	}

	public void setStandardId(int standardId) {
		this.standardId = standardId;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}
}
