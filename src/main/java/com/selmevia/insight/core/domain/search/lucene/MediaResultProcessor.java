/*
 * Converts search hits into a LuceneSearchResult that holds one LuceneMediaResult per non-null
 * document, with each field stored as a string attribute. process reads the stored Lucene fields
 * and routes every value through getProperValue. processSolrDocuments copies the first value of
 * each Solr field as text. processSolrDocumentList also writes dates as UTC text, builds a
 * PublisherMedia from the serializable fields to find the document's MediaCollection, attaches
 * that collection's ordered field values and records Solr's total hit count.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.lucene.LuceneResultProcessor;
import com.selmevia.insight.core.utils.MediaFieldUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class MediaResultProcessor implements LuceneResultProcessor {
	protected static final String SEPERATOR = ", ";

	/**
	 * Used only by getProperValue; while it is null or empty, every value that process copies
	 * becomes an empty string.
	 */
	protected List<String> valueDelimeter;

	public MediaResultProcessor() {
	}

	public MediaResultProcessor(List<String> valueDelimeter) {
		this();
		setValueDelimeter(valueDelimeter);
	}

	@Override
	@SuppressWarnings("unchecked")
	public LuceneSearchResult process(final List<Document> docs) {
		LuceneSearchResult results = new LuceneSearchResult();

		if (CollectionUtils.isNotEmpty(docs)) {
			for (Document doc : docs) {
				if (doc != null) {
					LuceneMediaResult result = new LuceneMediaResult();
					for (int f = 0; f < doc.getFields().size(); f++) {
						Field field = (Field) doc.getFields().get(f);
						// doc.get returns the first stored value under the name, so a name stored
						// twice gets that first value each time.
						if (field.isStored()) {
							result.putAttribute(field.name(),
									getProperValue(doc.get(field.name())));
						}
					}
					results.add(result);
				}
			}
		}

		return results;
	}

    @Override
    @SuppressWarnings("unchecked")
    public LuceneSearchResult processSolrDocumentList(final SolrDocumentList docs,  List<MediaCollection> mcs) {
        LuceneSearchResult results = new LuceneSearchResult();

        // The Z is quoted, so it is a literal and not a zone letter; each Date is therefore
        // formatted in UTC so the suffix holds. The formatter is made per call and is not shared.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        

        if (docs != null && docs.size() > 0) {
            for (int i = 0; i < docs.size(); i++)
            {
                SolrDocument doc = docs.get(i);
                
                
                PublisherMedia pm = new PublisherMedia();
                prepareSerialization(pm,doc);
                // The first collection whose id equals the media's collection id wins; with no
                // match, fieldValues is left unset.
                String collId = pm.getMediaCollectionId();
                MediaCollection thisCollection = null;
                for(MediaCollection mc:mcs)
	                if(mc.getId().equals(collId))
	                {
	                	thisCollection = mc;
	                	break;
	                }

                if (doc != null)
                {
                    LuceneMediaResult result = new LuceneMediaResult();
                    Collection<String> fieldNames = doc.getFieldNames();
                    for(String field:fieldNames)
                    {
                          if (doc.getFieldValue(field) != null)
                          {
                        	  Collection<Object> fvs = doc.getFieldValues(field);
                        	  // Each value of a multi-valued field goes to putAttribute in turn
                        	  // under the same field name.
                        	  for(Object fv:fvs)
                        	  {
                        		  String value = "";
                        		  if(fv instanceof Date)
                        		  {
                        			  df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        			  value = df.format((Date)fv);
                        		  }
                        		  else
                        			  value = fv.toString();
                        		  result.putAttribute(field, value);
                        	  }
                          }
                    }

                    //Now add in the field values
                    if(thisCollection!=null)
                    {
                    	List<MediaFieldValue> mfvs = MediaFieldUtils.getOrderedMediaFieldValues(pm,thisCollection);
                    	result.fieldValues = new ArrayList<MediaFieldValue>();
                    	result.fieldValues.addAll(mfvs);
                    }

                    results.add(result);
                }
            }

            // numFound counts every match in Solr, not only the documents in this list; for an
            // empty list the total is left unset.
            results.setTotalNumberOfResults (docs.getNumFound());
        }

        return results;
    }

	@Override
	@SuppressWarnings("unchecked")
	public LuceneSearchResult processSolrDocuments(final List<SolrDocument> docs) {
		LuceneSearchResult results = new LuceneSearchResult();

		if (docs != null && docs.size() > 0) {
			for (int i = 0; i < docs.size(); i++) {
				SolrDocument doc = docs.get(i);

				if (doc != null) {
					LuceneMediaResult result = new LuceneMediaResult();
					Collection<String> fieldNames = doc.getFieldNames();
					for(String field:fieldNames)
					{
						  if (doc.getFieldValue(field) != null)
						  {
							  result.putAttribute(field, doc.getFieldValue(field).toString());
						  }
					}
					results.add(result);
				}
			}

		}

		return results;
	}

	/**
	 * Yields an empty string for a null or empty value and whenever no delimiters are set;
	 * otherwise it returns whatever ParsingUtils.regxReplaceWith gives for the value, the
	 * delimiters and SEPERATOR.
	 */
	protected String getProperValue(String value) {
		String toReturn = "";
		if (StringUtils.isNotEmpty(value)
				&& CollectionUtils.isNotEmpty(valueDelimeter)) {
			toReturn = ParsingUtils.regxReplaceWith(value, valueDelimeter,
					SEPERATOR);
		}
		return toReturn;
	}

  
  /**
   * Copies only the fields that PublisherMedia.isSerializableFields accepts, each with its first
   * value; a null or empty document leaves media untouched.
   */
  protected void prepareSerialization(PublisherMedia media, SolrDocument solrDoc) {
    if (solrDoc == null || solrDoc.size() == 0) {
      return;
    }

    // get all field values from Solr
    for (String fieldName : solrDoc.getFieldNames()) {
      if (PublisherMedia.isSerializableFields(fieldName)) {
        media.addField(fieldName, solrDoc.getFieldValue(fieldName));
      }
    }
    
  }

    public List<String> getValueDelimeter() {
		return valueDelimeter;
	}

	public void setValueDelimeter(List<String> valueDelimeter) {
		this.valueDelimeter = valueDelimeter;
	}
}
