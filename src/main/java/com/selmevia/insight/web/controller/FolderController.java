/*
 * Handles creating, editing and deleting folders that belong to the user in the session. Each
 * create or edit URL serves both the form page and its submission: `ParameterManager.isFormSubmit`
 * sends submissions to the submit handlers. Those handlers bind request data into a `Folder`
 * through the inherited `handleSubmit`, then save through `InsightFacade` only when the returned
 * model has no "errors" entry. The constructor registers `FolderValidator` and limits the bindable
 * `Folder` fields to displayName and parentFolderId. An edit whose folder id matches none of the
 * user's folders is handled as a create.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.validator.FolderValidator;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * This controller provides the ability to manage user folders in insight
 * 
 */
@Controller
public class FolderController extends BaseController {
	@Autowired
	private InsightFacade insight;
	private String createFolderView = "createFolderView";
	private String editFolderView = "editFolderView";
	private String actionTakeView = "actionTakeView";
	/**
	 * These two are paths rather than view names. They are redirect targets after a create
	 * submitted with type "presentations" or "groups", and `mediaGroupView` is also the fallback
	 * target for an edit return URL that is not accepted.
	 */
	private String mediaGroupView = "/luna/servlet/groups";
	private String presentationView = "/luna/servlet/presentations";
	
	@Autowired
	public FolderController(@Qualifier("folderValidatorBean") FolderValidator folderValidatorBean) {
		// Sets the validators and allowed fields on `BaseController` once, so every `handleSubmit`
		// call in this controller shares them.
		setValidationList(new Validator[] { folderValidatorBean });
		setAllowedFields(Folder.class, "displayName", "parentFolderId");
	}
	
	public void setInsight(InsightFacade insight) {
		this.insight = insight;
	}
	

	@RequestMapping("/user/folders/create")
	public ModelAndView handleCreateFolder(HttpServletRequest request,
			HttpServletResponse response) 
	{
		if (ParameterManager.isFormSubmit(request))
		{
			return handleCreateSubmit(request, response);
		}
		ModelAndView mv = new ModelAndView(createFolderView);
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		// With no session user, the empty form view is returned without a folder list or backing
		// object.
		if (user == null) {
			return mv;
		}
		List<Folder> folderList = user.getFolders();
		Folder f = new Folder();
		// A new folder's parent defaults to 0 when the request carries no folder id.
		f.setParentFolderId(ParameterManager.getFolderId(request, 0));
		mv.addObject("folders", folderList);
		mv.addObject("formBackingObject", f);
		// Reduces the return URL to a type that the create form posts back. For example,
		// "/luna/servlet/presentations?p=1" becomes "presentations". Because "presentations" is
		// tested first, a URL containing both words also becomes "presentations". Any other URL,
		// including null, passes through unchanged.
		String returnUrl = ParameterManager.getReturnUrl(request);
		if (StringUtils.countOccurrencesOf(ParameterManager.getReturnUrl(request), "presentations") > 0) {
			returnUrl = "presentations";
		} else if (StringUtils.countOccurrencesOf(ParameterManager.getReturnUrl(request), "groups") > 0) {
			returnUrl = "groups";
		}
		mv.addObject("type", returnUrl);
		return mv;
	}

	// this is the folder properties page.
	@RequestMapping("/user/folders/properties/**")
	public ModelAndView handleEditFolder(HttpServletRequest request, HttpServletResponse response) {
		if (ParameterManager.isFormSubmit(request))
		{
			return handleEditSubmit(request, response);
		}
		ModelAndView mv = new ModelAndView(editFolderView);
		// -1 marks a missing folder id, and the bare edit view is returned for it.
		int folderId = ParameterManager.getFolderId(request, -1);
		if (folderId == -1) {
			return mv;
		}
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		if (user == null) {
			return mv;
		}
		List<Folder> folderList = user.getFolders();
		Folder editFolder = null;
		// Only folders in the session user's own list can be edited. For an id that matches none
		// of them, the view gets no formBackingObject.
		for (Folder f : folderList) {
			if (f.getId() == folderId) {
				editFolder = f;
				break;
			}
		}

		if (editFolder != null) 
		{
			mv.addObject("formBackingObject", editFolder);
			mv.addObject("folders", folderList);
		}
		
		mv.addObject("returnUrl", ParameterManager.getReturnUrl(request));
		return mv;
	}
	

	@RequestMapping("/user/folders/delete/submit")
	public ModelAndView handleDeleteFolderSubmit(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		Folder f = null;
		int fid = ParameterManager.getFolderId(request, -1);
		// There is no break here, so the last folder with a matching id is the one deleted.
		for (Folder folder : user.getFolders()) {
			if (folder.getId() == fid) {
				f=folder;
			}
		}
		// An id that matches none of the user's folders is reported as an authentication failure,
		// so another user's folder is never deleted.
		if(f==null){
			log.error(new Exception("Couldn't get folder with id="+fid));
			throw new AuthenticationFailureException("Couldn't get folder with id="+fid);
		}
		insight.deleteFolder(f, user, true);
		
		ModelAndView mv = new ModelAndView(actionTakeView);
		ActionResponse theResponse = new SimpleActionResponse("delete group", ActionResponse.Status.SUCCESS);
		mv.addObject("object", theResponse);
		return mv;
	}
	
	@RequestMapping(value="/user/folders/create/submit")
	public ModelAndView handleCreateSubmit(HttpServletRequest request,
			HttpServletResponse response ) 
	{
		ModelAndView mv = null;
		String submitCreateFolderFailureView = createFolderView;
		boolean redirect = false;
		String type = "";
		
		type = request.getParameter("type");
		RedirectView submitCreateFolderSuccessView;
		// The type also sets `redirect`. When `redirect` is true, `messageKey` and
		// `formBackingObject` are kept out of the redirect's model.
		if("presentations".equalsIgnoreCase(type)) 
		{
			submitCreateFolderSuccessView = new RedirectView(presentationView);
			redirect = true;
		} 
		else if ("groups".equalsIgnoreCase(type))
		{
			submitCreateFolderSuccessView = new RedirectView(mediaGroupView);
			redirect = true;
		} else {
			submitCreateFolderSuccessView = new RedirectView(createFolderView);
		}
		
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		Folder f = new Folder();
		// The owner is set before binding, and userId is not among the bindable fields.
		f.setUserId(user.getId());
		try {
			mv = handleSubmit(f, request, submitCreateFolderSuccessView, submitCreateFolderFailureView);
		} catch (Exception e) {
			log.error(e);
		}
		
		
		// The folder is saved only when binding produced no "errors" entry. Otherwise the folder
		// list is put back so the form can redisplay its parent choices.
		if (mv.getModelMap().get("errors") == null ){
			insight.saveFolder(f, (User) SessionManager.getAuthenticatedEntity(request));
			if (!redirect)
			{
				mv.addObject("messageKey", "folders.properties.saved.success");
			}
		}
		else {
			mv.addObject("folders", user.getFolders());
		}
		if (!redirect)
			{
			mv.addObject("formBackingObject", f);
			}
		return mv;
	}
	
	
	public ModelAndView handleEditSubmit(HttpServletRequest request,
			HttpServletResponse response ) 
	{
		boolean redirect = false;
		ModelAndView mv = null;
		String submitEditFolderFailureView = editFolderView;
		// Only a relative or same-host return URL is used as the redirect target after a
		// successful edit.
		String returnUrl = getLocalReturnUrl(request, ParameterManager.getReturnUrl(request));
		RedirectView submitEditFolderSuccessView =  new RedirectView(returnUrl);
		// This returns null when the id is missing or matches none of the session user's folders.
		Folder f =  getFolderForEditing(request);
		// no existing folder to edit, so create a new one instead
		if (f == null) {
			return handleCreateSubmit(request, response);
		}
		
		try {
			// A `BeanUtils` copy of the folder, taken before binding, is passed along with the
			// live folder. Unlike create, any exception here is rethrown.
			mv = handleSubmit(f, BeanUtils.cloneBean(f),  request, submitEditFolderSuccessView, submitEditFolderFailureView);
		} catch (Exception e) {
			log.error(e);
			throw new RuntimeException(e);
		}
		
		// On success only the redirect is returned. On errors the edit view is redisplayed with
		// the folder list and the bound folder.
		if (mv.getModelMap().get("errors") == null ){
			redirect =true;
			insight.saveFolder(f, (User) SessionManager.getAuthenticatedEntity(request));
			if(!redirect)
			{
			mv.addObject("messageKey", "folders.properties.saved.success");
			}
		}
		else {
			mv.addObject("folders", ((User) SessionManager.getAuthenticatedEntity(request)).getFolders());
		}
		
		if (!redirect)
		{
			mv.addObject("formBackingObject", f);
		}
		return mv;
	}
	
	
	
	/**
	 * Parses the trimmed URL but returns the untrimmed original. A null URL stays null, and a URL
	 * that does not parse falls back to `mediaGroupView`.
	 */
	private String getLocalReturnUrl(HttpServletRequest request, String returnUrl) {
		if (returnUrl == null) {
			return null;
		}
		try {
			URI uri = new URI(returnUrl.trim());
			String scheme = uri.getScheme();
			// A URL with neither scheme nor authority, such as "/luna/servlet/groups", is relative
			// and is kept. "//other.host/x" has an authority, so it fails this test and the next
			// one.
			if (scheme == null && uri.getRawAuthority() == null) {
				return returnUrl;
			}
			if (scheme != null && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName())) {
				return returnUrl;
			}
		} catch (URISyntaxException e) {
			log.error(e);
		}
		return mediaGroupView;
	}
	
	private Folder getFolderForEditing(HttpServletRequest request) {
		User user = (User) SessionManager.getAuthenticatedEntity(request);
		Folder f = null;
		int folderId = ParameterManager.getFolderId(request, -1);
		// As in delete, the last matching folder wins. The result is null if no folder matches.
		for (Folder folder : user.getFolders()) {
			if (folder.getId() == folderId) {
				f=folder;
			}
		}
		return f;
	}


	/**
	 * This setter and the four after it let configuration replace the default view names and
	 * redirect paths.
	 */
	public void setCreateFolderView(String createFolderView) {
		this.createFolderView = createFolderView;
	}


	public void setEditFolderView(String editFolderView) {
		this.editFolderView = editFolderView;
	}


	public void setActionTakeView(String actionTakeView) {
		this.actionTakeView = actionTakeView;
	}

	public void setPresentationView(String view) {
		this.presentationView = view;
	}
	
	public void setMediaGroupView(String view) {
		this.mediaGroupView = view;
	}
	
}
