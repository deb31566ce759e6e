/*
 * Renders a model as a syndication feed with ROME. Each render builds a new SyndFeed, sets its
 * type and UTF-8 encoding, lets the subclass fill the metadata and then the entries, and writes
 * the feed to the response. Subclasses supply the two build steps. The feed type defaults to Atom
 * 1.0 and can be changed through setFeedType, while the content type stays application/atom+xml.
 */
package com.selmevia.insight.web.servlet.view;

import com.rometools.rome.feed.synd.SyndFeed;
import com.rometools.rome.feed.synd.SyndFeedImpl;
import com.rometools.rome.io.SyndFeedOutput;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * Renders an Atom 1.0 feed: subclasses fill the feed's metadata and build its entries from the
 * model.
 */
public abstract class AbstractAtomFeedView extends AbstractView {

    public static final String DEFAULT_FEED_TYPE = "atom_1.0";

    private String feedType = DEFAULT_FEED_TYPE;

    public AbstractAtomFeedView() {
        setContentType("application/atom+xml");
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    protected abstract void buildFeedMetadata(Map model, SyndFeed feed, HttpServletRequest request);

    protected abstract List buildFeedEntries(Map model, HttpServletRequest request, HttpServletResponse response)
            throws Exception;

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        SyndFeed feed = new SyndFeedImpl();
        feed.setFeedType(feedType);
        feed.setEncoding("UTF-8");
        buildFeedMetadata(model, feed, request);
        feed.setEntries(buildFeedEntries(model, request, response));

        response.setContentType(getContentType());
        // Encoding and content type are set before getWriter, because a servlet writer's charset
        // is fixed once it is obtained.
        response.setCharacterEncoding("UTF-8");
        Writer out = response.getWriter();
        new SyndFeedOutput().output(feed, out);
        out.flush();
    }
}
