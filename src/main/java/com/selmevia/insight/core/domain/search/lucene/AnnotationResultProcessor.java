/*
 * Turns search hits into a LuceneSearchResult holding one LuceneAnnotationResult per non-null
 * input document, copying the document's fields into that result's attributes. There are three
 * entry points. Lucene Documents keep only stored fields, with each value passed through
 * getProperValue. Plain Solr document lists turn each non-null value into one string. A
 * SolrDocumentList adds each element of a multi-valued field separately and also carries over the
 * total hit count. The delimiter list is the only instance state, and only the Lucene Document
 * path reads it.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class AnnotationResultProcessor implements LuceneResultProcessor {

	protected static Log logger = LogFactory.getLog(AnnotationResultProcessor.class);

	protected final static String SEPERATOR = ", ";

	/**
	 * This is the list handed to ParsingUtils.regxReplaceWith by getProperValue. The setter stores
	 * the caller's list by reference, so later changes to that list affect processing.
	 */
	protected List<String> valueDelimeter;

	public AnnotationResultProcessor() {
	}
	
	public AnnotationResultProcessor(List<String> valueDelimeter) {
		this();
		setValueDelimeter(valueDelimeter);
	}

	@Override
	public LuceneSearchResult process(List<Document> docs) {
		LuceneSearchResult results = new LuceneSearchResult();
		if (CollectionUtils.isNotEmpty(docs)) {
			for (Document document : docs) {
				if (document != null){
					LuceneAnnotationResult result = new LuceneAnnotationResult();
					// Fields are walked by index, but each stored value is read back by name with
					// document.get, which returns the first value for that name. A stored field
					// that repeats therefore yields its first value on every pass.
					for (int f = 0; f < document.getFields().size(); f++) {
						Field field = (Field) document.getFields().get(f);
						// Unstored fields carry no retrievable value, so they are skipped.
						if (field.isStored()) {
							// Without delimiters getProperValue keeps the value as stored.
							result.putAttribute(field.name(), getProperValue(document.get(field.name())));
						}
					}
					results.add(result);
				}
			}
		}

		return results;
	}
	
    @Override
    public LuceneSearchResult processSolrDocuments (List<SolrDocument> docs) {
        LuceneSearchResult results = new LuceneSearchResult();
        if (docs != null && docs.size () > 0) {
            for (int i = 0; i < docs.size (); i++) {
            	SolrDocument doc = docs.get (i);
                if (doc != null) {
                    LuceneAnnotationResult result = new LuceneAnnotationResult();
                    Collection<String> fieldNames = doc.getFieldNames ();
                    for (String field : fieldNames) {
                        // Null values are skipped. Any other value, including a collection,
                        // becomes a single attribute through its toString, unlike
                        // processSolrDocumentList, which splits collections.
                        if (doc.getFieldValue(field) != null) {
                            result.putAttribute (field, doc.getFieldValue(field).toString());
                        }
                    }
                    results.add (result);
                }
            }
        }
        return results;
    }

	/**
	 * Each configured delimiter in the value is replaced by ", ". A null value gives "", and no
	 * delimiters keep the value as it is.
	 */
	protected String getProperValue(String value) {
		String toReturn = StringUtils.defaultString(value);
		// Replacement runs only when there is text and at least one delimiter. Otherwise toReturn
		// keeps the defaultString result from the line above.
		if ( StringUtils.isNotEmpty(value) && CollectionUtils.isNotEmpty(this.valueDelimeter) ) {
			toReturn = ParsingUtils.regxReplaceWith(value, this.valueDelimeter, SEPERATOR);
		}
		return toReturn;
	}

	/**
	 * Copies into m only those Solr fields accepted by PublisherMedia.isSerializableFields,
	 * logging every name and value at debug level. A null or empty document leaves m untouched.
	 */
	protected void prepareSerialization(PublisherAnnotation m, SolrDocument sDoc) {
        if (sDoc == null || sDoc.size () == 0) {
            return;
        }
        Collection<String> fields = sDoc.getFieldNames ();
        for (String f : fields) {
            logger.debug ("name = " + f + ", value = " + sDoc.getFieldValue (f));
            if (PublisherMedia.isSerializableFields (f)) {
                m.addField (f, sDoc.getFieldValue(f));
                }
        }
    }
	
	public List<String> getValueDelimeter() {
		return valueDelimeter;
	}

	public void setValueDelimeter(List<String> valueDelimeter) {
		this.valueDelimeter = valueDelimeter;
	}

	@Override
	public LuceneSearchResult processSolrDocumentList(SolrDocumentList docs,
			List<MediaCollection> mcs) {
        LuceneSearchResult results = new LuceneSearchResult();
        if (docs != null && docs.size () > 0) {
          for (int i = 0; i < docs.size (); i++) {
            SolrDocument doc = docs.get(i);
            if (doc != null) {
              LuceneAnnotationResult result = new LuceneAnnotationResult();
              Collection<String> fieldNames = doc.getFieldNames ();
              for (String field : fieldNames) {
                Object fvObj = doc.getFieldValue(field);
                if(fvObj != null)
                {
                  // Multi-valued Solr fields arrive as a Collection. Each element is put under the
                  // same field name, so what the result keeps for that name depends on how
                  // putAttribute handles repeated keys.
                  if(!(fvObj instanceof Collection<?>))
                  {
                    result.putAttribute(field, fvObj.toString());
                  }
                  else
                  {
                    Collection<?> fvs = (Collection<?>)fvObj;
                    for(Object fv:fvs)
                    {
                      result.putAttribute(field, fv.toString());
                    }
                  }
                  
                }
              }
              results.add (result);
            }
          }
          // numFound is the server-side match count and can exceed docs.size() when results are
          // paged. It is set only for a non-empty list, so an empty list leaves the result's
          // default total.
          results.setTotalNumberOfResults(docs.getNumFound());
        }
        return results;
	}
}
