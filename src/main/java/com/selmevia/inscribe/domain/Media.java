/*
 * Holds one media item's identity and descriptive text together with its list of resolution files.
 * The constructor sets the identity fields, and type and lps have no setter. addImageResolution
 * appends ImageResFile entries stamped with that type.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A media item of a collection with its resolution files. The type is the numeric media type of
 * ImageFile (1 image, 7 book, 8 supplementary file, ...).
 */
public class Media implements Serializable {
	private static final long serialVersionUID = 1L;

	private LunaCollectionId lunaCollectionId;
	private long mediaId;
	private int type;
	private Lps lps;
	private String fileName;
	private String title;
	private String description;
	private String copyright;
	/**
	 * Stays -1 until setBatchId is called.
	 */
	private long batchId = -1;
	/**
	 * Starts empty, so a new media has no resolutions until addImageResolution or setImageFiles is
	 * used.
	 */
	private List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();

	public Media(LunaCollectionId lunaCollectionId, long mediaId, int type, Lps lps, String fileName) {
		this.lunaCollectionId = lunaCollectionId;
		this.mediaId = mediaId;
		this.type = type;
		this.lps = lps;
		this.fileName = fileName;
	}

	public void addImageResolution(int spsNum, String resFileName, int resolutionSize, String format, int width,
			int height) {
		// Each call appends, so two calls with the same spsNum keep both entries; null fills the
		// seventh ImageResFile argument and the media's type the last.
		imageFiles.add(new ImageResFile(spsNum, resFileName, resolutionSize, format, width, height, null, type));
	}

	public LunaCollectionId getLunaCollectionId() {
		return lunaCollectionId;
	}

	public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
		this.lunaCollectionId = lunaCollectionId;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	public int getType() {
		return type;
	}

	public Lps getLps() {
		return lps;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	/**
	 * The batch the media came in with.
	 */
	public void setBatchId(long batchId) {
		this.batchId = batchId;
	}

	public List<ImageResFile> getImageFiles() {
		// Returns the stored list itself, so callers that add to or clear it change this media.
		return imageFiles;
	}

	public void setImageFiles(List<ImageResFile> imageFiles) {
		// Replaces the list outright; passing null makes later addImageResolution calls throw
		// NullPointerException.
		this.imageFiles = imageFiles;
	}
}
