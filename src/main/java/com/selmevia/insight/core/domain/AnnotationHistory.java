/*
 * Records one change to an annotation: the value written, the user and creator type and name
 * behind it, when it was made and for what purpose, linked to its annotation by annotationId.
 * Annotation keeps a sorted list of these and copies the values of entries whose creatorName
 * equals one of the two mapKurator constants into its search terms. Equality and hashing use only
 * creatorName, creatorType, value and modifiedTimestamp, so entries with different ids or
 * annotation ids can still be equal.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class AnnotationHistory implements Serializable {
	private final static long serialVersionUID = -8687191408139209137L;
	
	protected int id;
	protected int annotationId;
	protected int userId;
	protected String value;
	protected String modifiedTimestamp;
	protected String purpose;

    protected String creatorType;
    protected String creatorName;

    public final static String CREATOR_NAME_SOFTWARE = "Software";

    public final static String CREATOR_METHOD_MAPKURATOR_OCR = "mapKurator:ocr";
    public final static String CREATOR_METHOD_MAPKURATOR_POST_OCR = "mapKurator:post-ocr-correction";

    /**
     * Leaves every string null and every int 0, for callers that fill the entry through setters.
     */
    public AnnotationHistory(){

    }

	/**
	 * Leaves id at 0 and both creator fields null, so an entry built this way never passes the
	 * mapKurator creator check in Annotation.getSearchableTerms until setCreatorName is called.
	 */
	public AnnotationHistory(int annotationId, int userId, String value,
			String modifiedTimestamp, String purpose) {
		this.annotationId = annotationId;
		this.userId = userId;
		this.value = value;
		this.modifiedTimestamp = modifiedTimestamp;
		this.purpose = purpose;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAnnotationId() {
		return annotationId;
	}

	public void setAnnotationId(int annotationId) {
		this.annotationId = annotationId;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(String modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getPurpose() {
		return purpose;
	}

	public void setPurpose(String purpose) {
		this.purpose = purpose;
	}

    public String getCreatorType() {
        return creatorType;
    }

    public void setCreatorType(String creatorType) {
        this.creatorType = creatorType;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    @Override
    public String toString() {
        // Each non-null part gets a "-" prefix, e.g. id 3, creatorName "Software" and value "Rome"
        // give "AnnotationHistory[3]: -Software-Rome".
        return "AnnotationHistory["+this.id+"]: " +
               (getCreatorName() != null ? "-"+getCreatorName() : "") +
               (getCreatorType() != null ? "-"+getCreatorType() : "") +
               (getValue() != null ? "-"+getValue() : "") +
               (getModifiedTimestamp() != null ? "-"+getModifiedTimestamp() : "");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // AnnotationHistory.
        if (getClass() != o.getClass()) {
            return false;
        }

        AnnotationHistory hist = (AnnotationHistory)o;
        return StringUtils.equals(this.creatorName, hist.getCreatorName()) &&
            StringUtils.equals(this.creatorType, hist.getCreatorType()) &&
            StringUtils.equals(this.value, hist.getValue()) &&
            StringUtils.equals(this.modifiedTimestamp, hist.getModifiedTimestamp());
    }

    @Override
    public int hashCode() {
        int result = 0;
        // A null field hashes like "" (0), so an entry with all four fields null hashes to 0; null
        // and "" hash alike but are not equal, which the equals/hashCode contract allows.
        result = 31 * result + (creatorName == null ? "".hashCode() :  creatorName.hashCode());
        result = 31 * result + (creatorType == null ? "".hashCode() :  creatorType.hashCode());
        result = 31 * result + (value == null ? "".hashCode() :  value.hashCode());
        result = 31 * result + (modifiedTimestamp == null ? "".hashCode() :  modifiedTimestamp.hashCode());
        return result;
    }
    
}
