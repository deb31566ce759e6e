/*
 * Spring MVC controller that lists the current user's restriction actions and changes
 * restrictions, either on one record and its media or in batch over a search. Every handler goes
 * through the Editor held in inscribe and the ControllerHelper built from it, so setInscribe must
 * run before any request is served. The listing handler reverses the user's actions and swaps
 * numeric permitted-user entries for credential names. Both write handlers check edit rights by
 * restriction option before calling the editor. The batch handler first builds a query from q,
 * label, batchId or selected ids.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.RestrictionActionService;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.domain.service.UserService;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.web.SessionManager;
import com.selmevia.security.permission.PermissionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("**/restriction")
public class RestrictionActionController {

	/**
	 * Editor used for all reads and writes; it is replaced only through setInscribe, which also
	 * rebuilds controllerHelper.
	 */
	protected Editor inscribe;
	protected String view;

	/**
	 * Stays null until setInscribe runs, and every handler calls it first, so an unwired
	 * controller fails with a NullPointerException.
	 */
	protected ControllerHelper controllerHelper = null;

	@Autowired
	private UserService userService = null;
	
	/**
	 * Values of the restrictionSelection parameter: 1 updates the page given by pageSize and
	 * offset, 2 the whole search result, 3 only the ids in activeIds.
	 */
	public static final int RESTRICTION_SELECTION_CURRENT_PAGE = 1;
	public static final int RESTRICTION_SELECTION_SEARCH_RESULTS = 2;
	public static final int RESTRICTION_SELECTION_SELECTION = 3;
		
	private static final Logger logger = Logger.getLogger(RestrictionActionController.class);

	/**
	 * Builds the view named by setView with the user's actions, the collection id and an
	 * id-to-name map of cached collections.
	 */
	@RequestMapping(value = "/all", method = RequestMethod.GET)
	protected ModelAndView getRestrictionActions(HttpServletRequest request, HttpServletResponse response)
	{
		ModelAndView mv = new ModelAndView(this.view);

		controllerHelper.populateModelForUserSettings(request, mv);

		User user = controllerHelper.getUser(request);
		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

		List<RestrictionAction> actions = null;
		
		Map<String, String> collectionNames = new HashMap<String, String>();
		
		List<Collection> collectionCache = inscribe.getCollectionCache();
		
		// With no collection cache the name map stays empty and the view gets no collection names.
		if (collectionCache != null) {
			for (Collection c : collectionCache) {
				collectionNames.put(c.getCollectionIdString(), c.getCollectionName());
			}
		}
		
		try {
			actions = RestrictionActionService.getActionsByUserId(user.getId());
			// Reverses the list in place, so the view shows the service's order backwards.
			Collections.reverse(actions);
		} catch (SQLException e) {
			logger.error("Could not load restriction actions", e);
			// A database failure still renders the page, with an empty action list.
			actions = new ArrayList<RestrictionAction>();
		}
		
		// Any failure while resolving credential names is only logged, and the view then shows the
		// permitted users unchanged.
		try {
			String json = userService.getCredentials();

			JSONArray arr = JSONArray.fromObject(json);

			Map<Integer, String> credentialIdNameMap = new HashMap<Integer, String>();

			for (int i = 0; i < arr.size(); i++) {

				JSONObject obj = arr.getJSONObject(i);

				// The casts need "id" to be a JSON integer and "name" a string; a mismatch throws
				// and the catch below skips all renaming.
				credentialIdNameMap.put((Integer) obj.get("id"), (String) obj.get("name"));
			}
			
			for (int i = 0; i < actions.size(); i++) {
				
				RestrictionAction ra = actions.get(i);
				
				List<String> puList = ra.getPermittedUserList();
				
				for (int j = 0; j < puList.size(); j++) {
					
					String u = puList.get(j);

					// Only digit-only entries are looked up, for example "42" with credential 42
					// named "Editors" becomes "42: Editors"; unknown ids and non-numeric entries
					// stay as they are.
					if (StringUtils.isNumeric(u)) {
						if (credentialIdNameMap.containsKey(Integer.valueOf(u))) {
							
						    puList.set(j, u +": " + credentialIdNameMap.get(Integer.valueOf(u)));
						}
					    
					}
				}
			}

		} catch (Exception e) {
			logger.error("Could not replace credential ID with names" , e);
		}
		mv.addObject("actionList", actions);
		mv.addObject("lunaCollectionId", lunaCollectionId);
		mv.addObject("collectionNameMap", collectionNames);
		
		return mv;
	}

	/**
	 * Applies one restriction option to many items at once; it returns nothing and reports failure
	 * only by throwing.
	 */
	@RequestMapping(value = "/action/batch", method = RequestMethod.POST)
	protected void batchSaveRestrictions(
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "q", required = true, defaultValue = "") String query,
			@RequestParam(value = "search", required = true, defaultValue = "") String search,
			@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId,
			HttpServletRequest request, HttpServletResponse response) throws Exception {

		User user = controllerHelper.getUser(request);

		Collection collection = CollectionService.getCollectionByLunaCollectionId(collectionId);
		LunaCollectionId lunaCollectionId = collection.getId();

		// An invalid collection ends the request silently, with no update and no error.
		if (!lunaCollectionId.isValidCollection()) {
			return;
		}

		inscribe.getCollectionOwner(lunaCollectionId.toString());

		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());

		String[] activeIds = request.getParameterValues("activeIds");
		String[] permittedUserList = request.getParameterValues("permittedUserList");
		// NumberUtils.toInt gives 0 for a missing or unparsable value, so a missing option counts
		// as option 0 and needs both rights, and a missing selection matches no branch below, so
		// nothing is updated.
		int restrictionOption = NumberUtils.toInt(request.getParameter("restrictionOption"));
		int restrictionSelection = NumberUtils.toInt(request.getParameter("restrictionSelection"));
		String modificationName = request.getParameter("modificationName");
		String description = request.getParameter("description");
		
		int pageSize = NumberUtils.toInt(request.getParameter("pageSize"));
		int offset = NumberUtils.toInt(request.getParameter("offset"));
	
		String labelId = request.getParameter("label");
		
		// A label only takes effect when q is blank; it then becomes the whole query.
		if (StringUtils.isBlank(query) && labelId != null) {
			query = "q_library_label=" + labelId;
		}
	
		// Option 2 needs entity edit rights, option 1 media edit rights, option 0 both
		if (!isSuperAdmin 
				&& (
						(restrictionOption == 2 && !subject.isPermitted("edit:entity:" + collection.getCollectionIdString()))
						|| (restrictionOption == 1 && !subject.isPermitted("edit:media:" + collection.getCollectionIdString()))
						|| (restrictionOption == 0 && (!subject.isPermitted("edit:entity:" + collection.getCollectionIdString()) || !subject.isPermitted("edit:media:" + collection.getCollectionIdString())))
				)) {
			throw new Exception("User has no permission to perform such action");
		}

		List<String> sortFields = SessionManager.getUserSortFields(request, lunaCollectionId);

	
		try {
			
			// The batch filter is ANDed onto any query, for example q "a" with batchId "7" gives
			// "a AND q_library_batch=7", and a blank q gives just "q_library_batch=7".
			if (StringUtils.isNotEmpty(batchId)) {
				
				if (StringUtils.isNotBlank(query)) {
					query += " AND ";
				}

				query += "q_library_batch=" + batchId;
			}

			if (restrictionSelection == RESTRICTION_SELECTION_CURRENT_PAGE) {
				
				inscribe.updateRestrictions(query, collection, user, sortFields, search, pageSize, offset, permittedUserList, modificationName, description, restrictionOption);
			}
			else if (restrictionSelection == RESTRICTION_SELECTION_SEARCH_RESULTS) {
	
				// The request's paging values are not used here; the call gets page size -1 and
				// offset 0.
				inscribe.updateRestrictions(query, collection, user, sortFields, search, -1, 0, permittedUserList, modificationName, description, restrictionOption);
			}
			else if (restrictionSelection == RESTRICTION_SELECTION_SELECTION) {
	
				// Selection mode throws away the q, label and batch query and ORs the chosen ids,
				// for example ids x and y give "<_ID>:x OR <_ID>:y" with the field name from
				// SearchDAO.INTERNAL._ID; activeIds must be present in this mode.
				query = "";
				
				for (String id : activeIds) {
	
					if (!query.isEmpty()) {
						query += " OR ";
					}
	
					query += SearchDAO.INTERNAL._ID + ":" + id;
				}
				
				// The search string is cleared only when at least one id was sent; with none the
				// query is empty and the original search is kept.
				if (activeIds.length > 0) {
					
					search = "";
				}
	
				inscribe.updateRestrictions(query, collection, user, sortFields, search, -1, 0, permittedUserList, modificationName, description, restrictionOption);
			}
		}
		catch (Exception e) {
			
			// Logged here, then rethrown so the request still fails.
			logger.error("Could not update restrictions" , e);
			throw e;
		}
	}

	/**
	 * Applies a restriction to one record and the listed media ids; the collection comes from the
	 * request through controllerHelper rather than a collectionId parameter.
	 */
	@RequestMapping(value = "/action/single", method = RequestMethod.POST)
	public void saveRestrictions(
			HttpServletRequest request,
			HttpServletResponse response,
			@RequestParam(value = "recordId", required = true, defaultValue = "") String recordId,
			@RequestParam(value = "mediaIds", required = true, defaultValue = "") String mediaIds,
			@RequestParam(value = "restrictionOption", required = true) int restrictionOption) throws Exception {

		User user = controllerHelper.getUser(request);

		LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);

		if (!lunaCollectionId.isValidCollection()) {
			return;
		}

		Schema schema = inscribe.getSchema(lunaCollectionId);

		String owner = inscribe.getCollectionOwner(lunaCollectionId.toString());

		Subject subject = SecurityUtils.getSubject();
		boolean isSuperAdmin = subject.hasRole(PermissionManager.getRoleSuperAdmin());

		// With the default empty mediaIds this gives an empty array, so no media checks run.
		String[] mediaIdList = StringUtils.split(mediaIds, ',');
		String[] permittedUserList = request.getParameterValues("permittedUserList");

		// Option 2 needs entity edit rights, option 1 media edit rights, option 0 both
		if (!isSuperAdmin 
			&& (
					(restrictionOption == 2 && !subject.isPermitted("edit:entity:" + lunaCollectionId.toString()))
					|| (restrictionOption == 1 && !subject.isPermitted("edit:media:" + lunaCollectionId.toString()))
					|| (restrictionOption == 0 && (!subject.isPermitted("edit:entity:" + lunaCollectionId.toString()) || !subject.isPermitted("edit:media:" + lunaCollectionId.toString())))
			   )) {
			throw new Exception("User has no permission to perform such action");
		}

		// Super admins skip the per-item checks; everyone else must already be permitted on the
		// record and on each media item.
		if (!isSuperAdmin) {
			
			// The user must be permitted on the record and on every media item
			Record r = inscribe.getRecord(lunaCollectionId, recordId, user);
	
			// A record that is not found skips the record check instead of failing.
			if (r != null) {
				List<String> permittedUsers = r.getRestrictedTo();
	
				// Inside this branch the user is not a super admin, so the last argument always
				// evaluates to false here.
				if (!CollectionUtil.isPermitted(user, permittedUsers, owner, subject != null && subject.hasRole(PermissionManager.getRoleSuperAdmin()))) {
					throw new Exception("User has no permission to perform such action");
				}
			}

			if (mediaIdList != null) {
				
				for (int i = 0; i < mediaIdList.length; i++) {
	
					// The first media item that fails the check throws before any restriction is
					// applied, so nothing is written partially.
					MediaVo m = inscribe.getMediaXml(lunaCollectionId, mediaIdList[i], true, user, isSuperAdmin);
	
					List<String> permittedUsers = m.getRestrictedTo();
	
					if (!CollectionUtil.isPermitted(user, permittedUsers, owner, isSuperAdmin)) {
						throw new Exception("User has no permission to perform such action");
					}
				}
			}
		}

		// A missing permittedUserList is passed on as an empty list.
		if (permittedUserList == null) {
			permittedUserList = new String[]{};
		}

		List<String> permittedUsers = new ArrayList<String>();

		for (int i = 0; i < permittedUserList.length; i++) {
			permittedUsers.add(permittedUserList[i]);
		}

		inscribe.applyRestriction(user, lunaCollectionId, schema, mediaIdList, recordId, permittedUsers, restrictionOption, isSuperAdmin);
	}

	/**
	 * Rebuilds controllerHelper around the new editor so the helper and inscribe always use the
	 * same Editor.
	 */
	public void setInscribe(Editor editor) {
		inscribe = editor;
		this.controllerHelper = new ControllerHelper(inscribe);
	}

	/**
	 * View name for the listing handler; a new ModelAndView is built from it on each request.
	 */
	public void setView(String view) {
		this.view = view;
	}

	public void setUserService(UserService userService) {
		
		this.userService = userService;
	}
}
