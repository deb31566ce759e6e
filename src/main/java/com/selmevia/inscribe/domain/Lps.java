package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * The LPS value of a media batch: the directory name under which the batch's media files are
 * kept. A batch that has none gets one built from its id.
 */
public class Lps implements Serializable {
	private static final long serialVersionUID = 1L;

	private String lpsValue;

	public Lps(String lpsValue) {
		this.lpsValue = lpsValue;
	}

	public String getLpsValue() {
		return lpsValue;
	}

	@Override
	public String toString() {
		return lpsValue;
	}
}
