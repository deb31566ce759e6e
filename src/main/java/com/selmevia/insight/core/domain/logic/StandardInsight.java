/*
 * Implements InsightFacade by sending most calls to the DAO that owns the data. Media and field
 * lookups use DAOs chosen by collection type. Search and facets use their own DAOs, and users,
 * groups, presentations, folders, tokens and manifests each have a DAO. External library media
 * come over REST through RestTemplate. A media id is turned into a collection type by
 * getMediaCollectionType, which falls back to "legacy", and that type is the key into the mediaDao
 * and mediaFieldDao maps. Annotation writes go to the annotation DAO first, then the index
 * documents are replaced and the media's parent document is rebuilt. Setters register each
 * Maintainable DAO, so maintenance can pause them, drop the count and category caches and rerun
 * initialize, which gives every DAO its collections.
 */
package com.selmevia.insight.core.domain.logic;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.comparator.DisplayableComparator;
import com.selmevia.insight.core.domain.comparator.FacetFieldComparator;
import com.selmevia.insight.core.domain.comparator.MediaCollectionComparator;
import com.selmevia.insight.core.domain.comparator.MediaFieldCustomComparator;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.SearchFieldValue;
import com.selmevia.insight.core.domain.search.SearchValue;
import com.selmevia.insight.core.domain.search.lucene.LuceneAnnotationResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchResult;
import com.selmevia.insight.core.lucene.AnnotationSearcher;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.utils.AnnotationMapper;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.selmevia.security.permission.PermissionManager;
import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.CategoriesDao;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaFieldStandardDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.MediaManifestDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.MediaStandardFieldDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.http.LibraryHttpDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.dao.legacy.LegacyMediaDao;
import com.selmevia.insight.core.dao.lucene.LuceneFacetsDao;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedLunaMedia;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.talrabex.insight.server.SimpleDate;
import com.techempower.ReflectiveComparator;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * A facade over the DAOs. Methods that change users, presentations, slides or groups are
 * synchronized on this instance, so they run one at a time.
 * <p>
 * Facade over media groups and annotations. Annotation writes go to the database first and are
 * then mirrored into Solr; most annotation calls cast annotationDao to JdbcAnnotationDao, so any
 * other AnnotationDao fails with ClassCastException.
 */
public class StandardInsight implements InsightFacade {

    /**
     * Cap used by the getMediaFromSearchResult overloads that take no maximum, and by
     * findAnnotations(MediaSearchCriteria). A result with 300 hits yields at most 250 media or
     * annotations through those paths.
     */
    private static int DEFAULT_MAX_MEDIA = 250;

    /**
     * Resolution level granted for any media in a public collection.
     * Level 5 reaches the source URL case in getLunaMedia, so public media get the source URL and
     * every smaller size.
     */
    private static int PUBLIC_MEDIA_MAX_RESOLUTIONS = 5;

    /**
     * Standard logging.
     */
    private static Log log = LogFactory.getLog(StandardInsight.class);

    /**
     * Set to true by requestMaintenance and resetLunaCaches and cleared when maintenance ends.
     * requestMaintenance and resetLunaCaches refuse to start while it is true.
     * isMaintenanceInProgress reports it.
     */
    private boolean maintenanceInProgress = false;

    /**
     * Login used by publishDistributedContent when this instance is not the content distributor;
     * the collections it is authorized for are the ones published.
     */
    private String contentDistributionLogin;
    private String contentDistributionPassword;
    /**
     * Upper bound on the documents fetched by the all-media search in generateSiteMap.
     */
    private int searchLimit;
    /**
     * Only values above zero reach AnnotationSearcher, in both annotation search methods; the
     * default -1 leaves the searcher's own distance in place.
     */
    private int searchDist = -1; //the word distance for search annotations
    /**
     * Applied only in findAnnotationGroupInMedia, and only when above zero;
     * findMediaIdsByAnnotations never passes it on.
     */
    private int maxCharDist = -1; //the character distance for search annotations


    // DAOs keyed by media collection type
    /**
     * Keyed by collection type, as read from getMediaCollectionType or
     * MediaCollection.getCollectionType. "legacy" is also used as a key for media that has no known
     * collection. Iteration follows insertion order.
     */
    protected LinkedHashMap<String, MediaDao> mediaDao;
    /**
     * Field DAOs keyed the same way as mediaDao. When a collection's type has no entry here,
     * getMediaFields returns null, and getMediaCollection then suspends that collection.
     */
    protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;

    /**
     * Index-backed lookup of publisher media records by id or URI, plus suggestions and
     * per-collection counts. When it is null, setMediaCount leaves collection counts untouched.
     */
    protected LunaMediaDAO<W4Facets,String> lunaMediaDAO;


    // Standard DAO's
    private MediaFieldRelationDao mediaFieldRelationDao;
    /**
     * Runs the plain media searches behind findMedia and findMediaRandomized.
     */
    private MediaSearchDao mediaSearchDao;
    /**
     * initialize casts this to LuceneFacetsDao, so any other FacetsDao implementation fails there
     * with ClassCastException.
     */
    protected FacetsDao facetsDao;
    protected MediaCollectionDao mediaCollectionDao;
    /**
     * The token-based authenticate casts this to JdbcAuthenticationDao inside a try block, so with
     * another implementation that step only logs the ClassCastException.
     */
    private AuthenticationDao authenticationDao;
    private MediaGroupsDao mediaGroupsDao;
    private PresentationDao presentationDao;
    private AnnotationDao annotationDao;
    /**
     * initialize calls setAllMediaCollections on it without a null check. It must therefore be set
     * whenever mediaFieldDao and mediaCollectionDao are both set.
     */
    protected LegacyAnnotationDao legacyAnnotationDao;
    private FoldersDao foldersDao;
    private SendEmailDao sendEmailDao;
    protected ContentDistributionDao contentDistributionDao;
    private AnalyticsDao analyticsDao;
    private ApplicationConfigurationDao applicationConfigurationDao;
    private TinyUrlDao tinyUrlDao;
    private ResumptionTokenDao resumptionTokenDao;
    private UserActivityDao userActivityDao;
    private FailedLoginAttemptDao failedLoginAttemptDao;
    private MediaFieldStandardDao mediaFieldStandardDao;
    private MediaStandardFieldDao mediaStandardFieldDao;
    private MediaManifestDao manifestDao;
    /**
     * Holds every Maintainable DAO registered by the setters. setMaintainableObjects must be
     * called before any setter that passes a single Maintainable, because addMaintainable throws
     * while this list is null. A later call to setMaintainableObjects replaces the list and drops
     * what was registered before.
     */
    private List<Maintainable> maintainableObjects;
    private LibraryHttpDao libraryHttpDao;
    private CategoriesDao categoriesDao;
    /**
     * Holds annotation documents and one parent document per media. In this class each write to it
     * follows the database write it mirrors.
     */
    private SolrServerAnnotationDAO solrAnnotationDao;

    /**
     * Fair lock: waiting threads acquire it in arrival order. It serializes group saves across the
     * synchronized methods and addMediaToDefaultGroup(Media, User).
     */
    private final ReentrantLock addToMediaGroupLock = new ReentrantLock(true);

    /**
     * Memo of isPublicCollection answers, filled lazily. No method in this class clears it, and
     * purgeCaches leaves it alone.
     */
    protected Map<String,Boolean> collectionIsPublicMap = null;

    // caches
    protected Cache<String, Integer> mediaCountCache = null;
    /**
     * Keyed by the authenticable's trimmed toString, a colon and the category id, so two
     * authenticables whose toString is equal share entries.
     */
    protected Cache<String, List<MediaCollection>> categoryCollectionCache = null;
    /**
     * Controls only writes to the two caches. When false, reads still consult the empty caches, so
     * every count and category list is recomputed on each call.
     */
    protected boolean cachesEnabled = false;
    
    /**
     * Builds the count cache lazily: at most 100 collections, each entry dropped one day after it
     * was written. getMediaCountFromCache calls it whenever purgeCaches has nulled the field.
     */
    private synchronized void initializeMediaCountCache(){
	CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
	builder.maximumSize(100).expireAfterWrite(1,TimeUnit.DAYS);
	mediaCountCache = builder.build();
    }

    /**
     * The cache must already exist; getMediaCountFromCache creates it before it reaches this call.
     */
    private void addToMediaCountCache(String cid, int count){
	if (cachesEnabled)
	    mediaCountCache.put(cid, count);
    }
    
    /**
     * Holds at most 100 authenticable-and-category entries, each kept for seven days after it was
     * written.
     */
    private synchronized void initializeCategoryCollectionCache(){
	CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
	builder.maximumSize(100).expireAfterWrite(7,TimeUnit.DAYS);
	categoryCollectionCache = builder.build();
    }

    /**
     * Writes under the same key format that getCollectionsByCategory reads, so a change to the key
     * must be made in both places.
     */
    private void addToCategoryCollectionCache(Authenticable authenticable, int categoryId, List<MediaCollection> collList){
	if(cachesEnabled)
	    categoryCollectionCache.put(authenticable.toString().trim()+":"+categoryId,collList);
    }

    /**
     * Nulls both caches rather than emptying them. The next reader rebuilds an empty one lazily,
     * so counts and category lists are recomputed after maintenance.
     */
    private void purgeCaches(){
	mediaCountCache = null;
	categoryCollectionCache = null;
    }

    // Setters
    // -----------------------------------------------------------------------------------------------------------------

    public void setMaintainableObjects(List<Maintainable> list) {
	// Must be injected before the DAO setters; see addMaintainable.
	this.maintainableObjects = list;
    }

    public void setContentDistributionLogin(String contentDistributionLogin) {
	this.contentDistributionLogin = contentDistributionLogin;
    }

    public void setContentDistributionPassword(String contentDistributionPassword) {
	this.contentDistributionPassword = contentDistributionPassword;
	addMaintainable(contentDistributionPassword);
    }

    public LunaMediaDAO<W4Facets, String> getLunaMediaDAO() {
	return lunaMediaDAO;
    }

    public void setLunaMediaDAO(LunaMediaDAO<W4Facets,String> dao) {
	this.lunaMediaDAO = dao;
    }

    public void setMediaDao(LinkedHashMap<String, MediaDao> mediaDao) {
	this.mediaDao = mediaDao;
	// Registers every Maintainable value of the map. The map itself is not Maintainable, so this
	// goes through the LinkedHashMap branch, which creates the list if needed.
	addMaintainable(mediaDao);
    }

    public void setMediaFieldDao(LinkedHashMap<String, MediaFieldDao> mediaFieldDao) {
	this.mediaFieldDao = mediaFieldDao;
	addMaintainable(mediaFieldDao);
    }

    public void setMediaFieldRelationDao(MediaFieldRelationDao mediaFieldRelationDao) {
	this.mediaFieldRelationDao = mediaFieldRelationDao;
	addMaintainable(mediaFieldRelationDao);
    }

    public void setMediaSearchDao(MediaSearchDao mediaSearchDao) {
	this.mediaSearchDao = mediaSearchDao;
	addMaintainable(mediaSearchDao);
    }

    public void setFacetsDao(FacetsDao facetsDao) {
	this.facetsDao = facetsDao;
	addMaintainable(facetsDao);
    }

    public void setMediaCollectionDao(MediaCollectionDao mediaCollectionDao) {
	this.mediaCollectionDao = mediaCollectionDao;
	addMaintainable(mediaCollectionDao);
    }

    public void setAuthenticationDao(AuthenticationDao authenticationDao) {
	this.authenticationDao = authenticationDao;
	addMaintainable(authenticationDao);
    }

    public void setMediaGroupsDao(MediaGroupsDao mediaGroupsDao) {
	this.mediaGroupsDao = mediaGroupsDao;
	addMaintainable(mediaGroupsDao);
    }

    public void setFoldersDao(FoldersDao foldersDao) {
	this.foldersDao = foldersDao;
	addMaintainable(foldersDao);
    }

    public void setPresentationDao(PresentationDao presentationDao) {
	this.presentationDao = presentationDao;
	addMaintainable(presentationDao);
    }

    public void setAnnotationDao(AnnotationDao annotationDao) {
	this.annotationDao = annotationDao;
	addMaintainable(annotationDao);
    }

    public void setTinyUrlDao(TinyUrlDao tinyUrlDao) {
	this.tinyUrlDao = tinyUrlDao;
	addMaintainable(tinyUrlDao);
    }

    public void setManifestDao(MediaManifestDao manifestDao) {
	this.manifestDao = manifestDao;
	addMaintainable(manifestDao);
    }

    public void setLegacyAnnotationDao(LegacyAnnotationDao legacyAnnotationDao) {
	this.legacyAnnotationDao = legacyAnnotationDao;
	addMaintainable(legacyAnnotationDao);
    }

    public void setSendEmailDao(SendEmailDao sendEmailDao) {
	this.sendEmailDao = sendEmailDao;
	addMaintainable(sendEmailDao);
    }

    public void setContentDistributionDao(ContentDistributionDao contentDistributionDao) {
	this.contentDistributionDao = contentDistributionDao;
	addMaintainable(contentDistributionDao);
    }

    public void setApplicationConfigurationDao(ApplicationConfigurationDao applicationConfigurationDao) {
	this.applicationConfigurationDao = applicationConfigurationDao;
	addMaintainable(applicationConfigurationDao);
    }

    public void setAnalyticsDao(AnalyticsDao analyticsDao) {
	this.analyticsDao = analyticsDao;
	addMaintainable(analyticsDao);
    }

    public void setResumptionTokenDao(ResumptionTokenDao resumptionTokenDao) {
	this.resumptionTokenDao = resumptionTokenDao;
	addMaintainable(resumptionTokenDao);
    }
    
    public void setUserActivityDao(UserActivityDao userActivityDao) {
	this.userActivityDao = userActivityDao;
	addMaintainable(userActivityDao);
    }

    public void setSearchLimit(int searchLimit) {
	this.searchLimit = searchLimit;
    }

    public void setFailedLoginAttemptDao(FailedLoginAttemptDao failedLoginAttemptDao) {
        this.failedLoginAttemptDao = failedLoginAttemptDao;
	addMaintainable(failedLoginAttemptDao);
    }

    public void setMediaFieldStandardDao(MediaFieldStandardDao mediaFieldStandardDao) {
	this.mediaFieldStandardDao = mediaFieldStandardDao;
	addMaintainable(mediaFieldStandardDao);
    }

    public void setMediaStandardFieldDao(MediaStandardFieldDao mediaStandardFieldDao) {
	this.mediaStandardFieldDao = mediaStandardFieldDao;
	addMaintainable(mediaStandardFieldDao);
    }
    
    public void setLibraryHttpDao(LibraryHttpDao libraryHttpDao) {
	this.libraryHttpDao = libraryHttpDao;
	addMaintainable(libraryHttpDao);
    }

    public void setCategoriesDao(CategoriesDao categoriesDao) {
	this.categoriesDao = categoriesDao;
	addMaintainable(categoriesDao);
    }

    public void setSolrAnnotationDao(SolrServerAnnotationDAO solrAnnotationDao) {
	this.solrAnnotationDao = solrAnnotationDao;
	addMaintainable(solrAnnotationDao);
    }


    // Media Getters
    // ------------------------------------------------------------------------------------------------

    @Override
    public Media getMedia(Credentials credentials, Object id) {
	// Delegates with field values left out and no cache refresh.
	return getMedia(credentials, id, false);
    }
    
    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues) {
	// Same as the three-argument form, with updateCache false.
	return getMedia(credentials, id, includeMediaFieldValues, false);
    }

    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues, boolean updateCache) throws DataAccessException {
	Media media = null;

	// Null credentials are refused up front, because getLunaMedia reads the maximum resolution
	// from them.
	if (credentials == null) {
	    throw new InvalidParameterException("Credentials cannot be null!");
	}

	// An all-digit id, given either as a String or as a number, becomes an Integer, so "42" and 42
	// both take the external-media branch. A value with non-digits, such as an id containing '~',
	// stays as it was. Digit strings too large for int become -1 through toInt's default.
	if (NumberUtils.isDigits(String.valueOf(id))) {
	    id = NumberUtils.toInt(String.valueOf(id), -1);
	}

	// Strings go to the index lookup by id. URIs go to the lookup by URI, which also replaces the
	// URI with the stored media id.
	if (id instanceof String) {
	    media = getLunaMedia(credentials, (String)id, includeMediaFieldValues, updateCache);
	} else if (id instanceof URI) {
	    media = getLunaMedia(credentials, (URI)id, includeMediaFieldValues, updateCache);
	} else if (id instanceof Integer) {
	    // Integer ids name external media rows in the "legacy" DAO. When such a row has an object
	    // id in media-id format, that media is also loaded through getLunaMedia. If it returns
	    // null, the whole result becomes null. If the credentials lack permission, its
	    // InsufficientPermissionException propagates.
	    ExternalMedia externalMedia = getExternalObjectDataMedia(String.valueOf(id));
	    media = externalMedia;
	    if (externalMedia.getObjectId() != null) {
		id = externalMedia.getObjectId();
		if (NumberUtils.isDigits(String.valueOf(id))) {
		    id = NumberUtils.toInt(String.valueOf(id), -1);
		}
		// An object id made only of digits became an Integer just above, so it skips the
		// linked-media check and the external media is returned as is.
		if (id instanceof String) {
		    if (InsightCoreUtils.isValidLunaMediaIdFormat(String.valueOf(id))) {
			if (getLunaMedia(credentials, (String)id, includeMediaFieldValues, updateCache) == null) {
			    media = null;
			}
		    }
		}
	    }
	} else {
	    // Any other type, for example a null id, is only logged, and null is returned.
	    log.info("Unknown media id: [" + id + "]");
	}
	return media;
    }

    @Override
    public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable) {
	return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA,false);
    }

    @Override
    public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable, boolean includeMediaFieldValues) {
	return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA, includeMediaFieldValues);
    }

    @Override
    public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable, int maximum, boolean includeMediaFieldValues) {
	// Returns an empty list for a null or empty result. Otherwise it returns the media in result
	// order, with unloadable entries left out.
	List<Media> toReturn = new ArrayList<Media>();
	Media m = null;

	if ((sr == null) || sr.isEmpty()) {
	    return toReturn;
	}
	for (Result r: sr.getResults()) {
	    // A negative maximum means no limit, and a maximum of 0 returns an empty list at once. The
	    // check runs before each lookup, so results that are skipped because they are null or
	    // forbidden do not count toward the limit.
	    if (maximum >= 0 && toReturn.size() >= maximum) {
		return toReturn;
	    }
	    if(r != null) {
		// A permission or parameter failure drops only that result; exceptions of other types
		// propagate out of the loop.
		try {
		    m = getMedia(authenticable.getCredentials(), r.getIdentity(), includeMediaFieldValues);
		} catch (InvalidParameterException e) {
		    m = null;
		} catch (InsufficientPermissionException e) {
		    m = null;
		}
		if (m != null) {
		    toReturn.add(m);
		}
	    }
	}
	return toReturn;
    }

    /**
     * When true, media is built from the index record already fetched. When false, the DAO reloads
     * it by id. This flag also picks between the group-id path and the search path for collections,
     * and between cached and facet-based media counts.
     */
    protected boolean isLuna7 = true;

    /**
     * Looks the media up by URI. The record found supplies the real media id that is used for the
     * collection type.
     */
    private LunaMedia getLunaMedia(Credentials credentials, URI id, boolean includeMediaFieldValues, boolean updateCache)
	throws InsufficientPermissionException {
	return getLunaMedia(credentials,id.toString(),includeMediaFieldValues,updateCache,true);
    }

    /**
     * Looks the media up directly by media id.
     */
    private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues, boolean updateCache)
	throws InsufficientPermissionException {
	return getLunaMedia(credentials,id,includeMediaFieldValues,updateCache,false);
    }

    /**
     * Builds a copy of an index media record holding only what the credentials allow. Public
     * collections get level PUBLIC_MEDIA_MAX_RESOLUTIONS. For other collections
     * retrieveMaxResolution on the collection id decides, and a negative level throws
     * InsufficientPermissionException. Returns null when no index record exists, when the DAO
     * returns no media, or when that media has no collection.
     */
    private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues, boolean updateCache, boolean isUri)
	throws InsufficientPermissionException {
	LunaMedia toReturn = null;

	log.debug("getLunaMedia(..): id = "+id);

	PublisherMedia pm = null;

	// By id this is one direct lookup. By URI at most one match is requested, and its "id" field
	// replaces the URI, so that getMediaCollectionType receives a media id.
	if(!isUri)
	    pm = lunaMediaDAO.findByMediaId(id);
	else {
	    List<String> uriList = new ArrayList<String>();
	    uriList.add(id);
	    List<PublisherMedia> pms = lunaMediaDAO.findByUriList(uriList, 1);
	    if(pms != null && pms.size() > 0) {
		pm = pms.get(0);
		id = pm.getFieldValue("id");
	    }
	}

	if(pm == null) {
	    return null;
	}

	log.debug("getLunaMedia(..): pm = "+pm);

	// An unknown collection maps to "legacy". The type must have an entry in mediaDao, or the get
	// below throws NullPointerException.
	String cType = getMediaCollectionType(id);

	LunaMedia media = null;
	// With isLuna7 the record already fetched is reused. Otherwise the DAO reloads the media by
	// id, and pm only serves to prove that the media exists.
	if (isLuna7)
	    media = mediaDao.get(cType).getLunaMedia(pm,updateCache);
	else
	    media = mediaDao.get(cType).getLunaMedia(id, updateCache);

	if ((media != null) && (media.getCollection() != null)) {
	    // Example: in a non-public collection where retrieveMaxResolution returns 3, the copy gets
	    // URL sizes 0 to 3 only; if it returns -1, the call throws.
	    int maxResolution = media.getCollection().isPublicCollection() ? PUBLIC_MEDIA_MAX_RESOLUTIONS : credentials.retrieveMaxResolution(media.getCollection().getId());
	    log.info("getLunaMedia:credentials " + credentials);
	    log.info("getLunaMedia:media " + media + " ; "+ maxResolution);
	    log.info("getLunaMedia:mediaCollection " + media.getCollection() + " ; "+ media.getCollection().isPublicCollection());
	    if (maxResolution < 0) {
		log.info("No Permission for media: " + media);
		media = null;
		throw new InsufficientPermissionException("No permisions for this collection");
	    } else {
		// Shared collections produce a SharedLunaMedia, so the miscInfo of a shared source can be
		// copied at the end.
		if (media.getCollection() instanceof SharedMediaCollection) {
		    toReturn = new SharedLunaMedia();
		} else {
		    toReturn = new LunaMedia();
		}

		// Max Height & Width => pull info from the image DB if needed
		toReturn.setMaxLevel(media.getMaxLevel());
		// The maximum sizes start as the stored ones. Only the legacy branch below can lower them.
		toReturn.setMaxWidth(media.getMaxWidth());
		toReturn.setMaxHeight(media.getMaxHeight());

                // Only legacy DAOs below public level replace the maximum width and height. The
                // new values are those of the image file at index maxResolution in the DAO's list
                // of image files.
                MediaDao mdao = mediaDao.get(cType); // Lookup media dao by collection type
		// For LegacyMediaDao objects where we need to adjust max values
		if ((mdao instanceof LegacyMediaDao) && maxResolution < PUBLIC_MEDIA_MAX_RESOLUTIONS) {


		    // Any failure here is printed and ignored, such as having fewer than maxResolution + 1
		    // image files. The full stored sizes then stay in place.
		    try {

		    	// Get ImageFiles data from Solr
			Vector<ImageFile> mediaImageData  = ((LegacyMediaDao)mdao
							    ).getImageFilesFromSolr(media.getId());

			// Image size at the permitted resolution
			double newMaxWidth = mediaImageData.get(maxResolution).getImageSize().getWidth();
			double newMaxHeight = mediaImageData.get(maxResolution).getImageSize().getHeight();

                        log.debug("newMaxWidth:"+newMaxWidth+" newMaxHeight:"+newMaxHeight);

			// Reset max values to sizes supported by the user's credentials
			toReturn.setMaxWidth((int) newMaxWidth);
			toReturn.setMaxHeight((int) newMaxHeight);
		    } catch(Exception e) {
			e.printStackTrace();
		    }
		}

		// The identity fields are copied so the copy can be looked up again by the same ids as the
		// stored media.
		toReturn.setObjectId(media.getObjectId());
		toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
		toReturn.setMediaId(media.getMediaId());
		toReturn.setId(media.getId());
		toReturn.setFormat(media.getFormat());
		toReturn.setDisplayTitle(media.getDisplayTitle());
		// The collection is loaded again through getMediaCollection, which also fills in its
		// fields and media count. It can be null when that collection's type has no field DAO and
		// was suspended.
		toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
		toReturn.setPermittedUsers(media.getPermittedUsers());
		toReturn.setCollectionOwner(media.getCollectionOwner());

                toReturn.setRefImageDim(media.getRefImageDim());

                // The institution id is read from the DAO's collection, which the outer check has
                // already shown is not null.
                if (media.getCollection() != null) {
                                toReturn.setInstitutionId(media.getCollection().getInstitutionId());
                }

		// The stored media is given the reloaded collection before its field values are read, so
		// the field DAO sees the same collection as the copy.
		if (includeMediaFieldValues) {
		    media.setCollection(toReturn.getCollection());
		    toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
		}
		else {
		    toReturn.setFieldValues(new ArrayList<>());
		}
		if (media.getType() != null) {
		    toReturn.setMediaType(media.getType().toString());
		}

		log.debug("ObjectId:" +toReturn.getObjectId());
		log.debug("UniqueCollectionId:" +toReturn.getUniqueCollectionId());
		log.debug("MediaId:" +toReturn.getMediaId());
		log.debug("Id:" +toReturn.getId());
		log.debug("Format:" +toReturn.getFormat());
		log.debug("DisplayTitle:" +toReturn.getDisplayTitle());
		log.debug("MaxHeight:" +toReturn.getMaxHeight());
		log.debug("MaxLevel:" +toReturn.getMaxLevel());
		log.debug("MaxWidth:" +toReturn.getMaxWidth());
		log.debug("Collection:" +toReturn.getCollection());
		log.debug("MediaType:" +toReturn.getMediaType());
		log.debug("max:"+maxResolution);

		// The cases fall through with no break. Level 8 copies the source URL and sizes 4 down to
		// 0, and level 3 copies sizes 3 down to 0. Levels 5 to 8 add only the source URL beyond
		// size 4. A level above 8 matches no case and copies no URL.
		switch (maxResolution) {
		case 8: toReturn.setUrlSource(media.getUrlSource());
		case 7: toReturn.setUrlSource(media.getUrlSource());
		case 6: toReturn.setUrlSource(media.getUrlSource());
		case 5: toReturn.setUrlSource(media.getUrlSource());
		case 4: toReturn.setUrlSize4(media.getUrlSize4());
		case 3: toReturn.setUrlSize3(media.getUrlSize3());
		case 2: toReturn.setUrlSize2(media.getUrlSize2());
		case 1: toReturn.setUrlSize1(media.getUrlSize1());
		case 0: toReturn.setUrlSize0(media.getUrlSize0());
		}
		// Below level 5, any non-image media still gets the source URL; images do not.
		if (maxResolution < 5 && media.getType() != Media.MediaType.IMAGE) {
		    toReturn.setUrlSource(media.getUrlSource());
		}
		// The reference media URL and the URI are copied whenever present, whatever the level.
		if (media.getUrlRefMedia() != null) {
		    toReturn.setUrlRefMedia(media.getUrlRefMedia());
		}

		if (media.getUri()!=null)
		    toReturn.setUri(media.getUri());

		if (media instanceof SharedLunaMedia) {
		    ((SharedLunaMedia)toReturn).setMiscInfo(((SharedLunaMedia)media).getMiscInfo());
		}
	    }
	}
	return toReturn;
    }

  /**
   * Builds a view of a cache LunaMedia item to send to the client.  This prevents non-cache
   * data being streamed up to the client and also set the proper authored values per resolution.
   * <p/>
   * This can throw an insufficient permissions exception if the user has no permission
   * for the collection of the particular media.
   *
   * @param credentials
   * @param id                     - the path to media item
   * @param includeMediaFieldValue - whether or not we should load media field values.
   * @return
   * @throws InsufficientPermissionException
   */
  private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValue)
      throws InsufficientPermissionException {

    // Unlike the five-argument variant, this reads the media straight from the DAO by id, with no
    // index lookup first. It copies no URI, reference URL or shared info, and adds the source URL
    // below level 5 only for books. findMediaByGroupAllCollections uses it.
    LunaMedia toReturn = null;

    // first get the collection type
    String cType = getMediaCollectionType(id);

    // A null media, or a media with no collection, makes the method return null instead of
    // throwing.
    LunaMedia media = mediaDao.get(cType).getLunaMedia(id);

    if (media != null && media.getCollection() != null) {

      int maxResolution = media.getCollection().isPublicCollection() ?
          PUBLIC_MEDIA_MAX_RESOLUTIONS : credentials.retrieveMaxResolution(media.getCollection().getId());

      log.debug("getLunaMedia:credentials " + credentials);
      log.debug("getLunaMedia:media " + media + " ; " + maxResolution);
      log.debug("getLunaMedia:mediaCollection " + media.getCollection() + " ; " + media.getCollection().isPublicCollection());

      if (maxResolution < 0) {
        log.info("No Permission for media: " + media);
        media = null;
        throw new InsufficientPermissionException("No permisions for this collection");
      }
      toReturn = new LunaMedia();
      toReturn.setObjectId(media.getObjectId());
      toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
      toReturn.setMediaId(media.getMediaId());
      toReturn.setId(media.getId());
      toReturn.setDisplayTitle(media.getDisplayTitle());
      toReturn.setMaxHeight(media.getMaxHeight());
      toReturn.setMaxLevel(media.getMaxLevel());
      toReturn.setFormat(media.getFormat());
      toReturn.setMaxWidth(media.getMaxWidth());
      // Here the institution id comes from the reloaded collection, so a suspended collection
      // leaves it unset.
      toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
      toReturn.setPermittedUsers(media.getPermittedUsers());
      toReturn.setCollectionOwner(media.getCollectionOwner());

      if (toReturn.getCollection() != null) {
        toReturn.setInstitutionId(toReturn.getCollection().getInstitutionId());
      }

      // Field values are read against the DAO's media, not against the reloaded collection.
      if (includeMediaFieldValue) {
        toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
      } else {
        toReturn.setFieldValues(new ArrayList<MediaFieldValue>());
      }

      // need to set the media type first from the original object
      if (media.getType() != null) {
        toReturn.setMediaType(media.getType().toString());
      }

      // fall through on purpose: each resolution also gets all lower sizes
      switch (maxResolution) {
        // Example: level 3 sets sizes 3, 2, 1 and 0, and level 6 also sets the source URL.
        case 8:
          toReturn.setUrlSource(media.getUrlSource());
        case 7:
          toReturn.setUrlSource(media.getUrlSource());
        case 6:
          toReturn.setUrlSource(media.getUrlSource());
        case 5:
          toReturn.setUrlSource(media.getUrlSource());
        case 4:
          toReturn.setUrlSize4(media.getUrlSize4());
        case 3:
          toReturn.setUrlSize3(media.getUrlSize3());
        case 2:
          toReturn.setUrlSize2(media.getUrlSize2());
        case 1:
          toReturn.setUrlSize1(media.getUrlSize1());
        case 0:
          toReturn.setUrlSize0(media.getUrlSize0());
          break;
        // Levels above 8 or below 0 reach here and leave every URL unset.
        default:
          break;
      }

      // books always get the source url, even below full resolution
      if (maxResolution < 5 && (media.getType() == Media.MediaType.BOOK)) {
        toReturn.setUrlSource(media.getUrlSource());
      }
    }
    return toReturn;
  }
  
  /**
   * Always asks the "legacy" DAO, whatever the id. The DAO is expected to return a media, whose
   * field values are then reset to an empty list.
   */
  public ExternalMedia getExternalObjectDataMedia(String id) {
    ExternalMedia media = mediaDao.get("legacy").getExternalMedia(id);
    media.setFieldValues(new ArrayList<MediaFieldValue>());
	return media;
  }

  /**
   * Returns null, not an empty list, when the collection's type has no field DAO;
   * getMediaCollection treats that null as the signal to suspend the collection. Otherwise the
   * fields come back sorted by display name.
   */
  @Override
  public List<MediaField> getMediaFields(final MediaCollection mc) {
    String collectionType = mc.getCollectionType();
    MediaFieldDao dao = mediaFieldDao.get(collectionType);
    if (dao == null) {
      log.error("Could find collection type = " + collectionType + " Collection ID: " + mc.getId());
      return null;
    }
    List<MediaField> mediaFields = dao.getAllMediaFields(mc);
    sortMediaFields(mediaFields);
    return mediaFields;
  }

  @Override
  public List<MediaField> getMediaFields(final List<MediaCollection> mediaCollections) {
    List<MediaField> mediaFields = new ArrayList<MediaField>();

    // if this is only one collection then go with the single collection strategy.
    if ( ! CollectionUtils.isEmpty(mediaCollections) && mediaCollections.size() <= 1) {
      mediaFields = getMediaFields(mediaCollections.get(0));
      sortMediaFields(mediaFields);
    } else {
      // all collections or multiple collections:
      // shared media fields plus the preview ones
      mediaFields.addAll(getCrossCollectionMediaFields(mediaCollections));
      // Cross-collection fields come first and preview fields after them, each block sorted
      // separately. The combined list is therefore not sorted as a whole and can repeat a field
      // that appears in both blocks.
      mediaFields.addAll(getPreviewMediaFields(mediaCollections));
    }

    return mediaFields;
  }

  @Override
  public List<MediaField> getCrossCollectionMediaFields(final List<MediaCollection> mediaCollections) {
    List<MediaField> mediaFields = new ArrayList<MediaField>();
    // The LinkedHashSet removes duplicate DAO instances, so a DAO mapped under several types is
    // asked only once, in map order.
    for (MediaFieldDao mfd : new LinkedHashSet<MediaFieldDao>(mediaFieldDao.values())) {
      mediaFields.addAll(mfd.getCrossCollectionMediaFields(mediaCollections));
    }
    sortMediaFields(mediaFields);
    return mediaFields;
  }

  @Override
  public List<MediaField> getPreviewMediaFields(final List<MediaCollection> mediaCollections) {
    List<MediaField> mediaFields = new ArrayList<MediaField>();
    for (MediaFieldDao mfd : new LinkedHashSet<MediaFieldDao>(mediaFieldDao.values())) {
      mediaFields.addAll(mfd.getPreviewMediaFields(mediaCollections));
    }
    sortMediaFields(mediaFields);
    return mediaFields;
  }

  /**
   * Matches the field name ignoring case, and the first match wins. The collection's type must
   * have a field DAO, since a null field list cannot be iterated.
   */
  @Override
  public MediaField getMediaField(final MediaCollection mc, final String fieldName) {
    List<MediaField> mediaFields = getMediaFields(mc);
    for (MediaField mf : mediaFields) {
      if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
        return mf;
      }
    }
    return null;
  }

  /**
   * Same matching over the list form of getMediaFields, so with several collections a field
   * present in both blocks is found in the cross-collection block first.
   */
  @Override
  public MediaField getMediaField(final List<MediaCollection> mcs, final String fieldName) {
    List<MediaField> mediaFields = getMediaFields(mcs);
    for (MediaField mf : mediaFields) {
      if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
        return mf;
      }
    }
    return null;
  }

  /**
   * One collection asks the index for prefix suggestions on the field's name, using an empty name
   * when mf is null. No collections or several collections go to the facet values keyed by the
   * field type, so mf must not be null there. A null facet map gives a null result.
   */
  @Override
  public List<String> mediaFieldSuggestionValues(List<MediaCollection> mcs, MediaField mf, String prefix) {
    List<String> suggestionValues = null;
    Map<String, String> toReturn = null;
    if ( ! CollectionUtils.isEmpty(mcs) && mcs.size() <= 1) {
      String fieldName = mf == null ? "" : mf.getFieldName();
      suggestionValues = lunaMediaDAO.suggestions(mcs, fieldName, prefix);

    } else {
      toReturn = facetsDao.getUniqueValues(mf.getType(), prefix);
      if ( toReturn != null) {
        suggestionValues = new ArrayList<String>(toReturn.values());
      }
    }
    return suggestionValues;
  }

  /**
   * One collection asks its type's field DAO. Otherwise the facet values keyed by mf's type are
   * used, with term passed where the suggestion path passes its prefix.
   */
  @Override
  public Map<String, String> getUniqueMediaFieldValues(String term, final List<MediaCollection> mcs, final MediaField mf) {
    Map<String, String> toReturn = null;
    if ( ! CollectionUtils.isEmpty(mcs) && mcs.size() <= 1) {
      MediaCollection collection = mcs.get(0);
      toReturn = mediaFieldDao.get(collection.getCollectionType()).getUniqueValues(term, collection, mf);
    } else {
      // go to the facets directly for multiple ones.
      toReturn = facetsDao.getUniqueValues(mf.getType(), term);
    }

    return toReturn;
  }

  @Override
  public MediaResult findMedia(final String mediaId, final Authenticable authenticable) {
    // Returns the first hit of a search for one id within the authenticable's collections. Returns
    // null for null input, for no hit, or for an invalid query.
    MediaResult result = null;
    if (mediaId != null && authenticable != null) {
      try {
        // The authenticable wraps the media collections to search in.
        MediaSearchCriteria criteria = new MediaSearchCriteria();
        criteria.setAuthenticable(authenticable);
        List<String> mediaIds = new ArrayList<String>();
        mediaIds.add(mediaId);

        // the fields of the media's own collection (its summary fields among them)
        criteria.setMediaFields(getMediaFields(MediaCollectionUtils.getSelectedCollections(authenticable.getMediaCollections(),
            InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId))));
        // Fields are limited to the media's own collection, derived from the id. findSpecificMedia
        // then limits the search to that single id.
        criteria.findSpecificMedia(mediaIds, authenticable.getMediaCollections());
        // The search starts at offset 0 and returns at most one document.
        MediaSearchResult searchResults = findMedia(criteria, 0, 1);
        if (searchResults != null && !searchResults.isEmpty()) {
          result = searchResults.getResults().get(0);
        }
      } catch (InvalidSearchQuery query) {
      }

    }
    return result;
  }

  @Override
  public List<Annotation> findAnnotationsByIds(List<Integer> annotIds) {
    return annotationDao.getAnnotations(annotIds);
  }

  @Override
  public MediaSearchResult findMedia(final MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments) {
    return findMedia(criteria, offset, maximumNumberOfDocuments, false);

  }

  @Override
  public MediaSearchResult findMedia(final MediaSearchCriteria criteria, int offset,
                                     int maximumNumberOfDocuments, boolean fullData) {
    MediaSearchResult msr = null;
    // Every exception inside this block is caught and logged, so on failure the method returns
    // null instead of throwing.
    try {
      // An annotation search returns early with the media that hold the matched annotations. They
      // come in no fixed order, because the ids pass through a HashSet. The offset and maximum
      // apply to annotations, not media, so 10 annotations on 3 media yield at most 3 results. A
      // null annotation list falls through to the plain search.
      if (criteria.isAnnotationSearch()) {
        List<Annotation> annots = getAnnotationsByCriteria(criteria, offset, maximumNumberOfDocuments);
        List<Integer> annotIds = new ArrayList<Integer>();
        if (annots != null)
        for(Annotation pa : annots) {
          annotIds.add(Integer.valueOf(pa.getId()));
        }

        if ( annots != null ) {
          Set<String> mediaIds = new HashSet<String>();
          for (Annotation annot : annots) {
            mediaIds.add(annot.getMediaId());
          }

          List<String> uniqueIds = new ArrayList<String>();
          uniqueIds.addAll(mediaIds);
          return mediaSearchByIds(criteria.getAuthenticable(), uniqueIds);
        }

      }

      // fullData picks the four-argument DAO search; when it is false the three-argument search is
      // used.
      if ( fullData ) {
        msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments, fullData);
      } else {
        msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments);
      }

      if (msr != null) {
        // Copies the value of the first field flagged as display title into the displayTitle
        // attribute, in place of the one read from Solr. A null value becomes the text "null"
        // through String.valueOf.
        for (Result result : msr.getResults()) {
          if (result instanceof LuceneMediaResult) {
            List<MediaFieldValue> mediaFieldValueList = ((LuceneMediaResult) result).getFieldValues();
            if (mediaFieldValueList != null) {
              for (MediaFieldValue fieldValue : mediaFieldValueList) {
                if (fieldValue.getField().isDisplayTitleField()) {
                  ((LuceneMediaResult) result).removeAttribute(LuceneDocumentFactory.LuceneAttribute.displayTitle.toString());
                  ((LuceneMediaResult) result).putAttribute(LuceneDocumentFactory.LuceneAttribute.displayTitle.toString(), String.valueOf(fieldValue.getValue()));
                  break;
                }
              }
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("Lucene search failed ", e);
    }
    return msr;
  }


  @Override
  public MediaSearchResult findMediaRandomized(final MediaSearchCriteria criteria, int maximumNumberOfDocuments) {
    // Each call passes a fresh clock value to the DAO as a string. Failures are logged and the
    // method returns null.
    MediaSearchResult msr = null;
    try {
      msr = mediaSearchDao.findMediaRandomized(criteria, maximumNumberOfDocuments, String.valueOf(System.currentTimeMillis()));
    } catch (Exception e) {
      log.error("Lucene search failed ", e);
    }
    return msr;
  }

  @Override
  public List<MediaResult> findMediaByGroup(final Authenticable authenticable, final MediaGroup group, int offset, int maxMedia) {
    List<MediaResult> toReturn = new ArrayList<MediaResult>();

    if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
      return toReturn;
    }
    // A negative maxMedia means the whole group. The window runs from offset to offset + maxMedia,
    // clipped to the list size. Example: with 12 ids, offset 10 and maxMedia 5, the window holds
    // ids 10 and 11. An offset beyond the list size makes subList throw.
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }
    List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    MediaSearchCriteria criteria = null;
    MediaSearchResult lunaMedia = null;
    MediaResult media;

    // One index search fetches every id in the window. On a query error lunaMedia stays null: ids
    // in media-id format are then dropped, while other ids still go through getMedia.
    try {
      criteria = new MediaSearchCriteria();
      criteria.findSpecificMedia(idList, authenticable.getMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);
      lunaMedia = findMedia(criteria, 0, idList.size());
    } catch (InvalidSearchQuery query) {
    }

    for (Object id : idList) {
      try {

        // Ids in media-id format are taken from the batch result, in group order. Other ids, such
        // as numeric external ids, are loaded one at a time.
        if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
          media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;
        } else {
          // not a luna media id, look it up directly
          media = getMedia(authenticable.getCredentials(), id, false);
        }

        if (media != null) {
          toReturn.add(media);
        }

      } catch (DataAccessException e) {
        log.error("Error getting media for " + group + " with id [" + id + "]", e);
      }
    }

    return toReturn;
  }

  @Override
  public MediaSearchResult mediaSearchByIds(final Authenticable authenticable, final List idList) {
    // authenticable must not be null. The criteria are attached to the result so callers can read
    // them back.
    List<MediaResult> toReturn = new ArrayList<MediaResult>();
 
    MediaSearchCriteria criteria = null;
    MediaSearchResult lunaMedia = null;
    MediaResult media;

    try {
      criteria = new MediaSearchCriteria();
      criteria.findSpecificMedia(idList, authenticable.getMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);
      lunaMedia = findMedia(criteria, 0, idList.size());
    } catch (InvalidSearchQuery query) {
    }

    // If the search failed or found nothing, the result is empty for every id, including ids not
    // in media-id format.
    if ( lunaMedia != null) {
      for (Object id : idList) {
        try {

          if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
            media = lunaMedia.getByIdentity(id);
          } else {
            // not a luna media id, look it up directly
            media = getMedia(authenticable.getCredentials(), id, false);
          }

          if (media != null) {
            toReturn.add(media);
          }

        } catch (DataAccessException e) {
          log.error("Error getting media for ids [" + idList + "]", e);
        }
      }
    }
    MediaSearchResult sr = new MediaSearchResult(toReturn);
    sr.setSearchCriteria(criteria);
    return sr;
  }

  @Override
  public MediaSearchResult mediaSearchByGroupAllCollections(final Authenticable authenticable, final MediaGroup group, int offset, int maxMedia) {

    // Returns null, not an empty result, when any input is missing or the group is empty.
    if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
      return null;
    }
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }
    // The ids are copied before slicing, so the search receives a view of a private list rather
    // than of the group's own list.
    List mids = new ArrayList(group.getMediaIds());
    List idList = mids.subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    return mediaSearchByIds(authenticable, idList);

  }
  
  @Override
  public List<MediaResult> findMediaByGroupAllCollections(final Authenticable authenticable, final MediaGroup group, int offset, int maxMedia) {
    List<MediaResult> toReturn = new ArrayList<MediaResult>();

    // Same window rules as findMediaByGroup.
    if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
      return toReturn;
    }
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }
    List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    MediaSearchCriteria criteria = null;
    MediaSearchResult lunaMedia = null;
    MediaResult media;

    try {
      criteria = new MediaSearchCriteria();
      // The search covers every collection, not only the authenticable's own.
      criteria.findSpecificMedia(idList, mediaCollectionDao.getAllMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);
      lunaMedia = findMedia(criteria, 0, idList.size());
    } catch (InvalidSearchQuery query) {
    }

    for (Object id : idList) {
      try {

        if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
          media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;
          // Each id in media-id format is loaded through the three-argument getLunaMedia with
          // field values. That call applies the credentials' resolution level and can throw
          // InsufficientPermissionException.
          media = getLunaMedia(authenticable.getCredentials(),(String) id,true);
        } else {
          // not a luna media id, look it up directly
          media = getMedia(authenticable.getCredentials(), id, false);
        }

        if (media != null) {
          toReturn.add(media);
        }

      } catch (DataAccessException e) {
        log.error("Error getting media for " + group + " with id [" + id + "]", e);
      }
    }

    return toReturn;
  }

  @Override
  public Facets getMediaFacets(MediaSearchResult searchResult, String sortOption) {
    // Facets are built from a result that has already been fetched; sortOption and the limit pass
    // straight to the facet DAO.
    return facetsDao.generateFacets(searchResult, sortOption);
  }
  
  @Override
  public Facets getMediaFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit){
    return facetsDao.generateFacets(searchResult, sortOption, userFacetLimit);
  }
  
  @Override
  public Facets getMediaFacets(MediaSearchCriteria criteria) {
	 
	 Facets facets = null;
	 if(criteria != null){
		 // The generated query string is only logged; the facets are built from the criteria
		 // themselves. Null criteria give null.
		 String generatedQueryString = LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria);
		 log.debug("generatedQueryString = " + generatedQueryString);
		 
		 facets = facetsDao.generateFacets(criteria);
	 }
	return facets;  
  }
  
  @Override
  public List<String> getAllFacetValues(){
	 // Casting null to a List selects the list overload, so the values cover the cross-collection
	 // and preview field sets.
	 return facetsDao.getFacetValues(getMediaFields((List<MediaCollection>) null));
  }  

  @Override
  public Facets getRelatedItemFacets(final MediaCollection mc, final String relatedItemField, final String prefix,
                                     final Authenticable authenticable) {
    return facetsDao.generateRelatedItemFacets(mc, relatedItemField, prefix, authenticable);
  }

  @Override
  public List<Pair> getCustomFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit, List<MediaField> customFacetFields) {
    // The pairs are sorted in place with FacetFieldComparator; a null list passes through
    // unchanged.
    List<Pair> facetList = facetsDao.generateCustomFacets(searchResult, sortOption, userFacetLimit,customFacetFields);
    if(facetList != null){
      Collections.sort(facetList, new FacetFieldComparator());
    }
    return facetList;
  }

  @Override
  public ExtendedCollectionProperties getDefaultExtendedCollectionProperties() {
    return mediaCollectionDao.getDefaultExtendedCollectionProperties();
  }

  @Override
  public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() {
    return mediaCollectionDao.getAllCollectionsExtendedCollectionProperties();
  }

  @Override
  public MediaCollection getMediaCollection(final String id) {
    // Returns null both for an unknown id and for a collection whose type has no field DAO, and
    // the latter is also suspended in the DAO. A collection without a positive media count gets
    // one from the count cache.
    MediaCollection mc = mediaCollectionDao.getMediaCollection(id);
    if (mc != null) {
      List<MediaField> mfs = getMediaFields(mc);
      if (mfs == null) {
        // no media field dao for the collection type: suspend the collection
        mediaCollectionDao.suspendMediaCollection(mc);
        return null;
      }
      mc.setMediaFields(mfs);
      if ( mc.getTotalMediaCount() <= 0 ) {
        setMediaCount(mc);
      }
    }

    return mc;
  }

  @Override
  public void setMediaCount(final MediaCollection mc) {
    if ( lunaMediaDAO != null ) {
      // Overwrites the count with the cached or freshly counted value. Does nothing while
      // lunaMediaDAO is unset.
      mc.setTotalMediaCount(getMediaCountFromCache(mc.getId()));
    }
  }

    @Override
    public List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup group) {
        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();

        if ((authenticable != null) && (group != null)) {
            String collId = null;
            List<MediaCollection> groupCollections = new ArrayList<MediaCollection>();
            // Without isLuna7, the group's media are loaded across all collections, and the
            // collection id is read from each result by its exact runtime class. Subclasses of the
            // three listed classes get a null id and are skipped.
            if (!isLuna7) {
                List<MediaResult> media = findMediaByGroupAllCollections(authenticable, group);
                for (Result m : media) {
                    if (m.getClass().toString().equalsIgnoreCase(LuceneMediaResult.class.toString())) {
                        LuceneMediaResult res = ((LuceneMediaResult) m);
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(res.getId().toString());
                    } else if (m.getClass().toString().equalsIgnoreCase(LunaMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((LunaMedia) m).getId().toString());
                    } else if (m.getClass().toString().equalsIgnoreCase(ExternalMedia.class.toString())) {
                        collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((ExternalMedia) m).getObjectId());
                    } else {
                        collId = null;
                    }

                    if (StringUtils.isNotEmpty(collId)) {
                        MediaCollection tempColl = getMediaCollection(collId);
                        if ((tempColl != null) && (!groupCollections.contains(tempColl))) {
                            groupCollections.add(tempColl);
                        }
                    }
                }
            } else {
                // collections are derived from the group's non-numeric media ids
                List<String> mediaIds = group.getMediaIds();
                if ((mediaIds != null) && (!mediaIds.isEmpty())) {
                    for (String id : mediaIds) {
                        // Numeric ids are skipped. An id whose collection is unknown or suspended
                        // gives a null collection and is skipped too.
                        if (!StringUtils.isNumeric(id)) {
                            collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(id);
                            MediaCollection tempColl = getMediaCollection(collId);
                            if ((tempColl != null) && (!groupCollections.contains(tempColl))) {
                                groupCollections.add(tempColl);
                            }
                        }
                    }
                }
            }

            // Availability is tested with contains, so MediaCollection equality decides the
            // outcome. The result keeps the order in which collections were first met in the
            // group.
            List<MediaCollection> userCollections = authenticable.getMediaCollections();

            for (MediaCollection mc : groupCollections) {
                if (!userCollections.contains(mc)) {
                    toReturn.add(mc);
                }
            }

        }

        return toReturn;
    }


    @Override
    public List<MediaCollection> getPublicMediaCollections() {
        log.debug("getPublicMediaCollections(): ");
        // Every call fills in each public collection's fields and count in place;
        // isPublicCollection and loadUserCollections both call this.
        List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
        log.debug("getPublicMediaCollections(): public media collections size = " + (mcs != null ? mcs.size() : 0));
        if (CollectionUtils.isNotEmpty(mcs)) {
            long start = System.currentTimeMillis();
            for (MediaCollection mc : mcs) {
                if (mc != null) {
                    log.debug("getPublicMediaCollections(): before getting media fields.");
                    mc.setMediaFields(getMediaFields(mc));
                    log.debug("getPublicMediaCollections(): before counts the number.");
                    setMediaCount(mc);
                    log.debug("getPublicMediaCollections(): after counts the number.");
                }
            }
            long end = System.currentTimeMillis();
            log.debug("getPublicMediaCollections(): total " + (end - start) / 1000L + " seconds.");
        }
        return mcs;
    }

    public ArrayList<MediaCollection> getMultipleMediaCollections(ArrayList ids) {

        ArrayList<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();

        // Every id must be a String. Unknown or suspended ids are skipped, and the rest are sorted
        // with MediaCollectionComparator.
        for (Object id : ids) {
            MediaCollection mc = null;
            mc = getMediaCollection((String) id);
            if (mc != null) {
                mediaCollections.add(mc);
            }

        }

        Collections.sort(mediaCollections, new MediaCollectionComparator());

        return mediaCollections;
    }

    @Override
    public Authenticable authenticate(String ipAddress) {
        // A matching IP range gets its authorized collections loaded onto it. Null means the
        // address matched no range.
        IpRange matchingIpRange = authenticationDao.authenticate(ipAddress);
        if (matchingIpRange != null) {
            matchingIpRange.setMediaCollections(getMultipleMediaCollections(
                    matchingIpRange.getCredentials().getAuthorizedCollectionIds()));
        }
        return matchingIpRange;
    }

    @Override
    public User getUser(String username) {
        // Looks the user up by name, passing a null IP address.
        return authenticationDao.getUser(username, null);
    }

    @Override
    public Authenticable authenticate(IpAddressUsernamePasswordToken token)
            throws DataAccessException {
        // There are three paths. An unknown user name leaves the decision wholly to the DAO's
        // authenticate. A disabled user is refused. An enabled user first refreshes the DAO's
        // collection list, then is authenticated again unless the current Shiro subject is already
        // signed in under the same name.
        User user = authenticationDao.getUser(token.getUsername(), token.getIpAddress());

        if (user == null) {
            // The DAO may return null here; loadUserCollections accepts null, and null is
            // returned.
            user = (User) authenticationDao.authenticate(token);
        } else if (user.isEnabled()) {
            // A DAO that is not a JdbcAuthenticationDao makes the cast fail. The exception is
            // logged and the login continues.
            try {
                ((JdbcAuthenticationDao) authenticationDao).setMediaCollectionList(mediaCollectionDao.getAllMediaCollections());
            } catch (Exception e) {
                log.error("Exception in authenticate()", e);
            }

            Subject subject = SecurityUtils.getSubject();
            // Once the Shiro subject is already authenticated as this username, the user loaded by
            // name is returned without checking the token again.
            if (!subject.isAuthenticated()
                    || !StringUtils.equals(String.valueOf(subject.getPrincipal()), token.getUsername())) {
                user = (User) authenticationDao.authenticate(token);
            }
        } else if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        // Collections, default collections and folders are reloaded on every path that returns a
        // user.
        loadUserCollections(user);
        return user;
    }

    @Override
    public Authenticable authenticate(
            String ipAddress, String username, String password)
            throws DataAccessException {
        IpAddressUsernamePasswordToken token =
                new IpAddressUsernamePasswordToken(username, password);
        // A null ipAddress is passed on as is; publishDistributedContent relies on this.
        token.setIpAddress(ipAddress);
        return authenticate(token);
    }

    @Override
    public Map<Integer, String> getAllUsers() {
        return authenticationDao.getAllUsersMap(false);
    }


    @Override
    public synchronized void processForgotPassword(
            String email, String ipAddress)
            throws DataAccessException {
        // The order matters: the new plain password is emailed first, then digested and saved, so
        // what is stored is the digest. If sending throws, saveUser is never reached and the old
        // password stays in force.
        User user =
                authenticationDao.getUserByEmailAddress(email, ipAddress);

        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        // The DAO generates a random password of ten characters.
        user.setPassword(authenticationDao.generateRandomPassword(10));
        sendEmailDao.sendForgotPassword(user.getEmail(), user.getFirstName(),
                user.getPassword());
        String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
        user.setPassword(encrptedPassword);
        saveUser(user);
    }

    @Override
    public synchronized void saveUser(User user) throws DataAccessException {
        // A disabled user is refused before anything is written. After the save, the user's
        // collections and folders are reloaded onto the same object.
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        authenticationDao.saveUser(user);
        loadUserCollections(user);
    }

    @Override
    public void registerUser(User user) throws AuthenticationFailureException, InsufficientPermissionException {
        // Registration stops when isUsernameTaken reports true. New users get the default
        // credentials, are enabled and saved. A failed email is only logged, so the account still
        // exists.
        if (isUsernameTaken(user.getUsername())) {
            throw new AuthenticationFailureException("Username is already taken.");
        }
        user.setCredentials(authenticationDao.getDefaultCredentials());
        user.setCredentialsId(authenticationDao.getDefaultCredentials().getId());
        user.setEnabled(true);
        saveUser(user);
        try {
            sendEmailDao.sendNewRegistrationEmail(user.getEmail(), user.getUsername());
        } catch (EmailFailureException e) {
            log.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean isUsernameTaken(String username) {
        return authenticationDao.isUniqueName(username);
    }

    @Override
    public boolean isUserEmailTaken(String userEmail, String ipAddress) {
        // True only when the lookup returns a user; an exception counts as not taken.
        boolean toReturn = false;
        User u = null;

        try {
            u = authenticationDao.getUserByEmailAddress(userEmail, ipAddress);
            if (u != null) {
                toReturn = true;
            }
        } catch (DataAccessException e) {
            // a failed lookup means the email is not taken
        }

        return toReturn;
    }


    @Override
    public List<Presentation> getPresentations(int sampleSize) {
        // Fills in the username of each presentation that lacks one.
        List<Presentation> presentation = presentationDao.getPresentations(sampleSize);
        addPresentationUsername(presentation);
        return presentation;
    }

    @Override
    public List<Presentation> getPresentations(User user) {
        // A disabled user is refused with AuthenticationFailureException.
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        return presentationDao.getPresentations(user);
    }

    @Override
    public Presentation getPresentation(User user, int presentationId) {
        if (!user.isEnabled()) {
            throw new AuthenticationFailureException("User not enabled.");
        }
        // Searches the user's own presentations in order; an id that is not theirs gives null.
        List<Presentation> presentations = getPresentations(user);
        for (Presentation p : presentations) {
            if (p == null) {
                continue;
            }
            if (p.getId() == presentationId) {
                return p;
            }
        }
        return null;
    }


    @Override
    public Presentation getPresentation(Authenticable authenticable, int pId, String password) {

        // Only a User can be the owner; an IP-range authenticable never is. Example: a public
        // presentation with password "p" is returned to a non-owner only if the given password is
        // exactly "p". A private one is never returned to a non-owner.
        User user = null;
        if (authenticable instanceof User) {
            user = (User) authenticable;
        }

        Presentation toReturn = null;
        Presentation p = null;

        p = presentationDao.getPresentation(pId);

        if (p != null) {
            //if the user is not null and he owns the presentation return it
            if ((user != null) && (user.getId() == p.getUserId())) {
                toReturn = p;
                //else if the presentation is publicly viewable then check the password if it exists and return it if it match
            } else if (p.isPubliclyViewable()) {

                //if the presentation has no password just return it
                if (StringUtils.isEmpty(p.getPassword())) {
                    toReturn = p;
                    //the presentation has a password so check and see that it matches
                } else if (passwordMatches(p.getPassword(), password)) {
                    toReturn = p;
                }
            }
        }

        return toReturn;
    }

    @Override
    public List<Presentation> getPublicPresentations(int sampleSize) {
        // Fetches three times sampleSize and walks the list from the end, taking public
        // presentations until sampleSize is reached. With sampleSize 4, 12 are fetched, and fewer
        // than 4 come back if not enough of them are public.
        List<Presentation> presentations = getPresentations(sampleSize * 3);
        List<Presentation> publicPresentations = new ArrayList<Presentation>();
        int publicPresentationSize = 0;
        for (int i = presentations.size() - 1; i >= 0; i--) {
            Presentation s = presentations.get(i);
            if (publicPresentationSize >= sampleSize) {
                break;
            }
            if (s == null) {
                continue;
            }
            if (s.isPubliclyViewable()) {
                publicPresentations.add(s);
                publicPresentationSize++;
            }
        }
        return publicPresentations;
    }

    @Override
    public List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria, User user) {
        List<Presentation> searchResults = executePresentationSearch(presentationSearchCriteria, user);

        // A non-blank search text reorders the results with DisplayableComparator. getSearchText
        // must not be null.
        if (!presentationSearchCriteria.getSearchText().trim().equals("")) {
            Collections.sort(searchResults, new DisplayableComparator(presentationSearchCriteria.getSearchText()));
        }

        addPresentationUsername(searchResults);
        return searchResults;
    }


    @Override
    public List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues)
            throws DataAccessException {
        return getSlides(authenticable, p, includeMediaFieldValues, null);
    }

    @Override
    public List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues, String lunaLibraryUrl)
            throws DataAccessException {

        // Slides are loaded before the null checks, and are returned without media when
        // authenticable or p is null. Media are attached to each slide's media entries in place.
        List<Slide> slides = presentationDao.getSlides(p);

        if ((authenticable != null) && (p != null)) {
            Media media = null;

            if (!CollectionUtils.isEmpty(slides)) {
                for (Slide slide : slides) {
                    Date slideStartTime = new Date();
                    for (SlideMedia sm : slide.getSlideImages()) {
                        Date startTime = new Date();
                        // A DataAccessException for one media is logged and leaves that entry
                        // without media.
                        try {
                            media = getMedia(authenticable.getCredentials(), sm.getMediaId(), includeMediaFieldValues);
                        } catch (DataAccessException e) {
                            log.info(sm + " contains invalid media: ", e);
                            media = null;
                        }

                        // fall back to an external library lookup for media of the DEFAULT~0~0 collection
                        if (media == null && lunaLibraryUrl != null
                                && "DEFAULT~0~0".equals(InsightCoreUtils.getCollectionIdFromLunaMediaId(sm.getMediaId()))) {
                            // The numeric part of the id and the authenticable's id are sent to
                            // the library service at lunaLibraryUrl, asking for full details.
                            media = getExternalMediaDetails(String.valueOf(
                                            InsightCoreUtils.getMediaIdFromLunaMediaId(sm.getMediaId())), authenticable.getId(),
                                    lunaLibraryUrl, true);
                        }

                        if (media != null) {
                            sm.setMedia(media);
                        }
                        log.info("Time to get the media =" + (new Date().getTime() - startTime.getTime()));

                    }
                    log.info("Time to get the slide data = " + (new Date().getTime() - slideStartTime.getTime()));
                }
            }
        }

        return slides;
    }


    private List<String> getLunaMediaIds(List<Slide> slides) {

        // Collects distinct non-numeric media ids in slide order; numeric ids are left out.
        List<String> mediaIds = new ArrayList<String>();

        if (!CollectionUtils.isEmpty(slides)) {
            for (Slide slide : slides) {
                for (SlideMedia sm : slide.getSlideImages()) {
                    String mediaId = sm.getMediaId();
                    if (!mediaIds.contains(mediaId) && !NumberUtils.isDigits(mediaId)) {
                        mediaIds.add(mediaId);
                    }
                }
            }
        }

        return mediaIds;

    }


    private void loadMedias(List<Slide> slides) {

        // Each media DAO is asked once, with the whole id list, to load image files.
        List<String> lunaMediaIds = getLunaMediaIds(slides);

        log.info("Starts mass media load");
        for (MediaDao dao : mediaDao.values()) {
            dao.getImageFiles(lunaMediaIds);
        }
        log.info("Stops mass media load");

    }


    @Override
    public List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable, Presentation p)
            throws DataAccessException {

        List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
        List<MediaCollection> tempList = new ArrayList<MediaCollection>();
        // Slides are loaded before the null checks. With a null authenticable or p, the result is
        // empty.
        List<Slide> slides = presentationDao.getSlides(p);

        if ((authenticable != null) && (p != null)) {
            if (!CollectionUtils.isEmpty(slides)) {
                List<SlideMedia> images = new ArrayList<SlideMedia>();
                List idList = new ArrayList();
                MediaGroup tempGroup = new MediaGroup();
                tempGroup.setMediaIds(new ArrayList<String>());

                // idList keeps growing across slides and is passed to the same temporary group
                // after each slide, so each check covers the media of every slide seen so far. The
                // results are merged without duplicates.
                for (Slide slide : slides) {
                    images = slide.getSlideImages();
                    for (SlideMedia s : images) {
                        idList.add(s.getMediaId());
                    }

                    tempGroup.addMedia(idList);

                    tempList = getUnavailableCollectionsForGroup(authenticable, tempGroup);

                    for (MediaCollection mc : tempList) {
                        if (!toReturn.contains(mc)) {
                            toReturn.add(mc);
                        }
                    }

                }
            }
        }

        return toReturn;
    }


    @Override
    public synchronized void savePresentation(Presentation p)
            throws DataAccessException {
        presentationDao.savePresentation(p);
    }

    @Override
    public synchronized void deletePresentation(Presentation p) {
        presentationDao.deletePresentation(p);
    }

    @Override
    public synchronized void saveSlide(Slide s) throws DataAccessException {
        presentationDao.saveSlide(s);
    }

    @Override
    public void saveSlides(List<Slide> slides) throws DataAccessException {
        // Not synchronized itself. Each slide is saved under the monitor separately, so other
        // writers can run between two slides. A null list does nothing.
        if (slides != null) {
            for (Slide s : slides) {
                saveSlide(s);
            }
        }
    }


    @Override
    public synchronized void saveSlideImages(Slide s)
            throws DataAccessException {
        presentationDao.saveSlideMedia(s);
    }

    @Override
    public synchronized void deleteSlide(Slide slide)
            throws DataAccessException {
        presentationDao.deleteSlide(slide);
    }

    @Override
    public synchronized void deleteSlideImage(Slide slide, SlideMedia sm)
            throws DataAccessException {
        presentationDao.deleteSlideImage(slide, sm);
    }

    @Override
    public synchronized void deleteAllSlideImages(Slide slide)
            throws DataAccessException {
        presentationDao.deleteAllSlideMedia(slide);
    }

    @Override
    public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException {
        // Neither synchronized nor guarded by addToMediaGroupLock, unlike the add-media paths.
        mediaGroupsDao.saveMediaGroup(mediaGroup);
    }


    private Integer getMediaCountFromCache(String cid) {
        // Rebuilds the cache if purgeCaches has nulled it. On a miss it counts through
        // lunaMediaDAO and casts the long to int; the count is cached only when cachesEnabled is
        // true.
        if (mediaCountCache == null) {
            initializeMediaCountCache();
        }
        Integer count = mediaCountCache.getIfPresent(cid);
        if (count == null) {
            count = (int) lunaMediaDAO.getCountByCollectionId(cid);
            addToMediaCountCache(cid, count);
        }
        return count;
    }

    @Override
    public int getMediaCount(List<MediaCollection> mcs) {
        // With isLuna7, sums the cached per-collection counts; for example, collections of 120 and
        // 30 items give 150. mcs must not be null on that path. Otherwise the facet DAO does the
        // counting.
        if (isLuna7) {
            // sum the cached per-collection media counts
            int totalCount = 0;
            for (MediaCollection mc : mcs) {
                totalCount += getMediaCountFromCache(mc.getId());
            }
            return totalCount;

        } else {
            return facetsDao.getMediaCount(mcs);
        }
    }

    private void addUsername(List<MediaGroup> mediaGroups) {
        // Groups that already have a username are left alone. A failed lookup leaves the name
        // null.
        for (MediaGroup mg : mediaGroups) {
            if (mg.getUsername() == null) {
                try {
                    User user = authenticationDao.getUser(mg.getUserId());
                    if (user != null) {
                        mg.setUsername(user.getUsername());
                    }
                } catch (DataAccessException e) {
                }
            }
        }
    }


    @Override
    public List<MediaGroup> getMediaGroups(int sampleSize) {
        // Fills in the username of each group that lacks one, after sampling.
        List<MediaGroup> publicMediaGroups = mediaGroupsDao.getMediaGroups(sampleSize);
        addUsername(publicMediaGroups);
        return publicMediaGroups;
    }

    @Override
    public List<MediaGroup> getAllMediaGroups() {
        return mediaGroupsDao.getAllMediaGroups();
    }

    @Override
    public List<Presentation> getAllPresentations() {
        return presentationDao.getAllPresentations();
    }

    @Override
    public List<MediaGroup> getMediaGroups(User user) {
        // A null user is passed through to the DAO; only a non-null, disabled user is refused.
        if (null != user) {
            if (!user.isEnabled()) {
                throw new AuthenticationFailureException("User not enabled.");
            }
        }
        return mediaGroupsDao.getMediaGroups(user);
    }

    @Override
    public List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includePublicGroups) {
        // The flag is passed to executeMediaGroupSearch unchanged. A non-blank search text then
        // reorders the groups and fills in usernames.
        List<MediaGroup> searchResults = executeMediaGroupSearch(groupSearchCriteria, includePublicGroups);

        if (!groupSearchCriteria.getSearchText().trim().equals("")) {
            Collections.sort(searchResults, new DisplayableComparator(groupSearchCriteria.getSearchText()));
        }

        addUsername(searchResults);
        return searchResults;
    }


    @Override
    public MediaGroup getMediaGroup(int groupId, User user, String password) {

        MediaGroup toReturn = null;
        // Same rules as getPresentation with a password: the owner always gets the group, anyone
        // else only if it is public and has no password or a matching one.
        MediaGroup group = mediaGroupsDao.getMediaGroup(groupId);

        if (group != null) {
            //if the user is not null and he owns the group return it
            if ((user != null) && (user.getId() == group.getUserId())) {
                toReturn = group;
                //else if the group is publicly viewable then check the password if it exists and return it if it match
            } else if (group.isPubliclyViewable()) {

                //if the group has no password just return it
                if (StringUtils.isEmpty(group.getPassword())) {
                    toReturn = group;
                    //the group has a password so check and see that it matches
                } else if (passwordMatches(group.getPassword(), password)) {
                    toReturn = group;
                }
            }
        }

        return toReturn;
    }


    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual, whose running time does not depend on
     * where the first difference lies. A null on either side never matches, so a
     * password-protected item stays hidden when no password is given.
     */
    private static boolean passwordMatches(String expected, String given) {
        if (expected == null || given == null) {
            return false;
        }
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                given.getBytes(StandardCharsets.UTF_8));
    }


    @Override
    public MediaGroup getMediaGroup(int groupId, User user) {
        if (null != user) {
            if (!user.isEnabled()) {
                throw new AuthenticationFailureException("User not enabled.");
            }
        }
        // Passes a null password, so a non-owner gets only public groups without a password.
        return getMediaGroup(groupId, user, null);
    }


    @Override
    public synchronized void addMediaToGroup(int groupId, Object mediaId, User user) throws DataAccessException {

        // The media must load under the user's credentials and the group must belong to the
        // enabled user; otherwise nothing happens and no error is raised. getMedia can still throw
        // for a forbidden collection.
        MediaGroup group = getMediaGroup(groupId, user);
        Media media = (user != null) ? getMedia(user.getCredentials(), mediaId) : null;

        if ((user != null) && (user.isEnabled()) && (group != null) && (group.getUserId() == user.getId()) && (media != null)) {
            addMediaToGroup(group, media);
        }
    }

	@Override
	public synchronized void addMediaToGroup(List mediaIds, int groupId, User user) throws DataAccessException{
		// Ids whose media do not load are skipped. The group is saved once, under
		// addToMediaGroupLock, after every id has been added.
		MediaGroup group = getMediaGroup(groupId, user, null);
		if(user != null && user.isEnabled() && group != null && group.getUserId() == user.getId()){
			for(Object obj : mediaIds){
				Media media = getMedia(user.getCredentials(), obj);
				if(media != null){
					group.addMedia(media.getIdentity());
				}
			}
			addToMediaGroupLock.lock();
			try {
				mediaGroupsDao.saveMediaGroup(group);
			} finally {
				addToMediaGroupLock.unlock();
			}
		}
	}
	
	@Override
	public synchronized void addMediaToGroup(List mediaIds, int groupId, User user, String libraryUrl)throws DataAccessException{
		MediaGroup group = getMediaGroup(groupId, user, null);
		if(user != null && user.isEnabled() && group != null && group.getUserId() == user.getId()){
			// Details for all ids come from the library service in one request. Each media is then
			// appended and the group saved separately.
			List<ExternalMedia> myMediaList = getExternalMediaDetails(mediaIds, user.getId(), libraryUrl,false);
       		for(Media media:myMediaList ){
				addMediaToGroup(group,media);
       		}
		}
	}

	@Override
	public void addMediaToDefaultGroup(String mediaId, User user) throws DataAccessException {
		// Not synchronized itself, but the by-id addMediaToGroup it calls is.
		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}
		if (user.getDefaultGroupId() < 1) {
			throw new DataRetrievalFailureException("User has no default group defined.");
		}
		addMediaToGroup(user.getDefaultGroupId(), mediaId, user);
	}

	@Override
	public synchronized void addMediaToDefaultGroup(Media media, User user) throws DataAccessException{
		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}
		if (user.getDefaultGroupId() < 1) {
			throw new DataRetrievalFailureException("User has no default group defined.");
		}
		
		// Covers the whole read-modify-write of the default group; the monitor also excludes the
		// by-id path.
		addToMediaGroupLock.lock();
		try {
			// getMediaGroup checks again that the user is enabled; the group is read and saved
			// while the fair lock is held.
			MediaGroup group = getMediaGroup(user.getDefaultGroupId(), user);
			addMediaToGroup(group, media);
		} finally {
			addToMediaGroupLock.unlock();
		}
	}

	@Override
	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group) {
		return getMediaForGroup(authenticable, group, false);
	}

	@Override
	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, boolean includeMediaFieldValues){
		return getMediaForGroup(authenticable, group, 0, -1, includeMediaFieldValues);
	}
	
	@Override
	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia){
		return getMediaForGroup(authenticable, group, offset, maxMedia, false);
	}

	@Override
	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia, boolean includeMediaFieldValues) {
		List<Media> toReturn = new ArrayList<Media>();
		if(authenticable != null && group != null){
			// Same window rules as findMediaByGroup, but each media is loaded on its own. Any
			// exception, permission failures included, is logged and that id skipped.
			if (maxMedia < 0) {
				maxMedia = group.getMediaIds().size();
			}
			
			List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));
			
			for(Object id : idList){
				try {
					Media media = getMedia(authenticable.getCredentials(), id, includeMediaFieldValues);
					if(media != null){
						toReturn.add(media);
					}
				}catch(DataAccessException e){
					log.error("error getting media for group: " + group, e);
				}catch(Exception e){
					log.error("error getting media for group: " + group, e);
				}
			}
		}
		return toReturn;
	}
	
	@Override
	public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group) {
		List<MediaResult> toReturn = new ArrayList<MediaResult>();
		if(group != null && group.getMediaIds() != null){
			// Covers the whole group, from offset 0.
			toReturn.addAll(findMediaByGroup(authenticable, group, 0, group.getMediaIds().size()));
		}
		return toReturn;
	}

	@Override
	public MediaSearchResult mediaSearchResultByGroupAllCollections(Authenticable authenticable, MediaGroup group) {
		MediaSearchResult sr = null;
		if (group != null && group.getMediaIds() != null) {
			// Covers the whole group, from offset 0. Returns null when the group or its id list is
			// null.
			sr = mediaSearchByGroupAllCollections(authenticable, group, 0, group.getMediaIds().size());
		}
		return sr;
	}
	
	@Override
	public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group) {
		List<MediaResult> toReturn = new ArrayList<MediaResult>();
		if(group != null && group.getMediaIds() != null){
			toReturn.addAll(findMediaByGroupAllCollections(authenticable, group, 0, group.getMediaIds().size()));
		}
		return toReturn;
	}

	@Override
	public synchronized void deleteMediaGroup(MediaGroup mg){
		// Synchronized on the instance but not guarded by addToMediaGroupLock.
		mediaGroupsDao.deleteMediaGroup(mg);
	}
	
	@Override
	public synchronized void removeMediaFromGroup(MediaGroup mediaGroup, List selectedMediaIds, User user){
		// Only the enabled owner can remove media; any other call is ignored without an error.
		if (user != null && user.isEnabled() && mediaGroup.getUserId() == user.getId()) {
			mediaGroup.removeMedia(selectedMediaIds);
			mediaGroupsDao.saveMediaGroup(mediaGroup);
		}
	}
	
	@Override
	public Annotation getAnnotation(int anttId, User user){
		return ((JdbcAnnotationDao)annotationDao).getAnnotation(anttId);
	}
	
	@Override
	public List<Annotation> getAnnotations(List<Integer> anttIds, User user) {
		// Ids are fetched in batches of 1000, so 2500 ids make three queries of 1000, 1000 and
		// 500. Each annotation's history is then loaded one at a time. anttIds must not be null,
		// since ListUtils.partition rejects null.
		int BATCH_SIZE = 1000;
		List<Annotation> toReturn = new ArrayList<Annotation>();
		List< List<Integer> > idLists = ListUtils.partition(anttIds, BATCH_SIZE);
		for (int i = 0; i < idLists.size(); i++) {
			List<Annotation> annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(idLists.get(i));
			if(annotations != null){
				toReturn.addAll(annotations);
			}
		}
		
		for(Annotation anno : toReturn){
			((JdbcAnnotationDao)annotationDao).loadHistory(anno);
		}
		
		return toReturn;
	}

	public void addMapKuratorValuesToParentDoc(PublisherAnnotation pa, String mediaId) {
		// add mapKurator:ocr values to the OCR text field
		List<String> ocrTextList = ((JdbcAnnotationDao)annotationDao).getUniqueValuesByCreatorName(mediaId, "mapKurator:ocr");
		if (ocrTextList != null && ocrTextList.size() > 0) {
			for (String text : ocrTextList) {
				if (StringUtils.isNotBlank(text)) {
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
					pa.addField(PublisherMedia.ANNOTATION_OCR_TEXT, text);
				}
			}
		}
		// add mapKurator:post-ocr-correction values to the post-OCR text field
		List<String> pocOcrTextList = ((JdbcAnnotationDao)annotationDao).getUniqueValuesByCreatorName(mediaId, "mapKurator:post-ocr-correction");
		if (pocOcrTextList != null && pocOcrTextList.size() > 0) {
			for (String text : pocOcrTextList) {
				if (StringUtils.isNotBlank(text)) {
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
					pa.addField(PublisherMedia.ANNOTATION_POST_OCR_TEXT, text);
				}
			}
		}

	}

	public void addUserCorrectionTextToParentDoc(PublisherAnnotation pa, String mediaId) {
		// User correction values are stripped of HTML with Jsoup before indexing, so "<b>x</b>" is
		// indexed as "x". Each goes to both the general search field and the user correction
		// field.
		List<String> userCorrectionTextList = ((JdbcAnnotationDao)annotationDao).getUniqueUserCorrectionValues(mediaId);
		if (userCorrectionTextList != null && userCorrectionTextList.size() > 0) {
			for (String text : userCorrectionTextList) {
				if (StringUtils.isNotBlank(text)) {
					text = Jsoup.parse(text).text();
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
					pa.addField(PublisherMedia.ANNOTATION_USER_CORRECTION_TEXT, text);
				}
			}
		}
	}

	public void addLegacyTextToParentDoc(PublisherAnnotation pa, String mediaId) {
		// Legacy text is stripped of HTML too, but goes only to the general search field.
		List<String> legacyAnnoTextList = ((JdbcAnnotationDao)annotationDao).getUniqueLegacyValues(mediaId);
		if (legacyAnnoTextList != null && legacyAnnoTextList.size() > 0) {
			for (String text : legacyAnnoTextList) {
				if (StringUtils.isNotBlank(text)) {
					text = Jsoup.parse(text).text();
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
				}
			}
		}
	}

	
	
	@Override
	public int getAnnotationCount(String mid, int mgid, User user) {
		// A super-admin subject counts every annotation on the media, ignoring the group. A given
		// user counts with their id, and otherwise only the media and group are used.
		Subject subject = SecurityUtils.getSubject();
		if(subject.hasRole(PermissionManager.getRoleSuperAdmin())){
			return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid);
		}
		if(user != null){
			return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid, user.getId());
		}
		return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid);
	}

	@Override
	public List<Annotation> getAnnotations(String mid, int mgid, User user){
		return getAnnotations(mid, mgid, user, null, null);
	}

	@Override
	public List<Annotation> getAnnotations(String mid, int mgid, User user, Integer offset, Integer limit) {
		// Super-admins get every annotation on the media, paged by offset and limit. If the role
		// check throws, or the role is absent, the query goes by media, group and user id, with -1
		// as the user id when there is no user.
		List<Annotation> toReturn = new ArrayList<Annotation>();
		List<Annotation> annotations = null;
		Subject subject = SecurityUtils.getSubject();
		try {
			if(subject.hasRole(PermissionManager.getRoleSuperAdmin())){
				annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, offset, limit);
			}
		}catch(Exception e) {
			log.error("Could not determine if running as superadmin", e);
		}
		// A null from the super-admin query also falls through to the user query.
		if(annotations == null) {
			if (user != null) {
				annotations = ((JdbcAnnotationDao) annotationDao).getAnnotations(mid, mgid, user.getId(), offset, limit);
			} else {
				annotations = ((JdbcAnnotationDao) annotationDao).getAnnotations(mid, mgid, -1, offset, limit);
			}
		}
		if(!annotations.isEmpty()){
			for(Annotation a : annotations){
				if(user != null && user.getId() == a.getUserId()){
					toReturn.add(a);
				}else{
					toReturn.add(a);
				}
			}
		}
		return toReturn;
	}

	@Override
	public List<Annotation> getLegacyAnnotations(String mid){
		List<Annotation> toReturn = new ArrayList<Annotation>();
		// Copies the legacy DAO's list into a new list.
		List<Annotation> annotations = legacyAnnotationDao.getAnnotations(mid);
		if(!annotations.isEmpty()){
			for(Annotation a : annotations){
				toReturn.add(a);
			}
		}
		return toReturn;
	}

	@Override
	public synchronized int saveAnnotation(Annotation a, User user) throws DataAccessException{
		// Defaults: update the parent document and create history. This form is synchronized; the
		// four-argument form it reaches is not.
		return saveAnnotation(a, user, true);
	}
	@Override
	public synchronized int saveAnnotation(Annotation a, User user, boolean updateParentDoc) throws DataAccessException{
		return saveAnnotation(a, user, updateParentDoc, true);
	}
	@Override
	public int saveAnnotation(Annotation a, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException {
		// The order is: trim the text, optionally append a "transcribing" history entry with the
		// current time, write to the database, and only on a positive id replace the index
		// documents and rebuild the parent document.
		long startTime = System.currentTimeMillis();
		String text = StringUtils.trim(a.getAnnotation());
		a.setAnnotation(text);
		// user must not be null when history is created, and again when the index document gets
		// its user id.
		if (autoCreateHistory) {
			SimpleDate now = new SimpleDate(new Date());
			AnnotationHistory history = new AnnotationHistory(a.getId(), user.getId(), a.getAnnotation(), now.toString(), "transcribing");
			a.addHistory(history);
		}
		int aId = ((JdbcAnnotationDao)annotationDao).saveAnnotation(a);
		long dbSaveTime = System.currentTimeMillis() - startTime;
		// A non-positive id means the database did not store the annotation, and nothing is
		// indexed.
		if(aId > 0){

			// Index documents with the same URI are removed first, so a re-saved annotation is not
			// indexed twice.
			if (a.getAnnotationUri() != null) {
				// annotation uri exists, delete the annotations in Solr with that uri
				deleteAnnotationByUri(a.getAnnotationUri());
			}
			startTime = System.currentTimeMillis();
			// create Solr object
			PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
			pa.setUserId(user.getId());

			long objConvTime = System.currentTimeMillis() - startTime;
			// save to Solr
			startTime = System.currentTimeMillis();
			// Index save errors are logged inside saveAnnotationToSolr, so the database id is
			// still returned.
			saveAnnotationToSolr(pa);
			long solrSaveTime = System.currentTimeMillis() - startTime;
			log.debug("@@@@@@  dbSaveTime: " + dbSaveTime + "ms objConvTime: " + objConvTime + " ms solrSaveTime: " + solrSaveTime + "ms");
			if (updateParentDoc) {
				// now update the parent doc, i.e., Media doc
				updateAnnotationParentDoc(a.getMediaId());
			}
		}
		return aId;		
	}

	@Override
	public void saveAnnotations(List<Annotation> aList, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException {
		// Batch form of saveAnnotation. The database writes happen one by one, then a single index
		// delete by URI, then a single index save, then one parent document rebuild per distinct
		// media id in first-seen order.
		if (aList == null) {
			return;
		}
		
		List<PublisherAnnotation> addList = new ArrayList<PublisherAnnotation>();
		List<String> deleteList = new ArrayList<String>();
		// we need to update parent doc if updateParentDoc is true and mediaIds have not been added to this list
		List<String> parentDocsToUpdate = new ArrayList<String>(); 


		for(Annotation a : aList){
			// save to DB
			String text = StringUtils.trim(a.getAnnotation());
			a.setAnnotation(text);

			if (autoCreateHistory) {
				SimpleDate now = new SimpleDate(new Date());
				AnnotationHistory history = new AnnotationHistory(a.getId(), user.getId(), a.getAnnotation(), now.toString(), "transcribing");
				a.addHistory(history);
			}
			int aId = ((JdbcAnnotationDao)annotationDao).saveAnnotation(a);
			if(aId > 0){
				if (a.getAnnotationUri() != null) {
					// if the annotation uri currently exists, add it to list of annoUris to delete from Solr
					deleteList.add(a.getAnnotationUri());
				}
				// create Solr object
				PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
				pa.setUserId(user.getId());
				// add to list of Solr objects to be saved
				addList.add(pa);
			}
			// The media id is recorded even when the save returned a non-positive id, so that
			// media's parent document is still rebuilt.
			if (!parentDocsToUpdate.contains(a.getMediaId())) {
				parentDocsToUpdate.add(a.getMediaId());
			}
		}

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		// Deleting before saving matters: in the other order, the delete by URI would also remove
		// the documents just saved.
		deleteAnnotationsByUriFromSolr(deleteList);
		stopWatch.stop();
		log.info("Time to delete from Solr: " + stopWatch.getTime() + "ms");
        stopWatch.reset();
		
	    // save new Solr annotation objects to Solr
		stopWatch.start();		
		saveAnnotationsToSolr(addList);
		stopWatch.stop();    	
		log.info("Time to save to Solr: " + stopWatch.getTime() + "ms");

		if (updateParentDoc && parentDocsToUpdate.size() > 0) {
			// update Media Solr doc for each affected media
			for (String mediaId : parentDocsToUpdate) {
				updateAnnotationParentDoc(mediaId);
			}
		}

	}

	@Override
	public void saveAnnotationBatch(List<Annotation> aList, String mediaId, User user, boolean updateParentDoc, String source) throws DataAccessException {
		// A null list or media id does nothing.
		if (aList == null || mediaId == null) {
			return;
		}
		List<PublisherAnnotation> addToSolrList = new ArrayList<PublisherAnnotation>();
		List<String> deleteFromSolrList = new ArrayList<String>();
		// we need to update parent doc if updateParentDoc is true and mediaIds have not been added to this list
		List<String> parentDocsToUpdate = new ArrayList<String>(); 
		List<Annotation> updatedAnnotList = null;

		// trim the text and drop annotations that belong to another media
		Iterator<Annotation> aiter = aList.iterator();
		while (aiter.hasNext()) {
			Annotation a = aiter.next();
			String text = StringUtils.trim(a.getAnnotation());
			a.setAnnotation(text);
			if (!StringUtils.equals(mediaId, a.getMediaId())) {
				aiter.remove();
			}
		}
		// The DAO saves the rest for mediaId and source in one call and returns the stored
		// versions; those drive the index updates.
		updatedAnnotList = ((JdbcAnnotationDao)annotationDao).saveAnnotationBatch(aList, mediaId, source);
		if (updatedAnnotList != null) {
			for (Annotation a : updatedAnnotList) {
				// Only stored annotations with a positive id are indexed, but every annotation
				// returned marks its media for a parent rebuild.
				if(a.getId() > 0){
					if (a.getAnnotationUri() != null) {
						// create list of annotation uris to delete from solr
						deleteFromSolrList.add(a.getAnnotationUri());
					}
					// create Solr object
					PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
					pa.setUserId(user.getId());
					// add to list of Solr objects to be saved
					addToSolrList.add(pa);
				}
				if (!parentDocsToUpdate.contains(a.getMediaId())) {
					parentDocsToUpdate.add(a.getMediaId());
				}
			}
		}



		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		deleteAnnotationsByUriFromSolr(deleteFromSolrList);
		stopWatch.stop();
		log.info("Time to delete from Solr: " + stopWatch.getTime() + "ms");
        stopWatch.reset();
		
	    // save new Solr annotation objects to Solr
		stopWatch.start();		
		saveAnnotationsToSolr(addToSolrList);
		stopWatch.stop();    	
		log.info("Time to save to Solr: " + stopWatch.getTime() + "ms");


		stopWatch.reset();
		stopWatch.start();
		// The timing for the parent update is logged only when a rebuild ran.
		if (updateParentDoc && parentDocsToUpdate.size() > 0) {	
			for(String mid : parentDocsToUpdate){
				updateAnnotationParentDoc(mid);			
			}
			stopWatch.stop();
			log.info("Time to update parent doc: " + stopWatch.getTime() + "ms");
		}


	}

	@Override
	public synchronized void deleteAnnotation(Annotation a){
		((JdbcAnnotationDao)annotationDao).deleteAnnotation(a);
		// Its index documents go by URI and by its id (the key of the document saveAnnotation
		// wrote), and the media's parent document is rebuilt without its text.
		if (a.getAnnotationUri() != null) {
			deleteAnnotationByUri(a.getAnnotationUri());
		}
		solrAnnotationDao.delete(AnnotationMapper.createPublisherAnnotation(a));
		// The rebuild reads the database, which no longer holds the deleted annotation.
		updateAnnotationParentDoc(a.getMediaId());
	}

	@Override
	public synchronized void deleteAnnotationsBySource(String mediaId, String source){
		// A blank media id or source does nothing. Unlike deleteAnnotation, this method does not
		// rebuild the parent document.
		if (StringUtils.isBlank(mediaId) || StringUtils.isBlank(source)) {
			return;
		}
		long startTime = System.currentTimeMillis();
        // delete all annotation(s) for this media with given source in the DB
		((JdbcAnnotationDao)annotationDao).deleteAnnotationsBySource(mediaId, source);
		log.info("((JdbcAnnotationDao)annotationDao).deleteAnnotationsBySource(..): "  + (System.currentTimeMillis() - startTime) + "ms");

		startTime = System.currentTimeMillis();
		solrAnnotationDao.deleteByMediaIdAndSource(mediaId, source);
		log.info("solrAnnotationDao.deleteByMediaIdAndSource(.deleteAnnotationsBySource(..): "  + (System.currentTimeMillis() - startTime) + "ms");
	}
	
	@Override
	public List<MediaFieldRelation> getMediaFieldRelations(List<MediaCollection> mediaCollections, String standardName){
		return mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, standardName);
	}

	/**
	 * @param collectionId - CollectionId of Annotations searching against 
	 * @return - A list of Annotated media belonging to the collectionId
	 */
	@Override
	public List<String> getAnnotatedMediaByCollectionId(String collectionId) {
		// Same DAO call that both per-collection index rebuilds start from.
		return annotationDao.getAnnotatedMediaByCollectionId(collectionId);
	}

	private void sortMediaFields(List<MediaField> mediaFields) {

		if (mediaFields != null) {
			// Sorts in place by getDisplayName through ReflectiveComparator; a null list is
			// ignored.
			Collections.sort(mediaFields, new ReflectiveComparator("getDisplayName", 2));
		}

	}

	@Override
	public Map<String, Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> mediaCollections, String dstStandardName) {

		// The result maps each standard to its lower-cased DC fields, and each DC field to its
		// source field names in priority order. A null relation list gives null.
		List<MediaFieldRelation> mfrs = mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, dstStandardName);

		if (mfrs == null) {
			return null;
		}

		// first pass group the mediafieldrelations by standard names
		//returns a map of maps
		Map<String, LinkedHashMap<String, List<String>>> standardFieldsMap = new HashMap<String, LinkedHashMap<String, List<String>>>();
		// First pass: for each source standard, map the lower-cased destination field to its
		// source field names, in relation order. Example: relations (A, "title" from Headline) and
		// (A, "Title" from Name) give A mapped to {title: [Headline, Name]}.
		for (MediaFieldRelation mfr : mfrs) {

			//set the outer map first
			if (!standardFieldsMap.containsKey(mfr.getSourceStandardId())) {
				standardFieldsMap.put(mfr.getSourceStandardId(), new LinkedHashMap<String, List<String>>());
			}

			Map<String, List<String>> standardFieldMap = standardFieldsMap.get(mfr.getSourceStandardId());

			//set the source standard fields in the inner map
			List<String> fieldNames;
			if (!standardFieldMap.containsKey(mfr.getDestFieldName().toLowerCase())) {
				//the field name is not currently in the map
				fieldNames = new ArrayList<String>();
			} else {
				//the field name has previously been entered in the map
				String f = mfr.getDestFieldName().toLowerCase();
				fieldNames = standardFieldMap.get(f);
			}
			fieldNames.add(mfr.getSourceFieldName());
			standardFieldMap.put(mfr.getDestFieldName().toLowerCase(), fieldNames);

		}

		//get the ordered standard names, dc fields, and standard fields
		Vector<String> oaiOrderedStandardNames = getApplicationConfiguration().getOaiOrderedStandardName();
		Vector<String> oaiOrderedDCFields = getApplicationConfiguration().getOaiOrderedDCField();
		Vector<String> oaiOrderedStandardFields = getApplicationConfiguration().getOaiOrderedStandardFields();

		// second pass, use the ordered standard fields to establish a map of DC fields containing a list of prioritized standard fields
		Map<String, Map<String, List<String>>> standardOrderedFieldsMap = new HashMap<String, Map<String, List<String>>>();
		// Second pass: for each configured standard, map each lower-cased DC field to its
		// comma-separated, trimmed priority list. Repeated entries for the same pair are appended.
		for (int i = 0; i < oaiOrderedStandardNames.size(); i++) {

			//if there's no dc field or fields mappings then the config is wrong and we ought to do nothing
			if (oaiOrderedDCFields.get(i) == null || oaiOrderedStandardFields.get(i) == null) {
				continue;
			}

			String standardName = oaiOrderedStandardNames.get(i);
			String dcField = oaiOrderedDCFields.get(i);
			String[] orderedFields = StringUtils.split(oaiOrderedStandardFields.get(i), ',');

			for (int j = 0; j < orderedFields.length; j++) {
				orderedFields[j] = StringUtils.trim(orderedFields[j]);
			}

			if (!standardOrderedFieldsMap.containsKey(oaiOrderedStandardNames.get(i))) {
				standardOrderedFieldsMap.put(standardName, new LinkedHashMap<String, List<String>>());
			}

			Map<String, List<String>> dcFieldsMap = standardOrderedFieldsMap.get(standardName);

			// dcField itself must not be null; only the DC and fields entries were checked.
			if (!dcFieldsMap.containsKey(dcField.toLowerCase())) {
				dcFieldsMap.put(dcField.toLowerCase(), new ArrayList<String>());
			}

			List<String> orderedFieldList = dcFieldsMap.get(dcField.toLowerCase());
			orderedFieldList.addAll(Arrays.asList(orderedFields));

		}

		// Build, per standard, a map of dc fields to their source fields, ordered
		// according to the field list found in the previous pass
		for (String standard : standardFieldsMap.keySet()) {

			// A standard that has relations but no configured order gets a copy of its own
			// relations with new lists, so the removals from relationMap below do not affect it.
			if (!standardOrderedFieldsMap.containsKey(standard)) {
				Map<String, List<String>> copy = new HashMap<String, List<String>>(standardFieldsMap.get(standard));
				for (String c : copy.keySet()) {
					copy.put(c, new ArrayList<String>(copy.get(c)));
				}
				standardOrderedFieldsMap.put(standard, copy);
			}

			Map<String, List<String>> orderedFieldMap = standardOrderedFieldsMap.get(standard);
			Map<String, List<String>> relationMap = standardFieldsMap.get(standard);

			// For each DC field, related fields in configured order come first, then any related
			// fields the order does not name. Example: order [Name, Headline] with relations
			// [Headline, Other, Name] gives [Name, Headline, Other]. Configured fields that have
			// no relation are dropped.
			for (String dcField : orderedFieldMap.keySet()) {

				List<String> orderedList = orderedFieldMap.get(dcField.toLowerCase());
				List<String> relationList = relationMap.get(dcField.toLowerCase());

				List<String> orderedResult = new ArrayList<String>();

				for (String orderedField : orderedList) {

					if (relationList == null) {
						continue;
					}

					for (Iterator<String> relationIter = relationList.iterator(); relationIter.hasNext();) {

						String r = relationIter.next();

						if (r.equalsIgnoreCase(orderedField)) {
							orderedResult.add(r);
							relationIter.remove();
							break;
						}
					}
				}

				//correctly ordered fields
				//then leftovers that we didn't explicitly order
				if (relationList != null) {
					orderedResult.addAll(relationList);
				}

				// Removing the handled DC field leaves only unconfigured DC fields in relationMap
				// for the leftover step.
				relationMap.remove(dcField.toLowerCase());
				orderedFieldMap.put(dcField.toLowerCase(), orderedResult);

			}

			//leftovers
			for (String r : relationMap.keySet()) {
				orderedFieldMap.put(r.toLowerCase(), relationMap.get(r));
			}

		}

		// Standards that are configured but have no relations keep their configured field lists,
		// because the third pass visits only standards that have relations.
		return standardOrderedFieldsMap;
	}

	@Override
	public synchronized void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
		// Always stored through the "legacy" DAO.
		mediaDao.get("legacy").saveExternalObjectData(eod);
	}

	/**
	 * Loads the user's custom media collections.
	 *
	 * @param user a Insight user.
	 */
	private void loadUserCollections(User user) {
		log.debug("loadUserCollections(..)");

		if (user == null)
			return;

		log.info(user.toString());
		if (user.getCredentials() != null)
			log.info(user.getCredentials().toString());
		else
			log.error("null credentials");

		// Without credentials, the user's collection list is left as it was. Otherwise it becomes
		// the authorized collections, plus every public collection when allowed, with duplicates
		// removed and then sorted.
		if (user.getCredentials() != null) {

			//get all of the media collection from the list
			log.debug("loadUserCollections(..): trying to set collections.");
			List<MediaCollection> collections = new ArrayList<MediaCollection>();
			collections.addAll(getMultipleMediaCollections(user.getCredentials().getAuthorizedCollectionIds()));
			log.debug("loadUserCollections(..): added multiple media collections. public content allowed = " + user.getCredentials().isPublicContentAllowed());
			//append the public media collection
			if (user.getCredentials().isPublicContentAllowed()) {

				collections.addAll(getPublicMediaCollections());
			}
			collections = ParsingUtils.removeDuplicateItems(collections);
			Collections.sort(collections, new MediaCollectionComparator());
			user.setMediaCollections((ArrayList) collections);
		}

		//in any case get the defaults in there
		user.setDefaultMediaCollections(getMultipleMediaCollections(user.getDefaultCollectionIds()));

		//deal with the users folders
		user.setFolders(foldersDao.getFolders(user));
	}

	public void addMediaToGroup(MediaGroup mediaGroup, Media media) throws DataAccessException {
		// Adds the identity as a String and saves the whole group, with no lock and no ownership
		// check here. The callers in this class load the group themselves and check the user
		// first.
		mediaGroup.addMedia(String.valueOf(media.getIdentity()));
		mediaGroupsDao.saveMediaGroup(mediaGroup);
	}

	private List<MediaGroup> executeMediaGroupSearch(SearchCriteria searchCriteria, boolean includeNonPublicGroups) {

		//check if we have a user search in the criteria
		if ((searchCriteria.getUserSearchText() != null) && !(searchCriteria.getUserSearchText().trim().equals(""))) {

			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			//parameters for the username search
			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			// getLastName must not be null. A blank last name means the whole user text is treated
			// as a single name.
			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			//get the list of all users from the database, in order to compare the usernames. this is sort of costly
			//can be improved by moving some constraints up into authenticationDao.getAllUsers(lastname,firstname,username) :
			Collection<User> allUsers = authenticationDao.getAllUsers();

			//search for users while giving higher priority to the ones matching both, first and last name
			for (User u : allUsers) {

				//do we have the user first and last name, or do we only have the username
				if (userOrLastName != null) {
					//username/last name
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {
						// Usernames are compared ignoring case; getUsername must not be null for
						// any user.
						ArrayList<User> singleMatch = new ArrayList<User>();
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);
						// no point looking for more records
						return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						matchingLast.add(u);
					} else if ((u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						matchingFirst.add(u);
					}
				} else {
					//we have both, first and last name
					if ((firstName != null) && (u.getLastName() != null && u.getFirstName() != null) && (u.getLastName().equalsIgnoreCase(lastName)
							&& u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingLastAndFirst.add(u);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName)) {
						matchingLast.add(u);
					} else if ((firstName != null && u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(firstName)) {
						matchingFirst.add(u);
					}
				}
			}

			//now execute the media group search with the found users ordered by likeliness
			if (matchingLastAndFirst.size() > 0) {
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//no user matches
				//leave
				return new ArrayList<MediaGroup>();
			}

		}

		return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
	}

	private List<Presentation> executePresentationSearch(SearchCriteria searchCriteria, User user) {

		//check if we have a user search in the criteria
		if (!searchCriteria.getUserSearchText().trim().equals("")) {

			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			//parameters for the username search
			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			//get the list of all users from the database, in order to compare the usernames. this is sort of costly
			//can be improved by moving some constraints up into authenticationDao.getAllUsers(lastname,firstname,username) :
			Collection<User> allUsers = authenticationDao.getAllUsers();

			//search for users while giving higher priority to the ones matching both, first and last name
			for (User u : allUsers) {

				//do we have the user first and last name, or do we only have the username
				if (userOrLastName != null) {

					//user/last name
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {
						ArrayList<User> singleMatch = new ArrayList<User>();
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);
						// no point looking for more records
						return presentationDao.getPresentations(searchCriteria, user);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						matchingLast.add(u);
					} else if ((u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						matchingFirst.add(u);
					}
				} else {
					//we have both, first and last name
					if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName) && (firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingLastAndFirst.add(u);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName)) {
						matchingLast.add(u);
					} else if ((firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingFirst.add(u);
					}
				}
			}

			//now execute the presentation search with the found users ordered by likeliness
			if (matchingLastAndFirst.size() > 0) {
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//no user matches
				//leave
				return new ArrayList<Presentation>();
			}
		}

		return presentationDao.getPresentations(searchCriteria, user);
	}

	private void addPresentationUsername(List<Presentation> presentations) {
		// Presentations that already have a username are left alone; a failed lookup leaves it
		// unset.
		for (Presentation pres : presentations) {
			if (pres.getUsername() == null) {
				try {

					User user = authenticationDao.getUser(pres.getUserId());

					if (user != null) {
						pres.setUsername(user.getUsername());
					}

				} catch (DataAccessException e) {
					// the username is left unset when the user cannot be loaded
				}
			}
		}
	}

	@Override
	public synchronized void saveFolder(Folder f, User user) {
		// The user's collections and folders are reloaded afterwards, so user.getFolders reflects
		// the save.
		foldersDao.saveFolder(f);
		//now reload the folders
		loadUserCollections(user);
	}

	@Override
	public synchronized void deleteFolder(Folder f, User user, boolean recursive) {
		// First step: delete the folder from the database
		foldersDao.deleteFolder(f);

		// Second step: Reorganize user's folder, MediaGroups and Presentations
		List<Folder> folderList = user.getFolders();
		// Groups, presentations and subfolders are taken from the user's own lists, so only the
		// user's content is moved or deleted. For a disabled user these calls throw after the
		// folder row has already been deleted.
		List<MediaGroup> groupList = getMediaGroups(user);
		List<Presentation> presentationList = getPresentations(user);

		//do we want to recursively delete everything under the folder as well?
		if (recursive) {

			// Delete MediaGroup contained in parent folder
			for (MediaGroup mg : groupList) {
				// In recursive mode, the folder's groups and presentations are deleted. Each
				// subfolder is then deleted by a recursive call, and each call reloads the user's
				// collections.
				if (mg.getFolderId() == f.getId()) {
					mediaGroupsDao.deleteMediaGroup(mg);
				}
			}

			// Delete Presentation contained in parent folder
			for (Presentation pres : presentationList) {
				if (pres.getFolderId() == f.getId()) {
					presentationDao.deletePresentation(pres);
				}
			}

			// Delete sub folders
			for (Folder folderToRemove : folderList) {
				// folderList is the user's list as it stood before this deletion. The reference
				// check skips f itself.
				if (folderToRemove.getParentFolderId() == f.getId() && (folderToRemove != f)) {
					deleteFolder(folderToRemove, user, true);
				}
			}
		} else {

			// Example: deleting folder 7, which sits under folder 3, moves its groups,
			// presentations and child folders into folder 3.
			int parentFolderId = f.getParentFolderId();

			// move the media groups to the parent folder
			for (MediaGroup mg : groupList) {
				if (mg.getFolderId() == f.getId()) {
					mg.setFolderId(parentFolderId);
					mediaGroupsDao.saveMediaGroup(mg);
				}
			}

			// move the presentations to the parent folder
			for (Presentation pres : presentationList) {
				if (pres.getFolderId() == f.getId()) {
					pres.setFolderId(parentFolderId);
					presentationDao.savePresentation(pres);
				}
			}

			// reparent the sub folders to the deleted folder's parent
			for (Folder folder : folderList) {
				if (folder.getParentFolderId() == f.getId()) {
					folder.setParentFolderId(parentFolderId);
					foldersDao.saveFolder(folder);
				}
			}

		}

		//now reload the folders
		loadUserCollections(user);
	}

	@Override
	public int getTotalMediaGroup() {
		return mediaGroupsDao.getTotalMediaGroup();
	}

	@Override
	public int getTotalPresentation() {
		return presentationDao.getTotalPresentation();
	}

	@Override
	public ApplicationConfiguration getApplicationConfiguration() {
		return applicationConfigurationDao.getApplicationConfiguration();
	}

	@Override
	public String getPathToPublicContent(String institutionId, String guid, String remoteAddress) throws DataAccessException {
		String path = null;

		ApplicationConfiguration appConfig = getApplicationConfiguration();
		// Returns a path only for a known institution and guid pair; otherwise it returns null.
		if (appConfig.isKnowPublicContentRecipient(institutionId, guid)) {

			// Tell the recipient where the public content file can be accessed.
			path = contentDistributionDao.getPathToPublicContent();
		}

		return path;
	}

	@Override
	public void fetchExternalPublicContent(String guid) throws DataAccessException {

		// Get the application configuration.
		ApplicationConfiguration appConfig = getApplicationConfiguration();

		//only execute this if GUID is valid
		if (StringUtils.equals(appConfig.getFetchExternalPublicContentGuid(), guid)) {
			// Put Insight in maintenance mode
			String maintenanceGuid = appConfig.getMaintenanceGuid();
			// If maintenance cannot be started, for example because it is already on, the fetch is
			// skipped, so maintenance begun elsewhere is not ended here.
			if (!requestMaintenance(maintenanceGuid)) {
				log.info("Maintenance could not be started; fetch of Public content skipped");
				return;
			}

			// Call contentDistributionDao to fetch external public content.
			log.debug("Starting fetch of Public content");
			try {
				List<String> urls = appConfig.getContentDistributionUrls();
				contentDistributionDao.fetchExternalPublicContent(urls);
			} catch (Exception e) {
				log.error(e);
			}

			log.debug("Finished fetch of Public content");

			// Pulling out of maintenance mode
			requestEndMaintenance(maintenanceGuid);
		} else {
			log.info("Invalid guid for fetchExternalPublicContent: [" + guid + "]");
		}
	}

	@Override
	/**
	 * Publishes public content when the guid matches the configured one: a content distributor
	 * republishes the consolidated content of its distribution urls, any other instance publishes
	 * the collections available to the content distribution login.
	 */
	public void publishDistributedContent(String guid) throws DataAccessException {

		Date start = new Date();

		try {
			// Get the application configuration. If guid doesnt equal the configured guid, dont do anything.
			ApplicationConfiguration appConfig = getApplicationConfiguration();
			// Nothing happens unless guid equals the configured publish guid; the elapsed time is
			// logged in every case.
			if (StringUtils.equals(appConfig.getPublishDistributedContentGuid(), guid)) {

				//USE CASE 1: this instance is the public content distributor
				if (appConfig.isPublicContentDistributor()) {

					//republish the consolidated public content of all distribution urls
					contentDistributionDao.publishConsolidatedExternalPublicContent(appConfig.getContentDistributionUrls());

				} else {  //USE CASE 2: if this instance is NOT the content distributor
					//publish the collections available to the content distribution login

					Authenticable authenticable = this.authenticate(null, contentDistributionLogin, contentDistributionPassword);
					if (authenticable != null && CollectionUtils.isNotEmpty(authenticable.getMediaCollections())) {
						contentDistributionDao.publishPublicContent(authenticable.getMediaCollections());
					} else {
						log.info("No Valid contentDistributionLogin given: [" + contentDistributionLogin + "]");
					}

				}
			}
		} finally {
			log.info("Content distribution finished. Time take: " + (new Date().getTime() - start.getTime()) + "ms");
		}

	}

	@Override
	public void generateSiteMap(MessageSource messageSource) throws DataAccessException, SQLException, IOException {
		// Searches all media of the collections that the default credentials authorize, up to
		// searchLimit results. It builds count-sorted facets from the result and passes
		// everything, with every presentation and group, to the analytics DAO.
		List<String> credentialsIds = authenticationDao.getDefaultCredentials().getAuthorizedCollectionIds();
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		MediaSearchResult sr = null;
		W4Facets facets = null;

		for (String cred : credentialsIds) {
			// getMediaCollection returns null for unknown or suspended ids, and those nulls go
			// into the list.
			collections.add(getMediaCollection(cred));
		}

		try {
			searchCriteria.findAllMedia(collections);
			// searchCriteria is never null here; isEmpty decides whether the search runs. A query
			// error is logged, and the site map is still generated with a null result.
			if (searchCriteria != null && !searchCriteria.isEmpty()) {
				searchCriteria.setMediaFields(getMediaFields(searchCriteria.getCollectionLimit()));
				sr = findMedia(searchCriteria, 0, searchLimit);
				if (sr != null && !sr.isEmpty()) {
					facets = (W4Facets) getMediaFacets(sr, "count");
				}
			}
		} catch (InvalidSearchQuery e) {
			log.error(e);
		}

		analyticsDao.generateSiteMap(collections, sr, facets, messageSource, getAllPresentations(), getAllMediaGroups());
	}

	@Override
	public boolean isMaintenanceInProgress() {
		return maintenanceInProgress;
	}

	@Override
	public boolean requestMaintenance(String guid) {
		// Succeeds only when no maintenance is running and the guid matches the configured one.
		// Each Maintainable is paused in registration order. If one throws, those already paused
		// stay paused, the flag stays false and false is returned.
		if (!maintenanceInProgress && StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {

				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.startMaintenance();
					}
				}
				maintenanceInProgress = true;

				//we need to purge some caches here:
				purgeCaches();

				return true;
			} catch (Exception e) {
				log.error("Unable to start maintenance!", e);
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean requestEndMaintenance(String guid) {
		// Does not check that maintenance is running. A matching guid resumes every DAO, reruns
		// initialize and clears the flag. If any step throws, the flag keeps its value and false
		// is returned.
		if (StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {

				//tell all of the DAOs to stop maintenance
				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.endMaintenance();
					}
				}

				//since we've shut down the DAOs we need to re-init the dao
				initialize();
				maintenanceInProgress = false;
				return true;

			} catch (Exception e) {
				log.error("Unable to end maintenance!", e);
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Registers a Maintainable, or the Maintainable values of a LinkedHashMap, for maintenance notifications.
	 */
	private void addMaintainable(Object o) {

		if (o instanceof Maintainable) {

			if (maintainableObjects == null) {
				// A single Maintainable needs the list from setMaintainableObjects; a map of DAOs
				// creates the list on demand instead.
				throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");
			}
			maintainableObjects.add((Maintainable) o);
		} else if (o instanceof LinkedHashMap) {

			Collection c = ((LinkedHashMap) o).values();
			Iterator itr = c.iterator();

			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj instanceof Maintainable) {
					if (maintainableObjects == null) {
						maintainableObjects = new ArrayList<Maintainable>();
					}
					maintainableObjects.add((Maintainable) obj);
				}
			}
		}
	}


    synchronized void initialize() {

        // Package-private and synchronized. Does nothing until mediaFieldDao and
        // mediaCollectionDao are both set. It then gives the legacy annotation DAO all
        // collections, each media DAO the collections of its type, and the content distribution
        // DAO the local collections, and finally seeds the facet DAO with W4 fields.
        if (mediaFieldDao != null && mediaCollectionDao != null) {

            legacyAnnotationDao.setAllMediaCollections(mediaCollectionDao.getAllMediaCollections());
            // Assign collections to MediaDao instances
            for (String type : mediaDao.keySet()) {
                ArrayList<MediaCollection> collectionListByType = new ArrayList<MediaCollection>();
                for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                    if (type.equals(mc.getCollectionType())) {
                        log.debug("mediaDao:   " + type + " => " + mc.getAbbreviatedName() + "(" + mc.getCollectionId() + ")");
                        collectionListByType.add(mc);
                        mc.setMediaFields(getMediaFields(mc));
                    }
                }
                mediaDao.get(type).setAllMediaCollections(collectionListByType);
            }

            contentDistributionDao.setAllLocalMediaCollections(mediaCollectionDao.getLocalMediaCollections());

            log.info("LUNA field cache initialization. Please wait...");
            List<MediaField> allW4MediaFields = new ArrayList<MediaField>();
            // The W4 fields of every collection whose type has a field DAO feed the facet cache
            // (type-ahead over several collections). Collections with a null type, or no matching
            // DAO, are skipped.
            for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
                if (mc != null && mc.getCollectionType() != null && mediaFieldDao.get(mc.getCollectionType()) != null)
                    allW4MediaFields.addAll(mediaFieldDao.get(mc.getCollectionType()).getW4MediaFields(mc));
            }
            ((LuceneFacetsDao) facetsDao).initialize(allW4MediaFields);
            log.info("End of LUNA field cache initialization.");
        }
    }

    @Override
    public ArrayList<MediaResult> filterForMediaType(MediaSearchResult sr) {
        return filterForMediaType(sr.getResults());
    }
    @Override
    public ArrayList<MediaResult> filterForMediaType( List<MediaResult>  results) {
        // IMAGE is the only accepted type. The match compares String.valueOf of the type with the
        // enum name, ignoring case, so a null type becomes "null" and is dropped.
        ArrayList<Media.MediaType> acceptableMediaTypeList = new ArrayList<Media.MediaType>();

        acceptableMediaTypeList.add(Media.MediaType.IMAGE);

        ArrayList<MediaResult> toReturn = new ArrayList<MediaResult>();
        // Only results with a String identity in valid Luna media id format are filtered by type.
        // Those are a LuceneMediaResult or a LunaMedia (findMediaByGroupAllCollections). Every other
        // result passes through unchanged.
        for (MediaResult r : results) {
            try {
                if (r.getIdentity() instanceof String
                        && InsightCoreUtils.isValidLunaMediaIdFormat((String) r.getIdentity())) {
                    Object type = r instanceof Media ? ((Media) r).getMediaType()
                            : ((LuceneMediaResult) r).getAttributes().get("mediaType");
                    for (Media.MediaType mt: acceptableMediaTypeList) {
                        if (String.valueOf(type).equalsIgnoreCase(mt.toString())) {
                            toReturn.add(r);
                            break;
                        }
                    }
                } else {
                    toReturn.add(r);
                }
            } catch (DataAccessException e) {

            }
        }

        return toReturn;
    }

    public String getMediaCollectionType(String mediaId)
    {
        // Maps a media id to the type of the collection whose id it contains. An id whose
        // collection is unknown maps to "legacy".
        String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);
        MediaCollection mc = mediaCollectionDao.getMediaCollection(mediaCollectionId);
        if (mc == null) {
            return "legacy";
        }
        else {
            log.info("getCollectionType(" + mediaId + ") ->" + mediaCollectionId + " -> " + mc.getCollectionType());
            return mc.getCollectionType();
        }
    }


    @Override
    public List<MediaFieldValue> getMediaFieldValues(String mediaId) {

        Media media = null;

        log.info("Fetching media field values for media id = " + mediaId);

        // A null id gives null.
        if (mediaId == null) {
            return null;
        }

        // A non-numeric id is loaded through its type's DAO without a cache refresh, and null is
        // returned if the media or its collection is absent. A numeric id reads external media
        // from the "legacy" DAO and returns that media's own field values.
        if (!NumberUtils.isDigits(mediaId)) {
            String cType = getMediaCollectionType(mediaId);
            media = mediaDao.get(cType).getLunaMedia(mediaId, false);

            if (media == null || media.getCollection() == null) {
                return null;
            }
            return mediaFieldDao.get(cType).getMediaFieldValues(media);

        }
        else {
            media = mediaDao.get("legacy").getExternalMedia(mediaId);
        }

        return  media.getFieldValues();
    }


    /*
     * For Insight Library integration, return media data from external media gateway using REST API
     * of Insight library service.
     */
    @Override
    public List<ExternalMedia> getExternalMediaByUser(int userId, String libraryUrl, int pageSize, int pageOffset) {
        // With no ids, getExternalMedias asks for one page, starting at pageOffset.
        return getExternalMedias(userId, null, libraryUrl, pageSize, pageOffset);
    }

    /*
     * Return total media count by user using REST API. If there are none or error
     * while retrieving media, return 0.
     */
    @Override
    public int getExternalMediaCountByUser(int userId, String libraryUrl) {
        try {
            StringBuilder streamSend = new StringBuilder("userId="+userId);
            RestTemplate restTemplate = new RestTemplate();
            // Only userId is sent. A body whose "total" is "17" returns 17. A blank body or any
            // failure returns 0.
            URI uri = new URI(libraryUrl + "/e/library/getMyMediaCount?"+ streamSend);

            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);

            if (StringUtils.isNotBlank(result.getBody())) {
                JSONObject mediaCountJson = new JSONObject(result.getBody());
                return Integer.parseInt(mediaCountJson.getString("total"));
            }
        } catch (Exception e) {
            log.error("Error in getExternalMediaCountByUser(..)", e);
            e.printStackTrace();
        }

        return 0;
    }

    /*
     * Return the media by id. Wraps the list variant of getExternalMediaDetails(...).
     */
    @Override
    public ExternalMedia getExternalMediaDetails(String mediaId, int userId, String libraryUrl, boolean loadFullDetails) {
        // Wraps the id in a one-element list and returns the first media found, or null.
        List<String> mediaIdList = new ArrayList<String>();
        mediaIdList.add(mediaId);
        List<ExternalMedia> externalMediaList = getExternalMediaDetails(mediaIdList, userId, libraryUrl, loadFullDetails);
        if (externalMediaList != null && externalMediaList.size() > 0)
            return externalMediaList.get(0);
        return null;
    }

    @Override
    public List<ExternalMedia> getExternalMediaDetails(List<String> mediaIdList, int userId, String libraryUrl, boolean loadFullDetails) {
        List<ExternalMedia> externalMediaList = null;
        try {
            StringBuilder streamSend = new StringBuilder();
            // One GET carries userId only when it is positive, loadFully=true only when requested,
            // and one mediaId parameter per id. Ids that start with "DEFAULT~0~0" are reduced to
            // their numeric media id first.
            if (userId > 0)
                streamSend.append("userId="+userId).append("&");
            if (loadFullDetails)
                streamSend.append("loadFully="+ URLEncoder.encode(Boolean.toString(loadFullDetails)));
            for(String mediaId : mediaIdList) {
                if(mediaId.startsWith("DEFAULT~0~0"))
                    mediaId = String.valueOf(InsightCoreUtils.getMediaIdFromLunaMediaId(mediaId));

                streamSend.append("&mediaId="+ URLEncoder.encode(mediaId));
            }
            URI uri = new URI(libraryUrl + "/e/library/getMyMediaDetails?"+ streamSend);
            RestTemplate restTemplate = new RestTemplate();
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (StringUtils.isNotBlank(result.getBody())) {
                JSONArray mediaListJson = new JSONArray(result.getBody());
                externalMediaList = new ArrayList<ExternalMedia>();
                int n = mediaListJson.length();
                for (int i = 0; i < n; i++) {
                    JSONObject mediaJsonObject = mediaListJson.getJSONObject(i);
                    // Storing the position of the mediaId
                    ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
                    // Each media goes in at its request position if that index already exists in
                    // the list, or is appended otherwise; matching tries the object id, then the
                    // numeric media id. Example: for a request of [a, b, c] answered as c, a, b, c
                    // is appended, a is inserted at 0 and b at 1, giving a, b, c.
                    int mediaIndex = mediaIdList.indexOf(externalMedia.getObjectId().toString());
                    if(mediaIndex == -1)
                        mediaIndex = mediaIdList.indexOf(String.valueOf(externalMedia.getMediaId()));
                    // inserting at the index available else add to the end
                    if(mediaIndex != -1 && mediaIndex < externalMediaList.size())
                        externalMediaList.add(mediaIndex, externalMedia);
                    else
                        externalMediaList.add(externalMedia);

                }
            }

        }
        catch (Exception e) {
            // Any failure is logged and null is returned, not an empty list.
            log.error("Error in getExternalMediaDetails(....)", e);
            e.printStackTrace();
        }

        return externalMediaList;

    }

    private ExternalMedia constructExternalMedia(JSONObject mediaJsonObject) throws NumberFormatException, JSONException {
        // mediaId, fileName, status and type are required, so an absent key throws JSONException,
        // and mediaId and status must parse as int. The other keys are optional. The object id is
        // built from "DEFAULT~0~0", an empty part and the media id.
        ExternalMedia externalMedia = new ExternalMedia();
        externalMedia.setMediaId(Integer.parseInt(mediaJsonObject.getString("mediaId")));
        externalMedia.setObjectId(InsightCoreUtils.constructMediaId("DEFAULT~0~0",
                "", mediaJsonObject.getString("mediaId")));
        externalMedia.setMediaSource("Luna");
        externalMedia.setDisplayTitle(mediaJsonObject.getString("fileName"));
        if (mediaJsonObject.has("urlSize0")) {
            externalMedia.setUrlSize0(mediaJsonObject.getString("urlSize0"));
        }
        if (mediaJsonObject.has("urlSize1")) {
            externalMedia.setUrlSize1(mediaJsonObject.getString("urlSize1"));
        }
        if (mediaJsonObject.has("urlSize2")) {
            externalMedia.setUrlSize2(mediaJsonObject.getString("urlSize2"));
        }
        if (mediaJsonObject.has("urlSize3")) {
            externalMedia.setUrlSize3(mediaJsonObject.getString("urlSize3"));
        }
        if (mediaJsonObject.has("urlSize4")) {
            externalMedia.setUrlSize4(mediaJsonObject.getString("urlSize4"));
        }
        if (mediaJsonObject.has("urlSize5")) {
            externalMedia.setUrlSize5(mediaJsonObject.getString("urlSize5"));
        }
        if (mediaJsonObject.has("urlSize6")) {
            externalMedia.setUrlSize6(mediaJsonObject.getString("urlSize6"));
        }
        if (mediaJsonObject.has("urlSize7")) {
            externalMedia.setUrlSize7(mediaJsonObject.getString("urlSize7"));
        }
        if (mediaJsonObject.has("urlSize8")) {
            externalMedia.setUrlSize8(mediaJsonObject.getString("urlSize8"));
        }
        if (mediaJsonObject.has("urlSize9")) {
            externalMedia.setUrlSize9(mediaJsonObject.getString("urlSize9"));
        }
        if (mediaJsonObject.has("urlSize10")) {
            externalMedia.setUrlSize10(mediaJsonObject.getString("urlSize10"));
        }
        if (mediaJsonObject.has("urlSource")) {
            externalMedia.setUrlSource(mediaJsonObject.getString("urlSource"));
        }
        externalMedia.setStatus(Integer.parseInt(mediaJsonObject.getString("status")));
        externalMedia.setType(ImageFile.getMediaTypeToString(mediaJsonObject.getInt("type")));
        // A title, when present, replaces the file name as the display title.
        if (mediaJsonObject.has("title")) {
            externalMedia.setDisplayTitle(mediaJsonObject.getString("title"));
        }
        if (mediaJsonObject.has("description")) {
            externalMedia.setDescription(mediaJsonObject.getString("description"));
        }
        if (mediaJsonObject.has("copyright")) {
            externalMedia.setCopyright(mediaJsonObject.getString("copyright"));
        }

        // Field groups are read by enum name. The custom group may be an object whose values are
        // strings or arrays of strings, or an array of flat objects. The IPTC, XMP and EXIF groups
        // must be flat objects. Each value becomes a MediaFieldValue on a MediaField named after
        // its key.
        if(mediaJsonObject.has("fields")) {
            JSONObject fieldGroupObj = mediaJsonObject.getJSONObject("fields");
            List<MediaFieldValue> fieldValueList = new ArrayList<MediaFieldValue>();
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_CUSTOM.toString())) {
                Object jsonObj = fieldGroupObj.get(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                if(jsonObj instanceof JSONObject) {

                    JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    @SuppressWarnings("unchecked")
                    Iterator<String> fieldIterator = fieldList.keys();
                    while (fieldIterator.hasNext() ) {
                        String name = fieldIterator.next();
                        Object json = fieldList.get(name);
                        // An array value yields one field value per string element, and non-string
                        // elements are skipped. Example: {"Subject": ["maps", 3, "roads"]} gives
                        // two values.
                        if(json instanceof JSONArray) {
                            JSONArray arr =  (JSONArray)json;
                            for(int j=0;j<arr.length();j++)
                            {
                                Object obj = arr.get(j);
                                if(obj instanceof java.lang.String) {
                                    String value = (String)obj;
                                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                                    fieldValueList.add(mfv);
                                }
                            }
                        }
                        else {
                            String value = fieldList.getString(name);
                            MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                            MediaFieldValue mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }
                else if(jsonObj instanceof JSONArray) {
                    JSONArray fieldList = fieldGroupObj.getJSONArray(MediaField.fieldGroupType.MEDIA_CUSTOM.toString());
                    for(int j=0;j<fieldList.length();j++)
                    {
                        JSONObject obj = fieldList.getJSONObject(j);
                        @SuppressWarnings("unchecked")
                        Iterator<String> it = obj.keys();
                        while(it.hasNext())
                        {
                            String name = it.next();
                            // In the array form every value must be a String, or this cast throws
                            // ClassCastException.
                            String value = (String)obj.get(name);
                            MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_CUSTOM.toString(),MediaField.fieldGroupType.MEDIA_CUSTOM);
                            MediaFieldValue mfv = new MediaFieldValue(field, value);
                            fieldValueList.add(mfv);
                        }
                    }
                }

            }
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_IPTC.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_IPTC.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_IPTC.toString(),MediaField.fieldGroupType.MEDIA_IPTC);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_XMP.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_XMP.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_XMP.toString(),MediaField.fieldGroupType.MEDIA_XMP);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            if(fieldGroupObj.has(MediaField.fieldGroupType.MEDIA_EXIF.toString())) {
                JSONObject fieldList = fieldGroupObj.getJSONObject(MediaField.fieldGroupType.MEDIA_EXIF.toString());
                @SuppressWarnings("unchecked")
                Iterator<String> fieldIterator = fieldList.keys();
                while (fieldIterator.hasNext() ) {
                    String name = fieldIterator.next();
                    String value = fieldList.getString(name);
                    MediaField field = new MediaField(1,1, name, name, 1, MediaField.fieldGroupType.MEDIA_EXIF.toString(),MediaField.fieldGroupType.MEDIA_EXIF);
                    MediaFieldValue mfv = new MediaFieldValue(field, value);
                    fieldValueList.add(mfv);
                }
            }
            externalMedia.setFieldValues(fieldValueList);
        }


        return externalMedia;
    }

    private List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds, String libraryUrl, int pageSize, int pageOffset) {
        List<ExternalMedia> list = new ArrayList<ExternalMedia>();
        try {

            // With ids, the request asks for exactly those ids; without them it asks for a page,
            // with os set to pageOffset and pageSize.
            StringBuilder streamSend = new StringBuilder("userId="+userId);
            if(mediaIds != null && !mediaIds.isEmpty()) {
                for(String mediaId : mediaIds) {
                    streamSend.append("&mediaId="+ URLEncoder.encode(mediaId));
                }
            }
            else {
                streamSend.append("&os="+ URLEncoder.encode(String.valueOf(pageOffset)));
                streamSend.append("&pageSize="+ URLEncoder.encode(String.valueOf(pageSize)));
            }

            RestTemplate restTemplate = new RestTemplate();
            URI uri = new URI(libraryUrl + "/e/library/getMyMedia?"+ streamSend);
            ResponseEntity<String> result = restTemplate.getForEntity(uri, String.class);
            if (StringUtils.isNotBlank(result.getBody())) {
                JSONArray mediaJsonArray = new JSONArray(result.getBody());
                int totalMedias = mediaJsonArray.length();
                for (int i = 0; i < totalMedias; i++) {
                    JSONObject mediaJsonObject = mediaJsonArray.getJSONObject(i);
                    ExternalMedia externalMedia = constructExternalMedia(mediaJsonObject);
                    list.add(externalMedia);
                }
            }
        }
        catch (Exception e) {
            // Errors are logged, and whatever was parsed so far is returned, so the list can be
            // partial.
            log.error("Error in getExternalMedias(.....)", e);
            e.printStackTrace();
        }

        return list;
    }


    @Override
    public List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds) {
        List<ExternalMedia> list = new ArrayList<ExternalMedia>();
        // Only numeric ids go into the unquoted IN list
        List<String> numericIds = new ArrayList<String>();
        // mediaIds must not be null. Only digit-only ids are kept, so every entry in the IN list
        // is a plain integer literal. An id such as "12a" is dropped, and if no ids are left no
        // query runs.
        for (String id : mediaIds) {
            if (NumberUtils.isDigits(id)) {
                numericIds.add(id);
            }
        }
        if (numericIds.isEmpty()) {
            return list;
        }
        // userId is an int, so it is added as a number. Example: user 5 with ids 3 and 9 gives
        // "... WHERE OBJECTOWNERID= 5 AND MEDIAID IN (3,9) ".
        StringBuffer query = new StringBuffer("SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= "+userId+" AND MEDIAID IN (");
        int size = numericIds.size();
        for (int i = 0; i < size; i++) {
            query.append(numericIds.get(i));
            if (i < size - 1) {
                query.append(",");
            }
        }
        query.append(") ");
        // Every media DAO runs the same query, and the results are joined. An SQLException from
        // any DAO makes the whole method return null.
        Collection<MediaDao> c = mediaDao.values();
        Iterator<MediaDao> it = c.iterator();
        try {
            while (it.hasNext()) {
                MediaDao md = it.next();
                List<ExternalMedia> sublist = md.getExternalMedias(query.toString());
                if (sublist != null && sublist.size() > 0) {
                    list.addAll(sublist);
                }
            }
        }
        catch (SQLException e) {
            log.error("Error while loading external media for user " + userId, e);
            list = null;
            e.printStackTrace();
        }

        return list;
    }

    @Override
    public void removeExternalMedia(List<ExternalMedia> mediaList) {
        try {
            // Each media is first removed from groups and slides by its numeric id, then every
            // media DAO removes the records. Any failure is printed and logged, possibly after
            // some media have already been removed from groups and slides.
            for(ExternalMedia media: mediaList) {
                mediaGroupsDao.deleteMediaGroupsMedia(String.valueOf(media.getMediaId()));
                presentationDao.deleteSlideImagesByMediaId(String.valueOf(media.getMediaId()));
            }
            Collection<MediaDao> c = mediaDao.values();
            Iterator<MediaDao> it = c.iterator();
            while (it.hasNext()) {
                MediaDao md = it.next();
                if (md != null) {
                    md.removeExternalMedia(mediaList);
                }
            }

        }
        catch(Exception e) {
            e.printStackTrace();
            log.error("Error while deleting the external media files", e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangeCollection getChangeCollection(String iiifBaseUrl, String collectionId, int pageSize){

        List<String> cids = new ArrayList<String>();
        cids.add(collectionId);
        // Paths are appended straight to iiifBaseUrl with no separator. For collection C1, "last"
        // is base + "activitystream/collection/C1/page/" plus the last page number, and "first" is
        // the same with page 0.
        int lastPageNo = libraryHttpDao.getLastActivityPageNo(cids, pageSize);
        ChangeCollection c = new ChangeCollection(iiifBaseUrl, collectionId, new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionId+"/page/"+lastPageNo, "OrderedCollectionPage"));

        c.setTotalItems(libraryHttpDao.getActivityTotal(cids));
        c.setFirst(new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionId+"/page/"+0,"OrderedCollectionPage"));
        List<ChangeResource> res = new ArrayList<ChangeResource>();
        // seeAlso lists the collection schema twice: as JSON with "?json=1", and as XML without
        // it.
        ChangeResource dataset = new ChangeResource(iiifBaseUrl+"schema/"+collectionId+"?json=1","Dataset");
        dataset.setFormat("application/json");
        dataset.setConformsTo("LunaCollectionSchema");
        res.add(dataset);
        ChangeResource collectionSchema = new ChangeResource(iiifBaseUrl+"schema/"+collectionId,"Dataset");
        collectionSchema.setFormat("application/xml");
        collectionSchema.setConformsTo("LunaCollectionSchema");
        res.add(collectionSchema);
        c.setSeeAlso(res);
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ChangePage getChangePage(String iiifBaseUrl, List<String> collectionIds, int pageNo, int pageSize){
        // Each publish entity becomes one item pointing at the manifest of the entity's first id,
        // with start and end both set to its timestamp. Links use only the first collection id.
        ActivityResult ar = getPublishActivities(collectionIds, pageNo, pageSize);
        List<PublishEntity> entities = ar.getEntities();
        ArrayList<ChangeItem> items = new ArrayList<>();
        if (entities != null) {
            for (PublishEntity entity : entities) {
                ChangeItem thisItem = new ChangeItem(entity.getActionTypeString(), entity.getTimestamp(), new ChangeObject(iiifBaseUrl + "m/" + entity.getIds().get(0) + "/manifest", "Manifest"));
                thisItem.setEndTime(entity.getTimestamp());
                items.add(thisItem);
            }
        }
        int lastPageNo = ar.getLastPageNumber();
        // prev is set only for pages above 0, and next only while pageNo is below the last page.
        // Example: page 2 when the last page is 2 gets prev page 1 and no next.
        ChangePage page = new ChangePage(iiifBaseUrl, collectionIds.get(0), pageNo, (pageNo > 0) ? new ChangeObject(iiifBaseUrl + "activitystream/collection/" + collectionIds.get(0) + "/page/" + (pageNo - 1), "OrderedCollectionPage") : null, items);

        if(pageNo < lastPageNo) {
            page.setNext(new ChangeObject(iiifBaseUrl+"activitystream/collection/"+collectionIds.get(0)+"/page/"+(pageNo+1), "OrderedCollectionPage"));
        }

        //setting up the corresponding collection object
        List<ChangeObject> partOfs = new ArrayList<ChangeObject>();
        partOfs.add(new ChangeObject(iiifBaseUrl+"activitystreams/"+collectionIds.get(0),"OrderedCollectionPage"));
        page.setPartOf(partOfs);
        return page;
    }


    @Override
    public ActivityResult getPublishActivities(List<String> collectionIds, int pageNo, int pageSize){
        return libraryHttpDao.getPublishEntities(collectionIds, pageNo, pageSize);
    }

    @Override
    public SharedSchema getSharedSchema(String iiifBaseUrl, String collectionId){
        // The schema XML is also printed to standard output.
        SharedSchema ss = libraryHttpDao.getSharedSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }

    @Override
    public Schema getSchema(String iiifBaseUrl, String collectionId){
        // The schema XML is also printed to standard output.
        Schema ss = libraryHttpDao.getSchema(collectionId);
        System.out.println(ss.toXML());
        return ss;
    }
    //------------------------ ANNOTATIONS
    // SOLR   --------------------------------------------------------------

    /**
     * find the annotations/hotspots of this media
     * @param mediaId
     * @return
     */
    public List<PublisherAnnotation> findAnnotationsByMediaId(String mediaId) {
        return solrAnnotationDao.findByMediaId(mediaId);
    }

    public List<PublisherAnnotation> findAnnotationsByCanvas(String canvasUri){
        return solrAnnotationDao.findByCanvasUri(canvasUri);
    }


    public List<PublisherAnnotation> findAnnotationsByManifest(String manifestUri){
        return solrAnnotationDao.findByManifestUri(manifestUri);
    }

    public List<PublisherAnnotation> findAnnotationsByCollection(String colUri){
        return solrAnnotationDao.findByCollectionUri(colUri);
    }

    /**
     * find the annotations matching the media query criteria; the caller gives no maximum, so at
     * most DEFAULT_MAX_MEDIA are returned.
     */
    public List<PublisherAnnotation> findAnnotations(MediaSearchCriteria searchCriteria) {
        return solrAnnotationDao.find(searchCriteria, 0, DEFAULT_MAX_MEDIA);
    }

    /**
     * find the list of annotation using canvas or manifest uri
     * @param uri  the canvas or manifest uri
     * @param user
     * @return
     */
    @Override
    public List<Annotation> getAnnotationsByUri(String uri, User user) {
        // Manifest matches come before canvas matches, and an annotation found both ways appears
        // twice. Each one is loaded again from the database by id.
        List<PublisherAnnotation> manifestAnnots = findAnnotationsByManifest(uri);
        List<PublisherAnnotation> canvasAnnots = findAnnotationsByCanvas(uri);

        List<Annotation> toReturn = new ArrayList<Annotation>();

        if (manifestAnnots != null) {
            for(PublisherAnnotation pa : manifestAnnots){
                toReturn.add(getAnnotation(pa.getId(), user));
            }
        }
        if (canvasAnnots != null) {
            for(PublisherAnnotation pa : canvasAnnots) {
                toReturn.add(getAnnotation(pa.getId(), user));
            }
        }
        return toReturn;
    }

    /**
     * find the list of annotation using the media query criteria
     * @param mediaCriteria, media query criteria
     * @param offset, current offset, will be start index
     * @param pageSize,
     * @return
     */
    @Override
    public List<Annotation> getAnnotationsByCriteria(MediaSearchCriteria mediaCriteria, int offset, int pageSize) {
        // Builds the annotation index on first use, which may fill it from the database.
        initAnnotationIndex();
        List<PublisherAnnotation> paList = solrAnnotationDao.find(mediaCriteria, offset, pageSize);
        List<SearchFieldValue> searchFieldValues = mediaCriteria.getSearchFieldValues();
        // The criteria must hold at least one search field value, or this get throws.
        SearchFieldValue fv = searchFieldValues.get(0);

        //add each term to the list
        List<String> terms = new ArrayList<String>();
        List<SearchValue> svs = fv.getSearchValues();
        for (SearchValue sv : svs) {
            terms.add(sv.getValue());
        }

        User user = null;
        if (mediaCriteria.getAuthenticable() instanceof User) {
            user = (User)mediaCriteria.getAuthenticable();
        }

        // Index hits with a non-positive id are skipped. The rest are loaded from the database in
        // batches, with history. A null hit list gives null.
        if (paList != null) {
            List<Integer> idList = new ArrayList<Integer>();
            for (PublisherAnnotation pa : paList) {
                if (pa.getId() > 0 ) {
                    idList.add(pa.getId());
                }
            }

            return getAnnotations(idList, user);
        }

        return null;
    }


    @Override
    public MediaSearchResult findMediaByAnnotation(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean useParentDoc) {

        MediaSearchResult msr = null;
        // With useParentDoc, the index pages over parent documents, so offset and maximum apply to
        // media and the total comes from the index. Otherwise every matching media id is fetched
        // and the page is cut here. No ids gives a null result.
        if (useParentDoc) {
            LuceneSearchResult searchResult = solrAnnotationDao.findMediaIdsByAnnotationUsingParentDoc(criteria, offset, maximumNumberOfDocuments);

            List<String> mediaIdList = new ArrayList<String>();
            if (searchResult != null ) {
                List<LuceneMediaResult> mediaResults = (List<LuceneMediaResult>)searchResult.getResults();
                for (LuceneMediaResult sr : mediaResults) {
                    mediaIdList.add((String)sr.getAttributes().get(PublisherAnnotation.MEDIA_ID));
                }
            }

            if (mediaIdList != null && mediaIdList.size() > 0) {
                msr = mediaSearchByIds(criteria.getAuthenticable(), mediaIdList);
                msr.setTotalNumberOfResults(searchResult.getTotalNumberOfResults());
            }

        } else {
            List<String> mediaIdList = solrAnnotationDao.findMediaIdsByAnnotation(criteria);

            if (mediaIdList != null && mediaIdList.size() > 0) {
                // Example: 45 ids, offset 40 and maximum 10 give ids 40 to 44 and a total of 45.
                // An offset beyond the id count makes subList throw.
                List<String> idsToSearch = mediaIdList.subList(offset, Math.min(offset + maximumNumberOfDocuments, mediaIdList.size()));
                msr = mediaSearchByIds(criteria.getAuthenticable(), idsToSearch);
                msr.setTotalNumberOfResults(mediaIdList.size());
            }
        }

        return msr;
    }

    /**
     * Find the annotations using the term inside a w4 search query
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param criteria
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotations(MediaSearchCriteria criteria, int offset, int pageSize) {

        AnnotationSearchResult asr = null;

        //get the values
        List<SearchFieldValue> searchFieldValues = criteria.getSearchFieldValues();
        SearchFieldValue fv = searchFieldValues.get(0);
        List<String> terms = new ArrayList<String>();
        List<SearchValue> svs = fv.getSearchValues();
        for (SearchValue sv : svs) {
            // Every search value is split on whitespace, so "old mill" gives [old, mill]. More
            // than one term makes this an AND search through AnnotationSearcher.
            terms.addAll(Arrays.asList(StringUtils.split(sv.getValue())));
        }

        //multiple terms in the query annotation search. This is an "AND" Query
        if ( terms.size() > 1) {
            return findAnnotations(terms, offset, pageSize, criteria);
        } else {

            // A single term queries the index directly, and each hit is then filled from its
            // database annotation.
            asr= solrAnnotationDao.findAnnotations(criteria, offset, pageSize);

            if (asr != null) {
                User user = null;
                if (criteria.getAuthenticable() instanceof User) {
                    user = (User)criteria.getAuthenticable();
                }

                long startTime = System.currentTimeMillis();
                Map<Integer, LuceneAnnotationResult> idResultMap = new HashMap<Integer, LuceneAnnotationResult>();

             //populate the DB annotation values
                for (Result result : asr.getResults()) {
                    if (result instanceof LuceneAnnotationResult ) {
                        LuceneAnnotationResult lar = (LuceneAnnotationResult)result;
                        // Index ids are Strings holding integers, and a non-numeric id throws
                        // NumberFormatException. If an id appears twice, only the last result is
                        // kept.
                        idResultMap.put(Integer.parseInt((String)lar.getId()), lar);
                    }
                }

                List<Annotation> annos = getAnnotations(new ArrayList<Integer>(idResultMap.keySet()), user);


                // Each database annotation fills in the index result with the same id.
                for (Annotation anno : annos) {
                    if (anno != null)
                        idResultMap.get(anno.getId()).setValues(anno);
                }
                System.out.println("[jqp] annotation query time: " + (System.currentTimeMillis() - startTime) + "ms count:" + asr.getResults().size());
            }
        }
        return asr;
    }




    /**
     * Find the annotations using the terms
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param terms
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria) {
        return findAnnotationGroupInMedia(terms, null, offset, pageSize, criteria);
    }

    /**
     * Find the annotations using the terms
     * The multiple terms are in the same list.
     * * the terms meant as an "AND" query
     *
     * @param terms
     * @param mediaIds
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public AnnotationSearchResult findAnnotationGroupInMedia(List<String> terms, List<String> mediaIds, int offset, int pageSize, MediaSearchCriteria criteria) {
       long startTime = System.currentTimeMillis();
       AnnotationSearcher searcher = new AnnotationSearcher(terms, solrAnnotationDao, this, criteria, offset, pageSize);

       // Distances are applied only when configured above zero. With media ids the search is
       // limited to those media; otherwise it spans the criteria.
       if (searchDist > 0 ) {
           searcher.setD(searchDist);
       }

       if (maxCharDist > 0 ) {
           searcher.setMaxCharDist(maxCharDist);
       }

       AnnotationSearchResult foundAnnos = null;
       if (mediaIds != null) {
           foundAnnos = searcher.doSearch(mediaIds);
       } else {
           foundAnnos = searcher.doSearch();
       }
       if (foundAnnos != null && foundAnnos.getResults() != null) {
          log.debug("[jqp] annotation query time: " + (System.currentTimeMillis() - startTime) + "ms count:" + foundAnnos.getResults().size());
       }
       return  foundAnnos;
    }

    /**
     * get a list of media id which contains the annotation text on the terms
     * @param terms
     * @param offset
     * @param pageSize
     * @return
     */
    @Override
    public List<String> findMediaIdsByAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria) {
        // Null terms give null. Only the word distance is applied here, not maxCharDist.
        if (terms == null) {
            return null;
        }
        AnnotationSearcher searcher = new AnnotationSearcher(terms, solrAnnotationDao, this, criteria, offset, pageSize);

        if (searchDist > 0 ) {
            searcher.setD(searchDist);
        }

        return searcher.findMediaIds();
    }


    public void saveAnnotationToSolr(PublisherAnnotation pa) {
        // Errors are logged, not thrown, so the database write made before this call stands even
        // when indexing fails.
        try {
            solrAnnotationDao.save(pa);
        } catch (Exception e) {
            log.error("Could not save annotation to SOLR: " + pa.getId(), e);
        }
    }

    public void saveAnnotationsToSolr(List<PublisherAnnotation> pas) {
        // pas must not be null, because the error message reads its size.
        try {
            solrAnnotationDao.save(pas);
        } catch (Exception e) {
            log.error("Could not save annotation to SOLR: # of annotations in this batch: " + pas.size(), e);
        }
    }

    public void deleteAnnotationByUri(String annotationUri) {
        // Wraps the URI in a one-element list for the DAO's delete by list.
        ArrayList<String> list = new ArrayList<String>();
        list.add(annotationUri);
        solrAnnotationDao.deleteByUriList(list);
    }


    /**
     * delete annotation from SOLR, this only works if the list is not null.
     * @param list
     */
    private void deleteAnnotationsByUriFromSolr(List<String> list) {
        if (list != null)
            solrAnnotationDao.deleteByUriList(list);
    }


    public void deleteAnnotationsByCanvas(String canvasUri) {
        // Deletes by URI whatever the canvas lookup found; a null annotation URI becomes the
        // string "null" through String.valueOf.
        List<PublisherAnnotation>  pas = findAnnotationsByCanvas(canvasUri);
        ArrayList<String> list = new ArrayList<String>();
        for(PublisherAnnotation pa : pas){
            list.add(String.valueOf(pa.getAnnotationUri()));
        }
        solrAnnotationDao.deleteByUriList(list);
    }

    @Override
    public void deleteAnnotationsByMediaIdFromSolr(String mediaId) {
        solrAnnotationDao.deleteByMediaId(mediaId);
    }

    /**
     * get the field value
     *
     * @param media
     * @param displayName
     * @return
     */
    @Override
    public String getFieldValueByMedia(Media media, String displayName) {
        // First looks for a field whose display name equals displayName exactly, using the value's
        // toString. Then come the names urlSizeN, urlSource and displayTitle; anything else, or a
        // null displayName, gives an empty string. media.getFieldValues must not be null.
        if (media == null) return null;
        List<MediaFieldValue> mfv = media.getFieldValues();
        Iterator it = mfv.iterator();
        if(displayName!=null) {
            while (it.hasNext()) {
                MediaFieldValue m = (MediaFieldValue) it.next();
                if (displayName.equals(m.getField().getDisplayName())) {
                    return m.getValue().toString();
                }
            }

            Vector<String> imageExportUrls = getExportUrls(media);
            if(displayName.startsWith("urlSize")) {
                // A non-numeric suffix becomes 0. A resolution past the list returns the last URL,
                // so urlSize9 with five URLs returns index 4. An empty list makes the get throw.
                int requestedResolution = NumberUtils.toInt(displayName.substring(7));
                return imageExportUrls.get(imageExportUrls.size()>requestedResolution?requestedResolution:imageExportUrls.size()-1);
            } else if (displayName.equals("urlSource")) {
                // urlSource requires a LunaMedia; its parameters are stripped from the URL.
                return UrlUtils.stripAllParameters(((LunaMedia) media).getUrlSource());
            } else if (displayName.equals("displayTitle")) {
                return media.getDisplayTitle();
            }
        }

        return "";
    }

    /**
     * get the field value
     *
     * @param mr
     * @param displayName
     * @param cred
     * @return
     */
    @Override
    public String getFieldValueByMedia(MediaResult mr, String displayName, Credentials cred) {
        // Same lookup as the Media form, but a name not found among the result's fields reloads
        // the media with field values under cred. That reload can throw for a forbidden collection
        // or return null.
        if (mr == null) return null;
        List<MediaFieldValue> mfv = mr.getFieldValues();
        Iterator it = mfv.iterator();
        if(displayName!=null) {
            while (it.hasNext()) {
                MediaFieldValue m = (MediaFieldValue) it.next();
                if (displayName.equals(m.getField().getDisplayName())) {
                    return m.getValue().toString();
                }
            }

            Media media = null;
            //if the value asked for is NOT a MediaResultField.
            String mediaId = String.valueOf(mr.getIdentity());
            media = this.getMedia(cred, mediaId, true);

            Vector<String> imageExportUrls = getExportUrls(media);
            if(displayName.startsWith("urlSize")) {
                int requestedResolution = NumberUtils.toInt(displayName.substring(7));
                return imageExportUrls.get(imageExportUrls.size()>requestedResolution?requestedResolution:imageExportUrls.size()-1);
            } else if (displayName.equals("urlSource")) {
                return UrlUtils.stripAllParameters(((LunaMedia) media).getUrlSource());
            } else if (displayName.equals("displayTitle")) {
                return media.getDisplayTitle();
            }
        }
        return "";
    }

    /**
     * get the export urls of a permitted media result, an empty list otherwise
     * @param lm
     * @return
     */
    @Override
    public Vector<String> getExportUrls(LuceneMediaResult lm) {
        if (lm.isPermitted()) {
            return getExportUrls(String.valueOf(lm.getIdentity()));
        }
        return new Vector<String>();
    }

    @Override
    public Vector<String> getExportUrls(Media media) {
        // A LunaMedia without permission gets an empty list. If the permission check throws, the
        // exception is printed and the URLs are fetched anyway. Other media always use the lookup
        // by id.
        if (media instanceof LunaMedia) {
            LunaMedia lm = ((LunaMedia) media);
            try {
                if (lm.isPermitted()) {
                    return getExportUrls(String.valueOf(media.getIdentity()));
                }
                return new Vector<String>();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return getExportUrls(String.valueOf(media.getIdentity()));
    }

    private Vector<String> getExportUrls(String mediaId) {
        Vector<String> imageExportUrls = new Vector<String>();
        // Ids containing '~' are media ids. With isLuna7 the index record is read first, and an
        // absent record gives an empty list; without isLuna7 the DAO loads the media by id. Other
        // ids are treated as external media.
        String cType = getMediaCollectionType(mediaId);

        if (mediaId.contains("~")) {
            if(isLuna7) {
                PublisherMedia pm = lunaMediaDAO.findByMediaId(mediaId);
                log.debug("getExportUrls(..): pm = " + pm);
                if(pm!=null)
                    imageExportUrls = mediaDao.get(cType).getImageExportUrls(pm);
            } else {
                imageExportUrls = mediaDao.get(cType).getImageExportUrls(mediaId);
            }
        } else {
            imageExportUrls = mediaDao.get(cType).getExternalMediaExportUrls(mediaId);
        }

        return imageExportUrls;
    }

    /**
     * collect the export urls held in the lucene media result
     */
    @Override
    public Vector<String> getJpgExportUrlsFromLucene(LuceneMediaResult media) {
        // Collects sizes 0 to 4 in order and skips nulls, so positions shift: if size 1 is absent,
        // index 1 holds size 2.
        Vector<String> imageExportUrls = new Vector<String>();
        if(media.getUrlSize0()!=null)
            imageExportUrls.add(media.getUrlSize0());
        if(media.getUrlSize1()!=null)
            imageExportUrls.add(media.getUrlSize1());
        if(media.getUrlSize2()!=null)
            imageExportUrls.add(media.getUrlSize2());
        if(media.getUrlSize3()!=null)
            imageExportUrls.add(media.getUrlSize3());
        if(media.getUrlSize4()!=null)
            imageExportUrls.add(media.getUrlSize4());
        return imageExportUrls;
    }

    //--------- OAI

    @Override
    public String getOaiRepositoryName() {
        // A null configuration value becomes an empty string; the configuration is read twice.
        return getApplicationConfiguration().getOaiRepositoryName() != null ?
               getApplicationConfiguration().getOaiRepositoryName() : "";
    }
    @Override
    public String getOaiRepositoryAdminEmail() {
        return getApplicationConfiguration().getOaiRepositoryAdminEmail() != null ?
                getApplicationConfiguration().getOaiRepositoryAdminEmail() : "";
    }
    @Override
    public String getOaiAdditionalIdentifiers() {
        return getApplicationConfiguration().getOaiAdditionalIdentifiers() != null ?
                getApplicationConfiguration().getOaiAdditionalIdentifiers() : "";
    }

    @Override
    public int getOaiResultPageSize() {
        // Page size for OAI result lists, as the resumption token DAO reports it.
        return resumptionTokenDao.getResultPageSize();
    }

    /**
     * get the shortened URL by token
     * @param token
     * @return
     */
    @Override
    public TinyUrl getTinyUrl(String token) {
        return tinyUrlDao.getTinyUrl(token);
    }

	@Override
	public synchronized String saveTinyUrl(String url, String charToExclude) throws DataAccessException {
		// A URL that was already shortened returns its existing token. Otherwise six-character
		// tokens without the excluded characters are drawn until one avoids the character class
		// below and is free in the DAO. The check and the save both run under the instance
		// monitor.
		TinyUrl existingUrl = tinyUrlDao.getToken(url);
		if(existingUrl != null) {
			return existingUrl.getToken();
		}

		TinyUrl tinyUrl = new TinyUrl();
		String token = "";
	    Matcher m;
	    do {
			token = InsightCoreUtils.constructRandomString(6, false, charToExclude);
	        // A token made only of characters from this class, such as six digits, matches and is
	        // drawn again.
	        Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$"); //this pattern is used to avoid the possibility of creating a 6 digit number for this 6 chars long token
	        m = p.matcher(token);
	    } while (m.find() || !tinyUrlDao.isTokenAvailable(token));

		tinyUrl.setToken(token);
		tinyUrl.setMappedUrl(url);

		SimpleDate date = new SimpleDate();
		tinyUrl.setCreatedTimeStamp(date.get());
		tinyUrlDao.saveTinyUrl(tinyUrl);

		return token;
	}

	@Override
	public synchronized void deleteTinyUrl(TinyUrl t) {
		tinyUrlDao.deleteTinyUrl(t);
	}

	//OAI
	@Override
	public ResumptionToken getResumptionToken(String token) {
		return resumptionTokenDao.getResumptionToken(token);

	}

	@Override
	public synchronized String saveResumptionToken(String verb, String set, String metadataPrefix, String from,
									  String until, int offset) throws DataAccessException {
		// An empty tokenToUse means a freshly generated token.
		return saveResumptionToken(verb, set, metadataPrefix, from, until, offset, "");
	}

	//pass tokenToUse to store it instead of a newly generated token
	@Override
	public synchronized String saveResumptionToken(String verb, String set, String metadataPrefix, String from,
									  String until, int offset, String tokenToUse) throws DataAccessException {
		ResumptionToken resumptionToken = new ResumptionToken();
		// A null or empty tokenToUse draws a new token. The next token is reserved at once and
		// drawn to differ from this one, ignoring case. Both are stored with the request
		// parameters and offset.
		String token = ((tokenToUse == null || tokenToUse.equalsIgnoreCase("")) ? generateResumptionToken() : tokenToUse);
		String reservedNextToken = generateResumptionToken(token);

		resumptionToken.setResumptionToken(token);
		resumptionToken.setReservedNextToken(reservedNextToken);
		resumptionToken.setFrom(from);
		resumptionToken.setUntil(until);
		resumptionToken.setMetadataPrefix(metadataPrefix);
		resumptionToken.setSet(set);
		resumptionToken.setVerb(verb);
		resumptionToken.setOffset(offset);

		resumptionTokenDao.saveResumptionToken(resumptionToken);
		return token;
	}

	private String generateResumptionToken() {
		return generateResumptionToken("");
	}

	//OAI
    private String generateResumptionToken(String toExclude) {
         // Draws again until the token avoids the character class, differs from toExclude ignoring
         // case, and is unused in the DAO.
         String token = "";
         Matcher m;

        do {
            token = InsightCoreUtils.constructRandomString(6, false, null);
            Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$"); //this pattern is used to avoid the possibility of creating a 6 digit number for this 6 chars long token
            m = p.matcher(token);
        } while (m.find() || (toExclude != null && token.equalsIgnoreCase(toExclude)) || !resumptionTokenDao.isResumptionTokenAvailable(token));
        return token;
    }

	@Override
	public synchronized boolean isPublicCollection(String collectionId) {
		// Answers are memoized per id with case kept, while the comparison with public collections
		// ignores case, so "abc" and "ABC" get separate entries with the same answer. A miss
		// reloads every public collection with its fields and count. collectionId must not be
		// null.
		if (collectionIsPublicMap == null) {
			collectionIsPublicMap = new HashMap<String, Boolean>();

		}
		if (collectionIsPublicMap.containsKey(collectionId)) {
			return collectionIsPublicMap.get(collectionId);
		}

		List<MediaCollection> mcs = getPublicMediaCollections();

		for (MediaCollection mc : mcs) {
			if (collectionId.equalsIgnoreCase(mc.getId())) {
				collectionIsPublicMap.put(collectionId,
						Boolean.valueOf(true));
				return true;
			}

		}

		collectionIsPublicMap.put(collectionId, Boolean.valueOf(false));
		return false;
	}

	/**
 	* Sorts the fields inside the Lucene Media Result according to the order specified for a media doc on a
 	* per collection basis.
 	*
 	* @param lmr the media result whose fields need to be sorted.
 	*/
	@Override
	public void sortFieldsInMediaResult(LuceneMediaResult lmr) {
		// Orders the field values in place by the collection's cached field order; without a
		// cached order they keep their order.
		List<MediaFieldValue> mfvs = lmr.getFieldValues();
		String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString());
		String cType = getMediaCollectionType(lmr.getId().toString());
		List sortedMediaFields = mediaFieldDao.get(cType).getFieldOrderFromCache(collectionId);

		if(sortedMediaFields != null) {
			Collections.sort(mfvs, new MediaFieldCustomComparator(sortedMediaFields));
		}

	}

	@Override
	public UserActivity getUserActivity(int userId) {
		return userActivityDao.getUserActivity(userId);


	}

	@Override
	public UserActivity getUserActivity(String ipAddress) {
		return userActivityDao.getUserActivity(ipAddress);
	}

	@Override
	public synchronized void saveUserActivity(User user, int lastExportSize, long lastExportTimeMilli,
											  String ipAddress) throws DataAccessException {
		// Either user or ipAddress may be null; whichever is given is recorded with the export
		// size and time.
		UserActivity userActivity = new UserActivity();

		if (user != null) {
			userActivity.setUser(user);
		}


		if (ipAddress != null) {
			userActivity.setIpAddress(ipAddress);
		}

		userActivity.setLastExportSize(lastExportSize);
		userActivity.setLastExportTimeMilli(lastExportTimeMilli);
		userActivityDao.saveUserActivity(userActivity);
	}

	@Override
	public FailedLoginAttempt getFailedLoginAttempt(String userName) {
		return failedLoginAttemptDao.getFailedLoginAttempt(userName);
	}

	@Override
	public synchronized void saveFailedLoginAttempt(String userName) throws DataAccessException {
		FailedLoginAttempt fla;
		// isFailedLoginAttemptAvailable returning false means a record exists, which is loaded and
		// incremented by one. Otherwise a new record is created for the user name with
		// FailedLoginAttempt's initial count.
		if(!failedLoginAttemptDao.isFailedLoginAttemptAvailable(userName)) {
			fla = failedLoginAttemptDao.getFailedLoginAttempt(userName);
			fla.setNumberOfFailedAttempt(fla.getNumberOfFailedAttempt() + 1);
		} else {
			fla = new FailedLoginAttempt();
			fla.setUserName(userName);
		}
		failedLoginAttemptDao.saveFailedLoginAttempt(fla);
	}

	@Override
	public synchronized void removeFailedLoginAttempt(String userName) throws DataAccessException {
		// Accepts an unset DAO, unlike saveFailedLoginAttempt.
		if(failedLoginAttemptDao != null) {
			failedLoginAttemptDao.removeFailedLoginAttempt(userName);
		}
	}

	@Override
	public MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query, String displayName) {
		// Passes a null description, so the default description text is used.
		return saveManifest(iiifBaseUrl, sourceUrl, userId, query, displayName, null);
	}

	/**
	 * As above, with the manifest's description given; a null description becomes "Manifest for
	 * collection " and the query.
	 */
	@Override
	public MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query, String displayName,
			String description) {
		// Manifests are deduplicated by source URL: an existing one is returned unchanged, even
		// when the name or description differ.
		MediaManifest existingManifest = manifestDao.getToken(sourceUrl);
		if(existingManifest != null) {
			return existingManifest;
		}

		String token = "";
		Matcher m;
		do {
			token = InsightCoreUtils.constructRandomString(6, false, null);
			Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$"); //this pattern is used to avoid the possibility of creating a 6 digit number for this 6 chars long token
			m = p.matcher(token);
		} while (m.find() || !manifestDao.isTokenAvailable(token));
		// Tokens follow the same redraw rule as tiny URLs. The URL is iiifBaseUrl plus
		// "collection/s/" and the token; the id starts at -1, and the name defaults to "Manifest "
		// plus the token.
		String manifestUrl = iiifBaseUrl + "collection/s/" + token;
		MediaManifest manifest =  new MediaManifest(-1, token, displayName ==  null ? "Manifest " + token : displayName,
			description == null ? "Manifest for collection " + query : description, manifestUrl, null, sourceUrl, userId);
		manifest.setManifestData(query);
		SimpleDate date = new SimpleDate();
		manifest.setCreatedtimestamp(date.get());
		manifestDao.saveMediaManifest(manifest);
		return manifest;

	}

	@Override
	public MediaManifest getManifest(String token) {
		return manifestDao.getManifestByToken(token);

	}

    //Gets the categories at the TOP LEVEL
    @Override
    public List<Category> getTopCategories() {
    	// Category 0 is the parent of the top-level categories.
    	return categoriesDao.getSubCategories(0);
    }

    @Override
    public List<MediaCollection> getOrderedCollectionsInCurrentCategory(Authenticable authenticable, int categoryId) {
		// Places each of the authenticable's collections at the sequence number configured for it
		// in the category, then drops the gaps. Example: C1 at 2, C2 at 0 and C3 at 5 give C2, C1,
		// C3, and the array grows from 4 to 6 slots for sequence 5. A collection outside the
		// category is ignored.
		LinkedHashMap<String, Integer> collOrderMap = new LinkedHashMap<String, Integer>(); //not a sync'd map
		MediaCollection[] collList = null;
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
		Category cat = categoriesDao.getCategory(categoryId);
        List<String> cids = cat != null ? cat.getCollectionIds() : null;
        List<Integer> cSeqs = cat != null ? cat.getCollectionSequences() : null;

		//setup the colectionId to index (sequence) map...
		if (cat != null && !cids.isEmpty()) {
			collList = new MediaCollection[cSeqs.size() + 1];

			for (int i=0; i < cSeqs.size(); i++) {
				collOrderMap.put(cids.get(i), cSeqs.get(i));
			}

			List<MediaCollection> mcs = authenticable.getMediaCollections();
			if (mcs != null) {
				for (MediaCollection mc : mcs) {
					//if this collection Id is in the order map, then save this collection in our collection array, at the location given in the map's value.
					if (collOrderMap.containsKey(mc.getId())) {
						Integer order = collOrderMap.get(mc.getId());
						if (order >= collList.length) {
							//expand the array to accomodate this location/element.
							MediaCollection[] spacer = new MediaCollection[order + 1 - collList.length];
							collList = ArrayUtils.addAll(collList,
								spacer);
						}

						collList[order] = mc;
					}
				}

				//copy over only those indexes containing a valid colleciton to a new list to return, ignoring all null vals
				for (int i=0; i < collList.length; i++) {
					if (collList[i] != null) {
						toReturn.add(collList[i]);
					}
				}
			}
		}

		return toReturn;

    }

    @Override
    public Category getCategory(int categoryId) {
    	return categoriesDao.getCategory(categoryId);
    }

	//Gets the collections in the given category ID that the authenticable user has access to. The collections
	//have been ordered in the sequence they should appear in the category given id.
	@Override
	public List<MediaCollection> getCollectionsByCategory(Authenticable authenticable, int categoryId) {
		// Results are cached per authenticable and category, and a hit is returned as the same
		// list instance. A miss lists the category's own collections, then appends those of its
		// direct child categories that are not already present; grandchildren are not included.
		if (categoryCollectionCache == null) {
			initializeCategoryCollectionCache();

		}
		List<MediaCollection> collList = categoryCollectionCache.getIfPresent(authenticable.toString().trim()
			+ ":" + categoryId); //if its in the cache, then pull it now.
		if(collList == null) {
			//not in cache so create the cached value now.
			Category cat = categoriesDao.getCategory(categoryId);
			collList = getOrderedCollectionsInCurrentCategory(authenticable, categoryId);

			//append the collections of the direct sub-categories, skipping those already in the list
			if (cat != null && cat.getChildren() != null) {
				for (Category child : cat.getChildren()) {
					List<MediaCollection> childColList = getOrderedCollectionsInCurrentCategory(authenticable,
						child.getId());

					if(childColList != null) {
						for(MediaCollection mc : childColList) {
							if(!collList.contains(mc)) {
								collList.add(mc);

							}
						}
					}
				}

			}
			// collList is never null here. It is cached only when cachesEnabled is true.
			if (collList != null) {
				addToCategoryCollectionCache(authenticable, categoryId, collList); //update it in the cache.
			}

		}
		return collList;

	}

	@Override
	public boolean resetLunaCaches() {
		// Cycles only the media, field, relation, standard and authentication DAOs through start
		// and end of maintenance, then reruns initialize. It needs no guid and leaves this class's
		// caches alone. Returns false while maintenance is running, or if any step throws, in
		// which case the flag can stay true.
		if (!maintenanceInProgress) {
			try {
				List<Maintainable> ms = new ArrayList<Maintainable>();
				addMaintainableToList(mediaCollectionDao, ms);
				addMaintainableToList(mediaDao, ms);
				addMaintainableToList(mediaFieldDao, ms);
                addMaintainableToList(mediaFieldRelationDao, ms);
                addMaintainableToList(mediaFieldStandardDao, ms);
                addMaintainableToList(mediaStandardFieldDao, ms);
				addMaintainableToList(authenticationDao, ms);

				for (Maintainable m : ms) {
					m.startMaintenance();

				}
				maintenanceInProgress = true;
				for (Maintainable m : ms) {
					m.endMaintenance();

				}
				initialize(); //re-set all resources
				maintenanceInProgress = false;

			} catch (Exception e) {
				log.error("Unable to reset caches!", e);
				return false;

			}
			return true;

		}
		return false;
	}

	/**
	 * Rebuilds the annotation index in Solr from the annotations stored in the SQL database.
	 * When rebuildAll is false, only the annotations not yet in Solr are saved.
	 *
	 * @see #rebuildAnnotationIndex(String, boolean)
	 */
	@Override
	public int rebuildAnnotationIndex(boolean rebuildAll){
		//Get all annotations currently in solr. Will be used to pull db annotations not in solr yet.
		List<PublisherAnnotation> solrAnnots = solrAnnotationDao.findAll(0, ((JdbcAnnotationDao)annotationDao).getMaximumAnnotationCache());
		// Existing index ids are read as one page of at most getMaximumAnnotationCache documents.
		HashSet<Integer> solrAnnotIds = new HashSet<Integer>();
		if(solrAnnots != null) {
			for(PublisherAnnotation pa:solrAnnots) {
				solrAnnotIds.add(pa.getId());
			}
		}
		//Get all annotations from db
		int count = 0;
		List<Annotation>dbAnnots = ((JdbcAnnotationDao)annotationDao).getAllAnnotations();
		if(dbAnnots != null) {
			for(Annotation a:dbAnnots) {
				// With rebuildAll, every database annotation is saved again; otherwise only ids
				// absent from the index are. Each save is separate and logs its own errors, and
				// count includes saves that failed in the index. Parent documents are not rebuilt
				// here, unlike in the per-collection variant.
				if(!rebuildAll && solrAnnotIds.contains(a.getId())) continue;
				PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
				log.info("Saving annotation id: "+a.getId()+" to Solr.");
				//Save the annotation to solr
				this.saveAnnotationToSolr(pa);
				count++;
			}
		}
		// Marks the index as initialized, so initAnnotationIndex does not rebuild it again.
		solrAnnotationDao.setInitialized(true);
		return count;
	}

	@Override
	public int initAnnotationIndex(){
		// Runs only while the DAO reports the index as not initialized. An empty index is filled
		// from the database, and a non-empty one is left as it is. Either way it is then marked
		// initialized.
		int count =0;
		//Check to see if solr is init'd
		if(!solrAnnotationDao.isInitialized()){
			//Not initiated, do so now
			log.info("Initializing solr index");
			//Only rebuild when no annotations are stored in solr yet
			List<PublisherAnnotation> solrAnnots = solrAnnotationDao.findAll(0, ((JdbcAnnotationDao)annotationDao).getMaximumAnnotationCache());
			if(solrAnnots == null || solrAnnots.size() == 0){
				count = this.rebuildAnnotationIndex(true);
			} else {
				count=0;
			}
			solrAnnotationDao.setInitialized(true);
		}
		log.info("Initialized solr index. # processed:  "+count);
		return count;
	}

	/**
	 * Rebuilds the annotation index in Solr for only the given collection.
	 * @see #rebuildAnnotationIndex(boolean)
	 */
	@Override
	public int rebuildAnnotationIndex(String collectionId, boolean rebuildAll){
		// For each annotated media of the collection, compares its index ids with its database
		// annotations and saves the missing ones, or all of them. The media's parent document is
		// rebuilt even when nothing was saved.
		int count=0;
		List<String> mediaIdList = annotationDao.getAnnotatedMediaByCollectionId(collectionId);
		if(mediaIdList != null){
			for(String mediaId: mediaIdList){
				List<PublisherAnnotation> solrAnnots = this.solrAnnotationDao.findByMediaId(mediaId);
				HashSet<Integer> solrAnnotIds = new HashSet<Integer>();
				if(solrAnnots != null) {
					for(PublisherAnnotation pa:solrAnnots) {
						solrAnnotIds.add(pa.getId());
					}
				}
				List<Annotation>dbAnnots = ((JdbcAnnotationDao)annotationDao).getAnnotations(mediaId, null, null);
				if(dbAnnots != null) {
					for(Annotation a:dbAnnots) {
						if(!rebuildAll && solrAnnotIds.contains(a.getId())) continue;
						PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
						log.info("Saving annotation id: "+a.getId()+" to Solr.");
						//Save the annotation to solr
						this.saveAnnotationToSolr(pa);
						count++;
					}
				}
				this.updateAnnotationParentDoc(mediaId);
			}
		}
		return count;
	}

	// bulk solr annotation update
	@Override
	public int replaceSourceValuesInAnnotationIndex(String collectionId, String valueToFind, String valueReplaceWith){
		// For each annotated media, finds index annotations whose source equals valueToFind and
		// sets their SOURCE field to valueReplaceWith in one atomic update; only the index
		// changes. Returns the number of annotations matched, and atomicUpdate is called even with
		// an empty id list.
		int count=0;
		List<String> mediaIdList = annotationDao.getAnnotatedMediaByCollectionId(collectionId);
		if(mediaIdList != null){
			for(String mediaId: mediaIdList){
				log.info("Updating: "+mediaId);
				List<PublisherAnnotation> solrAnnots = this.solrAnnotationDao.findByMediaIdAndSource(mediaId, valueToFind);
				HashSet<String> solrAnnotIds = new HashSet<String>();
				int annotCount=0;
				if(solrAnnots != null) {
					for(PublisherAnnotation pa:solrAnnots) {
						solrAnnotIds.add(String.valueOf(pa.getId()));
						annotCount++;
					}
					count += annotCount;
				}
				log.info("Count: "+annotCount);
				this.solrAnnotationDao.atomicUpdate(new ArrayList<String>(solrAnnotIds),
					PublisherAnnotation.SOURCE, valueReplaceWith);
			}
		}
		return count;
	}

	@Override
	public void updateAnnotationParentDoc(String mediaId) {
		try {
			long startTime = System.currentTimeMillis();
			//Get all the annotations for this parent media doc

			List<Annotation> annoList = this.getAnnotations(mediaId, -1, null);

			log.warn("=============================getAnnotations() in updateAnnotationParentDoc(...) took: " + (System.currentTimeMillis() - startTime) + "ms");

			//If there are any annotations create a new annotation parent doc, replacing the existing one
			if(annoList != null){
				PublisherAnnotation pm=AnnotationMapper.createPublisherAnnotationParentDoc(mediaId, annoList);

				// if there is legacy text, add a field for it
				try {
					addLegacyTextToParentDoc(pm, mediaId);

					//MapKurator values
					long startTime2 = System.currentTimeMillis();
					addMapKuratorValuesToParentDoc(pm, mediaId);
					log.debug("===========================addMapKuratorValuesToParentDoc took: " + (System.currentTimeMillis() - startTime2) + "ms");

					//User corrections
					startTime2 = System.currentTimeMillis();
					addUserCorrectionTextToParentDoc(pm, mediaId);
					log.debug("===========================addUserCorrectionTextToParentDoc took: " + (System.currentTimeMillis() - startTime2) + "ms");
				} catch (Exception e) {
					log.error("Could not add OCR or user correction values to solr doc", e);
				}

				// The old parent document is deleted before the new one is saved, so a failed save
				// leaves the media without one; the failure is only logged.
				this.solrAnnotationDao.delete(pm);

				this.solrAnnotationDao.save(pm);
			}
			log.warn("=============================updateAnnotationParentDoc(...) complete took: " + (System.currentTimeMillis() - startTime) + "ms");
		} catch(Exception e) {
			log.error("Could not update annotation parent media doc!", e);
		}
	}

	private void addMaintainableToList(Object o, List<Maintainable> m) {
		// Adds a Maintainable, or the Maintainable values of a map, to the given list; any other
		// object is ignored.
		if (o instanceof Maintainable) {
			if (m == null) {
				throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");

			}
			m.add((Maintainable)o);

		} else if (o instanceof LinkedHashMap) {
			//it could hold a mediaDao, or mediaFieldDao...
			Collection c = ((LinkedHashMap)o).values();
			Iterator itr = c.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj instanceof Maintainable) {
					if (m == null) {
						m = new ArrayList<Maintainable>();

					}
					m.add((Maintainable)obj);
				}
			}
		}
	}

	public void setSearchDist(int searchDist) {
		// Values of zero or less leave AnnotationSearcher's word distance unchanged.
		this.searchDist = searchDist;

	}

	public void setMaxCharDist(int maxCharDist) {
		// Values of zero or less leave AnnotationSearcher's character distance unchanged.
		this.maxCharDist = maxCharDist;
	}

	public void setCachesEnabled(boolean cacheEnabled) {
		// Turning caching off leaves existing entries readable until they expire or maintenance
		// drops the caches.
		this.cachesEnabled = cacheEnabled;

	}
}
