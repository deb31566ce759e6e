/*
 * Records, for each media type, whether files are kept locally, in the cloud, or both, together
 * with a cloud type string. Modes are integers stored in a map keyed by media type.
 * addMediaStorageMode writes to that map, and isCloudEnabled and isLocalEnabled read it, so the
 * both-mode makes each of those checks answer true.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "cloudStorageProperty")
public class CloudStorageProperty implements Serializable {

	private String cloudType = "";

	private Map<String, Integer> mediaStorageModeMap = new HashMap<String, Integer>();

	/**
	 * The only accepted mode values. Any other integer passed to addMediaStorageMode is discarded.
	 */
	public static final int STORAGE_MODE_LOCAL_ONLY = 0;
	public static final int STORAGE_MODE_CLOUD_ONLY = 1;
	public static final int STORAGE_MODE_LOCAL_AND_CLOUD = 2;

	private static final long serialVersionUID = -1350334941781572848L;

	public CloudStorageProperty() {
	}

	public CloudStorageProperty(String cloudType, Map<String, Integer> mediaStorageModeMap) {
		this.cloudType = cloudType;
		this.mediaStorageModeMap = mediaStorageModeMap;
	}

	public void addMediaStorageMode(String mediaType, int mode) {
		// The map can be null after setMediaStorageModeMap(null) or after the two-argument
		// constructor, so it is recreated lazily here.
		if (mediaStorageModeMap == null) {
			mediaStorageModeMap = new HashMap<String, Integer>();
		}
		// An unknown mode is ignored silently, so any earlier mode for that media type stays in
		// place.
		if (mode == STORAGE_MODE_LOCAL_ONLY || mode == STORAGE_MODE_CLOUD_ONLY || mode == STORAGE_MODE_LOCAL_AND_CLOUD) {
			mediaStorageModeMap.put(mediaType, mode);
		}
	}

	public String getCloudType() {
		return cloudType;
	}

	public void setCloudType(String cloudType) {
		this.cloudType = cloudType;
	}

	public Map<String, Integer> getMediaStorageModeMap() {
		return mediaStorageModeMap;
	}

	public void setMediaStorageModeMap(Map<String, Integer> mediaStorageModeMap) {
		this.mediaStorageModeMap = mediaStorageModeMap;
	}

	/**
	 * Returns false when the map is null or the media type has no entry. For example, mode 2
	 * returns true both here and in isLocalEnabled, while mode 0 returns false here.
	 */
	public boolean isCloudEnabled(String mediaType) {
		boolean isCloudEnabled = false;
		if (mediaStorageModeMap != null) {
			Integer storageMode = mediaStorageModeMap.get(mediaType);
			if (storageMode != null) {
				if (storageMode.intValue() == STORAGE_MODE_CLOUD_ONLY
						|| storageMode.intValue() == STORAGE_MODE_LOCAL_AND_CLOUD) {
					isCloudEnabled = true;
				}
			}
		}
		return isCloudEnabled;
	}

	/**
	 * Mirrors isCloudEnabled: it is true only for mode 0 or 2, and false for a media type with no
	 * mode.
	 */
	public boolean isLocalEnabled(String mediaType) {
		boolean isLocalEnabled = false;
		if (mediaStorageModeMap != null) {
			Integer storageMode = mediaStorageModeMap.get(mediaType);
			if (storageMode != null) {
				if (storageMode.intValue() == STORAGE_MODE_LOCAL_ONLY
						|| storageMode.intValue() == STORAGE_MODE_LOCAL_AND_CLOUD) {
					isLocalEnabled = true;
				}
			}
		}
		return isLocalEnabled;
	}
}
