/*
 * Splits a result count into fixed-size pages and builds the links for a pager: the page list,
 * next and previous. The page's offset travels as a request parameter. initialize aligns it to a
 * page boundary within the results, works out the current page and page count, then constructPages
 * fills the list. That list holds every page, or a window around the current one with the first
 * and last two pages kept. Each Page builds its URL from the request URL with the offset parameter
 * replaced; call an initialize method, then read the getters.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.orion.editor.domain.InscribeMedia;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class PagedResults {
    
    /**
     * Default name of the request parameter carrying the offset. setParameterName changes the name
     * both read in initialize and written into page links.
     */
    public static final String PARAMETER_OFFSET = ParameterManager.ParamNames.os.toString();
    
    /**
     * Zero or less means every page is listed; see displayAllPages.
     */
    protected int numberOfPagesToDisplay;
    protected int totalNumberOfPages;
    protected int pageSize;

    protected int offset;//overall number of media items offset from the first media item
    protected int totalNumberOfResults;// the overall number of media items found in this query
    
    /**
     * The requested offset plus one page, taken before the offset is aligned: a request for 37
     * with size 10 gives 47.
     */
    protected int currentNumberOfResults;
    /**
     * Zero-based index of the page holding the offset.
     */
    protected int currentPage;
    
    protected boolean displayAllPages;
    
    protected String baseUrl;
    protected List<Page> pages;
    protected Page next;
    protected Page previous;
    
    protected String parameterName = PARAMETER_OFFSET;
    
    public PagedResults(int numberOfPagesToDisplay, int pageSize) {
        this.numberOfPagesToDisplay = numberOfPagesToDisplay;
        this.pageSize = pageSize;
        
        this.pages = new ArrayList<Page>();
        this.displayAllPages = numberOfPagesToDisplay < 1;
        
    }
    
    /**
     * Leaves every field at its default for a null or empty list; otherwise the list size is the
     * total.
     */
    public void initialize(HttpServletRequest request, List<InscribeMedia> mediaList) {
        if(CollectionUtils.isNotEmpty(mediaList)) {
            this.offset = ParameterManager.getPageOffset(request, 0);
            this.totalNumberOfResults = mediaList.size();

            initialize(request, this.totalNumberOfResults);
        }
    }

    public void initialize(HttpServletRequest request, int totalNumberOfResults) {
        // A missing or non-numeric parameter counts as offset 0.
        initialize(request, totalNumberOfResults, NumberUtils.toInt(request.getParameter(getParameterName()), 0));
    }

    public void initialize(HttpServletRequest request, int totalNumberOfResults, int pageOffset) {
        this.offset = pageOffset;
        this.currentNumberOfResults = offset + pageSize;

        // align the offset to the page size and keep it within the results
        if (this.offset % this.pageSize != 0) {
            // Rounds down to a page boundary: offset 37 with page size 10 becomes 30.
            this.offset = (this.offset / this.pageSize) * this.pageSize;
        }
        if (this.offset >= totalNumberOfResults) {
            // Past the end, jumps to the last page's start: 45 results, size 10, offset 60 becomes
            // 40. With no results this gives 0.
            this.offset = ((totalNumberOfResults - 1) / this.pageSize) * this.pageSize;
        }
        // Negative input is first truncated toward zero by the division above, then raised here to
        // 0.
        if (offset < 0) {
            offset = 0;
        }

        // Without a request only the offset is aligned; the totals, current page and page list
        // keep their earlier values.
        if (request != null) {
            // Full request URL plus its query string, which Page.getUrl later rewrites.
            this.baseUrl = request.getRequestURL().append(request.getQueryString() == null ? "" : "?" + request.getQueryString()).toString();

            this.totalNumberOfResults = totalNumberOfResults;
            this.currentPage = this.offset / this.pageSize;// which page (of results) are we on
            // Ceiling division: 45 results with size 10 give 4, raised to 5 by the remainder.
            this.totalNumberOfPages = this.totalNumberOfResults / this.pageSize;
            if (this.totalNumberOfResults % this.pageSize != 0) {
                this.totalNumberOfPages++;
            }

            constructPages(request);
        }
    }
    
    /**
     * Lists every page when that is allowed or when they all fit. Otherwise it keeps the first two
     * and last two pages plus a window around the current one.
     */
    private void constructPages(HttpServletRequest request) {
        Page p;
        int requiredStartEnd = 2;
        int start = 0;
        int end = this.totalNumberOfPages;
        if (displayAllPages || this.totalNumberOfPages <= this.numberOfPagesToDisplay) {
            for (int i = 0; i < totalNumberOfPages; i++) {
                p = constructPage(i, request);
                pages.add(p);
            }
        } else {
            
            // Worked case: 9 to display, 20 pages and current 10 give remaining 4, before 2 and
            // after 2. That yields indexes 8 to 12, plus 0, 1, 18 and 19.
            int remaining = this.numberOfPagesToDisplay - (requiredStartEnd * 2) - 1;//the -1 is for the current page
            int before = remaining / 2;
            int after = remaining - before;
            
            start = this.currentPage - before;
            end = this.currentPage + after;

            // The window is clipped, not shifted, at either end, so fewer pages can show. At
            // current 0 it is index 2 only, and the list reads 0, 1, 2, 18, 19.
            if (this.currentPage < requiredStartEnd || start < requiredStartEnd) {
                start = requiredStartEnd;
            }

            if (this.currentPage > this.totalNumberOfPages - requiredStartEnd - 1 || end > this.totalNumberOfPages - requiredStartEnd - 1) {
                end = this.totalNumberOfPages - requiredStartEnd - 1;
            }

            for (int i = start; i <= end; i++) {
                p = constructPage(i, request);
                pages.add(p);
            }

            // Add the beginnings and ends
            for (int i = requiredStartEnd; i > 0; i--) {
                // Inserting i-1 at the front while counting down keeps the head ordered 0, 1; the
                // tail gets total-2 then total-1.
                pages.add(0, constructPage(i - 1, request));
                pages.add(constructPage(this.totalNumberOfPages - i, request));
            }
        }
        
        // next stays null on the last page and previous on the first, so callers must handle null.
        if (this.currentPage < this.totalNumberOfPages - 1) {
            next = constructPage(this.currentPage + 1, request);
            next.setDisplayName("**next ");
        }
        if (this.currentPage != 0) {
            previous = constructPage(this.currentPage - 1, request);
        }
        
    }
    
    private Page constructPage(int index, HttpServletRequest request) {
        // Page numbers shown are one-based while offsets are zero-based: index 3 with size 10
        // gives page 4 at offset 30.
        int adjustedIndex = index + 1;
        return new Page(adjustedIndex, this.baseUrl, getParameterName(), index*pageSize, index == this.currentPage, request);
    }
    
    public List<Page> getPages() { return this.pages; }
    
    public int getCurrentNumberOfResults() {
        return this.currentNumberOfResults;
    }
    
    public int getNumberOfPagesToDisplay() {
        return this.numberOfPagesToDisplay;
    }
    
    public int getOffset() {
        return this.offset;
    }
    
    public int getPageSize() {
        return this.pageSize;
    }
    
    public int getTotalNumberOfResults() { 
        return this.totalNumberOfResults;
    }
    
    public int getCurrentPage() { 
        return this.currentPage;
    }
    
    public int getTotalNumberOfPages() { 
        return this.totalNumberOfPages;
    }
    
    /**
     * Non-static, so creating one needs an enclosing PagedResults instance.
     */
    public class Page {
        
        private int pageNumber;
        private String displayName;
        private String description;
        private String baseUrl;
        private int pageOffset;
        private boolean isCurrentPage;
        private String parameterName;

        
        public Page(int pageNumber, String displayName, String description, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage) {
            setPageNumber(pageNumber);
            setDisplayName(displayName);
            setDescription(description);
            setBaseUrl(baseUrl);
            setParameterName(parameterName);
            setPageOffset(pageOffset);
            setCurrentPage(isCurrentPage);
        }
        
        public Page(int pageNumber, String description, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage) {
            // The display name is the page number as text.
            this(pageNumber, String.valueOf(pageNumber), description, baseUrl, parameterName, pageOffset, isCurrentPage);
        }
        
        public Page(int pageNumber, String baseUrl, String parameterName, int pageOffset, boolean isCurrentPage, HttpServletRequest request) {
            // The description is the DEFAULT_DESCRIPTION message given the one-based page number.
            this(pageNumber, WebMessageManager.getMessage(MessageManager.MessageKeys.DEFAULT_DESCRIPTION, Integer.valueOf(pageNumber), request), baseUrl, parameterName, pageOffset, isCurrentPage);
        }
        
        /**
         * Rebuilds the link with this page's offset first and the other query parameters kept in
         * order. With base h/p?a=1&os=20&b=2, parameter os and offset 40 it gives
         * h/p?os=40&a=1&b=2. Without a query it gives h/p?os=40, and an empty base gives an empty
         * string.
         */
        public String getUrl() {
            StringBuilder returnUrl = new StringBuilder();
            
            if(StringUtils.isNotEmpty(baseUrl)) {
                String paramName = getParameterName();
                
                int indexOfRequestQueryStart = this.baseUrl.indexOf("?");
                if(indexOfRequestQueryStart != -1) {//this is adding params to the existing params, so we need to start it with a "&"
                    
                    String[] params = this.baseUrl.substring(indexOfRequestQueryStart + 1).split("&");
                    if(params != null && params.length > 0) {
                        for(int i = 0; i < params.length; i++) {
                            // Only a parameter whose name matches exactly is dropped; xos=5, or a
                            // bare os without =, is kept.
                            if(!params[i].startsWith(paramName + "=")) {
                                returnUrl.append("&").append(params[i]);
                            }
                        }
                    }
                    
                }
                
                returnUrl.insert(0, paramName + "=" + pageOffset);

                if(indexOfRequestQueryStart > -1) {
                    returnUrl.insert(0, this.baseUrl.substring(0, indexOfRequestQueryStart + 1));
                } else {
                    returnUrl.insert(0,  this.baseUrl + "?");
                }
                
            }
            
            return returnUrl.toString();
        }
        

        public String getBaseUrl() {
            return baseUrl;
        }

        public void setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isCurrentPage() {
            return isCurrentPage;
        }

        public void setCurrentPage(boolean isCurrentPage) {
            this.isCurrentPage = isCurrentPage;
        }

        public int getPageOffset() {
            return pageOffset;
        }

        public void setPageOffset(int pageOffset) {
            this.pageOffset = pageOffset;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public String getParameterName() {
            return parameterName;
        }

        public void setParameterName(String parameterName) {
            this.parameterName = parameterName;
        }
        
    }


    public Page getNext() {
        return next;
    }


    public void setNext(Page next) {
        this.next = next;
    }


    public Page getPrevious() {
        return previous;
    }


    public void setPrevious(Page previous) {
        this.previous = previous;
    }


    public String getParameterName() {
        return parameterName;
    }


    public void setParameterName(String parameterName) {
        this.parameterName = parameterName;
    }
    
    
    
}
