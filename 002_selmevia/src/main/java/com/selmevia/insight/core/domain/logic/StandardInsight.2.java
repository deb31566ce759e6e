package com.selmevia.insight.core.domain.logic;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.FacetsDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaSearchDao;
import com.selmevia.insight.core.dao.exceptions.InsufficientPermissionException;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.dao.lucene.LunaMediaDAO;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.comparator.FacetFieldComparator;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.Result;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.domain.search.lucene.LuceneSearchCriteriaParserDeprecated;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

public class StandardInsight implements InsightFacade {

  /**
   * Level 5 reaches the source URL case in getLunaMedia, so public media get the source URL and
   * every smaller size.
   */
  private static int PUBLIC_MEDIA_MAX_RESOLUTIONS = 5;

  private static Log log = LogFactory.getLog(StandardInsight.class);

  /**
   * Keyed by collection type, as read from getMediaCollectionType or
   * MediaCollection.getCollectionType.
   */
  protected LinkedHashMap<String, MediaDao> mediaDao;
  protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;
  protected LunaMediaDAO<W4Facets, String> lunaMediaDAO;
  private MediaSearchDao mediaSearchDao;
  protected FacetsDao facetsDao;
  protected MediaCollectionDao mediaCollectionDao;
  private AnnotationDao annotationDao;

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

    LunaMedia toReturn = null;

    // first get the collection type
    String cType = getMediaCollectionType(id);

    LunaMedia media = mediaDao.get(cType).getLunaMedia(id);

    if (media != null && media.getCollection() != null) {

      // Public collections always get level 5, which is full access through the switch below;
      // otherwise the caller's credentials give the level, and a negative value means no access to
      // the collection.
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
      // A new object is built rather than returning the cached one, so only the fields copied here
      // reach the client.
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
      // The collection is reloaded through getMediaCollection, so it carries its media fields and
      // a media count.
      toReturn.setCollection(getMediaCollection(InsightCoreUtils.getCollectionIdFromLunaMedia(media)));
      toReturn.setPermittedUsers(media.getPermittedUsers());
      toReturn.setCollectionOwner(media.getCollectionOwner());

      if (toReturn.getCollection() != null) {
        toReturn.setInstitutionId(toReturn.getCollection().getInstitutionId());
      }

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
  
  public ExternalMedia getExternalObjectDataMedia(String id) {
	  ExternalMedia toReturn = null;
    // External media always come from the "legacy" DAO, and field values are always cleared.
    ExternalMedia media = mediaDao.get("legacy").getExternalMedia(id);
    media.setFieldValues(new ArrayList<MediaFieldValue>());
    toReturn = media;
	return toReturn;
  }

  @Override
  public List<MediaField> getMediaFields(final MediaCollection mc) {
    String collectionType = mc.getCollectionType();
    MediaFieldDao dao = mediaFieldDao.get(collectionType);
    // A null return means no field DAO exists for this collection type; getMediaCollection relies
    // on this to suspend the collection.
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
      mediaFields.addAll(getPreviewMediaFields(mediaCollections));
    }

    return mediaFields;
  }

  @Override
  public List<MediaField> getCrossCollectionMediaFields(final List<MediaCollection> mediaCollections) {
    List<MediaField> mediaFields = new ArrayList<MediaField>();
    for (MediaFieldDao mfd : mediaFieldDao.values()) {
      mediaFields.addAll(mfd.getCrossCollectionMediaFields(mediaCollections));
    }
    sortMediaFields(mediaFields);
    return mediaFields;
  }

  @Override
  public List<MediaField> getPreviewMediaFields(final List<MediaCollection> mediaCollections) {
    List<MediaField> mediaFields = new ArrayList<MediaField>();
    for (MediaFieldDao mfd : mediaFieldDao.values()) {
      mediaFields.addAll(mfd.getPreviewMediaFields(mediaCollections));
    }
    sortMediaFields(mediaFields);
    return mediaFields;
  }

  @Override
  public MediaField getMediaField(final MediaCollection mc, final String fieldName) {
    List<MediaField> mediaFields = getMediaFields(mc);
    // The first match wins, compared without case; null entries are skipped.
    for (MediaField mf : mediaFields) {
      if (mf != null && StringUtils.equalsIgnoreCase(mf.getFieldName(), fieldName)) {
        return mf;
      }
    }
    return null;
  }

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

  @Override
  public List<String> mediaFieldSuggestionValues(List<MediaCollection> mcs, MediaField mf, String prefix) {
    List<String> suggestionValues = null;
    Map<String, String> toReturn = null;
    // Exactly one collection uses the index suggestions, where a null field becomes an empty field
    // name. Otherwise the facet values are used; that path reads mf's type, and it returns null
    // when the facets have nothing.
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

  @Override
  public Map<String, String> getUniqueMediaFieldValues(String term, final List<MediaCollection> mcs, final MediaField mf) {
    Map<String, String> toReturn = null;
    // Exactly one collection asks that collection type's field DAO; null, empty or several
    // collections ask the facets.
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
    MediaResult result = null;
    // Returns null for a null id, a null authenticable, an invalid query or no hit. Only the first
    // hit is read, since the search asks for one document.
    if (mediaId != null && authenticable != null) {
      try {
        // The authenticable wraps the media collections to search in.
        MediaSearchCriteria criteria = new MediaSearchCriteria();
        criteria.setAuthenticable(authenticable);
        List<String> mediaIds = new ArrayList<String>();
        mediaIds.add(mediaId);

        criteria.setMediaFields(getMediaFields(authenticable.getMediaCollections()));
        criteria.findSpecificMedia(mediaIds, authenticable.getMediaCollections());
        MediaSearchResult searchResults = findMedia(criteria, 0, 1);
        if (!searchResults.isEmpty()) {
          result = (MediaResult) searchResults.getResults().get(0);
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
    try {
      if (criteria.isAnnotationSearch()) {
        List<Annotation> annots = getAnnotationsByCriteria(criteria, offset, maximumNumberOfDocuments);
        List<Integer> annotIds = new ArrayList<Integer>();
        for(Annotation pa : annots) {
          annotIds.add(Integer.valueOf(pa.getId()));
        }

        if ( annots != null ) {
          // The set drops duplicate media ids, so the result order need not match the annotation
          // order.
          Set<String> mediaIds = new HashSet<String>();
          for (Annotation annot : annots) {
            mediaIds.add(annot.getMediaId());
          }

          List<String> uniqueIds = new ArrayList<String>();
          uniqueIds.addAll(mediaIds);
          return mediaSearchByIds(criteria.getAuthenticable(), uniqueIds);
        }

      }

      if ( fullData ) {
        msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments, fullData);
      } else {
        msr = mediaSearchDao.findMedia(criteria, offset, maximumNumberOfDocuments);
      }

      if (msr != null) {
        // Copies the value of the first field flagged as display title into the displayTitle
        // attribute. A null value becomes the text "null" through String.valueOf.
        for (Result result : msr.getResults()) {
          if (result instanceof LuceneMediaResult) {
            List<MediaFieldValue> mediaFieldValueList = ((LuceneMediaResult) result).getFieldValues();
            if (mediaFieldValueList != null) {
              for (MediaFieldValue fieldValue : mediaFieldValueList) {
                if (fieldValue.getField().isDisplayTitleField()) {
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
    MediaSearchResult msr = null;
    try {
      // The current time is the random seed, so each call gives a different order.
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
    // A negative maxMedia means every id from offset to the end.
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }
    // Example: 10 ids, offset 4, maxMedia 3 gives ids 4 to 6. An offset past the list size makes
    // subList throw.
    List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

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

    // Results follow the order of idList. Ids in Luna format come from the batch search above, and
    // other ids are loaded one at a time.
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
        log.error("Error getting media for " + group + " with id [" + id + "]", e);
      }
    }

    return toReturn;
  }

  @Override
  public MediaSearchResult mediaSearchByIds(final Authenticable authenticable, final List idList) {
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

    // If the batch search gives no result, for example after an invalid query, no ids are resolved
    // and the result is empty.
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
    // The criteria go with the result, so the caller can see which collections and fields were
    // searched.
    MediaSearchResult sr = new MediaSearchResult(toReturn);
    sr.setSearchCriteria(criteria);
    return sr;
  }

  @Override
  public MediaSearchResult mediaSearchByGroupAllCollections(final Authenticable authenticable, final MediaGroup group, int offset, int maxMedia) {

    // Unlike findMediaByGroup, missing input returns null here, not an empty result.
    if (authenticable == null || group == null || CollectionUtils.isEmpty(group.getMediaIds())) {
      return null;
    }
    if (maxMedia < 0) {
      maxMedia = group.getMediaIds().size();
    }
    // subList runs on a copy, so the returned view does not share storage with the group's own
    // list.
    List mids = new ArrayList(group.getMediaIds());
    List idList = mids.subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));

    return mediaSearchByIds(authenticable, idList);

  }
  
  @Override
  public List<MediaResult> findMediaByGroupAllCollections(final Authenticable authenticable, final MediaGroup group, int offset, int maxMedia) {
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
    MediaResult media;

    try {
      criteria = new MediaSearchCriteria();
      // Searches every collection, not only the ones the authenticable holds; per-media permission
      // is applied below through getLunaMedia.
      criteria.findSpecificMedia(idList, mediaCollectionDao.getAllMediaCollections());
      criteria.setMediaFields(getMediaFields(criteria.getCollectionLimit()));
      criteria.setAuthenticable(authenticable);
      lunaMedia = findMedia(criteria, 0, idList.size());
    } catch (InvalidSearchQuery query) {
    }

    for (Object id : idList) {
      try {

        if (id instanceof String && InsightCoreUtils.isValidLunaMediaIdFormat((String) id)) {
          media = lunaMedia.getByIdentity(id);
          // Loads the media again with the caller's resolution limits and its field values; a
          // collection without permission throws InsufficientPermissionException.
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
    return facetsDao.generateFacets(searchResult, sortOption);
  }
  
  @Override
  public Facets getMediaFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit){
    return facetsDao.generateFacets(searchResult, sortOption, userFacetLimit);
  }
  
  @Override
  public Facets getMediaFacets(MediaSearchCriteria criteria) {
	 
	 Facets facets = null;
	 // A null criteria gives null facets.
	 if(criteria != null){
		 // The query string is only built for the debug log; the facets are built from the
		 // criteria.
		 String generatedQueryString = LuceneSearchCriteriaParserDeprecated.getInstance().generateQueryString(criteria);
		 log.debug("generatedQueryString = " + generatedQueryString);
		 
		 facets = facetsDao.generateFacets(criteria);
	 }
	return facets;  
  }
  
  @Override
  public List<String> getAllFacetValues(){
	 return facetsDao.getFacetValues(getMediaFields((MediaCollection) null));
  }  

  @Override
  public Facets getRelatedItemFacets(final MediaCollection mc, final String relatedItemField, final String prefix,
                                     final Authenticable authenticable) {
    return facetsDao.generateRelatedItemFacets(mc, relatedItemField, prefix, authenticable);
  }

  @Override
  public List<Pair> getCustomFacets(MediaSearchResult searchResult, String sortOption, int userFacetLimit, List<MediaField> customFacetFields) {
    List<Pair> facetList = facetsDao.generateCustomFacets(searchResult, sortOption, userFacetLimit,customFacetFields);
    // A null facet list is returned as is; otherwise it is sorted by FacetFieldComparator.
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
    MediaCollection mc = mediaCollectionDao.getMediaCollection(id);
    if (mc != null) {
      List<MediaField> mfs = getMediaFields(mc);
      // A collection whose type has no field DAO is suspended and treated as not found.
      if (mfs == null) {
        // no media field dao for the collection type: suspend the collection
        mediaCollectionDao.suspendMediaCollection(mc);
        return null;
      }
      mc.setMediaFields(mfs);
      // The count is filled from the cache only when the stored count is zero or negative.
      if ( mc.getTotalMediaCount() <= 0 ) {
        setMediaCount(mc);
      }
    }

    return mc;
  }

  @Override
  public void setMediaCount(final MediaCollection mc) {
    // Without a Luna media DAO the count is left unchanged.
    if ( lunaMediaDAO != null ) {
      mc.setTotalMediaCount(getMediaCountFromCache(mc.getId()));
    }
  }

}
