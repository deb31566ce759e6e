/*
 * Identifies a collection by an institution id, a collection id and a numeric unique id, written
 * as one string with "~" between the three parts. The string constructor splits such a string, and
 * toString builds one, URL-encoding each part. isValid and isValidCollection check the parts.
 * equals compares all three, while hashCode uses only the unique id. The class is a JAXB root
 * element named lunaCollectionId and implements Serializable.
 */
package com.selmevia.inscribe.domain;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name="lunaCollectionId")
public class LunaCollectionId implements Serializable
{
	private String institutionId;
	private String collectionId;
	/**
	 * Stays -1 until set, so an object built with no arguments or from an empty string fails
	 * isValid.
	 */
	private int uniqueCollectionId = -1;

	public static final String TRIPLET_SEPARATOR = "~";

	public LunaCollectionId()
	{
		super();
	}

	/**
	 * Parses "institution~collection~uniqueId"; a missing unique id becomes 0.
	 */
	public LunaCollectionId(String collectionIdString)
	{
		// A null or empty string leaves both ids null and the unique id at -1.
		if(StringUtils.isNotEmpty(collectionIdString)){

			String[] ret = new String[3];
			// For "inst~coll~12", the first separator is at 4 and the second at 9, giving "inst",
			// "coll" and "12". With no "~" at all the first index is -1, and substring(0, -1)
			// throws StringIndexOutOfBoundsException.
			int firstSeparatorIndex = collectionIdString.indexOf(TRIPLET_SEPARATOR);
			int secondSeparatorIndex = collectionIdString.indexOf(TRIPLET_SEPARATOR, firstSeparatorIndex+1);

			ret[0] = collectionIdString.substring(0, firstSeparatorIndex);
			// The second search starts after the first separator, so a found index is always above
			// 0, and -1 means the string has only two parts.
			ret[1] = (secondSeparatorIndex > 0)
					   ? collectionIdString.substring(firstSeparatorIndex+1, secondSeparatorIndex)
					   : collectionIdString.substring(firstSeparatorIndex+1);
			ret[2] = (secondSeparatorIndex > 0)
					   ? collectionIdString.substring(secondSeparatorIndex+1)
					   : "0";

			this.institutionId = ret[0];
			this.collectionId = ret[1];
			// The text after the second separator must parse as an int; "a~b~c~d" leaves "c~d"
			// here and throws NumberFormatException.
			this.uniqueCollectionId = Integer.parseInt(ret[2]);
		}
	}

	public LunaCollectionId(String instId, String collId, int uniqueCollId)
	{
		this.institutionId = instId;
		this.collectionId = collId;
		this.uniqueCollectionId = uniqueCollId;
	}

	@Override
	public String toString()
	{
		String result;
		try
		{
			// Each part is encoded on its own, so a "~" inside a value comes out as %7E and cannot
			// be mistaken for a separator. A null field is written as the text "null" by
			// String.valueOf.
			result = URLEncoder.encode(String.valueOf(this.institutionId), "UTF-8") +
						TRIPLET_SEPARATOR +
						URLEncoder.encode(String.valueOf(this.collectionId), "UTF-8") +
						TRIPLET_SEPARATOR +
						URLEncoder.encode(String.valueOf(this.uniqueCollectionId), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform supports UTF-8, so this branch only joins the raw values as a
			// fallback.
			result = this.institutionId + TRIPLET_SEPARATOR + this.collectionId + TRIPLET_SEPARATOR + this.uniqueCollectionId;
		}

		return result;
	}

	public String getInstitutionId()
	{
		return institutionId;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public int getUniqueCollectionId()
	{
		return uniqueCollectionId;
	}

	public void setInstitutionId(String institutionId)
	{
		this.institutionId = institutionId;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	public void setUniqueCollectionId(int uniqueCollectionId)
	{
		this.uniqueCollectionId = uniqueCollectionId;
	}

	public boolean isValid()
	{
		return !StringUtils.isEmpty(institutionId) && !StringUtils.isEmpty(collectionId) && (uniqueCollectionId >= 0);
	}

	/**
	 * Stricter than isValid because it also rejects a unique id of 0. For example, "inst~coll"
	 * parses to unique id 0, which passes isValid but fails this check.
	 */
	public boolean isValidCollection()
	{
		boolean isValidCollection=false;
		if(isValid() && getUniqueCollectionId()!=0){
			isValidCollection=true;
		}
		return isValidCollection;
	}

	@Override
	public boolean equals(Object compareTo)
	{
		// Comparing getClass means an instance of a subclass never equals a LunaCollectionId.
		if(compareTo == null || getClass()!=compareTo.getClass()){
			return false;
		}
		LunaCollectionId compareObj = (LunaCollectionId)compareTo;
		if(uniqueCollectionId==compareObj.getUniqueCollectionId()
		   && StringUtils.equals(collectionId, compareObj.getCollectionId())
		   && StringUtils.equals(institutionId, compareObj.getInstitutionId()))
		{
			return true;

		}

		return false;
	}

	@Override
	public int hashCode()
	{
		// Consistent with equals, since equal objects share uniqueCollectionId; ids that differ
		// only in their string parts fall into the same hash bucket.
		return uniqueCollectionId;
	}
}
