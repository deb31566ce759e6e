package com.selmevia.insight.web.controller;

import java.util.HashMap;
import java.util.Map;

import org.apache.shiro.session.ExpiredSessionException;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.UnknownSessionException;
import org.apache.shiro.session.mgt.DefaultSessionManager;
import org.apache.shiro.session.mgt.SessionManager;
import org.apache.shiro.session.mgt.ValidatingSession;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Exposes an endpoint to check whether a session id is known to the session store.
 */

@RestController
@RequestMapping("/session")
public class SessionValidationController {

	private final SessionDAO sessionDAO;

    @Autowired
    public SessionValidationController(SessionManager webSessionManager) {
       
    	this.sessionDAO = ((DefaultSessionManager) webSessionManager).getSessionDAO();
    }

    @RequestMapping(value = "/validate", method = RequestMethod.GET, produces = "application/json")
    public Map<String, Boolean> validateSession(@RequestParam("sessionId") String sessionId) {    	
    	
        boolean valid = isSessionIdValid(sessionId);
        
        Map<String, Boolean> response = new HashMap<>();
        response.put("valid", valid);
        
        return response;
    }
    
    
    /**
     * Validates if the sessionid exists in the sessionDAO repository and is still valid.
     */
    private boolean isSessionIdValid(String sessionId) {
        
        if (sessionId == null || sessionId.trim().isEmpty()) {
            return false;
        }

        try {
        	
            Session session = sessionDAO.readSession(sessionId);
            if (session instanceof ValidatingSession) {
                // validate() also checks the timeout, which isValid() does not
                ((ValidatingSession) session).validate();
            }
            return true;
            
        } catch (UnknownSessionException | ExpiredSessionException e) {
            return false; // Session not found or expired
        } catch (Exception e) {
            return false; // Other errors
        }
    }



}
