/*
 * Decides before each Spring MVC request whether the session's logged-in entity may reach the
 * handler, and sends it to the login page when it may not. preHandle first brings the Shiro
 * subject and the session entity back in line: it either reloads the User's media collections or
 * rebuilds the authentication and posts a fresh login. It then gives new or anonymous sessions an
 * IP-range entity from the remote address. Next it forwards non-User sessions to login on
 * configured paths. Last, it checks whether any collections are in context. State passes through
 * SessionManager and the Shiro session, and the handler runs only if nothing has committed the
 * response.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.WebMessageManager;
import com.selmevia.insight.web.utils.InsightWebUtils;
import com.selmevia.security.CredentialsAuthenticationInfo;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.mgt.LunaWebSecurityManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class AuthenicationInterceptor implements HandlerInterceptor {

    /**
     * Set after the first IP-range pass has written the staticResourcePath system property, so
     * that property is written once per interceptor instance.
     */
    protected boolean systemIntialized = false;
    protected InsightFacade insight;
    /**
     * Each entry is matched as a substring of the request's path info; null turns the
     * login-required check off.
     */
    protected String[] loginRequiredUrls;
    protected Log log = LogFactory.getLog(this.getClass());

    public void setLoginRequiredUrls(String[] loginRequiredUrls) {
        this.loginRequiredUrls = loginRequiredUrls;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * The SSO refresh runs before the IP check so that a User it posts into the session is seen by
     * authenticateByIp. The handler runs only when authenticateByIp returns true and hasCollections
     * did not forward to login.
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        SessionManager.setApplicationContext(request);
        ssoAuthentication(request);
        if (!authenticateByIp(request, response)) {
            return false;
        }
        hasCollections(request, response);
        return !response.isCommitted();
    }

    /**
     * Sets the application context after the handler; the login checks run in preHandle.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView mv) throws Exception {
        SessionManager.setApplicationContext(request);
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    /**
     * Every exception is caught and logged at debug level, so a failed refresh never blocks the
     * request; the later checks see whatever session state was left behind.
     */
    protected void ssoAuthentication(HttpServletRequest request) {
        try {
            Subject subject = SecurityUtils.getSubject();
            Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);

            // Runs whether or not the subject is authenticated, copying the IP range's credentials
            // id into the Shiro session each time.
            if (authenticable instanceof IpRange) {
                Session s = subject.getSession();
                IpRange ip = (IpRange) authenticable;
                s.setAttribute("IPRANGE_DEFAULT_CREDENTIAL_ID", ip.getCredentialsId());
            }
            log.debug("(authenticable instanceof User) =  " + (authenticable instanceof User));
            if (subject.isAuthenticated()) {
                boolean isDiff = false;
                if (authenticable instanceof User) {
                    User u = (User) authenticable;
                    User latestUserObj = insight.getUser(u.getUsername());
                    List<String> authorizedIds = u.getCredentials().getAuthorizedCollectionIds();

                    List<String> currentAuthorizedIds = latestUserObj.getCredentials().getAuthorizedCollectionIds();

                    // ListUtils.subtract removes one match per element, so the two subtractions
                    // are both empty only when the lists hold the same ids, in any order. For
                    // example, [a,b] against [b,a] gives empty both ways, so there is no change;
                    // [a] against [a,c] leaves [c], which sets isDiff.
                    if (ListUtils.subtract(authorizedIds, currentAuthorizedIds).size() != 0
                            || ListUtils.subtract(currentAuthorizedIds, authorizedIds).size() != 0) {
                        isDiff = true;
                    }
                }
                // The else branch covers an unchanged-ids User on neither side; it takes any
                // non-User entity (IpRange or null) as well as a User whose authorized ids
                // changed.
                if (authenticable instanceof User && !isDiff) {
                    //user is authenticated, let's refresh the media collection list
                    if (authenticable instanceof User) {
                        User user = (User) authenticable;
                        List<MediaCollection> oldList = user.getMediaCollections();
                        ArrayList<MediaCollection> newList = new ArrayList<MediaCollection>();
                        if (oldList != null) {
                            // Each collection is fetched again by id, keeping the old order; a
                            // null list leaves the user untouched.
                            for (MediaCollection mc : oldList) {
                                newList.add(insight.getMediaCollection(mc.getId()));
                            }
                            user.setMediaCollections(newList);
                        }
                    }
                } else {
                    // refresh the authentication object
                    LunaWebSecurityManager manager = (LunaWebSecurityManager) SecurityUtils.getSecurityManager();
                    // The token pairs the Shiro principal's string form with the client address.
                    // Casting the security manager to LunaWebSecurityManager throws for any other
                    // manager, and that exception is caught below.
                    IpAddressUsernamePasswordToken token = new IpAddressUsernamePasswordToken(subject.getPrincipal().toString(), request.getRemoteAddr());
                    CredentialsAuthenticationInfo authc = (CredentialsAuthenticationInfo) manager.getCredentialsAuthenticationInfo(token);
                    authenticable = (Authenticable) authc.getAauthenticable();
                    log.debug("authenticable user = " + (authenticable instanceof User));

                    if (authenticable instanceof User) {
                        User user = (User) authenticable;
                        //update the media collections for the user
                        if (user != null) {
                            // The default group and all groups for the user are loaded and handed
                            // to SessionManager.postLogin together with the refreshed User.
                            MediaGroup mg = insight.getMediaGroup(user.getDefaultGroupId(), user);
                            List<MediaGroup> mgs = insight.getMediaGroups(user);
                            SessionManager.postLogin(request, user, mg, mgs);
                        }
                    }
                }
            }

        } catch (UnknownAccountException ex) {
            log.debug(ex.getMessage());
        } catch (IncorrectCredentialsException ex) {
            ex.printStackTrace();
            log.debug(ex.getMessage());
        } catch (Exception ex) {
            ex.printStackTrace();
            log.debug(ex.getMessage());
        }
    }

    /**
     * Runs only when the session has no entity yet or the session was just created; a null result
     * from insight.authenticate leaves the session as it was.
     */
    protected void authenticateIpRange(HttpServletRequest request) {
        log.debug("authenticated entity = " + SessionManager.getAuthenticatedEntity(request));
        log.debug("new session = " + request.getSession().isNew());
        if (SessionManager.getAuthenticatedEntity(request) == null || request.getSession().isNew()) {
            if (!systemIntialized) {
                System.setProperty("staticResourcePath", request.getSession().getServletContext().getRealPath("/"));
                systemIntialized = true;
            }
            // The result is cast to IpRange, so insight.authenticate must return that type or null
            // for a plain address.
            IpRange ipRange = (IpRange) this.insight.authenticate(request.getRemoteAddr());
            if (ipRange != null) {
                SessionManager.setAuthenticatedEntity(request, ipRange);
            }
        }
    }

    /**
     * Returns false only after forwarding to login. A missing path info counts as "/", and
     * matching is by substring, so the entry "/account" matches "/my/account/edit".
     */
    protected boolean authenticateByIp(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        authenticateIpRange(request);
        SessionManager.getCollectionsInContext(request);
        if (loginRequiredUrls != null && !(SessionManager.getAuthenticatedEntity(request) instanceof User)) {
            String currentUrl = "/";
            if (request.getPathInfo() != null) {
                currentUrl = request.getPathInfo().toString();
            }
            for (String url : loginRequiredUrls) {
                if (currentUrl.contains(url)) {
                    login(request, response);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Paths containing "/login" or "/register" always pass. With no collections in context it
     * returns false, but it forwards only when the entity is non-null and not a User and this
     * object is exactly AuthenicationInterceptor, so subclasses never forward here. preHandle
     * ignores the return value and relies on response.isCommitted instead.
     */
    protected boolean hasCollections(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String currentUrl = "/";
        if (request.getPathInfo() != null) {
            currentUrl = request.getPathInfo().toString();
        }
        if (currentUrl.contains("/login") || currentUrl.contains("/register")) {
            return true;
        } else {
            Authenticable authenticable = SessionManager.getAuthenticatedEntity(request);
            List<MediaCollection> mcs = SessionManager.getCollectionsInContext(request);
            if (mcs.size() == 0) {
                if (authenticable != null && this.getClass().equals(AuthenicationInterceptor.class) && !(authenticable instanceof User)) {
                    login(request, response);
                }
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Saves the full request URL as the returnUrl attribute, then builds the login path from the
     * servlet path plus the configured LOGIN_URL message. Because it forwards on the same request,
     * the login page can read that attribute.
     */
    protected void login(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        request.setAttribute(ParameterManager.ParamNames.returnUrl.toString(), InsightWebUtils.getRequestUrl(request));
        String loginUrl = request.getServletPath() + WebMessageManager.getMessage(MessageManager.MessageKeys.LOGIN_URL, request);
        request.getRequestDispatcher(loginUrl).forward(request, response);
    }
}
