/*
 * Spring MVC interceptor that only lets a request through if the user is authenticated by a DePaul
 * token or already has a session. For each request, preHandle first runs two inherited setup
 * steps. It then tries a token taken from the query string: it authenticates through the inherited
 * insight service and, on success, stores the user and its media groups in the session. Without a
 * valid token it checks the session instead. A session User passes unless the URL contains the
 * logout path, which logs out of Shiro and redirects to the external logout page. Anyone else is
 * redirected to the login URL, carrying the current URL. Returning false stops the handler chain.
 */
package com.selmevia.insight.depaul.web.servlet;

import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.servlet.AuthenicationInterceptor;
import com.selmevia.security.depaul.DePaulToken;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.ModelAndView;

public class DePaulAuthenticationInterceptor extends AuthenicationInterceptor {

    protected final Log logger = LogFactory.getLog(getClass());
    protected String dePaulLoginUrl = "https://sso.example/LunaLogin";
    protected String dpTokenName = "depaul_token";
    /**
     * Matched as a substring anywhere in the full current URL, including its query string.
     */
    protected String lunaLogoutUrl = "/logout";
    protected String lunaLogoutRedirectUrl = "https://login.example/cas/logout?url=http://library.example/Find/DigiCollections.aspx";

    /**
     * Optional leading '&', the token name, '=' with optional spaces, then the value captured up
     * to the next '&'. For "a=1&depaul_token=XYZ&b=2", group 1 is "XYZ". Built from dpTokenName's
     * initial value, so it must be rebuilt whenever the name changes.
     */
    protected Pattern pattern = Pattern.compile("&?" + dpTokenName + "\\s*=\\s*([^&]*)\\s*");
    protected String dpOriginalRequestName = "dp_original_request";

    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
                    throws Exception {
        logger.debug("preHandle(..): URL=" + request.getRequestURL());
        boolean authenticated = false;
        // Both steps run on every request, before either the token check or the session check.
        SessionManager.setApplicationContext(request);
        this.authenticateIpRange(request);
        // The token path is tried first, so a token in the URL can sign in a visitor who has no
        // session.
        authenticated = validateWithToken(request, response);
        if (!authenticated) {
            authenticated = validateWithAuthenticatedEntity(request, response);
        }
        return authenticated;
    }

    protected boolean validateWithToken(HttpServletRequest request, HttpServletResponse response) {
        boolean authenticated = false;
        String queryString = request.getQueryString();
        if (queryString != null) {
            // This is a plain substring test. If the name appears without '=', tokenId returns
            // null, and that null is used as the authentication id.
            if (queryString.lastIndexOf(dpTokenName) >= 0) {
                String dpToken = tokenId(queryString);
                // Username and password are left empty; authentication rests on the token id and
                // the remote address.
                DePaulToken token = new DePaulToken("", "");
                token.setAuthenticationId(dpToken);
                token.setIpAddress(request.getRemoteAddr());
                try {
                    // A non-null result is cast to User. Any exception, including a failed cast,
                    // is caught below and leaves authenticated false.
                    Object authenticatedObj = this.insight.authenticate(token);
                    if (authenticatedObj != null) {
                        User user = (User) authenticatedObj;
                        // The user's default group is fetched together with the full group list,
                        // and both are handed to postLogin.
                        MediaGroup mg = this.insight.getMediaGroup(user.getDefaultGroupId(), user);
                        List<MediaGroup> mgs = this.insight.getMediaGroups(user);
                        SessionManager.postLogin(request, user, mg, mgs);
                        authenticated = true;
                    }
                }catch(Exception e) {
                    logger.error("authentication: " + e.getMessage());
                }
            }
        }
        return authenticated;
    }

    protected boolean validateWithAuthenticatedEntity(HttpServletRequest request, HttpServletResponse response) {
        boolean authenticated = false;
        String queryString = request.getQueryString();
        String currentUrl = request.getRequestURL().append((queryString != null && queryString.length() > 0) ? ("?" + queryString) : "").toString();
        if (SessionManager.getAuthenticatedEntity(request) instanceof User) {
            // On logout, authenticated stays false, so preHandle returns false after the redirect
            // has been sent.
            if (currentUrl.lastIndexOf(this.lunaLogoutUrl) >= 0) {
                logout(request);
                try {
                    response.sendRedirect(lunaLogoutRedirectUrl);
                }catch(IOException ie) {
                    ie.printStackTrace();
                }
            }else {
                authenticated = true;
            }
        }else {
            String redirectingUrl = dePaulLoginUrl;
            if (redirectingUrl.indexOf("?") > 0) {
                redirectingUrl = redirectingUrl + "&" + dpOriginalRequestName + "=" + currentUrl;
            }else {
                redirectingUrl = redirectingUrl + "?" + dpOriginalRequestName + "=" + currentUrl;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("currentUrl = " + currentUrl);
                logger.debug("redirectingUrl = " + redirectingUrl);
            }
            try {
                response.sendRedirect(redirectingUrl);
            }catch(IOException ie) {
                ie.printStackTrace();
            }
        }
        return authenticated;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mv)
                    throws Exception {
        logger.debug("postHandle(..): ");
        super.postHandle(request, response, handler, mv);
    }

    protected void logout(HttpServletRequest request) {
        // Logout works on the Shiro subject bound to the current thread.
        Subject subject = SecurityUtils.getSubject();
        subject.logout();
    }

    public String getDePaulLoginUrl() {
        return dePaulLoginUrl;
    }

    public void setDePaulLoginUrl(String url) {
        this.dePaulLoginUrl = url;
    }

    public String getDpTokenName() {
        return this.dpTokenName;
    }

    /**
     * The name is put into the regular expression unescaped, so characters such as '.' keep their
     * regex meaning.
     */
    public void setDpTokenName(String name) {
        this.dpTokenName = name;
        // keep the token pattern in step with the configured parameter name
        this.pattern = Pattern.compile("&?" + name + "\\s*=\\s*([^&]*)\\s*");
    }

    public String getDpOriginalRequestName() {
        return this.dpOriginalRequestName;
    }

    public void setDpOriginalRequestName(String name) {
        this.dpOriginalRequestName = name;
    }

    /**
     * Every match is scanned, so the last one wins: "depaul_token=A&depaul_token=B" yields "B".
     * With no match the result is null.
     */
    public String tokenId(String queryString) {
        String id = null;
        Matcher matcher = pattern.matcher(queryString);
        while(matcher.find()) {
            id = matcher.group(1);
        }
        return id;
    }

    public String getLunaLogoutUrl() {
        return lunaLogoutUrl;
    }

    public void setLunaLogoutUrl(String url) {
        lunaLogoutUrl = url;
    }

    public String getLunaLogoutRedirectUrl() {
        return lunaLogoutRedirectUrl;
    }

    public void setLunaLogoutRedirectUrl(String url) {
        lunaLogoutRedirectUrl = url;
    }
}
