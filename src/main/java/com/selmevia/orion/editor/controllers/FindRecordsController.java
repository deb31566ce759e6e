/*
 * Serves the record-finding pages. listRecords turns the request path, a batch id or the user's
 * query into a query string, and takes the fields to fetch and sort on from the session's
 * authority settings, falling back to the schema's entity fields. It runs the search through
 * inscribe and fills the model with display columns, per-record field values, paging and field
 * lists. findRecords answers a POST to records with JSON for records whose chosen field matches a
 * value, limited to the ids the client sends as active. sortFieldValues puts each record's display
 * fields first, in display order.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.LibrarySearchField;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.orion.editor.util.SolrRecordUtil;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/find/**")
public class FindRecordsController extends AbstractFindRecordsController {
    /**
     * Passed to PagedResults along with the page size num.
     */
    private static final int maximumNumberOfPages = 10;

    /**
     * The query is chosen in this order: a path ending in "all" wins over a batchId, and a batchId
     * wins over translating q; when a "search" parameter is present (quick search), q is used as
     * sent.
     */
    @Override
    protected ModelAndView listRecords(
            HttpServletRequest request,
            HttpServletResponse response, Template.entityType entityType,
            String type, ModelAndView mv) {
        User user = controllerHelper.getUser(request);
        controllerHelper.populateModelFromQS(request, mv);
        String lunaCollectionId = controllerHelper.getCollectionIdString(request);
        String part = controllerHelper.getPart(request);
        String q = request.getParameter("q");
        boolean isQuickSearch = request.getParameter("search") != null;
        String batchId = request.getParameter("batchId");
        int start = 0;

        // entityName starts as the path part and is cleared only for an "all" path whose part is
        // also "all", so the search is not tied to one entity.
        String entityName = part;

        LinkedHashMap<String, Object> recordIdFieldValueMap = new LinkedHashMap<>();

        // Example: a path of /find/all with part "all" gives q "*:*" and an empty entityName, so
        // no batch list is added further down.
        if (request.getPathInfo().toLowerCase().endsWith("all")) {
            q = "*:*";
            if (part.equalsIgnoreCase("all")) {
                entityName = "";
            }
        } else if (batchId != null) {
            // An empty batchId leaves q exactly as the request sent it.
            if (!batchId.isEmpty()) {
                q = "ln_RECORD_BATCHID:" + batchId;
            }
        } else if (!isQuickSearch) {
            // user query.. translate any fields using the live dictionary
            List<String> searchClauses = inscribe.parseTerms(q);
            LibrarySearchField.cleanRedundantSearchTerms(searchClauses);

            // Clauses are joined with no separator, so any spacing or operators between them must
            // already be inside the clauses.
            StringBuilder query = new StringBuilder();
            for (String eachClause : searchClauses) {
                // A prefixed clause passes through with the prefix dropped, so "$record_title:foo"
                // becomes "title:foo".
                if (eachClause.startsWith("$record_")) {
                    eachClause = eachClause.substring("$record_".length());
                    query.append(eachClause);
                } else if (LibrarySearchField.isValidSearchField(eachClause)) {
                    // A recognised field clause is rewritten to its internal form; if the rewrite
                    // returns null, the clause is left out of the query.
                    eachClause = LibrarySearchField.getInternalSearchClause(eachClause);
                    if (eachClause != null) {
                        query.append(eachClause);
                    }
                } else {
                    query.append(eachClause);
                }
            }
            q = query.toString();
        }

        // The inscribe default is only a fallback for when the session page size lookup throws.
        int num = inscribe.getDefaultResultsSize();
        try {
            // NumberUtils.toInt gives 0 for a missing or non-numeric offset, so "40" gives 40 and
            // "abc" gives 0. start is set before the page size lookup, so it survives if that
            // lookup throws.
            start = NumberUtils.toInt(request.getParameter(PagedResults.PARAMETER_OFFSET), 0);
            num = SessionManager.getPageSize(request);
        } catch (Exception e) {
        }
        try {
            Schema schema = inscribe.getSchema(lunaCollectionId);
            // The display and sort choices are stored per collection and entity; null or empty
            // lists mean the user has made no choice.
            List<String> authorityDisplayFields = SessionManager.getAuthorityDisplayFields(
                    request,
                    controllerHelper.getCollectionId(request), entityName);
            List<String> authoritySortFields = SessionManager.getAuthoritySortFields(
                    request,
                    controllerHelper.getCollectionId(request), entityName);

            mv.addObject(ControllerHelper.params.USER_THUMBNAIL_FIELDS.toString(), authorityDisplayFields);
            mv.addObject(ControllerHelper.params.USER_SORT_FIELDS.toString(), authoritySortFields);
            Map<String, String> entityFields = inscribe.getEntityFields(schema, entityName);
            // These keys become the fallback search and sort fields, in the order sortByValue
            // leaves them.
            entityFields = Template.MapUtil.sortByValue(entityFields);

            List<String> searchFields = new ArrayList<>();
            List<String> sortFields = new ArrayList<>();

            // The id and commit fields are always fetched, ahead of any display fields.
            searchFields.add(SearchDAO.INTERNAL._ID.toString());
            searchFields.add(SearchDAO.INTERNAL._COMMIT.toString());

            // User-chosen display fields replace the entity fields as the fetched set; they are
            // not merged with them.
            if ((authorityDisplayFields != null) && (authorityDisplayFields.size() > 0)) {
                searchFields.addAll(authorityDisplayFields);
            } else {
                searchFields.addAll(entityFields.keySet());
            }

            if ((authoritySortFields != null) && (authoritySortFields.size() > 0)) {
                sortFields.addAll(authoritySortFields);
            } else {
                sortFields.addAll(entityFields.keySet());
            }

            // The search uses the start offset and num size worked out above and the fetched and
            // sort field lists built here.
            SearchResponseDAO srch = inscribe.findRecords(controllerHelper.getCollectionId(request),
                                                          Template.entityType.Independent,
                                                          entityName,
                                                          q,
                                                          searchFields,
                                                          sortFields,
                                                          null,
                                                          start,
                                                          num,
                                                          user);

            Collection<String> fields = searchFields;
            // get fieldName sort order and permitted abbreviated names if appropriate
            LinkedHashMap<String, String> displayFieldMap = new LinkedHashMap<>();
            Map<String, String> internalFieldMap = new LinkedHashMap<>();
            int j = 0;
            if ((authorityDisplayFields != null) && (authorityDisplayFields.size() > 0)) {
                // only the first four fields are shown
                for (String fieldName : authorityDisplayFields) {
                    // j counts every field, so fields after the fourth are still added to
                    // internalFieldMap. With six display fields, displayFieldMap gets four entries
                    // and internalFieldMap can get up to six.
                    String displayName = schema.getTemplate().getDisplayName(fieldName);
                    if (j < 4) {
                        displayFieldMap.put(fieldName, displayName);
                    }
                    j++;

                    // add the internal map
                    // what is the internal version of this fieldName? check in fields
                    for (String f : fields) {
                        // A fetched field is matched through its cleaned name, and only the first
                        // match is used.
                        if (StringUtils.equals(srch.cleanFieldName(f), fieldName)) {
                            // found it see if we can use it
                            internalFieldMap.put(inscribe.getSearcher().
                                    getInternalFieldName(f, schema.getTemplate(), Template.entityType.Record), displayName);
                            break;
                        }
                    }
                }
            } else if (fields != null) {
                for (String f : fields) {
                    String fieldName = f;
                    String displayName = schema.getTemplate().getDisplayName(fieldName);
                    // Fields with no display name, and those for which INTERNAL.isKey holds, are
                    // skipped in this branch and do not count toward the four.
                    if ((displayName != null) && (!SearchDAO.INTERNAL.isKey(f))) {
                        if (j < 4) {
                            displayFieldMap.put(fieldName, displayName);
                        }
                        j++;

                        // add the internal map
                        internalFieldMap.put(inscribe.getSearcher().
                                getInternalFieldName(f, schema.getTemplate(), Template.entityType.Record), displayName);
                    }
                }
            }

            List<Map<String, Collection<Object>>> fieldValueMaps = new ArrayList<Map<String, Collection<Object>>>();
            // Builds one map per hit, keyed by cleaned field name, with only the mapped fields
            // that the hit actually contains.
            for (int i = 0; i < srch.size(); i++) {
                Map<String, Collection<Object>> resultMap = srch.getResults(i);
                Map<String, Collection<Object>> fvMap = new LinkedHashMap<>();
                for (String f : internalFieldMap.keySet()) {
                    if (resultMap.containsKey(f)) {
                        fvMap.put(srch.cleanFieldName(f), resultMap.get(f));
                    }
                }
                fieldValueMaps.add(fvMap);
            }

            // Fills recordIdFieldValueMap from the response, one entry per record id whose value
            // is that record's field map.
            SolrRecordUtil.constructFieldValueMap(srch, recordIdFieldValueMap, true);

            for (String rid : recordIdFieldValueMap.keySet()) {
                // The raw cast is needed because the map values are typed as Object. Each record's
                // map is reordered in place so its display fields come first.
                sortFieldValues((LinkedHashMap) recordIdFieldValueMap.get(rid), displayFieldMap);
            }

            // Batches are listed only when a specific entity is being viewed, not for an
            // all-entities search.
            if (StringUtils.isNotBlank(entityName)) {
                com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionByLunaCollectionId(lunaCollectionId);
                List<MediaBatch> batches = inscribe.getMediaManager().getBatchesByAuthorityName(collection, entityName);
                mv.addObject("batchList", batches);
            }

            mv.addObject("entityName", entityName);
            mv.addObject("displayFieldMap", displayFieldMap);
            mv.addObject("recordIdFieldValueMap", recordIdFieldValueMap);

            // paging results
            PagedResults pagedResults
                    = new PagedResults(maximumNumberOfPages, num);
            // The total hit count, not the size of this page, sets how many pages PagedResults
            // works with.
            pagedResults.initialize(request, srch.totalNumFound(), start);
            mv.addObject("pagedResults", pagedResults);

            // This guy is to feed a list of fields when it's empty to prompt how to make some
            Map<String, String> entityFieldList = inscribe.getEntityFields(schema, entityName);
            entityFieldList = Template.MapUtil.sortByValue(entityFieldList);
            // The same ordered entity field list feeds both the sort choices and the thumbnail
            // choices.
            mv.addObject(ControllerHelper.params.FIELDS_FOR_SORT.toString(), entityFieldList);
            mv.addObject(ControllerHelper.params.FIELDS_FOR_THUMBNAIL.toString(), entityFieldList);
        } catch (Exception e) {
            // Any failure in the search block is only logged; the attributes below are still
            // added, so the view renders without results.
            logger.error(e);
        }

        mv.addObject("checkbox", Boolean.valueOf(true));
        mv.addObject(ControllerHelper.params.ACTION.toString(), formAction);
        mv.addObject(ControllerHelper.params.FIELDS.toString(),
                     request.getParameter(ControllerHelper.params.FIELDS.toString()));
        mv.addObject(ControllerHelper.params.SORT.toString(),
                     request.getParameter(ControllerHelper.params.SORT.toString()));
        // q is the query as finally built, so the view sees the translated form rather than the
        // raw parameter.
        mv.addObject(ControllerHelper.params.QUERY.toString(), q);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(),
                     controllerHelper.getCollectionIdString(request));
        mv.addObject(ControllerHelper.params.START.toString(), start);
        mv.addObject(ControllerHelper.params.SIZE.toString(), num);
        mv.addObject("inListView", Boolean.valueOf(true));

        return mv;
    }


    /**
     * Example: findField "$record_title", findValue "x" and activeIds a and b give the query
     * "title:x AND <id field>:(a b )".
     */
    @RequestMapping(value = {"records"}, method = {RequestMethod.POST})
    public ModelAndView findRecords(HttpServletRequest request,
                            HttpServletResponse response) throws Exception {

        controllerHelper.getCollectionId(request);

        ModelAndView mv = new ModelAndView(new AutoSuggestView());
        User user = controllerHelper.getUser(request);

        String findField = request.getParameter("findField");
        // findField must carry the "$record_" prefix, because its first eight characters are cut
        // off without any check.
        findField = findField.substring("$record_".length());
        List<String> searchFields = new ArrayList<>();
        searchFields.add(findField);
        String findValue = request.getParameter("findValue");
        request.getParameter("repValue");
        String[] activeIds = request.getParameterValues("activeIds");

        StringBuilder q = new StringBuilder(findField).append(":").append(findValue);

        // restrict the search to the active record ids
        q.append(" AND ").append(SearchDAO.INTERNAL._ID.toString()).append(":(");
        for (String id : activeIds) {
            // Each active id is escaped and followed by a space, which makes the parenthesised
            // list an either-of group.
            q.append(SolrRepositorySearcher.escapeCollectionSeparator(id)).append(" ");
        }
        q.append(")");

        LinkedHashMap<String, Object> recordIdFieldValueMap = new LinkedHashMap<>();
        // Searches Record entities with no entity name, using the find field as both the fetched
        // field and the sort field, and passes 0 and -1 as start and size.
        SolrRecordUtil.constructFieldValueMap(inscribe.findRecords(controllerHelper.getCollectionId(request),
                             Template.entityType.Record,
                             null, q.toString(), searchFields, searchFields, null, 0, -1, user), recordIdFieldValueMap, false);
        // The record map is serialised to JSON under RECORD for AutoSuggestView to write out.
        mv.addObject(ControllerHelper.params.RECORD.toString(), JSONObject.fromObject(recordIdFieldValueMap));
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), controllerHelper.getCollectionIdString(request));
        return mv;
    }

    /**
     * Reorders fieldValueMap in place. Keys named in orderMap come first, in orderMap's order, and
     * the other keys follow in their original order. Example: fields c, a, b with order a, b
     * become a, b, c. If either map is null or empty, nothing changes.
     */
    private static void sortFieldValues(LinkedHashMap<String, Object> fieldValueMap, LinkedHashMap<String, String> orderMap) {
        if ((fieldValueMap == null) || (fieldValueMap.size() == 0) || (orderMap == null) || (orderMap.size() == 0)) {
            return;
        }
        LinkedHashMap<String, Object> newFieldValueMap = new LinkedHashMap<>();
        for (String s : orderMap.keySet()) {
            // Keys in orderMap that the record lacks are ignored. Removing each moved key leaves
            // only the unordered keys for putAll below.
            if (fieldValueMap.containsKey(s)) {
                newFieldValueMap.put(s, fieldValueMap.get(s));
                fieldValueMap.remove(s);
            }
        }
        newFieldValueMap.putAll(fieldValueMap);
        // Clearing and refilling keeps the same map instance, which recordIdFieldValueMap still
        // holds.
        fieldValueMap.clear();
        fieldValueMap.putAll(newFieldValueMap);
    }

}
