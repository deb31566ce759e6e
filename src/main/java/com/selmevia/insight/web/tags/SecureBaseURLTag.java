package com.selmevia.insight.web.tags;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;

/**
 * URL tag that can append the current session id as a JSESSIONID query parameter.
 */
public abstract class SecureBaseURLTag extends BaseURLTag {
    /**
     * Generate JSESSIONID parameter for URL
     *
     * @param baseUrl
     *            url to make secure with appended JSESSIONID parameter
     * @return baseUrl with JSESSIONID parameter appended based on current session
     */
    public String generateSecureUrl(String baseUrl) {
        // A null or empty baseUrl is returned unchanged. If the URL cannot be parsed, the original
        // is returned without the session id.
        String secureUrl = baseUrl;

        if (StringUtils.isNotEmpty(baseUrl)) {
            try {
                // getSession() creates a session when the request has none.
                URI uri = new URIBuilder(baseUrl).addParameter("JSESSIONID", getRequest().getSession().getId()).build();
                secureUrl = uri.toString();
            }
            catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        return secureUrl;
    }
}
