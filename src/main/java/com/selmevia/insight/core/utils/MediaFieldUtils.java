/*
 * Resolves each field of a media record to a MediaField and orders its values. In
 * getOrderedMediaFieldValues, each field name of a PublisherMedia goes through
 * constructMediaField, which asks getMediaField for the collection's own field and otherwise
 * builds one stamped by setCollection. Plain values are sorted into one list. Entity sub-field
 * values are gathered per hierarchy key by constructEntityFieldValues, ordered by HIERARCHY_ORDER
 * in getEntityFields and appended last. The FieldMapping and FieldValue overloads share the same
 * lookup, and all methods are static with no state kept between calls.
 */
package com.selmevia.insight.core.utils;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.talrabex.insight.server.Field;
import com.talrabex.insight.server.FieldMapping;
import com.talrabex.insight.server.FieldValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the MediaFields and MediaFieldValues of a media record from its published document
 * (PublisherMedia) or from the legacy server's field mappings, against the fields a collection
 * defines. Fields the collection does not define are made up on the fly from the record's own
 * display names.
 */
public class MediaFieldUtils {

    protected static final Log log = LogFactory.getLog(MediaFieldUtils.class);

    /**
     * Gates building fields the collection lacks in the plain PublisherMedia branch and the
     * FieldValue overload; the media-group branch and the FieldMapping overload build them
     * whatever its value.
     */
    private static final boolean allowUnknowMediaFields = true;

    /**
     * DISPLAY_PREFIX begins both other prefixes, so a startsWith test on it also matches media and
     * entity names.
     */
    private static final String DISPLAY_PREFIX = "_luna_display_";
    private static final String DISPLAY_MEDIA_PREFIX = "_luna_display_media_";
    private static final String DISPLAY_ENTITY_PREFIX = "_luna_display_entity_";

    /**
     * Returns null when pm is null or no field can be built; fieldName must not be null, nor mc
     * when pm is set. Media names become a new field of their group, placed like the collection's
     * group field; other names resolve to the collection's field or a new one named from the
     * record.
     */
    public static MediaField constructMediaField(MediaCollection mc, String fieldName, PublisherMedia pm) {
        MediaField toReturn = null;
        StringBuilder sb = new StringBuilder();
        if (pm != null) {
            if (fieldName.startsWith(DISPLAY_MEDIA_PREFIX)) { // a media field (media exif, media xmp, etc)
                String fieldValue = pm.getFieldValue(fieldName);
                if (fieldValue == null) {
                    log.debug("fieldName = " + fieldName + " does not have _luna_display_<field name>.");
                    return null;
                }
                // strip the media prefix and look up the media field of that group
                MediaField mf = null;
                MediaField.fieldGroupType mediaFieldGrp = null;
                // Example: "_luna_display_media_exif_Make" becomes field "Make" in group
                // MEDIA_EXIF, placed like the collection field named or displayed "MEDIA_EXIF";
                // fieldName holds the stripped name from here on.
                if (fieldName.startsWith("_luna_display_media_exif_")) {
                    fieldName = fieldName.substring("_luna_display_media_exif_".length());
                    mf = getMediaField(mc.getMediaFields(), "MEDIA_EXIF", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_EXIF;
                } else if (fieldName.startsWith("_luna_display_media_iptc_")) {
                    fieldName = fieldName.substring("_luna_display_media_iptc_".length());
                    mf = getMediaField(mc.getMediaFields(), "MEDIA_IPTC", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_IPTC;
                } else if (fieldName.startsWith("_luna_display_media_xmp_")) {
                    fieldName = fieldName.substring("_luna_display_media_xmp_".length());
                    mf = getMediaField(mc.getMediaFields(), "MEDIA_XMP", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_XMP;
                } else {
                    // Any other media name is taken as custom: its first 27 characters, the custom
                    // prefix's length, are cut whatever they hold.
                    fieldName = fieldName.substring("_luna_display_media_custom_".length());
                    mf = getMediaField(mc.getMediaFields(), "MEDIA_CUSTOM", mc);
                    mediaFieldGrp = MediaField.fieldGroupType.MEDIA_CUSTOM;
                }

                // With no group field in the collection, toReturn stays null and the record's
                // values of that group are dropped.
                if (mf != null) {
                    toReturn = new MediaField();
                    toReturn.setFieldName(fieldName);
                    toReturn.setDisplayName(fieldName);
                    sb.append("fieldName = " + fieldName + "\n");
                    toReturn.setFieldGrp(mediaFieldGrp);
                    toReturn.setParentName(mf.getParentName());
                    toReturn.setDisplayOrder(mf.getDisplayOrder());
                    setCollection(toReturn, mc, sb);
                }

            } else {
                toReturn = getMediaField(mc.getMediaFields(), fieldName, mc);
                if (toReturn == null && (allowUnknowMediaFields)) {
                    // The display name comes from the record, e.g. "title" with
                    // "_luna_display_title" = "Title" gets display name "Title"; with no such
                    // value no field is built.
                    String fieldValue = pm.getFieldValue(DISPLAY_PREFIX + fieldName);
                    if (fieldValue == null) {
                        log.debug("fieldName = " + fieldName + " does not have _luna_display_<field name>.");
                        return null;
                    }
                    toReturn = new MediaField();
                    toReturn.setFieldName(fieldName);
                    sb.append("fieldName = " + fieldName + "\n");
                    toReturn.setDisplayName(fieldValue);
                    setCollection(toReturn, mc, sb);
                }
            }

            // The StringBuilder gathers the attributes set above and is only written when debug
            // logging is on.
            if (log.isDebugEnabled()) {
                log.debug("\nLUNA7 Preparation: \n" + sb.toString() + "\n");
            }
        }
        return toReturn;
    }

    /**
     * Returns the collection's field of that name, or else a new field of the legacy server's
     * field mapping.
     */
    public static MediaField constructMediaField(MediaCollection mc, FieldMapping fieldMapping) {
        MediaField toReturn = null;
        StringBuilder sb = new StringBuilder();
        if (fieldMapping != null) {
            toReturn = getMediaField(mc.getMediaFields(), fieldMapping.getFieldName(), mc);
            // Only a field the collection lacks copies id, display order, type, sortable and date
            // flags from the mapping; a collection field is returned as it stands.
            if (toReturn == null) {
                toReturn = new MediaField();
                toReturn.setFieldName(fieldMapping.getFieldName());
                sb.append("fieldName = " + fieldMapping.getFieldName() + "\n");
                toReturn.setDisplayName(fieldMapping.getDisplayName());
                sb.append("displayName = " + fieldMapping.getDisplayName() + "\n");
                toReturn.setFieldId(fieldMapping.getFieldID());
                sb.append("fieldID = " + fieldMapping.getFieldID() + "\n");
                toReturn.setDisplayOrder(fieldMapping.getDisplayOrder());
                sb.append("displayOrder = " + fieldMapping.getDisplayOrder() + "\n");
                toReturn.setFieldType(fieldMapping.getFieldType());
                sb.append("fieldType = " + fieldMapping.getFieldType() + "\n");
                toReturn.setSortable(fieldMapping.isSortable());
                sb.append("sortable = " + fieldMapping.isSortable() + "\n");
                toReturn.setDateField(fieldMapping.isDate());
                sb.append("isDate = " + fieldMapping.isDate() + "\n");
                setCollection(toReturn, mc, sb);
            }

            if (log.isDebugEnabled()) {
                log.debug("\nLUNA7 Preparation: \n" + sb.toString() + "\n");
            }
        }
        return toReturn;
    }

    /**
     * Builds a MediaField from the FieldValue's Field or, when it has none, from its FieldMapping.
     */
    public static MediaField constructMediaField(MediaCollection mc, FieldValue fieldValue) {
        MediaField toReturn = null;

        if (fieldValue != null) {
            if (fieldValue.getField() != null) {
                String fname = "";
                if (!fieldValue.isFieldGroupName) {
                    fname = fieldValue.getField().getFieldName();
                } else {
                    fname = fieldValue.getField().getFieldDisplayName();
                }
                // With assertions enabled a group name stops here with an AssertionError naming
                // the collection; otherwise lookup goes on by display name.
                assert !fieldValue.isFieldGroupName : " THERE is a field that uses fieldDisplay name because isFieldGroupName is true, field display name = " +
                        fname + ", collection name = " + mc.getCollectionName();
                toReturn = getMediaField(mc.getMediaFields(), fname, mc);
                // The built field copies only the Field's own attributes, names it by getFieldName
                // even for a group name, and gets no setCollection call.
                if (toReturn == null && allowUnknowMediaFields) {
                    Field field = fieldValue.getField();
                    toReturn = new MediaField();
                    toReturn.setFieldName(field.getFieldName());
                    toReturn.setDisplayName(field.getFieldDisplayName());
                    toReturn.setFieldId(field.getFieldID());
                    toReturn.setDisplayOrder(field.getFieldDisplayOrder());
                    toReturn.setFieldType(field.getFieldType());
                }
            } else if (fieldValue.getFieldMapping() != null) {
                // That overload builds an unknown field regardless of allowUnknowMediaFields.
                toReturn = constructMediaField(mc, fieldValue.getFieldMapping());
            }
        }

        return toReturn;
    }

    /**
     * A field of the collection that the record does not carry, e.g. a summary written elsewhere.
     */
    public static MediaField constructCustomMediaField(MediaCollection mc, String displayName, String fieldName) {
        MediaField toReturn = new MediaField();
        toReturn.setFieldName(fieldName);
        toReturn.setDisplayName(displayName);
        setCollection(toReturn, mc, new StringBuilder());
        return toReturn;
    }

    private static void setCollection(MediaField mf, MediaCollection mc, StringBuilder sb) {
        mf.setInstitutionId(mc.getInstitutionId());
        sb.append("institutionId = " + mc.getInstitutionId() + "\n");
        // NumberUtils.toInt gives -1 for a null or non-numeric id: "12" gives 12, "abc" gives -1.
        mf.setCollectionId(NumberUtils.toInt(mc.getCollectionId(), -1));
        sb.append("collectionId = " + NumberUtils.toInt(mc.getCollectionId(), -1) + "\n");
        mf.setUniqueCollectionId(mc.getUniqueCollectionId());
        sb.append("uniqueCollectionId = " + mc.getUniqueCollectionId());
    }

    /**
     * Returns the first field in list order with the collection's institution (two nulls match),
     * the same unique collection id, and a name or display name equal to fieldName ignoring case,
     * e.g. "MEDIA_EXIF" finds "media_exif"; a null list, null name or no match gives null.
     */
    private static MediaField getMediaField(List<MediaField> mediaFields, String fieldName, MediaCollection mc) {
        MediaField toReturn = null;
        if (mediaFields != null && fieldName != null) {
            for (MediaField mf : mediaFields) {
                if (mf != null && StringUtils.equals(mf.getInstitutionId(), mc.getInstitutionId()) &&
                        mf.getUniqueCollectionId() == mc.getUniqueCollectionId() &&
                        (StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName) || StringUtils.equalsIgnoreCase(
                                mf.getDisplayName(), fieldName))) {
                    toReturn = mf;
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Files a value of an entity sub-field under its place in the entity hierarchy: hierarchyStr
     * is what follows "_luna_display_entity_<field>_" in the record, e.g. "#1" for the first
     * entity, "#1_2" for the second part of the first.
     */
    @SuppressWarnings("unchecked")
    public static void constructEntityFieldValues(String hierarchyStr, MediaFieldValue mediaFieldValue,
            Map<String, List<?>> entityFieldValues) {
        // Map values must be lists of MediaFieldValue; the first value of a hierarchy key creates
        // its list, later ones append in call order.
        List<MediaFieldValue> values = (List<MediaFieldValue>) entityFieldValues.get(hierarchyStr);
        if (values == null) {
            values = new ArrayList<MediaFieldValue>();
            entityFieldValues.put(hierarchyStr, values);
        }
        values.add(mediaFieldValue);
    }

    /**
     * Returns the filed entity values entity by entity, in hierarchy order ("#1", "#1_1", "#1_2",
     * "#2", ..., numbers compared as numbers), each entity's values in field display order.
     */
    @SuppressWarnings("unchecked")
    public static List<MediaFieldValue> getEntityFields(Map<String, List<?>> entityFieldValues) {
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        // The keys are copied and sorted, since the map need not keep any order.
        List<String> hierarchies = new ArrayList<String>(entityFieldValues.keySet());
        Collections.sort(hierarchies, HIERARCHY_ORDER);
        for (String hierarchy : hierarchies) {
            // Each list is copied before sorting so the map's lists keep the order values were
            // filed in.
            List<MediaFieldValue> values = new ArrayList<MediaFieldValue>((List<MediaFieldValue>) entityFieldValues.get(hierarchy));
            Collections.sort(values);
            toReturn.addAll(values);
        }
        return toReturn;
    }

    /**
     * Appends the entity values after the record's other values.
     */
    public static void addEntityFields(List<MediaFieldValue> mediaFieldValues, List<MediaFieldValue> entityFields) {
        if (entityFields != null) {
            mediaFieldValues.addAll(entityFields);
        }
    }

    /**
     * Splits on '#' and '_' (empty pieces dropped) and compares piece by piece, digits as numbers,
     * else as text; when one is a prefix of the other the shorter comes first. Examples: "#2"
     * before "#10" (2 < 10, though "10" sorts first as text); "#1" before "#1_1" (lengths 1 and
     * 2); "#1_2" before "#10" (1 < 10).
     */
    private static final Comparator<String> HIERARCHY_ORDER = new Comparator<String>() {
        public int compare(String h1, String h2) {
            String[] p1 = StringUtils.split(h1, "#_");
            String[] p2 = StringUtils.split(h2, "#_");
            for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
                int c = NumberUtils.isDigits(p1[i]) && NumberUtils.isDigits(p2[i])
                        ? Long.compare(NumberUtils.toLong(p1[i]), NumberUtils.toLong(p2[i]))
                        : p1[i].compareTo(p2[i]);
                if (c != 0) {
                    return c;
                }
            }
            return p1.length - p2.length;
        }
    };

    /**
     * The values of a record's fields, for a search result: fields the collection hides (negative
     * display order) are left out, collection fields come first, the rest in display order, then
     * the entity values.
     */
    public static List<MediaFieldValue> getOrderedMediaFieldValues(PublisherMedia pm, MediaCollection mc) {
        List<MediaFieldValue> toReturn = new ArrayList<MediaFieldValue>();
        if (pm == null || mc == null) {
            return toReturn;
        }
        Set<String> fieldNameSet = pm.getFieldNames();
        Map<String, List<?>> entityFieldValues = new HashMap<String, List<?>>();
        for (String fieldName : fieldNameSet) {
            if (fieldName == null) {
                continue;
            }
            MediaField mediaField = constructMediaField(mc, fieldName, pm);
            // A field that could not be built or has a negative display order is skipped before
            // any value is read.
            if (mediaField == null || mediaField.getDisplayOrder() < 0) {
                continue;
            }
            // A field with a parent name is an entity unless its name is itself a media or entity
            // name; only its sub-keys' values are kept, not its own.
            if (mediaField.getParentName() != null && !fieldName.startsWith("_luna_media_")
                    && !fieldName.startsWith(DISPLAY_MEDIA_PREFIX)
                    && !fieldName.startsWith(DISPLAY_ENTITY_PREFIX)) {
                // an entity: its values are under _luna_display_entity_<field>_#...
                String entityPrefix = DISPLAY_ENTITY_PREFIX + fieldName + "_#";
                for (String thisFieldName : fieldNameSet) {
                    if (thisFieldName != null && thisFieldName.startsWith(entityPrefix)) {
                        // Cuts the 21-character entity prefix, the field name and the underscore:
                        // field "creator" with key "_luna_display_entity_creator_#1_2" gives
                        // "#1_2". Every record name is scanned for each entity field.
                        String hierarchyStr = thisFieldName.substring(DISPLAY_ENTITY_PREFIX.length() + fieldName.length() + 1);
                        for (String value : valuesOf(pm, thisFieldName)) {
                            constructEntityFieldValues(hierarchyStr, new MediaFieldValue(mediaField, value), entityFieldValues);
                        }
                    }
                }
            } else {
                // Collection fields are pinned to display order 1.
                if (fieldName.startsWith("_luna_collection")) {
                    // This changes the object constructMediaField returned, which can be the
                    // collection's own field, so order 1 stays on it for later calls.
                    mediaField.setDisplayOrder(1);
                }
                for (String value : valuesOf(pm, fieldName)) {
                    toReturn.add(new MediaFieldValue(mediaField, value));
                }
            }
        }
        // stable, so the values of a field keep their order
        Collections.sort(toReturn);
        // Entity values are appended after the sort so it does not move them among the plain
        // values.
        addEntityFields(toReturn, getEntityFields(entityFieldValues));
        return toReturn;
    }

    /**
     * A list is used only when it holds two or more values; otherwise the single value is read and
     * none gives an empty list, so a one-element list and a plain value come out alike.
     */
    private static List<String> valuesOf(PublisherMedia pm, String fieldName) {
        List<String> values = pm.getFieldValueList(fieldName);
        if (values != null && values.size() > 1) {
            return values;
        }
        String value = pm.getFieldValue(fieldName);
        return value == null ? Collections.<String>emptyList() : Collections.singletonList(value);
    }
}
