package com.selmevia.insight.core.domain.search;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class AnnotationSearchFieldValue extends SearchFieldValue {

    public static String ANNOTATION_OCR_TEXT = "ocrText";
    public static String ANNOTATION_POST_OCR_TEXT = "postOcrText";
    public static String ANNOTATION_USER_CORRECTION_TEXT = "userCorrectionText";
    public static String ANNOTATION_ALL_TEXT = "allAnnotations";
    public static String ANNOTATION_SEARCH_FIELD = "simpleSearchField";
    
    /**
     * This string will be in all annotation search field values as their description(.e.g 'Seraching All Annotations). Since this can be i18n'ed
     * out, we'll purposefully put out a token message which later can be replaced in other layers if desired.
     */
    public static String DESC_PLACEOLDER = "[[ANNOTATIONS]]";
    
    private static final long serialVersionUID = 6833383872256103244L;

    /**
     * @return List of fields that pertain to annotation searches
     */
    public static List<String> getAnnotationSearchFields() {
        // A new list is built on every call, so a caller may change the returned list without
        // affecting later calls.
        List<String> fields = new ArrayList<String>();
        fields.add(ANNOTATION_OCR_TEXT);
        fields.add(ANNOTATION_POST_OCR_TEXT);
        fields.add(ANNOTATION_USER_CORRECTION_TEXT);
        fields.add(ANNOTATION_ALL_TEXT);

        return fields;
    }
    
    /**
     * Builds the placeholder, then the operator title, then the quoted values. Each value is
     * capitalized, and each value except the last is followed by its condition's display name. For
     * values "cat" and "dog" this gives "[[ANNOTATIONS]] <title> 'Cat <condition> Dog'". Null
     * entries are skipped.
     */
    public String getDescription() {
        StringBuilder description = new StringBuilder();
        description.append(AnnotationSearchFieldValue.DESC_PLACEOLDER);
        description.append(" " + getOperator().getTitleName());
        if (!CollectionUtils.isEmpty(searchValues)) {
            description.append(" '");
            for (int i = 0; i < searchValues.size(); i++) {
                SearchValue value = searchValues.get(i);
                if (value != null) {
                    if (i != 0) {
                        description.append(" ");
                    }
                    description.append(StringUtils.capitalize(value.getValue()));
                    if (i != searchValues.size() - 1) {
                        description.append(" " + value.getCondition().getDisplayName());
                    }
                }
            }
            description.append("'");
        }
        return description.toString();
    }
    
    public String getField() {
        // The all-annotations field is searched through the simple search field, so that name is
        // reported instead. Every other field passes through unchanged.
        if (ANNOTATION_ALL_TEXT.equals(field)) {
            return ANNOTATION_SEARCH_FIELD;
        }
        return field;
    }


}
