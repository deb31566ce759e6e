/*
 * Stores and returns per-user view preferences through SessionManager: page and resolution size,
 * the sort and thumbnail field choices for a collection, and authority-specific variants of those
 * choices. The get handler also lists the fields a collection offers for sorting. It mirrors
 * SearchController's sort-field lookup and adds the saved thumbnail selection.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.orion.editor.web.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/settings")
public class UserController extends CollectionAwareMultiActionController {

    private static final Logger logger = Logger.getLogger(UserController.class);

    /**
     * Both sizes default to -1 when absent. Page size is stored only if positive, while a
     * resolution size of 0 is accepted.
     */
    @RequestMapping("/set")
    public void set(HttpServletRequest request, HttpServletResponse response) {

        int resSize = ParameterManager.getResolutionSize(request, -1);
        int pageSize = ParameterManager.getPageSize(request, -1);

        if (pageSize > 0) {
            SessionManager.setPageSize(request, pageSize);
        }

        if (resSize >= 0) {
            SessionManager.setResolutionSize(request, resSize);
        }
    }

    /**
     * Any failure is logged and an empty JsonView is returned, so the client must handle a
     * response with no "object".
     */
    @RequestMapping("/get")
    public ModelAndView get(HttpServletRequest request, HttpServletResponse response) {

        ModelAndView mv = new ModelAndView(new JsonView());

        try {
            Map<String, String> fieldMap = new HashMap<String, String>();
            LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

            if (lunaCollectionId != null) {
                // A valid collection lists its schema's record fields. Any other id lists that
                // id's media fields.
                if (lunaCollectionId.isValidCollection()) {
                    Map<String, String> thisRecordFieldList = inscribe.getRecordFields(
                            inscribe.getSchema(lunaCollectionId), null, true);
                    if (thisRecordFieldList != null && !thisRecordFieldList.isEmpty()) {
                        fieldMap.putAll(thisRecordFieldList);
                    }

                } else {

                    fieldMap.putAll(inscribe.getCollectionMediaFields(lunaCollectionId));
                }
            }

            JSONObject returnData = new JSONObject();
            returnData.accumulate("fields", fieldMap);

            List<String> selectedSortFields = SessionManager.getUserSortFields(request, lunaCollectionId);
            if (selectedSortFields != null) {
                returnData.accumulate("selectedSort", selectedSortFields);
            }

            // Read for the same collection as the sort fields and sent as
            // "selectedThumbnailField".
            List<String> selectedThumbnailFields = SessionManager.getUserThumbnailFields(request, lunaCollectionId);
            if (selectedThumbnailFields != null) {
                returnData.accumulate("selectedThumbnailField", selectedThumbnailFields);
            }

            mv.addObject("object", returnData);

        } catch (Exception e) {
            logger.error(e);
        }

        return mv;
    }

    @RequestMapping("/savePref")
    public void savePref(HttpServletRequest request, HttpServletResponse response) {

        LunaCollectionId collId = controllerHelper.getCollectionId(request);
        String target = request.getParameter("target");
        String entityName = request.getParameter("entityName");

        // Nothing is saved unless both target and a collection id are present. Targets other than
        // "sort" and "display" are ignored.
        if (target != null && collId != null) {
            if (target.equals("sort")) {
                List<String> sortFields = new ArrayList<String>();

                // Only parameters that are present are kept, in order 1 to 4, and gaps close up:
                // sending only sortField_1 and sortField_3 stores [f1, f3].
                if (request.getParameter("sortField_1") != null) {
                    sortFields.add(request.getParameter("sortField_1"));
                }
                if (request.getParameter("sortField_2") != null) {
                    sortFields.add(request.getParameter("sortField_2"));
                }
                if (request.getParameter("sortField_3") != null) {
                    sortFields.add(request.getParameter("sortField_3"));
                }
                if (request.getParameter("sortField_4") != null) {
                    sortFields.add(request.getParameter("sortField_4"));
                }

                // When an entityName is given, the list is stored as that authority's settings
                // instead of the user's collection-wide sort.
                if (entityName != null) {
                    SessionManager.setAuthoritySortFields(request, collId, entityName, sortFields);
                } else {
                    SessionManager.setUserSortFields(request, collId, sortFields);
                }

            } else if (target.equals("display")) {
                List<String> displayFields = new ArrayList<String>();

                if (request.getParameter("thumbnailField_1") != null) {
                    displayFields.add(request.getParameter("thumbnailField_1"));
                }
                if (request.getParameter("thumbnailField_2") != null) {
                    displayFields.add(request.getParameter("thumbnailField_2"));
                }
                if (request.getParameter("thumbnailField_3") != null) {
                    displayFields.add(request.getParameter("thumbnailField_3"));
                }
                if (request.getParameter("thumbnailField_4") != null) {
                    displayFields.add(request.getParameter("thumbnailField_4"));
                }

                // save request file name field for unvalidated collection

                if (collId != null && !collId.isValidCollection()) {
                    displayFields.add(MediaVo.INDEX_FIELD.FILENAME.toString());
                }

                if (entityName != null) {
                    SessionManager.setAuthorityDisplayFields(request, collId, entityName, displayFields);
                } else {
                    SessionManager.setUserThumbnailFields(request, collId, displayFields);
                }
            }
        }
    }

}
