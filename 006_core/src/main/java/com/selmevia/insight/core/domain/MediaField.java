/*
 * Describes one metadata field of a media collection: its ids, name and display name, display and
 * sort flags, sort positions, a free-text W4 category and a format group. Instances are built
 * either through the constructors or empty and then filled through setters, and Jackson can bind
 * them while skipping unknown JSON properties. Two instances are equal when their field names
 * match ignoring case and the collection ids that InsightCoreUtils derives from them match
 * ignoring case, and hashCode is built to agree with that test. Natural ordering, by contrast,
 * looks only at defaultCollectionSort.
 */
package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * <p>  A media field.
 *
 * <p>It represents a field of XMP, EXIF, IPTC or other format attached to media.
 *
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaField implements Comparable<MediaField> , Serializable {

	/**
	 * Bumping this value makes older serialized forms of MediaField fail to deserialize.
	 */
	private static final long serialVersionUID = 3L;

    protected String institutionId;

    protected int uniqueCollectionId;

    protected int collectionId;

    protected int fieldId;

    protected int fieldType;

    protected String fieldName;

    protected String displayName;

    protected String parentName;

    /**
     * Kept as raw text rather than a W4Type, so it may hold any string; getType is what maps it
     * onto the enum.
     */
    protected String w4Type;

    protected boolean sortable;

    protected boolean previewField;

    protected boolean summaryDescriptionField;

    protected int displayOrder;

    protected boolean dateField;

    protected boolean isDisplayTitleField;

    public static enum fieldGroupType {
    	/**
    	 * Groups the field by the metadata format it comes from; toString gives the lowercase
    	 * label used by getFieldGrpString.
    	 */
    	MEDIA_CUSTOM, MEDIA_EXIF, MEDIA_XMP, MEDIA_IPTC, DEFAULT;

    	@Override
    	public String toString() {
    		switch (this) {
    		case MEDIA_CUSTOM:
    			return "custom";
    		case MEDIA_EXIF:
    			return "exif";
    		case MEDIA_IPTC:
    			return "iptc";
    		case MEDIA_XMP:
    			return "xmp";
    		default:
    			return "default";
    		}
    	}

    }

    /**
     * Fields start in DEFAULT, so isDefaultFldGrp is true until setFieldGrp is called.
     */
    protected fieldGroupType fieldGrp = fieldGroupType.DEFAULT; //DEFAULT

    protected int summaryDescriptionFieldSort;

    protected int previewFieldSort;

    protected int defaultCollectionSort;

     public enum W4Type {
        WHO, WHAT, WHERE, WHEN;

        public String getDisplayName() {
            // Lowercases the constant and capitalizes its first letter, so WHERE becomes "Where".
            return StringUtils.capitalize(this.name().toLowerCase());
        }
    }

	public MediaField(int id, int type, String name, String displayName, int displayOrder) {
        // Delegates with a null parentName, so fields built this way have no parent.
        this(id, type, name, displayName, displayOrder, null);
	}

    public MediaField(int id, int type, String name, String displayName, int displayOrder, String parentName) {
        this.setFieldId(id);
        this.setFieldType(type);
        this.setFieldName(name);
        this.setDisplayName(displayName);
        this.setDisplayOrder(displayOrder);
        this.setParentName(parentName);
    }

    /**
     * <p>
     * Returns the fieldGrp type - (ENUM)
     *
     * @return  Returns the fieldGroup type.
     */
    @JsonIgnore
    public fieldGroupType getFieldGrp() {
    	return fieldGrp;
    }

    /**
     * <p>
     * Returns the fieldGrp type - (String)
     *
     * @return  Returns the fieldGrp type.
     */
    @JsonIgnore
    public String getFieldGrpString() {
    	// Returns the enum's lowercase label, for example MEDIA_EXIF gives "exif".
    	return fieldGrp.toString();
    }

    /**
     * <p>
     * Sets the fieldGrp type
     *
     * @param   fieldGrp
     *          the field group type
     */
    public void setFieldGrp(fieldGroupType fieldGrp) {
        this.fieldGrp = fieldGrp;
    }

    /**
     * Excluded from JSON like the other group accessors; it is true only when fieldGrp is DEFAULT,
     * so a null group also gives false.
     */
    @JsonIgnore
    public boolean isDefaultFldGrp() {

    	if (fieldGrp == fieldGroupType.DEFAULT) {
        	return true;
        } else {
        	return false;
        }

    }

    /**
     * Leaves every field at its Java default apart from fieldGrp, which stays DEFAULT; callers
     * then fill it through the setters.
     */
    public MediaField() {
    }

    public String getInstitutionId() {
        return institutionId;
    }

    public void setInstitutionId(String institutionId) {
        this.institutionId = institutionId;
    }

    public int getUniqueCollectionId() {
        return uniqueCollectionId;
    }

    public void setUniqueCollectionId(int uniqueCollectionId) {
        this.uniqueCollectionId = uniqueCollectionId;
    }

    /**
     * Returns the displayName.
     * @return String
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the fieldId.
     * @return int
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * Returns the fieldName.
     * @return String
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Returns the fieldType.
     * @return int
     */
    public int getFieldType() {
        return fieldType;
    }

    /**
     * Sets the displayName.
     * @param displayName The displayName to set
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the fieldId.
     * @param fieldId The fieldId to set
     */
    public void setFieldId(int fieldId) {
        this.fieldId = fieldId;
    }

    /**
     * Sets the name.
     * @param name The name to set
     */
    public void setFieldName(String name) {
        this.fieldName = name;
    }

    /**
     * Sets the fieldType.
     * @param fieldType The fieldType to set
     */
    public void setFieldType(int fieldType) {
        this.fieldType = fieldType;
    }

    @Override
    public boolean equals(Object o) {
        // Both the field name and the derived collection id are compared ignoring case, and two
        // nulls count as equal, so "Title" in collection "a" equals "TITLE" in collection "A".
        if (o != null && o instanceof MediaField
                && StringUtils.equalsIgnoreCase(fieldName, ((MediaField) o).fieldName)
                && StringUtils.equalsIgnoreCase(InsightCoreUtils.getCollectionIdFromMediaField(this),
                    InsightCoreUtils.getCollectionIdFromMediaField((MediaField) o))) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Combines the same two values that equals compares, each hashed without regard to case,
        // so equal objects always get equal hash codes.
        return 31 * caseInsensitiveHash(fieldName)
                + caseInsensitiveHash(InsightCoreUtils.getCollectionIdFromMediaField(this));
    }

    /**
     * Null hashes to 0, matching equals, which treats two null names as equal.
     */
    private static int caseInsensitiveHash(String s) {
        if (s == null) {
            return 0;
        }
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each char to upper case and then to lower case mirrors the char test of
            // equalsIgnoreCase, so "Title" and "TITLE" both hash as if written "title".
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * @return the w4Type
     */
    public String getW4Type() {
        return w4Type;
    }

    /**
     * @param type the w4Type to set
     */
    public void setW4Type(String type) {
        this.w4Type = type;
    }

    /**
     * Sets w4Type exactly as setW4Type does, despite the method's name.
     */
    public void String(String type) {
        this.w4Type = type;
    }

    public W4Type getType() {
        try {
            // valueOf needs an exact constant name: "WHO" gives WHO, while "who" or any unknown
            // text throws IllegalArgumentException and a null w4Type throws NullPointerException,
            // and both cases return null here.
            return W4Type.valueOf(w4Type);
        } catch (NullPointerException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public int getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        this.displayOrder = displayOrder;
    }

    public boolean isDateField() {
        return dateField;
    }

    public void setDateField(boolean date) {
        this.dateField = date;
    }

    @Override
    public String toString() {
        // A null or empty display name prints as nothing, so id 7 with no display name gives
        // "MediaField[7]:".
        return "MediaField[" + fieldId + "]:" + StringUtils.defaultIfEmpty(displayName, "");
    }

    public boolean isPreviewField() {
        return previewField;
    }

    public void setPreviewField(boolean previewField) {
        this.previewField = previewField;
    }

    public boolean isSummaryDescriptionField() {
        return summaryDescriptionField;
    }

    public void setSummaryDescriptionField(boolean summaryDescriptionField) {
        this.summaryDescriptionField = summaryDescriptionField;
    }

    public boolean isDisplayTitleField() {
		return isDisplayTitleField;
	}

	public void setDisplayTitleField(boolean isDisplayTitleField) {
		this.isDisplayTitleField = isDisplayTitleField;
	}

	/** @return the previewFieldSort */
    public int getPreviewFieldSort() {
        return previewFieldSort;
    }

    /**
     * @param previewFieldSort
     *            the previewFieldSort to set
     */
    public void setPreviewFieldSort(int previewFieldSort) {
        this.previewFieldSort = previewFieldSort;
    }

    /** @return the summaryDescriptionFieldSort */
    public int getSummaryDescriptionFieldSort() {
        return summaryDescriptionFieldSort;
    }

    /**
     * @param summaryDescriptionFieldSort
     *            the summaryDescriptionFieldSort to set
     */
    public void setSummaryDescriptionFieldSort(int summaryDescriptionFieldSort) {
        this.summaryDescriptionFieldSort = summaryDescriptionFieldSort;
    }

    /** @return the collectionId */
    public int getCollectionId() {
        return collectionId;
    }

    /**
     * @param collectionId
     *            the collectionId to set
     */
    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * @return the defaultCollectionSort
     */
    public int getDefaultCollectionSort() {
        return defaultCollectionSort;
    }



    /**
     * @param defaultCollectionSort
     *            the defaultCollectionSort to set
     */
    public void setDefaultCollectionSort(int defaultCollectionSort) {
        this.defaultCollectionSort = defaultCollectionSort;
    }

    @Override
    public int compareTo(MediaField o) {
        // Sorts ascending by defaultCollectionSort, so values 3 and 5 give -2; fields that differ
        // in name but share a sort value compare as 0 even though equals is false.
        return this.defaultCollectionSort - o.defaultCollectionSort;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }
}
