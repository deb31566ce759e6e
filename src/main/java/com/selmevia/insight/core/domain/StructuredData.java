package com.selmevia.insight.core.domain;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.lang.StringUtils;

public class StructuredData {

	private String contentUrl;

	private String creator;

	private String creditText;

	private String copyrightNotice;

	private String license;

	/**
	 * Holds only non-blank field names. Both this set and the map stay null when no field passes
	 * the null checks, which the guard before the search relies on.
	 */
	private HashSet<String> fieldNames;

	private HashMap<String, String> fieldValueMap;

	public StructuredData(Media media) {
		this.contentUrl = media.getUrlSize4();

		// Items that are not LunaMedia end up with only contentUrl set.
		if (media.getFieldValues() != null && media instanceof LunaMedia) {
			// Populate field names and field value map
			for (MediaFieldValue mfv : ((LunaMedia) media).getFieldValues()) {
				if (mfv != null && mfv.getField() != null && mfv.getField().getFieldName() != null
						&& mfv.getValue() != null) {

					String name = mfv.getField().getFieldName();
					// Values are kept as text through String.valueOf, so a number 1990 becomes
					// "1990".
					String value = String.valueOf(mfv.getValue());

					if (this.fieldNames == null) {
						fieldNames = new HashSet<String>();
					}
					if (StringUtils.isNotBlank(name)) {
						fieldNames.add(name);
					}
					if (this.fieldValueMap == null) {
						fieldValueMap = new HashMap<String, String>();
					}
					// For a duplicate name the later field's value replaces the earlier one. Blank
					// names still enter the map but never the name set, so they are never
					// searched.
					fieldValueMap.put(name, value);
				}
			}

			// Search for creator, creditText, copyrightNotice and license
			if (fieldNames != null && !fieldNames.isEmpty()) {
				// Exact names are case-sensitive and win over the keyword scan. An exact "license"
				// field is taken even when its value is not a URL.
				if (fieldNames.contains("creator")) {
					creator = fieldValueMap.get("creator");
				}
				if (fieldNames.contains("creditText")) {
					creditText = fieldValueMap.get("creditText");
				}
				if (fieldNames.contains("copyrightNotice")) {
					copyrightNotice = fieldValueMap.get("copyrightNotice");
				}
				if (fieldNames.contains("license")) {
					license = fieldValueMap.get("license");
				}

				for (String fieldName : fieldNames) {
					// Creator (creator, author, artist, painter, maker, agent...)
					if (creator == null) {
						if (StringUtils.containsIgnoreCase(fieldName, "creator")) {
							creator = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "author")) {
							creator = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "artist")) {
							creator = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "painter")) {
							creator = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "maker")) {
							creator = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "agent")) {
							creator = fieldValueMap.get(fieldName);
						}
					}

					// CreditText (creditText, credit, credits, attribution, attributor...)
					if (creditText == null) {
						if (StringUtils.containsIgnoreCase(fieldName, "creditText")) {
							creditText = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "credit")) {
							creditText = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "credits")) {
							creditText = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "attributor")) {
							creditText = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "attribution")) {
							creditText = fieldValueMap.get(fieldName);
						}
					}

					// CopyrightNotice (copyrightNotice, copyright, rights...)
					if (copyrightNotice == null) {
						if (StringUtils.containsIgnoreCase(fieldName, "copyrightNotice")) {
							copyrightNotice = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "copyright")) {
							copyrightNotice = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "rights")) {
							copyrightNotice = fieldValueMap.get(fieldName);
						}
					}

					// License (license, licenses...), only when the value is a URL
					if (license == null) {
						// A license found by keyword is kept only when its value passes
						// isValidUrl; otherwise the scan goes on to later names.
						if (StringUtils.containsIgnoreCase(fieldName, "license") && isValidUrl(fieldValueMap.get(fieldName))) {
							license = fieldValueMap.get(fieldName);
						} else if (StringUtils.containsIgnoreCase(fieldName, "licenses") && isValidUrl(fieldValueMap.get(fieldName))) {
							license = fieldValueMap.get(fieldName);
						}
					}
				}
			}
		}
	}

	private boolean isValidUrl(String urlString) {
		return urlString.matches("^(https?|ftp)://[^\\s/$.?#].[^\\s]*$");
	}

	public String getContentUrl() {
		return contentUrl;
	}

	public void setContentUrl(String contentUrl) {
		this.contentUrl = contentUrl;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreditText() {
		return creditText;
	}

	public void setCreditText(String creditText) {
		this.creditText = creditText;
	}

	public String getCopyrightNotice() {
		return copyrightNotice;
	}

	public void setCopyrightNotice(String copyrightNotice) {
		this.copyrightNotice = copyrightNotice;
	}

	public String getLicense() {
		return license;
	}

	public void setLicense(String license) {
		this.license = license;
	}

}
