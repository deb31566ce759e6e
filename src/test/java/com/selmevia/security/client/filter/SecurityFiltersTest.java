/*
 * Checks the client security filters of the editor. Requests from the server itself reach an
 * editor page without the sign-in redirect while a remote address is sent to login. HttpsFilter,
 * built from filter init parameters, redirects between http and https and stops the chain when it
 * redirects. The Shiro "ssl" filter is enabled only while the viewer's configuration enables SSL
 * and not for an autoLogin request.
 */
package com.selmevia.security.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.orion.editor.EditorContext;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The client's security filters: requests made on the server itself pass the editor's sign-in
 * filter; the HTTPS filter moves pages between http and https as configured; SSL is required only
 * when the viewer's security service says so, and never for an automatic login.
 */
class SecurityFiltersTest extends EditorContext {

    @Test
    void localRequestsNeedNoSignIn() throws Exception {
        String page = "/editor/e/collection/collections";
        // MockMvc requests come from the local address by default, so no redirect to the login
        // page is expected.
        assertNotEquals("/editor/e/login", editorMvc.perform(get("http://localhost" + page).contextPath("/editor").servletPath("/e"))
                .andReturn().getResponse().getRedirectedUrl());
        assertEquals("/editor/e/login", editorMvc.perform(get("http://localhost" + page).contextPath("/editor").servletPath("/e")
                .with(r -> {
                    // The same page from a remote address must be redirected to login.
                    r.setRemoteAddr("192.0.2.7");
                    return r;
                })).andReturn().getResponse().getRedirectedUrl());
    }

    /**
     * The URL's scheme and host are stripped to form the request URI, the scheme sets the secure
     * flag and ajax adds the X-Requested-With header; the Location header is returned, or null
     * when the filter did not redirect.
     */
    static String location(HttpsFilter filter, String url, boolean ajax) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", url.replaceFirst("https?://[^/]+", ""));
        request.setServerName("editor.example");
        request.setSecure(url.startsWith("https"));
        if (ajax) {
            request.addHeader("X-Requested-With", "XMLHttpRequest");
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        filter.doFilter(request, response, new MockFilterChain());
        return response.getHeader("Location");
    }

    @Test
    void httpsFilterMovesPagesAsConfigured() throws Exception {
        HttpsFilter asDeployed = new HttpsFilter();
        MockFilterConfig webXml = new MockFilterConfig("httpsFilter");
        // With forceHttps false no page is redirected.
        webXml.addInitParameter("forceHttps", "false");
        asDeployed.init(webXml);
        assertNull(location(asDeployed, "http://editor.example/editor/e/login", false));

        HttpsFilter forced = new HttpsFilter();
        MockFilterConfig config = new MockFilterConfig("httpsFilter");
        config.addInitParameter("forceHttps", "true");
        config.addInitParameter("urlsToExclude", "/editor/e/ping");
        config.addInitParameter("httpUrls", "/editor/e/media");
        forced.init(config);
        // Plain http pages go to https, paths under httpUrls go back to http, excluded paths and
        // ajax requests are left alone.
        assertEquals("https://editor.example/editor/e/login", location(forced, "http://editor.example/editor/e/login", false));
        assertEquals("http://editor.example/editor/e/media/get", location(forced, "https://editor.example/editor/e/media/get", false));
        assertNull(location(forced, "http://editor.example/editor/e/ping", false));
        assertNull(location(forced, "http://editor.example/editor/e/login", true));
    }

    @Test
    void redirectedPageIsNotServedToo() throws Exception {
        HttpsFilter forced = new HttpsFilter();
        MockFilterConfig config = new MockFilterConfig("httpsFilter");
        config.addInitParameter("forceHttps", "true");
        forced.init(config);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/editor/e/login");
        MockFilterChain chain = new MockFilterChain();
        forced.doFilter(request, new MockHttpServletResponse(), chain);
        // The chain never received the request, so a redirected page is not also served.
        assertNull(chain.getRequest());
    }

    @Test
    void sslOnlyWhenTheServiceSaysSo() throws Exception {
        ApplicationConfiguration viewerConfig = context.getBean("insight", InsightFacade.class).getApplicationConfiguration();
        // The viewer's SSL flag is saved and restored in finally so other tests see the original
        // setting.
        boolean ssl = viewerConfig.isSslEnabled();
        // The editor's SecurityManager is bound to this thread for the duration and unbound in
        // finally.
        ThreadContext.bind(editor.getBean(SecurityManager.class));
        try {
            viewerConfig.setSslEnabled(true);
            // The "&" prefix fetches the ShiroFilterFactoryBean itself, whose filter map holds the
            // "ssl" filter.
            ConditionalSslFilter filter = (ConditionalSslFilter) editor.getBean("&shiroFilter", ShiroFilterFactoryBean.class).getFilters().get("ssl");
            MockHttpServletRequest request = new MockHttpServletRequest("GET", "/editor/e/login");
            // autoLogin=true must switch SSL off for this request even though the viewer enables
            // it.
            request.setParameter("autoLogin", "true");
            assertFalse(filter.isEnabled(request, new MockHttpServletResponse()));
            assertTrue(filter.isEnabled(new MockHttpServletRequest("GET", "/editor/e/login"), new MockHttpServletResponse()));
            // With SSL on, an http request to login is redirected to the https port 8443.
            assertEquals("https://localhost:8443/editor/e/login", editorMvc.perform(get("http://localhost/editor/e/login")
                    .contextPath("/editor").servletPath("/e")).andReturn().getResponse().getRedirectedUrl());
        } finally {
            viewerConfig.setSslEnabled(ssl);
            ThreadContext.unbindSecurityManager();
        }
    }
}
