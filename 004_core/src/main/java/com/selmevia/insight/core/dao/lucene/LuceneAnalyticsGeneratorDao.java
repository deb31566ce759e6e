/*
 * Builds gzip-compressed web and image sitemaps, plus a sitemap index, from a search result, its
 * facets, the collections, presentations and media groups. generateSiteMap stores its arguments in
 * fields, builds both generators, then runs a fixed sequence of insert steps. initialSearch runs
 * first because the detail, top, combination and below-top steps read the media list and the
 * count-sorted facetBucket it fills. Each insert step hands its URLs to populateSMF, which adds a
 * web entry and, for media results, an image entry. Both generators are written only after every
 * step, and the written files are then listed in sitemap_index.xml.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.logic.InsightFacade;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.redfin.sitemapgenerator.ChangeFreq;
import com.redfin.sitemapgenerator.GoogleImageSitemapGenerator;
import com.redfin.sitemapgenerator.GoogleImageSitemapUrl;
import com.redfin.sitemapgenerator.SitemapIndexGenerator;
import com.redfin.sitemapgenerator.WebSitemapGenerator;
import com.redfin.sitemapgenerator.WebSitemapUrl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;

/**
 * Creates a sitemap file (the dynamic version) for use with google search engine
 * 
 */
public class LuceneAnalyticsGeneratorDao implements AnalyticsDao {

    private static Log log = LogFactory.getLog(LuceneAnalyticsGeneratorDao.class);
    
    //minimum facet count for a facet to get its own filter page in insertW4FilterPages
    private int individualResultsThreshold;
    //how often do you expect the base pages (e.g. '/browse', '/search/basic') to be updated
    private String basePagePriority;
    /**
     * Frequency strings are upper-cased and matched against ChangeFreq constant names in
     * populateSMF, so "daily" becomes DAILY. A null falls back to weekly; any other unmatched
     * value makes populateSMF skip that web entry. The priority strings are parsed as doubles, and
     * null falls back to "1".
     */
    private String basePageFrequency;
    //how often do you expect the detail pages to be updated
    private String detailPagePriority;
    private String detailPageFrequency;
    //how often do you expect the top filters to be updated (final values for W1-W5)
    private String filterTopValuesPagePriority;
    private String filterTopValuesPageFrequency;
    //how often do you expect the filter combination pages to be updated (if the top 4 category filter values are firstname, lastname, title, subject then it is 'firstname and lastname'
    private String filterComboValuesPagePriority;
    private String filterComboValuesPageFrequency;
    //how often do you expect the bottom filters to be updated (final values for W1-W5 that did not make the top values in the site map)
    private String filterBelowValuesPagePriority;
    private String filterBelowValuesPageFrequency;

    /**
     * Parsed with Integer.valueOf in insertTopAmount and insertBelowTopAmount, so it must hold a
     * decimal integer or a NumberFormatException leaves generateSiteMap. It splits facetBucket:
     * with 10 facets and "3", indices 0-2 become top pages and indices 3-9 become below-top pages.
     */
    private String filterTopValueAmount; //amount of top singular filters to be included in sitemap in order
    /**
     * Parsed with Integer.valueOf in insertTopCombinations as the cap on how many combination URLs
     * are added; "0" adds none.
     */
    private String filterComboValueAmount; //amount of top filter combinations to be included in sitemap, in order

    /**
     * Presentation and group priority and frequency go through the same populateSMF parsing and
     * null fallbacks as the other page kinds.
     */
    private String presentationPriority;
    private String presentationFrquency;
    private String groupPriority;
    private String groupFrquency;

    /**
     * Both generators write into this directory, and the index file is created in it too; it is
     * also copied into dir.
     */
    private String siteMapDirectory;
    private String domainName;
    /**
     * Joined with contextName as contextName + "/" + appName to form appContext, the path prefix
     * of every constructed page URL.
     */
    private String appName;
    /**
     * Used only in populateSMF, which asks it for the Media behind each detail-page result to find
     * an image. If it is null, the resulting exception is caught there and only the image entry is
     * lost.
     */
    private InsightFacade insight;

    private String contextName;
    private String[] sitemapProviders;


    /**
     * Read by insertW4FilterPages, which stops adding filter pages at the first facet whose count
     * falls below this value.
     */
    public void setIndividualResultsThreshold(int individualResultsThreshold) {
        this.individualResultsThreshold = individualResultsThreshold;
    }

    public void setBasePageFrequency(String basePageFrequency) {
        this.basePageFrequency = basePageFrequency;
    }

    public void setBasePagePriority(String basePagePriority) {
        this.basePagePriority = basePagePriority;
    }

    public void setDetailPageFrequency(String detailPageFrequency) {
        this.detailPageFrequency = detailPageFrequency;
    }

    public void setDetailPagePriority(String detailPagePriority) {
        this.detailPagePriority = detailPagePriority;
    }

    public void setFilterBelowValuesPageFrequency(String filterBelowValuesPageFrequency) {
        this.filterBelowValuesPageFrequency = filterBelowValuesPageFrequency;
    }

    public void setFilterBelowValuesPagePriority(String filterBelowValuesPagePriority) {
        this.filterBelowValuesPagePriority = filterBelowValuesPagePriority;
    }

    public void setFilterComboValueAmount(String filterComboValueAmount) {
        this.filterComboValueAmount = filterComboValueAmount;
    }

    public void setFilterComboValuesPageFrequency(String filterComboValuesPageFrequency) {
        this.filterComboValuesPageFrequency = filterComboValuesPageFrequency;
    }

    public void setFilterComboValuesPagePriority(String filterComboValuesPagePriority) {
        this.filterComboValuesPagePriority = filterComboValuesPagePriority;
    }

    public void setFilterTopValueAmount(String filterTopValueAmount) {
        this.filterTopValueAmount = filterTopValueAmount;
    }

    public void setFilterTopValuesPageFrequency(String filterTopValuesPageFrequency) {
        this.filterTopValuesPageFrequency = filterTopValuesPageFrequency;
    }


    public void setFilterTopValuesPagePriority(String filterTopValuesPagePriority) {
        this.filterTopValuesPagePriority = filterTopValuesPagePriority;
    }

    public void setSiteMapDirectory(String siteMapDirectory) {
        this.siteMapDirectory = siteMapDirectory;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public void setPresentationPriority(String presentationPriority) {
        this.presentationPriority = presentationPriority;
    }

    public void setPresentationFrquency(String presentationFrquency) {
        this.presentationFrquency = presentationFrquency;
    }

    public void setGroupPriority(String groupPriority) {
        this.groupPriority = groupPriority;
    }

    public void setGroupFrquency(String groupFrquency) {
        this.groupFrquency = groupFrquency;
    }

    /**
     * Formats the lastMod of every entry as year-month-day, a literal T, then
     * hours:minutes:seconds, with no time zone. SimpleDateFormat is not thread-safe, so concurrent
     * generateSiteMap calls on one instance would share it.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Created once with the instance and never reassigned, so every entry of every run on this
     * instance carries the instance's creation time as lastMod, not the time of the run.
     */
    Date date = new Date();

    /**
     * Filled by initialSearch from sr.getResults(). It stays null when the search result is null
     * or empty, and insertDetailPages then adds nothing.
     */
    private List<MediaResult> media;

    private MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
    private MediaSearchResult sr = null;
    private W4Facets facets = null;
    /**
     * Holds the who, what, where and when facets merged into one list sorted by count, highest
     * first. insertTopAmount, insertTopCombinations and insertBelowTopAmount index into it by
     * position, so that order decides which facets get top, combination or below-top pages.
     */
    private Facets facetBucket = new Facets();
    private MessageSource messageSource;
    /**
     * The JVM default locale at construction, used for every messageSource lookup of localized URL
     * segments such as the view-all and view-detail paths.
     */
    Locale locale = Locale.getDefault();
    protected String siteMapFileName = null;
    /**
     * Replaced on each generateSiteMap call by its credential argument, so a value given to
     * setCredentials only lasts until the next run.
     */
    private Credentials credentials;
    protected List<MediaCollection> collections;
    protected Authenticable authenticable;
    protected String dir = "";
    protected String domain;
    protected String appContext;
    /**
     * Rebuilt by each generateSiteMap call. populateSMF adds to both generators, so no insert step
     * can run before generateSiteMap has built them.
     */
    protected WebSitemapGenerator wsg = null;
    protected GoogleImageSitemapGenerator isg = null;


    /**
     * Creates a sitemap file for use with google search engine
     *
     * @param coll                    -- list of all the collections controlled by insight
     * @param srParam                 -- MediaSearchResult holding the search results the sitemap is being created from
     * @param facetsParam             -- Facets holding facet results associated with the srParam MediaSearchResult
     * @param messageSourceParam      -- MessageSource to translate URLs and messages
     * @param presentations           -- list of Presentation objects to be include in the sitemap
     * @param groups                  -- list of MediaGroup objects to be include in the sitemap
     * @param credential              -- credentials used to load media for the image sitemap
     * @throws java.sql.SQLException  -- if loading the detail pages fails
     * @throws java.io.IOException    -- if writing the sitemap files fails
     */
    @Override
    public void generateSiteMap(List<MediaCollection> coll, MediaSearchResult srParam,
                                W4Facets facetsParam, MessageSource messageSourceParam, List<Presentation> presentations, List<MediaGroup> groups, Credentials credential)
            throws SQLException, IOException {

        // credentials and collections are stored before any step runs because populateSMF and the
        // collection-page methods read them from fields, not parameters.
        credentials = credential;
        collections = coll;

        File sitemapDir = new File(siteMapDirectory);

        // Both generators gzip their files. The "image" prefix gives the image sitemap files names
        // distinct from the web sitemap files written to the same directory.
        wsg = WebSitemapGenerator.builder(domainName, sitemapDir).gzip(true).build();
        isg = GoogleImageSitemapGenerator.builder(domainName, sitemapDir).gzip(true).fileNamePrefix("image").build();

        messageSource = messageSourceParam;
        dir = siteMapDirectory;
        domain = domainName;
        // For example contextName "/ctx" and appName "app" give "/ctx/app", which sits after the
        // domain in every page URL.
        appContext = contextName + "/" + appName;

        sr = srParam;
        facets = facetsParam;

        // The order is required: initialSearch must fill media and facetBucket before the detail,
        // top, combination and below-top steps read them. An IOException or SQLException from any
        // step ends the run before the index is built.
        log.info("initial search");
        initialSearch();
        log.info("base pages");
        insertBasePages();
        log.info("detail pages");
        insertDetailPages();
        log.info("top pages");
        insertTopAmount();
        log.info("combo pages");
        // Passing 2 requests combinations of two facets, each pair drawn from facets of differing
        // types.
        insertTopCombinations(2);
        log.info("below top pages");
        insertBelowTopAmount();
        log.info("presentations");
        insertPresentations(presentations);
        log.info("groups");
        insertMediaGroups(groups);

        // Both generators must write to disk before the index is built, because the index is made
        // from the files they wrote.
        List<File> writtenSitemaps = new ArrayList<File>();
        writtenSitemaps.addAll(wsg.write());
        writtenSitemaps.addAll(isg.write());

        // The index goes to sitemap_index.xml in the same directory, and its own URLs are prefixed
        // with domainName.
        SitemapIndexGenerator sig = new SitemapIndexGenerator(domainName, new File(sitemapDir, "sitemap_index.xml"));
        // Every file written by this run gets an index entry, web and image sitemaps alike. The
        // entry URL is domain + contextName + "/sitemap/" + file name, e.g. "image1.xml.gz" under
        // that path.
        for (File sitemap : writtenSitemaps) {
            // Keeps the index from listing itself if a file of that name is among those the
            // generators returned.
            if (!sitemap.getName().equals("sitemap_index.xml")) {
                sig.addUrl(String.format("%s%s/sitemap/%s", domain, contextName, sitemap.getName()) );
            }
        }

        // Nothing reaches the index file until this write; if a step throws earlier, no index is
        // produced for that run.
        sig.write();
    }

    /**
     * Adds one entry per publicly viewable presentation with the presentation priority and
     * frequency. An IOException is logged and the loop moves on to the next presentation; a null
     * list throws NullPointerException.
     */
    private void insertPresentations(List<Presentation> presentations) {

        for (Presentation pres : presentations) {
            if ( pres.isPubliclyViewable() ) {
                try {
                    populateSMF(InsightCoreUtils.constructPresentationUrl(domainName,
                        appContext, pres.getId(), pres, messageSource), sdf.format(date), presentationFrquency, presentationPriority, null);
                } catch(IOException e) {
                    log.error("error accessing presentations in sitemap generator", e);
                }
            }
        }
    }

    /**
     * Same pattern as insertPresentations, for media groups: private groups are skipped, an
     * IOException is logged per group, and the loop continues.
     */
    private void insertMediaGroups(List<MediaGroup> groups) {
        for (MediaGroup group : groups) {
            if ( group.isPubliclyViewable() ) {
                try {
                    populateSMF(InsightCoreUtils.constructGroupUrl(domainName, appContext, group, group.getId(), messageSource),
                        sdf.format(date), groupFrquency, groupPriority, null);
                } catch(IOException e) {
                    log.error("error accessing media groups in sitemap generator", e);
                }
            }
        }
    }


    /**
     * Does nothing unless the search result exists and has results. In that case facets must be
     * non-null, since its four lists are read without a check.
     */
    private void initialSearch() {
        if ((sr != null) && !sr.isEmpty()) {
            //parse and sort all the facets into one bucket
            facetBucket.addAll(facets.getWhat());
            facetBucket.addAll(facets.getWho());
            facetBucket.addAll(facets.getWhere());
            facetBucket.addAll(facets.getWhen());
            facetBucket.sort(FacetComparator.Sort.BY_COUNT, FacetComparator.SortOrder.DESC);

            media = sr.getResults();
        }
    }


    /**
     * Adds one URL to the web sitemap and, when the result is a MediaResult, one image entry for
     * the same page. Failures in either part are caught here and never reach the caller, despite
     * the IOException in the signature.
     */
    private void populateSMF(String loc, String lastMod, String changeFreq, String priority, Result result) throws IOException {
        // Each & is escaped to &amp; before the URL goes into the sitemap XML. Callers pass
        // unescaped locations.
        loc = loc.replace("&", "&amp;");

        if ( changeFreq == null ) changeFreq = "weekly";
        if ( priority == null ) priority = "1";

        /**
         * Add url to web sitemap generator.
         */
        try {
            // Upper-casing with Locale.ENGLISH keeps the match against ChangeFreq names
            // independent of the default locale, since some locales change how "i" upper-cases. A
            // bad priority, an unknown frequency or a rejected URL lands in the catch, and the web
            // entry is skipped while the image part below still runs.
            WebSitemapUrl url = new WebSitemapUrl.Options(loc).lastMod(lastMod).priority(Double.parseDouble(priority)).changeFreq(ChangeFreq.valueOf(changeFreq.toUpperCase(Locale.ENGLISH))).build();
            wsg.addUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        /**
         * A result object means we are dealing with a media item on a detail page,
         * so its largest available image is added to the image sitemap as well.
         */
        if (result != null && result instanceof MediaResult) {

            log.debug(result);

            try {
                // Any failure from here on, including a null insight or Media or an invalid URL,
                // is caught and logged below, and only the image entry is lost.
                Media media = this.getInsight().getMedia(this.getCredentials(), result.getIdentity(), false);

                // Takes the first non-blank URL from size 4 down to size 0. If size 4 is blank and
                // size 3 is set, size 3 is used and sizes 2 to 0 are not consulted.
                String imageUrl = media.getUrlSize4();

                if (StringUtils.isBlank(imageUrl)) imageUrl = media.getUrlSize3();
                if (StringUtils.isBlank(imageUrl)) imageUrl = media.getUrlSize2();
                if (StringUtils.isBlank(imageUrl)) imageUrl = media.getUrlSize1();
                if (StringUtils.isBlank(imageUrl)) imageUrl = media.getUrlSize0();

                // When all five sizes are blank, no image entry is made and the page keeps only
                // its web entry.
                if (StringUtils.isNotBlank(imageUrl)) {
                    imageUrl = imageUrl.replace("&", "&amp;");

                    /**
                     * Add url to google image sitemap generator.
                     */
                    GoogleImageSitemapUrl iurl = new GoogleImageSitemapUrl.Options(new URL(loc))
                            .addImage(
                                    new GoogleImageSitemapUrl.ImageTag(new URL(imageUrl))
                                            .title(StringEscapeUtils.escapeXml(result.getDisplayName()))
                                            .caption(StringEscapeUtils.escapeXml(media.getDescription()))
                            )
                            .build();

                    isg.addUrl(iurl);
                }

            } catch (Exception e) {
                log.error("An exception occurred when requesting media", e);
            }
        }
    }

    /**
     * Adds, with base priority and frequency, the home page, each collection's home page, each
     * collection's listing page, the browse-by-category page, then the browse-by-title pages.
     * Failures in the collection and title helpers surface as IOException and end the run.
     */
    private void insertBasePages() throws IOException {
        String loc = InsightCoreUtils.constructHomePageUrl(domain, appContext, messageSource);
        populateSMF(loc, sdf.format(date), basePageFrequency, basePagePriority, null);
        insertBasicCollectionHomePageURL();
        insertBasicCollectionListingPageURL();
        loc = InsightCoreUtils.constructBrowseByCategoryUrl(domain, appContext, messageSource);
        populateSMF(loc, sdf.format(date), basePageFrequency, basePagePriority, null);
        insertTitlePagesURL();
        
    }

    /**
     * With constructUrl true, loc is treated as a path and prefixed with domain and appContext;
     * with false it must already be a full URL. Any exception is rethrown as an IOException with a
     * fixed message.
     */
    private void insertBasicBasePageURL(String loc, boolean constructUrl) throws IOException {
        try {
            if(constructUrl) loc = domain + appContext + loc;
            populateSMF(loc, sdf.format(date), basePageFrequency, basePagePriority, null);
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * One home-page URL per collection. Any exception, such as a null collection list, becomes an
     * IOException that propagates out of generateSiteMap.
     */
    private void insertBasicCollectionHomePageURL() throws IOException {
        try {
            String thisLoc = "";
            for ( MediaCollection collection : collections ) {
                thisLoc = InsightCoreUtils.constructMediaCollectionHomePageUrl(domain, appContext, collection, messageSource);
                populateSMF(thisLoc, sdf.format(date), basePageFrequency, basePagePriority, null);
            }
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * Adds one browse-by-title page for each of the 26 letters and 10 digits, using the char
     * overload, then one "Other" page through the String overload: 37 entries in total.
     */
    private void insertTitlePagesURL() throws IOException {
        try {
            String thisLoc = "";
            CharacterIterator cit = new StringCharacterIterator( "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789" );
            for ( char ch = cit.first(); ch != CharacterIterator.DONE; ch = cit.next() ) {
               
                thisLoc = InsightCoreUtils.constructBrowseByTitleUrl(domain, appContext, messageSource, ch);
                populateSMF(thisLoc, sdf.format(date), basePageFrequency, basePagePriority, null);
            }
            thisLoc = InsightCoreUtils.constructBrowseByTitleUrl(domain, appContext, messageSource, "Other");
            populateSMF(thisLoc, sdf.format(date), basePageFrequency, basePagePriority, null);
            
            
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * One listing-page URL per collection. Failures become an IOException, as in
     * insertBasicCollectionHomePageURL.
     */
    private void insertBasicCollectionListingPageURL() throws IOException {
        try {
            String thisLoc = "";
            for ( MediaCollection collection : collections ) {

                    thisLoc = InsightCoreUtils.constructMediaCollectionUrl(domain, appContext,collection, messageSource);
                    populateSMF(thisLoc, sdf.format(date), basePageFrequency, basePagePriority, null);
            }
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }
    
    /**
     * Picks the facet list whose W4Type display name matches type, ignoring case. When facets is
     * null or type matches none of the four, the list stays empty and nothing is added.
     */
    private void insertW4FilterPages(String type) throws IOException {
        List<Facet> w4List = new ArrayList<Facet>();
        if (facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHO.getDisplayName())) {
            w4List = facets.getWho();
        } else if (facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHAT.getDisplayName())) {
            w4List = facets.getWhat();
        } else if (facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHERE.getDisplayName())) {
            w4List = facets.getWhere();
        } else if (facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHEN.getDisplayName())) {
            w4List = facets.getWhen();
        }

        // The break stops at the first facet under the threshold without checking later ones. With
        // threshold 5 and counts 9, 6, 4, 8, only the first two get pages.
        for (Facet who : w4List) {
            if (who.getCount() < individualResultsThreshold) break;
            String loc = InsightCoreUtils.constructW4Url(domain, appContext, who.getType().toString(), who.getValue(),
                    messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
            // The URL is already complete, so false stops a second domain and appContext prefix.
            insertBasicBasePageURL(loc, false);
        }  
    }

    /**
     * Adds one detail page per search result. Passing the result itself makes populateSMF add an
     * image entry as well.
     */
    private void insertDetailPages() throws SQLException, IOException {
        if (media == null) return;
        for (Result m : media) {
            // The display name's & is encoded as %26 first so it is not read as a query separator.
            // populateSMF later escapes any remaining & in the URL as &amp;.
            String loc = InsightCoreUtils.constructDetailUrl(domain, appContext,
                    messageSource.getMessage(MessageManager.MessageKeys.VIEW_DETAIL_URL.getValue(), null, locale), m.getIdentity().toString(),
                    StringUtils.replace(m.getDisplayName(), "&", "%26"), null);
            populateSMF(loc, sdf.format(date), detailPageFrequency, detailPagePriority, m);
        }
    }    
    
    private void insertTopAmount() throws IOException {
        // The limit is the smaller of the bucket size and the configured amount: with 7 facets and
        // an amount of "10", all 7 get top pages.
        int limit = (facetBucket.getSize() > Integer.valueOf(filterTopValueAmount)) ? Integer.valueOf(filterTopValueAmount) : facetBucket.getSize();
        for (int i = 0; i < limit; i++) {

            String loc = InsightCoreUtils.constructW4Url(domain, appContext, facetBucket.getFacets().get(i).getType().toString(), facetBucket.getFacets().get(i).getValue(),
                messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
            populateSMF(loc, sdf.format(date), filterTopValuesPageFrequency, filterTopValuesPagePriority, null);
        }
    }

    private void insertBelowTopAmount() throws IOException {
        // Starts where insertTopAmount stopped, so each bucket facet gets exactly one
        // single-filter page. If the amount is at least the bucket size, the loop does not run.
        for (int i = Integer.valueOf(filterTopValueAmount); i < facetBucket.getSize(); i++) {
            String loc = InsightCoreUtils.constructW4Url(domain, appContext, facetBucket.getFacets().get(i).getType().toString(), facetBucket.getFacets().get(i).getValue(),
                messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
            populateSMF(loc, sdf.format(date), filterBelowValuesPageFrequency, filterBelowValuesPagePriority, null);
        }
    }

    /**
     * Control method to allow for varying combinations of filters
     *
     * @param loopNumber number of combination (2=2 filters)
     */
    private void insertTopCombinations(int loopNumber) throws IOException {
        // With loopNumber 2, every ordered pair (i, j) of facets with different types yields one
        // combination, so both (A, B) and (B, A) appear. For example, with bucket [A who, B what,
        // C who] and a cap of 5, the pairs are (A,B), (B,A), (B,C) and (C,B): 4 URLs.
        int i, j, k, m, totalCount = 0;
        int totalAllowed = Integer.valueOf(filterComboValueAmount);
        List<Facet> acceptedFacets = new ArrayList<Facet>();

        // The loops stop when totalCount reaches totalAllowed or facetBucket runs out. Every
        // accepted combination counts once toward the limit.
        for (i = 0; i < facetBucket.getSize() && totalCount < totalAllowed; i++) {
            for (j = 0; j < facetBucket.getSize() && totalCount < totalAllowed; j++) {

                // Types are compared as strings, ignoring case. Because i equal to j always has
                // the same type, a facet is never paired with itself.
                if (!facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(j).getType().toString()))  {
                    acceptedFacets.add(0, facetBucket.getFacets().get(i));
                    acceptedFacets.add(1, facetBucket.getFacets().get(j));

                    if (loopNumber >= 3) {
                        for (k = 0; k < facetBucket.getSize() && totalCount < totalAllowed; k++) {

                            if (!facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(k).getType().toString())
                                    && !facetBucket.getFacets().get(j).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(k).getType().toString())) {

                                acceptedFacets.add(2, facetBucket.getFacets().get(k));

                                if (loopNumber >= 4) {
                                    for (m = 0; m < facetBucket.getSize() && totalCount < totalAllowed; m++) {

                                        if (!facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(m).getType().toString())
                                                && !facetBucket.getFacets().get(j).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(m).getType().toString())
                                                && !facetBucket.getFacets().get(k).getType().toString().equalsIgnoreCase(facetBucket.getFacets().get(m).getType().toString())) {
                                            acceptedFacets.add(3, facetBucket.getFacets().get(m));
                                            insertCombo(acceptedFacets);
                                            acceptedFacets.clear();
                                            totalCount++;
                                        }
                                    }
                                }
                                insertCombo(acceptedFacets);
                                acceptedFacets.clear();
                                totalCount++;
                            }
                        }
                    }
                    // For a two-facet combination this is the point where the pair is turned into
                    // a URL. The list is cleared so the next accepted pair fills indices 0 and 1
                    // again.
                    insertCombo(acceptedFacets);
                    acceptedFacets.clear();
                    totalCount++;
                }
            }
            if (totalCount < totalAllowed && j < facetBucket.getSize()) {
                if (loopNumber < 4)
                    insertTopCombinations(loopNumber++);
                else if (loopNumber >= 4)
                    break;
            }
        }
    }

    /**
     * Builds one URL from the facets in list order plus the localized view-all segment, and adds
     * it with the combination priority and frequency.
     */
    private void insertCombo(List<Facet> facetsToAdd) throws IOException {
        String loc = InsightCoreUtils.constructW4ComboUrl(domain, appContext, facetsToAdd, messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale));
        populateSMF(loc, sdf.format(date), filterComboValuesPageFrequency, filterComboValuesPagePriority, null);
    }

    public void setSitemapProviders(String[] sitemapProviders) {
        this.sitemapProviders = sitemapProviders;
    }

    public String[] getSitemapProviders() {
        return sitemapProviders;
    }

    /**
     * Used twice: inside appContext for page URLs, and as the path segment before "/sitemap/" in
     * the index entries.
     */
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextName() {
        return this.contextName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return this.appName;
    }

    /**
     * Read by populateSMF through this getter to load the Media for each detail-page image entry.
     */
    public InsightFacade getInsight() {
        return this.insight;
    }

    public void setInsight(InsightFacade insight) {
        this.insight = insight;
    }

    /**
     * Returns the credentials last stored, either by setCredentials or by the most recent
     * generateSiteMap call; populateSMF passes this value to getMedia.
     */
    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
