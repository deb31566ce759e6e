package com.selmevia.inscribe.domain;

/**
 * The state of one file of an import: 1 and 2 are running, 3 and 4 their final states.
 */
public class FileImportStatus {
	private int status;

	public FileImportStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
