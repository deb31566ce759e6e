/*
 * Builds a sitemap set on disk: a sitemap_index.xml plus numbered sitemap files, each
 * gzip-compressed, and then requests one URL per configured provider to announce the index.
 * generateSiteMap drives a run: it resets the per-run counters, opens the index and the first
 * sitemap file, then calls a fixed sequence of insert methods that build page URLs through
 * InsightCoreUtils and pass them to populateSMF. Before each url element is written, populateSMF
 * lets checkSiteMapFileSize roll over to a new numbered file once a byte budget or a URL count is
 * reached. Each finished file gets an index entry, is compressed to .gz, and its plain .xml is
 * deleted. The writers, the current file name and all counters are instance fields shared by these
 * methods.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.MessageManager;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.search.facet.Facet;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.CharacterIterator;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;
import org.springframework.context.MessageSource;

/**
 * Configured through setters, then run through generateSiteMap, which rebuilds the whole sitemap
 * set in siteMapDirectory on each call.
 */
public class LuceneAnalyticsGeneratorDao implements AnalyticsDao {
    private static Log log = LogFactory.getLog(LuceneAnalyticsGeneratorDao.class);
    private String xmlHeaderVersion;
    private String xmlHeaderEncoding;
    /**
     * Minimum facet count used by insertW4FilterPages; no other method here reads it.
     */
    private int individualResultsThreshold;
    /**
     * Maximum URLs per sitemap file, compared with siteMapURLCount before each write, so a file
     * holds at most this many entries when the value is at least 1.
     */
    private int siteMapFileUrlCountThreshold;
    /**
     * Bytes of url entries counted for the current sitemap file; headers and closing tags are not
     * counted. It is reset at each rollover and at the start of each run.
     */
    private int totalBytes = 0;
    /**
     * Byte budget per sitemap file, checked in checkSiteMapFileSize; gZip also uses it as the size
     * of its read buffer.
     */
    private int maxBytes = 10470000;
    private String basePagePriority;
    private String basePageFrequency;
    private String detailPagePriority;
    private String detailPageFrequency;
    private String filterTopValuesPagePriority;
    private String filterTopValuesPageFrequency;
    private String filterComboValuesPagePriority;
    private String filterComboValuesPageFrequency;
    private String filterBelowValuesPagePriority;
    private String filterBelowValuesPageFrequency;
    /**
     * Parsed with Integer.valueOf where used; it splits the sorted facet bucket between the top
     * and the below-top page sets.
     */
    private String filterTopValueAmount;
    /**
     * Parsed as the most combination URLs insertTopCombinations writes.
     */
    private String filterComboValueAmount;
    private String presentationPriority;
    private String presentationFrquency;
    private String groupPriority;
    private String groupFrquency;
    private String siteMapDirectory;
    private String domainName;
    private String appName;
    private String contextName;
    private String[] sitemapProviders;
    /**
     * Format for every lastmod value; it carries no zone offset, so times are shown in the JVM
     * default zone.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Set once when the object is created and never reassigned, so every lastmod in every run of
     * this instance shows the same time.
     */
    Date date = new Date();
    /**
     * Media results of the current run, replaced in initialSearch and walked by insertDetailPages.
     */
    private List<MediaResult> media = new ArrayList<MediaResult>();
    private MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
    private MediaSearchResult sr = null;
    private W4Facets facets = null;
    /**
     * The four W4 facet lists merged and sorted by descending count. It is built in initialSearch
     * and read by position in the top, combination and below-top steps.
     */
    private Facets facetBucket = new Facets();
    private MessageSource messageSource;
    /**
     * Locale for the message lookups that supply URL segments, fixed at the JVM default when the
     * object is created.
     */
    Locale locale = Locale.getDefault();
    /**
     * Writer for sitemap_index.xml; it stays open for the whole run and gets one sitemap entry per
     * finished file.
     */
    protected BufferedWriter indexFile;
    /**
     * Writer for the sitemap file being filled; it is replaced at each rollover.
     */
    protected BufferedWriter siteMapFile;
    /**
     * Name of the current sitemap file, such as sitemap3.xml. makeSiteMapFile sets it together
     * with siteMapFileCount, and addSMFToIndex and gZip read it.
     */
    protected String siteMapFileName = null;
    /**
     * Sitemap files created so far in this run, so the current file is sitemap plus this number
     * plus .xml.
     */
    protected int siteMapFileCount = 0;
    /**
     * URLs written to the current sitemap file; addSMFToIndex sets it back to zero.
     */
    protected int siteMapURLCount = 0;
    protected List<MediaCollection> collections;
    protected Authenticable authenticable;
    /**
     * Per-run copies of the configured directory and domain, and the path prefix built from the
     * context and app names.
     */
    protected String dir = "";
    protected String domain;
    protected String appContext;

    public void setIndividualResultsThreshold(int individualResultsThreshold) {
        this.individualResultsThreshold = individualResultsThreshold;
    }

    public void setSiteMapFileUrlCountThreshold(int siteMapFileUrlCountThreshold) {
        this.siteMapFileUrlCountThreshold = siteMapFileUrlCountThreshold;
    }

    public void setXmlHeaderVersion(String xmlHeaderVersion) {
        this.xmlHeaderVersion = xmlHeaderVersion;
    }

    public void setXmlHeaderEncoding(String xmlHeaderEncoding) {
        this.xmlHeaderEncoding = xmlHeaderEncoding;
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

    public void setFilterBelowValuesPageFrequency(
            String filterBelowValuesPageFrequency) {
        this.filterBelowValuesPageFrequency = filterBelowValuesPageFrequency;
    }

    public void setFilterBelowValuesPagePriority(
            String filterBelowValuesPagePriority) {
        this.filterBelowValuesPagePriority = filterBelowValuesPagePriority;
    }

    public void setFilterComboValueAmount(String filterComboValueAmount) {
        this.filterComboValueAmount = filterComboValueAmount;
    }

    public void setFilterComboValuesPageFrequency(
            String filterComboValuesPageFrequency) {
        this.filterComboValuesPageFrequency = filterComboValuesPageFrequency;
    }

    public void setFilterComboValuesPagePriority(
            String filterComboValuesPagePriority) {
        this.filterComboValuesPagePriority = filterComboValuesPagePriority;
    }

    public void setFilterTopValueAmount(String filterTopValueAmount) {
        this.filterTopValueAmount = filterTopValueAmount;
    }

    public void setFilterTopValuesPageFrequency(
            String filterTopValuesPageFrequency) {
        this.filterTopValuesPageFrequency = filterTopValuesPageFrequency;
    }

    public void setFilterTopValuesPagePriority(
            String filterTopValuesPagePriority) {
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



    @Override
    public void generateSiteMap(List<MediaCollection> coll,
                                MediaSearchResult srParam,
                                W4Facets facetsParam, MessageSource messageSourceParam,
                                List<Presentation> presentations, List<MediaGroup> groups) throws SQLException, IOException {
        // Resetting these lets a second run on the same instance number its files from
        // sitemap1.xml again, with empty byte and URL counts; the index file is overwritten.
        indexFile = null;
        siteMapFile = null;
        siteMapFileName = null;
        siteMapFileCount = 0;
        totalBytes = 0;
        siteMapURLCount = 0;


        this.collections = coll;
        this.messageSource = messageSourceParam;
        this.dir = this.siteMapDirectory;
        this.domain = this.domainName;
        // the pages' addresses: the context and servlet names set on this DAO
        this.appContext = "/" + this.contextName + "/" + this.appName;
        this.sr = srParam;
        this.facets = facetsParam;

        // Opened outside the try, so if it fails there is no writer to release yet.
        indexFile = makeIndexFile(this.dir);
        try {
            // The first call raises siteMapFileCount to 1, giving sitemap1.xml.
            siteMapFile = makeSiteMapFile(this.dir);
            // Must come before the inserts, since they read media and facetBucket, which this
            // fills.
            this.initialSearch();
            this.insertBasePages();
            this.insertDetailPages();

            // Top facets first, then up to filterComboValueAmount pairs of differing types, then
            // the facets below the top amount, all in the order of the sorted bucket.
            this.insertTopAmount();
            this.insertTopCombinations(2);
            this.insertBelowTopAmount();

            //insert the presentations
            this.insertPresentations(presentations);
            this.insertMediaGroups(groups);
        } catch (IOException e) {
            this.releaseWriters();
            throw e;
        } catch (SQLException e) {
            this.releaseWriters();
            throw e;
        }

        try {
            // The last sitemap file always gets its closing tag and an index entry, even when no
            // URL was written to it.
            siteMapFile.write("</urlset>");
            siteMapFile.flush();
            this.addSMFToIndex();
            indexFile.write("</sitemapindex>");
            indexFile.flush();
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }

        // gZip reads the plain file from disk, so it depends on the flush above; it runs while the
        // writer is still open.
        this.gZip(siteMapFile);
        this.closeSiteMapFile(indexFile);
        this.closeSiteMapFile(siteMapFile);
        // Deletes the plain sitemap file for the current count, leaving only its .gz beside the
        // index.
        this.removeWriter(this.dir);

        // Each provider string is a prefix. The index location is URL-encoded and appended to it,
        // so ':' and '/' become percent escapes. The request is sent only once the response is
        // asked for (connect() alone opens the socket), so it is read and closed.
        for (String provider : this.sitemapProviders) {
            provider = provider + URLEncoder.encode(this.domainName + "/" + this.contextName + "/sitemap/sitemap_index.xml", "UTF-8");
            URL url = new URL(provider);
            URLConnection conn = url.openConnection();
            conn.getInputStream().close();
        }
    }

    /**
     * Only publicly viewable presentations are listed. A failed write is logged and the loop goes
     * on, whereas a failure in the base or facet pages ends the whole run.
     */
    private void insertPresentations(List<Presentation> presentations) {
        for (Presentation pres : presentations) {
            if (pres.isPubliclyViewable()) {
                try {
                    this.populateSMF(InsightCoreUtils.constructPresentationUrl(this.domainName, this.appContext, pres.getId(), pres, this.messageSource), sdf.format(date), this.presentationFrquency,
                            this.presentationPriority);
                } catch (IOException e) {
                    log.error("error accessing presentations in sitemap generator",e);
                }
            }
        }
    }

    /**
     * Same pattern as insertPresentations for media groups: public ones only, with each write
     * failure logged and skipped.
     */
    private void insertMediaGroups(List<MediaGroup> groups) {
        for (MediaGroup group : groups) {
            if (group.isPubliclyViewable()) {
                try {
                    this.populateSMF(InsightCoreUtils.constructGroupUrl(this.domainName, this.appContext, group, group.getId(), this.messageSource), sdf.format(date), this.groupFrquency,
                            this.groupPriority);
                } catch (IOException e) {
                    log.error("error accessing media groups in sitemap generator",e);
                }
            }
        }
    }

    /**
     * With a null or empty result, bucket and media stay empty, so the detail, top, combination
     * and below-top steps write nothing. Otherwise facets of all four types are merged and sorted,
     * highest count first.
     */
    private void initialSearch() {
        this.facetBucket = new Facets();
        this.media = new ArrayList<MediaResult>();
        if (this.sr != null && !this.sr.isEmpty()) {
            this.facetBucket.addAll(this.facets.getWhat());
            this.facetBucket.addAll(this.facets.getWho());
            this.facetBucket.addAll(this.facets.getWhere());
            this.facetBucket.addAll(this.facets.getWhen());
            facetBucket.sort(FacetComparator.Sort.BY_COUNT, FacetComparator.SortOrder.DESC);
            this.media = this.sr.getResults();
        }
    }

    /**
     * Called with each entry before it is written, so a full file is closed before the new entry
     * lands. With a threshold of 3, the fourth call sees a count of 3 and rolls over; the entry
     * then goes into sitemap2.xml with the count starting again from 0. Byte lengths use the
     * platform default charset.
     */
    private void checkSiteMapFileSize(String url) throws IOException {
        this.totalBytes = this.totalBytes + url.getBytes().length;
        if ((this.maxBytes <= this.totalBytes) || (this.siteMapURLCount >= this.siteMapFileUrlCountThreshold)) {
            try {
                siteMapFile.write("</urlset>");
                siteMapFile.flush();
            } catch (Exception e) {
                throw new IOException("Unable to write to file for sitemap");
            }
            // Must come before makeSiteMapFile, because it reads siteMapFileName of the finished
            // file; gZip and removeWriter likewise need the count before it is raised.
            this.addSMFToIndex();
            this.gZip(siteMapFile);
            this.closeSiteMapFile(siteMapFile);
            this.removeWriter(this.dir);
            // The new file starts its byte count from zero.
            this.totalBytes = 0;
            siteMapFile = makeSiteMapFile(this.dir);
        }
    }

    /**
     * Creates the directory when missing, overwrites any existing index and writes the XML header
     * and the opening sitemapindex tag. Any failure becomes an IOException naming the configured
     * directory. FileWriter writes in the platform default charset.
     */
    private BufferedWriter makeIndexFile(String dir) throws IOException {
        BufferedWriter bw = null;
        try {
            File folderTest = new File(dir);
            if (!folderTest.exists()) {
                folderTest.mkdirs();
            }

            FileWriter fstream = new FileWriter(dir + File.separator + "sitemap_index.xml");
            bw = new BufferedWriter(fstream);
            this.addHeader(bw);
            this.addSubHeader(bw, "sitemapindex");
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap:" + siteMapDirectory);
        }
        return bw;
    }

    private BufferedWriter makeSiteMapFile(String dir) throws IOException {
        BufferedWriter bw = null;
        try {
            // Raised before the name is built, so names run sitemap1.xml, sitemap2.xml and so on
            // within a run.
            this.siteMapFileCount = siteMapFileCount + 1;
            siteMapFileName = "sitemap" + siteMapFileCount + ".xml";
            FileWriter fstream = new FileWriter(dir + File.separator + siteMapFileName);
            bw = new BufferedWriter(fstream);
            this.addHeader(bw);
            this.addSubHeader(bw, "urlset");
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
        return bw;
    }

    /**
     * A null changefreq becomes weekly and a null priority becomes 1. The element is serialized by
     * JDOM, which escapes the text, giving for example a url element holding loc, lastmod,
     * changefreq and priority.
     */
    private void populateSMF(String loc, String lastMod, String changeFreq, String priority) throws IOException {
            if (changeFreq == null) {
                changeFreq = "weekly";
            }
            if (priority == null) {
                priority = "1";
            }
            Element e = new Element("url").addContent(new Element("loc").addContent(loc));
            if (lastMod != null) {
                e.addContent(new Element("lastmod").addContent(lastMod));
            }
            if (changeFreq != null) {
                e.addContent(new Element("changefreq").addContent(changeFreq));
            }
            if (priority != null) {
                e.addContent(new Element("priority").addContent(priority));
            }
            XMLOutputter xmo = new XMLOutputter();

            // The size check comes before the write, so a rollover places this entry at the start
            // of the new file.
            this.checkSiteMapFileSize(xmo.outputString(e));
            try {
                siteMapFile.write(xmo.outputString(e));
                siteMapFile.newLine();
                siteMapFile.flush();
                // Counted only after the write and flush succeed.
                this.siteMapURLCount++;
            } catch (Exception e1) {
                throw new IOException("Unable to write to file for sitemap");
            }

    }

    /**
     * Writes the declaration from the configured version and encoding with no line break, so the
     * root opening tag follows on the same line.
     */
    private void addHeader(BufferedWriter bw) throws IOException {
        try {
            String header = "<?xml version=\"" + this.xmlHeaderVersion + "\" encoding=\"" + this.xmlHeaderEncoding + "\"?>";
            bw.write(header);
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * Opens the root element, sitemapindex or urlset, in the sitemaps.org 0.9 namespace; the
     * matching closing tag is written by the caller.
     */
    private void addSubHeader(BufferedWriter bw, String type) throws IOException {
        try {
            String subHeader = "<" + type + " xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">";
            bw.write(subHeader);
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    private void addSMFToIndex() throws IOException {
        try {
            String newSMF = "<sitemap>";
            newSMF = newSMF + "<loc>" + this.domain + this.appContext + "/" + this.siteMapFileName + ".gz</loc>";
            newSMF = newSMF + "<lastmod>" + sdf.format(date) + "</lastmod>";
            newSMF = newSMF + "</sitemap>";
            indexFile.write(newSMF);
            indexFile.flush();
            this.siteMapURLCount = 0;
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * Writes the home page, each collection's home page, each collection's listing page, the
     * browse-by-category page and then the title pages, all with the base frequency and priority.
     */
    private void insertBasePages() throws IOException {
        // base page
        String loc = InsightCoreUtils.constructHomePageUrl(this.domain, this.appContext, messageSource);
        this.populateSMF(loc, sdf.format(date), this.basePageFrequency,
                this.basePagePriority);

        // all basic collections
        insertBasicCollectionHomePageURL();
        insertBasicCollectionListingPageURL();
        //base w4 page
        loc = InsightCoreUtils.constructBrowseByCategoryUrl(this.domain, this.appContext, messageSource);
        this.populateSMF(loc, sdf.format(date), this.basePageFrequency,
                this.basePagePriority);
        //base title page
        this.insertTitlePagesURL();
    }

    /**
     * With constructUrl true the domain and path prefix are prepended; with false the loc is used
     * as given. Any failure becomes a plain IOException.
     */
    private void insertBasicBasePageURL(String loc, boolean constructUrl) throws IOException {
        try {
            if (constructUrl) {
                loc = this.domain + this.appContext + loc;
            }
            this.populateSMF(loc, sdf.format(date), this.basePageFrequency,
                    this.basePagePriority);
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * One URL per collection; the first failure stops the remaining collections and ends the run.
     */
    private void insertBasicCollectionHomePageURL() throws IOException {
        try {
            String thisLoc = "";
            for (Object collection : this.collections) {
                thisLoc = InsightCoreUtils.constructMediaCollectionHomePageUrl(this.domain, this.appContext, collection, this.messageSource);
                this.populateSMF(thisLoc, sdf.format(date), this.basePageFrequency,
                        this.basePagePriority);
            }
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * One browse-by-title URL for each of the 26 letters and 10 digits, then one for Other, giving
     * 37 URLs in all.
     */
    private void insertTitlePagesURL() throws IOException {
        try {
            String thisLoc = "";
            CharacterIterator cit = new StringCharacterIterator("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");
            for (char ch = cit.first(); ch != CharacterIterator.DONE;
                 ch = cit.next()) {
                thisLoc = InsightCoreUtils.constructBrowseByTitleUrl(this.domain, this.appContext, this.messageSource, ch);
                this.populateSMF(thisLoc, sdf.format(date), this.basePageFrequency, this.basePagePriority);
            }
            thisLoc = InsightCoreUtils.constructBrowseByTitleUrl(this.domain, this.appContext, this.messageSource, "Other");
            this.populateSMF(thisLoc, sdf.format(date), this.basePageFrequency, this.basePagePriority);
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * One listing URL per collection, written after all the collection home pages; the first
     * failure ends the run.
     */
    private void insertBasicCollectionListingPageURL() throws IOException {
        try {
            String thisLoc = "";
            for (Object collection : this.collections) {
                thisLoc = InsightCoreUtils.constructMediaCollectionUrl(this.domain, this.appContext, collection, this.messageSource);
                this.populateSMF(thisLoc, sdf.format(date), this.basePageFrequency, this.basePagePriority);
            }
        } catch (Exception e) {
            throw new IOException("Unable to write to file for sitemap");
        }
    }

    /**
     * Selects the facet list whose W4 display name matches type, ignoring case; with null facets
     * or no match, the list stays empty and nothing is written. The walk stops at the first facet
     * below the threshold, so only a list sorted by descending count yields every facet that meets
     * it.
     */
    private void insertW4FilterPages(String type) throws IOException {
        List<Facet> w4List = new ArrayList<Facet>();
        if (this.facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHO.getDisplayName())) {
            w4List = this.facets.getWho();
        } else if (this.facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHAT.getDisplayName())) {
            w4List = this.facets.getWhat();
        } else if (this.facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHERE.getDisplayName())) {
            w4List = this.facets.getWhere();
        } else if (this.facets != null && type.equalsIgnoreCase(MediaField.W4Type.WHEN.getDisplayName())) {
            w4List = this.facets.getWhen();
        }

        for (Facet facet : w4List) {
            if (facet.getCount() >= this.individualResultsThreshold) {
                String loc = InsightCoreUtils.constructW4Url(this.domain, this.appContext, facet.getType().toString(), facet.getValue(), messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
                this.insertBasicBasePageURL(loc, false);
            } else {
                break;
            }
        }
    }

    /**
     * One detail URL per media result, built from the view-detail message, the result's identity
     * and its display name.
     */
    private void insertDetailPages() throws SQLException, IOException {
        for (Result m : this.media) {
            String loc;
            loc = InsightCoreUtils.constructDetailUrl(this.domain, this.appContext, messageSource.getMessage(MessageManager.MessageKeys.VIEW_DETAIL_URL.getValue(), null, locale), m.getIdentity().toString(), m.getDisplayName(), null);
            this.populateSMF(loc, sdf.format(date),
                    this.detailPageFrequency, this.detailPagePriority);
        }
    }

    /**
     * Writes the first min(bucket size, top amount) facets. With 12 facets and an amount of 5,
     * indexes 0 to 4 are written; with 3 facets, all 3 are.
     */
    private void insertTopAmount() throws IOException {
        int limit = (this.facetBucket.getSize() > Integer.valueOf(this.filterTopValueAmount)) ? Integer.valueOf(this.filterTopValueAmount) : this.facetBucket.getSize();
        for (int i = 0; i < limit; i++) {
            String loc = InsightCoreUtils.constructW4Url(this.domain, this.appContext, this.facetBucket.getFacets().get(i).getType().toString(), this.facetBucket.getFacets().get(i).getValue(), messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
            this.populateSMF(loc, sdf.format(date),
                    this.filterTopValuesPageFrequency, this.filterTopValuesPagePriority);
        }

    }

    /**
     * Starts where insertTopAmount stopped. With 12 facets and an amount of 5, indexes 5 to 11 are
     * written, so each facet is listed once across the two steps; an amount at or above the size
     * writes nothing here.
     */
    private void insertBelowTopAmount() throws IOException {
        for (int i = Integer.valueOf(this.filterTopValueAmount); i < this.facetBucket.getSize(); i++) {
            String loc = InsightCoreUtils.constructW4Url(this.domain, this.appContext, this.facetBucket.getFacets().get(i).getType().toString(), this.facetBucket.getFacets().get(i).getValue(), messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale), true);
            this.populateSMF(loc, sdf.format(date),
                    this.filterBelowValuesPageFrequency, this.filterBelowValuesPagePriority);
        }
    }

    // Pairs (and for higher loop numbers triples/quadruples) of facets of differing types until the allowed count is reached
    private void insertTopCombinations(int loopNumber) throws IOException {
        // Both loops run only until totalAllowed (filterComboValueAmount) combinations are
        // written, or the facets run out. Each insertCombo call counts as one. Only facets of different types, compared
        // case-insensitively by toString, are combined. With the loopNumber of 2 used by
        // generateSiteMap, only the pair branch runs.
        int totalCount = 0;
        int totalAllowed = Integer.valueOf(this.filterComboValueAmount).intValue();
        List<Facet> acceptedFacets = new ArrayList<Facet>();
        for (int i = 0; i < this.facetBucket.getSize() && totalCount < totalAllowed; i++) {
            for (int j = 0; j < this.facetBucket.getSize() && totalCount < totalAllowed; j++) {
                // j starts from 0 each time, so ordered pairs are written in both orders: a who
                // facet A and a what facet B give A then B and later B then A, each counted toward
                // totalAllowed.
                if (!this.facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(j).getType().toString())) {
                    // The list is empty here, since it is cleared after every insertCombo, so
                    // facet i always comes first and facet j second.
                    acceptedFacets.add(0, this.facetBucket.getFacets().get(i));
                    acceptedFacets.add(1, this.facetBucket.getFacets().get(j));
                    if (loopNumber >= 3) {
                        for (int k = 0; totalCount < totalAllowed; k++) {
                            if (!this.facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(k).getType().toString()) && !this.facetBucket.getFacets().get(j).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(k).getType().toString())) {
                                acceptedFacets.add(2, this.facetBucket.getFacets().get(k));
                                if (loopNumber >= 4) {
                                    for (int m = 0; totalCount < totalAllowed; m++) {
                                        if (!this.facetBucket.getFacets().get(i).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(m).getType().toString()) && !this.facetBucket.getFacets().get(j).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(m).getType().toString()) && !this.facetBucket.getFacets().get(k).getType().toString().equalsIgnoreCase(this.facetBucket.getFacets().get(m).getType().toString())) {
                                            acceptedFacets.add(3, this.facetBucket.getFacets().get(m));
                                            this.insertCombo(acceptedFacets);
                                            acceptedFacets.clear();
                                            totalCount++;
                                        }
                                    }
                                }
                                this.insertCombo(acceptedFacets);
                                acceptedFacets.clear();
                                totalCount++;
                            }
                        }
                    }
                    this.insertCombo(acceptedFacets);
                    acceptedFacets.clear();
                    totalCount++;
                }
            }
        }
    }

    /**
     * Builds one URL holding all the given facets and writes it with the combination frequency and
     * priority.
     */
    private void insertCombo(List<Facet> facetsToAdd) throws IOException {
        String loc = InsightCoreUtils.constructW4ComboUrl(this.domain, this.appContext, facetsToAdd, messageSource.getMessage(MessageManager.MessageKeys.VIEW_ALL_URL.getValue(), null, locale));
        this.populateSMF(loc, sdf.format(date),
                this.filterComboValuesPageFrequency, this.filterComboValuesPagePriority);
    }

    /**
     * Compresses the current plain sitemap file into sitemap plus count plus .xml.gz in the same
     * directory, copying in chunks of up to maxBytes. Any failure along the way is reported as a
     * FileNotFoundException.
     */
    private void gZip(BufferedWriter bw) throws FileNotFoundException, IOException {
        try {

            File gzip_output = new File(this.dir, "sitemap" + siteMapFileCount + ".xml.gz");
            GZIPOutputStream gzip_out_stream;
            try {
                FileOutputStream out = new FileOutputStream(gzip_output);
                gzip_out_stream = new GZIPOutputStream(new BufferedOutputStream(out));
            } catch (IOException e) {
                throw new IOException("Unable to create gzip output file");
            }
            int len = 0;
            int buffBuffer = 10000;
            byte[] input_buffer = new byte[maxBytes];
            File f = new File(siteMapFileName);
            // The plain file is found by siteMapFileName, which names the same file as the count
            // used for the output.
            FileInputStream in = new FileInputStream(this.dir + "//" + f);
            BufferedInputStream source = new BufferedInputStream(in, maxBytes);
            while ((len = source.read(input_buffer, 0, maxBytes)) != -1) {
                gzip_out_stream.write(input_buffer, 0, len);
            }
            in.close();

            try {
                gzip_out_stream.close();
            } catch (IOException e) {
                throw new IOException("Unable to close gzip file");
            }
        } catch (Exception e) {
            throw new FileNotFoundException("Unable to gzip compress sitemap file");
        }
    }

    /**
     * Closing the writer also flushes it; a failed close becomes a plain IOException.
     */
    private void closeSiteMapFile(BufferedWriter bw) throws IOException {
        try {
            bw.close();
        } catch (Exception e) {
            throw new IOException("Unable to close file for sitemap");
        }
    }

    /**
     * Each writer has its own try, so a failed close of one still closes the other. Errors are
     * logged and not thrown, so the caller's original exception is what propagates.
     */
    private void releaseWriters() {
        try {
            if (siteMapFile != null) {
                siteMapFile.close();
            }
        } catch (IOException e) {
            log.error("error closing sitemap file", e);
        }
        try {
            if (indexFile != null) {
                indexFile.close();
            }
        } catch (IOException e) {
            log.error("error closing sitemap index file", e);
        }
    }

    /**
     * Uses the current count, so it has to run before makeSiteMapFile raises it for the next file.
     */
    private void removeWriter(String directory) {
        File f = new File(directory + File.separator + "sitemap" + siteMapFileCount + ".xml");
        f.delete();
    }

    /**
     * Each entry is a URL prefix; generateSiteMap appends the URL-encoded index location and
     * requests the result.
     */
    public void setSitemapProviders(String[] sitemapProviders) {
        this.sitemapProviders = sitemapProviders;
    }

    public String[] getSitemapProviders() {
        return sitemapProviders;
    }

    /**
     * Used both in the path prefix of each page URL and in the index location sent to the
     * providers.
     */
    public void setContextName(String contextName) {
        this.contextName = contextName;
    }

    public String getContextName() {
        return contextName;
    }

    /**
     * Second segment of the path prefix, placed after the context name.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppName() {
        return appName;
    }

}
