/*
 * Holds one batch's settings together with the list of its elements. The six-argument constructor
 * delegates to the full one, and both leave batchId and mappingFieldId at -1. Elements are added
 * one at a time, looked up by source file name, or swapped out as a whole list, and the batch id
 * can later be turned into the LPS value.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A batch of media files uploaded into a collection, with its elements (one a file).
 */
public class MediaBatch implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until setBatchId assigns an id.
	 */
	private long batchId = -1;
	private Collection collection;
	private String batchName;
	private int batchStatus;
	private long userId;
	private int resolutionProfileId;
	private Lps lps;
	private String destDir;
	private int batchType;
	private String urlPrefix;
	private long mappingFieldId = -1;
	private List<MediaBatchElement> batchElements = new ArrayList<MediaBatchElement>();

	public MediaBatch(Collection collection, long userId, String batchName, int resolutionProfileId, Lps lps,
			String destDir) {
		// The short form fills in status 0, batch type 0 and a null URL prefix.
		this(collection, batchName, 0, userId, resolutionProfileId, lps, destDir, 0, null);
	}

	public MediaBatch(Collection collection, String batchName, int batchStatus, long userId,
			int resolutionProfileId, Lps lps, String destDir, int batchType, String urlPrefix) {
		this.collection = collection;
		this.batchName = batchName;
		this.batchStatus = batchStatus;
		this.userId = userId;
		this.resolutionProfileId = resolutionProfileId;
		this.lps = lps;
		this.destDir = destDir;
		this.batchType = batchType;
		this.urlPrefix = urlPrefix;
	}

	public void addBatchElement(MediaBatchElement element) {
		batchElements.add(element);
	}

	/**
	 * The first element whose source file name is the given name, or null.
	 */
	public MediaBatchElement getBatchElementByName(String name) {
		for (MediaBatchElement element : batchElements) {
			// A null name never matches and so yields null; when two elements share a source name,
			// the one added first wins.
			if (name != null && name.equals(element.getSrcFileName())) {
				return element;
			}
		}
		return null;
	}

	public List<MediaBatchElement> getBatchElements() {
		// Returns the batch's own list rather than a copy, so changes made through it change the
		// batch.
		return batchElements;
	}

	public void setBatchElements(List<MediaBatchElement> batchElements) {
		// A null argument becomes an empty list, so addBatchElement and getBatchElementByName
		// never work on null.
		this.batchElements = batchElements == null ? new ArrayList<MediaBatchElement>() : batchElements;
	}

	public long getBatchId() {
		return batchId;
	}

	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public Collection getCollection() {
		return collection;
	}

	public String getBatchName() {
		return batchName;
	}

	public void setBatchName(String batchName) {
		this.batchName = batchName;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public long getUserId() {
		return userId;
	}

	public int getResolutionProfileId() {
		return resolutionProfileId;
	}

	public Lps getLps() {
		return lps;
	}

	/**
	 * Builds the LPS value from the batch id.
	 */
	public void setLps(long batchId) {
		// Replaces any LPS given to the constructor with the decimal id text; for example, id 42
		// gives LPS "42".
		this.lps = new Lps(String.valueOf(batchId));
	}

	public String getDestDir() {
		return destDir;
	}

	public int getBatchType() {
		return batchType;
	}

	public String getUrlPrefix() {
		return urlPrefix;
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
	}

	public long getMappingFieldId() {
		return mappingFieldId;
	}
}
