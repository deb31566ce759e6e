/*
 * Turns a media record into a Lucene Document and sends the same values to a PublisherMedia. The
 * LunaMedia overload reads each LuceneAttribute from the bean's properties and reads every field
 * value into one map. It then hands the map to the map overload, which writes indexed fields:
 * stored attribute fields, sortable, wildcard and full-text copies of media fields, W4 reserved
 * fields and one catch-all simple-search field. A missing required attribute makes the result
 * null. The facet delimiter list controls how W4 values are split, simpleSearchTokens changes the
 * simple-search text, and storableFields supplies the exact casing of field names.
 */
package com.selmevia.insight.core.lucene;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.BufferedReader;
import java.io.IOException;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.Term;

public class LuceneDocumentFactory {

	private static final Log log = LogFactory.getLog(LuceneDocumentFactory.class);
	
	/**
	 * Name of the catch-all field: a space-separated join of every attribute value and every
	 * searchable field value, indexed but not stored.
	 */
	public static final String SIMPLE_SEARCH_FIELD = "simpleSearchField";
	/**
	 * Values under this name are indexed unstored only, with no sortable or wildcard copy and no
	 * share in the simple-search text.
	 */
	public static final String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	public static final String DEFAULT_DATE_FIELD = "defaultDateField";
	public static final String ANCILLARY_INDEX_FIELD = "ancillaryIndexField";

    /**
     * Media fields whose names start with this prefix get no _sortable copy; W4 fields are named
     * with this prefix plus the lowercased W4 type.
     */
    public static final String LUNA_RESERVED_INDEX_FIELD_PREFIX = "_luna_";

    public static final String MEDIA_PREFIX = "_luna_media_";
    public static final String MEDIA_ID = "_luna_media_id";
    public static final String MEDIA_RESOLUTION = "_luna_media_resolution_";
    public static final String MEDIA_FORMAT = "_luna_media_format_";
    public static final String MEDIA_TYPE = "_luna_media_type_";
    public static final String MEDIA_WIDTH = "_luna_media_width_";
    public static final String MEDIA_HEIGHT = "_luna_media_height_";

    public static final String DATE_SUFFIX = "_dt";
    public static final String LUNA_COLLECTION_NAME = "_luna_collection";

    public static final String LUNA_DISPLAY_FIELD_PREFIX = "_luna_display_";
    public static final String LUNA_DISPLAY_ORDER_PREFIX = "_luna_display_order_";
    public static final String LUNA_MEDIA_RESTRICTION_FIELD = "_luna_media_restricted_to";
    public static final String LUNA_RECORD_RESTRICTION_FIELD = "_luna_record_restricted_to";
    public static final String LUNA_COLLECTION_OWNER_FIELD = "_luna_collection_owner";

    /**
     * Bean properties copied from a media object, in declaration order; a required constant with
     * no value makes the map overload return null.
     */
    public enum LuceneAttribute {
        id("id", true),
        uniqueCollectionID("uniqueCollectionId", true),
        objectID("objectId", true),
        mediaId("mediaId", true),

        institutionId("institutionId", true),
        urlSize0("urlSize0", true),
        urlSize1("urlSize1", true),
        urlSize2("urlSize2", true),

        urlSize3("urlSize3", false),
        urlSize4("urlSize4", false),
        urlSize5("urlSize5", false),
        urlSize6("urlSize6", false),
        urlSize7("urlSize7", false),
        urlSize8("urlSize8", false),

        urlSource("urlSource", false),

        mediaCollectionId("mediaCollectionId", true),
        mediaType("mediaType", true),
        displayTitle("displayTitle", false),
        canonicalServerAddress("canonicalServerAddress", false),
        referenceMediaId("referenceMediaId", false),
        refUrlSize0("refUrlSize0", false),
        refUrlSize1("refUrlSize1", false),
        refUrlSize2("refUrlSize2", false),
        refUrlSize3("refUrlSize3", false),
        refUrlSize4("refUrlSize4", false),
        uri("uri", false);



        protected String attributeName;

        protected boolean required;

        /**
         * Leaves attributeName null, so getAttributeName falls back to the constant's own name;
         * every constant shown uses the two-argument form instead.
         */
        LuceneAttribute() {
        }

        LuceneAttribute(String attributeName, boolean required) {
            this.attributeName = attributeName;
            this.required = required;
        }

        public String getAttributeName() {
            if (StringUtils.isEmpty(attributeName)) {
                return this.toString();
            }
            return attributeName;
        }

        public boolean isRequired() {
            return required;
        }

        /**
         * Matches case-insensitively against getAttributeName, so "ID" and "id" both count.
         */
        public static boolean isLuceneAttribute(String s) {
            for (LuceneAttribute la : values()) {
                if (StringUtils.equalsIgnoreCase(s, la.getAttributeName())) return true;
            }
            return false;
        }

        /**
         * Returns the first case-insensitive match in declaration order, or null when nothing
         * matches.
         */
        public static LuceneAttribute findLuceneAttribute(String s) {
            for (LuceneAttribute la : values()) {
                if (StringUtils.equalsIgnoreCase(s, la.getAttributeName())) return la;
            }
            return null;
        }
    }

    public LuceneDocumentFactory(List<MediaField> storableFields, List<String> delimiter) {
        // The list is created before the setter runs because setStorableFields appends to it; a
        // null argument leaves it empty.
        this.storableFields = new ArrayList<MediaField>();
        setStorableFields(storableFields);
        // The delimiter list is kept as given; when it is null or empty, parseFieldValues returns
        // null and no W4 fields are ever written.
        this.facetValueDelimiter = delimiter;
    }
    public LuceneDocumentFactory(List<String> delimiter) {
        this(null, delimiter);

    }

    /**
     * Always throws, so every instance must be built with a delimiter list.
     */
    public LuceneDocumentFactory() throws Exception{

        throw new Exception("NO Delimiter!!!!");
    }

    protected List<MediaField> storableFields;
    protected Collection<String> simpleSearchTokens;
    protected List<String> facetValueDelimiter;
    /**
     * Text put in place of each simple-search token when building the extra copy in
     * appendToReservedFieldValue.
     */
    protected static final String SIMPLE_TOKEN_PLACEMENT = " ";

    public Collection<String> getSimpleSearchTokens() {
        return simpleSearchTokens;
    }

    public void setSimpleSearchTokens(Collection<String> simpleSearchTokens) {
        this.simpleSearchTokens = simpleSearchTokens;
    }

    /**
     * Appends rather than replaces, so repeated calls build up the list and duplicates are kept;
     * null is ignored.
     */
    public void setStorableFields(List<MediaField> mediaFields) {
        if (mediaFields != null) {
            this.storableFields.addAll(mediaFields);
        }
    }


    public Document constrcutMediaDocument(LunaMedia media, PublisherMedia publisherMedia) {

        Map<String, Object> data = new HashMap<String, Object>();
        Document doc = null;
        // A null media or a media without a collection yields a null Document, and publisherMedia
        // is then left untouched.
        if (media != null && media.getCollection() != null) {
            BeanMap bean = new BeanMap(media);
            for (LuceneAttribute la : LuceneAttribute.values()) {
                // Attributes whose property reads as null are skipped here, so the map overload
                // sees them as missing.
                if(bean.get(la.getAttributeName()) != null) {
                    data.put(la.getAttributeName(), bean.get(la.getAttributeName()));
                    // Each attribute goes to publisherMedia as well as to the map that becomes the
                    // Document.
                    publisherMedia.addField(la.getAttributeName(), bean.get(la.getAttributeName()));
                }
            }


            if (media.getFieldValues() != null) {
                List<Object> simpleSearchValues = new ArrayList<Object>();
                for (MediaFieldValue mfv : media.getFieldValues()) {
                    if (mfv != null && mfv.getField() != null && mfv.getField().getFieldName() != null && mfv.getValue() != null) {
                        String name = mfv.getField().getFieldName();

                        if (mfv.getField().isSearchable()) {
                            simpleSearchValues.add(mfv.getValue());
                        }
                        // When a field name appears in more than one value, the later value
                        // overwrites the earlier one in the map, while publisherMedia still
                        // receives every value below.
                        data.put(name, mfv.getValue());

                        // push each value of the field to the publisher media
                        if(name != null && !StringUtils.equalsIgnoreCase("mediaId",name) &&
                                !StringUtils.equalsIgnoreCase(SIMPLE_SEARCH_FIELD,name)  && !name.endsWith("_sortable")) {
                            List<Object> valueList = mfv.getValueList();
                            for(Object v: valueList) {
                                publisherMedia.addField(name, v);
                            }
                        }
                        if(mfv.getValue() != null && mfv.getValue().toString().indexOf(" of ") > -1) {
                            log.debug("constrcutMediaDocument(..): fieldname = " + name + ", value = " + mfv.getValue());
                        }
                    }
                }

                if (!simpleSearchValues.isEmpty()) {
                    // The whole list of searchable values is added as one field value, not one
                    // entry per value.
                    publisherMedia.addField(SIMPLE_SEARCH_FIELD, simpleSearchValues);
                }
            }

            // The map is passed on and entries are removed from it, so it must be a mutable map.
            doc = constrcutMediaDocument(data, media.getCollection().getMediaFields(), publisherMedia);
        }


        return doc;
    }

    /**
     * Gathers values by W4 type (WHAT, WHEN, WHERE, WHO) while a document is built, then writes
     * them in one pass to the Document and the PublisherMedia; it uses the outer class's delimiter
     * list to split them.
     */
    public class W4FieldValues {
        Map<String, List<String>> w4FieldValueMap = new HashMap<String, List<String>>();

        W4FieldValues() {
            w4FieldValueMap.put(MediaField.W4Type.WHAT.toString(), new ArrayList<String>());
            w4FieldValueMap.put(MediaField.W4Type.WHEN.toString(), new ArrayList<String>());
            w4FieldValueMap.put(MediaField.W4Type.WHERE.toString(), new ArrayList<String>());
            w4FieldValueMap.put(MediaField.W4Type.WHO.toString(), new ArrayList<String>());
        }

        /**
         * This tests getW4Type(), which append(MediaField, String) passes on, against the four
         * keys set in the constructor. append(String, String) throws a RuntimeException for any
         * other type.
         */
        boolean isW4Field(MediaField mf) {
            boolean b = false;
            if(mf != null) {
                // A MediaField with a null W4 type gives false, because the map has no null key.
                if(w4FieldValueMap.containsKey(mf.getW4Type())) {
                    b = true;
                }
            }
            return b;
        }

        void append(MediaField mf, String value) {
            if(isW4Field(mf)) {
                // A null MediaField or one with another W4 type is ignored here, so the
                // RuntimeException below is reached only through direct calls with an unknown
                // type.
                append(mf.getW4Type(), value);
            }
        }

        void append(String w4Type, String value) {
            List<String> fieldValues = w4FieldValueMap.get(w4Type);
            if (fieldValues != null) {
                fieldValues.add(value);
            } else {
                String m = "ERROR: Check W4 type";
                log.error(m);
                throw new RuntimeException(m);
            }
        }

        /**
         * Each gathered value is split by parseFieldValues, and each non-empty piece becomes an
         * unstored tokenized field named like "_luna_what"; a null value, or any value when no
         * delimiters are set, yields null and is dropped. Keys come from a HashMap, so the order
         * of types is not fixed.
         */
        void add(Document doc) {

            for (String k : w4FieldValueMap.keySet()) {
                List<String> fieldValues = w4FieldValueMap.get(k);
                if (fieldValues != null && fieldValues.size() > 0) {
                    for (String fieldValue : fieldValues) {
                        String[] fieldValuesParsed = parseFieldValues(fieldValue);
                        if(fieldValuesParsed != null) {
                            if(fieldValuesParsed.length > 0) {
                                for(String s: fieldValuesParsed) {
                                    if(s != null && s.length() > 0) {
                                        doc.add(new Field(LuceneDocumentFactory.LUNA_RESERVED_INDEX_FIELD_PREFIX + k.toLowerCase(), s, Field.Store.NO, Field.Index.TOKENIZED));
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }

        /**
         * Uses the same splitting and naming as add, but sends the pieces to the PublisherMedia
         * instead.
         */
        void addTo(PublisherMedia pm) {
            for (String k : w4FieldValueMap.keySet()) {
                List<String> fieldValues = w4FieldValueMap.get(k);
                if (fieldValues != null && fieldValues.size() > 0) {
                    for (String fieldValue : fieldValues) {
                        String[] fieldValuesParsed = parseFieldValues(fieldValue);
                        if(fieldValuesParsed != null) {
                            if(fieldValuesParsed.length > 0) {
                                for(String s: fieldValuesParsed) {
                                    if(s != null && s.length() > 0) {
                                        pm.addField(LuceneDocumentFactory.LUNA_RESERVED_INDEX_FIELD_PREFIX + k.toLowerCase(), s);
                                    }
                                }
                            }
                        }
                    }
                }
            }


        }


    }

    /**
     * Returns null rather than an empty array when the delimiter list or the value is empty, and
     * callers check for that null.
     */
    protected String[] parseFieldValues(String fieldValue) {
        String[] fieldValues = null;
        if (CollectionUtils.isNotEmpty(facetValueDelimiter) && StringUtils.isNotEmpty(fieldValue)) {
            fieldValues = ParsingUtils.splitIgnoreCaseTrim(fieldValue, facetValueDelimiter);
        }
        return fieldValues;
    }

	
	/**
	 * Constrcuts a Lucene Document with Generator specific attributes and Media Fields
	 * 
	 * @param rawData Raw data keyed by string name - describes Media object  
	 * @param allMediaFields All relevant MediaFields - describes all possible Media Fields
	 * @param pm PublisherMedia that receives the W4 field values
	 * @return Lucene Document. <code>null</code> if required attributes are not found in rawData object. 
	 */
	public Document constrcutMediaDocument(Map<String, Object> rawData, List<MediaField> allMediaFields, PublisherMedia pm) {
        Document doc = new Document();
        MediaField mf = null;
        String fieldName = null;
        String fieldValue = null;
        // Grows through appendToReservedFieldValue with attribute values and searchable field
        // values, and becomes SIMPLE_SEARCH_FIELD at the end.
        StringBuilder simpleSearchValue = new StringBuilder();
        W4FieldValues w4FieldValues = new W4FieldValues();

        // process Generator attributes
        for (LuceneAttribute la : LuceneAttribute.values()) {
            fieldName = la.getAttributeName();
            // Dates become year-only strings and Clobs are read in full; see properStringValue.
            fieldValue = properStringValue(rawData.get(fieldName));

            if (fieldValue != null) {
                // allMediaFields must not be null once any attribute has a value; mf is null when
                // the attribute is not a media field, and append then does nothing.
                mf = properField(fieldName, allMediaFields);
                w4FieldValues.append(mf, fieldValue);
                if ("id".equals(fieldName)) {
                    // Only id gets an untokenized stored copy, id_sortable, which is the field
                    // that constrcutMediaTerm targets.
                    doc.add(new Field(fieldName + "_sortable", fieldValue, Field.Store.YES, Field.Index.UN_TOKENIZED));
                }
                doc.add(new Field(la.getAttributeName(), fieldValue, Field.Store.YES, Field.Index.TOKENIZED));
                appendToReservedFieldValue(simpleSearchValue, fieldValue);
                // Removing the attribute leaves only non-attribute keys for the second loop, so no
                // value is indexed twice.
                rawData.remove(fieldName);
            } else if (la.isRequired()) {
                log.error("PublisherMedia missing required value for: [" + fieldName + "] in " + rawData);
                // A missing required attribute stops the loop and discards the partial Document;
                // keys already removed from rawData stay removed, so the logged map lacks them.
                doc = null;
                break;
            }
        }
        if (doc != null && rawData != null) {
            Set<String> keys = rawData.keySet();
            for (String key : keys) {
                mf = null;
                fieldName = null;

                fieldValue = properStringValue(rawData.get(key));
                // Keys with no matching MediaField leave fieldName null, so they are never indexed
                // and the W4 append ignores them.
                mf = properField(key, allMediaFields);

                // A null fieldValue still enters the W4 list, but parseFieldValues returns null
                // for it, so it is dropped when written.
                w4FieldValues.append(mf, fieldValue);


                if (mf != null) {
                    fieldName = mf.getFieldName();
                }

                // Both name and value must be non-empty: an empty-string value adds no field, not
                // even to the simple-search text.
                if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fieldValue)) {
                    //TODO: verify that leaving out the media field vals is either neccessary or smart.
                    if (FULL_TEXT_SEARCH_FIELD.equals(fieldName)) {
                        // Full-text values are indexed unstored under the field's name only.
                        doc.add(new Field(getProperMediaFieldName(fieldName), fieldValue, Field.Store.NO, Field.Index.TOKENIZED));
                    } else {
                        // For a searchable field "Title" with value "Map of Rome", this adds
                        // Title_wildcard, and "Map of Rome " is appended to the simple-search
                        // text; the lines below add Title_sortable and Title.
                        if (mf != null && mf.isSearchable()) {
                            appendToReservedFieldValue(simpleSearchValue, fieldValue);
                            doc.add(new Field(getProperMediaFieldName(fieldName) + "_wildcard", fieldValue, Field.Store.NO, Field.Index.TOKENIZED));
                        }
                        // Fields with the reserved prefix get no sortable copy.
                        if (!fieldName.startsWith(LUNA_RESERVED_INDEX_FIELD_PREFIX)) {
                            // The untokenized copy keeps the whole value as a single term, so it
                            // can be matched or sorted on exactly.
                            doc.add(new Field(getProperMediaFieldName(fieldName) + "_sortable", fieldValue, Field.Store.YES, Field.Index.UN_TOKENIZED));
                        }
                        doc.add(new Field(getProperMediaFieldName(fieldName), fieldValue, Field.Store.YES, Field.Index.TOKENIZED));
                    }
                }
            }
            // W4 fields are written only after both loops, since they gather values from
            // attributes and media fields alike; pm must not be null.
            w4FieldValues.add(doc);
            w4FieldValues.addTo(pm);
            // Added even when no value was gathered, in which case it holds an empty string.
            doc.add(new Field(SIMPLE_SEARCH_FIELD, simpleSearchValue.toString(), Field.Store.NO, Field.Index.TOKENIZED));
        }
        return doc;
    }

    /**
     * Case-insensitive search that returns the first match; a null key gives null without touching
     * the list.
     */
    protected MediaField properField(String key,  List<MediaField> allMediaFields) {
        MediaField toReturn = null;
        if (key != null) {
            for (MediaField mf : allMediaFields) {
                if (StringUtils.equalsIgnoreCase(mf.getFieldName(), key)) {
                    toReturn = mf;
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Constructs Lucene Term based on supplied Media's Identity
     *
     * @param media Media object
     * @return Lucene Term
     */
    public Term constrcutMediaTerm(Media media) {
        // Targets the untokenized id_sortable copy, so the whole identity matches as one term,
        // converted in the same way as when it was indexed.
        return new Term(LuceneAttribute.id.getAttributeName() + "_sortable", properStringValue(media.getIdentity()));
    }

	
	/**
	 * When the value contains any of the simple-search tokens, a copy with them replaced by a
	 * space is appended before the original, so both forms land in the simple-search text; each
	 * piece is followed by a space.
	 */
	protected void appendToReservedFieldValue(StringBuilder reservedFieldValue, String value) {
		if (value != null) {
            if(ParsingUtils.containsAny(simpleSearchTokens, value)) {
                reservedFieldValue.append(ParsingUtils.replaceWith(value, simpleSearchTokens, SIMPLE_TOKEN_PLACEMENT)).append(" ");
            }
            reservedFieldValue.append(value).append(" ");
		}
	}
	
	protected String properStringValue(Object value) {
		String toReturn = null;
		if (value instanceof Date) {
			// DateTools at YEAR resolution keeps only the year, so any date in 1875 becomes "1875"
			// and finer date parts are lost.
			toReturn = DateTools.dateToString((Date)value, DateTools.Resolution.YEAR);
		} else if (value != null) {
            if(value instanceof Clob) {
                // A Clob that cannot be read gives null, so the value counts as missing.
                toReturn = getStringValue((Clob)value);
            } else {
                toReturn = String.valueOf(value);
            }
		}
		return toReturn;
	}

    protected boolean isStorableField(String key) {
        if (key != null && storableFields != null) {
            for (MediaField mf : storableFields) {
                if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), key)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns the casing stored in storableFields for the first case-insensitive match, so a key
     * "title" is written as "Title" when that is the stored name; unmatched names are returned as
     * given.
     */
    protected String getProperMediaFieldName(String fieldName) {
        String toReturn = fieldName;
        if (fieldName != null && storableFields != null) {
            for (MediaField mf : storableFields) {
                if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
                    toReturn = mf.getFieldName();
                    break;
                }
            }
        }
        return toReturn;
    }

    /**
     * Reads in 64K-character chunks. An SQLException or IOException is logged and null is
     * returned, so no partial text is used.
     */
    protected String getStringValue(Clob clob) {
        StringBuilder toReturn = new StringBuilder();
        BufferedReader reader = null;
        try {
            char[] charbuffer = new char[64 * 1024];
            int read = 0;
            // getCharacterStream can throw the SQLException that is caught below.
            reader = new BufferedReader(clob.getCharacterStream());
            while ((read = reader.read(charbuffer, 0, charbuffer.length)) != -1) {
                toReturn.append(charbuffer, 0, read);
            }
        } catch (SQLException e) {
            log.error("Unable to read Clob value", e);
            return null;
        } catch (IOException e) {
            log.error("Unable to read Clob value", e);
            return null;
        }finally{
            if(reader != null) {
                // An error on close is ignored because the text has already been read in full.
                try{reader.close();}catch(IOException e){}
            }
        }
        return toReturn.toString();
    }


}
