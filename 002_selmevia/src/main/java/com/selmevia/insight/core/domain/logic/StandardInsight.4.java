package com.selmevia.insight.core.domain.logic;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.legacy.LegacyAnnotationDao;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.search.MediaResult;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.utils.AnnotationMapper;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.security.permission.PermissionManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.jsoup.Jsoup;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * Facade over media groups and annotations. Annotation writes go to the database first and are
 * then mirrored into Solr; most annotation calls cast annotationDao to JdbcAnnotationDao, so any
 * other AnnotationDao fails with ClassCastException.
 */
public class StandardInsight implements InsightFacade {
	private static Log log = LogFactory.getLog(StandardInsight.class);

	private MediaFieldRelationDao mediaFieldRelationDao;
	private MediaGroupsDao mediaGroupsDao;
	private AnnotationDao annotationDao;
	protected LegacyAnnotationDao legacyAnnotationDao;
	private SolrServerAnnotationDAO solrAnnotationDao;
	/**
	 * Fair lock, so waiting threads get it in arrival order. It serializes group saves across the
	 * synchronized methods and addMediaToDefaultGroup(Media, User), which is not synchronized.
	 */
	private final ReentrantLock addToMediaGroupLock = new ReentrantLock(true);

	@Override
	public synchronized void addMediaToGroup(List mediaIds, int groupId, User user) throws DataAccessException{
		MediaGroup group = getMediaGroup(groupId, user, null);
		// Only an enabled user who owns the group may change it. Ids whose media cannot be found
		// are skipped.
		if(user != null && user.isEnabled() && group.getUserId() == user.getId()){
			for(Object obj : mediaIds){
				Media media = getMedia(user.getCredentials(), obj);
				if(media != null){
					group.addMedia(media.getIdentity());
				}
			}
			// Taken even inside a synchronized method because the default-group path guards its
			// save only with this lock.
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
		// Same ownership rule as above. External media details are fetched per call.
		if(user != null && user.isEnabled() && group.getUserId() == user.getId()){
			List<ExternalMedia> myMediaList = getExternalMediaDetails(mediaIds, user.getId(), libraryUrl,false);
       		for(Media media:myMediaList ){
				addMediaToGroup(group,media);
       		}
		}
	}

	@Override
	public void addMediaToDefaultGroup(String mediaId, User user) throws DataAccessException {
		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}
		// A default group id below 1 means the user has none.
		if (user.getDefaultGroupId() < 1) {
			throw new DataRetrievalFailureException("User has no default group defined.");
		}
		addMediaToGroup(user.getDefaultGroupId(), mediaId, user);
	}

	@Override
	public void addMediaToDefaultGroup(Media media, User user) throws DataAccessException{
		if (!user.isEnabled()) {
			throw new AuthenticationFailureException("User not enabled.");
		}
		if (user.getDefaultGroupId() < 1) {
			throw new DataRetrievalFailureException("User has no default group defined.");
		}
		
		// Covers the whole read-modify-write of the default group, since this method holds no
		// monitor.
		addToMediaGroupLock.lock();
		try {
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
			// A negative maxMedia means every id in the group.
			if (maxMedia < 0) {
				maxMedia = group.getMediaIds().size();
			}
			
			// Slice of ids for the page. With 10 ids, offset 4 and maxMedia 3 gives ids 4 to 6,
			// and offset 8 with maxMedia 5 gives ids 8 and 9. The offset must not exceed the id
			// count, or subList throws.
			List idList = group.getMediaIds().subList(offset, Math.min(maxMedia + offset, group.getMediaIds().size()));
			
			// Ids with no media or with a failed lookup are logged and dropped, so a page can hold
			// fewer items than requested.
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
		// A null group or null id list yields an empty list.
		if(group != null && group.getMediaIds() != null){
			toReturn.addAll(findMediaByGroup(authenticable, group, 0, group.getMediaIds().size()));
		}
		return toReturn;
	}

	@Override
	public MediaSearchResult mediaSearchResultByGroupAllCollections(Authenticable authenticable, MediaGroup group) {
		// Returns null, not an empty result, when the group or its id list is null.
		MediaSearchResult sr = null;
		if (group != null && group.getMediaIds() != null) {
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
		mediaGroupsDao.deleteMediaGroup(mg);
	}
	
	@Override
	public synchronized void removeMediaFromGroup(MediaGroup mediaGroup, List selectedMediaIds, User user){
		if (user != null && user.isEnabled() && mediaGroup.getUserId() == user.getId()) {
			mediaGroup.removeMedia(selectedMediaIds);
			mediaGroupsDao.saveMediaGroup(mediaGroup);
		}
	}
	
	@Override
	public Annotation getAnnotation(int anttId, User user){
		Annotation toReturn = null;
		Annotation annotation = ((JdbcAnnotationDao)annotationDao).getAnnotation(anttId);
		if(annotation != null){
			toReturn = annotation;
		}
		return toReturn;
	}
	
	@Override
	public List<Annotation> getAnnotations(List<Integer> anttIds, User user) {
		// The ids must not be null, since partition rejects a null list. They are fetched in
		// batches of at most 1000, so 2500 ids make three queries of 1000, 1000 and 500.
		int BATCH_SIZE = 1000;
		List<Annotation> toReturn = new ArrayList<Annotation>();
		List< List<Integer> > idLists = ListUtils.partition(anttIds, BATCH_SIZE);
		for (int i = 0; i < idLists.size(); i++) {
			List<Annotation> annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(idLists.get(i));
			if(annotations != null){
				toReturn.addAll(annotations);
			}
		}
		
		// History is loaded with one call per annotation after all batches are read.
		for(Annotation anno : toReturn){
			((JdbcAnnotationDao)annotationDao).loadHistory(anno);
		}
		
		return toReturn;
	}

	/**
	 * Each non-blank OCR value goes into both the general search field and its own OCR field.
	 * Blank values are skipped.
	 */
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
		List<String> userCorrectionTextList = ((JdbcAnnotationDao)annotationDao).getUniqueUserCorrectionValues(mediaId);
		if (userCorrectionTextList != null && userCorrectionTextList.size() > 0) {
			for (String text : userCorrectionTextList) {
				if (StringUtils.isNotBlank(text)) {
					// Strips markup and keeps only the text, so "<p>a <b>b</b></p>" is indexed as
					// "a b".
					text = Jsoup.parse(text).text();
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
					pa.addField(PublisherMedia.ANNOTATION_USER_CORRECTION_TEXT, text);
				}
			}
		}
	}

	public void addLegacyTextToParentDoc(PublisherAnnotation pa, String mediaId) {
		List<String> legacyAnnoTextList = ((JdbcAnnotationDao)annotationDao).getUniqueLegacyValues(mediaId);
		if (legacyAnnoTextList != null && legacyAnnoTextList.size() > 0) {
			for (String text : legacyAnnoTextList) {
				if (StringUtils.isNotBlank(text)) {
					// Legacy text goes only into the general search field.
					text = Jsoup.parse(text).text();
					pa.addField(PublisherMedia.ANNOTATION_SEARCH_FIELD, text);
				}
			}
		}
	}

	
	
	@Override
	public int getAnnotationCount(String mid, int mgid, User user) {
		Subject subject = SecurityUtils.getSubject();
		// A super admin counts every annotation on the media. Otherwise the count is scoped to the
		// group, and to the user when one is given.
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
		List<Annotation> toReturn = new ArrayList<Annotation>();
		List<Annotation> annotations = null;
		Subject subject = SecurityUtils.getSubject();
		// If the role check throws, it is logged and the scoped query below is used instead.
		try {
			if(subject.hasRole(PermissionManager.getRoleSuperAdmin())){
				annotations = ((JdbcAnnotationDao)annotationDao).getAnnotations(mid, offset, limit);
			}
		}catch(Exception e) {
			log.error("Could not determine if running as superadmin", e);
		}
		if(annotations == null) {
			if (user != null) {
				annotations = ((JdbcAnnotationDao) annotationDao).getAnnotations(mid, mgid, user.getId(), offset, limit);
			} else {
				// -1 stands in for the user id when there is no user.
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
		return saveAnnotation(a, user, true);
	}
	@Override
	public synchronized int saveAnnotation(Annotation a, User user, boolean updateParentDoc) throws DataAccessException{
		return saveAnnotation(a, user, updateParentDoc, true);
	}
	@Override
	public int saveAnnotation(Annotation a, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException {
		long startTime = System.currentTimeMillis();
		// Trimmed before the history entry so the history records the stored text.
		String text = StringUtils.trim(a.getAnnotation());
		a.setAnnotation(text);
		// Each save adds one "transcribing" history entry for the saving user. The user must be
		// non-null here and when setting the Solr user id.
		if (autoCreateHistory) {
			SimpleDate now = new SimpleDate(new Date());
			AnnotationHistory history = new AnnotationHistory(a.getId(), user.getId(), a.getAnnotation(), now.toString(), "transcribing");
			a.addHistory(history);
		}
		int aId = ((JdbcAnnotationDao)annotationDao).saveAnnotation(a);
		long dbSaveTime = System.currentTimeMillis() - startTime;
		// A positive id means the database save succeeded. Otherwise nothing is sent to Solr and
		// the parent doc is not updated.
		if(aId > 0){

			// Removes existing Solr docs with this URI before adding the new one, so the index
			// holds one doc per URI.
			if (a.getAnnotationUri() != null) {
				// annotation uri exists, delete the annotations in Solr with that uri
				deleteAnnotationByUriFromSolr(a.getAnnotationUri());
			}
			startTime = System.currentTimeMillis();
			// create Solr object
			PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
			pa.setUserId(user.getId());

			long objConvTime = System.currentTimeMillis() - startTime;
			// save to Solr
			startTime = System.currentTimeMillis();
			saveAnnotationToSolr(pa);
			long solrSaveTime = System.currentTimeMillis() - startTime;
			log.debug("@@@@@@  dbSaveTime: " + dbSaveTime + "ms objConvTime: " + objConvTime + " ms solrSaveTime: " + solrSaveTime + "ms");
			// Refreshes the media's Solr doc after the annotation doc is saved.
			if (updateParentDoc) {
				// now update the parent doc, i.e., Media doc
				updateAnnotationParentDoc(a.getMediaId());
			}
		}
		return aId;		
	}

	@Override
	public void saveAnnotations(List<Annotation> aList, User user, boolean updateParentDoc, boolean autoCreateHistory) throws DataAccessException {
		// A null list does nothing. An empty list still makes the Solr calls, with empty lists.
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
			// The media id is queued even when the database save failed. The contains check keeps
			// each media id once.
			if (!parentDocsToUpdate.contains(a.getMediaId())) {
				parentDocsToUpdate.add(a.getMediaId());
			}
		}

		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		// Deletes must run before adds, or the delete by URI would remove the docs just added.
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
		// The DAO's returned list, not the input list, drives the Solr updates.
		updatedAnnotList = ((JdbcAnnotationDao)annotationDao).saveAnnotationBatch(aList, mediaId, source);
		if (updatedAnnotList != null) {
			for (Annotation a : updatedAnnotList) {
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
		// The timer is stopped and logged only when parent docs are updated.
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
		// Only annotations carrying a URI can be removed from Solr. Others stay indexed.
		if (a.getAnnotationUri() != null) {
			deleteAnnotationByUriFromSolr(a.getAnnotationUri());
		}
	}

	@Override
	public synchronized void deleteAnnotationsBySource(String mediaId, String source){
		// A blank media id or source does nothing.
		if (StringUtils.isBlank(mediaId) || StringUtils.isBlank(source)) {
			return;
		}
		long startTime = System.currentTimeMillis();
        // delete all annotation(s) for this media with given source in the DB
		((JdbcAnnotationDao)annotationDao).deleteAnnotationsBySource(mediaId, source);
		log.info("((JdbcAnnotationDao)annotationDao).deleteAnnotationsBySource(..): "  + (System.currentTimeMillis() - startTime) + "ms");

		startTime = System.currentTimeMillis();
		// Solr is cleared after the database so both end up without the media's annotations from
		// this source.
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
		List<String> mediaIds = annotationDao.getAnnotatedMediaByCollectionId(collectionId);
		return mediaIds;
	}

}
