package com.selmevia.insight.core.domain;

import java.io.Serializable;

/**
 * Ties a IIIF manifest uri of a collection to the media id and object id given to it. An id of -1
 * is not assigned yet.
 */
public class ManifestIdMap implements Serializable {

	public enum Status {
		ACTIVE(1), INACTIVE(0);

		private final int code;

		Status(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private String collectionId;
	private String uri;
	private Integer mediaId = -1;
	private Integer objectId = -1;
	private Integer status = Status.ACTIVE.getCode();

	private static final long serialVersionUID = 70000L;

	public ManifestIdMap(String collectionId, String uri) {
		this.collectionId = collectionId;
		this.uri = uri;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public String getUri() {
		return uri;
	}

	public Integer getMediaId() {
		return mediaId;
	}

	public void setMediaId(Integer mediaId) {
		this.mediaId = mediaId;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
