/*
 * Declares, with no implementation, the operations callers use to read and change media,
 * collections, fields, groups, presentations, slides, annotations, users and published content.
 * Identity travels with each call as a Credentials, Authenticable or User argument, since an
 * interface holds no per-caller state. Many operations come as overload families that extend a
 * base form with paging arguments (start and rows, offset and pageSize, pageNo and pageSize) or
 * boolean switches. The types impose no order of calls; any sequencing, caching or access checking
 * lives in the implementing class.
 */
package com.selmevia.insight.core.domain.logic;

import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.Credentials;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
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
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.search.AnnotationSearchResult;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.search.facet.Facets;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.security.IpAddressUsernamePasswordToken;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.tuple.Pair;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;

/**
 * Single entry point for media, search, users, groups, presentations, annotations and publishing.
 * DataAccessException is a Spring unchecked exception, so declaring it does not force callers to
 * catch it, and any method here may throw it without declaring it.
 */
public interface InsightFacade {

    /**
     * mediaId is typed Object, so any identifier type compiles at the call site; which types are
     * accepted is up to the implementation.
     */
    public Media getMedia(Credentials credentials, Object mediaId) throws DataAccessException;

    /**
     * Adds includeDetails to the two-argument form. The implementation, not the interface, decides
     * what value the shorter overload uses for this flag.
     */
    public Media getMedia(Credentials credentials, Object mediaId, boolean includeDetails) throws DataAccessException;

    /**
     * noPublicSkip is a further switch on top of includeDetails. The same flag name recurs on
     * findMedia and getMediaForGroup overloads.
     */
    public Media getMedia(Credentials credentials, Object mediaId, boolean includeDetails, boolean noPublicSkip) throws DataAccessException;

    /**
     * Converts a MediaSearchResult into Media objects for the given repository. The overloads add
     * includeDetails and then a page number, which is an unbounded int like the other paging
     * arguments.
     */
    public List<Media> getMediaFromSearchResult(MediaSearchResult mediaSearchResult, Authenticable repository);

    public List<Media> getMediaFromSearchResult(MediaSearchResult mediaSearchResult, Authenticable repository, boolean includeDetails);

    public List<Media> getMediaFromSearchResult(MediaSearchResult mediaSearchResult, Authenticable repository, int page, boolean includeDetails);

    /**
     * Field lookups come in a single-collection form and a list-of-collections form, so one call
     * can span several collections.
     */
    public List<MediaField> getMediaFields(MediaCollection collection);

    public List<MediaField> getMediaFields(List<MediaCollection> collections);

    public Map<String, String> getUniqueMediaFieldValues(String term, List<MediaCollection> collections, MediaField requestedField);
    
    public List<MediaField> getCrossCollectionMediaFields(List<MediaCollection> collections);

    public List<MediaField> getPreviewMediaFields(List<MediaCollection> collections);

    /**
     * Looks a field up by its String name rather than by a MediaField. What a name with no match
     * yields is left to the implementation.
     */
    public MediaField getMediaField(MediaCollection collection, String mediaField);

    public MediaField getMediaField(List<MediaCollection> collections, String mediaField);

    /**
     * start and rows are plain ints with no bounds in the signature, so any range checking belongs
     * to the implementation.
     */
    public MediaSearchResult findMedia(MediaSearchCriteria searchCriteria, int start, int rows);

    /**
     * The same search with noPublicSkip added. This is the only findMedia overload that lets the
     * caller set that switch.
     */
    public MediaSearchResult findMedia(MediaSearchCriteria searchCriteria, int start, int rows, boolean noPublicSkip);

    /**
     * Unlike the other findMedia overloads, this one takes a single String id and a caller
     * identity. It returns one MediaResult instead of a MediaSearchResult.
     */
    public MediaResult findMedia(String mediaId, Authenticable authenticable);

    /**
     * count is the only size argument and there is no start offset, so, unlike findMedia, the
     * randomized form cannot be paged.
     */
    public MediaSearchResult findMediaRandomized(MediaSearchCriteria searchCriteria, int count);

    /**
     * Group lookups return either a bare List<MediaResult> or a MediaSearchResult wrapper. The
     * start and rows overloads are the paged forms of the unpaged ones.
     */
    public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup mediaGroup);

    public List<MediaResult> findMediaByGroup(Authenticable authenticable, MediaGroup mediaGroup, int start, int rows);

    /**
     * The AllCollections variants take the same arguments as findMediaByGroup and differ only by
     * name, so the implementation decides how their collection scope differs.
     */
    public MediaSearchResult mediaSearchResultByGroupAllCollections(Authenticable authenticable, MediaGroup mediaGroup);

    public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup mediaGroup);

    /**
     * ids is a raw List, so its element type is not checked at compile time; a wrong element type
     * only shows up at run time.
     */
    public MediaSearchResult mediaSearchByIds(Authenticable authenticable, List ids);

    public MediaSearchResult mediaSearchByGroupAllCollections(Authenticable authenticable, MediaGroup mediaGroup, int start, int rows);

    public List<MediaResult> findMediaByGroupAllCollections(Authenticable authenticable, MediaGroup mediaGroup, int start, int rows);

    public Facets getMediaFacets(MediaSearchResult mediaSearchResult, String sortOption);

    public Facets getMediaFacets(MediaSearchResult mediaSearchResult, String sortOption, int userFacetLimit);

    public Facets getMediaFacets(MediaSearchCriteria mediaSearchCriteria);

    public List<String> getAllFacetValues();

    public ExtendedCollectionProperties getDefaultExtendedCollectionProperties();
    public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties();

    /**
     * Collections are looked up by a String id here, while categories further down use int ids.
     */
    public MediaCollection getMediaCollection(String collectionId);

    public List<MediaCollection> getUnavailableCollectionsForGroup(Authenticable authenticable, MediaGroup mediaGroup);
    public List<MediaCollection> getUnavailableCollectionsForPresentation(Authenticable authenticable, Presentation presentation);

    public List<MediaCollection> getPublicMediaCollections();

    public User getUser(String username);
    /**
     * This authenticate takes one String identifier. The other two take an IP address with a
     * username and password, either as loose arguments or bundled in an
     * IpAddressUsernamePasswordToken. All three return an Authenticable rather than a User.
     */
    public Authenticable authenticate(String identifier);

    public Authenticable authenticate(String ipAddress, String username, String password) throws DataAccessException;

    public Authenticable authenticate(IpAddressUsernamePasswordToken token) throws DataAccessException;

    /**
     * Returns nothing, so the caller learns of a failure only through an exception such as the
     * declared DataAccessException.
     */
    public void processForgotPassword(String email, String ipAddress) throws DataAccessException;

    public void saveUser(User user) throws DataAccessException;

    /**
     * Has the same void signature as saveUser; only the method name tells registering a user apart
     * from saving one.
     */
    public void registerUser(User user) throws DataAccessException;

    public boolean isUsernameTaken(String username);

    /**
     * Unlike isUsernameTaken, this check also receives the caller's IP address.
     */
    public boolean isUserEmailTaken(String userEmail, String ipAddress);

    public Map<Integer,String> getAllUsers();

    /*
     * Get media count
     */
    public int getMediaCount(List<MediaCollection> collectionList);

    /**
     * Returns void, so any count it works out can reach the caller only through the
     * MediaCollection it is given.
     */
    public void setMediaCount(MediaCollection collection);

    public List<MediaGroup> getMediaGroups(User user);

    public List<MediaGroup> getMediaGroups(int sampleSize);

    public List<MediaGroup> getAllMediaGroups();

    public List<Presentation> getAllPresentations();

    public List<MediaGroup> getMediaGroups(SearchCriteria searchCriteria, boolean publicOnly);

    public void saveMediaGroup(MediaGroup mediaGroup) throws DataAccessException;

    /**
     * mediaId is an Object here but a String in addMediaToDefaultGroup, and the list overloads
     * take a raw List. Every addMediaToGroup form names the group by an int id.
     */
    public void addMediaToGroup(int groupId, Object mediaId, User user) throws DataAccessException;

    /**
     * idList is a raw List, so its element type is not checked at compile time.
     */
    public void addMediaToGroup(List idList, int groupId, User user) throws DataAccessException;

    public void addMediaToGroup(List idList, int groupId, User user, String projectName) throws DataAccessException;

    public void addMediaToDefaultGroup(String mediaId, User user) throws DataAccessException;

    /**
     * The default-group form accepts either a String id or a whole Media object. Neither names a
     * group, so the implementation picks which group is the default.
     */
    public void addMediaToDefaultGroup(Media media, User user) throws DataAccessException;

    /**
     * This overload adds a String key beside the user. getPresentation has the same shape, with
     * key as an extra String argument.
     */
    public MediaGroup getMediaGroup(int groupId, User user, String key);

    public MediaGroup getMediaGroup(int groupId, User user);

    public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup mediaGroup);

    public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup mediaGroup, boolean noPublicSkip);

    public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup mediaGroup, int start, int rows);

    /**
     * The four getMediaForGroup overloads combine optional start and rows paging with the optional
     * noPublicSkip switch.
     */
    public List<Media> getMediaForGroup(Authenticable authenticable, MediaGroup mediaGroup, int start, int rows, boolean noPublicSkip);

    /**
     * idList is a raw List here as well, with the same unchecked element type.
     */
    public void removeMediaFromGroup(MediaGroup deleteGroup, List idList, User user);

    /**
     * Takes only the group and no User, unlike removeMediaFromGroup and addMediaToGroup.
     */
    public void deleteMediaGroup(MediaGroup deleteProject);

    public List<Presentation> getPresentations(int sampleSize);

    public List<Presentation> getPresentations(User user);

    public Presentation getPresentation(User user, int slideshowId);

    /**
     * Only this presentation lookup accepts an Authenticable and a key; the other takes a User and
     * the slideshow id.
     */
    public Presentation getPresentation(Authenticable authenticable, int slideshowId, String key);

    public List<Presentation> getPublicPresentations(int sampleSize);

    public List<Presentation> getPresentations(SearchCriteria searchCriteria, User user);

    /**
     * showImages is a switch on slide loading, and the second overload adds a lunaLibraryUrl
     * String.
     */
    public List<Slide> getSlides(Authenticable authenticable, Presentation presentation, boolean showImages);

    public List<Slide> getSlides(Authenticable authenticable, Presentation presentation, boolean showImages, String lunaLibraryUrl);

    public Annotation getAnnotation(int annotationId, User user);
    /**
     * Reads of annotations by media take the media id as a String, an int mgid and the user.
     * getAnnotationCount returns only the number for the same arguments that getAnnotations takes.
     */
    public int getAnnotationCount(String mediaId, int mgid, User user);
    public List<Annotation> getAnnotations(String mediaId, int mgid, User user);

    public List<Annotation> getLegacyAnnotations(String mediaId);

    /**
     * Returns an int, unlike the void save methods around it. The overloads further down add the
     * updateParentDoc and autoCreateHistory switches.
     */
    public int saveAnnotation(Annotation annotation, User user) throws DataAccessException;

    public void deleteAnnotation(Annotation annotation);

    public void savePresentation(Presentation slideshow) throws DataAccessException;

    public void saveSlide(Slide slide) throws DataAccessException;

    public void saveSlides(List<Slide> slides) throws DataAccessException;

    public void saveSlideImages(Slide slide) throws DataAccessException;

    public void saveExternalObjectData(ExternalMedia externalMedia) throws DataAccessException;

    public void deletePresentation(Presentation deleteSlideshow);

    public void deleteSlide(Slide slide) throws DataAccessException;

    public void deleteSlideImage(Slide slide, SlideMedia slideMedia) throws DataAccessException;

    public void deleteAllSlideImages(Slide slide) throws DataAccessException;

    public void saveFolder(Folder folder, User user);

    /**
     * Besides the folder and the user, deleteSlideshows is the only input, so each call decides
     * whether slideshows are deleted along with the folder.
     */
    public void deleteFolder(Folder parentFolder, User user, boolean deleteSlideshows);

    /**
     * Methods declared without public, such as this one, are still public, because interface
     * methods are implicitly public.
     */
    ApplicationConfiguration getApplicationConfiguration();

    int getTotalMediaGroup();

    int getTotalPresentation();

    void fetchExternalPublicContent(String guid) throws DataAccessException;

    void publishDistributedContent(String guid) throws DataAccessException;

    /**
     * This is the only method here that declares the checked SQLException and IOException, so
     * callers must catch or rethrow them.
     */
    void generateSiteMap(MessageSource messageSource) throws DataAccessException, SQLException, IOException;

    String getPathToPublicContent(String institutionId, String guid, String remoteAddress) throws DataAccessException;

    /**
     * requestMaintenance and requestEndMaintenance each take a reason String and report their
     * outcome as a boolean.
     */
    boolean isMaintenanceInProgress();

    boolean requestMaintenance(String reason);

    boolean requestEndMaintenance(String reason);

    /**
     * Returns the concrete ArrayList rather than List, so every implementation is tied to that
     * class. Both overloads take either a whole search result or a plain list of results.
     */
    ArrayList<MediaResult> filterForMediaType(MediaSearchResult searchResult);
    ArrayList<MediaResult> filterForMediaType(List<MediaResult> searchResult);

    List<MediaFieldValue> getMediaFieldValues(String mediaId);
    /**
     * Paged by pageSize and pageOffset. getExternalMediaCountByUser takes the same user and
     * library URL without the paging arguments.
     */
    List<ExternalMedia> getExternalMediaByUser(int userId, String libraryUrl, int pageSize, int pageOffset);
    int getExternalMediaCountByUser(int userId, String libraryUrl);
    List<ExternalMedia> getExternalMedias(int userId, List<String> mediaIds);
    ExternalMedia getExternalMediaDetails(String mediaId, int userId, String libraryUrl, boolean loadFullDetails);
    /**
     * The list form takes many ids and otherwise the same arguments as the single-id form above.
     */
    List<ExternalMedia> getExternalMediaDetails(List<String> mediaIds, int userId, String libraryUrl, boolean loadFullDetails);
    void removeExternalMedia(List<ExternalMedia> externalMedia);

    ActivityResult getPublishActivities(List<String> collectionIds, int pageNo, int pageSize);

    /**
     * batchSize is an int with no declared range. getChangePage instead takes a list of collection
     * ids with pageNo and pageSize.
     */
    ChangeCollection getChangeCollection(String baseUrl, String collectionId, int batchSize);

    /**
     * getSchema and getSharedSchema take identical arguments but return Schema and SharedSchema,
     * which come from two different packages.
     */
    Schema getSchema(String baseUrl, String collectionId);

    SharedSchema getSharedSchema(String baseUrl, String collectionId);

    ChangePage getChangePage(String baseUrl, List<String> collectionIds, int pageNo, int pageSize);

    /**
     * Reads one named field from a Media. The overload further down does the same from a
     * MediaResult and also takes Credentials.
     */
    public String getFieldValueByMedia(Media media, String fieldName);

    /**
     * Vector synchronizes each call on its own; a caller that iterates while another thread
     * changes it still needs its own locking.
     */
    public Vector<String> getExportUrls(LuceneMediaResult mr);

    public Vector<String> getExportUrls(Media media);

    Vector<String> getJpgExportUrlsFromLucene(LuceneMediaResult mediaResult);

    public List<MediaFieldRelation> getMediaFieldRelations(List<MediaCollection> collectionList, String standardName);

    /**
     * Returns a nested map of String to String to List<String>. dstStandardName takes the place of
     * standardName in getMediaFieldRelations.
     */
    public Map<String,Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> collectionList, String dstStandardName);

    public String getOaiRepositoryName();

    public String getOaiRepositoryAdminEmail();

    public String getOaiAdditionalIdentifiers();

    public int getOaiResultPageSize();

    TinyUrl getTinyUrl(String key);

    String saveTinyUrl(String url, String charToExclude);

    void deleteTinyUrl(TinyUrl tinyUrl);

    /**
     * Looked up by a String uuid, the same type that both saveResumptionToken overloads return.
     */
    public ResumptionToken getResumptionToken(String uuid);

    /**
     * verb, metadataPrefix, setSpec, from and until mirror the OAI-PMH request arguments that a
     * resumption token has to carry forward.
     */
    public String saveResumptionToken(String verb, String metadataPrefix, String setSpec, String from, String until, int defaultTermCount);

    /**
     * cursor and completeListSize mirror the attributes of an OAI-PMH resumptionToken element;
     * completeListSize is passed as a String, not a number.
     */
    public String saveResumptionToken(String verb, String metadataPrefix, String setSpec, String from, String until, int cursor, String completeListSize);

    boolean isPublicCollection(String collectionId);

    void sortFieldsInMediaResult(LuceneMediaResult mediaResult);

    UserActivity getUserActivity(int userId);

    UserActivity getUserActivity(String ipAddress);

    void saveUserActivity(User user, int lastExportSize, long lastExportTimeMilli, String ipAddress);

    /**
     * Failed logins are keyed by the username alone in all three of these methods.
     */
    FailedLoginAttempt getFailedLoginAttempt(String username);

    void saveFailedLoginAttempt(String username);

    void removeFailedLoginAttempt(String username);

    List<String> mediaFieldSuggestionValues(List<MediaCollection> collectionList, MediaField field, String term);

    /**
     * Reset caches used for populating facets.
     */
    boolean resetLunaCaches();

    Facets getRelatedItemFacets(MediaCollection selectedCollection, String relatedItemField, String prefix, Authenticable authenticable);

    /**
     * The second saveManifest adds a description String. Both take an int userId and return a
     * MediaManifest, and getManifest looks one up by a String token.
     */
    MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query, String displayName);

    MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query, String displayName, String description);

    MediaManifest getManifest(String token);

    /**
     * The parameter keeps its underscore name category_id; it is an int id like the categoryId
     * arguments below.
     */
    Category getCategory(int category_id);

    List<MediaCollection> getCollectionsByCategory(Authenticable authenticable, int categoryId);

    List<MediaCollection> getOrderedCollectionsInCurrentCategory(Authenticable authenticable, int mediaCategoryId);

    List<Category> getTopCategories();

    /**
     * The index lookups by media, canvas, manifest or collection each take a single String id.
     * They return PublisherAnnotation objects, not the Annotation type used elsewhere.
     */
    List<PublisherAnnotation> findAnnotations(MediaSearchCriteria searchCriteria);
    List<PublisherAnnotation> findAnnotationsByMediaId(String mediaId);
    List<PublisherAnnotation> findAnnotationsByCanvas(String canvasId);
    List<PublisherAnnotation> findAnnotationsByManifest(String manifestId);
    List<PublisherAnnotation> findAnnotationsByCollection(String collectionId);
    void saveAnnotationToSolr(PublisherAnnotation annotation);
    void saveAnnotationsToSolr(List<PublisherAnnotation> annotations);
    void deleteAnnotationByUri(String uri);
    void deleteAnnotationsByCanvas(String doc);
    /**
     * Both rebuild overloads, initAnnotationIndex and replaceSourceValuesInAnnotationIndex return
     * an int. The first rebuild form takes only deleteAffected, and the second takes a collection
     * id and rebuildAll.
     */
    int rebuildAnnotationIndex(boolean deleteAffected);
    int rebuildAnnotationIndex(String collectionId, boolean rebuildAll);
    int initAnnotationIndex();
    int replaceSourceValuesInAnnotationIndex(String collectionId, String valueToFind, String valueReplaceWith);
    void updateAnnotationParentDoc(String mediaId);
    void deleteAnnotationsByMediaIdFromSolr(String mediaId);
    void deleteAnnotationsBySource(String mediaId, String source);
    List<String> getAnnotatedMediaByCollectionId(String collectionId);
    /**
     * findAnnotationsByIds and getAnnotations take ids as a typed List<Integer>, unlike the raw
     * idList parameters on the group methods.
     */
    List<Annotation> findAnnotationsByIds(List<Integer> annotIds);
    List<Annotation> getAnnotations(List<Integer> annotIds, User user);
    /**
     * offset and limit are boxed Integer here, so null compiles as an argument. The other
     * annotation paging methods use plain int.
     */
    List<Annotation> getAnnotations(String mediaId, int mgid, User user, Integer offset, Integer limit);
    List<Annotation> getAnnotationsByUri(String uri, User user);
    List<Annotation> getAnnotationsByCriteria(MediaSearchCriteria mediaCriteria, int offset, int pageSize);
    int saveAnnotation(Annotation annotation, User user, boolean updateParentDoc) throws DataAccessException;
    /**
     * Adds autoCreateHistory to the updateParentDoc overload, and the list form below takes both
     * switches as well.
     */
    int saveAnnotation(Annotation annotation, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException;
    void saveAnnotations(List<Annotation> annotations, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException;
    /**
     * Takes one mediaId and one source String for the whole list.
     */
    void saveAnnotationBatch(List<Annotation> annotations, String mediaId, User user, boolean updateParentDoc, String source) throws DataAccessException;
    MediaSearchResult findMediaByAnnotation(MediaSearchCriteria criteria, int offset, int maximumNumberOfDocuments, boolean useParentDoc);
    AnnotationSearchResult findAnnotations(MediaSearchCriteria criteria, int offset, int pageSize);
    /**
     * The term-based searches take the terms as a List<String> and page by offset and pageSize.
     * findAnnotationGroupInMedia also takes a list of media ids, and findMediaIdsByAnnotations
     * returns ids as Strings.
     */
    AnnotationSearchResult findAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria);
    AnnotationSearchResult findAnnotationGroupInMedia(List<String> terms, List<String> mediaIds, int offset, int pageSize, MediaSearchCriteria criteria);
    List<String> findMediaIdsByAnnotations(List<String> terms, int offset, int pageSize, MediaSearchCriteria criteria);

    String getFieldValueByMedia(MediaResult mediaResult, String fieldName, Credentials credentials);
    /**
     * Pair is used raw, so the left and right element types are unchecked for callers.
     */
    List<Pair> getCustomFacets(MediaSearchResult results, String sortOption, int userFacetLimit, List<MediaField> customFacetFields);
}
