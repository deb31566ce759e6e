package com.selmevia.insight.core.domain.logic;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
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
import com.selmevia.publisher.common.domain.PublisherMedia;
import java.net.URI;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

public class StandardInsight implements InsightFacade {

    /**
     * Cap used when the caller gives no maximum for search results.
     */
    private static int DEFAULT_MAX_MEDIA = 250;

    /**
     * Resolution level granted for any media in a public collection.
     */
    private static int PUBLIC_MEDIA_MAX_RESOLUTIONS = 5;

    private static Log log = LogFactory.getLog(StandardInsight.class);

    private boolean maintenanceInProgress = false;

    private String contentDistributionLogin;
    private String contentDistributionPassword;
    private int searchLimit;
    private int searchDist = -1;
    private int maxCharDist = -1;


    // DAOs keyed by media collection type
    protected LinkedHashMap<String, MediaDao> mediaDao;
    protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;

    protected LunaMediaDAO<W4Facets,String> lunaMediaDAO;


    // Standard DAO's
    private MediaFieldRelationDao mediaFieldRelationDao;
    private MediaSearchDao mediaSearchDao;
    protected FacetsDao facetsDao;
    protected MediaCollectionDao mediaCollectionDao;
    private AuthenticationDao authenticationDao;
    private MediaGroupsDao mediaGroupsDao;
    private PresentationDao presentationDao;
    private AnnotationDao annotationDao;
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
    private List<Maintainable> maintainableObjects;
    private LibraryHttpDao libraryHttpDao;
    private CategoriesDao categoriesDao;
    private SolrServerAnnotationDAO solrAnnotationDao;

    /**
     * Fair lock: waiting threads acquire it in arrival order.
     */
    private final ReentrantLock addToMediaGroupLock = new ReentrantLock(true);

    protected Map<String,Boolean> collectionIsPublicMap = null;

    // caches
    protected Cache<String, Integer> mediaCountCache = null;
    protected Cache<String, List<MediaCollection>> categoryCollectionCache = null;
    protected boolean cachesEnabled = false;
    
    /**
     * Holds at most 100 counts, each dropped one day after it was written.
     */
    private synchronized void initializeMediaCountCache(){
	CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
	builder.maximumSize(100).expireAfterWrite(1,TimeUnit.DAYS);
	mediaCountCache = builder.build();
    }

    /**
     * Writes are ignored unless caches are enabled.
     */
    private void addToMediaCountCache(String cid, int count){
	if (cachesEnabled)
	    mediaCountCache.put(cid, count);
    }
    
    /**
     * Holds at most 100 lists, each dropped seven days after it was written.
     */
    private synchronized void initializeCategoryCollectionCache(){
	CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();
	builder.maximumSize(100).expireAfterWrite(7,TimeUnit.DAYS);
	categoryCollectionCache = builder.build();
    }

    /**
     * The key is the trimmed Authenticable string plus the category id, for example "<name>:12".
     * This keeps one user's permitted collections apart from another's.
     */
    private void addToCategoryCollectionCache(Authenticable authenticable, int categoryId, List<MediaCollection> collList){
	if(cachesEnabled)
	    categoryCollectionCache.put(authenticable.toString().trim()+":"+categoryId,collList);
    }

    /**
     * Drops both caches entirely. The initializers must run again before they can be used.
     */
    private void purgeCaches(){
	mediaCountCache = null;
	categoryCollectionCache = null;
    }

    // Setters
    // -----------------------------------------------------------------------------------------------------------------

    public void setMaintainableObjects(List<Maintainable> list) {
	this.maintainableObjects = list;
    }

    public void setContentDistributionLogin(String contentDistributionLogin) {
	this.contentDistributionLogin = contentDistributionLogin;
    }

    /**
     * The password is passed to addMaintainable like the DAOs.
     */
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
	return getMedia(credentials, id, false);
    }
    
    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues) {
	return getMedia(credentials, id, includeMediaFieldValues, false);
    }

    @Override
    public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues, boolean updateCache) throws DataAccessException {
	Media media = null;

	// Credentials are required up front because the resolution check needs them.
	if (credentials == null) {
	    throw new InvalidParameterException("Credentials cannot be null!");
	}

	// Digit-only ids become Integers, so "123" takes the external-media path below rather than the
	// Luna id path. A digit string too large for an int becomes -1.
	if (NumberUtils.isDigits(String.valueOf(id))) {
	    id = NumberUtils.toInt(String.valueOf(id), -1);
	}

	if (id instanceof String) {
	    media = getLunaMedia(credentials, (String)id, includeMediaFieldValues, updateCache);
	} else if (id instanceof URI) {
	    media = getLunaMedia(credentials, (URI)id, includeMediaFieldValues, updateCache);
	} else if (id instanceof Integer) {
	    // An external record that points at a valid Luna media id is returned only when that Luna
	    // media can be loaded. If it cannot, the result is null. A permission failure in that
	    // lookup propagates to the caller.
	    ExternalMedia externalMedia = getExternalObjectDataMedia(String.valueOf(id));
	    media = externalMedia;
	    if (externalMedia.getObjectId() != null) {
		id = externalMedia.getObjectId();
		if (NumberUtils.isDigits(String.valueOf(id))) {
		    id = NumberUtils.toInt(String.valueOf(id), -1);
		}
		if (id instanceof String) {
		    if (InsightCoreUtils.isValidLunaMediaIdFormat(String.valueOf(id))) {
			if (getLunaMedia(credentials, (String)id, includeMediaFieldValues, updateCache) == null) {
			    media = null;
			}
		    }
		}
	    }
	} else {
	    // Ids of any other type are logged, and null is returned.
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
	List<Media> toReturn = new ArrayList<Media>();
	Media m = null;

	if ((sr == null) || sr.isEmpty()) {
	    return toReturn;
	}
	for (Result r: sr.getResults()) {
	    // A negative maximum means no limit. The list can still be shorter than the results,
	    // because null results, rejected credentials and unpermitted media are all skipped.
	    if (maximum >= 0 && toReturn.size() >= maximum) {
		return toReturn;
	    }
	    if(r != null) {
		try {
		    // A null credentials object surfaces here as InvalidParameterException, so that result
		    // is dropped rather than failing the whole list.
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
     * it by id.
     */
    protected boolean isLuna7 = true;

    private LunaMedia getLunaMedia(Credentials credentials, URI id, boolean includeMediaFieldValues, boolean updateCache)
	throws InsufficientPermissionException {
	return getLunaMedia(credentials,id.toString(),includeMediaFieldValues,updateCache,true);
    }

    private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues, boolean updateCache)
	throws InsufficientPermissionException {
	return getLunaMedia(credentials,id,includeMediaFieldValues,updateCache,false);
    }

    private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues, boolean updateCache, boolean isUri)
	throws InsufficientPermissionException {
	LunaMedia toReturn = null;

	log.debug("getLunaMedia(..): id = "+id);

	PublisherMedia pm = null;

	// Plain ids are looked up directly. A URI is looked up as a one-element list, and only the
	// first match is used.
	if(!isUri)
	    pm = lunaMediaDAO.findByMediaId(id);
	else {
	    List<String> uriList = new ArrayList<String>();
	    uriList.add(id);
	    List<PublisherMedia> pms = lunaMediaDAO.findByUriList(uriList, 1);
	    if(pms != null && pms.size() > 0) {
		pm = pms.get(0);
		// The id is replaced by the index's own "id" field, so the collection type below comes
		// from the media id and not from the URI text.
		id = pm.getFieldValue("id");
	    }
	}

	// Media that is absent from the index yields null, not an exception.
	if(pm == null) {
	    return null;
	}

	log.debug("getLunaMedia(..): pm = "+pm);

	// The collection type selects both the media DAO and the field DAO, so both maps need an entry
	// for every type that can occur here.
	String cType = getMediaCollectionType(id);

	LunaMedia media = null;
	if (isLuna7)
	    media = mediaDao.get(cType).getLunaMedia(pm,updateCache);
	else
	    media = mediaDao.get(cType).getLunaMedia(id, updateCache);

	if ((media != null) && (media.getCollection() != null)) {
	    // Public collections always get level 5 whatever the credentials hold. That is the lowest
	    // level at which the switch below hands out the source URL.
	    int maxResolution = media.getCollection().isPublicCollection() ? PUBLIC_MEDIA_MAX_RESOLUTIONS : credentials.retrieveMaxResolution(media.getCollection().getId());
	    log.info("getLunaMedia:credentials " + credentials);
	    log.info("getLunaMedia:media " + media + " ; "+ maxResolution);
	    log.info("getLunaMedia:mediaCollection " + media.getCollection() + " ; "+ media.getCollection().isPublicCollection());
	    // A negative level means the credentials grant nothing for this collection. The exception
	    // is thrown rather than returning null, so callers can tell "not permitted" from "not
	    // found".
	    if (maxResolution < 0) {
		log.info("No Permission for media: " + media);
		media = null;
		throw new InsufficientPermissionException("No permisions for this collection");
	    } else {
		// Media in a shared collection is returned as the shared subtype.
		if (media.getCollection() instanceof SharedMediaCollection) {
		    toReturn = new SharedLunaMedia();
		} else {
		    toReturn = new LunaMedia();
		}

		// Max Height & Width => pull info from the image DB if needed
		toReturn.setMaxLevel(media.getMaxLevel());
		toReturn.setMaxWidth(media.getMaxWidth());
		toReturn.setMaxHeight(media.getMaxHeight());

                MediaDao mdao = mediaDao.get(cType); // Lookup media dao by collection type
		// For LegacyMediaDao objects where we need to adjust max values
		if ((mdao instanceof LegacyMediaDao) && maxResolution < PUBLIC_MEDIA_MAX_RESOLUTIONS) {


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

		toReturn.setObjectId(media.getObjectId());
		toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
		toReturn.setMediaId(media.getMediaId());
		toReturn.setId(media.getId());
		toReturn.setFormat(media.getFormat());
		toReturn.setDisplayTitle(media.getDisplayTitle());
		// The collection is looked up again by the id derived from the media, not copied from the
		// loaded media.
		toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
		toReturn.setPermittedUsers(media.getPermittedUsers());
		toReturn.setCollectionOwner(media.getCollectionOwner());

                toReturn.setRefImageDim(media.getRefImageDim());

                if (media.getCollection() != null) {
                                toReturn.setInstitutionId(media.getCollection().getInstitutionId());
                }

		if (includeMediaFieldValues) {
		    // The loaded media is pointed at the same collection object that is returned, before
		    // its field values are read.
		    media.setCollection(toReturn.getCollection());
		    toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
		}
		else {
		    // An empty list, never null, when field values are not requested.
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

		// Cases fall through on purpose. A level of N grants every URL size from N down to 0. For
		// example, level 3 sets sizes 3, 2, 1 and 0 but not 4 or the source. Levels 5 to 8 also
		// grant the source URL. Any level above 8 matches no case and leaves every URL unset.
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
		// Non-image media gets its source URL even below level 5, because the size ladder only
		// limits image resolution.
		if (maxResolution < 5 && media.getType() != Media.MediaType.IMAGE) {
		    toReturn.setUrlSource(media.getUrlSource());
		}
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
}
