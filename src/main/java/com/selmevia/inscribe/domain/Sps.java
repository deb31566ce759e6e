package com.selmevia.inscribe.domain;

import java.io.Serializable;

/**
 * A storage product of a collection: the base URL under which the files of one resolution size,
 * media type and format are served. A collection keeps its products by the key constructSpsKey
 * builds from all four product attributes.
 */
public class Sps implements Serializable {
	private static final long serialVersionUID = 1L;

	private int resolutionSize;
	private int mediaType;
	private String format;
	private String url;
	private int spsNum;

	public Sps() {
	}

	public Sps(int resolutionSize, int mediaType, String format, String url, int spsNum) {
		this.resolutionSize = resolutionSize;
		this.mediaType = mediaType;
		this.format = format;
		this.url = url;
		this.spsNum = spsNum;
	}

	/**
	 * The key is "spsNum-format-mediaType-resolutionSize", e.g. "1-JPEG-1-3".
	 */
	public static String constructSpsKey(int spsNum, String format, int mediaType, int resolutionSize) {
		return spsNum + "-" + format + "-" + mediaType + "-" + resolutionSize;
	}

	public int getResolutionSize() {
		return resolutionSize;
	}

	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public int getMediaType() {
		return mediaType;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSpsNum() {
		return spsNum;
	}

	public void setSpsNum(int spsNum) {
		this.spsNum = spsNum;
	}
}
