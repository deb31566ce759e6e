/*
 * Reads, deletes and partly updates documents in the annotation core through the inherited
 * solrServerAdapter. Annotation documents and media parent documents share the core and are told
 * apart by whether annotationId is present. Most searches therefore add an annotationId:[* TO *]
 * filter, and criteriaSolrQuery can negate it to reach parent documents instead. criteriaQuery
 * turns search criteria into the main query text, criteriaSolrQuery adds collection and media
 * filters, and the criteria-based finders page through the result. Raw documents become
 * PublisherAnnotation objects in find(SolrQuery), or result objects through
 * AnnotationResultProcessor and MediaResultProcessor.
 */
package com.selmevia.publisher.common.dao;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.AnnotationSearchFieldValue;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.AnnotationResultProcessor;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.domain.search.lucene.MediaResultProcessor;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;

/**
 * The annotation core: one document per annotation (keyed by the annotation id) and one parent
 * document per annotated media (keyed by the media id, holding the text of all its annotations).
 */
public class SolrAnnotationDAO extends SolrDAO<PublisherAnnotation, Long> {

	/** rows read when every match is wanted */
	protected static final int MAX_ROWS = 100000;

	protected boolean initialized = false;

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	@Override
	public List<PublisherAnnotation> findAll(int startIndex, int fetchSize) {
		// The range query matches any document that has an annotation id, which leaves parent
		// documents out. fetchSize goes straight to Solr, so unlike the Hibernate DAO a fetchSize
		// of 0 returns nothing.
		SolrQuery query = new SolrQuery(PublisherAnnotation.ANNOTATION_ID + ":[* TO *]");
		query.setStart(startIndex);
		query.setRows(fetchSize);
		return find(query);
	}

	public List<PublisherAnnotation> find(SolrQuery query) {
		List<PublisherAnnotation> found = new ArrayList<PublisherAnnotation>();
		// Each document's fields are copied except those isSerializableFields rejects (_sortable
		// and _s copies, _version_, score). A null document list gives an empty result.
		SolrDocumentList docs = solrServerAdapter.query(query).getResults();
		if (docs != null) {
			for (SolrDocument sDoc : docs) {
				PublisherAnnotation pa = new PublisherAnnotation();
				for (String name : sDoc.getFieldNames()) {
					if (PublisherMedia.isSerializableFields(name)) {
						pa.addField(name, sDoc.getFieldValue(name));
					}
				}
				found.add(pa);
			}
		}
		return found;
	}

	protected List<PublisherAnnotation> findByField(String field, String value) {
		// The value is escaped and quoted as a phrase, so mediaId 12:a becomes mediaId:"12\:a";
		// the field name is inserted as given.
		SolrQuery query = new SolrQuery(field + ":\"" + ClientUtils.escapeQueryChars(value) + "\"");
		query.addFilterQuery(PublisherAnnotation.ANNOTATION_ID + ":[* TO *]");
		// Rows are capped at MAX_ROWS, so matches beyond 100000 are not returned.
		query.setRows(MAX_ROWS);
		return find(query);
	}

	public List<PublisherAnnotation> findByMediaId(String mediaId) {
		return findByField(PublisherAnnotation.MEDIA_ID, mediaId);
	}

	public List<PublisherAnnotation> findByCanvasUri(String canvasUri) {
		return findByField(PublisherAnnotation.CANVAS_URI, canvasUri);
	}

	public List<PublisherAnnotation> findByManifestUri(String manifestUri) {
		return findByField(PublisherAnnotation.MANIFEST_URI, manifestUri);
	}

	public List<PublisherAnnotation> findByCollectionUri(String collectionUri) {
		return findByField(PublisherAnnotation.COLLECTION_URI, collectionUri);
	}

	public List<PublisherAnnotation> findByMediaIdAndSource(String mediaId, String source) {
		SolrQuery query = new SolrQuery(PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"");
		// The source goes into a filter query, so both the media id and the source must match.
		query.addFilterQuery(PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"");
		query.setRows(MAX_ROWS);
		return find(query);
	}

	/**
	 * The annotation with this id as a one-element result list, or null when it is not indexed.
	 */
	public List<LuceneAnnotationResult> findByAnnotationId(int annotationId) {
		// The numeric id needs no escaping or quotes.
		SolrQuery query = new SolrQuery(PublisherAnnotation.ANNOTATION_ID + ":" + annotationId);
		LuceneSearchResult result = new AnnotationResultProcessor().processSolrDocumentList(
				solrServerAdapter.query(query).getResults(), null);
		// No match returns null rather than an empty list, so callers must test for null.
		if (result.getResults() == null || result.getResults().isEmpty()) {
			return null;
		}
		ArrayList<LuceneAnnotationResult> list = new ArrayList<LuceneAnnotationResult>();
		for (Object r : result.getResults()) {
			list.add((LuceneAnnotationResult) r);
		}
		return list;
	}

	/**
	 * The field values of the query's facet fields, in the order Solr returns them.
	 */
	public List<String> facets(SolrQuery query) {
		List<String> values = new ArrayList<String>();
		QueryResponse rsp = solrServerAdapter.query(query);
		// Values of every facet field are flattened into one list without their counts, so a value
		// present in two facet fields appears twice.
		if (rsp.getFacetFields() != null) {
			for (FacetField ff : rsp.getFacetFields()) {
				if (ff.getValues() != null) {
					for (FacetField.Count c : ff.getValues()) {
						values.add(c.getName());
					}
				}
			}
		}
		return values;
	}

	/**
	 * The annotations of the media closest to the point "x y", at most maxResult of them within
	 * distance d, nearest first. The "score" attribute of each result is its distance. With terms,
	 * only annotations whose field holds one of them.
	 */
	public LuceneSearchResult findClosestByImageCoordinate(String mediaId, String point, int d, int maxResult,
			User user, List<String> terms, String field) {
		// score=distance makes each match's score its distance from pt, limited to radius d. The
		// ascending sort on score below turns this into nearest first.
		SolrQuery query = new SolrQuery("{!geofilt score=distance sfield=" + PublisherAnnotation.CENTROID_POINT
				+ " pt=\"" + point + "\" d=" + d + "}");
		query.addFilterQuery(PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"");
		query.addFilterQuery(PublisherAnnotation.ANNOTATION_ID + ":[* TO *]");
		if (terms != null && !terms.isEmpty()) {
			// With terms a and b and field annotationText this builds annotationText:("a" OR "b"),
			// so one matching term is enough.
			StringBuilder sb = new StringBuilder();
			for (String t : terms) {
				sb.append(sb.length() == 0 ? field + ":(" : " OR ").append('"').append(ClientUtils.escapeQueryChars(t)).append('"');
			}
			query.addFilterQuery(sb.append(')').toString());
		}
		// score is returned only when it is listed, and here it carries the distance.
		query.setFields("*", "score");
		query.setSort("score", SolrQuery.ORDER.asc);
		query.setRows(maxResult);
		return new AnnotationResultProcessor().processSolrDocumentList(solrServerAdapter.query(query).getResults(), null);
	}

	/**
	 * The query for the criteria's search values: on the annotations' own text fields, or on the
	 * media parent documents' copies of them. All values must match.
	 */
	protected String criteriaQuery(MediaSearchCriteria criteria, boolean parentDoc) {
		StringBuilder q = new StringBuilder();
		if (criteria.getSearchFieldValues() != null) {
			for (SearchFieldValue sfv : criteria.getSearchFieldValues()) {
				String field = sfv.getField();
				boolean annotationField = AnnotationSearchFieldValue.getAnnotationSearchFields().contains(field);
				// On parent documents an annotation field f is searched as anno_f and any other
				// field as anno_allText. On annotation documents a non-annotation field falls back
				// to annotationText.
				if (parentDoc) {
					field = annotationField ? PublisherMedia.ANNO_SEARCH_FIELD_PREFIX + field : PublisherMedia.ANNOTATION_SEARCH_FIELD;
				} else if (!annotationField) {
					field = PublisherAnnotation.ANNOTATION_SEARCH_FIELD;
				}
				if (sfv.getSearchValues() == null) {
					continue;
				}
				for (SearchValue sv : sfv.getSearchValues()) {
					// Null and blank values are skipped, and kept values are trimmed before
					// escaping.
					if (sv == null || sv.getValue() == null || sv.getValue().trim().length() == 0) {
						continue;
					}
					// Values are joined with AND across fields too: "cat" and "dog" on a
					// non-annotation field of annotation documents give annotationText:"cat" AND
					// annotationText:"dog".
					if (q.length() > 0) {
						q.append(" AND ");
					}
					q.append(field).append(":\"").append(ClientUtils.escapeQueryChars(sv.getValue().trim())).append('"');
				}
			}
		}
		// Without a usable value the query matches everything, and only the filter queries narrow
		// it.
		return q.length() == 0 ? "*:*" : q.toString();
	}

	/**
	 * Restricts to the criteria's collections and specific media, and to annotation or parent
	 * documents.
	 */
	protected SolrQuery criteriaSolrQuery(MediaSearchCriteria criteria, boolean parentDoc) {
		SolrQuery query = new SolrQuery(criteriaQuery(criteria, parentDoc));
		// The leading minus excludes documents that have an annotation id, leaving only parent
		// documents; without it only annotation documents remain.
		query.addFilterQuery((parentDoc ? "-" : "") + PublisherAnnotation.ANNOTATION_ID + ":[* TO *]");
		if (criteria.getCollectionLimit() != null && !criteria.getCollectionLimit().isEmpty()) {
			// Collections are ORed inside one filter, so a match in any listed collection counts,
			// while separate filter queries all have to hold.
			StringBuilder sb = new StringBuilder();
			for (MediaCollection mc : criteria.getCollectionLimit()) {
				sb.append(sb.length() == 0 ? "" : " OR ").append(PublisherAnnotation.MEDIA_COLLECTION_ID)
						.append(":\"").append(ClientUtils.escapeQueryChars(mc.getId())).append('"');
			}
			query.addFilterQuery(sb.toString());
		}
		List<?> ids = criteria.getSpecificMediaIds();
		if (ids != null && !ids.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			// Ids may be of any type and are turned into strings: ids 5 and 7 give mediaId:"5" OR
			// mediaId:"7".
			for (Object id : ids) {
				sb.append(sb.length() == 0 ? "" : " OR ").append(PublisherAnnotation.MEDIA_ID)
						.append(":\"").append(ClientUtils.escapeQueryChars(String.valueOf(id))).append('"');
			}
			query.addFilterQuery(sb.toString());
		}
		return query;
	}

	public List<PublisherAnnotation> find(MediaSearchCriteria criteria, int offset, int pageSize) {
		SolrQuery query = criteriaSolrQuery(criteria, false);
		// A negative offset starts at 0, and a negative pageSize reads up to MAX_ROWS.
		query.setStart(Math.max(0, offset));
		query.setRows(pageSize < 0 ? MAX_ROWS : pageSize);
		return find(query);
	}

	public AnnotationSearchResult findAnnotations(MediaSearchCriteria criteria, int offset, int pageSize) {
		SolrQuery query = criteriaSolrQuery(criteria, false);
		query.setStart(Math.max(0, offset));
		query.setRows(pageSize < 0 ? MAX_ROWS : pageSize);
		SolrDocumentList docs = solrServerAdapter.query(query).getResults();
		LuceneSearchResult found = new AnnotationResultProcessor().processSolrDocumentList(docs, null);
		AnnotationSearchResult result = new AnnotationSearchResult();
		if (found.getResults() != null) {
			for (Object r : found.getResults()) {
				result.add((Result) r);
			}
		}
		// numFound counts every match, not just this page, so paging callers can work out the
		// number of pages.
		result.setTotalNumberOfResults(docs == null ? 0 : docs.getNumFound());
		result.setSearchCriteria(criteria);
		return result;
	}

	/**
	 * The media (parent documents) whose annotations match, a page of them; the total is set.
	 */
	public LuceneSearchResult findMediaIdsByAnnotationUsingParentDoc(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments) {
		SolrQuery query = criteriaSolrQuery(criteria, true);
		// Only the three id fields are fetched from each parent document.
		query.setFields(PublisherAnnotation.ID, PublisherAnnotation.MEDIA_ID, PublisherAnnotation.MEDIA_COLLECTION_ID);
		query.setStart(Math.max(0, offset));
		query.setRows(maximumNumberOfDocuments);
		SolrDocumentList docs = solrServerAdapter.query(query).getResults();
		LuceneSearchResult result = new MediaResultProcessor().processSolrDocuments(docs);
		// As in findAnnotations, the total comes from numFound over all matches.
		result.setTotalNumberOfResults(docs == null ? 0 : docs.getNumFound());
		return result;
	}

	/**
	 * The ids of the media having a matching annotation, each once, in the order found.
	 */
	public List<String> findMediaIdsByAnnotation(MediaSearchCriteria criteria) {
		SolrQuery query = criteriaSolrQuery(criteria, false);
		// Only mediaId is fetched. With up to MAX_ROWS matching annotations, duplicates are
		// dropped by a linear search of the list, which keeps first-found order.
		query.setFields(PublisherAnnotation.MEDIA_ID);
		query.setRows(MAX_ROWS);
		List<String> mediaIds = new ArrayList<String>();
		for (PublisherAnnotation pa : find(query)) {
			if (pa.getMediaId() != null && !mediaIds.contains(pa.getMediaId())) {
				mediaIds.add(pa.getMediaId());
			}
		}
		return mediaIds;
	}

	public void deleteByUriList(List<String> uriList) {
		// Null or empty lists return before any query is built; otherwise uris u1 and u2 give
		// annotationUri:("u1" OR "u2").
		if (uriList == null || uriList.isEmpty()) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String uri : uriList) {
			sb.append(sb.length() == 0 ? PublisherAnnotation.ANNOTATION_URI + ":(" : " OR ")
					.append('"').append(ClientUtils.escapeQueryChars(uri)).append('"');
		}
		solrServerAdapter.deleteByQuery(sb.append(')').toString());
	}

	/**
	 * Deletes the media's annotations and its parent document.
	 */
	public void deleteByMediaId(String mediaId) {
		solrServerAdapter.deleteByQuery(PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId) + "\"");
	}

	public void deleteByMediaIdAndSource(String mediaId, String source) {
		// Both terms must match, so only the media's documents from that source are deleted.
		solrServerAdapter.deleteByQuery(PublisherAnnotation.MEDIA_ID + ":\"" + ClientUtils.escapeQueryChars(mediaId)
				+ "\" AND " + PublisherAnnotation.SOURCE + ":\"" + ClientUtils.escapeQueryChars(source) + "\"");
	}

	/**
	 * Sets one field of the given documents to value, leaving their other fields as they are.
	 */
	public void atomicUpdate(List<String> ids, String field, String value) {
		// An empty id list sends nothing to Solr.
		if (ids == null || ids.isEmpty()) {
			return;
		}
		List<SolrInputDocument> docs = new ArrayList<SolrInputDocument>();
		for (String id : ids) {
			SolrInputDocument doc = new SolrInputDocument();
			doc.addField(PublisherAnnotation.ID, id);
			Map<String, Object> set = new HashMap<String, Object>();
			// A field value given as a map keyed "set" is Solr's atomic-update syntax, so each
			// document here carries just its unique key and that instruction.
			set.put("set", value);
			doc.addField(field, set);
			docs.add(doc);
		}
		// All the documents go to the adapter in one batch.
		solrServerAdapter.batchAdd(docs);
	}
}
