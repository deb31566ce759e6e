package com.selmevia.orion.editor.controllers;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.exceptions.RestApiException;
import com.selmevia.orion.editor.web.SessionManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The editor's OAuth-signed resources (/api/...). OAuthAuthenticationAspect checks each call before
 * its handler runs, through LunaOAuthProvider, and flags a refused one in the session; a refused
 * call is answered 401.
 */
@Controller
@RequestMapping("/api")
public class ApiController extends CollectionAwareMultiActionController {

    /**
     * Answers the name of the user whose access token signed the call.
     */
    @RequestMapping("/ping")
    public void ping(HttpServletRequest request, HttpServletResponse response) throws Exception {
        if (SessionManager.getOAuthError(request) != null) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, RestApiException.ERROR_NOT_AUTHENTICATED);
            return;
        }
        User user = controllerHelper.getUser(request);
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(user == null ? "" : user.getUsername());
    }
}
