/*
 * Renders the viewer's JSP tags outside a container by giving each a MockPageContext over one
 * shared MockHttpServletRequest. The @BeforeEach method shapes that request like
 * /luna/servlet/view/all?q=river after the dispatcher and interceptors: Spring context attributes,
 * thread-bound request attributes, session values for an anonymous visitor, and a Shiro
 * SecurityManager on the thread; @AfterEach unbinds the thread state again. write runs a tag's
 * start and end and returns what it wrote, and the tests compare that with the exact links and
 * text a page would show.
 */
package com.selmevia.insight.web.tags;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.ViewerContext;
import com.selmevia.security.web.tags.HasPermissionTag;

import javax.servlet.jsp.tagext.Tag;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockBodyContent;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPageContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.support.RequestContext;

/**
 * The tags of the viewer's pages write the links and text the pages show, here on the
 * search result page /view/all?q=river of an anonymous visitor.
 */
class TagsTest extends ViewerContext {

    /**
     * Rebuilt before each test, so a test may change it (as the RSS test does) without affecting
     * the others.
     */
    MockHttpServletRequest request;

    /** The request as the dispatcher and the interceptors leave it when a page is rendered. */
    @BeforeEach
    void page() {
        // Context path, servlet path and path info are set separately because the URL tags rebuild
        // links from these parts plus the query string.
        request = new MockHttpServletRequest(context.getServletContext(), "GET", "/luna/servlet/view/all");
        request.setContextPath("/luna");
        request.setServletPath("/servlet");
        request.setPathInfo("/view/all");
        request.setQueryString("q=river");
        request.setParameter("q", "river");
        // The dispatcher's context attribute and the "rc" RequestContext are what the tags use to
        // find Spring beans and the request context.
        request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
        request.setAttribute("rc", new RequestContext(request, context.getServletContext()));
        // Binds the request to the thread for code that reads it through RequestContextHolder
        // instead of the page context.
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        SessionManager.setApplicationContext(request);
        SessionManager.setAuthenticatedEntity(request, context.getBean("insight", InsightFacade.class).authenticate("127.0.0.1"));
        SessionManager.setPageSize(request, 50);
        SessionManager.setResolutionSize(request, 1);
        // Shiro looks up the SecurityManager on the thread, which the permission tag needs.
        ThreadContext.bind(context.getBean(SecurityManager.class));
    }

    @AfterEach
    void done() {
        // Unbinding keeps the thread-bound SecurityManager and request from leaking into other
        // tests run on the same thread.
        ThreadContext.unbindSecurityManager();
        RequestContextHolder.resetRequestAttributes();
    }

    /** What the tag writes into the page. */
    String write(Tag tag) throws Exception {
        // Each call gets its own response, so output of earlier tags does not mix in.
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(context.getServletContext(), request, response);
        tag.setPageContext(page);
        tag.doStartTag();
        tag.doEndTag();
        // The page writer buffers, so it is flushed before the response text is read.
        page.getOut().flush();
        return response.getContentAsString();
    }

    @Test
    void pageTagsWriteLinksAndText() throws Exception {
        DetailURL detail = new DetailURL();
        detail.setId("DEFAULT~0~0~1~1");
        detail.setTitle("A River");
        // The title is appended after a colon with its space turned into a hyphen.
        assertEquals("http://localhost/luna/servlet/detail/DEFAULT~0~0~1~1:A-River", write(detail));
        // Thumbnail and print links rebuild the current request's address, the print link adding
        // printerFriendly=1.
        assertEquals("http://localhost/luna/servlet/view/all?q=river", write(new ThumbnailURL()));
        assertEquals("http://localhost/luna/servlet/view/all?q=river&printerFriendly=1", write(new PrintFriendlyURL()));
        String widget = write(new WidgetURL());
        // The widget link escapes & as &amp; and carries more parameters after q, hence the prefix
        // check.
        assertTrue(widget.startsWith("http://localhost/luna/servlet/view/all?widgetType=thumbnail&amp;q=river"), widget);

        Markdown markdown = new Markdown();
        markdown.setValue("**bold** and [a link](http://example.org)");
        assertEquals("<p><strong>bold</strong> and <a href=\"http://example.org\">a link</a></p>", write(markdown).trim());

        // an anonymous visitor holds no permission, so the body stays out of the page
        HasPermissionTag secure = new HasPermissionTag();
        secure.setName("secure");
        secure.setLunaCollectionId("DEFAULT~0~0");
        secure.setPageContext(new MockPageContext(context.getServletContext(), request, new MockHttpServletResponse()));
        // SKIP_BODY is checked straight from doStartTag because the tag's body is never rendered
        // when the visitor lacks the permission.
        assertEquals(Tag.SKIP_BODY, secure.doStartTag());
    }

    /** Markdown written in the tag's body, with no value, is rendered as the container hands the body over. */
    @Test
    void markdownBody() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockPageContext page = new MockPageContext(context.getServletContext(), request, response);
        Markdown markdown = new Markdown();
        markdown.setPageContext(page);
        // Only when doStartTag asks for the body does the test hand it over, as a container would,
        // and doEndTag then renders it.
        if (markdown.doStartTag() != Tag.SKIP_BODY) {
            markdown.setBodyContent(new MockBodyContent("**bold**", response));
        }
        markdown.doEndTag();
        page.getOut().flush();
        assertEquals("<p><strong>bold</strong></p>", response.getContentAsString().trim());
    }

    /** On a group's page (/view/group/7, rendered by a JSP the dispatcher forwards to) the RSS link is the group's feed. */
    @Test
    void groupPageRssLink() throws Exception {
        // Inside a forwarded JSP the request URI names the JSP, so the tag must read the original
        // address from the forward attribute; from /view/group/7 it takes 7 as mgid.
        request.setRequestURI("/luna/WEB-INF/jsp/layout/page.jsp");
        request.setAttribute("javax.servlet.forward.request_uri", "/luna/servlet/view/group/7");
        String rss = write(new RssURL());
        assertTrue(rss.startsWith("/luna/servlet/rss?q=river&mgid=7&"), rss);
    }

    @Test
    void searchLinksKeepOnlyKnownSortFieldsAndQueriesKeepTheirLimit() throws Exception {
        SanitizedURL sanitized = new SanitizedURL();
        // The sort parameter is dropped whole because its fields are not known sort fields,
        // leaving only q.
        sanitized.setValue("/luna/servlet/view/search?q=x&sort=<script>alert(1)</script>,noSuchField");
        assertEquals("/luna/servlet/view/search?q=x", write(sanitized));

        ModifySearchQuery narrower = new ModifySearchQuery();
        // The added condition is joined with AND before the LIMIT clause; the double space is part
        // of the exact output.
        narrower.setQuery("a=1 LIMIT 10");
        narrower.setConditionToAdd("b=2");
        assertEquals("a=1  AND b=2 LIMIT 10", write(narrower));
        ModifySearchQuery wider = new ModifySearchQuery();
        // Removing a condition takes its AND with it and keeps the LIMIT clause.
        wider.setQuery("a=1 AND b=2 LIMIT 10");
        wider.setConditionToRemove("b=2");
        assertEquals("a=1  LIMIT 10", write(wider));

        RenderComplexText text = new RenderComplexText();
        // A word longer than 20 characters is split after its 20th character
        // ("averyveryveryverylon" then "gword"), and a bare URL becomes a link opening in a new
        // window.
        text.setValue("averyveryveryverylongword http://example.org/x");
        assertEquals("averyveryveryverylon gword <a target=\"_blank\" href=\"http://example.org/x\">http://example.org/x</a>",
                write(text).trim());
    }

    /** A field value's text is shown as text, and an anchor in it as a link of its own. */
    @Test
    void complexTextEscapesMarkupAndRewritesAnchors() throws Exception {
        RenderComplexText text = new RenderComplexText();
        text.setValue("1 < 2 & 3 > 2");
        // Markup characters in plain text are written as entities, so the text shows as typed.
        assertEquals("1 &lt; 2 &amp; 3 &gt; 2", write(text).trim());

        // An anchor already in the value is rewritten with target="_blank" instead of being
        // escaped.
        text.setValue("<a href=\"http://example.org/aid\">Finding aid</a>");
        assertEquals("<a target=\"_blank\" href=\"http://example.org/aid\">Finding aid</a>", write(text).trim());
    }
}
