/*
 * Serves the JSON that the search screens need: which record and media fields can be searched or
 * sorted, who owns the collections in scope, prefix value suggestions, and a user's stored
 * filters. Field lists come from the inherited inscribe service and two private helpers that read
 * a collection's schema. They are sorted by display label and either written straight to the
 * response or handed to a JsonView. Changes to a stored filter are made only after checking that
 * the current user owns it, or, for quick-list adds, that the filter is public.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.views.AutoSuggestView;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.MessageManager;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.orion.editor.web.WebMessageManager;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * Mapped under any path ending in /search, so each handler below answers at a path like
 * .../search/getSearchFields.
 */
@Controller
@RequestMapping("**/search")
public class SearchController extends CollectionAwareMultiActionController {

    private static final Logger logger = Logger.getLogger(SearchController.class);

    /**
     * Used only by getOwners, to turn owner ids into User objects.
     */
    @Autowired
    private UserService userService = null;

    /**
     * Chooses fields by case. With a collection id and no type, it returns record fields, media
     * fields and standard fields, or only an authority entity's fields when authorityName is
     * given. Type Media gives media fields and type Record gives record fields. With no collection
     * id, it merges the media and record fields of every collection in the session context. Any
     * other type adds no fields.
     */
    @RequestMapping("getSearchFields")
    public void getSearchFields(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String type = request.getParameter("type");
        String authorityName = request.getParameter("authorityName");
        LunaCollectionId lunaCollectionId = null;

        // Merging several collections can repeat a key, and the label of the collection read last
        // then wins.
        Map<String, String> recordFields = new LinkedHashMap<String, String>();
        Map<String, String> mediaFields = null;
        Map<String, String> recordSimpleFields = null;
        lunaCollectionId = controllerHelper.getCollectionId(request);

        boolean addMediaMetadataField = false;

        if (lunaCollectionId != null) {
            // A non-blank authorityName replaces the primary record fields with that entity's
            // fields, and media and standard fields are left unset.
            if (StringUtils.isEmpty(type)) {
                Map<String, String> thisRecordFieldList = null;
                if (StringUtils.isBlank(authorityName)) {
                    thisRecordFieldList = getRecordFields(lunaCollectionId);
                    mediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
                    recordSimpleFields = getRecordStandardFields(lunaCollectionId);
                } else {
                    Schema s = inscribe.getSchema(lunaCollectionId);
                    thisRecordFieldList = inscribe.getEntityFields(s, authorityName);
                }
                if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                    recordFields.putAll(thisRecordFieldList);
                }
            } else if (type.equals(Template.entityType.Media.toString())) {
                mediaFields = inscribe.getCollectionMediaFields(lunaCollectionId);
            } else if (type.equals(Template.entityType.Record.toString())) {
                Map<String, String> thisRecordFieldList = getRecordFields(lunaCollectionId);

                if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                    recordFields.putAll(thisRecordFieldList);
                }
            }

            // Reached also for a type other than Media or Record, which then yields an empty media
            // map.
            if (mediaFields == null) {
                mediaFields = new HashMap<String, String>();
            }

            Collection collection = CollectionService.getCollectionById(lunaCollectionId);

            // If any of EXIF, IPTC or XMP is searchable, a single "mediaMetadata" pseudo-field is
            // appended to the media list further down.
            if (collection.getIsExifSearchable() || collection.getIsIptcSearchable() || collection.getIsXmpSearchable()) {
                addMediaMetadataField = true;
            }

        } else {
            // This branch adds no standard record fields and no metadata pseudo-field.
            mediaFields = new HashMap<String, String>();
            List<LunaCollectionId> collectionIds = SessionManager.getLunaCollectionIdsInContext(request);

            if (collectionIds != null) {
                for (LunaCollectionId thisLunaCollId : collectionIds) {
                    Map<String, String> thisFieldList = inscribe.getCollectionMediaFields(thisLunaCollId);
                    if (thisFieldList != null && !thisFieldList.isEmpty()) {
                        mediaFields.putAll(thisFieldList);
                    }

                    Map<String, String> thisRecordFieldList = getRecordFields(thisLunaCollId);
                    if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                        recordFields.putAll(thisRecordFieldList);
                    }

                }
            }
        }
        try {
            JSONObject fields = new JSONObject();
            if (recordFields != null && !recordFields.isEmpty()) {
                // Sorted by display label. Names get a "$record_" prefix and stay index-aligned
                // with the display array, e.g. {title: "Title"} gives recordFieldsName
                // ["$record_title"] and recordFieldsDisplay ["Title"].
                recordFields = Template.MapUtil.sortByValue(recordFields);
                JSONArray recordFieldNames = new JSONArray();
                for (String name : recordFields.keySet()) {
                    recordFieldNames.add("$record_" + name);
                }

                fields.put("recordFieldsName", recordFieldNames);
                fields.put("recordFieldsDisplay", JSONArray.fromObject(recordFields.values()));
            }

            // Filled only when no type and no authorityName were given, because only that path
            // calls getRecordStandardFields.
            if (recordSimpleFields != null && !recordSimpleFields.isEmpty()) {
                recordSimpleFields = Template.MapUtil.sortByValue(recordSimpleFields);
                JSONArray recordSimpleFieldsName = new JSONArray();

                for (String name : recordSimpleFields.keySet()) {
                    recordSimpleFieldsName.add("$record_" + name);
                }

                fields.put("recordSimpleFieldsName", recordSimpleFieldsName);
                fields.put("recordSimpleFieldsDisplay", JSONArray.fromObject(recordSimpleFields.values()));
            }

            // Starts as an empty array rather than null, so the metadata pseudo-field alone can
            // still produce the media arrays when a collection has no media fields.
            JSONArray mediaFieldNames = new JSONArray();
            JSONArray mediaFieldValues = null;

            if (mediaFields != null && !mediaFields.isEmpty()) {
                mediaFields = Template.MapUtil.sortByValue(mediaFields);
                mediaFieldValues = JSONArray.fromObject(mediaFields.values());
                for (String name : mediaFields.keySet()) {
                    mediaFieldNames.add("$media_" + name);
                }
            } else {
                mediaFieldValues = new JSONArray();
            }

            // Added after sorting, so "mediaMetadata" is always last, with a localized label at
            // the matching index.
            if (addMediaMetadataField) {
                mediaFieldNames.add("mediaMetadata");
                mediaFieldValues.add(WebMessageManager.getMessage(MessageManager.MessageKeys.SEARCH_MEDIA_METADATA_FIELDS, request));
            }

            // Keys are omitted when there is nothing to show, so the client must allow for missing
            // recordFields*, recordSimpleFields* and mediaFields* entries.
            if (!mediaFieldNames.isEmpty()) {
                fields.put("mediaFieldsName", mediaFieldNames);
                fields.put("mediaFieldsDisplay", mediaFieldValues);
            }

            // Writes UTF-8 JSON directly instead of returning a view. A failure while building or
            // writing is only logged, so the client may get an empty body.
            response.setCharacterEncoding("UTF-8");
            OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream(), "UTF-8");
            outToCaller.write(fields.toString());
            outToCaller.flush();
            outToCaller.close();
        } catch (Exception e) {
            logger.error("getSearchFields", e);
        }
    }

    /**
     * A valid collection yields its record fields, and an id that is not a valid collection yields
     * that id's media fields. A missing id gives an empty "fields" object. The session's saved
     * sort choice is added when present.
     */
    @RequestMapping("getSortFields")
    public ModelAndView getSortFields(HttpServletRequest request, HttpServletResponse response) throws Exception {

        Map<String, String> sortFields = new HashMap<String, String>();
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        if (lunaCollectionId != null) {
            if (lunaCollectionId.isValidCollection()) {
                Map<String, String> thisRecordFieldList = getRecordFields(lunaCollectionId);
                if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                    sortFields.putAll(thisRecordFieldList);
                }

            } else {
                sortFields.putAll(inscribe.getCollectionMediaFields(lunaCollectionId));
            }
        }

        JSONObject returnData = new JSONObject();
        returnData.accumulate("fields", sortFields);

        // Called even when the id is null, so session storage decides what a null collection
        // returns.
        List<String> selectedSortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
        if (selectedSortFields != null) {
            returnData.accumulate("selectedSort", selectedSortFields);
        }

        ModelAndView mv = new ModelAndView(new JsonView());
        mv.addObject("object", returnData);
        return mv;
    }

    /**
     * Collection ids come from the comma-separated collectionIds parameter, else the request's
     * collection, else all ids in the session context. The result is a JSON array of users, empty
     * when there are no owners.
     */
    @RequestMapping("getOwners")
    public void getOwners(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String collectionids = request.getParameter("collectionIds");
        LunaCollectionId lunaCollectionId = null;
        List<User> userList = new ArrayList<User>();
        List<String> collectionIds = new ArrayList<String>();

        if (StringUtils.isEmpty(collectionids)) {
            lunaCollectionId = controllerHelper.getCollectionId(request);
            if (lunaCollectionId == null) {
                collectionIds.addAll(SessionManager.getCollectionIdsInContext(request));
            } else {
                collectionIds.add(lunaCollectionId.toString());
            }
        } else {
            // StringUtils.split merges adjacent separators, so "12, 34,,56" gives "12", "34", "56"
            // after trimming.
            for (String id : StringUtils.split(collectionids, ",")) {
                collectionIds.add(id.trim());
            }
        }

        List<String> userIds = inscribe.getAllOwnersByCollections(collectionIds);

        if (userIds != null && !userIds.isEmpty()) {
            userList = userService.getUsersById(userIds);
        }

        // No charset is given, so the writer uses the platform default, unlike getSearchFields.
        OutputStreamWriter outToCaller = new OutputStreamWriter(response.getOutputStream());
        outToCaller.write(JSONArray.fromObject(userList).toString());
        outToCaller.flush();
        outToCaller.close();
    }

    /**
     * Returns up to num field values that start with the prefix, for the field and entity type the
     * client names, through AutoSuggestView.
     */
    @RequestMapping("autoSuggest")
    public ModelAndView autoSuggest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

        ModelAndView mv = new ModelAndView(new AutoSuggestView());
        User user = controllerHelper.getUser(request);
        String field = request.getParameter(ControllerHelper.params.FINDFIELD.toString());
        String entityTypeStr = request.getParameter(ControllerHelper.params.TYPE.toString());

        // Defaults to Record. An unknown type name makes valueOf throw IllegalArgumentException
        // out of the handler.
        Template.entityType entityType = Template.entityType.Record;

        if (entityTypeStr != null) {
            entityType =    Template.entityType.valueOf(entityTypeStr);
        }

        // Stays 20 when size is missing or not numeric, because parseInt(null) also throws
        // NumberFormatException.
        int num = 20;
        try {
            num = Integer.parseInt(request.getParameter(ControllerHelper.params.SIZE.toString()));
        } catch (NumberFormatException e) {
        }
        String prefix = request.getParameter(ControllerHelper.params.PREFIX.toString());

        // Prefixes shorter than two characters skip the lookup, and the model then holds only the
        // collection id.
        if (prefix != null && prefix.length() > 1) {
            java.util.Collection<String> results = inscribe.listValuesForField(lunaCollectionId, entityType, null, field, prefix, num,
                    user);
            JSONObject ret = new JSONObject();
            JSONArray jsa = new JSONArray();
            for (String r : results) {
                try {
                    // Keeps the text before the first "&&&", e.g. "Paris&&&123" becomes "Paris".
                    jsa.add(r.substring(0, r.indexOf("&&&")));
                } catch (Exception e) {

                } // entries without the separator are skipped
            }
            ret.accumulate("results", jsa);
            mv.addObject(ControllerHelper.params.RECORD.toString(), ret);
        }
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId);
        return mv;
    }

    /**
     * Creates a filter when filterId is empty, otherwise updates that id. The response body is
     * empty either way.
     */
    @RequestMapping(value = "saveSearch", method = RequestMethod.POST)
    public void saveSearch(HttpServletRequest request, HttpServletResponse response) {

        User user = controllerHelper.getUser(request);
        String filterId = request.getParameter("filterId");
        String query = request.getParameter("query");
        String filterName = request.getParameter("filterName");
        String isPublic = request.getParameter("isPublic");
        String inQuickList = request.getParameter("addToQuickList");

        // -1 means new. A non-numeric filterId throws NumberFormatException before the try block.
        int id = StringUtils.isEmpty(filterId) ? -1 : Integer.parseInt(filterId);
        // Public only for the exact string "true". Quick-list membership is set by the parameter's
        // mere presence, so even "false" turns it on.
        Filter filter = new Filter(id, filterName, query, user.getId(),
                isPublic != null && isPublic.equals("true"), inQuickList != null);

        try {
            // An existing filter owned by someone else makes the request end silently without
            // saving. An id with no stored filter is saved.
            if (id != -1) {
                Filter existing = new MediaFilterService().getFilter(id);
                if (existing != null && existing.getOwnerId() != user.getId()) {
                    return;
                }
            }
            inscribe.saveFilter(filter);
        } catch (Exception e) {
            logger.error("Filter save failed ", e);
        }

    }

    /**
     * Deletes, shares or unshares one filter, and only for its owner. An unknown action does
     * nothing. The handler always redirects to manageFilters under the same servlet path.
     */
    @RequestMapping(value = "filter", method = RequestMethod.POST)
    public ModelAndView filter(HttpServletRequest request, HttpServletResponse response) {

        User user = controllerHelper.getUser(request);
        String filterId = request.getParameter("filterId");
        String action = request.getParameter("actionReq");

        if (action != null) {

            MediaFilterService filterService = new MediaFilterService();
            try {
                // A missing or non-numeric filterId throws here, is caught and logged, and the
                // redirect still happens.
                Filter filter = filterService.getFilter(Integer.parseInt(filterId));

                if (filter != null && filter.getOwnerId() == user.getId()) {

                    if (action.equals("delete")) {
                        filterService.deleteFilter(Integer.parseInt(filterId));
                    }

                    else if (action.equals("share")) {
                        filter.setPublic(true);
                        filterService.updateFilter(filter);
                    } else if (action.equals("shareX")) {
                        // remove share
                        filter.setPublic(false);
                        filterService.updateFilter(filter);
                    }

                }

            } catch (Exception e) {
                logger.error("Filter delete failed ", e);
            }
        }

        return new ModelAndView("redirect:" + request.getServletPath() + "/media/manageFilters");
    }

    /**
     * With actionReq "add", a filter the user owns or one that is public is added to the user's
     * quick list. Any other action, including none, removes it. Ids of zero or below are ignored.
     */
    @RequestMapping(value = "qsList", method = RequestMethod.POST)
    public void qsList(HttpServletRequest request, HttpServletResponse response) {

        User user = controllerHelper.getUser(request);
        String filterIdString = request.getParameter("filterId");
        String action = request.getParameter("actionReq");

        MediaFilterService filterService = new MediaFilterService();
        try {
            int filterId = Integer.parseInt(filterIdString);

            if (filterId > 0) {
                if (action != null && action.equals("add")) {
                    Filter filter = filterService.getFilter(filterId);
                    if (filter != null && (filter.getOwnerId() == user.getId() || filter.isPublic())) {
                        filterService.addFilterForUser(filterId, user.getId());
                    }
                } else {
                    // Removal takes the user id as a String, while adding takes it as a number.
                    filterService.removeFilterForUser(filterId, String.valueOf(user.getId()));
                }
            }
        } catch (Exception e) {
            logger.error("Filter delete failed ", e);
        }
    }

    /**
     * If loading fails, the view gets no "object" entry.
     */
    @RequestMapping(value = "getFilters", method = RequestMethod.POST)
    public ModelAndView getFilters(HttpServletRequest request, HttpServletResponse response) {

        User user = controllerHelper.getUser(request);
        ModelAndView mv = new ModelAndView(new JsonView());
        MediaFilterService filterService = new MediaFilterService();

        List<Filter> filterList = null;
        try {
            filterList = filterService.getAllFiltersForUser(user.getId());
        } catch (Exception e) {
            logger.error("Filter delete failed ", e);
        }

        if (filterList != null) {
            JSONArray filterArray = JSONArray.fromObject(filterList);
            mv.addObject("object", filterArray);
        }

        return mv;
    }

    /**
     * Returns null when the collection has no schema or the lookup throws, so each caller
     * null-checks the result.
     */
    private Map<String, String> getRecordFields(LunaCollectionId lunaCollectionId) {
        Map<String, String> recordFields = null;
        try {
            Schema schema = inscribe.getSchema(lunaCollectionId);
            if (schema != null) {
                recordFields = inscribe.getRecordFields(schema, null, true);
            }

        } catch (Exception e) {
            logger.error("Failed loading record fields", e);
        }
        return recordFields;

    }

    /**
     * Returns the primary entity's field display map, or null when there is no schema or the
     * lookup fails. Failures go to stderr rather than the logger.
     */
    private Map<String, String> getRecordStandardFields(LunaCollectionId lunaCollectionId) {

        Map<String, String> normalFields = null;

        try {
            Schema schema = inscribe.getSchema(lunaCollectionId);

            if (schema != null) {
                normalFields = schema.getTemplate().getPrimaryEntity().getFieldDisplayMap(true, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return normalFields;
    }

}
