/*
 * Copies per-request display choices into the session before each handler runs: layout, resolution
 * size, page size, selected collections, visible categories and theme. preHandle always returns
 * true, so the request is never stopped here. Order matters: layout is stored before resolution
 * size because the masonry layout forces the resolution. Categories are pruned to those reaching a
 * collection the session entity may see, then turned into maps and counted.
 */
package com.selmevia.insight.web.servlet;

import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.web.ParameterManager;
import com.selmevia.insight.web.SessionManager;
import com.selmevia.insight.web.utils.InsightWebUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class UserSettingsInterceptor implements HandlerInterceptor {

    protected Log log = LogFactory.getLog(this.getClass());

    public static final String PARAMETER_RESOLUTION_SIZE = "res";
    public static final String PARAMETER_PAGE_SIZE = "pgs";

    /**
     * Layout codes read from the session; MASONRY_LAYOUT makes setResolutionSize store 2.
     */
    public static final int MASONRY_LAYOUT = 1;
    public static final int DEFAULT_LAYOUT = 0;

    /**
     * Fallbacks used when neither the session nor the request holds a usable value.
     */
    protected int pageSize = 50;
    protected int resolutionSize = 1;
    protected ReloadableResourceBundleMessageSource messageSource;

    private InsightFacade insight;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws ServletException, IOException {

        setLayout(request);
        setResolutionSize(request);
        setPageSize(request);
        setCollectionsInContext(request);
        setCategories(request);
        setTheme(request);

        return true;
    }

    /**
     * An empty parameter leaves the session's collections in context unchanged. Ids are split on
     * commas without trimming, and only collections of the authenticated entity can be selected.
     */
    private void setCollectionsInContext(HttpServletRequest request) {
        String cic = ParameterManager.getCollectionsInContext(request);
        if (StringUtils.isNotEmpty(cic)) {
            String[] collections = cic.split(",");
            List<MediaCollection> mcs = SessionManager.getAuthenticatedEntity(request).getMediaCollections();
            SessionManager.setCollectionsInContext(request, getSelectedCollections(mcs, collections));
        }
    }

    /**
     * Returns true on the first id that is a key of the map; an empty id list gives false.
     */
    private boolean isIdInCollections(List<String> cids, Map<String, MediaCollection> cidCollMap) {
        for (String cid : cids) {
            if (cidCollMap.containsKey(cid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prunes recursively. A category is kept if a pruned child list survives, and that list
     * replaces its children on the shared Category object, or if any of its own collection ids is
     * authorized. For example, a parent with no ids whose only child has an authorized id keeps
     * just that child. The result is sorted by Category's natural order, and an empty result
     * becomes null.
     */
    private List<Category> getNonEmptyCategories(List<Category> cats, List<MediaCollection> authorizedCollections) {
        if (CollectionUtils.isEmpty(cats)) {
            return null;
        }
        List<Category> toReturn = new ArrayList<Category>();
        Map<String, MediaCollection> cidCollMap = new TreeMap<String, MediaCollection>();
        for (MediaCollection mc : authorizedCollections) {
            cidCollMap.put(mc.getId(), mc);
        }

        for (int i = 0; i < cats.size(); i++) {
            Category c = cats.get(i);
            if (!CollectionUtils.isEmpty(c.getChildren())) {
                List<Category> children = getNonEmptyCategories(c.getChildren(), authorizedCollections);
                if (!CollectionUtils.isEmpty(children)) {
                    c.setChildren(children);
                    toReturn.add(c);
                }
            }
            // contains prevents adding a category twice when it was already kept through its
            // children.
            if (!toReturn.contains(c)) {
                if (!CollectionUtils.isEmpty(c.getCollectionIds())) {
                    if (isIdInCollections(c.getCollectionIds(), cidCollMap)) {
                        toReturn.add(c);
                    }
                }
            }
        }
        if (toReturn.size() > 0) {
            Collections.sort(toReturn);
            return toReturn;
        } else {
            return null;
        }
    }

    /**
     * The two try blocks fail independently. If the first fails before pruning completes, the
     * count below runs over the unpruned top categories.
     */
    private void setCategories(HttpServletRequest request) {
        List<Category> topCats = insight.getTopCategories();
        try {
            List<MediaCollection> mcs = SessionManager.getAuthenticatedEntity(request).getMediaCollections();
            topCats = getNonEmptyCategories(topCats, mcs);
            ArrayList<LinkedHashMap> topCatList = new ArrayList<LinkedHashMap>();
            if (topCats != null) {
                for (int i = 0; i < topCats.size(); i++) {
                    topCatList.add(InsightWebUtils.contructCategoryObj(topCats.get(i), SessionManager.getAuthenticatedEntity(request), insight));
                }
            }
            // Categories are stored only when at least one survives the pruning.
            if (!CollectionUtils.isEmpty(topCatList)) {
                SessionManager.setCategories(request, topCatList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            int categorizedColCount = 0;
            if (topCats != null) {
                for (int i = 0; i < topCats.size(); i++) {
                    // Sums the collections under each top category, so a collection in two
                    // categories is counted twice.
                    List<MediaCollection> categorizedColls = insight.getCollectionsByCategory(SessionManager.getAuthenticatedEntity(request), topCats.get(i).getId());
                    if (categorizedColls != null) {
                        categorizedColCount += categorizedColls.size();
                    }
                }
            }

            SessionManager.setCategorizedCollectionCount(request, categorizedColCount);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches each id case-insensitively against a collection's id or abbreviated name, in the
     * order of mcs. A collection named by both its id and its abbreviated name is added twice.
     */
    protected List<MediaCollection> getSelectedCollections(List<MediaCollection> mcs, String[] ids) {
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        for (MediaCollection mc : mcs) {
            for (int i = 0; i < ids.length; i++) {
                if (StringUtils.equalsIgnoreCase(ids[i], mc.getId()) || StringUtils.equalsIgnoreCase(ids[i], mc.getAbbreviatedName())) {
                    toReturn.add(mc);
                }
            }
        }
        return toReturn;
    }

    private void setResolutionSize(HttpServletRequest request) {
        Integer resolutionSize = SessionManager.getResolutionSize(request);
        Integer layout = SessionManager.getLayout(request);

        // A request parameter overrides the session value. NumberUtils.toInt falls back to the
        // default on null or unparsable text, so "abc" gives 1 with default settings.
        if (resolutionSize == null || ParameterManager.getResolutionSize(request) != null) {
            resolutionSize = NumberUtils.toInt(ParameterManager.getResolutionSize(request), this.resolutionSize);
        }

        if (layout != null) {
            if (layout == MASONRY_LAYOUT) { // force resolution size
                resolutionSize = 2;
            }
        }

        // A negative value such as a parameter of -3 falls back to the default; masonry has
        // already forced 2 above.
        if (resolutionSize < 0) {
            resolutionSize = this.resolutionSize;
        }

        SessionManager.setResolutionSize(request, resolutionSize);
    }

    private void setPageSize(HttpServletRequest request) {
        Integer pageSize = SessionManager.getPageSize(request);
        // The parameter wins only when positive; otherwise the session value is kept, and a
        // missing or non-positive one becomes the default.
        if (ParameterManager.getPageSize(request, -1) > 0) {
            pageSize = ParameterManager.getPageSize(request, -1);
        }

        if (pageSize == null || pageSize <= 0) {
            pageSize = this.pageSize;
        }
        SessionManager.setPageSize(request, pageSize);
    }

    private void setLayout(HttpServletRequest request) {
        Integer layout = SessionManager.getLayout(request);
        // -1 means the parameter is absent; with neither a session value nor a parameter, nothing
        // is stored.
        if (ParameterManager.getLayout(request) != -1) {
            layout = ParameterManager.getLayout(request);
        }

        if (layout != null) {
            SessionManager.setLayout(request, layout);
        }
    }

    private void setTheme(HttpServletRequest request) {
        String theme = SessionManager.getTheme(request);
        // A non-null theme parameter replaces the session theme; the result is stored even when it
        // is null.
        if (ParameterManager.getTheme(request) != null) {
            theme = ParameterManager.getTheme(request);
        }
        SessionManager.setTheme(request, theme);
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
    }

    /**
     * Sets the fallback page size used by setPageSize, 50 unless configured.
     */
    public void setDefaultPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public void setDefaultResolutionSize(int resolutionSize) {
        this.resolutionSize = resolutionSize;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    public void setMessageSource(ReloadableResourceBundleMessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
