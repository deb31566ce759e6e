package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * Counts a user name's failed logins; a new record stands for the first failure.
 */
public class FailedLoginAttempt implements Serializable {
	private String userName;
	private int numberOfFailedAttempt = 1;

	private static final long serialVersionUID = 70000L;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getNumberOfFailedAttempt() {
		return numberOfFailedAttempt;
	}

	public void setNumberOfFailedAttempt(int numberOfFailedAttempt) {
		this.numberOfFailedAttempt = numberOfFailedAttempt;
	}
}
