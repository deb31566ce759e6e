package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.web.PagedResults;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * The media page: the collections in the user's context, the quick list of saved filters and, for
 * the collection in the path, a page of the records a search finds ("q", "search" as the exports
 * take them), each with its media; and the page where the saved filters are managed.
 */
@Controller
@RequestMapping("**/media")
public class MediaController extends CollectionAwareMultiActionController {

    private static final String filtersView = "media/filters";
    private static final int maximumNumberOfPages = 10;

    @RequestMapping("get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(getView());
        controllerHelper.populateModelForUserSettings(request, mv);
        controllerHelper.populateModelFromQS(request, mv);
        User user = controllerHelper.getUser(request);
        mv.addObject("filters", new MediaFilterService().getFilterQuickListForUser(user.getId()));

        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Collection collection = lunaCollectionId == null ? null : inscribe.getCollectionById(lunaCollectionId);
        if (collection != null) {
            // every record found, in the user's sort order; the page shown is cut from them
            Map<String, Object> found = inscribe.getRecordAndMediaIds(user, request.getParameter("q"), collection,
                    request.getParameter("search"), -1, 0, SessionManager.getUserSortFields(request, lunaCollectionId));
            Integer pageSize = SessionManager.getPageSize(request);
            PagedResults pagedResults = new PagedResults(maximumNumberOfPages,
                    pageSize == null ? inscribe.getDefaultResultsSize() : pageSize);
            pagedResults.initialize(request, found.size());

            // record id -> its media (an empty list for a record without media)
            LinkedHashMap<String, List<InscribeMedia>> records = new LinkedHashMap<String, List<InscribeMedia>>();
            List<String> ids = new ArrayList<String>(found.keySet());
            int end = Math.min(ids.size(), pagedResults.getOffset() + pagedResults.getPageSize());
            for (String recordId : ids.subList(Math.min(pagedResults.getOffset(), end), end)) {
                Object medias = found.get(recordId);
                List<InscribeMedia> list = new ArrayList<InscribeMedia>();
                if (medias instanceof InscribeMedia) {
                    list.add((InscribeMedia) medias);
                } else {
                    list.addAll((List<InscribeMedia>) medias);
                }
                records.put(recordId, list);
            }
            mv.addObject(ControllerHelper.params.COLLECTION.toString(), collection);
            mv.addObject("records", records);
            mv.addObject("pagedResults", pagedResults);
        }
        return mv;
    }

    /**
     * The user's saved filters and the public ones, each marked when it is the user's own or in
     * the user's quick list.
     */
    @RequestMapping("manageFilters")
    public ModelAndView manageFilters(HttpServletRequest request, HttpServletResponse response) throws Exception {

        ModelAndView mv = new ModelAndView(filtersView);
        controllerHelper.populateModelForUserSettings(request, mv);
        mv.addObject("filters", new MediaFilterService().getAllFiltersForUser(controllerHelper.getUser(request).getId()));
        return mv;
    }
}
