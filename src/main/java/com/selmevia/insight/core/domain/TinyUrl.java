/*
 * Bean pairing a short token with the url it maps to, plus its id and a creation time kept as a
 * String. Each member has a plain getter and setter with no checks.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * A short token standing for a longer url. Stored in TINYURLS.
 */
public class TinyUrl implements Serializable {
	private int id;
	private String token;
	private String mappedUrl;
	/**
	 * Held as text and not parsed here.
	 */
	private String createdTimeStamp;

	private static final long serialVersionUID = 70000L;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getMappedUrl() {
		return mappedUrl;
	}

	public void setMappedUrl(String mappedUrl) {
		this.mappedUrl = mappedUrl;
	}

	public String getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public void setCreatedTimeStamp(String createdTimeStamp) {
		this.createdTimeStamp = createdTimeStamp;
	}
}
