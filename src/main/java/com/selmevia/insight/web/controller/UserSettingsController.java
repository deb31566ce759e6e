/*
 * Displays and saves the signed-in user's settings, and changes the user's default media group.
 * The settings page turns each URL key of the injected helpfulTipsMap into a message key and
 * records both in messageToUrl. The key order of that map fixes each tip's position in the user's
 * displayHelpfulTips string. On submit, populateObject rewrites the request parameters (collection
 * ids, tip flags, password rules) before binding, and the saved user's page size, thumbnail size,
 * collections and default group name are copied into the session. Every access to messageToUrl is
 * synchronized on the map itself.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.ActionResponse;
import com.selmevia.insight.core.domain.DomainUser;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.SimpleActionResponse;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.servlet.view.JsonView;
import com.selmevia.insight.web.validator.UserSettingsValidator;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

@Controller
public class UserSettingsController extends BaseController {

    /**
     * All three view names default to the same view and can be replaced through their setters.
     */
    private String userSettingsView = "userSettingsView";

    private String userSettingsSuccessView = "userSettingsView";

    private String userSettingsFailureView = "userSettingsView";

    @Autowired
    private InsightFacade insight;

    /**
     * Hands the validator and the list of bindable User field names to the base controller's
     * validation and allowed-field settings.
     */
    @Autowired
    public UserSettingsController(@Qualifier("userSettingsValidatorBean") UserSettingsValidator userSettingsValidatorBean) {
        setValidationList(new Validator[] { userSettingsValidatorBean });
        setAllowedFields(User.class, "firstName", "lastName", "email", "password", "defaultPageSize", "defaultThumbnailSize",
            "defaultGroupId", "defaultCollectionIds", "displayHelpfulTips");
    }

    @Autowired
    private Map<String, String> helpfulTipsMap;
    
    /**
     * A fresh copy of helpfulTipsMap is made on each settings page view, inside the messageToUrl
     * lock.
     */
    protected LinkedHashMap<String, String> helpfulTipsLinkedHashMap;
    
    /**
     * Maps each message key to its tip URL. Entries are only ever added, so repeated page views
     * overwrite the same keys.
     */
    protected LinkedHashMap<String, String> messageToUrl = new LinkedHashMap<String,String>();
    
    @RequestMapping(value = "/user/settings")
    public ModelAndView handleUserSettings(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A form submission goes to the submit path; otherwise the settings form is shown for the
        // session user.
        if ( ParameterManager.isFormSubmit(request) ) {
            return handleUserSettingsSubmit(request, response);
        }

        User user = (User) SessionManager.getAuthenticatedEntity(request);
        ModelAndView mv = new ModelAndView(userSettingsView);

        mv.addObject("userGroups", insight.getMediaGroups(user));
        mv.addObject("formBackingObject", user);
        
 		// Falls back to the web app servlet context when no return URL was sent.
 		String returnUrl = StringUtils.isNotEmpty(ParameterManager.getReturnUrl(request)) ? 
			ParameterManager.getReturnUrl(request) : ParameterManager.getWebAppServletContext(request);
			
		mv.addObject("returnUrl", returnUrl);
		
		//Create a message list for to access languages file messages and a list for the corresponding URLs
		ArrayList<String> tipsMessages = new ArrayList<String>();
		synchronized (messageToUrl) {
		helpfulTipsLinkedHashMap = new LinkedHashMap<String, String>(helpfulTipsMap);
		ArrayList<String> keySet  = new ArrayList<String>(helpfulTipsLinkedHashMap.keySet());
		String message;
		
		for (String url : keySet){
			// Example: "/" becomes "userSettings.helpfulTip", and "/search/results" becomes
			// "userSettings.helpfulTip.search.results".
			message = (url.equalsIgnoreCase("/")) ? "userSettings.helpfulTip" : "userSettings.helpfulTip"+url.replaceAll("/", ".");
			tipsMessages.add(message);
			messageToUrl.put(message, url);
		}
		}
  		
  		mv.addObject("tipsMessages", tipsMessages);
  		
        return mv;

    }

    private ModelAndView handleUserSettingsSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {

        boolean redirect = false;
        User user = (User) SessionManager.getAuthenticatedEntity(request);
        // The copy keeps the password from before binding, so a changed password can be detected
        // after handleSubmit.
        User currUser = (User) BeanUtils.cloneBean(user);
        ModelAndView mv = null;
        String returnUrl = ParameterManager.getReturnUrl(request);
        boolean sslEnabled = SessionManager.getAppConfig(request).isSslEnabled();

        returnUrl = createRedirectBase(request, response, returnUrl, "", sslEnabled);

        // handleSubmit receives the session user, a second copy, the redirect target and the
        // failure view. An "errors" entry in the returned model decides between saving and
        // redisplaying the form.
        mv = handleSubmit(user, BeanUtils.cloneBean(user), request, new RedirectView(returnUrl),
            userSettingsFailureView);

        if ( mv.getModelMap().get("errors") == null ) {
            redirect = true;

            // Only a newly entered password is digested; an unchanged one is saved as it is.
            if ( !StringUtils.equals(user.getPassword(), currUser.getPassword()) ) {
                String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
                user.setPassword(encrptedPassword);
            }

            insight.saveUser(user);
            // The session copies of page size, thumbnail size, collections and default group name
            // are refreshed from the saved user.
            SessionManager.setPageSize(request, user.getDefaultPageSize());
            SessionManager.setResolutionSize(request, user.getDefaultThumbnailSize());
            SessionManager.setCollectionsInContext(request, user.getDefaultMediaCollections());

            MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);

            if ( mg != null ) {
                SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());
            }

            if ( !redirect ) {
                mv.addObject("messageKey", "userSettings.message.saved.success");
                mv.addObject("userGroups", insight.getMediaGroups(user));
                mv.addObject("formBackingObject", user);
            }
        }
        // When validation failed, the form is redisplayed with the return URL, the user's groups
        // and the current tip message keys.
        if ( !redirect ) {
            mv.addObject("returnUrl", returnUrl);
            mv.addObject("userGroups", insight.getMediaGroups(user));
            synchronized (messageToUrl) {
                mv.addObject("tipsMessages", new ArrayList<String>(messageToUrl.keySet()));
            }
        }

        return mv;

    }

    @RequestMapping(value = "/user/group/default")
    public ModelAndView handleChangeDefaultMediaGroup(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // A missing media group id yields -1, which leads to the negative-id branch.
        int mgid = ParameterManager.getMediaGroupId(request, -1);
        User user = (User) SessionManager.getAuthenticatedEntity(request);

        ModelAndView mv = new ModelAndView(new JsonView());
        // The response starts as FAILED and becomes SUCCESS only after the user is saved. If an
        // unexpected exception is logged, it stays FAILED with this initial message.
        SimpleActionResponse theResponse = new SimpleActionResponse(WebMessageManager.getMessage(MessageManager.MessageKeys.ADDED_IMAGE_FAILED,
            request), ActionResponse.Status.FAILED);

        if ( mgid >= 0 ) {
            try {
                // The id is set on the session user before the lookup, so the session user keeps
                // the new id even when a DataRetrievalFailureException is reported as group not
                // found.
                user.setDefaultGroupId(mgid);
                MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);

                if ( mg != null ) {
                    SessionManager.setDefaultMediaGroupName(request, mg.getDisplayName());
                }
                insight.saveUser(user);

                theResponse.setStatus(ActionResponse.Status.SUCCESS);
                theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_DEFAULT_CHANGE_SUCCESS, request));
            }
            catch (DataRetrievalFailureException e) {
                theResponse.setStatus(ActionResponse.Status.FAILED);
                theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_NOT_FOUND, request));
            }
            catch (Exception e) {
                log.error(e);
            }

        }
        else {
            theResponse.setStatus(ActionResponse.Status.FAILED);
            theResponse.setMessage(WebMessageManager.getMessage(MessageManager.MessageKeys.GROUP_NOT_FOUND, request));
        }

        mv.addObject("object", theResponse);
        return mv;
    }

    /**
     * Rewrites a copy of the request parameters before binding them to the User. The tip
     * checkboxes are turned into the displayHelpfulTips string, and that string is saved on the
     * session user right away through insight.saveUser.
     */
    @Override
    protected void populateObject(Object object, HttpServletRequest request) throws IllegalAccessException, InvocationTargetException,
        NoSuchMethodException {
        User currUser = (User) SessionManager.getAuthenticatedEntity(request);

        // Working on a copy lets parameters be removed and replaced without touching the request's
        // own map.
        HashMap requestDataCopy = new HashMap();
        requestDataCopy.putAll(request.getParameterMap());

        populateMultiValue("defaultCollectionIds", requestDataCopy);

        populateDisplayHelpfulTips("displayHelpfulTips",requestDataCopy,currUser);
        
        //The per-tip request parameters are dropped; displayHelpfulTips is set from the checked tips instead
        ArrayList<String> keySet  = new ArrayList<String>(getHelpfulTipsMap().keySet());
        for (int i = 0; i < keySet.size(); i++){
        	  requestDataCopy.remove(keySet.get(i));	
        }
         
        // Replaces the raw tip values with the string built by populateDisplayHelpfulTips.
        requestDataCopy.put("displayHelpfulTips", currUser.getDisplayHelpfulTips());
        insight.saveUser(currUser);
        SessionManager.setDisplayHelpfulTips(request,currUser.getDisplayHelpfulTips());
        
        // Password rules apply to users other than DomainUser, and both password and
        // passwordConfirm must be present because the first array element of each is read. An
        // empty password keeps the stored one, and a password matching the confirmation is used.
        // With an empty confirmation, a value equal to the stored password is kept. Any other case
        // binds an empty password.
        if ( !(currUser instanceof DomainUser) ) {
            String password = ((String[]) requestDataCopy.get("password"))[0];
            String passwordConfirm = ((String[]) requestDataCopy.get("passwordConfirm"))[0];

            requestDataCopy.remove("passwordConfirm");
            requestDataCopy.remove("password");

            if ( !StringUtils.isEmpty(password) ) {
                if ( password.equals(passwordConfirm) ) {
                    requestDataCopy.put("password", password);
                }
                else if ( StringUtils.isEmpty(passwordConfirm) && password.equals(currUser.getPassword()) ) {
                    requestDataCopy.put("password", password);
                }
                else {
                    requestDataCopy.put("password", "");
                }
            }
            else {
                requestDataCopy.put("password", currUser.getPassword());
            }
        }

        populateObject(object, requestDataCopy, request);
        
    }

    /**
     * Builds one "0" per known tip in messageToUrl key order, then marks each submitted message
     * key at its index through ParsingUtils.setStringIndex. Example: with three tips and only the
     * second checked, the string starts as "000" and index 1 is set. Submitted keys not in the map
     * are ignored. When the field is absent, the string stays all "0".
     */
    protected void populateDisplayHelpfulTips(String fieldName, HashMap requestData, User user ) {
    	 
    	  ArrayList<String> keySet;
    	  synchronized (messageToUrl) {
    		  // Fills the map here when no settings page view has populated it yet, so tip indexes
    		  // exist on the first submit.
    		  if (messageToUrl.isEmpty()) {
    			  fillMessageToUrl();
    		  }
    		  keySet = new ArrayList<String>(messageToUrl.keySet());
    	  }
    	  String clearedHelpfulTips = "";
		  for(int i = 0; i < keySet.size(); i++){
			clearedHelpfulTips+="0";
		  }
		  user.setDisplayHelpfulTips(clearedHelpfulTips);
		  
        
          if(requestData.get(fieldName) != null){
        	  
        	  for (String displayedHelpfulTip : ((String[]) requestData.get(fieldName))) {
        		    int index = keySet.indexOf(displayedHelpfulTip);
        		    if(index >= 0){
        		    	String newHelpfulTips = ParsingUtils.setStringIndex(user.getDisplayHelpfulTips(), true, index);
        	            user.setDisplayHelpfulTips(newHelpfulTips);
        		    }
        	   }
        	  
	      }
    
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setUserSettingsView(String userSettingsView) {
        this.userSettingsView = userSettingsView;
    }

    public void setUserSettingsFailureView(String userSettingsFailureView) {
        this.userSettingsFailureView = userSettingsFailureView;
    }

    public void setUserSettingsSuccessView(String userSettingsSuccessView) {
        this.userSettingsSuccessView = userSettingsSuccessView;
    }
    
    /**
     * Uses the same key derivation as handleUserSettings, so both paths produce the same message
     * keys; its caller already holds the messageToUrl lock.
     */
    private void fillMessageToUrl() {
        for (String url : helpfulTipsMap.keySet()) {
            String message = (url.equalsIgnoreCase("/")) ? "userSettings.helpfulTip" : "userSettings.helpfulTip"+url.replaceAll("/", ".");
            messageToUrl.put(message, url);
        }
    }

    public Map<String, String> getHelpfulTipsMap() {
		return helpfulTipsMap;
	}
    
    
}
