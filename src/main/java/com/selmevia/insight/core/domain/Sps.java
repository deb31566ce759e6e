/*
 * Holds one entry describing a media rendition: its resolution size, media type, format, URL and a
 * number. The five-argument constructor fills every field at once. The no-argument constructor
 * leaves the ints at zero and the strings null until each setter is called. The getters return the
 * stored values unchanged.
 */
package com.selmevia.insight.core.domain;

public class Sps {
    private static final long serialVersionUID = 5366903816438804798L;
	
	private int resolutionSize;
	private int mediaType;
	private String format;
	private String url;
	private int spsNum;
	
	public Sps()
	{
		
	}
	
	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}

	public void setMediaType(int mediaType) {
		this.mediaType = mediaType;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setUrl(String url) {
		this.url = url;
	}



	public Sps(int resSize, int mediaType, String format, String url, int spsNum)
	{
		this.resolutionSize = resSize;
		this.mediaType = mediaType;
		this.format = format;
		this.url = url;
		this.spsNum = spsNum;
	}
	public int getMediaType() {
		return mediaType;
	}
	
	public int getResolutionSize() {
		return resolutionSize;
	}
	public String getFormat() {
		return format;
	}
	public String getUrl() {
		return url;
	}
	public int getSpsNum() {
		return spsNum;
	}

	public void setSpsNum(int spsNum)
	{
		this.spsNum = spsNum;
	}

}
