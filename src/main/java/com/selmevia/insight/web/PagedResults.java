/*
 * Works out which page a request is on and which page links to show. initialize reads the offset
 * parameter, snaps it to a page boundary inside the results, counts the pages and calls
 * constructPages. constructPages fills pages with every page, or with a window around the current
 * page plus two pages at each end, and sets next and previous. Each Page carries a one-based
 * number, its offset, and the request url with the offset parameter swapped for that page's
 * offset.
 */
package com.selmevia.insight.web;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.domain.search.SearchResult;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Paging of a result list: works out the current page from the offset parameter of the request
 * and builds the links of the pages around it, plus next and previous.
 */
public class PagedResults {

    public static final String PARAMETER_OFFSET = ParameterManager.ParamNames.os.toString();

    protected int numberOfPagesToDisplay;
    protected int totalNumberOfPages;
    protected int pageSize;

    protected int offset;//overall number of media items offset from the first media item
    protected int totalNumberOfResults;// the overall number of media items found in this query

    protected int currentNumberOfResults;
    protected int currentPage;

    protected boolean displayAllPages;

    protected String baseUrl;
    protected List<Page> pages;
    protected Page next;
    protected Page previous;

    /**
     * This name is read from the request and written into every page url. Set it before
     * initialize, since each Page copies the name when it is built.
     */
    protected String parameterName = PARAMETER_OFFSET;

    public PagedResults(int numberOfPagesToDisplay, int pageSize) {
        this.numberOfPagesToDisplay = numberOfPagesToDisplay;
        this.pageSize = pageSize;
        this.pages = new ArrayList<Page>();
        // A display count of zero or below means every page gets a link.
        this.displayAllPages = numberOfPagesToDisplay < 1;
    }

    /**
     * Pages over a media or annotation search result, by its total number of results.
     */
    public void initialize(HttpServletRequest request, SearchResult searchResult) {
        if (searchResult != null) {
            initialize(request, (int) searchResult.getTotalNumberOfResults());
        }
    }

    public void initialize(HttpServletRequest request, int totalNumberOfResults) {
        // A missing or non-numeric offset parameter counts as 0.
        initialize(request, totalNumberOfResults, NumberUtils.toInt(request.getParameter(getParameterName()), 0));
    }

    public void initialize(HttpServletRequest request, int totalNumberOfResults, int pageOffset) {
        this.offset = pageOffset;
        // This is taken from the requested offset before it is aligned or clamped, so it can
        // exceed the total.
        this.currentNumberOfResults = offset + pageSize;

        // align the offset to the page size and keep it within the results
        if (this.offset % this.pageSize != 0) {
            // pageSize must be positive, since it divides here; offset 37 with page size 10
            // becomes 30.
            this.offset = (this.offset / this.pageSize) * this.pageSize;
        }
        if (this.offset >= totalNumberOfResults) {
            // An offset past the end moves to the last page: 25 results, size 10 and offset 40
            // give (24 / 10) * 10 = 20.
            this.offset = ((totalNumberOfResults - 1) / this.pageSize) * this.pageSize;
        }
        // With no results and page size 1, the line above yields -1, so this brings it back to 0.
        if (offset < 0) {
            offset = 0;
        }

        this.totalNumberOfResults = totalNumberOfResults;
        // Without a request only the offset and total are set; currentPage, the page count and the
        // links stay as they were.
        if (request != null) {
            this.baseUrl = request.getRequestURL().append(request.getQueryString() == null ? "" : "?" + request.getQueryString()).toString();

            this.currentPage = this.offset / this.pageSize;// which page (of results) are we on
            this.totalNumberOfPages = this.totalNumberOfResults / this.pageSize;
            // Rounds up, so 25 results of size 10 make 3 pages.
            if (this.totalNumberOfResults % this.pageSize != 0) {
                this.totalNumberOfPages++;
            }

            constructPages(request);
        }
    }

    private void constructPages(HttpServletRequest request) {
        int requiredStartEnd = 2;
        if (displayAllPages || this.totalNumberOfPages <= this.numberOfPagesToDisplay) {
            for (int i = 0; i < totalNumberOfPages; i++) {
                pages.add(constructPage(i, request));
            }
        } else {
            // Window example with 9 pages to show, 20 pages and current page 10: remaining is 4,
            // before 2 and after 2, giving pages 8 to 12. The loop below then adds 0, 1, 18 and
            // 19, for nine links in order.
            int remaining = this.numberOfPagesToDisplay - (requiredStartEnd * 2) - 1;//the -1 is for the current page
            int before = remaining / 2;
            int after = remaining - before;

            int start = this.currentPage - before;
            int end = this.currentPage + after;

            // Near an end the window is only cut, not moved: current 0 of 20 keeps start 2 and end
            // 2, giving 0, 1, 2, 18, 19.
            if (this.currentPage < requiredStartEnd || start < requiredStartEnd) {
                start = requiredStartEnd;
            }
            if (this.currentPage > this.totalNumberOfPages - requiredStartEnd - 1 || end > this.totalNumberOfPages - requiredStartEnd - 1) {
                end = this.totalNumberOfPages - requiredStartEnd - 1;
            }
            for (int i = start; i <= end; i++) {
                pages.add(constructPage(i, request));
            }
            // Add the beginnings and ends
            for (int i = requiredStartEnd; i > 0; i--) {
                // Inserting at the front while i counts down keeps the first pages in order, 0
                // then 1, while the last pages append as 18 then 19.
                pages.add(0, constructPage(i - 1, request));
                pages.add(constructPage(this.totalNumberOfPages - i, request));
            }
        }

        // There is no next link on the last page and no previous link on the first.
        if (this.totalNumberOfPages > 0 && this.currentPage < this.totalNumberOfPages - 1) {
            next = constructPage(this.currentPage + 1, request);
        }
        if (this.currentPage > 0) {
            previous = constructPage(this.currentPage - 1, request);
        }
    }

    protected Page constructPage(int index, HttpServletRequest request) {
        // The index is zero-based: index 2 with page size 10 gives page number 3 at offset 20.
        int adjustedIndex = index + 1;
        return new Page(adjustedIndex, this.baseUrl, getParameterName(), index * pageSize, index == this.currentPage, request);
    }

    public List<? extends Page> getPages() { return this.pages; }

    public int getCurrentNumberOfResults() { return this.currentNumberOfResults; }

    public int getNumberOfPagesToDisplay() { return this.numberOfPagesToDisplay; }

    public int getOffset() { return this.offset; }

    public int getPageSize() { return this.pageSize; }

    public int getTotalNumberOfResults() { return this.totalNumberOfResults; }

    public int getCurrentPage() { return this.currentPage; }

    public int getTotalNumberOfPages() { return this.totalNumberOfPages; }

    public boolean isDisplayAllPages() { return displayAllPages; }

    public void setDisplayAllPages(boolean displayAllPages) { this.displayAllPages = displayAllPages; }

    public Page getNext() { return next; }

    public Page getPrevious() { return previous; }

    public String getParameterName() { return parameterName; }

    public void setParameterName(String parameterName) { this.parameterName = parameterName; }

    public static class Page {

        private int pageNumber;
        private String displayName;
        private String description;
        private String baseUrl;
        private int pageOffset;
        private boolean isCurrentPage;
        private String parameterName;

        public Page(int pageNumber, String displayName, String description, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage) {
            this.pageNumber = pageNumber;
            this.displayName = displayName;
            this.description = description;
            this.baseUrl = baseUrl;
            this.parameterName = parameterName;
            this.pageOffset = pageOffset;
            this.isCurrentPage = isCurrentPage;
        }

        public Page(int pageNumber, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage, HttpServletRequest request) {
            // The display name is the page number, and the description is the DEFAULT_DESCRIPTION
            // message with that number as argument.
            this(pageNumber, String.valueOf(pageNumber),
                    WebMessageManager.getMessage(MessageManager.MessageKeys.DEFAULT_DESCRIPTION, Integer.valueOf(pageNumber), request),
                    baseUrl, parameterName, pageOffset, isCurrentPage);
        }

        /**
         * The base url with the offset parameter replaced by this page's offset.
         */
        public String getUrl() {
            StringBuilder returnUrl = new StringBuilder();
            if (StringUtils.isNotEmpty(baseUrl)) {
                int indexOfRequestQueryStart = this.baseUrl.indexOf("?");
                if (indexOfRequestQueryStart != -1) {
                    String[] params = this.baseUrl.substring(indexOfRequestQueryStart + 1).split("&");
                    for (int i = 0; i < params.length; i++) {
                        // This drops empty pieces left by doubled ampersands, and the old offset
                        // value. Only an exact name before = matches, so pp=1 stays.
                        if (params[i].length() > 0 && !params[i].startsWith(parameterName + "=")) {
                            returnUrl.append("&").append(params[i]);
                        }
                    }
                }
                returnUrl.insert(0, parameterName + "=" + pageOffset);
                if (indexOfRequestQueryStart > -1) {
                    returnUrl.insert(0, this.baseUrl.substring(0, indexOfRequestQueryStart + 1));
                } else {
                    returnUrl.insert(0, this.baseUrl + "?");
                }
            }
            return returnUrl.toString();
        }

        public String getBaseUrl() { return baseUrl; }

        public String getDescription() { return description; }

        public String getDisplayName() { return displayName; }

        public void setDisplayName(String displayName) { this.displayName = displayName; }

        public boolean isCurrentPage() { return isCurrentPage; }

        public int getPageOffset() { return pageOffset; }

        public int getPageNumber() { return pageNumber; }

        public String getParameterName() { return parameterName; }
    }
}
