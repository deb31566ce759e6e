package com.selmevia.insight.core.domain;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Gives a book page ({@link ExternalMedia}) the field values of its parent {@link LunaMedia} book, preceded by a
 * synthesized page-number field.
 */
public final class BookPageMetadata {

    static final String PAGE_FIELD_NAME = "bookPageNumber";
    static final String PAGE_FIELD_DISPLAY_NAME = "Page";

    private BookPageMetadata() {
    }

    /**
     * Returns a serialized copy of {@code page}. When {@code parentBook} is not {@code null}, the copy's field
     * values are replaced by the synthesized {@value #PAGE_FIELD_DISPLAY_NAME} field (taken from the page's
     * description, if not blank) followed by the parent book's field values. A field identity seen earlier
     * wins over a later one with the same identity. When {@code parentBook} is {@code null}, the copy keeps the
     * field values it already carried.
     */
    public static ExternalMedia withInheritedRecord(ExternalMedia page, LunaMedia parentBook) {
        // Works on a serialized copy so the caller's page is never changed. Everything reachable
        // from page must be Serializable, or the clone fails.
        ExternalMedia copy = (ExternalMedia) SerializationUtils.clone(page);
        if (parentBook == null) {
            return copy;
        }
        List<MediaFieldValue> merged = new ArrayList<>();
        Set<String> seenFieldIds = new HashSet<>();

        // A null or blank description adds no page field, which leaves the name free for a book
        // field.
        String pageNumber = page.getDescription();
        if (StringUtils.isNotBlank(pageNumber)) {
            merged.add(new MediaFieldValue(pageField(), pageNumber));
            // Uses the same "name:" form that fieldIdentity builds, so a book field named
            // bookPageNumber is dropped in favour of the page number.
            seenFieldIds.add("name:" + PAGE_FIELD_NAME);
        }

        List<MediaFieldValue> bookFields = parentBook.getFieldValues();
        if (bookFields != null) {
            for (MediaFieldValue fv : bookFields) {
                // Null entries and values without a field are skipped. Set.add returns false for
                // an identity already seen, so the first occurrence wins.
                if (fv != null && fv.getField() != null
                        && seenFieldIds.add(fieldIdentity(fv.getField()))) {
                    merged.add(new MediaFieldValue(fv.getField(), fv.getValue()));
                }
            }
        }
        // Replaces the copy's values even when merged is empty.
        copy.setFieldValues(merged);
        return copy;
    }

    private static MediaField pageField() {
        MediaField f = new MediaField();
        f.setFieldName(PAGE_FIELD_NAME);
        f.setDisplayName(PAGE_FIELD_DISPLAY_NAME);
        f.setDisplayOrder(0);
        return f;
    }

    /** Identifies a field by its name when present, otherwise by its id, otherwise by its trimmed display name. */
    private static String fieldIdentity(MediaField field) {
        if (StringUtils.isNotBlank(field.getFieldName())) {
            return "name:" + field.getFieldName();
        }
        // An id of zero or below counts as no id.
        if (field.getFieldId() > 0) {
            return "id:" + field.getFieldId();
        }
        // Fields with no name, no positive id and a blank display name all map to "label:", so
        // only the first of them is kept.
        return "label:" + StringUtils.trimToEmpty(field.getDisplayName());
    }
}
