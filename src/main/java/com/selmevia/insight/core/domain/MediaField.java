/*
 * Describes one metadata field of a media collection: its ids, names, W4 type and group, and the
 * flags and sort positions that decide where it is shown, searched, sorted and faceted. Instances
 * are filled by the constructors or through the setters, and Jackson reads and writes them through
 * the same accessors. Equality and hashing use only the case-folded field name and the collection
 * id that InsightCoreUtils derives from the field. compareTo orders by defaultCollectionSort
 * alone, so sorting and equality look at different members.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaField implements Comparable<MediaField>, Serializable {

	/**
	 * Changing this value makes previously serialized fields fail to deserialize.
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
	 * Held as free text: setW4Type and String store it unchecked, and only getType turns it into a
	 * W4Type.
	 */
	protected String w4Type;
	protected boolean sortable;
	protected boolean searchable;
	protected boolean previewField;
	protected boolean summaryDescriptionField;
	protected int displayOrder;
	protected boolean dateField;
	protected boolean defaultDateField;
	protected boolean isDisplayTitleField;
	protected boolean isRelatedItemField;
	protected boolean isFacetField;
	protected boolean isFacetAlphaSorted;
	

	protected boolean expandableString = false;

	/**
	 * Metadata group of the field. A new field is in DEFAULT unless the seven-argument constructor
	 * or setFieldGrp picks another, and isDefaultFldGrp tests for DEFAULT.
	 */
	public enum fieldGroupType{
		MEDIA_CUSTOM, MEDIA_EXIF, MEDIA_XMP, MEDIA_IPTC, DEFAULT;
		/**
		 * Gives the lower-case labels used by getFieldGrpString; DEFAULT gives "default".
		 */
		@Override
		public String toString() {
			// Each of the four named groups has its own case, so the default branch covers
			// DEFAULT, and any constant added without a case would also print as "default".
			switch(this) {
			case MEDIA_CUSTOM: return "custom";
			case MEDIA_EXIF: return "exif";
			case MEDIA_IPTC: return "iptc";
			case MEDIA_XMP: return "xmp";
			default: return "default";
			}
		}
		
	}
	protected fieldGroupType fieldGrp = fieldGroupType.DEFAULT;

	protected int summaryDescriptionFieldSort;
	protected int previewFieldSort;
	/**
	 * The only member compareTo reads; it is 0 until set, so fields that were never given a sort
	 * position sort together.
	 */
	protected int defaultCollectionSort;
	/**
	 * Starts at -1, not 0, so an order that was never set differs from an explicit 0.
	 */
	protected int facetFieldOrder = -1;
	protected String facetCustomName;


	/**
	 * Both false until set, and read back through getRequired and getMultivalued rather than
	 * through is-prefixed getters.
	 */
	protected boolean isRequired = false;
	protected boolean isMultivalued = false;

	/**
	 * Starts at 255 when never set, and setMaxValueLength accepts any int.
	 */
	protected int maxValueLength = 255;	
	protected int minValueLength = 0;
	protected String fieldRef = null;
	

	/**
	 * The four W4 categories; getType matches w4Type against these names exactly.
	 */
	public static enum W4Type {
		WHO,
		WHAT,
		WHERE,
		WHEN;

		public String getDisplayName() {
			// Lower-cases the name, then capitalizes the first letter, so WHERE becomes "Where".
			return StringUtils.capitalize(name().toLowerCase());
		}
	}

	/**
	 * Delegates with a null parent name, so fieldGrp stays DEFAULT and every member it does not
	 * take keeps its initial value.
	 */
	public MediaField(int id, int type, String name, String displayName,
			int displayOrder) {
		this(id, type, name, displayName, displayOrder, null);
	}

	/**
	 * Goes through the setters rather than the fields. Members it does not take keep their initial
	 * values, such as facetFieldOrder -1 and maxValueLength 255.
	 */
	public MediaField(int id, int type, String name, String displayName,
			int displayOrder, String parentName) {
		setFieldId(id);
		setFieldType(type);
		setFieldName(name);
		setDisplayName(displayName);
		setDisplayOrder(displayOrder);
		setParentName(parentName);
	}


	public MediaField(int id, int type, String name, String displayName, int displayOrder, String parentName, fieldGroupType fieldGrp) {
		this(id,type,name,displayName,displayOrder,parentName);
		// Runs after delegation, so it replaces the DEFAULT group. A null argument leaves fieldGrp
		// null, and getFieldGrpString then throws NullPointerException.
		this.fieldGrp = fieldGrp;
	}

	/**
	 * Can be null after the seven-argument constructor or setFieldGrp has been given null.
	 */
	@JsonIgnore
	public fieldGroupType getFieldGrp() {
		return fieldGrp;
	}
	
	/**
	 * Gives the label from fieldGroupType.toString rather than the constant name, so MEDIA_EXIF
	 * gives "exif".
	 */
	@JsonIgnore
	public String getFieldGrpString() {
		return fieldGrp.toString();
	}

	/**
	 * Accepts null with no check, and replaces any group a constructor set.
	 */
	public void setFieldGrp(fieldGroupType fieldGrp) {
		this.fieldGrp = fieldGrp;
	}
	
	@JsonIgnore
	public boolean isDefaultFldGrp() {
		// Only DEFAULT counts, and a null group returns false.
		if (this.fieldGrp==fieldGroupType.DEFAULT) {
			return true;
		} else {
			return false;
		}		
	}

	/**
	 * Leaves every member at its initial value: ids and flags 0 or false, names null, fieldGrp
	 * DEFAULT, facetFieldOrder -1 and maxValueLength 255.
	 */
	public MediaField() {}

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getFieldId() {
		return fieldId;
	}

	public void setFieldId(int fieldId) {
		this.fieldId = fieldId;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * Only fieldName and the collection id take part; fieldId, displayName and the flags do not.
	 * So a field named "Title" and one named "TITLE" in the same collection are equal, even with
	 * different ids.
	 */
	@Override
	public boolean equals(Object o) {
		// Field names compare ignoring case, as do the collection ids from InsightCoreUtils. Two
		// null names count as equal.
		if (o!=null && 
				o instanceof MediaField && 	 
				StringUtils.equalsIgnoreCase(this.fieldName, ((MediaField) o).fieldName)
				&& StringUtils.equalsIgnoreCase(InsightCoreUtils.getCollectionIdFromMediaField(this), InsightCoreUtils.getCollectionIdFromMediaField((MediaField)o))) 
		{
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Case-folded like equals, so fields that are equal share a hash code.
		return 31 * foldedHash(this.fieldName) + foldedHash(InsightCoreUtils.getCollectionIdFromMediaField(this));
	}

	/**
	 * Hashes like String.hashCode, but over folded characters, and gives 0 for null. For "Ab" it
	 * gives 31 * 97 + 98 = 3105, the same as for "AB" or "ab".
	 */
	private static int foldedHash(String s) {
		if (s == null) {
			return 0;
		}
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Lower-casing the upper-case form folds each character the same way
			// String.equalsIgnoreCase compares it, so characters that count as equal there add the
			// same value here.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}


	public String getW4Type() {
		return w4Type;
	}

	public void setW4Type(String w4Type) {
		this.w4Type = w4Type;
	}
	
	/**
	 * Sets w4Type exactly as setW4Type does.
	 */
	public void String(String type) {
        this.w4Type = type;
    }

	
	@JsonIgnore
	public W4Type getType() {
		// Maps w4Type to W4Type by exact, case-sensitive name. "WHERE" gives WHERE, while "where",
		// an unknown name or null gives null instead of throwing.
		try {
			return W4Type.valueOf(w4Type);
		} catch (NullPointerException | IllegalArgumentException e) {			
			return null;
		}   
	}
	
	public boolean isSortable() {
		return sortable;
	}

	public void setSortable(boolean sortable) {
		this.sortable = sortable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isSearchable() {
		return searchable;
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
		dateField = date;
	}

	@Override
	public String toString() {
		// A null or empty displayName prints as nothing, as in "MediaField[7]:".
		return "MediaField["+this.fieldId+"]:"+StringUtils.defaultIfEmpty(this.displayName, "");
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

	public int getPreviewFieldSort() {
		return previewFieldSort;
	}

	public void setPreviewFieldSort(int previewFieldSort) {
		this.previewFieldSort = previewFieldSort;
	}

	public int getSummaryDescriptionFieldSort() {
		return summaryDescriptionFieldSort;
	}

	public void setSummaryDescriptionFieldSort(int summaryDescriptionFieldSort) {
		this.summaryDescriptionFieldSort = summaryDescriptionFieldSort;
	}

	/**
	 * The stored int. equals and hashCode do not read it directly; they go through
	 * InsightCoreUtils.
	 */
	public int getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(int collectionId) {
		this.collectionId = collectionId;
	}

	public int getDefaultCollectionSort() {
		return defaultCollectionSort;
	}

	public void setDefaultCollectionSort(int defaultCollectionSort) {
		this.defaultCollectionSort = defaultCollectionSort;
	}

	@Override
	public int compareTo(MediaField o) {
		// Sorts ascending by defaultCollectionSort, so 2 against 5 gives -3. If the difference
		// falls outside the int range it wraps and the sign flips, so values are expected to stay
		// far from the int limits.
		return (this.defaultCollectionSort - o.defaultCollectionSort);
	}

	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	public String getFieldRef() {
		return fieldRef;
	}

	public void setFieldRef(String ref) {
		this.fieldRef = ref;
	}

	public boolean getRequired() {
		return isRequired;
	}

	public void setRequired(boolean b) {
		this.isRequired = b;
	}

	public int getMaxValueLength() {
		return maxValueLength;
	}

	public void setMaxValueLength(int i) {
		this.maxValueLength = i;
	}
	
	@JsonIgnore
	public boolean isExpandableString() {
		return expandableString;
	}

	public void setExpandableString(boolean isExpandableString) {
		this.expandableString = isExpandableString;
	}

	public boolean getMultivalued() {
		return isMultivalued;
	}

	public void setMultivalued(boolean isMultivalued) {
		this.isMultivalued = isMultivalued;
	}

	public boolean isRelatedItemField() {
		return isRelatedItemField;
	}

	public void setRelatedItemField(boolean isRelatedItemField) {
		this.isRelatedItemField = isRelatedItemField;
	}

	public boolean isFacetField() {
		return isFacetField;
	}

	public void setFacetField(boolean isFacetField) {
		this.isFacetField = isFacetField;
	}

	public int getFacetFieldOrder() {
		return facetFieldOrder;
	}

	/**
	 * Any int is stored, and -1 is the value a never-set order reports, so setting -1 makes a set
	 * order look unset.
	 */
	public void setFacetFieldOrder(int facetFieldOrder) {
		this.facetFieldOrder = facetFieldOrder;
	}

	public String getFacetCustomName() {
		return facetCustomName;
	}

	public void setFacetCustomName(String facetCustomName) {
		this.facetCustomName = facetCustomName;
	}

	public boolean isFacetAlphaSorted() {
		return isFacetAlphaSorted;
	}

	public void setFacetAlphaSorted(boolean isFacetAlphaSorted) {
		this.isFacetAlphaSorted = isFacetAlphaSorted;
	}

	/**
	 * Stored apart from dateField; setting one does not change the other.
	 */
	public boolean isDefaultDateField() {
		return defaultDateField;
	}

	public void setDefaultDateField(boolean defaultDateField) {
		this.defaultDateField = defaultDateField;
	}	
	
}
