package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Site operations started by a guid parameter: fcdguid fetches the external public content,
 * pdcguid publishes the distributed public content. The facade runs an operation only when the
 * guid matches the configured one.
 */
public class SiteOperationsInterceptor implements HandlerInterceptor {

    protected Log log = LogFactory.getLog(this.getClass());

    @Autowired
    private InsightFacade insight;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        String fetchGuid = ParameterManager.getFetchExternalPublicContentGuid(request);
        if (StringUtils.isNotEmpty(fetchGuid)) {
            log.info("Fetch of external public content requested");
            insight.fetchExternalPublicContent(fetchGuid);
        }
        String publishGuid = ParameterManager.getPublishDistributedContentGuid(request);
        if (StringUtils.isNotEmpty(publishGuid)) {
            log.info("Publishing of distributed content requested");
            insight.publishDistributedContent(publishGuid);
        }
        return true;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }
}
