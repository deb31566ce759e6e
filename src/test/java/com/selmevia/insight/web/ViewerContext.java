package com.selmevia.insight.web;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import com.selmevia.insight.web.config.AppConfig;
import com.selmevia.insight.web.config.LunaPropertySourceInitializer;

import javax.servlet.Filter;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * The viewer as web.xml starts it: AppConfig after LunaPropertySourceInitializer, the DispatcherServlet
 * `luna` at /luna/servlet, Shiro's shiroFilter in front. One context serves every test class.
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration("src/main/webapp")
@ContextConfiguration(classes = AppConfig.class, initializers = LunaPropertySourceInitializer.class)
public abstract class ViewerContext {

    @Autowired
    protected WebApplicationContext context;

    protected MockMvc mvc;

    @BeforeEach
    void viewer() throws Exception {
        context.getServletContext().setAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.luna", context);
        Filter shiroFilter = context.getBean("shiroFilter", Filter.class);
        shiroFilter.init(new MockFilterConfig(context.getServletContext(), "shiroFilter"));
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(cookieComments, shiroFilter).build();
    }

    /**
     * SecurityConfig puts ";SameSite=NONE" into the session cookie's comment, which a browser takes as an
     * attribute; the mock response cannot parse the empty comment that results, so it is left out here.
     */
    protected static final Filter cookieComments = (request, response, chain) -> chain.doFilter(request,
            new HttpServletResponseWrapper((HttpServletResponse) response) {
                @Override
                public void addHeader(String name, String value) {
                    super.addHeader(name, value.replace("Comment=;", ""));
                }
            });

    /** A GET of a viewer path below /luna/servlet. */
    protected static MockHttpServletRequestBuilder page(String path) {
        return get("/luna/servlet" + path).contextPath("/luna").servletPath("/servlet");
    }
}
