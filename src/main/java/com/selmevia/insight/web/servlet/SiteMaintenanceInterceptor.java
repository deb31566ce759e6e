/*
 * Decides before each handler whether the request goes on. A request with a guid toggles
 * maintenance through the facade and is answered here. While maintenance is in progress, every
 * other request is redirected. The facade holds the maintenance state, and it is asked again at
 * each check.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.WebMessageManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Site maintenance: a request carrying the maintenance guid (smguid) starts maintenance, or ends
 * it when it is in progress; the facade checks the guid against the configured one. While
 * maintenance is in progress every other page is redirected to the maintenance page.
 */
public class SiteMaintenanceInterceptor implements HandlerInterceptor {

    protected Log log = LogFactory.getLog(this.getClass());

    @Autowired
    private InsightFacade insight;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String guid = ParameterManager.getSiteMaintenanceGuid(request);
        if (StringUtils.isNotEmpty(guid)) {
            boolean done;
            // The current state picks the direction: in progress means the guid asks to end
            // maintenance, otherwise to start it.
            if (insight.isMaintenanceInProgress()) {
                done = insight.requestEndMaintenance(guid);
                log.info("End of site maintenance requested: " + (done ? "ended" : "refused"));
            } else {
                done = insight.requestMaintenance(guid);
                log.info("Site maintenance requested: " + (done ? "started" : "refused"));
            }
            // A refused guid gets 403 and no body is written.
            if (!done) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
            } else {
                response.setContentType("text/plain");
                // Asks the facade again, so the text reports the state after the request.
                response.getWriter().write(insight.isMaintenanceInProgress() ? "maintenance started" : "maintenance ended");
            }
            // Both outcomes are answered here, so the handler never runs.
            return false;
        }

        if (insight.isMaintenanceInProgress()) {
            String maintenancePage = WebMessageManager.getMessage(MessageManager.MessageKeys.MAINTENANCE_URL, request);
            String path = request.getPathInfo() != null ? request.getPathInfo() : request.getServletPath();
            // Lets the maintenance page through: a configured url ending in "/maintenance" matches
            // the request path "/maintenance". Without this check the page would redirect to
            // itself forever.
            if (!StringUtils.endsWith(maintenancePage, path)) {
                response.sendRedirect(ParameterManager.getWebAppServletContext(request) + maintenancePage);
                return false;
            }
        }
        return true;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }
}
