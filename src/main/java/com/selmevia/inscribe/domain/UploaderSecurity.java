/*
 * Records one upload request; all three fields are final and set only by the constructor, and
 * there are no setters.
 */
package com.selmevia.inscribe.domain;

/**
 * A pending upload request: who asked, from which address, and when.
 */
public class UploaderSecurity {
	private final String username;
	/**
	 * Taken as given from the caller; nothing here fixes its unit.
	 */
	private final long createdTimeStamp;
	private final String requestersIPAddress;

	public UploaderSecurity(String username, long createdTimeStamp, String requestersIPAddress) {
		this.username = username;
		this.createdTimeStamp = createdTimeStamp;
		this.requestersIPAddress = requestersIPAddress;
	}

	public String getUsername() {
		return username;
	}

	public long getCreatedTimeStamp() {
		return createdTimeStamp;
	}

	public String getRequestersIPAddress() {
		return requestersIPAddress;
	}
}
