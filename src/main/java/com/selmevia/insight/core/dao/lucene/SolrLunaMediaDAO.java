/*
 * Extends SolrMediaDAO with URI lookups and facet queries over the Solr media index, using the
 * solrServerAdapter it inherits. The facets and customFacets methods send their field lists
 * through the facetsQuery defined here, which requests facet counts with zero document rows. Each
 * facet method then walks the returned counts and drops any value whose count is zero. facets maps
 * the _luna_what, _luna_when, _luna_where and _luna_who fields to W4 types, relatedItemFieldFacets
 * reads _luna_ri_ fields, customFacets reads _luna_fct_ fields per MediaField, and suggestions
 * returns plain values of a field's _sortable facet.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.publisher.common.dao.SolrMediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrLunaMediaDAO extends SolrMediaDAO implements LunaMediaDAO<W4Facets, String> {

    protected boolean useStrFieldForExactMatch = false;

    public void setUseStrFieldForExactMatch(boolean useStrFieldForExactMatch) {
        this.useStrFieldForExactMatch = useStrFieldForExactMatch;
    }

    /**
     * Media whose "uri" field is one of the given URIs, at most limit of them.
     */
    @Override
    public List<PublisherMedia> findByUriList(List<String> uriList, int limit) {
        List<PublisherMedia> found = new ArrayList<PublisherMedia>();
        // A null or empty list returns an empty list without any query.
        if (uriList == null || uriList.isEmpty()) {
            return found;
        }
        // Each URI is escaped and the URIs are joined with OR, so [a:b, c] becomes uri:(a\:b OR
        // c).
        StringBuilder sb = new StringBuilder("uri:(");
        for (int i = 0; i < uriList.size(); i++) {
            if (i > 0) {
                sb.append(" OR ");
            }
            sb.append(ClientUtils.escapeQueryChars(uriList.get(i)));
        }
        sb.append(")");
        SolrQuery query = new SolrQuery(sb.toString());
        query.setRows(limit);
        QueryResponse rsp = solrServerAdapter.query(query);
        // A null response or result list also yields an empty list; otherwise each document is
        // copied into a new PublisherMedia in Solr's order.
        SolrDocumentList docs = rsp == null ? null : rsp.getResults();
        if (docs != null) {
            for (SolrDocument sDoc : docs) {
                PublisherMedia pm = new PublisherMedia();
                prepareSerialization(pm, sDoc);
                found.add(pm);
            }
        }
        return found;
    }

    /**
     * Same as the full overload, with no fields sorted alphabetically.
     */
    protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries,
                                        List<String> facetFields, String facetPrefix, int facetLimit,
                                        String sortOption, int minCount) {
        return facetsQuery(qs, filterQuery, facetQueries, facetFields, facetPrefix, facetLimit, sortOption,
                minCount, null);
    }

    /**
     * As the parent's facetsQuery, with an optional filter query, and with the fields in
     * alphaSortFacetFields sorted by value (facet.sort=index) rather than by count.
     */
    protected QueryResponse facetsQuery(String qs, String filterQuery, List<String> facetQueries,
                                        List<String> facetFields, String facetPrefix, int facetLimit,
                                        String sortOption, int minCount, List<String> alphaSortFacetFields) {
        SolrQuery query = new SolrQuery(qs);
        // Zero rows makes Solr return facet counts only, with no documents.
        query.setRows(0);
        query.setFacetMinCount(minCount);
        // This sort applies to every facet field; the per-field overrides set below take
        // precedence for the fields listed in alphaSortFacetFields.
        query.setFacetSort(sortOption);
        if (filterQuery != null && filterQuery.length() > 0) {
            query.addFilterQuery(filterQuery);
        }
        if (facetQueries != null) {
            for (String q : facetQueries) {
                query.addFacetQuery(q);
            }
        }
        if (facetFields != null) {
            for (String f : facetFields) {
                query.addFacetField(f);
            }
        }
        if (alphaSortFacetFields != null) {
            for (String f : alphaSortFacetFields) {
                query.set("f." + f + ".facet.sort", "index");
            }
        }
        if (facetPrefix != null) {
            query.setFacetPrefix(facetPrefix);
        }
        // A limit of zero or less leaves Solr's default facet limit in place.
        if (facetLimit > 0) {
            query.setFacetLimit(facetLimit);
        }
        logger.debug("facetsQuery(..): facetsQuery = " + query);
        try {
            return solrServerAdapter.query(query);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> suggestions(List<MediaCollection> mediaCollections,
                                    String fieldName, String prefix) {
        // A null or empty collection list, or a null field name, returns null rather than an empty
        // list.
        if (mediaCollections == null || mediaCollections.size() == 0 || fieldName == null)
            return null;
        List<String> suggestionValues = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        // Collection ids are joined with AND inside one group, each with escaped tildes;
        // institution 1, collection 2 and unique id 3 give mediaCollectionId:1\~2\~3.
        for (MediaCollection mc : mediaCollections) {
            if (sb.length() == 0) {
                sb.append("(mediaCollectionId:");
            } else {
                sb.append(" AND mediaCollectionId:");
            }
            sb.append(mc.getInstitutionId()
                    + "\\~"
                    + mc.getCollectionId()
                    + "\\~" + mc.getUniqueCollectionId());

        }
        if (sb.length() > 0) {
            sb.append(")");
        }

        List<String> facetQueries = new ArrayList<String>();
        List<String> facetFields = new ArrayList<String>();
        // Values come from the field's _sortable variant, e.g. title_sortable for title, and the
        // prefix is handed to facetsQuery with it.
        facetFields.add(fieldName + "_sortable");

        QueryResponse response = facetsQuery(sb.toString(),
                facetQueries, facetFields,
                prefix);

        if (response != null && facetFields != null) {
            for (String f : facetFields) {

                FacetField facetField = response.getFacetField(f);

                if (facetField == null) {
                    continue;
                }

                List<FacetField.Count> counts = facetField.getValues();

                if (counts == null) {
                    continue;
                }

                for (FacetField.Count c : counts) {
                    String name = c.getName();
                    int num = (int) c.getCount();

                    logger.debug("facet name = " + name + ", count = " + num);

                    if (num == 0) {
                        continue;
                    }

                    suggestionValues.add(name);
                }
            }
        }
        return suggestionValues;
    }

    @Override
    public W4Facets facets(String qs, List<String> facetQueries,
                           List<String> facetFields,
                           int facetLimit, String sortOption, int minCount) {
        // This overload applies no filter query.
        return facets(qs, null, facetQueries, facetFields, facetLimit, sortOption, minCount);
    }

    /**
     * Values are added in the order Solr returns them; a requested field that is not one of the
     * four W4 fields is queried, but its values are discarded.
     */
    public W4Facets facets(String qs, String filterQuery, List<String> facetQueries, List<String> facetFields, int facetLimit, String sortOption, int minCount) {
        W4Facets facets = new W4Facets();

        QueryResponse response = facetsQuery(qs, filterQuery, facetQueries, facetFields, null, facetLimit, sortOption, minCount);

        if (response != null && facetFields != null) {
            for (String f : facetFields) {

                FacetField facetField = response.getFacetField(f);

                if (facetField == null) {
                    continue;
                }

                List<FacetField.Count> counts = facetField.getValues();

                if (counts == null) {
                    continue;
                }

                for (FacetField.Count c : counts) {
                    String name = c.getName();
                    int num = (int) c.getCount();

                    logger.debug("facet name = " + name + ", count = " + num);

                    if (num == 0) {
                        continue;
                    }

                    if ("_luna_what".equals(f)) {
                        facets.add(new Facet(MediaField.W4Type.WHAT, name, num));
                    } else if ("_luna_when".equals(f)) {
                        facets.add(new Facet(MediaField.W4Type.WHEN, name, num));
                    } else if ("_luna_where".equals(f)) {
                        facets.add(new Facet(MediaField.W4Type.WHERE, name, num));
                    } else if ("_luna_who".equals(f)) {
                        facets.add(new Facet(MediaField.W4Type.WHO, name, num));
                    }
                }
            }
        }
        return facets;
    }

    /**
     * Related item field qs such as _luna_ri_title=Fourth of July
     */
    public Facets relatedItemFieldFacets(String qs, List<String> facetQueries,
                                         List<String> facetFields,
                                         String facetPrefix, int facetLimit, String sortOption, int minCount) {
        Facets facets = new Facets();

        List<String> fields = new ArrayList<String>();

        // Each requested name is lowercased and prefixed, so Title becomes _luna_ri_title.
        for (String ff : facetFields) {
            fields.add("_luna_ri_" + ff.toLowerCase());
        }

        QueryResponse response = facetsQuery(qs, facetQueries, fields, facetPrefix, facetLimit, sortOption, minCount);

        // Unlike facets, this walks every facet field in the response rather than only the
        // requested ones, and it keeps values from fields whose names start with _luna_ri_. The
        // resulting facets carry no W4 type.
        if (response != null && response.getFacetFields() != null) {
            List<FacetField> ffs = response.getFacetFields();

            for (FacetField ff : ffs) {

                if (ff == null) {
                    continue;
                }

                List<FacetField.Count> counts = ff.getValues();

                if (counts == null) {
                    continue;
                }

                for (FacetField.Count c : counts) {
                    String name = c.getName();
                    int num = (int) c.getCount();

                    logger.debug("facet name = " + name + ", count = " + num);

                    if (num == 0) {
                        continue;
                    }

                    if (ff.getName().startsWith("_luna_ri_")) {
                        facets.add(new Facet(null, name, num));
                    }
                }
            }
        }
        return facets;
    }

    /**
     * Returns one pair of MediaField and Facets per custom field, in HashMap key order rather than
     * input order. A field with no counts still appears, with empty Facets.
     */
    public List<Pair> customFacets(String qs, String filterQuery, List<String> facetQueries, List<MediaField> customFacetFields,
                                   int facetLimit, String sortOption, int facetMinCount) {

        List<Pair> facetList = new ArrayList<Pair>();
        Map<MediaField, Facets> results = new HashMap<MediaField, Facets>();
        List<String> facetFields = new ArrayList<String>();

        Map<String, MediaField> customNameToFieldMap = new HashMap<String, MediaField>();
        List<String> alphaSortFacetFields = new ArrayList<String>();

        for (MediaField cff : customFacetFields) {
            // The Solr field name is _luna_fct_ plus the normalized custom name. If two fields
            // normalize to the same name, the map keeps the later MediaField, so the earlier one's
            // Facets stay empty.
            String solrFacetField = "_luna_fct_" + PublisherMedia.normalizeField(cff.getFacetCustomName());
            customNameToFieldMap.put(solrFacetField, cff);
            facetFields.add(solrFacetField);

            // Fields marked alpha-sorted get the per-field index sort in facetsQuery, so their
            // values are ordered by value rather than by count.
            if (cff.isFacetAlphaSorted()) {
                alphaSortFacetFields.add(solrFacetField);
            }

            results.put(cff, new Facets());
        }

        QueryResponse response = facetsQuery(qs, filterQuery, facetQueries, facetFields, null, facetLimit, sortOption, facetMinCount, alphaSortFacetFields);

        if (response != null && response.getFacetFields() != null) {
            List<FacetField> ffs = response.getFacetFields();

            for (FacetField ff : ffs) {
                String facetFieldName = ff.getName();
                List<FacetField.Count> counts = ff.getValues();

                if (counts == null) {
                    continue;
                }

                for (FacetField.Count c : counts) {
                    String name = c.getName();
                    int num = (int) c.getCount();

                    logger.info("Facet field name = " + facetFieldName + ", facet name = " + name + ", count = " + num + (customNameToFieldMap.containsKey(facetFieldName) ? ", field display name = " + customNameToFieldMap.get(facetFieldName).getDisplayName() : ""));

                    if (num == 0) {
                        continue;
                    }

                    // Counts are attached only when the response field is a _luna_fct_ field that
                    // maps back to a requested MediaField.
                    if (ff.getName().startsWith("_luna_fct_")) {
                        MediaField mf = customNameToFieldMap.get(facetFieldName);

                        if (mf != null) {
                            if (results.containsKey(mf)) {
                                Facets fts = results.get(mf);
                                fts.add(new Facet(null, name, num));
                            }
                        }
                    }
                }
            }
        }

        for (MediaField mf : results.keySet()) {
            facetList.add(new ImmutablePair(mf, results.get(mf)));
        }

        return facetList;
    }

}
