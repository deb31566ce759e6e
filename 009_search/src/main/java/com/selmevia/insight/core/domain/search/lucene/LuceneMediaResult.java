/*
 * A search hit backed by the inherited Lucene attributes map, offering media-specific views of it.
 * setFieldValues finds the collection whose id matches the hit's mediaCollectionId attribute, then
 * builds the full, summary and preview field value lists from that collection's field definitions.
 * trimAttributes and both removeFieldValues methods shrink the result afterwards;
 * removeFieldValues(List) needs setFieldValues to have built fieldValues first. The URL, media
 * type and type-check accessors read or write the attributes map directly.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.techempower.ReflectiveComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.CollectionUtils;

public class LuceneMediaResult extends LuceneResult implements MediaResult {
	
	/**
	 * These three lists stay null until setFieldValues finds a matching collection with non-empty
	 * fields and attributes, and removeFieldValues() sets them back to null.
	 */
	protected List<MediaFieldValue> fieldValues;
	protected List<MediaFieldValue> summaryFieldValues;
	protected List<MediaFieldValue> previewFieldValues;

	public LuceneMediaResult(int docId) {
		super(docId);
	}

	public LuceneMediaResult() {
		this(0);
	}

	@Override
	public List<MediaFieldValue> getSummaryFieldValues() {
		return summaryFieldValues;
	}

	@Override
	public List<MediaFieldValue> getPreviewFieldValues() {
		return previewFieldValues;
	}
	
	@Override
	public List<MediaFieldValue> getFieldValues() {
		return fieldValues;
	}
	
	/**
	 * When no collection matches, or its fields or the attributes are empty, the three lists keep
	 * whatever they held before, possibly null. The order of fieldValues follows the iteration
	 * order of the attribute keys.
	 */
	public void setFieldValues(List<MediaCollection> mcs) {
		
		MediaCollection mc = getMediaCollection(mcs);
		
		if(mc != null) {
			List<MediaField> fields = mc.getMediaFields();
			MediaFieldValue mfv = null;
			
			if(!CollectionUtils.isEmpty(fields) && !CollectionUtils.isEmpty(this.attributes)) {
				fieldValues = new ArrayList<MediaFieldValue>();
				summaryFieldValues = new ArrayList<MediaFieldValue>();
				previewFieldValues = new ArrayList<MediaFieldValue>();

				// Attributes with no field definition of the same name (ignoring case) are
				// skipped, so they never show up in any of the lists.
				for(String key : attributes.keySet()) {
					MediaField field = getMediaField(fields,key);

					if(field != null) {
						mfv = new MediaFieldValue(field, this.attributes.get(key));
						fieldValues.add(mfv);

						if(field.isSummaryDescriptionField()) {
							summaryFieldValues.add(mfv);
						}

						if(field.isPreviewField()) {
							previewFieldValues.add(mfv);
						}
					}
				}
				
				// These three fields are added to fieldValues only, never to the summary or
				// preview lists. Each value is null when its attribute is missing.
				MediaField processedDate = new MediaField(1000, 1, "_processedDate", "Processed Date",
						1000);
				processedDate.setSortable(true);
				
				MediaField processedDateMilli = new MediaField(1001, 1, "_processedDateMilli", "Processed Date (epoch)",
						1001);
				processedDateMilli.setSortable(true);
				
				MediaField canonicalServerAddress = new MediaField(1002, 1, "canonicalServerAddress", "CanonicalServerAddress",
						1002);
				canonicalServerAddress.setSortable(false);
				
				MediaFieldValue pDv = new MediaFieldValue(processedDate, this.attributes.get("_processedDate"));
				fieldValues.add(pDv);
				
				MediaFieldValue pDmv = new MediaFieldValue(processedDateMilli, this.attributes.get("_processedDateMilli"));
				fieldValues.add(pDmv);
				
				MediaFieldValue pCv = new MediaFieldValue(canonicalServerAddress, this.attributes.get("canonicalServerAddress"));
				fieldValues.add(pCv);
				
				// Only the summary and preview lists are sorted, each by the value its field's
				// named sort getter returns. fieldValues keeps attribute order followed by the
				// three added fields.
				Collections.sort(summaryFieldValues, new ReflectiveComparator("getSummaryDescriptionFieldSort", 2));
				Collections.sort(previewFieldValues, new ReflectiveComparator("getPreviewFieldSort", 2));
			}
		}
	}

	@Override
	public void removeFieldValues() {
		this.fieldValues = null;
		this.previewFieldValues = null;
		this.summaryFieldValues = null;
	}

	/**
	 * Each value's toString is compared to every field name ignoring case, and all matches are
	 * removed. This only changes fieldValues, so the summary and preview lists keep their entries.
	 * A null fieldValues throws NullPointerException.
	 */
	public void removeFieldValues(List<Object> values) {
		for(Object value : values) {
			Iterator itr = fieldValues.iterator();
			while(itr.hasNext()) {
				MediaFieldValue mfv = (MediaFieldValue) itr.next();
				if(mfv.getField().getFieldName().equalsIgnoreCase(value.toString())) {
					itr.remove();
				}
			}
		}
	}

	// Keeps only the attributes needed to display a result.
	@Override
	public void trimAttributes() {
		// Keys are compared case-sensitively, unlike the field lookups, and removal goes through
		// the key set iterator, so the map itself is changed. For example, canonicalServerAddress
		// is dropped, so getCanonicalServerAddress returns null after a trim.
		if(!this.attributes.isEmpty()){       
			Iterator keySetItr = this.attributes.keySet().iterator();
			while (keySetItr.hasNext()) {
				String key = (String)keySetItr.next().toString();
				if (!key.equals("id")
						&& !key.equals("mediaType")
						&& !key.equals("urlSize0")
						&& !key.equals("urlSize1")
						&& !key.equals("urlSize2")
						&& !key.equals("urlSize3")
						&& !key.equals("urlSize4")
						&& !key.equals("displayTitle")) {
					keySetItr.remove();
				}
			}
		}
	}

	/**
	 * Returns the first non-null field whose name equals fieldName ignoring case, or null if there
	 * is none.
	 */
	private MediaField getMediaField(Collection<MediaField> fields, String fieldName) {
		for(MediaField field : fields) {
			if(field != null) {
				if(StringUtils.equalsIgnoreCase(field.getFieldName(),fieldName)) {
					return field;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null when mcs is null or no id matches. A missing mediaCollectionId attribute
	 * matches only a collection whose id is also null, since StringUtils.equalsIgnoreCase treats
	 * two nulls as equal.
	 */
	private MediaCollection getMediaCollection(List<MediaCollection> mcs) {
		MediaCollection toReturn = null;		

		if(mcs != null) {
			String mediaCollectionId = this.attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaCollectionId.getAttributeName());
			for(MediaCollection mc : mcs) {
				if(mc != null) {
					if(StringUtils.equalsIgnoreCase(mc.getId(), mediaCollectionId)) {
						toReturn = mc;
						break;
					}
				}
			}
		}

		return toReturn;
	}

	@Override
	public String getUrlSize0() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize0.getAttributeName());
	}
	
	@Override
	public String getUrlSize1() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize1.getAttributeName());
	}
	
	@Override
	public String getUrlSize2() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize2.getAttributeName());
	}
	
	@Override
	public String getUrlSize3() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize3.getAttributeName());
	}
	
	@Override
	public String getUrlSize4() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.urlSize4.getAttributeName());
	}
	
	/**
	 * The setters write into attributes, so the matching getters see the new URL at once, and
	 * trimAttributes keeps these keys.
	 */
	@Override
	public void setUrlSize3(String url) {
		attributes.put(LuceneDocumentFactory.LuceneAttribute.urlSize3.getAttributeName(), url);
	}
	
	@Override
	public void setUrlSize4(String url) {
		attributes.put(LuceneDocumentFactory.LuceneAttribute.urlSize4.getAttributeName(), url);
	}

	@Override
	public boolean isImage() {
		// A missing or empty mediaType counts as an image. With no mediaType the result is true,
		// while "video" gives false.
		if(!StringUtils.isEmpty(attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaType.getAttributeName()))) {
			if(!StringUtils.equalsIgnoreCase(Media.MediaType.IMAGE.toString(), getMediaType())) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public boolean isVideo() {
		// Unlike isImage, this and the other type checks return false when mediaType is missing.
		if(StringUtils.equalsIgnoreCase(Media.MediaType.VIDEO.toString(), getMediaType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isAudio() {
		if(StringUtils.equalsIgnoreCase(Media.MediaType.AUDIO.toString(), getMediaType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isMisc() {
		if(StringUtils.equalsIgnoreCase(Media.MediaType.MISC.toString(), getMediaType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isBook() {
		if(StringUtils.equalsIgnoreCase(Media.MediaType.BOOK.toString(), getMediaType())) {
			return true;
		}
		return false;
	}
	
	@Override
	public String getMediaType() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.mediaType.getAttributeName());
	}
	
	public String getCanonicalServerAddress() {
		return attributes.get(LuceneDocumentFactory.LuceneAttribute.canonicalServerAddress.getAttributeName());
	}
}
