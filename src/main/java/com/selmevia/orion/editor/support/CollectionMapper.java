/*
 * Converts an editor collection definition (a Collection plus Template, or a Schema) into a
 * MediaCollection with its MediaField list, and saves or loads such objects through Java
 * serialization. Each mapFrom first turns template fields into MediaFields through mapFieldList,
 * which registers every one in mediaFieldMap by field name. The sort, preview, summary,
 * related-item, date, facet and W4 steps then look names up in that map, so they must run after it
 * is filled, and unknown names are skipped. A mapper keeps displayOrder and mediaFieldMap across
 * calls, while the static fieldId counter is shared by all instances and reset by each
 * constructor.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CollectionMapper {

	// Set default values
	public static final String COLLECTION_MANAGER_DEFAULT_COLLECTION_TYPE = "legacy";
	/**
	 * These defaults are static and not final, so changing one affects every mapping that runs
	 * afterwards in the same class loader.
	 */
	public static String DEFAULT_COUNTRY_CODE = "US";
	public static String DEFAULT_LANGUAGE_CODE = "en";
	public static String DEFAULT_VC_ID = "NA";

	/**
	 * Used only by the String-based createExtendedCollectionProperties; the Collection and Schema
	 * paths take their theme from the source.
	 */
	public static String DEFAULT_THEME = "default";
	/**
	 * mapFrom(Schema, ...) rejects a configured summary set larger than this with a
	 * RuntimeException.
	 */
	public static int MAX_SUMMARY_FIELDS = 4;
	public static int MAX_W4_FIELDS = 20;
	public static String DEFAULT_HEADER_GRAPHIC_URL = "http://localhost:8180/graphics/luna-default-header.jpg";
	public static String DEFAULT_GROUP_NAME = "N/A";
	public static String DEFAULT_GROUP_CODE = "N/A";
	public static int DEFAULT_GROUP_PROFILE_ID = 1;
	public static int DEFAULT_PROFILE_ID = 1;
	public static String DEFAULT_SESSION_CODE_KEY = "N/A";
	public static String DEFAULT_SESSION_GROUP_NAME = "N/A";
	public static String DEFAULT_SERVER_ADDRESS = "N/A";
	public static int DEFAULT_PORT = 3070;

	/**
	 * Written into ExtendedCollectionProperties only by the String-based overload; the Collection
	 * overload copies the source's own group id when it is not null.
	 */
	public static int DEFAULT_GROUP_ID = 0;
	
	/**
	 * Shared logger; dump and extractIds produce output only when debug logging is enabled.
	 */
	protected static Log log = LogFactory.getLog(CollectionMapper.class);
	
	// institutionId~collectionId~vcId
	protected Pattern institutionCollectionPattern = Pattern.compile("(.+)~(.+)~(.+)"); 

	/**
	 * Static, so every mapper in the process draws from one counter; mapFrom(Field, ...)
	 * pre-increments it, so the first field after a constructor call gets id 1.
	 */
	protected static int fieldId = 0;
	
	// collection manager fields
	protected Set<String> previewMediaFieldNames = null; // Strings
	/**
	 * Summary names used by mapFrom(Schema, ...); the 9-argument overload refuses more than
	 * MAX_SUMMARY_FIELDS of them.
	 */
	protected Set<String> summarydescriptionfieldNames = null; // Strings
	protected Set<String> defaultcollectionsortFieldNames = null; // Strings
	
	/**
	 * The four W4 sets are read only by mapFrom(Schema, ...); the other mapFrom overloads pass
	 * their own sets to extractW4MediaFields.
	 */
	protected Set<String> whatFieldNames = null;
	protected Set<String> whenFieldNames = null;
	protected Set<String> whereFieldNames = null;
	protected Set<String> whoFieldNames = null;

	/**
	 * Read by extractDateFields; both Collection and Schema mapFrom replace it with the source's
	 * date names just before that call.
	 */
	protected Set<String> dateFieldNames = null;

	/**
	 * Starts at 1 for each new mapper and is never reset, so reusing one mapper for a second
	 * collection continues the numbering.
	 */
	protected int displayOrder = 1;

	/**
	 * Stored by its setter but read by none of the mapping methods here; title fields come from
	 * the Collection, Schema or Template instead.
	 */
	protected String displayTitleFieldName = null;

	/**
	 * Field name to MediaField, filled by mapFieldList and by the filename step; every role lookup
	 * goes through it, and it is not cleared between calls on the same mapper.
	 */
	protected Map<String, MediaField> mediaFieldMap = null;

	/**
	 * Display label given to the synthetic filename MediaField that both Collection and Schema
	 * mapFrom append.
	 */
	protected String mediaFilenameDisplay = "fileName";

	/**
	 * Resetting the static fieldId here means building a second mapper restarts ids at 1 even
	 * while an earlier mapper's fields still exist.
	 */
	public CollectionMapper() {
		fieldId = 0;
		
		previewMediaFieldNames = new HashSet<String>();
		summarydescriptionfieldNames = new HashSet<String>();
		defaultcollectionsortFieldNames = new HashSet<String>();
		
		whatFieldNames = new HashSet<String>();
		whenFieldNames = new HashSet<String>();
		whereFieldNames = new HashSet<String>();
		whoFieldNames = new HashSet<String>();
		
		dateFieldNames = new HashSet<String>();
		
		displayTitleFieldName = null;
		
		mediaFieldMap = new HashMap<String, MediaField>();
	}

	/**
	 * Keeps the caller's set itself; its iteration order decides the preview sort numbers given by
	 * extractPreviewMediaFields.
	 */
	public void setPreviewMediaFieldNames(Set<String> fieldNames) {
		this.previewMediaFieldNames = fieldNames;
	}

	/**
	 * The set's size is checked against MAX_SUMMARY_FIELDS only when mapFrom(Schema, ...) runs,
	 * not here.
	 */
	public void setSummarydescriptionfieldNames(Set<String> fieldNames) {
		this.summarydescriptionfieldNames = fieldNames;
	}

	/**
	 * Iteration order of this set becomes the defaultCollectionSort numbering in
	 * extractDefaultCollectionSortFields.
	 */
	public void setDefaultcollectionsortFieldNames(Set<String> fieldNames) {
		this.defaultcollectionsortFieldNames = fieldNames;
	}
	
	public void setWhatFieldNames(Set<String> fieldNames) {
		this.whatFieldNames = fieldNames;
	}

	public void setWhenFieldNames(Set<String> fieldNames) {
		this.whenFieldNames = fieldNames;
	}

	public void setWhereFieldNames(Set<String> fieldNames) {
		this.whereFieldNames = fieldNames;
	}

	public void setWhoFieldNames(Set<String> fieldNames) {
		this.whoFieldNames = fieldNames;
	}
	
	/**
	 * Collection and Schema mapFrom also call this, overwriting whatever was set before with a
	 * LinkedHashSet of the source's date names.
	 */
	public void setDateFieldNames(Set<String> fieldNames) {
		this.dateFieldNames = fieldNames;
	}

	public void setDisplayTitleFieldName(String fieldName) {
		this.displayTitleFieldName = fieldName;
	}
	
	public void setMediaFilenameDisplay(String fileNameDisplay) {
		this.mediaFilenameDisplay = fileNameDisplay;
	}

	/**
	 * Debug aid: logs each field's display name and title flag, and does nothing unless debug
	 * logging is enabled.
	 */
	void dump(List<MediaField> mfList) {
		if (log.isDebugEnabled()) {
			for (MediaField mf : mfList) {
				log.debug("dump(..) display name = " + mf.getDisplayName() + ", isDisplayTitleField = " + mf.isDisplayTitleField());
			}
			log.debug("dump done.");
		}
	}

	/**
	 * Builds the collection from a stored Collection, adding filename, custom, IPTC, XMP and EXIF
	 * fields after the template fields and applying the Collection's role lists by name.
	 */
	public MediaCollection mapFrom(Collection collection, Template t) {
		MediaCollection mc = new MediaCollection();

		LunaCollectionId lcid = collection.getId();

		String institutionId = lcid.getInstitutionId();
		// Integer.parseInt throws NumberFormatException when the collection id part is not
		// numeric, and nothing here catches it.
		int collectionId = Integer.parseInt(lcid.getCollectionId()); 
		int uniqueCollectionId =  lcid.getUniqueCollectionId();

		mc.setId(lcid.toString());
		mc.setInstitutionId(institutionId);
		mc.setCollectionId(lcid.getCollectionId());
		mc.setUniqueCollectionId(uniqueCollectionId);

		mc.setVcId(DEFAULT_VC_ID);
		mc.setAbbreviatedName(lcid.toString());
		mc.setCollectionName(collection.getCollectionName());
		
		// Writes the default type back into the given Collection object, so the caller sees its
		// collectionType changed after mapping.
		if (StringUtils.isEmpty(collection.getCollectionType())) {
			collection.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		}
		
		mc.setCollectionType(collection.getCollectionType());

		mc.setCountryCode(DEFAULT_COUNTRY_CODE);
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
		mc.setGroupName(DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
		mc.setProfileId(DEFAULT_PROFILE_ID);
		mc.setPublicCollection(false);
		mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
		mc.setServerPort(DEFAULT_PORT);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
		mc.setSessionGroupName(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);

		// Must run before the role loops below, because they find fields only through the
		// mediaFieldMap entries this call adds.
		List<MediaField> mfList = mapFieldList(t, institutionId, uniqueCollectionId, collectionId, collection.getTitleField());

		// Synthetic field not in the template; its name is "media" followed by the FILENAME
		// constant's string, and it is typed as a string.
		Field mediaFilename = new Field(null, "media"+MediaVo.INDEX_FIELD.FILENAME.toString(), mediaFilenameDisplay, Template.fieldType.STRING);

		// filename field is special case when constructing media fields for COLLECTION
		MediaField mediaFilenameField = mapFrom(mediaFilename, institutionId, uniqueCollectionId, collectionId);
		mediaFilenameField.setDisplayOrder(-1); // default
		// Sortable regardless of template flags, and its map entry below lets the sort and thumb
		// name lists refer to it.
		mediaFilenameField.setSortable(true);

		mfList.add(mediaFilenameField);

		mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);

		// add custom field
		if (collection.getIsUserDefinedFieldsDisplayed() == true){
			// The custom, IPTC, XMP and EXIF fields are added to mfList but never put into
			// mediaFieldMap, so no role list can pick them by name.
			Field customField = new Field(null, "MEDIA_CUSTOM","MEDIA_CUSTOM",Template.fieldType.HIDDEN);

			MediaField customMediaField = mapFrom(customField, institutionId, uniqueCollectionId, collectionId);
			// Pre-increment: after two visible template fields numbered 1 and 2 the counter holds
			// 3, so this field gets 4.
			customMediaField.setDisplayOrder(++displayOrder);
			customMediaField.setParentName("CUSTOM FIELDS");

			mfList.add(customMediaField);
		}

		// Always appended; the display flag only decides between the next display order and -1,
		// the value mapFieldList uses for fields not shown.
		Field iptcField = new Field(null, "MEDIA_IPTC","MEDIA_IPTC",Template.fieldType.HIDDEN);
		MediaField iptcMediaField = mapFrom(iptcField, institutionId, uniqueCollectionId, collectionId);

		if(collection.getIsIptcDisplayed() == true) {
			iptcMediaField.setDisplayOrder(++displayOrder);
		} else {
			iptcMediaField.setDisplayOrder(-1);
		}

		// Searchable is only ever turned on here, never cleared, so a value of true from the Field
		// mapping stays.
		if (collection.getIsIptcSearchable() == true) {
			iptcMediaField.setSearchable(true);
		}
		iptcMediaField.setParentName("IPTC");
		mfList.add(iptcMediaField);

		Field xmpField = new Field(null, "MEDIA_XMP","MEDIA_XMP",Template.fieldType.HIDDEN);
		MediaField xmpMediaField = mapFrom(xmpField, institutionId, uniqueCollectionId, collectionId);

		if(collection.getIsXmpDisplayed() == true) {
			xmpMediaField.setDisplayOrder(++displayOrder);
		} else {
			xmpMediaField.setDisplayOrder(-1);
		}

		if(collection.getIsXmpSearchable()) {
			xmpMediaField.setSearchable(true);
		}
		xmpMediaField.setParentName("XMP");
		mfList.add(xmpMediaField);

		Field exifField = new Field(null, "MEDIA_EXIF","MEDIA_EXIF",Template.fieldType.HIDDEN);
		MediaField exifMediaField = mapFrom(exifField, institutionId, uniqueCollectionId, collectionId);

		if(collection.getIsExifDisplayed() == true) {
			exifMediaField.setDisplayOrder(++displayOrder);
		} else {
			exifMediaField.setDisplayOrder(-1);
		}
		exifMediaField.setParentName("EXIF");
		if(collection.getIsExifSearchable() == true) {
			exifMediaField.setSearchable(true);
		}

		mfList.add(exifMediaField);

		List<MediaField> sortFields = new ArrayList<MediaField>();
		List<MediaField> thumbFields = new ArrayList<MediaField>();
		List<MediaField> summaryFields = new ArrayList<MediaField>();
		List<MediaField> relatedItemFields = new ArrayList<MediaField>();
		List<MediaField> facetFields = new ArrayList<MediaField>();

		List<String> sortFieldNames = collection.getSortFields();
		List<String> thumbFieldNames = collection.getThumbFields();
		List<String> summaryFieldNames = collection.getSummaryFields();
		List<String> relatedItemFieldNames = collection.getRelatedItemFields();
		// This local shadows the dateFieldNames field. It is handed to setDateFieldNames before
		// extractDateFields() below reads the field.
		List<String> dateFieldNames = collection.getDateFields();
		LinkedHashMap<String, String> facetFieldMap = collection.getFacetFieldMap();

		String defaultDateFieldName = collection.getDefaultDateField();
		String primaryFacetField = collection.getPrimaryFacetField();

		MediaField mf;
		// names without a mapped media field are skipped
		for (int i=0; i < sortFieldNames.size(); i++) {
			mf = mediaFieldMap.get(sortFieldNames.get(i));
			if(mf != null){
				// Numbers use the list position, so skipped names leave gaps: names [a, missing,
				// b] give a=1 and b=3.
				mf.setDefaultCollectionSort(i+1);
				sortFields.add(mf);
			}
		}

		for (int i=0; i < thumbFieldNames.size(); i++) {
			mf = mediaFieldMap.get(thumbFieldNames.get(i));
			if(mf != null){
				// Marks the shared MediaField object itself, so the same object in mfList shows
				// the flag too.
				mf.setPreviewField(true);
				mf.setPreviewFieldSort(i+1);
				thumbFields.add(mf);
			}
		}

		for (int i = 0; i < summaryFieldNames.size(); i++) {
			mf = mediaFieldMap.get(summaryFieldNames.get(i));
			if(mf != null){
				mf.setSummaryDescriptionField(true);
				mf.setSummaryDescriptionFieldSort(i + 1);
				summaryFields.add(mf);
			}
		}

		// Related-item fields get only a flag, with no sort number.
		for (int i = 0; i < relatedItemFieldNames.size(); ++i) {
			mf = mediaFieldMap.get(relatedItemFieldNames.get(i));
			if(mf != null){
				mf.setRelatedItemField(true);
				relatedItemFields.add(mf);
			}
		}

		// Only fields named in the date list are touched; the one whose field name equals the
		// default date name gets true and the rest false.
		for (int i=0; i < dateFieldNames.size(); i++) {
			mf = mediaFieldMap.get(dateFieldNames.get(i));
			if(mf != null){
				if(StringUtils.equals(defaultDateFieldName, mf.getFieldName())) {
					mf.setDefaultDateField(true);
				} else {
					mf.setDefaultDateField(false);
				}
			}
		}

		int order = 1;
		// Keys are display names and values are field names; the LinkedHashMap's insertion order
		// becomes the 1-based facet order.
		for (String displayName : facetFieldMap.keySet()) {
			mf = mediaFieldMap.get(facetFieldMap.get(displayName));
			if(mf != null){
				mf.setFacetField(true);
				mf.setFacetFieldOrder(order++);
				mf.setFacetCustomName(displayName);
				// Alphabetical sorting is matched on the display name key, not the field name.
				if (collection.getAlphasortedFacetFields() != null && collection.getAlphasortedFacetFields().contains(displayName)) {
					mf.setFacetAlphaSorted(true);
				}
				facetFields.add(mf);
			}
		}

		// move the primary facet field to the front and renumber
		if (StringUtils.isNotBlank(primaryFacetField)) {
			// Matches on field name; every matching entry is removed and the last one found is
			// reinserted. If none matches, the 1-based numbering above stays.
			MediaField primaryF = null;
			Iterator<MediaField> fmfIter = facetFields.iterator();
			while (fmfIter.hasNext()) {
				MediaField fmf = fmfIter.next();
				if (StringUtils.equals(fmf.getFieldName(), primaryFacetField)) {
					primaryF  = fmf;
					fmfIter.remove();
				}
			}
			if (primaryF != null) {
				facetFields.add(0, primaryF);
				
				// Renumbering starts at 0: facets A=1, B=2, C=3 with C as primary become C=0, A=1,
				// B=2.
				for (int i=0; i < facetFields.size(); i++) {
					facetFields.get(i).setFacetFieldOrder(i);
				}
			}
		}

		mc.setFacetFields(facetFields);
		mc.setDefaultCollectionSortFields(sortFields);
		mc.setPreviewMediaFields(thumbFields);
		mc.setSummaryDescriptionMediaFields(summaryFields);
		mc.setRelatedItemFields(relatedItemFields);

		//construct ExtendedCollectionProperties
		ExtendedCollectionProperties ecp = createExtendedCollectionProperties(collection);
		mc.setExtendedCollectionProperties(ecp);

		// The standard name is the template's primary entity name, not the collection name.
		mc.setStandardName(t.getPrimaryEntityName());

		mc.setTotalMediaCount(0);

		mc.setUserCollection(1);

		mc.setUserId(1);
		mc.setVirtualCollection(false);

		// Copies into LinkedHashSets so the What, When, Where and Who names are processed in the
		// Collection's list order.
		mc.setW4MediaFields(extractW4MediaFields(new LinkedHashSet<String>(collection.getWhatFields()), new LinkedHashSet<String>(collection.getWhenFields()),
				new LinkedHashSet<String>(collection.getWhereFields()), new LinkedHashSet<String>(collection.getWhoFields())));

		// Has to precede extractDateFields, which reads the dateFieldNames field rather than
		// taking an argument.
		setDateFieldNames(new LinkedHashSet<String>(dateFieldNames));
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList);

		// Only the Collection path sets the shared flag.
		mc.setShared(collection.getIsShared());

		return mc;
	}
	
	/**
	 * Builds the collection from a Schema plus values given by the caller, using the name sets
	 * injected through the setters for the preview, summary, sort and W4 roles.
	 */
	public MediaCollection mapFrom(
			Schema schema,
			String collectionName, String collectionType, String copyrightStatement,
			boolean isPublicCollection, String serverAddress, int serverPort, String username, String introductionTextFieldValue) {

		// A null set passes; more than MAX_SUMMARY_FIELDS names, e.g. 5 against the limit of 4,
		// stops mapping before anything is built.
		if ((summarydescriptionfieldNames != null) && (summarydescriptionfieldNames.size() > MAX_SUMMARY_FIELDS) )
			throw new RuntimeException("the number of summarydescriptionfieldNames is up to "+MAX_SUMMARY_FIELDS);

		MediaCollection mc = new MediaCollection();

		LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
		if(lunaCollectionId == null || lunaCollectionId.toString() == null)
			throw new RuntimeException("invalid lunaCollectionId "+lunaCollectionId);

		String lunaCollectionIdStr = schema.getLunaCollectionId().toString();
		// Splits the id's string form into institution, collection and third part; the third part
		// is not used afterwards.
		String[] ids = extractIds(lunaCollectionIdStr);
		String institutionId = ids[0];
		int collectionId = 0;
		int uniqueCollectionId = 0;
		// A failed parse, including a null part when the id did not match the pattern, is logged
		// and rethrown wrapped in a RuntimeException.
		try{
			collectionId = Integer.valueOf(ids[1]);
			// The unique id is set equal to the collection id, so "Inst~12~3" is mapped with both
			// ids as 12.
			uniqueCollectionId = collectionId;
		}
		catch(Exception e){
			e.printStackTrace();
			log.error("collection id from string to int. institutionId = " + institutionId);
			throw new RuntimeException(e);
		}

		String lunaDelimiter="~";
		// With that example the id and abbreviated name become "Inst~12~12".
		mc.setId(institutionId+lunaDelimiter+collectionId+lunaDelimiter+uniqueCollectionId);
		mc.setAbbreviatedName(institutionId+lunaDelimiter+collectionId+lunaDelimiter+uniqueCollectionId);
		mc.setCollectionId(ids[1]);
		mc.setCollectionName(collectionName);
		mc.setCollectionType(collectionType);
		mc.setCountryCode(DEFAULT_COUNTRY_CODE);
		mc.setDefaultCollectionSortFields(extractDefaultCollectionSortFields(defaultcollectionsortFieldNames));
	
		//construct ExtendedCollectionProperties
		ExtendedCollectionProperties ecp = createExtendedCollectionProperties(
				institutionId, 
				collectionId, uniqueCollectionId, introductionTextFieldValue);		
		mc.setExtendedCollectionProperties(ecp);
		
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
		mc.setGroupName(DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
		mc.setInstitutionId(institutionId);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
		
		String fieldTitleName = null;
		if(schema.getTemplate() != null)
			fieldTitleName = schema.getTemplate().getTitleFieldName();
		// The title name comes from the template's own title field name, since this overload has
		// no Collection to read it from.
		List<MediaField> mfList = mapFieldList(schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, fieldTitleName);
		// Uses the injected preview names; the result is null when that set is null or empty.
		mc.setPreviewMediaFields(extractPreviewMediaFields(previewMediaFieldNames));
		mc.setProfileId(DEFAULT_PROFILE_ID);
		mc.setPublicCollection(isPublicCollection);
		mc.setServerAddress(serverAddress);
		mc.setServerPort(serverPort);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
		mc.setSessionGroupName(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);
		mc.setStandardName(collectionName);
		mc.setSummaryDescriptionMediaFields(extractSummarydescriptionfieldNames(summarydescriptionfieldNames));
		// Unlike the other overloads, the media count is the number of template fields actually
		// mapped, excluding fields the template could not resolve.
		mc.setTotalMediaCount(mfList.size());
		mc.setUniqueCollectionId(uniqueCollectionId);
		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setUserName(username);
		mc.setVcId(DEFAULT_VC_ID);
		mc.setVirtualCollection(false);
		// Reads the mapper's injected W4 sets, which are empty HashSets unless setters were
		// called, giving a null W4 list.
		mc.setW4MediaFields(extractW4MediaFields(whatFieldNames, whenFieldNames, whereFieldNames, whoFieldNames));
		// The date list comes from the injected dateFieldNames, or is empty when none were set.
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList);
		
		dump(mfList); // debug output of the mapped display names
		
		return mc;
	}

	/**
	 * Copies presentation and buy-button settings from the Collection into a new
	 * ExtendedCollectionProperties keyed by the collection id string.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(
			Collection collection) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		String lunaCollectionId = collection.getId().toString();
		ecp.setCollectionId(lunaCollectionId);
		
        // need to map theme
		String srcTheme = collection.getTheme();
        // Case-insensitive mapping: "Default" becomes "earth", "WHITE" becomes "modern", "blue"
        // becomes "deepsea"; any other value, including null, is passed through unchanged.
        if (StringUtils.equalsIgnoreCase(srcTheme, "default")) {
            srcTheme = "earth";  
        } else if (StringUtils.equalsIgnoreCase(srcTheme, "white")) {
            srcTheme = "modern";
        } else if (StringUtils.equalsIgnoreCase(srcTheme, "blue")) {
            srcTheme = "deepsea";
        }
		
		ecp.setTheme(srcTheme);
		ecp.setHeaderGraphicUrl(collection.getHeaderGraphicUrl());
		ecp.setIntroductionText(collection.getShortDescription());
		ecp.setCanonicalServerAddress(collection.getCanonicalServerAddress());
		ecp.setBuyButtonBaseUrl(collection.getBuyButtonBaseUrl());
		ecp.setBuyButtonParamMap(collection.getBuyButtonParamMap());
		ecp.setBuyButtonCustomText(collection.getBuyButtonCustomText());
		ecp.setOaiFieldMap(collection.getOaiFieldMap());
		
		// Null group id or default flag leaves ExtendedCollectionProperties at its own initial
		// value instead of overwriting it.
		if (collection.getDefaultGroupId() != null) {
			ecp.setDefaultGroupId(collection.getDefaultGroupId());
		}
		
		if (collection.getUseAsDefault() != null) {
			ecp.setUseAsDefault(collection.getUseAsDefault());
		}
		
		return ecp;
	}
	
	/**
	 * Copies theme, header graphic, introduction and canonical address straight from the Schema
	 * with no theme translation.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(
			Schema schema) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		// Throws NullPointerException if the Schema has no LunaCollectionId.
		String lunaCollectionId = schema.getLunaCollectionId().toString();
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(schema.getTheme());
		ecp.setHeaderGraphicUrl(schema.getHeaderGraphicUrl());
		ecp.setIntroductionText(schema.getShortDescription());
		ecp.setCanonicalServerAddress(schema.getCanonicalServerAddress());		
		return ecp;
	}
	
	/**
	 * Builds properties from plain values, filling theme, header graphic and group id from the
	 * static defaults.
	 */
	protected ExtendedCollectionProperties createExtendedCollectionProperties(
			String institutionId, int collectionId, int uniqueCollectionId, String introductionTextFieldValue) {
		ExtendedCollectionProperties ecp = new ExtendedCollectionProperties();
		
		String lunaDelimiter="~";
		// Produces the same "institution~collection~unique" form as the 9-argument mapFrom, e.g.
		// "Inst~12~12".
		String lunaCollectionId = institutionId+lunaDelimiter+collectionId+lunaDelimiter+uniqueCollectionId;		
		ecp.setCollectionId(lunaCollectionId);
		ecp.setTheme(DEFAULT_THEME);
		ecp.setHeaderGraphicUrl(DEFAULT_HEADER_GRAPHIC_URL);
		ecp.setIntroductionText(introductionTextFieldValue);
		ecp.setDefaultGroupId(DEFAULT_GROUP_ID);
		
		return ecp;
	}
	
	/**
	 * The input iid could be: Example Institution~e~1
	 * 
	 * which means institutionId, collectionId, and vcId
	 * @param iid
	 * @return ids[0] - institutionId (could be: Example Institution)
	 * 			ids[1] - collectionId (could be: e)
	 * 			ids[2] - vcId (could be: 1)
	 */
	protected String[] extractIds(String iid) {
		// All three entries stay null when the string does not match.
		String[] ids = new String[3]; 
		Matcher matcher = this.institutionCollectionPattern.matcher(iid);
		try {			
			// The groups are greedy, so extra tildes go to the first part: "a~b~c~d" yields "a~b",
			// "c" and "d". A string with fewer than two tildes leaves the array all null.
			if(matcher.find()) {
				ids[0] = matcher.group(1);
				ids[1] = matcher.group(2);
				ids[2] = matcher.group(3);				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		log.debug("extractIds(..): institutionId = " + ids[0] + ", uniqueCollectionId = " + ids[1] + ", vcId = " + ids[2]);
		
		return ids;
	}

	/**
	 * Turns each template field name into a MediaField, assigns display order and parent name, and
	 * registers it in mediaFieldMap; the method and the role lookups after it share that map.
	 */
	protected List<MediaField> mapFieldList(Template t, String institutionId, int uniqueCollectionId, int collectionId, String titleFieldName) {
		List<MediaField> list = new ArrayList<MediaField>();
		java.util.Collection<String> fieldList = t.getFieldList();
		
		for (String fieldStr : fieldList) {

			Field field = t.getField(fieldStr);

			// Names the template lists without a definition are logged and left out of both the
			// list and the map.
			if (field == null) {
				log.error("Field: " + fieldStr + " doesn't exist in template!");

				continue;
			}

			MediaField mf = mapFrom(field, institutionId, uniqueCollectionId, collectionId);
			// Fields of a secondary entity get that entity's display name as parent; primary
			// entity fields keep no parent.
			if (!field.getEntityName().equals(t.getPrimaryEntityName())) {
				mf.setParentName(t.getEntityDisplayName(field.getEntityName()));
			}

			if (field.isIsLUNAViewerEnabled()) {
				// Post-increment: with the counter at 1, three viewer-enabled fields get 1, 2 and
				// 3 and leave it at 4.
				mf.setDisplayOrder(displayOrder++);
			} else {
				mf.setDisplayOrder(-1); // default value for none displayed media field
			}

			// Only an exact, case-sensitive name match marks the title field; a null title name
			// marks none.
			if (titleFieldName != null && titleFieldName.equals(field.getName())) {
				mf.setDisplayTitleField(true);
			}

			list.add(mf);
			// A repeated name overwrites the earlier map entry while both stay in the list, so
			// role lookups reach only the later one.
			mediaFieldMap.put(field.getName(), mf);
			log.debug("mapFieldList(..): adding field : disp name = " + mf.getDisplayName());
		}

		return list;
	}

	/**
	 * Copies identity, name, display label and search and sort flags from a template Field into a
	 * new MediaField with the next static fieldId.
	 */
	protected MediaField mapFrom(Field f, String institutionId, int uniqueCollectionId, int collectionId) {
		MediaField mf = new MediaField();

		mf.setInstitutionId(institutionId);
		mf.setUniqueCollectionId(uniqueCollectionId);
		mf.setCollectionId(collectionId);
		mf.setFieldId(++fieldId);

		mf.setDisplayName(f.getDisplay());
		mf.setFieldName(f.getName());

		mf.setSearchable(f.isIsLUNASearchable());
		mf.setSortable(f.isIsLUNASortable());
		
		// field types: 3 = date, 2 = integer, 1 = string
		Template.fieldType fieldType = f.getFieldType();
		// DATE also sets the date flag; every type other than DATE and INTEGER, including HIDDEN,
		// maps to the string code 1.
		if (fieldType == Template.fieldType.DATE) {
			mf.setFieldType(3);
			mf.setDateField(true);
		} else if (fieldType == Template.fieldType.INTEGER) {
			mf.setFieldType(2);
		} else {
			mf.setFieldType(1);
		}
		
		return mf;
	}
	
	/**
	 * Schema counterpart of the Collection mapping: it adds the filename field but no custom,
	 * IPTC, XMP or EXIF fields, and sets no facet custom names.
	 */
	public MediaCollection mapFrom(
			Schema schema
			) {
		MediaCollection mc = new MediaCollection();

		LunaCollectionId lcid = schema.getLunaCollectionId();
		String institutionId = lcid.getInstitutionId();
		// A non-numeric collection id throws NumberFormatException here;
		// createMediaCollection(Schema) catches it and returns null.
		int collectionId = Integer.parseInt(lcid.getCollectionId()); 
		int uniqueCollectionId =  lcid.getUniqueCollectionId();

		mc.setId(lcid.toString());
		
		mc.setInstitutionId(institutionId);
		mc.setCollectionId(lcid.getCollectionId());
		mc.setUniqueCollectionId(uniqueCollectionId);

		mc.setVcId(DEFAULT_VC_ID);
		mc.setAbbreviatedName(lcid.toString());
		mc.setCollectionName(schema.getCollectionName());
		
		// Unlike the Collection path, the default type is applied to the result only and the
		// Schema is left unchanged.
		if (StringUtils.isEmpty(schema.getCollectionType())) {
			mc.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		} else {
			mc.setCollectionType(schema.getCollectionType());
		}

		mc.setCountryCode(DEFAULT_COUNTRY_CODE);
		mc.setGroupKeyCode(DEFAULT_GROUP_CODE);
		mc.setGroupName(DEFAULT_GROUP_NAME);
		mc.setGroupProfileId(DEFAULT_GROUP_PROFILE_ID);
		mc.setLanguageCode(DEFAULT_LANGUAGE_CODE);
		mc.setProfileId(DEFAULT_PROFILE_ID);
		mc.setPublicCollection(false);
		mc.setServerAddress(DEFAULT_SERVER_ADDRESS);
		mc.setServerPort(DEFAULT_PORT);
		mc.setSessionCodeKey(DEFAULT_SESSION_CODE_KEY);
		mc.setSessionGroupName(DEFAULT_SESSION_GROUP_NAME);
		mc.setSortOrder(0);

		List<MediaField> mfList = mapFieldList(schema.getTemplate(), institutionId, uniqueCollectionId, collectionId, schema.getTitleField());
		
		Field mediaFilename = new Field(null, "media"+MediaVo.INDEX_FIELD.FILENAME.toString(), mediaFilenameDisplay, Template.fieldType.STRING);

		// filename field is special case when constructing media fields for COLLECTION
		MediaField mediaFilenameField = mapFrom(mediaFilename, institutionId, uniqueCollectionId, collectionId);
		mediaFilenameField.setDisplayOrder(-1); // default
		mediaFilenameField.setSortable(true);

		// mediaFilenameField is not part of list generated above
		mfList.add(mediaFilenameField);

		mediaFieldMap.put(mediaFilename.getName(), mediaFilenameField);
		
		List<MediaField> sortFields = new ArrayList<MediaField>();
		List<MediaField> thumbFields = new ArrayList<MediaField>();
		List<MediaField> summaryFields = new ArrayList<MediaField>();
		List<MediaField> relatedItemFields = new ArrayList<MediaField>();
		List<MediaField> facetFields = new ArrayList<MediaField>();

		List<String> sortFieldNames = schema.getSortFields();
		List<String> thumbFieldNames = schema.getThumbFields();
		List<String> summaryFieldNames = schema.getSummaryFields();
		List<String> relatedItemFieldNames = schema.getRelatedItemFields();
		List<String> dateFieldNames = schema.getDateFields();
		LinkedHashMap<String, String> facetFieldMap = schema.getFacetFields();
		List<String> alphasortedFacetFields = schema.getAlphasortedFacetFields();

		String defaultDateFieldName = schema.getDefaultDateField();
		String primaryFacetField = schema.getPrimaryFacetField();

		MediaField mf;
		// names without a mapped media field are skipped
		for (int i=0; i < sortFieldNames.size(); i++) {
			// As in the Collection path, positions count skipped names, so numbering may have
			// gaps.
			mf = mediaFieldMap.get(sortFieldNames.get(i));
			if(mf != null){
				mf.setDefaultCollectionSort(i+1);
				sortFields.add(mf);
			}
		}

		for (int i=0; i < thumbFieldNames.size(); i++) {
			mf = mediaFieldMap.get(thumbFieldNames.get(i));
			if(mf != null){
				mf.setPreviewField(true);
				mf.setPreviewFieldSort(i+1);
				thumbFields.add(mf);
			}
		}

		for (int i=0; i < summaryFieldNames.size(); i++) {
			mf = mediaFieldMap.get(summaryFieldNames.get(i));
			if(mf != null){
				mf.setSummaryDescriptionField(true);
				mf.setSummaryDescriptionFieldSort(i+1);
				summaryFields.add(mf);				
			}
		}

		for (int i=0; i < relatedItemFieldNames.size(); ++i) {
			mf = mediaFieldMap.get(relatedItemFieldNames.get(i));
			if(mf != null){
				mf.setRelatedItemField(true);
				relatedItemFields.add(mf);
			}
		}

		for (int i=0; i < dateFieldNames.size(); i++) {
			mf = mediaFieldMap.get(dateFieldNames.get(i));
			if(mf != null){
				if(StringUtils.equals(defaultDateFieldName, mf.getFieldName())) {
					mf.setDefaultDateField(true);
				} else {
					mf.setDefaultDateField(false);
				}
			}
		}

		
		int order = 1;

		for (String displayName : facetFieldMap.keySet()) {
			mf = mediaFieldMap.get(facetFieldMap.get(displayName));
			if(mf != null){
				mf.setFacetField(true);
				mf.setFacetFieldOrder(order++);
				// The alphasorted list is checked against the facet's display name key.
				if (alphasortedFacetFields != null && alphasortedFacetFields.contains(displayName)) {
					mf.setFacetAlphaSorted(true);
				}
				facetFields.add(mf);
			}
		}
		
		// move the primary facet field to the front and renumber
		if (StringUtils.isNotBlank(primaryFacetField)) {
			MediaField primaryF = null;
			Iterator<MediaField> fmfIter = facetFields.iterator();
			while (fmfIter.hasNext()) {
				MediaField fmf = fmfIter.next();
				if (StringUtils.equals(fmf.getFieldName(), primaryFacetField)) {
					primaryF  = fmf;
					fmfIter.remove();
				}
			}
			if (primaryF != null) {
				facetFields.add(0, primaryF);
				
				for (int i=0; i < facetFields.size(); i++) {
					// Same 0-based renumbering as the Collection path, applied only when the
					// primary facet is found.
					facetFields.get(i).setFacetFieldOrder(i);
				}
			}
		}

		mc.setDefaultCollectionSortFields(sortFields);
		mc.setPreviewMediaFields(thumbFields);
		mc.setSummaryDescriptionMediaFields(summaryFields);
		mc.setRelatedItemFields(relatedItemFields);
		mc.setFacetFields(facetFields);
		
		//construct ExtendedCollectionProperties
		ExtendedCollectionProperties ecp = createExtendedCollectionProperties(schema);
		mc.setExtendedCollectionProperties(ecp);

		// Throws NullPointerException if the Schema has no template, though mapFieldList above
		// would already have failed in that case.
		mc.setStandardName(schema.getTemplate().getPrimaryEntityName());

		mc.setTotalMediaCount(0);

		mc.setUserCollection(1);
		mc.setUserId(1);
		mc.setVirtualCollection(false);

		// W4 names are fetched by the lowercase role keys and copied into LinkedHashSets to keep
		// the Schema's order.
		mc.setW4MediaFields(extractW4MediaFields(new LinkedHashSet<String>(schema.getW4Fields("what")), new LinkedHashSet<String>(schema.getW4Fields("when")),
				new LinkedHashSet<String>(schema.getW4Fields("where")), new LinkedHashSet<String>(schema.getW4Fields("who"))));

		// Must come before extractDateFields, which reads the field set here.
		setDateFieldNames(new LinkedHashSet<String>(dateFieldNames));
		mc.setDateFields(extractDateFields());
		mc.setMediaFields(mfList);

		return mc;
	}
	
	/**
	 * This is to set the media fields to the preview fields
	 * @param fieldNames
	 */
	protected List<MediaField> extractPreviewMediaFields(Set<String> fieldNames) {
		// Returns null, not an empty list, when no names are given; callers must handle both null
		// and empty results.
		List<MediaField> previewMediaFields = null;

		if (fieldNames != null && fieldNames.size() > 0) {
			previewMediaFields = new ArrayList<MediaField>();

			// The counter advances only for names found, so [a, missing, b] gives a=1 and b=2,
			// unlike the position-based loops in mapFrom.
			int order = 1;
			MediaField mf;
			for (String s: fieldNames) {
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setPreviewField(true);
					mf.setPreviewFieldSort(order++);
					previewMediaFields.add(mf);
				}
			}
		}

		return previewMediaFields;
	}

	/**
	 * This is to set the media fields to the summary description fields
	 * @param fieldNames
	 */
	public List<MediaField> extractSummarydescriptionfieldNames(Set<String> fieldNames) {
		// Same contract as the preview variant: null on null or empty input, numbering over found
		// fields only, in the set's iteration order.
		List<MediaField> smmarydescriptionfields = null;

		if (fieldNames != null && fieldNames.size() > 0) {
			smmarydescriptionfields = new ArrayList<MediaField>();

			int order = 1;
			MediaField mf;
			for (String s : fieldNames) {
				mf = mediaFieldMap.get(s);
				if (mf != null) {
					mf.setSummaryDescriptionField(true);
					mf.setSummaryDescriptionFieldSort(order++);
					smmarydescriptionfields.add(mf);
				}
			}
		}

		return smmarydescriptionfields;
	}

	/**
	 * This is to set the media fields to  the default collection sort fields
	 * @param fieldNames
	 */
	public List<MediaField> extractDefaultCollectionSortFields(Set<String> fieldNames) {
		// Order follows the set's iteration, which for a plain HashSet is not the order the names
		// were added.
		List<MediaField> defaultCollectionSortFields = null;

		if (fieldNames != null && fieldNames.size() > 0) {
			defaultCollectionSortFields=new ArrayList<MediaField>();

			int order = 1;
			MediaField mf;
			for (String s: fieldNames) {
				mf= mediaFieldMap.get(s);
				if(mf != null){	
					mf.setDefaultCollectionSort(order++);
					defaultCollectionSortFields.add(mf);				
				}
			}
		}

		return defaultCollectionSortFields;
	}

	/**
	 * Construct dates
	 * @return
	 */
	protected List<MediaField> extractDateFields() {
		// Always returns a list, empty when no names are set or none resolve, unlike the other
		// extract methods which return null.
		List<MediaField> dateFields = new ArrayList<MediaField>();

		if (dateFieldNames != null && dateFieldNames.size() > 0) {
			MediaField mf;

			for (String s : dateFieldNames) {
				mf = mediaFieldMap.get(s);
				if(mf != null){
					// Forces the date flag even for fields whose template type was not DATE.
					mf.setDateField(true);
					dateFields.add(mf);
				}
			}
		}

		return dateFields;
	}

	/**
	 * Construct W4 mediafields.
	 *
	 * @return the tagged media fields, or null if none matched
	 */
	protected List<MediaField> extractW4MediaFields(Set<String> whatFieldNames, Set<String> whenFieldNames, Set<String> whereFieldNames, Set<String> whoFieldNames) {
		// Tags each named field with its W4 role and returns the distinct tagged fields.
		List<MediaField> w4MediaFields = null;

		// A HashSet removes duplicates by MediaField equality, and the returned list follows the
		// set's iteration rather than the input order.
		Set<MediaField> w4MediaFieldSet = new HashSet<MediaField>();

		MediaField mf;		
		if (whatFieldNames != null && whatFieldNames.size() > 0) {
			for (String s : whatFieldNames) {
				mf = mediaFieldMap.get(s);
				if(mf != null){
					// A field named in several sets keeps the role of the last set processed,
					// since the sets run in the order What, When, Where, Who; a field in both What
					// and Who ends as WHO.
					mf.setW4Type(MediaField.W4Type.WHAT.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}

		if (whenFieldNames != null && whenFieldNames.size() > 0) {
			for (String s : whenFieldNames) {
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHEN.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}


		if (whereFieldNames != null && whereFieldNames.size() > 0) {
			for (String s : whereFieldNames) {
				mf = mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHERE.toString());
					w4MediaFieldSet.add(mf);
				}
			}
		}

		if (whoFieldNames != null && whoFieldNames.size() > 0){
			for (String s : whoFieldNames) {
				mf= mediaFieldMap.get(s);
				if(mf != null){
					mf.setW4Type(MediaField.W4Type.WHO.toString());						
					w4MediaFieldSet.add(mf);
				}
			}
		}

		// Null rather than an empty list when no name matched any field.
		if (w4MediaFieldSet.size() > 0) {
			w4MediaFields = new ArrayList<MediaField>(w4MediaFieldSet);
		}

		return w4MediaFields;
	}

	/**
	 * Uses a fresh mapper, so display order restarts at 1 and the static field ids restart from 0.
	 */
	public static MediaCollection createMediaCollection(Collection collection, Template t, String mediaFilenameDisplay) {
		CollectionMapper cMapper = new CollectionMapper();
		cMapper.setMediaFilenameDisplay(mediaFilenameDisplay);

		return cMapper.mapFrom(collection, t);
	}

	/**
	 * Wraps the Schema mapping and turns any failure into a logged message and a null result.
	 */
	public static  MediaCollection createMediaCollection(
			Schema schema)
			{

		MediaCollection mc = null;

		CollectionMapper cMapper = new CollectionMapper();
		try {
			LunaCollectionId lunaCollectionId = schema.getLunaCollectionId();
			// The RuntimeException thrown for a missing id is caught by the catch below, so
			// callers get null and no exception.
			if (lunaCollectionId !=null && lunaCollectionId.toString() != null) {
				mc = cMapper.mapFrom(schema);
				log.debug("createMediaCollection(..): creating Media Collection "+schema.getLunaCollectionId().toString());
			} else
				throw new RuntimeException("invalid lunaCollectionId "+lunaCollectionId);

		} catch (Exception e) {
			// Only the message is logged; the stack trace is dropped, and for some exceptions the
			// message is null.
			log.error(e.getMessage());
		}

		return mc;
	}

	/**
	 * Writes the collection with Java serialization; the whole object graph must be Serializable.
	 */
	public static void writeMediaCollection(MediaCollection mc, String filePath) {
		writeObject(mc, filePath);
	}

	/**
	 * Overwrites any existing file at the path; I/O failures, including NotSerializableException,
	 * are printed and swallowed, so the method returns normally either way.
	 */
	public static void writeObject(Object obj, String filePath) {
		log.debug("writeObject(..): Saving the medica collection to: " + filePath);

		FileOutputStream fos = null;
		ObjectOutputStream out = null;

		try {
			fos = new FileOutputStream(filePath);
			out = new ObjectOutputStream(fos);
			out.writeObject(obj);

		} catch (IOException ex) {
			ex.printStackTrace();
			
		} finally {
			try {
				// Closing the object stream first flushes its buffered data; the file stream is
				// closed as well in case the object stream was never created.
				if (out != null) out.close();
				if (fos != null) fos.close();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Reads one serialized object back from the file; every handled failure yields null instead of
	 * an exception.
	 */
	public static MediaCollection readMediaCollection(String filePath) {
		MediaCollection mc = null;

		log.debug("readMediaCollection(..): start restoring the media collection from: " + filePath);

		FileInputStream fis = null;
		ObjectInputStream in = null;

		// InvalidClassException is caught ahead of IOException because it is a subclass; in the
		// reverse order Java rejects the catch as unreachable.
		try {
			fis = new FileInputStream(filePath);
			in = new ObjectInputStream(fis);

			// If the file holds some other type, this cast throws ClassCastException, which none
			// of the catches below handle.
			mc = (MediaCollection) in.readObject();

		} catch (InvalidClassException ice){
			log.error("message = "+ice.getMessage());
			ice.printStackTrace();

		} catch(IOException e){
			log.error("message = "+e.getMessage());
			e.printStackTrace();

		} catch(ClassNotFoundException e){
			log.error("message = "+e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
				if (fis != null) fis.close();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Null when the file is missing, unreadable or written by an incompatible class version.
		return mc;
	}

}
