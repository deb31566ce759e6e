/*
 * Describes one resolution of an image file: its file name, size, format, pixel width and height,
 * an optional URL, a media type and a number named spsNum. The class is a JAXB root element named
 * imageResFile and implements Serializable, so it can be bound to XML or serialized. The
 * constructors chain from six to seven to eight arguments, each filling the fields the shorter
 * form leaves at their defaults.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="imageResFile")
public class ImageResFile  implements Serializable
{
	private int resolutionSize;
	private String format;
	private int width;
	private int height;
	private String resFileName;
    private String spsUrl;
    private int mediaType;
    /**
     * The value 1 survives only with the no-argument constructor; every other constructor
     * overwrites it with its spsNum argument.
     */
    private int spsNum = 1;

    /**
     * JAXB needs a public no-argument constructor to create instances when reading XML; the fields
     * then arrive through the setters.
     */
    public ImageResFile()
    {
    }

    public ImageResFile(int spsNum, String resFileName, int resolutionSize, String format, int width, int height)
	{
        // Passes null for spsUrl, and mediaType stays 0.
        this(spsNum, resFileName, resolutionSize, format, width, height, null);
    }

    public ImageResFile(int spsNum, String resFileName, int resolutionSize, String format, int width, int height, String spsUrl)
	{
        this.resFileName = resFileName;
		this.resolutionSize = resolutionSize;
		this.format = format;
		this.width = width;
		this.height = height;
        this.spsUrl = spsUrl;
        this.spsNum = spsNum;
	}

    public ImageResFile(int spsNum, String resFileName, int resolutionSize, String format, int width, int height, String spsUrl, int mediaType)
	{
        // Sets everything through the seven-argument form, then adds mediaType, which the shorter
        // forms leave at 0.
        this(spsNum, resFileName, resolutionSize, format, width, height, spsUrl);
		this.mediaType = mediaType;
	}


	public int getResolutionSize() {
		return resolutionSize;
	}
	public void setResolutionSize(int resolutionSize) {
		this.resolutionSize = resolutionSize;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
    public String getSpsUrl() {
        return spsUrl;
    }
    public void setSpsUrl(String spsUrl) {
        this.spsUrl = spsUrl;
    }

	public String getResFileName()
	{
		return resFileName;
	}

	public void setResFileName(String resFileName)
	{
		this.resFileName = resFileName;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public int getSpsNum()
	{
		return spsNum;
	}

	public void setSpsNum(int spsNum)
	{
		this.spsNum = spsNum;
	}

}
