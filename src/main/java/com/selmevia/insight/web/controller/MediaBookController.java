package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Makes single pages of a book into media of their own (My Media), so that a page can be put in a
 * group. The page's images are served by the viewer's IIIF image service.
 */
public class MediaBookController {

    /** Longest side of the page images, from thumbnail to largest size. */
    private static final int[] SIZES = { 96, 256, 512, 1024, 2048 };

    /**
     * A new media for the page named by the "pageId" parameter (0 for the first page) of the book
     * media; it belongs to the signed-in user and still has to be saved.
     */
    public ExternalMedia constructNewMediaForBookPage(HttpServletRequest request, Media book) {
        int page = Math.max(0, NumberUtils.toInt(request.getParameter("pageId"), 0));
        String bookId = book.getIdentity().toString();
        String imageBase = ParameterManager.getWebAppServletContext(request) + "/iiif/" + bookId + "page" + page;

        String[] urls = new String[SIZES.length];
        for (int i = 0; i < SIZES.length; i++) {
            urls[i] = imageBase + "/full/!" + SIZES[i] + "," + SIZES[i] + "/0/default.jpg";
        }
        String title = StringUtils.defaultString(book.getDisplayTitle()) + " - page " + (page + 1);
        String originatingUrl = ParameterManager.getWebAppServletContext(request) + "/detail/" + bookId + "?page=" + page;

        User user = SessionManager.getUser(request);
        ExternalMedia pageMedia = new ExternalMedia();
        pageMedia.truncateAndSetValues(title, bookId + "page" + page, user == null ? "" : String.valueOf(user.getId()),
                urls[0], urls[1], urls[2], urls[3], urls[4], null, null, null, null, originatingUrl, "",
                user == null ? -1 : user.getDefaultGroupId(), "IMAGE", StringUtils.defaultString(book.getDescription()),
                ExternalMedia.MEDIA_SOURCE_LUNA, null);
        return pageMedia;
    }
}
