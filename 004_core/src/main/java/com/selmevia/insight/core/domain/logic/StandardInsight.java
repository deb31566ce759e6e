/*
 * Serves as the application's single facade over the media, search, collection, user,
 * presentation, group, annotation, content-distribution, URL-token and OAI data access objects,
 * and adds the permission and assembly rules that sit between callers and those objects. Media ids
 * are routed by form: digit strings go to external media through the "legacy" media DAO, and other
 * strings go to Luna media through the DAO chosen by the collection type of the id. Read results
 * are trimmed to what the caller's credentials allow, from the per-collection maximum resolution
 * down to which download URLs and Lucene attributes survive. Every DAO setter registers its object
 * for maintenance, so setMaintainableObjects must be injected before them; requestMaintenance and
 * requestEndMaintenance then switch all of them together, and ending maintenance reruns initialize
 * to hand each DAO its collections again. Many of the write methods are synchronized on this
 * instance.
 */
package com.selmevia.insight.core.domain.logic;

import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.dao.SearchIndexDao;
import com.selmevia.insight.core.dao.SendEmailDao;
import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.exceptions.EmailFailureException;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAuthenticationDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.IpRange;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.comparator.DisplayableComparator;
import com.selmevia.insight.core.domain.comparator.MediaCollectionComparator;
import com.selmevia.insight.core.domain.comparator.MediaFieldCustomComparator;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.search.facet.FacetComparator;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.PasswordEncryptUtils;
import com.selmevia.insight.core.utils.UrlUtils;
import com.selmevia.security.IpAddressUsernamePasswordToken;
import com.techempower.ReflectiveComparator;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

public class StandardInsight implements InsightFacade {

  /**
   * Cap used by the two shorter getMediaFromSearchResult overloads; at most 250 media are resolved
   * from a search result unless the caller passes its own maximum.
   */
  private static int DEFAULT_MAX_MEDIA = 250;
  /**
   * Resolution granted to every media of a public collection regardless of credentials; through
   * the fall-through switch in getLunaMedia a value of 5 yields the source URL plus sizes 4 down
   * to 0.
   */
  private static int PUBLIC_MEDIA_MAX_RESOLUTIONS = 5;

	private static Log log = LogFactory.getLog(StandardInsight.class);


	/*
   * True while maintenance (e.g. a reindexing) is in progress
   */
	private boolean maintenanceInProgress = false;

	/**
	 * Objects told to start and end maintenance, in insertion order. addMaintainable fills it from
	 * the DAO setters and throws for a single Maintainable DAO while this list is still null, so
	 * the list must be injected before those setters run.
	 */
	private List<Maintainable> maintainableObjects;

	/**
	 * Replaces the list outright, so anything registered by DAO setters that ran earlier,
	 * including map values added to a list that addMaintainable created, is lost if this runs
	 * after them.
	 */
	public void setMaintainableObjects(List<Maintainable> maintainableObjects) {
		this.maintainableObjects = maintainableObjects;
	}

	// Content Distribution username
	private String contentDistributionLogin;

	// Content Distribution password
	private String contentDistributionPassword;

  public void setContentDistributionLogin(String contentDistributionLogin) {
    this.contentDistributionLogin = contentDistributionLogin;
  }

  public void setContentDistributionPassword(String contentDistributionPassword) {
    this.contentDistributionPassword = contentDistributionPassword;
    addMaintainable(contentDistributionPassword);
  }

  //===============================================================================================
	// Dao layer
  private int searchLimit;

	/**
	 * Media DAOs keyed by collection type as returned by getMediaCollectionType; the key "legacy"
	 * is looked up directly for external media and for ids whose collection is unknown, so the map
	 * has to hold it. The LinkedHashMap's order decides the order in which loops such as
	 * loadMedias and removeExternalMedia call each DAO.
	 */
	protected LinkedHashMap<String, MediaDao> mediaDao;
	/**
	 * Field DAOs keyed the same way as mediaDao; getMediaFields and the field value lookups pick
	 * one by the collection's type, while getCrossCollectionMediaFields asks every entry.
	 */
	protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;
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
	private SearchIndexDao searchIndexDao;
	protected ContentDistributionDao contentDistributionDao;
	private AnalyticsDao analyticsDao;
	private ApplicationConfigurationDao applicationConfigurationDao;
	private TinyUrlDao tinyUrlDao;
	private ResumptionTokenDao resumptionTokenDao;
	private UserActivityDao userActivityDao;
	private FailedLoginAttemptDao failedLoginAttemptDao;

	/**
	 * Like every DAO setter below, this stores the reference and hands it to addMaintainable; for
	 * the two map setters each Maintainable value is registered individually.
	 */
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

	public void setLegacyAnnotationDao(LegacyAnnotationDao legacyAnnotationDao) {
		this.legacyAnnotationDao = legacyAnnotationDao;
		addMaintainable(legacyAnnotationDao);
	}

	public void setSendEmailDao(SendEmailDao sendEmailDao) {
		this.sendEmailDao = sendEmailDao;
		addMaintainable(sendEmailDao);
	}

	public void setSearchIndexDao(SearchIndexDao searchIndexDao) {
		this.searchIndexDao = searchIndexDao;
		addMaintainable(searchIndexDao);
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

	/**
	 * Maximum number of documents fetched by generateSiteMap's all-media search.
	 */
	public void setSearchLimit(int searchLimit)	{
		this.searchLimit = searchLimit;
	}

	public void setFailedLoginAttemptDao(FailedLoginAttemptDao failedLoginAttemptDao) {
		this.failedLoginAttemptDao = failedLoginAttemptDao;
		addMaintainable(failedLoginAttemptDao);
	}

	//===============================================================================================

	//Begin Media

	public Media getMedia(Credentials credentials, Object id) {
		// Defaults to no field values and no cache refresh; the four-argument overload decides how
		// the id is routed.
		return getMedia(credentials, id, false);
	}

	public Media getMedia(Credentials credentials, Object id, boolean includeMediaFieldValues) {
		return getMedia(credentials, id, includeMediaFieldValues, false);
	}

	/**
	 * Null credentials are rejected up front because the Luna route reads them to compute the
	 * allowed resolution; permission failures on that route surface as
	 * InsufficientPermissionException rather than null.
	 */
	public Media getMedia(Credentials credentials, Object id,
			boolean includeMediaFieldValues, boolean updateCache) throws DataAccessException {

		if (credentials == null) {
			throw new InvalidParameterException("Credentials cannot be null!");
		}

		// Ids may arrive as Integer or String. A digit-only string such as "1234" becomes the
		// Integer 1234 and takes the external branch; a digit string too large for int, such as
		// "99999999999", becomes -1 through toInt's default and is looked up as external id "-1".
		Object tempId = id;

		// String to integer, if possible
		if (NumberUtils.isDigits(String.valueOf(tempId))) {
			tempId = NumberUtils.toInt(String.valueOf(tempId), -1);
		}

		if (tempId instanceof String) {
			// Non-digit strings are Luna media ids; the raw id is cast here, which equals tempId
			// because tempId is only replaced when the id was digits.
			return getLunaMedia(credentials, (String)id, includeMediaFieldValues, updateCache);

		} else if (tempId instanceof Integer) {
			// This could be an external objectId

			ExternalMedia media = getExternalObjectDataMedia(credentials, String.valueOf(tempId), includeMediaFieldValues);

			// The external record may point at an object id. A digit object id is converted like
			// the input id and then left alone; a string in Luna id format is checked against the
			// Luna media, so an external row whose Luna object is not found yields null, and a
			// forbidden collection throws.
			if (media != null && media.getObjectId() != null) {

				tempId = media.getObjectId();

				// String to integer, if possible
				if (NumberUtils.isDigits(String.valueOf(tempId))) {
					tempId = NumberUtils.toInt(String.valueOf(tempId), -1);
				}

				// Is this a Luna ID that is somehow in the Media table but was not found in the Luna Media table?
				if (tempId instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat(String.valueOf(tempId))) {

					Media tempMedia = getLunaMedia(credentials, (String)tempId, includeMediaFieldValues, updateCache);
					if (tempMedia == null) {
						return null;
					}
				}
			}

			// The external record itself is returned, not the Luna media checked above, and its
			// field values are the empty list set by getExternalObjectDataMedia regardless of
			// includeMediaFieldValues.
			return media;

		} else {
			// Reached for any id that is neither a String nor digits, including null, since
			// String.valueOf of a null reference gives "null", which is not digits.
			log.info("Unknown media id: [" + tempId + "]");
			return null;
		}
	}

	/**
	 * Call getMedia on all MediaResult objects and build a list of Media objects.
	 * @param sr
	 * @param authenticable
	 * @return
	 */

	public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable) {

		return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA, false);
	}

	public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable,
			boolean includeMediaFieldValues) {

		return getMediaFromSearchResult(sr, authenticable, DEFAULT_MAX_MEDIA, includeMediaFieldValues);
	}

	public List<Media> getMediaFromSearchResult(MediaSearchResult sr, Authenticable authenticable,
			int maximum, boolean includeMediaFieldValues) {

		// A negative maximum disables the cap and zero returns an empty list. Results keep search
		// order, and null results or ones that resolve to no media are skipped without counting
		// toward the cap.
		List<Media> toReturn = new ArrayList<Media>();

		if (sr == null || sr.isEmpty()) {
			return toReturn;
		}

		for (Iterator iterator = sr.getResults().iterator(); iterator.hasNext();) {
			MediaResult result = (MediaResult) iterator.next();

			// The cap is checked before resolving the next result, so with maximum 2 and five
			// results the loop stops as soon as two media have been added and leaves the rest
			// untouched.
			if (maximum >= 0 && toReturn.size() >= maximum) {
				return toReturn;
			}

			if (result == null) {
				continue;
			}

			Media m;
			try {
				// Per-item failures are absorbed: null credentials from the authenticable raise
				// InvalidParameterException in getMedia, a collection the credentials cannot see
				// raises InsufficientPermissionException, and either just drops that result.
				m = getMedia(authenticable.getCredentials(), result.getIdentity(), includeMediaFieldValues);
			} catch (InvalidParameterException e) {
				m = null;

			} catch (InsufficientPermissionException e) {
				m = null;
			}

			if (m != null) {
				toReturn.add(m);
			}
		}

		return toReturn;
	}

	/**
	 * @param credentials
	 * @param id
	 * @return
	 */
	private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues, boolean updateCache)
	throws InsufficientPermissionException {

		LunaMedia toReturn = null;

		// The collection type of the id picks both the media DAO and, later, the field DAO; ids of
		// unknown collections go to the "legacy" DAOs.
		String cType = getMediaCollectionType(id);

		LunaMedia media = mediaDao.get(cType).getLunaMedia(id, updateCache);

		// We need media that is associated with a collection
		if (media != null && media.getCollection() != null) {

          // Public collections always get PUBLIC_MEDIA_MAX_RESOLUTIONS; otherwise the credentials
          // give the maximum for the collection id, and a negative value means no access.
          int maxResolution = media.getCollection().isPublicCollection() ? PUBLIC_MEDIA_MAX_RESOLUTIONS :
            credentials.retrieveMaxResolution(media.getCollection().getId());

          log.info("getLunaMedia:credentials " + credentials);
          log.info("getLunaMedia:media " + media + " ; " + maxResolution);
          log.info("getLunaMedia:mediaCollection " + media.getCollection() + " ; " + media.getCollection().isPublicCollection());

			// Throwing here means the caller never receives a partial object for a collection the
			// credentials cannot see; media that is missing or has no collection yields null
			// instead.
			if (maxResolution < 0){
				log.info("No Permission for media: "+ media);
				media = null;
				throw new InsufficientPermissionException("No permisions for this collection");
			}

			// A fresh object is built and only the fields the resolution allows are copied, so
			// URLs beyond the caller's permission are absent from the returned media.
			toReturn = new LunaMedia();
			toReturn.setObjectId(media.getObjectId());
			toReturn.setUniqueCollectionId(media.getUniqueCollectionId());
			toReturn.setMediaId(media.getMediaId());
			toReturn.setId(media.getId());
			toReturn.setFormat(media.getFormat());
			toReturn.setDisplayTitle(media.getDisplayTitle());
			toReturn.setMaxHeight(media.getMaxHeight());
			toReturn.setMaxLevel(media.getMaxLevel());
			toReturn.setMaxWidth(media.getMaxWidth());
			// The collection is reloaded through getMediaCollection, so it carries media fields
			// and a media count, and it is null when that collection gets suspended for lacking
			// fields.
			toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));

			if (media.getCollection() != null) {
				toReturn.setInstitutionId(media.getCollection().getInstitutionId());
			}

			// Field values are fetched only on request; otherwise an empty list is set, so callers
			// can iterate field values without a null check.
			if (includeMediaFieldValues) {
				toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
			} else {
				toReturn.setFieldValues(new ArrayList<MediaFieldValue>());
			}

			if (media.getType() != null) {
				toReturn.setMediaType(media.getType().toString());
			}

			log.debug("ObjectId:" + toReturn.getObjectId());
			log.debug("UniqueCollectionId:" + toReturn.getUniqueCollectionId());
			log.debug("MediaId:" + toReturn.getMediaId());
			log.debug("Id:" + toReturn.getId());
			log.debug("Format:" + toReturn.getFormat());
			log.debug("DisplayTitle:" + toReturn.getDisplayTitle());
			log.debug("MaxHeight:" + toReturn.getMaxHeight());
			log.debug("MaxLevel:" + toReturn.getMaxLevel());
			log.debug("MaxWidth:" + toReturn.getMaxWidth());
			log.debug("Collection:" + toReturn.getCollection());
			log.debug("MediaType:" + toReturn.getMediaType());
			log.debug("max:" + maxResolution);

			// Add download URLs, based on resolution
			switch (maxResolution) {

				// User can only download the thumbnail
				case 0: break;

				// Resolutions 5 to 8 can also download the source
				case 8:
					// Cases fall through to the break under case 1, then urlSize0 is set after the
					// switch. For resolution 6 that sets urlSource, urlSize4, urlSize3, urlSize2,
					// urlSize1 and urlSize0; for 3 it sets sizes 3, 2, 1 and 0; for 0 only
					// urlSize0.
					toReturn.setUrlSource(media.getUrlSource());

				case 7:
					toReturn.setUrlSource(media.getUrlSource());

				case 6:
					toReturn.setUrlSource(media.getUrlSource());

				case 5:
					toReturn.setUrlSource(media.getUrlSource());

				// User can also download in transformation 4
				case 4:
					toReturn.setUrlSize4(media.getUrlSize4());

				// User can also download in transformation 3
				case 3:
					toReturn.setUrlSize3(media.getUrlSize3());

				// User can also download in transformation 2
				case 2:
					toReturn.setUrlSize2(media.getUrlSize2());

				// User can also download in transformation 1
				case 1:
					toReturn.setUrlSize1(media.getUrlSize1());
					break;

				// Unknown resolutions get no download URLs
				default:
					// Unlike case 0 this returns before the statement after the switch, so a
					// resolution such as 9 leaves even urlSize0 unset.
					return toReturn;
			}

			// User can download in transformation 0
			toReturn.setUrlSize0(media.getUrlSize0());
		}

		return toReturn;
	}

	/**
	 * Same permission and URL rules as the overload above, but it calls the DAO's one-argument
	 * getLunaMedia with no cache flag, logs at debug instead of info, and takes the institution id
	 * from the reloaded collection rather than from the DAO's collection.
	 */
	private LunaMedia getLunaMedia(Credentials credentials, String id, boolean includeMediaFieldValues)
	throws InsufficientPermissionException {

		LunaMedia toReturn = null;

		String cType = getMediaCollectionType(id);

		LunaMedia media = mediaDao.get(cType).getLunaMedia(id);

		// We need media that is associated with a collection
		if (media != null && media.getCollection() != null) {

          int maxResolution = media.getCollection().isPublicCollection() ? PUBLIC_MEDIA_MAX_RESOLUTIONS :
            credentials.retrieveMaxResolution(media.getCollection().getId());

          log.debug("getLunaMedia:credentials " + credentials);
          log.debug("getLunaMedia:media " + media + " ; " + maxResolution);
          log.debug("getLunaMedia:mediaCollection " + media.getCollection() + " ; " + media.getCollection().isPublicCollection());

			if (maxResolution < 0){
				log.info("No Permission for media: "+ media);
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
			toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));

			if (toReturn.getCollection() != null) {
				toReturn.setInstitutionId(toReturn.getCollection().getInstitutionId());
			}

			if (includeMediaFieldValues) {
				toReturn.setFieldValues(mediaFieldDao.get(cType).getMediaFieldValues(media));
			} else {
				toReturn.setFieldValues(new ArrayList<MediaFieldValue>());
			}

			if (media.getType() != null) {
				toReturn.setMediaType(media.getType().toString());
			}


			// Add download URLs, based on resolution
			switch (maxResolution) {

				// User can only download the thumbnail
				case 0: break;

				// Resolutions 5 to 8 can also download the source
				case 8:
					toReturn.setUrlSource(media.getUrlSource());

				case 7:
					toReturn.setUrlSource(media.getUrlSource());

				case 6:
					toReturn.setUrlSource(media.getUrlSource());

				case 5:
					toReturn.setUrlSource(media.getUrlSource());

				// User can also download in transformation 4
				case 4:
					toReturn.setUrlSize4(media.getUrlSize4());

				// User can also download in transformation 3
				case 3:
					toReturn.setUrlSize3(media.getUrlSize3());

				// User can also download in transformation 2
				case 2:
					toReturn.setUrlSize2(media.getUrlSize2());

				// User can also download in transformation 1
				case 1:
					toReturn.setUrlSize1(media.getUrlSize1());
					break;

				// Unknown resolutions get no download URLs
				default:
					return toReturn;
			}

			// User can download in transformation 0
			toReturn.setUrlSize0(media.getUrlSize0());
		}

		return toReturn;
	}

	/**
	 * @param credentials
	 * @param id
	 * @return
	 */
	private ExternalMedia getExternalObjectDataMedia(Credentials credentials, String id, boolean includeMediaFieldValues) {

		ExternalMedia toReturn = null;

		// External media always come from the "legacy" DAO whatever the id; field values are
		// replaced with an empty list, and neither includeMediaFieldValues nor the credentials are
		// consulted.
		ExternalMedia media = mediaDao.get("legacy").getExternalMedia(id);
		if (media == null) {
			return null;
		}
		
		media.setFieldValues(new ArrayList<MediaFieldValue>());
		toReturn = media;
		return toReturn;
	}

	/**
	 * Returns all the media fields that are associated with the collection provided
	 * @param mc MediaCollection
	 * @return List<MediaField>
	 */
	public List<MediaField> getMediaFields(MediaCollection mc) {
		// The field DAO for the collection's type answers and the list is sorted by display name
		// in place; a null list from the DAO is passed through.
		List<MediaField> mediaFields = mediaFieldDao.get(mc.getCollectionType()).getAllMediaFields(mc);
		sortMediaFields(mediaFields);
		return mediaFields;
	}

	/**
	 * Returns all the media fields associated with the collections passed in
	 * @param mediaCollections List<MediaCollection>
	 * @return List<MediaField>
	 */
	public List<MediaField> getMediaFields(List<MediaCollection> mediaCollections) {

		List<MediaField> mediaFields = null;

		// If no media collections or multiple media collections are passed then these are cross collection fields
		if (CollectionUtils.isEmpty(mediaCollections) || mediaCollections.size() > 1){
			// An empty or null list, or more than one collection, is treated as a cross-collection
			// request answered by every field DAO; exactly one collection uses that collection's
			// own fields.
			mediaFields = getCrossCollectionMediaFields(mediaCollections);

		} else { // One media collection passed so just do that one
			mediaFields = getMediaFields(mediaCollections.get(0));
			sortMediaFields(mediaFields);
		}

		return mediaFields;
	}

	/**
	 * @param mediaCollections
	 * @return
	 */
	public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> mediaCollections){

		List<MediaField> mediaFields = new ArrayList<MediaField>();

		// Each field DAO contributes its fields in map order and the combined list is sorted once;
		// duplicates across DAOs are kept.
		for (MediaFieldDao mfd : mediaFieldDao.values()) {
			mediaFields.addAll(mfd.getCrossCollectionMediaFields(mediaCollections));
		}

		sortMediaFields(mediaFields);

		return mediaFields;
	}

	/**
	 * Returns the specific MediaField associated with the field name for the passed in media collection
	 * @param mc MediaCollection
	 * @param fieldName String
	 * @return MediaField
	 */
	public MediaField getMediaField(MediaCollection mc, String fieldName) {
		// Name comparison ignores case and the first match in display-name order wins; null is
		// returned when no field has that name.
		List<MediaField> mediaFields = getMediaFields(mc);

		for (MediaField mf : mediaFields) {
			if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
				return mf;
			}
		}
		return null;
	}

	/**
	 * Return the specific MediaField associated with the field name for any of the media collections passed in
	 * @param mcs List<MediaCollection>
	 * @param fieldName String
	 * @return MediaField
	 */
	public MediaField getMediaField(List<MediaCollection> mcs, String fieldName) {
		List<MediaField> mediaFields = getMediaFields(mcs);

		for (MediaField mf : mediaFields) {
			if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
				return mf;
			}
		}
		return null;
	}

	/**
	 * Returns the unique values that match the string term for a specific MediaField within the given
	 * MediaCollections.
	 * @param term String
	 * @param mcs List<MediaCollection>
	 * @param mf MediaField
	 * @return
	 */

	public Map<String, String> getUniqueMediaFieldValues(String term, List<MediaCollection> mcs, MediaField mf) {

		Map<String, String> toReturn = null;

		if (CollectionUtils.isEmpty(mcs) || mcs.size() > 1){
			// Cross-collection values come from the facets DAO keyed by the field's type; a single
			// collection is answered by its type's field DAO with the collection and field passed
			// along.
			toReturn = facetsDao.getUniqueValues(mf.getType(), term);

		} else {
			MediaCollection collection = mcs.get(0);
			toReturn = mediaFieldDao
				.get(collection.getCollectionType())
				.getUniqueValues(term, collection, mf);
		}

		return toReturn;
	}

	public MediaResult findMedia(String mediaId, Authenticable authenticable) {
		MediaResult result = null;

		if (mediaId == null || authenticable == null) {
			return null;
		}

		// Builds a one-id criteria limited to the authenticable's collections and fields, then
		// takes the first hit of a one-document search; an InvalidSearchQuery or an empty result
		// yields null.
		try {
			MediaSearchCriteria criteria = new MediaSearchCriteria();
			List<String> mediaIds = new ArrayList<String>();
			mediaIds.add(mediaId);

			criteria.setMediaFields(getMediaFields(authenticable.getMediaCollections()));
			criteria.findSpecificMedia(mediaIds, authenticable.getMediaCollections());

			MediaSearchResult searchResults = findMedia(criteria, 0, 1);

			if (searchResults != null && !searchResults.isEmpty()) {
				result = searchResults.getResults().get(0);
			}

		} catch (InvalidSearchQuery e) {

		}
		return result;
	}

	public MediaSearchResult findMedia(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments) {

		MediaSearchResult msr = null;

		try {

			if (CollectionUtils.isNotEmpty(criteria.getW4SearchFieldValue()) && criteria.isW4FilteredSearch()) {
				// Search for a single doc, filter all matching docs by facets, then fetch the requested page of filtered docs
				msr = mediaSearchDao.findMedia(criteria, 0, 1);
				int[] docIds = facetsDao.filterByFacets(msr);
				msr = mediaSearchDao.findMedia(docIds, offset, maximumNumberOfDocuments);
				// The second query is built from document ids, so the caller's criteria is
				// attached again to the result.
				msr.setSearchCriteria(criteria);

			} else {
				msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments);
			}

			if (msr != null) {
				for (MediaResult result : msr.getResults()) {

					if (result instanceof LuceneMediaResult) {

						// Without credentials the urlSize3 and urlSize4 attributes are both
						// removed and the result is otherwise kept.
						if (criteria.getAuthenticable() == null || criteria.getAuthenticable().getCredentials() == null) {
							((LuceneMediaResult)result).removeAttribute(LuceneDocumentFactory.LuceneAttribute.urlSize3.toString());
							((LuceneMediaResult)result).removeAttribute(LuceneDocumentFactory.LuceneAttribute.urlSize4.toString());
							continue;
						}

						// The allowed resolution is read for the collection encoded in the result
						// id. With 3 only urlSize4 is removed; with 2 or less both urlSize4 and
						// urlSize3 are removed; 4 or more keeps both.
						int maxResolution = criteria.getAuthenticable().getCredentials().retrieveMaxResolution(
								InsightCoreUtils.getCollectionIdFromLunaMediaId((String)result.getIdentity()));

						if (maxResolution < 4) {
							((LuceneMediaResult)result).removeAttribute(LuceneDocumentFactory.LuceneAttribute.urlSize4.toString());
						}

						if (maxResolution < 3) {
							((LuceneMediaResult)result).removeAttribute(LuceneDocumentFactory.LuceneAttribute.urlSize3.toString());
						}
					}
          }
      }

    } catch (Exception e) {
      // Any failure, including one in the stripping loop, is logged and whatever msr held at that
      // point is returned, which may be null.
      log.error("Lucene search failed ", e);
    }

    return msr;
  }

	public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group, int offset, int maxMedia) {
		List<MediaResult> toReturn = new ArrayList<MediaResult>();

		if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
			return toReturn;
		}

    // A negative maxMedia means all ids of the group. The page is the sublist from offset to
    // offset plus maxMedia, clipped to the list size: with 10 ids, offset 4 and maxMedia 3 it
    // holds ids 4, 5 and 6. An offset beyond the list size is rejected by subList.
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }

    List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    MediaSearchCriteria criteria = null;
    MediaSearchResult lunaMedia = null;

    try {
      criteria = new MediaSearchCriteria();
      // The search is limited to the authenticable's own collections, so Luna ids from other
      // collections find nothing and are left out of the result.
      criteria.findSpecificMedia(idList, authenticable.getMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);

      // One search fetches every Luna id of the page at once; if building the criteria failed,
      // lunaMedia stays null and every Luna id of the page is skipped below.
      lunaMedia = findMedia(criteria, 0, idList.size());

    } catch (InvalidSearchQuery e) {
      log.error("Unable to build the search criteria for " + group, e);
    }

		for (Object id : idList) {
	    	try {
	    		MediaResult media;

	    		// Results follow the group's id order. Luna-format ids are taken from the batch
	    		// result; any other id is resolved one by one through getMedia with the caller's
	    		// credentials.
	    		if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String)id)) {
	    	    	media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;

	    		} else {
	    			media = getMedia(authenticable.getCredentials(), id, false);
	    		}

	    		// Only add non-null
		      	if (media != null) {

		      		// Put the media in the toReturn list
		      		toReturn.add(media);
		      	}

	      	// Eat data access exceptions
	      	} catch (DataAccessException e) {
	      		// Only DataAccessException is absorbed per id; the id is logged and the loop
	      		// continues with the next one.
	      		log.error("Error getting media for " + group + " with id [" + id + "]", e);
	      	}
	    }

		return toReturn;
	}

	/**
	 * Finds media by group across all collections, not just the collections of the authenticable.
	 * @param authenticable
	 * @param group
	 * @param offset
	 * @param maxMedia
	 * @return
	 */
	public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group, int offset, int maxMedia) {
		List<MediaResult> toReturn = new ArrayList<MediaResult>();

		if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
			return toReturn;
		}

    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }

    List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    MediaSearchCriteria criteria = null;
    MediaSearchResult lunaMedia = null;

    try {
      criteria = new MediaSearchCriteria();
      // Differs from findMediaByGroup only here: the criteria covers every collection from the
      // DAO, so Luna media outside the authenticable's collections are still found, while its
      // credentials still trim URL attributes in findMedia.
      criteria.findSpecificMedia(idList, mediaCollectionDao.getAllMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);

      lunaMedia = findMedia(criteria, 0, idList.size());

    } catch (InvalidSearchQuery e) {
      log.error("Unable to build the search criteria for " + group, e);
    }

		for (Object id : idList) {
	    	try {
	    		MediaResult media;

	    		if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String)id)) {
	    	    	media = lunaMedia != null ? lunaMedia.getByIdentity(id) : null;

	    		} else {
	    			media = getMedia(authenticable.getCredentials(), id, false);
	    		}

	    		// Only add non-null
		      	if (media != null) {

		      		// Put the media in the toReturn list
		      		toReturn.add(media);
		      	}

	      	// Eat data access exceptions
	      	} catch (DataAccessException e) {
	      		log.error("Error getting media for " + group + " with id [" + id + "]", e);
	      	}
	    }

		return toReturn;
	}

	/**
	 * Generates a Facets object for the given MediaSearchResult.
	 *
	 * @param searchResult MediaSearchResult
	 * @return Facets
	 */
	public Facets getMediaFacets(MediaSearchResult searchResult, FacetComparator.Sort sort, FacetComparator.SortOrder order) {
		// Facet generation, sorting and ordering are all done by the facets DAO.
		return facetsDao.generateFacets(searchResult, sort, order);
	}

	/**
	 * Returns a String List of all the unique facet values.
	 *
	 * @return List<String>
	 */
	public List<String> getAllFacetValues() {
		return facetsDao.getFacetValues(getMediaFields((MediaCollection) null));
	}

    public ExtendedCollectionProperties getDefaultExtendedCollectionProperties() {
        return mediaCollectionDao.getDefaultExtendedCollectionProperties();
    }

    public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() {
    	return mediaCollectionDao.getAllCollectionsExtendedCollectionProperties();
    }

	public MediaCollection getMediaCollection(String id) {
		// A collection whose field lookup returns null is suspended through the DAO and reported
		// as missing; otherwise it gets its sorted fields attached.
		MediaCollection mc = mediaCollectionDao.getMediaCollection(id);

		if (mc != null) {

			// A collection without media fields is suspended
			List<MediaField> mfs = getMediaFields(mc);
			if (mfs == null) {
				mediaCollectionDao.suspendMediaCollection(mc);
				return null;
			}
			mc.setMediaFields(mfs);

			// A positive stored media count is trusted; zero or negative triggers a count through
			// the facets DAO.
			if (mc.getTotalMediaCount() <= 0) {
				mc.setTotalMediaCount(facetsDao.getMediaCount(mc));
			}
		}

		return mc;
	}

	public List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup group) {
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();

		if (authenticable == null || group == null) {
			return toReturn;
		}

		String collId = null;
		List<MediaCollection> groupCollections = new ArrayList<MediaCollection>();

		// The group is searched across all collections so that collections the authenticable
		// cannot see still show up.
		List<MediaResult> media = findMediaByGroupAllCollections(authenticable, group);

		for (Object m : media) {

			// Results are either a LuceneMediaResult or an ExternalMedia; the types are told apart by class name
			if (m.getClass().toString().equalsIgnoreCase(LuceneMediaResult.class.toString())) {
				LuceneMediaResult res = (LuceneMediaResult) m;
				collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(res.getId().toString());
			} else if (m.getClass().toString().equalsIgnoreCase(ExternalMedia.class.toString())) {
				collId = InsightCoreUtils.getCollectionIdFromLunaMediaId(((ExternalMedia) m).getObjectId());
			} else {
				collId = null;
			}

			// Each media yields at most one collection id; blank ids and collections
			// getMediaCollection cannot load are skipped, and each collection is kept once by
			// equals.
			if (StringUtils.isNotEmpty(collId)) {
				MediaCollection tempColl = getMediaCollection(collId);

				if (tempColl != null) {
					if (!groupCollections.contains(tempColl)) {
						groupCollections.add(tempColl);
					}
				}
			}
		}

		List<MediaCollection> userCollections = authenticable.getMediaCollections();

		// Collections the authenticable already has, by equals, are dropped; what remains are the
		// group's collections it lacks.
		for (MediaCollection mc : groupCollections) {
			if (!userCollections.contains(mc)) {
				toReturn.add(mc);
			}
		}

		return toReturn;
	}

	public List<MediaCollection> getPublicMediaCollections() {
		// Every call reloads the public collections and recomputes each count through the facets
		// DAO, unlike getMediaCollection, which keeps a positive stored count.
		List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();

		if (CollectionUtils.isNotEmpty(mcs)) {

			for (MediaCollection mc : mcs) {
				//populate media fields and total media count
				if (mc != null) {
					mc.setMediaFields(getMediaFields(mc));
					mc.setTotalMediaCount(facetsDao.getMediaCount(mc));
				}
			}
		}

		return mcs;
	}

	public ArrayList<MediaCollection> getMultipleMediaCollections(ArrayList ids) {
		ArrayList<MediaCollection> mediaCollections = new ArrayList<MediaCollection>();
		// Ids are cast to String; ids whose collection is missing or suspended are dropped, and
		// the result is sorted with MediaCollectionComparator.
		for (Object id : ids) {
			MediaCollection mc = getMediaCollection((String)id);
			if (mc != null) {
				mediaCollections.add(mc);
			}
		}


		Collections.sort(mediaCollections, new MediaCollectionComparator());

		return mediaCollections;
	}

	public Authenticable authenticate(String ipAddress) {
		// The DAO matches the address to an IP range; on a match the range's credentials decide
		// its collections, and null is returned when no range matches.
		IpRange matchingIpRange = authenticationDao.authenticate(ipAddress);
		if(matchingIpRange != null){
			matchingIpRange.setMediaCollections(getMultipleMediaCollections(matchingIpRange.getCredentials().getAuthorizedCollectionIds()));
		}

		return matchingIpRange;
	}

	/**
	 * Convenience method that uses the stored Dao to perform the
	 * authentication and if successful it returns a user object.
	 *
	 * @param token The authentication credentials.
	 * @return the authenticated user.
	 * @throws AuthenticationFailureException if the user is disabled.
	 */
	public Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException {
		// When a user exists for the name and address and is enabled, the full collection list is
		// first handed to the JDBC authentication DAO; any failure there, including the cast, is
		// only logged and authentication goes ahead. With no user found the token goes straight to
		// the DAO, and a disabled user is rejected before any password check.
		User user = authenticationDao.getUser(token.getUsername(), token.getIpAddress());

		if (user == null) {
			user = (User) authenticationDao.authenticate(token);
		} else if (user.isEnabled()) {
			try {
				 ((JdbcAuthenticationDao)authenticationDao).setMediaCollectionList(mediaCollectionDao.getAllMediaCollections());
			} catch (Exception e) {
				log.error("Exception in authenticate()", e);
			}
			user = (User) authenticationDao.authenticate(token);
		} else if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}
		// Collections, defaults and folders are loaded on whatever the DAO returned; a null user
		// is returned as null.
		loadUserCollections(user);
		return user;
	}

	/**
	 * Authenticates the given credentials and if successful returns the user
	 * represented by those credentials. An IP address can also be included.
	 *
	 * @param ipAddress The Ip address of the client.
	 * @param username The username/login.
	 * @param password The cleartext password.
	 * @return The user represented by the given credentials.
	 */
	public Authenticable authenticate(String ipAddress, String username,
								String password) throws DataAccessException {
		// The address is set on the token after construction; a null address is passed on as is,
		// as publishDistributedContent does.
		IpAddressUsernamePasswordToken token =
			new IpAddressUsernamePasswordToken(username, password);
		token.setIpAddress(ipAddress);
		return authenticate(token);
	}

    /*
     * Return a Map of user id -> username for all users in the system.
     */

    public Map<Integer, String> getAllUsers() {

       return authenticationDao.getAllUsersMap(false);

    }

    /**
     * Synchronized together with saveUser, which it calls, so resets and saves through this facade
     * run one at a time.
     */
    public synchronized void processForgotPassword(String email, String ipAddress) throws DataAccessException {

		User user = authenticationDao.getUserByEmailAddress(email, ipAddress);

		if (user == null) {
			throw new AuthenticationFailureException("User not found.");
		}

		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		// Order matters: the ten-character clear password is generated and mailed first, and only
		// then digested and saved. If sending throws, nothing is saved and the stored password
		// stays unchanged.
		user.setPassword(authenticationDao.generateRandomPassword(10));
		sendEmailDao.sendForgotPassword(user.getEmail(), user.getFirstName(), user.getPassword());
		String encrptedPassword = PasswordEncryptUtils.digest(user.getPassword());
		user.setPassword(encrptedPassword);
		saveUser(user);

	}

   public synchronized void saveUser(User user) throws DataAccessException {

	   // Disabled users are refused before any write; after saving, collections, defaults and
	   // folders are reloaded so the object matches its credentials.
	   if (!user.isEnabled()) {
		   throw new AuthenticationFailureException("User not enabled.");
	   }

	   authenticationDao.saveUser(user);
	   loadUserCollections(user);
   }

   public void registerUser(User user) throws AuthenticationFailureException, InsufficientPermissionException  {

	   // Registration stops with an AuthenticationFailureException whenever isUsernameTaken
	   // returns true.
	   if (isUsernameTaken(user.getUsername())) {
		   throw new AuthenticationFailureException("Username is already taken.");
	   }

	   // New users get the DAO's default credentials and are enabled before saving, since saveUser
	   // refuses disabled users.
	   user.setCredentials(authenticationDao.getDefaultCredentials());
	   user.setCredentialsId(authenticationDao.getDefaultCredentials().getId());
	   user.setEnabled(true);
	   saveUser(user);

	   try {
		   // A failed welcome email is only logged; the saved user stays registered.
		   sendEmailDao.sendNewRegistrationEmail(user.getEmail(), user.getUsername());
	   } catch (EmailFailureException e){
		   log.error(e.getMessage(), e);
	   }
   }

   public boolean isUsernameTaken(String username) {
	    boolean toReturn = authenticationDao.isUniqueName(username);
		return toReturn;
   }

	public  List<Presentation> getPresentations(int sampleSize) {
		// Owner usernames are filled in for presentations that lack one.
		List<Presentation> presentation = presentationDao.getPresentations(sampleSize);
		addPresentationUsername(presentation);
		return presentation;
	}

	public List<Presentation> getPresentations(User user) {

		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		return presentationDao.getPresentations(user);
	}

	public Presentation getPresentation(User user, int presentationId) {

		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		// The id is looked up among the user's own presentations only, so ids of other users'
		// presentations return null here.
		List<Presentation> presentations = getPresentations(user);

		for (Presentation p : presentations) {
			if (p != null && p.getId() == presentationId) {
				return p;
			}
		}
		return null;
	}

	public Presentation getPresentation(Authenticable authenticable, int pId, String password) {

		User user = null;

		if (authenticable instanceof User) {
			user = (User) authenticable;
		}

		Presentation toReturn = null;

		Presentation presentation = presentationDao.getPresentation(pId);

		if (presentation != null){
			// Owners always see their presentation. Anyone else sees it only when it is publicly
			// viewable and either has no password or the given password matches exactly, case
			// included; every other case, including a missing presentation, yields null.
			if (user != null && (user.getId() == presentation.getUserId())) {

				toReturn = presentation;

			} else if (presentation.isPubliclyViewable()) {

				if (StringUtils.isEmpty(presentation.getPassword())) {
					toReturn = presentation;

				} else if (presentation.getPassword().equals(password)) {

					toReturn = presentation;

				}
			}
		}
		return toReturn;
	}

	public List<Presentation> getPublicPresentations(int sampleSize) {
		// Three times the sample size is fetched and scanned from the last element backwards,
		// keeping up to sampleSize publicly viewable ones; with sampleSize 4 the 12 fetched items
		// are scanned from index 11 down. Fewer come back when not enough are public.
		List<Presentation> presentations = getPresentations(sampleSize * 3);
		List<Presentation> publicPresentations = new ArrayList<Presentation>();
		int publicPresentationSize = 0;

		for (int i = presentations.size() - 1; i >= 0; i--) {
			Presentation s = presentations.get(i);

			if (publicPresentationSize >= sampleSize) {
				break;
			}

			if ((s != null) && s.isPubliclyViewable()) {
				publicPresentations.add(s);
				publicPresentationSize++;
			}
		}
		return publicPresentations;
	}

	public List<Presentation> getPresentations(SearchCriteria presentationSearchCriteria, User user) {

		List<Presentation> searchResults = executePresentationSearch(presentationSearchCriteria, user);

		// Relevance sorting against the search text only happens for non-blank text; otherwise the
		// DAO's order is kept. The search text must not be null.
		if (!presentationSearchCriteria.getSearchText().trim().equals("")) {
			Collections.sort(searchResults, new DisplayableComparator(presentationSearchCriteria.getSearchText()));
		}

		addPresentationUsername(searchResults);
		return searchResults;
	}

	public List<Slide> getSlides(Authenticable authenticable, Presentation p, boolean includeMediaFieldValues) throws DataAccessException {

		// Slides are loaded and their Luna images bulk-loaded before the null checks, so a null
		// authenticable or presentation returns slides whose images have no media set.
		List<Slide> slides = presentationDao.getSlides(p);

		loadMedias(slides);

		if (authenticable == null || p == null) {
			return slides;
		}

		Media media = null;

		if (!CollectionUtils.isEmpty(slides)) {

			for (Slide slide : slides) {
				Date slideStartTime = new Date();

				for (SlideMedia sm : slide.getSlideImages()) {
					Date startTime = new Date();

					try {
						// Each image is resolved with the caller's credentials; a
						// DataAccessException leaves that image with null media instead of failing
						// the whole presentation.
						media = getMedia(authenticable.getCredentials(), sm.getMediaId(), includeMediaFieldValues);
					} catch (DataAccessException e) {
						log.info(sm + " contains invalid media: ", e);
						media = null;
					}

					sm.setMedia(media);

					log.info("Time to get the media =" + (new Date().getTime() - startTime.getTime()));
				}
				log.info("Time to get the slide data = " + (new Date().getTime() - slideStartTime.getTime()));
			}
		}
		return slides;
	}

	/**
	 * Creates and returns a list of all distinct non-numeric media IDs contained in the Slide objects passed in.
	 *
	 * @param slides List<Slide>
	 * @return List<String>
	 */
	private List<String> getLunaMediaIds(List<Slide> slides) {

		List<String> mediaIds = new ArrayList<String>();

		if (!CollectionUtils.isEmpty(slides)) {

			for (Slide slide : slides) {
				for (SlideMedia sm : slide.getSlideImages()) {
					String mediaId = sm.getMediaId();
					// Digit ids belong to external media and are left out; the rest are kept once
					// each in order of first appearance.
					if(!mediaIds.contains(mediaId) && !NumberUtils.isDigits(mediaId)) {
						mediaIds.add(mediaId);
					}
				}
			}
		}

		return mediaIds;
	}

	/**
	 * Loads the image files of the Luna media used in the given slides.
	 * @param slides List of slides.
	 */
	private void loadMedias(List<Slide> slides) {

		List<String> lunaMediaIds = getLunaMediaIds(slides);

		log.info("Starts mass media load");

		// Every media DAO receives the full id list, whatever the collection type of each id.
		for (MediaDao dao : mediaDao.values()) {
			dao.getImageFiles(lunaMediaIds);
		}

		log.info("Stops mass media load");
	}

	/**
	 * Finds the collections that are being used in the presentation passed in that are not available to the
	 * passed in Authenticable
	 *
	 * @param authenticable Authenticable
	 * @param p Presentation
	 * @return List<MediaCollection>
 	 */
	public List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable, Presentation p) throws DataAccessException{

		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
		List<MediaCollection> tempList = new ArrayList<MediaCollection>();
		List<Slide> slides = presentationDao.getSlides(p);

		// Slides are requested before the null checks; a null authenticable or presentation, or no
		// slides, gives an empty list.
		if (authenticable == null || p == null || CollectionUtils.isEmpty(slides)){
			return toReturn;
		}

		List<SlideMedia> images = new ArrayList<SlideMedia>();
		List idList = new ArrayList<Object>();
		MediaGroup tempGroup = new MediaGroup();
		tempGroup.setMediaIds(new ArrayList<>());

		for (Slide slide : slides) {

			images = slide.getSlideImages();

			for (SlideMedia s : images) {
				idList.add(s.getMediaId());
			}

			// Ids accumulate in idList across slides and the list is handed to the temporary group
			// after each slide before the check runs; collections found are merged into the result
			// once each.
			tempGroup.addMedia(idList);

			tempList = getUnavailableCollectionsForGroup(authenticable, tempGroup);

			for (MediaCollection mc : tempList){
				if (!toReturn.contains(mc)){
					toReturn.add(mc);
				}
			}
		}

		return toReturn;
	}

	/**
	 * Presentation and slide writes below go straight to the DAO, each synchronized on this facade
	 * so they run one at a time.
	 */
	public synchronized void savePresentation(Presentation p) throws DataAccessException {
		presentationDao.savePresentation(p);
	}

	public synchronized void deletePresentation(Presentation p) {
		presentationDao.deletePresentation(p);
	}

	public synchronized void saveSlide(Slide s) throws DataAccessException {
		presentationDao.saveSlide(s);
	}

	/** Save the passed in slides into presentations */
	public void saveSlides(List<Slide> slides) throws DataAccessException {
		// Each slide is saved by its own synchronized call, so other writers may run between
		// slides and a failure leaves earlier slides saved.
		if (slides != null) {
			for (Slide s : slides) {
			saveSlide(s);
			}
		}
	}

	public synchronized void saveSlideImages(Slide s) throws DataAccessException {
		presentationDao.saveSlideMedia(s);
	}

	public synchronized void deleteSlide(Slide slide) throws DataAccessException {
		presentationDao.deleteSlide(slide);
	}

	public synchronized void deleteSlideImage(Slide slide, SlideMedia sm) throws DataAccessException {
		presentationDao.deleteSlideImage(slide, sm);
	}

	public synchronized void deleteAllSlideImages(Slide slide) throws DataAccessException {
		presentationDao.deleteAllSlideMedia(slide);
	}

	public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException{
		mediaGroupsDao.saveMediaGroup(mediaGroup);
	}

	public int getMediaCount(List<MediaCollection> mcs) {
		return facetsDao.getMediaCount(mcs);
	}

	/**
	 * Populate MediaGroup objects with their owner's username.
	 * @param mediaGroups groups to be populated
	 */
	private void addUsername(List<MediaGroup> mediaGroups){
		// Only groups without a username are looked up; a user that cannot be loaded leaves the
		// name null and is not an error.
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

	public List<MediaGroup> getMediaGroups(int sampleSize) {
		List<MediaGroup> publicMediaGroups = mediaGroupsDao.getMediaGroups(sampleSize);
		addUsername(publicMediaGroups);
		return publicMediaGroups;
	}

	public List<MediaGroup> getAllMediaGroups() {
		return mediaGroupsDao.getAllMediaGroups();
	}

	public List<Presentation> getAllPresentations() {
		return presentationDao.getAllPresentations();
	}

	public List<MediaGroup> getMediaGroups(User user){

		// A null user is allowed and passed on to the DAO; only a non-null disabled user is
		// refused.
		if (user != null && !user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		return mediaGroupsDao.getMediaGroups(user);
	}

	public List<MediaGroup> getMediaGroups(SearchCriteria groupSearchCriteria, boolean includePublicGroups) {

		List<MediaGroup> searchResults = executeMediaGroupSearch(groupSearchCriteria, includePublicGroups);

		// Same rule as for presentation searches: relevance sorting only for non-blank text, then
		// owner names filled in.
		if (!groupSearchCriteria.getSearchText().trim().equals("")) {
			Collections.sort(searchResults, new DisplayableComparator(groupSearchCriteria.getSearchText()));
		}

		addUsername(searchResults);
		return searchResults;
	}

	public MediaGroup getMediaGroup(int groupId, User user, String password) {

		MediaGroup toReturn = null;

		MediaGroup group = mediaGroupsDao.getMediaGroup(groupId);

		if (group != null) {

			// Same visibility rule as getPresentation: the owner always, others only for public
			// groups with no password or an exact password match.
			if (user != null && user.getId() == group.getUserId()) {

				toReturn = group;
			} else if (group.isPubliclyViewable()) {

				if (StringUtils.isEmpty(group.getPassword())) {
					toReturn = group;

				} else if (group.getPassword().equals(password)) {

					toReturn = group;

				}
			}
		}

		return toReturn;
	}

	public MediaGroup getMediaGroup(int groupId, User user) {
		if (user != null && !user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		// A null password means other users' password-protected groups are not returned, even when
		// public.
		return getMediaGroup(groupId, user, null);
	}

	public synchronized void addMediaToGroup(int groupId, Object mediaId, User user) throws DataAccessException {
		// The group is fetched for this user first, which rejects a disabled user; the media is
		// then resolved with the user's credentials and added only when the user owns the group.
		// The user's credentials are read before the ownership check, so the user must not be
		// null.
		MediaGroup group = getMediaGroup(groupId, user);

		Media media = getMedia(user.getCredentials(), mediaId);

		if (user != null && user.isEnabled() && group != null && group.getUserId() == user.getId() && media != null) {
			addMediaToGroup(group, media);
		}
	}

	public synchronized void addMediaToGroup(List mediaIds, int groupId, User user) throws DataAccessException {
		MediaGroup group = getMediaGroup(groupId, user, null);

		// A disabled user or non-owner makes this a silent no-op. Each media is saved into the
		// group as soon as it resolves, so an exception partway leaves the earlier ones saved.
		if (user != null && user.isEnabled() && group != null && group.getUserId() == user.getId()) {

			for (Object obj : mediaIds) {

					Media media = getMedia(user.getCredentials(), obj);

					if (media != null) {
						addMediaToGroup(group, media);
					}
				}
			}
		}

	public void addMediaToDefaultGroup(String mediaId, User user) throws DataAccessException {
		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}

		// Default group ids below 1 mean the user has none, which is reported as a retrieval
		// failure.
		if (user.getDefaultGroupId() < 1) {
			throw new DataRetrievalFailureException("User has no default group defined.");
		}

		addMediaToGroup(user.getDefaultGroupId(), mediaId, user);
	}

	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group) {
		return getMediaForGroup(authenticable, group, false);
	}

	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group,
			boolean includeMediaFieldValues) {

		return getMediaForGroup(authenticable, group, 0, -1, includeMediaFieldValues);
	}

	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group,
			int offset, int maxMedia) {

		return getMediaForGroup(authenticable, group, offset, maxMedia, false);
	}

	public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup group,
			int offset, int maxMedia, boolean includeMediaFieldValues) {

		List<Media> toReturn = new ArrayList<Media>();

		if (authenticable == null || group == null) {
			return toReturn;
		}

        if (maxMedia < 0) {
          maxMedia = group.getMediaIds().size();
        }

        // Paging works as in findMediaByGroup; with offset 0 and maxMedia -1 all ids are used.
        // Every id goes through getMedia, so Luna and external media are resolved one at a time.
        List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

		for (Object id : idList) {
        	try {
                Media m = getMedia(authenticable.getCredentials(), id, includeMediaFieldValues);

              	if (m != null) {

              		// Put the media in the toReturn list
              		toReturn.add(m);
              	}

              	// Eat unexpected exceptions
          	} catch (DataAccessException e) {
          		// Any exception for one id, including permission failures, is logged and that id
          		// is skipped.
          		log.error("error getting media for group: " + group, e);

          	} catch (Exception e) {
          		log.error("error getting media for group: " + group, e);

          	}
        }

         return toReturn;
	}

	/**
	 * Finds MediaResult objects for all media of the group.
	 * @param authenticable
	 * @param group
	 * @return
	 */
	public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup group) {

		List<MediaResult> toReturn = new ArrayList<MediaResult>();

		if (group == null || group.getMediaIds() == null) {
			return toReturn;
		}

		// The page size equals the id count, so every id of the group is searched.
		toReturn.addAll(findMediaByGroup(authenticable, group, 0, group.getMediaIds().size()));

        return toReturn;
	}

	/**
	 * Finds MediaResult objects associated with this group for the given authenticable.
	 * @param authenticable
	 * @param group
	 * @return
	 */
	public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup group) {

		List<MediaResult> toReturn = new ArrayList<MediaResult>();

		if (group == null || group.getMediaIds() == null) {
			return toReturn;
		}

		toReturn.addAll(findMediaByGroupAllCollections(authenticable, group, 0, group.getMediaIds().size()));

        return toReturn;
	}

	public synchronized void deleteMediaGroup(MediaGroup mg) {
		mediaGroupsDao.deleteMediaGroup(mg);
	}

	public synchronized void removeMediaFromGroup(MediaGroup mediaGroup, List selectedMediaIds, User user) {
		// Only an enabled owner can remove media; for anyone else nothing changes and nothing is
		// reported.
		if (user != null && user.isEnabled() && mediaGroup.getUserId() == user.getId()) {
			mediaGroup.removeMedia(selectedMediaIds);
			mediaGroupsDao.saveMediaGroup(mediaGroup);
		}
	}

	public Annotation getAnnotation(int anttId, User user) {

		Annotation toReturn = null;

		// The annotation DAO has to be the JDBC implementation for the casts in these annotation
		// methods to succeed.
		Annotation annotation = ((JdbcAnnotationDao)annotationDao).getAnnotation(anttId);

		if (annotation != null) {
			toReturn = annotation;
		}

		return toReturn;
	}

	public int getAnnotationCount(String mid, int mgid, User user) {

		if (user != null) {
			// With a user the count is restricted to that user's id; without one the DAO counts
			// for the media and group alone.
			return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid, user.getId());
		}

		return ((JdbcAnnotationDao)annotationDao).getAnnotationCount(mid, mgid);
	}

	public List<Annotation> getAnnotations(String mid, int mgid, User user) {

		List<Annotation> toReturn = new ArrayList<Annotation>();
		List<Annotation>  annotations;
		// With a user the DAO query also takes the user's id; the result is then copied into a new
		// list in DAO order.
		if (user != null) {
			 annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, mgid, user.getId());
		} else {
			annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, mgid);
		}

		if (!annotations.isEmpty()) {
			for (Annotation a : annotations) {
				if ((user != null) && (user.getId() == a.getUserId())) {
					toReturn.add(a);
				} else {
					toReturn.add(a);
				}
			}
		}
		return toReturn;
	}

	public List<Annotation> getLegacyAnnotations(String mid) {

		List<Annotation> toReturn = new ArrayList<Annotation>();
		// Legacy annotations are copied into a fresh list in DAO order.
		List<Annotation> annotations = legacyAnnotationDao.getAnnotations(mid);
		if (!annotations.isEmpty()) {
			for (Annotation a : annotations) {
				toReturn.add(a);
			}
		}
		return toReturn;
	}

	public synchronized void saveAnnotation(Annotation a, User user) throws DataAccessException{
		((JdbcAnnotationDao)annotationDao).saveAnnotation(a);
	}

	public synchronized void deleteAnnotation(Annotation a){
		((JdbcAnnotationDao)annotationDao).deleteAnnotation(a);
	}

	public List<MediaFieldRelation> getMediaFieldRelations(List<MediaCollection> mediaCollections, 	String standardName) {
		return mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, standardName);
	}

	public Map<String, Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> mediaCollections, String dstStandardName) {
		// Step one groups relations by source standard id, then by lower-cased destination field
		// name, collecting source field names in DAO order. Example: relations for standard S into
		// title from b, a and c give S to title to [b, a, c].
		List<MediaFieldRelation> mfrs = mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, dstStandardName);
		Map<String, LinkedHashMap<String, List<String>>> standardFieldsMap = new HashMap<String, LinkedHashMap <String, List<String>>>();

		// get outgoing fields
		for (MediaFieldRelation mfr : mfrs) {
			if(!standardFieldsMap.containsKey(mfr.getSourceStandardId())) {
				standardFieldsMap.put(mfr.getSourceStandardId(), new LinkedHashMap<String, List<String>>());
			}
			Map<String, List<String>> standardFieldMap = standardFieldsMap.get(mfr.getSourceStandardId());
			List<String> fieldNames;
			if (!standardFieldMap.containsKey(mfr.getDestFieldName().toLowerCase())) {
				fieldNames = new ArrayList<String>();
			} else {
				String f = mfr.getDestFieldName().toLowerCase();
				fieldNames = standardFieldMap.get(f);
			}
			fieldNames.add(mfr.getSourceFieldName());
			standardFieldMap.put(mfr.getDestFieldName().toLowerCase(), fieldNames);
		}


		// The three configuration vectors are read by the same index: the standard name, its DC
		// field, and a comma-separated list of preferred field names; the last two must therefore
		// be at least as long as the first.
		Vector<String> oaiOrderedStandardNames = getApplicationConfiguration().getOaiOrderedStandardName();
		Vector<String> oaiOrderedDCFields = getApplicationConfiguration().getOaiOrderedDCField();
		Vector<String> oaiOrderedStandardFields = getApplicationConfiguration().getOaiOrderedStandardFields();
		Map<String, Map<String, List<String>>> standardOrderedFieldsMap = new HashMap<String, Map<String, List<String>>>();

		// get order preference
		for (int i = 0; i < oaiOrderedStandardNames.size(); i++) {
			// Entries missing a DC field or a field list are skipped; names are trimmed, and
			// repeated standard and DC pairs append to the same list.
			if(oaiOrderedDCFields.get(i) == null || oaiOrderedStandardFields.get(i) == null) {
				continue;
			}
			String collectionId = oaiOrderedStandardNames.get(i);
			String dcField = oaiOrderedDCFields.get(i);

			String[] orderedFields = StringUtils.split(oaiOrderedStandardFields.get(i), ',');

			// trim white space
			for (int j = 0; j < orderedFields.length; j++) {
				orderedFields[j] = StringUtils.trim(orderedFields[j]);
			}

			if (!standardOrderedFieldsMap.containsKey(oaiOrderedStandardNames.get(i))) {
				standardOrderedFieldsMap.put(collectionId, new LinkedHashMap<String, List<String>>());
			}
			Map<String, List<String>> dcFieldsMap = standardOrderedFieldsMap.get(collectionId);
			if (!dcFieldsMap.containsKey(dcField.toLowerCase())) {
				dcFieldsMap.put(dcField.toLowerCase(), new ArrayList<String>());
			}
			List<String> orderedFieldList = dcFieldsMap.get(dcField.toLowerCase());
			orderedFieldList.addAll(Arrays.asList(orderedFields));
		}

		// make sure that all stuff in standardFieldsMap is in standardOrderedFieldsMap
		for (String standard : standardFieldsMap.keySet()) {
			// Standards with relations but no configured order get a copy with new lists, so
			// removing from the relation lists below does not alter them.
			if(!standardOrderedFieldsMap.containsKey(standard)) {
				// copy the object
				Map<String, List<String>> copy = new HashMap<String, List<String>>(standardFieldsMap.get(standard));
				for (String c : copy.keySet()) {
					copy.put(c, new ArrayList<String>(copy.get(c)));
				}
				standardOrderedFieldsMap.put(standard, copy);

			}
			Map<String, List<String>> orderedFieldMap = standardOrderedFieldsMap.get(standard);
			Map<String, List<String>> relationMap = standardFieldsMap.get(standard);
			for (String dcField : orderedFieldMap.keySet()) {
				List<String> orderedList = orderedFieldMap.get(dcField.toLowerCase());
				List<String> relationList = relationMap.get(dcField.toLowerCase());
				List<String> orderedResult = new ArrayList<String>();
				// Each configured name claims at most one matching relation field, compared
				// ignoring case, in configured order; configured names with no match drop out.
				// With configuration "a, c" and relations [b, a, c] the result starts [a, c].
				for (String orderedField : orderedList) {
					if (relationList == null) {
						continue;
					}
					for (Iterator<String> relationIter = relationList.iterator(); relationIter.hasNext(); ) {
						String relationField = relationIter.next();
						if (relationField.equalsIgnoreCase(orderedField)) {
							orderedResult.add(relationField);
							relationIter.remove();
							break;
						}
					}

				}

				// add rest of them.
				if (relationList != null) {
					// Relation fields no configured name claimed are appended in their original
					// order, giving [a, c, b] in the example; the DC key is then removed from the
					// relation map so it is not added twice.
					orderedResult.addAll(relationList);
				}
				relationMap.remove(dcField.toLowerCase());
				orderedFieldMap.put(dcField.toLowerCase(), orderedResult);
			}

			// just in case there are fields in this remaining field relation map but not in the orderedFieldMap
			for (String r : relationMap.keySet()) {
				// DC fields that have relations but no configured order are added as they stand.
				// Standards that appear only in the configuration keep their configured lists
				// unchanged.
				orderedFieldMap.put(r.toLowerCase(), relationMap.get(r));
			}
		}


		return standardOrderedFieldsMap;
	}


	public synchronized void saveExternalObjectData(ExternalMedia eod) throws DataAccessException{
		// External media are always saved through the "legacy" media DAO.
		mediaDao.get("legacy").saveExternalObjectData(eod);
	}

	/**
	 * Loads the collections, default collections and folders of the given user.
	 * @param user
	 */
	private void loadUserCollections(User user) {

		if (user == null) {
			return;
		}

		log.info(user.toString());

		if (user.getCredentials() != null) {

			log.info(user.getCredentials().toString());
		} else {
			log.error("null credentials");
		}

		if (user.getCredentials() != null) {

			List<MediaCollection> collections = new ArrayList<MediaCollection>();

			// Collections come from the credentials' authorized ids, plus all public collections
			// when public content is allowed; duplicates are removed and the list sorted before it
			// is set on the user.
			collections.addAll(getMultipleMediaCollections(user.getCredentials().getAuthorizedCollectionIds()));

			if (user.getCredentials().isPublicContentAllowed()) {
				collections.addAll(getPublicMediaCollections());
			}

			collections = ParsingUtils.removeDuplicateItems(collections);

			Collections.sort(collections, new MediaCollectionComparator());

			user.setMediaCollections((ArrayList)collections);
		}

		// Default collections and folders are loaded even when the credentials are null, in which
		// case the user's collection list is left unchanged.
		user.setDefaultMediaCollections(getMultipleMediaCollections(user.getDefaultCollectionIds()));
		user.setFolders(foldersDao.getFolders(user));

	}

	/**
	 * Adds a media to a media group.
	 * @param mediaGroup
	 * @param media
	 * @throws DataAccessException
	 */
	private void addMediaToGroup(MediaGroup mediaGroup, Media media) throws DataAccessException {

        mediaGroup.addMedia(String.valueOf(media.getIdentity()));
        mediaGroupsDao.saveMediaGroup(mediaGroup);
	}

	/**
	 * Passes on the querying to the appropriate DAO.
	 * @param searchCriteria search criteria
	 * @return list of groups
	 */
	private List<MediaGroup> executeMediaGroupSearch(SearchCriteria searchCriteria, boolean includeNonPublicGroups) {
		//Special cases for handling matching user names provided
		if (searchCriteria.getUserSearchText() != null && !searchCriteria.getUserSearchText().trim().equals("")) {

			//Initialize lists of Users
			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			// Applies only when user search text is present. With no last name the text is matched
			// against username, last name and first name; otherwise the given first and last names
			// are matched. All comparisons ignore case.
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			//Determine if userOrLastName was given, or both firstName and lastName
			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			Collection<User> allUsers = authenticationDao.getAllUsers();

			for (User u : allUsers) {
				if (userOrLastName != null) {
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {

						//The case where exact username was found
						//First set up the new search criteria for matching Users
						ArrayList<User> singleMatch = new ArrayList<User>();
						// The first user whose username equals the text ends the scan and runs the
						// search for that user alone, discarding name matches gathered so far.
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);

						//then execute the search.  This covers the "I'm feeling lucky" case
						return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);

					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						//The case of exact last name match given
						matchingLast.add(u);
					} else if ((u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						//The case of exact first name match given
						matchingFirst.add(u);
					}

				} else {
					// A user lands in at most one list: both names match, otherwise last name,
					// otherwise first name.
					if (firstName != null && u.getLastName() != null &&
							u.getFirstName() != null &&
							u.getLastName().equalsIgnoreCase(lastName) &&
							u.getFirstName().equalsIgnoreCase(firstName)) {
						//The case of first AND last name matches both found
						matchingLastAndFirst.add(u);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName)) {
						//The case of last name matching given last name exactly
						matchingLast.add(u);
					} else if (firstName != null && u.getFirstName() != null &&
							u.getFirstName().equalsIgnoreCase(firstName)) {
						//The case of first name matching exactly
						matchingFirst.add(u);
					}
				}
			}

			//Refine User objects we actually set in the search criteria for the query to that with the most matches
			if (matchingLastAndFirst.size() > 0) {
				// The most specific non-empty list wins: both names, then last name, then first
				// name. If none matched, an empty list is returned without querying. The criteria
				// object is changed in place through setUsers.
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//No matches found for the user provided
				//No need to to continue any further with the search so return empty list now
				return (new ArrayList<MediaGroup>());
			}

		}

		// Without user text the criteria goes to the DAO unchanged.
		return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
	}

	/**
	 * Searches for a presentations that match the criteria given
	 * @param searchCriteria SearchCriteria
	 * @param user User
	 * @return List<Presentations>
	 */
	private List<Presentation> executePresentationSearch(SearchCriteria searchCriteria, User user) {
		// Same user matching as executeMediaGroupSearch, except that the user search text must not
		// be null here.
		if (!searchCriteria.getUserSearchText().trim().equals("")) {

			//Initialize lists of Users
			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			//Determine if userOrLastName was given, or both firstName and lastName
			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			Collection<User> allUsers = authenticationDao.getAllUsers();

			for (User u : allUsers) {
				if (userOrLastName != null) {
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {

						//The case where exact username was found
						//First set up the new search criteria for matching Users
						ArrayList<User> singleMatch = new ArrayList<User>();
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);

						//then execute the search.  This covers the "I'm feeling lucky" case
						return presentationDao.getPresentations(searchCriteria, user);

					} else if (u.getLastName() != null && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						//The case of exact last name match given
						matchingLast.add(u);
					} else if (u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						//The case of exact first name match given
						matchingFirst.add(u);
					}

				} else {
					// Same three-way split as for groups; a user matching both names goes only
					// into matchingLastAndFirst.
					if (u.getLastName() != null && u.getLastName().equalsIgnoreCase(lastName) && firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName)) {
					//The case of first AND last name matches both found
						matchingLastAndFirst.add(u);
					} else if (u.getLastName() != null && u.getLastName().equalsIgnoreCase(lastName)) {
					//The case of last name matching given last name exactly
						matchingLast.add(u);
					} else if (firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName)) {
					//The case of first name matching exactly
						matchingFirst.add(u);
					}
				}
			}

			//Refine User objects we actually set in the search criteria for the query to that with the most matches
			if (matchingLastAndFirst.size() > 0) {
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//No matches found for the user provided
				//No need to to continue any further with the search so return empty list now
				return (new ArrayList<Presentation>());
			}
		}

		// The requesting user is passed to the DAO together with the criteria.
		return presentationDao.getPresentations(searchCriteria, user);
	}

	/**
	 * Populate Presentation objects with their owner's username.
	 * @param presentations Collection of Presentations to be populated
	 */
	private void addPresentationUsername(List<Presentation> presentations) {
		// Same filling rule as addUsername for groups: only missing names, lookup failures
		// ignored.
		for (Presentation pres : presentations ) {
			if (pres.getUsername() == null) {
				try {
					User user = authenticationDao.getUser(pres.getUserId());

					if (user != null) {
						pres.setUsername(user.getUsername());
					}
				} catch (DataAccessException e) {

				}
			}
		}
	}

	/**
	 * Sorts a list of media fields by display name.
	 * @param mediaFields list of media fields to be sorted
	 */
	private void sortMediaFields(List<MediaField> mediaFields) {
		if (mediaFields != null) {
			// Sorts in place by the value of getDisplayName, read reflectively; a null list is
			// left alone.
			Collections.sort(mediaFields, new ReflectiveComparator("getDisplayName", 2));
		}
	}

	public synchronized void saveFolder(Folder f, User user) {
		// The user's collections and folders are reloaded afterwards so the new or changed folder
		// appears on the user object.
		foldersDao.saveFolder(f);
		loadUserCollections(user);
	}

	public synchronized void deleteFolder(Folder f, User user, boolean recursive) {

		foldersDao.deleteFolder(f);

		// Groups and presentations are read after the folder is deleted, and the folder list comes
		// from the user object as loaded earlier.
		List<Folder> folderList = user.getFolders();
		List<MediaGroup> groupList = getMediaGroups(user);
		List<Presentation> presentationList = getPresentations(user);

        // Remove all media groups that belongs to this folder
        // Remove all presentations that belongs to this folder
        // Call this function on each folder that belongs to this folder
		if (recursive) {

			// Recursive mode deletes the folder's groups and presentations, then deletes each
			// child folder the same way; each nested call reloads its own lists. The reference
			// check skips the folder being deleted itself.
			for (MediaGroup mg: groupList) {
				if (mg.getFolderId() == f.getId()) {
					mediaGroupsDao.deleteMediaGroup(mg);
					}
				}

			for (Presentation pres: presentationList) {
				if (pres.getFolderId() == f.getId()) {
					presentationDao.deletePresentation(pres);
					}
				}

			for (Folder folderToRemove: folderList) {
				if ((folderToRemove.getParentFolderId() == f.getId()) && (folderToRemove != f)) {
					deleteFolder(folderToRemove, user, true);
				}
			}

		// Move all objects that belongs under this folder to its parent folder
		} else {

			// Non-recursive mode moves groups, presentations and child folders up to the deleted
			// folder's parent, saving each moved item.
			int parentFolderId = f.getParentFolderId();

			// Move the existing Groups under its parent folder
			for (MediaGroup mg: groupList) {
				if (mg.getFolderId() == f.getId()) {
					mg.setFolderId(parentFolderId);
					mediaGroupsDao.saveMediaGroup(mg);
					}
				}

			// Move the existing Presentations under its parent folder
			for (Presentation pres: presentationList) {
				if (pres.getFolderId() == f.getId()) {
					pres.setFolderId(parentFolderId);
					presentationDao.savePresentation(pres);
					}
				}

			// Move the existing sub folders under its parent folder
			for (Folder folder: folderList) {
				if (folder.getParentFolderId() == f.getId()) {
					folder.setParentFolderId(parentFolderId);
					foldersDao.saveFolder(folder);
					}
				}
		}

		// Reloading refreshes the user's folders after the changes.
		loadUserCollections(user);

	}

	/**
	 * Returns the total number of media group in the database
	 * @return int
	 */
	public int getTotalMediaGroup() {
		return mediaGroupsDao.getTotalMediaGroup();
	}

	/**
	 * Returns the total number of presentations in the database.
	 * @return int
	 */
	public int getTotalPresentation() {
		return presentationDao.getTotalPresentation();
	}

	/**
	 * Returns the current ApplicationConfiguration object.
	 *
	 * @return ApplicationConfiguration object.
	 */
	public ApplicationConfiguration getApplicationConfiguration() {
		// Every configuration read goes to the DAO; this class keeps no copy of its own.
		return applicationConfigurationDao.getApplicationConfiguration();
	}

	/**
	 * This method returns the path to the public content folder. The institution ID and guid are checked against the
	 * application configuration. If they match the requested path is returned, otherwise null is returned.
	 *
	 * @param institutionId the requesting institution ID.
	 * @param guid the unique token needed to request this resource.
	 * @param remoteAddress the remote ip address of the requesting party.
	 * @return the path to the public content requested, null if the request matches no available path.
	 * @throws DataAccessException when there is a problem accessing the DB.
	 */
	public String getPathToPublicContent(String institutionId, String guid, String remoteAddress) throws DataAccessException {
		String path = null;

		ApplicationConfiguration appConfig = getApplicationConfiguration();
		// Check if this is an appropriate request.
		if (appConfig.isKnowPublicContentRecipient(institutionId, guid)) {
			// The content distribution path is given only to a known institution and guid pair;
			// any other request gets null.
			path = contentDistributionDao.getPathToPublicContent();
		}

		return path;
	}

	/**
	 * This method fetches the public content from the configured content distribution URLs while maintenance is in progress.
	 *
	 * @throws DataAccessException when there is a problem accessing the DB.
	 */
	public void fetchExternalPublicContent(String guid) throws DataAccessException {
		ApplicationConfiguration appConfig = getApplicationConfiguration();

		// Two guids are involved: the caller's must equal the configured fetch guid, and the
		// configured maintenance guid is then used, so maintenance can only fail to start when it
		// is already in progress or a maintainable object fails.
		if (StringUtils.equals(appConfig.getFetchExternalPublicContentGuid(), guid)) {
			String maintenanceGuid = appConfig.getMaintenanceGuid();

			if (!requestMaintenance(maintenanceGuid)) {
				log.info("Maintenance could not be started; fetch of Public content skipped");
				return;
			}

              log.debug("Starting fetch of Public content");

			try {
				List<String> urls = appConfig.getContentDistributionUrls();
				// Fetch errors are caught and logged so that a failing fetch still reaches the end
				// of maintenance below.
				contentDistributionDao.fetchExternalPublicContent(urls);
			} catch (Exception e) {
				log.error(e);
			}

              log.debug("Finished fetch of Public content");

			// Ending maintenance reruns initialize, so DAOs get fresh collection lists after the
			// fetch.
			requestEndMaintenance(maintenanceGuid);

		} else {
			log.info("Invalid guid for fetchExternalPublicContent: [" + guid + "]");
		}
	}

	/**
	 * This method publishes the distributed public content. A content distributor publishes the consolidated external
	 * public content; otherwise the public content of the content distribution user's collections is published.
	 *
	 * @throws DataAccessException when there is a problem accessing the DB.
	 */
	public void publishDistributedContent(String guid) throws DataAccessException {
		Date start = new Date();
		try {
			ApplicationConfiguration appConfig = getApplicationConfiguration();

			if (StringUtils.equals(appConfig.getPublishDistributedContentGuid(), guid)) {

				// A distributor publishes the consolidated content of the configured URLs; any
				// other instance logs in as the configured content distribution user, with no IP
				// address, and publishes the public content of that user's collections.
				if (appConfig.isPublicContentDistributor()) {
					contentDistributionDao.publishConsolidatedExternalPublicContent(appConfig.getContentDistributionUrls());

				} else {

					// Authenticate the content distribution user
					Authenticable authenticable = authenticate(null, contentDistributionLogin, contentDistributionPassword);

					// Publish the public content of the collections that user can see
					if (authenticable != null && CollectionUtils.isNotEmpty(authenticable.getMediaCollections())) {
						// Publishing happens only if login produced an authenticable with
						// collections; otherwise the login name is logged and nothing is
						// published. A disabled user makes authenticate throw out of this method.
						contentDistributionDao.publishPublicContent(authenticable.getMediaCollections());

					} else {
						log.info("No Valid contentDistributionLogin given: [" + contentDistributionLogin + "]");
					}
				}
			}
		} finally {
			// The elapsed time is logged even when the guid does not match or an exception
			// escapes.
			log.info("Content distribution finished. Time take: " + (new Date().getTime() - start.getTime()) + "ms");
		}
	}


	/**
	 * This method generates the public sitemap that the search engines and robots read to index the site.
	 */
	public void generateSiteMap(MessageSource messageSource)
			throws DataAccessException,	SQLException, IOException {

		// The sitemap covers the collections authorized by the default credentials.
		List<String> credentialsIds = authenticationDao.getDefaultCredentials().getAuthorizedCollectionIds();
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		MediaSearchResult sr = null;
		W4Facets facets = null;

		for (String cred : credentialsIds) {
			collections.add(getMediaCollection(cred));
		}

		try {
			// An all-media search over those collections fetches up to searchLimit documents, and
			// facets sorted by descending count are built only when it returns results. An
			// InvalidSearchQuery is logged and the sitemap is still generated with null results
			// and facets.
			searchCriteria.findAllMedia(collections);
			if (searchCriteria != null && !searchCriteria.isEmpty()) {
				searchCriteria.setMediaFields(getMediaFields(searchCriteria.getCollectionLimit()));
				sr = findMedia(searchCriteria, 0, searchLimit);
				if (sr != null && !sr.isEmpty()) {
					facets = (W4Facets) getMediaFacets(sr, FacetComparator.Sort.BY_COUNT, FacetComparator.SortOrder.DESC);
				}
			}
		} catch (InvalidSearchQuery e) {
			log.error(e);
		}

		// The DAO also receives every presentation and group and the default credentials.
		analyticsDao.generateSiteMap(collections, sr, facets, messageSource, getAllPresentations(), getAllMediaGroups(), authenticationDao.getDefaultCredentials());
	}

	/**
	 * Checks to see if maintenance is already in progress on this server.
	 * @return true if maintenance is in progress false otherwise.
	 */
	public boolean isMaintenanceInProgress() {
		return maintenanceInProgress;
	}

	/**
	 * Tells the maintainable objects that maintenance starts.
	 */
	public boolean requestMaintenance(String guid) {
		// Starts only when no maintenance is running and the guid equals the configured
		// maintenance guid; a wrong guid returns false without side effects.
		if (!maintenanceInProgress && StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {
				// Objects are started in list order and the flag is set only after every one
				// started. A failure, including a list that was never injected, is logged and
				// returns false with the flag unchanged.
				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.startMaintenance();
					}
				}


				maintenanceInProgress = true;
				return true;

			} catch (Exception e) {
				log.error("Unable to start maintenance!", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Tells the maintainable objects that maintenance ends and reinitializes the system.
	 */
	public boolean requestEndMaintenance(String guid) {
		// Unlike requestMaintenance this does not check the flag, so a matching guid ends
		// maintenance and reinitializes even when none was started.
		if (StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {
				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.endMaintenance();
					}
				}

				// initialize runs before the flag clears, so isMaintenanceInProgress reports true
				// until the DAOs have their collection lists again; if it throws, the flag stays
				// true.
				initialize();

				maintenanceInProgress = false;
				return true;

			} catch (Exception e) {
				log.error("Unable to end maintenance!", e);
				return false;
			}
		}
		return false;
	}

	private void addMaintainable(Object o) {
		// A single Maintainable is added to the injected list and fails with a RuntimeException if
		// none was injected; a LinkedHashMap registers each Maintainable value and creates the
		// list itself when needed. Anything else is ignored.
		if (o instanceof Maintainable) {
			if (maintainableObjects == null) {
				throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");
			}

			maintainableObjects.add((Maintainable)o);

		} else if (o instanceof LinkedHashMap) {
			Collection c = ((LinkedHashMap)o).values();

			Iterator itr = c.iterator();
			while (itr.hasNext()) {
				Object obj = itr.next();

				if (obj instanceof Maintainable) {
					if (maintainableObjects == null) {
						maintainableObjects = new ArrayList<Maintainable>();
					}
					maintainableObjects.add((Maintainable)obj);
				}
			}
		}
	}

	/**
	 * This method is called to initialize the system.
	 */
	synchronized void initialize() {
		// Returns early until the field and collection DAOs are set.
		if (mediaFieldDao == null || mediaCollectionDao == null) {
			return;
		}

		legacyAnnotationDao.setAllMediaCollections(mediaCollectionDao.getAllMediaCollections());

		// Each media DAO receives only the collections whose type equals its key; the full
		// collection list is fetched from the DAO again for each type.
		for (String type : mediaDao.keySet()) {

			ArrayList<MediaCollection> collectionListByType = new ArrayList<MediaCollection>();

			for (MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
				if (type.equals(mc.getCollectionType())) {

					log.debug("mediaDao:   " + type + " => " + mc.getAbbreviatedName() + "(" + mc.getCollectionId() + ")");
					collectionListByType.add(mc);
			    }
			}

			mediaDao.get(type).setAllMediaCollections(collectionListByType);
		}

		// Local collections go to the content distribution DAO separately from the per-type lists.
		contentDistributionDao.setAllLocalMediaCollections(mediaCollectionDao.getLocalMediaCollections());

		log.info("LUNA field cache initialization. Please wait...");

		List<MediaField> allW4MediaFields = new ArrayList<MediaField>();
        for(MediaCollection mc : mediaCollectionDao.getAllMediaCollections()) {
            // Each collection's W4 fields are requested from the field DAO of its type, between
            // the two log lines; collections without a type or without a field DAO for it are
            // skipped.
            if(mc != null && mc.getCollectionType() != null && mediaFieldDao.get(mc.getCollectionType()) != null) {
                allW4MediaFields.addAll(mediaFieldDao.get(mc.getCollectionType()).getW4MediaFields(mc));
            }
        }

		log.info("End of LUNA field cache initialization.");
	}

	public ArrayList<MediaResult> filterForMediaType(MediaSearchResult sr){
		List<MediaResult> toReturn = sr.getResults();
		return filterForMediaType(toReturn);
	}

    public ArrayList<MediaResult> filterForMediaType(List<MediaResult> results){
        // Only images are accepted. Luna-format results are kept when their mediaType attribute
        // equals the image type's name; results with any other id are kept unchecked.
        ArrayList<Media.MediaType> acceptableMediaTypeList = new ArrayList<Media.MediaType>();
        acceptableMediaTypeList.add(Media.MediaType.IMAGE);


        ArrayList<MediaResult> toReturn = new ArrayList<MediaResult>();

        for (MediaResult r : results) {
            // A DataAccessException while checking a result drops that result and the loop goes
            // on.
            try {
                if (r.getIdentity() instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String)r.getIdentity())) {
                    LuceneMediaResult newR = ((LuceneMediaResult)r);

                    for (Media.MediaType mt : acceptableMediaTypeList) {
                        if (newR.getAttributes().get("mediaType").equals(mt.toString())) {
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

	public String getMediaCollectionType(String mediaId){

   		// The collection id is taken from the media id; an id whose collection is not found maps
   		// to "legacy", the key also used for external media.
   		String mediaCollectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(mediaId);

		MediaCollection mc = mediaCollectionDao.getMediaCollection(mediaCollectionId);

		if (mc == null) {
		    return "legacy";
		}

		log.info("getCollectionType(" + mediaId + ") ->" + mediaCollectionId + " -> " + mc.getCollectionType());

		return mc.getCollectionType();
	}

	public List<MediaFieldValue> getMediaFieldValues(String mediaId){

		Media media = null;

		log.info("Fetching media field values for media id = " + mediaId);

		if (mediaId == null) {
			return null;
		}

		// Could be a luna or external object id
		if (!NumberUtils.isDigits(mediaId)) {

		    // Non-digit ids are read without cache refresh from the DAO of their collection type;
		    // null is returned when the media or its collection is missing.
		    String cType = getMediaCollectionType(mediaId);

		    media = mediaDao.get(cType).getLunaMedia(mediaId, false);

			if (media != null && media.getCollection() != null) {
				return mediaFieldDao.get(cType).getMediaFieldValues(media);
			} else {
				return null;
			}
		} else {

			// Digit ids are external media from the "legacy" DAO, whose stored field values are
			// returned.
			media = mediaDao.get("legacy").getExternalMedia(mediaId);

		}

		return media.getFieldValues();
	}

	public List<ExternalMedia> getExternalMediaByUser(String userId) {
		List<ExternalMedia> list = new ArrayList<ExternalMedia>();
		Collection<MediaDao> c = mediaDao.values();

		Iterator<MediaDao> it = c.iterator();
		try{
			while (it.hasNext()) {
				MediaDao md = it.next();

				// Every media DAO is asked in map order with the source name "Luna", and non-empty
				// results are combined. An SQLException from any DAO returns null rather than a
				// partial list, so callers must handle null.
				List<ExternalMedia> sublist = md.getExternalMediaByUser(userId, "Luna");
				if(sublist != null && sublist.size() > 0) {
					list.addAll(sublist);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.error("Error while loading external media for user "+ userId, e);
			list=null;
		}
		
		return list;	
			
		
	}

	public List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds) {
		List<ExternalMedia> list = new ArrayList<ExternalMedia>();
		// The query lists only digit ids; with ["12", "abc", "7"] it ends with "AND MEDIAID IN
		// (12,7) ". When no id is digits the empty list is returned without querying. The same
		// query text goes to every media DAO, and an SQLException returns null.
		StringBuffer query = new StringBuffer("SELECT * FROM EXTERNALMEDIA WHERE OBJECTOWNERID= "
				+userId+ " "+ "AND MEDIAID IN (");

		// Only numeric ids go into the query, so no SQL can be injected through them
		boolean first = true;
		int size = mediaIds.size();
		for (int i = 0; i < size; i++) {
			if (!NumberUtils.isDigits(mediaIds.get(i)))
				continue;
			if (!first)
				query.append(",");
			query.append(mediaIds.get(i));
			first = false;
		}
		if (first) {
			return list;
		}
		query.append(") ");

		Collection<MediaDao> c = mediaDao.values();

		Iterator<MediaDao> it = c.iterator();
		try{
			while (it.hasNext()) {
				MediaDao md = it.next();

				List<ExternalMedia> sublist = md.getExternalMedias(query.toString());
				if(sublist != null && sublist.size() > 0) {
					list.addAll(sublist);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
			log.error("Error while loading external media for user "+ userId, e);
			list=null;
		}
		
		return list;	
	}
	
	

	public void removeExternalMedia(List<ExternalMedia> mediaList) {

		try{

		/*remove any reference in media groups and slides*/
		for(ExternalMedia media: mediaList){
			// References in groups and slides are removed for every media before any DAO deletes
			// the media themselves.
			mediaGroupsDao.deleteMediaGroupsMedia(String.valueOf(media.getMediaId()));	
			presentationDao.deleteSlideImagesByMediaId(String.valueOf(media.getMediaId()));
		}

		Collection<MediaDao> c = mediaDao.values();
		Iterator<MediaDao> it = c.iterator();
		while (it.hasNext()) {
			MediaDao md = it.next();
			if (md != null)
				md.removeExternalMedia(mediaList);
		}
		}catch(Exception e){
			// Any failure is only logged; work done before it stays done.
			e.printStackTrace();
			log.error("Error while deleting the external media files", e);
		}
		
	}

	public String getFieldValueByMedia(Media media,String displayName) {

        if (media == null) {
            return null;
        }

        List<MediaFieldValue> mfv = media.getFieldValues();
        Iterator it = mfv.iterator();


        if (displayName != null) {
        		while(it.hasNext()){
        			MediaFieldValue m = (MediaFieldValue) it.next();
	        		// A field value whose field display name equals the name exactly is returned
	        		// as a string, first match in list order.
	        		if (displayName.equals(m.getField().getDisplayName())) {
	            		return m.getValue().toString();
	            	}
        		}

            /* The key is not found in media field values so let's search in fields
             * that reference the media itself
             */

            Vector<String> imageExportUrls = getExportUrls((String)media.getIdentity());

            // Otherwise the export URLs of the media are looked up and a few names are read from
            // the media itself. "urlSizeN" picks entry N, clipped to the last entry: with three
            // URLs, "urlSize4" returns entry 2. A suffix that is not a number reads as 0.
            if (displayName.startsWith("urlSize")) {

                int requestedResolution = NumberUtils.toInt(displayName.substring(7));
                return imageExportUrls.get(imageExportUrls.size() > requestedResolution ? requestedResolution: imageExportUrls.size()-1);

            } else if (displayName.equals("urlSource")) {
            	// The source URL is read from the media as LunaMedia with every query parameter
            	// stripped.
            	return UrlUtils.stripAllParameters(((LunaMedia)media).getUrlSource());
				
            } else if (displayName.equals("displayTitle")){
        		return media.getDisplayTitle();
            }
		}

        // Unknown names and a null name give the empty string; only a null media gives null.
        return "";
    }

	public Vector<String> getExportUrls (String mediaId){
	    String cType = getMediaCollectionType(mediaId);

		Vector<String> imageExportUrls;

		// Ids containing "~" get image export URLs, others external media export URLs, both from
		// the DAO of the id's collection type.
		if (mediaId.contains("~")) {

			imageExportUrls = mediaDao.get(cType).getImageExportUrls(mediaId);

		} else {

			imageExportUrls = mediaDao.get(cType).getExternalMediaExportUrls(mediaId);

		}

		return imageExportUrls;
	}

	/**
    *
    * @param media
    * @return a list of urls to exported image for a lucene media
    */
   public  Vector<String> getJpgExportUrlsFromLucene (LuceneMediaResult media) {

       // Sizes are added in order 0 to 4 and missing ones are skipped, so list positions shift:
       // with only size 0 and size 2 present, index 1 holds size 2.
       Vector<String> imageExportUrls = new Vector <String>();

	       if (media.getUrlSize0() != null) {
		       imageExportUrls.add(media.getUrlSize0());
	       }
		   if (media.getUrlSize1() != null) {
			   imageExportUrls.add(media.getUrlSize1());
		   }
		   if (media.getUrlSize2() != null) {
			   imageExportUrls.add(media.getUrlSize2());
		   }
		   if (media.getUrlSize3() != null) {
			   imageExportUrls.add(media.getUrlSize3());
		   }
		   if (media.getUrlSize4() != null) {
			   imageExportUrls.add(media.getUrlSize4());
		   }

		   return imageExportUrls;
   }

	/*
    * OAI-related methods
    */

   public String getOaiRepositoryName() {

	   // Missing OAI settings are reported as empty strings rather than null.
	   return getApplicationConfiguration().getOaiRepositoryName() != null?
			   getApplicationConfiguration().getOaiRepositoryName(): "";
   }

   public String getOaiRepositoryAdminEmail() {

	   return getApplicationConfiguration().getOaiRepositoryAdminEmail() != null?
			   getApplicationConfiguration().getOaiRepositoryAdminEmail(): "";
   }

   public String getOaiAdditionalIdentifiers() {

	   return getApplicationConfiguration().getOaiAdditionalIdentifiers() != null?
			   getApplicationConfiguration().getOaiAdditionalIdentifiers(): "";
   }

   public int getOaiResultPageSize() {

	   return resumptionTokenDao.getResultPageSize();
   }

   public TinyUrl getTinyUrl(String token){
	   TinyUrl tinyUrl = tinyUrlDao.getTinyUrl(token);
	   return tinyUrl;
   }

   public synchronized String saveTinyUrl (String url, String charToExclude) throws DataAccessException{

	   // Check if the token for the same URL already exists, if so, reuse the token
	   TinyUrl existingUrl = tinyUrlDao.getToken(url);
	   // A URL already mapped reuses its token, so saving the same URL twice gives one token.
	   if (existingUrl != null) {
		   return existingUrl.getToken();
	   }


	   /* Auto-generate a unique 6-character random string as token.
	    */
	   TinyUrl tinyUrl = new TinyUrl();
	   String token = "";

	   // Reject tokens made only of number or JSON-like characters
	   Matcher m;
	   do {
		   // Six-character random tokens, avoiding charToExclude, are drawn until one has a
		   // character outside the pattern's class and the DAO reports it available. The lock on
		   // this facade keeps two saves through it from taking the same free token at once.
		   token = InsightCoreUtils.constructRandomString(6, false, charToExclude);
		   Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$");
		   m = p.matcher(token);
	   } while (m.find() || !tinyUrlDao.isTokenAvailable(token));

	   tinyUrl.setToken(token);
	   tinyUrl.setMappedUrl(url);
	   // The creation time comes from SimpleDate.
	   tinyUrl.setCreatedTimeStamp(new SimpleDate().get());

	   tinyUrlDao.saveTinyUrl(tinyUrl);
	   return token;
   }

   public synchronized void deleteTinyUrl (TinyUrl t){
	   tinyUrlDao.deleteTinyUrl(t);
   }

   public ResumptionToken getResumptionToken(String token){
	   ResumptionToken rt = resumptionTokenDao.getResumptionToken(token);
	   return rt;
   }

   public synchronized String saveResumptionToken (String verb, String set, String metadataPrefix,
		   String from, String until, int offset) throws DataAccessException{

	   return saveResumptionToken(verb, set, metadataPrefix,
			   from, until, offset, "");

   }

   public synchronized String saveResumptionToken (String verb, String set, String metadataPrefix,
		   String from, String until, int offset, String tokenToUse) throws DataAccessException{

	   // Use the given token if any, otherwise generate one; the next token is reserved as well
	   ResumptionToken resumptionToken = new ResumptionToken();
	   // A non-empty tokenToUse is stored as given, while null or empty draws a fresh one. A
	   // further token, different from this one ignoring case and free when drawn, is reserved on
	   // the same record.
	   String token = (tokenToUse != null && ! tokenToUse.equalsIgnoreCase("")) ? tokenToUse : generateResumptionToken();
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
   
   private String generateResumptionToken(String toExclude) {

	   // Reject tokens made only of number or JSON-like characters, the excluded token and tokens in use
	   String token = "";
	   Matcher m;
	   do {
		   // Same drawing rule as for tiny URL tokens, without excluded characters; a candidate
		   // equal to toExclude ignoring case, or already in use, is drawn again.
		   token = InsightCoreUtils.constructRandomString(6, false, null);
		   Pattern p = Pattern.compile("^[,:{}\\[\\]0-9.\\-+Eaeflnr-u \\n\\r\\t]*$");
		   m = p.matcher(token);
	   } while (m.find() || (toExclude != null && token.equalsIgnoreCase(toExclude)) || !resumptionTokenDao.isResumptionTokenAvailable(token));
	   
	   return token;
   }
 

    public boolean isPublicCollection(String collectionId) {
   	 // Each call reloads every public collection with fields and counts, then compares ids
   	 // ignoring case.
   	 List<MediaCollection> mcs = getPublicMediaCollections();

   	 for (MediaCollection mc : mcs) {
   		 if(collectionId.equalsIgnoreCase(mc.getId())) {
   			 return true;
   		 }
   	 }

   	 return false;
   }

    public void sortFieldsInMediaResult(LuceneMediaResult lmr) {

   	 List<MediaFieldValue> mfvs = lmr.getFieldValues();

   	 String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString());

   	 String cType = getMediaCollectionType(lmr.getId().toString());

   	 // Field values are sorted in place by the cached field order of the collection; without a
   	 // cached order they stay as they are.
   	 List sortedMediaFields = mediaFieldDao.get(cType).getFieldOrderFromCache(collectionId);

   	 if (sortedMediaFields != null){
   		Collections.sort(mfvs, new MediaFieldCustomComparator(sortedMediaFields));
   	 }
    }


    public UserActivity getUserActivity(int userId) {
    	UserActivity ua = userActivityDao.getUserActivity(userId);
    	return ua;
    }

    public UserActivity getUserActivity(String ipAddress) {
    	UserActivity ua = userActivityDao.getUserActivity(ipAddress);
    	return ua;
    }

    public synchronized void saveUserActivity(User user, int lastExportSize, long lastExportTimeMilli, String ipAddress) throws DataAccessException {

    	UserActivity userActivity = new UserActivity();

    	// User and IP are set only when given, so an activity can be recorded for either; export
    	// size and time are always set.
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

    public FailedLoginAttempt getFailedLoginAttempt(String userName) {
    	FailedLoginAttempt fla = failedLoginAttemptDao.getFailedLoginAttempt(userName);
    	return fla;
    }

    public synchronized void saveFailedLoginAttempt(String userName) throws DataAccessException {
    	FailedLoginAttempt fla;
    	// When the DAO reports no availability for the name, its existing record is loaded and its
    	// count raised by one; otherwise a new record for the name is created with the class's
    	// default count. Either way the record is saved.
    	if (!failedLoginAttemptDao.isFailedLoginAttemptAvailable(userName)){
    		fla = failedLoginAttemptDao.getFailedLoginAttempt(userName);
    		fla.setNumberOfFailedAttempt (fla.getNumberOfFailedAttempt()+1);
    	} else {
    		fla = new FailedLoginAttempt();
    		fla.setUserName(userName);
    	}
 	   failedLoginAttemptDao.saveFailedLoginAttempt(fla);
    }

    public synchronized void removeFailedLoginAttempt(String userName)throws DataAccessException {
    	// Clears the record for the name through the DAO.
    	failedLoginAttemptDao.removeFailedLoginAttempt(userName);
    }

}
