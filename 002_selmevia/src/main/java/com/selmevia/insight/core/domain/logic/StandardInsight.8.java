package com.selmevia.insight.core.domain.logic;

import com.google.common.cache.Cache;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.dao.AnnotationDao;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.CategoriesDao;
import com.selmevia.insight.core.dao.FailedLoginAttemptDao;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaFieldStandardDao;
import com.selmevia.insight.core.dao.MediaManifestDao;
import com.selmevia.insight.core.dao.MediaStandardFieldDao;
import com.selmevia.insight.core.dao.ResumptionTokenDao;
import com.selmevia.insight.core.dao.TinyUrlDao;
import com.selmevia.insight.core.dao.UserActivityDao;
import com.selmevia.insight.core.dao.jdbc.JdbcAnnotationDao;
import com.selmevia.insight.core.dao.lucene.SolrServerAnnotationDAO;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.Category;
import com.selmevia.insight.core.domain.FailedLoginAttempt;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.MediaManifest;
import com.selmevia.insight.core.domain.ResumptionToken;
import com.selmevia.insight.core.domain.TinyUrl;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.UserActivity;
import com.selmevia.insight.core.domain.comparator.MediaFieldCustomComparator;
import com.selmevia.insight.core.domain.search.lucene.LuceneMediaResult;
import com.selmevia.insight.core.utils.AnnotationMapper;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.publisher.common.domain.PublisherAnnotation;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

public class StandardInsight implements InsightFacade {
	private static Log log = LogFactory.getLog(StandardInsight.class);

	private boolean maintenanceInProgress = false;
	private int searchDist = -1;
	private int maxCharDist = -1;

	// dao's
    protected LinkedHashMap<String, MediaDao> mediaDao;
	protected LinkedHashMap<String, MediaFieldDao> mediaFieldDao;
    private MediaFieldRelationDao mediaFieldRelationDao;
	protected MediaCollectionDao mediaCollectionDao;
	private AuthenticationDao authenticationDao;
	private AnnotationDao annotationDao;
	private TinyUrlDao tinyUrlDao;
	private ResumptionTokenDao resumptionTokenDao;
	private UserActivityDao userActivityDao;
	private FailedLoginAttemptDao failedLoginAttemptDao;
    private MediaFieldStandardDao mediaFieldStandardDao;
    private MediaStandardFieldDao mediaStandardFieldDao;
	private MediaManifestDao manifestDao;
    private CategoriesDao categoriesDao;
    private SolrServerAnnotationDAO solrAnnotationDao;

	//Caches...
	protected Map<String, Boolean> collectionIsPublicMap = null;

	protected Cache<String, List<MediaCollection>> categoryCollectionCache = null;

	//caches enabled flag
	protected boolean cachesEnabled = false;

	@Override
	public synchronized String saveTinyUrl(String url, String charToExclude) throws DataAccessException {
		// The same url always maps back to its first token. The method is synchronized, so the
		// lookup, the availability check and the insert do not interleave within this instance.
		TinyUrl existingUrl = tinyUrlDao.getToken(url);
		if(existingUrl != null) {
			return existingUrl.getToken();
		}

		TinyUrl tinyUrl = new TinyUrl();
		String token = "";
	    Matcher m;
	    do {
			token = InsightCoreUtils.constructRandomString(6, false, charToExclude);
	        // Retry while every character of the token falls in this set: digits, sign, dot, E,
	        // the letters of true/false/null, brackets, separators and whitespace. So "123456" or
	        // "1e+5.0" is rejected, while a single character outside the set, such as 'x' or 'b',
	        // is enough to keep the token.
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
		ResumptionToken rt = resumptionTokenDao.getResumptionToken(token);
		return rt;

	}

	@Override
	public synchronized String saveResumptionToken(String verb, String set, String metadataPrefix, String from,
									  String until, int offset) throws DataAccessException {
		return saveResumptionToken(verb, set, metadataPrefix, from, until, offset, "");
	}

	//pass tokenToUse to store it instead of a newly generated token
	@Override
	public synchronized String saveResumptionToken(String verb, String set, String metadataPrefix, String from,
									  String until, int offset, String tokenToUse) throws DataAccessException {
		ResumptionToken resumptionToken = new ResumptionToken();
		// A null or empty tokenToUse means a new random token is generated. Otherwise the given
		// token is stored as is, without an availability check.
		String token = ((tokenToUse == null || tokenToUse.equalsIgnoreCase("")) ? generateResumptionToken() : tokenToUse);
		// The next token is reserved now: it differs from this token (ignoring case) and is
		// available in the DAO. It is stored only on this record.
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
	public boolean isPublicCollection(String collectionId) {
		if (collectionIsPublicMap == null) {
			collectionIsPublicMap = new HashMap<String, Boolean>();

		}
		// Answers are memoised per id, both true and false. Keys keep their case while the list
		// comparison ignores it, so "ABC" and "abc" are looked up and stored separately.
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
		List<MediaFieldValue> mfvs = lmr.getFieldValues();
		String collectionId = InsightCoreUtils.getCollectionIdFromLunaMediaId(lmr.getId().toString());
		String cType = getMediaCollectionType(collectionId);
		List sortedMediaFields = mediaFieldDao.get(cType).getFieldOrderFromCache(collectionId);

		// Without a stored order for the collection, the fields keep their current order.
		// Otherwise the list from the result is sorted in place.
		if(sortedMediaFields != null) {
			Collections.sort(mfvs, new MediaFieldCustomComparator(sortedMediaFields));
		}

	}

	@Override
	public UserActivity getUserActivity(int userId) {
		UserActivity ua = userActivityDao.getUserActivity(userId);
		return ua;


	}

	@Override
	public UserActivity getUserActivity(String ipAddress) {
		UserActivity ua = userActivityDao.getUserActivity(ipAddress);
		return ua;
	}

	@Override
	public synchronized void saveUserActivity(User user, int lastExportSize, long lastExportTimeMilli,
											  String ipAddress) throws DataAccessException {
		UserActivity userActivity = new UserActivity();

		// A null user or ip address is left unset rather than stored.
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
		FailedLoginAttempt fla = failedLoginAttemptDao.getFailedLoginAttempt(userName);
		return fla;
	}

	@Override
	public synchronized void saveFailedLoginAttempt(String userName) throws DataAccessException {
		FailedLoginAttempt fla;
		// The check reads inverted: "available" means no record exists yet for this user. An
		// existing record has its count incremented.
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
		// A null DAO makes this a no-op.
		if(failedLoginAttemptDao != null) {
			failedLoginAttemptDao.removeFailedLoginAttempt(userName);
		}
	}

	@Override
	public MediaManifest saveManifest(String iiifBaseUrl, String sourceUrl, int userId, String query, String displayName) {
		// An existing manifest for the same source url is returned unchanged, even if query or
		// displayName differ.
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
		// The base is concatenated directly, so it must end with "/". For example, "/iiif/" and
		// token "k3xW9q" give "/iiif/collection/s/k3xW9q".
		String manifestUrl = iiifBaseUrl + "collection/s/" + token;
		// The id starts as -1. A null displayName becomes e.g. "Manifest k3xW9q".
		MediaManifest manifest =  new MediaManifest(-1, token, displayName ==  null ? "Manifest " + token : displayName,
			"Manifest for collection " + query, manifestUrl, null, sourceUrl, userId);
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
    	// Category 0 acts as the parent of the top level.
    	return categoriesDao.getSubCategories(0);
    }

    @Override
    public List<MediaCollection> getOrderedCollectionsInCurrentCategory(Authenticable authenticable, int categoryId) {
		// Returns only collections that are both in the category and visible to the authenticable,
		// in sequence order. A missing or empty category, or a null collection list, yields an
		// empty list.
		LinkedHashMap<String, Integer> collOrderMap = new LinkedHashMap<String, Integer>(); //not a sync'd map
		MediaCollection[] collList = null;
		List<MediaCollection> toReturn = new ArrayList<MediaCollection>();
		Category cat = categoriesDao.getCategory(categoryId);
        List<String> cids = cat != null ? cat.getCollectionIds() : null;
        List<Integer> cSeqs = cat != null ? cat.getCollectionSequences() : null;

		//setup the colectionId to index (sequence) map...
		if (cat != null && !cids.isEmpty()) {
			// One slot more than there are sequences, so numbering 1..n fits without growing:
			// three collections numbered 1, 2, 3 give length 4 with slot 0 left null.
			collList = new MediaCollection[cSeqs.size() + 1];

			for (int i=0; i < cSeqs.size(); i++) {
				// Ids and sequences are paired by position, so cids must have at least as many
				// entries as cSeqs. A repeated id keeps its last sequence.
				collOrderMap.put(cids.get(i), cSeqs.get(i));
			}

			List<MediaCollection> mcs = authenticable.getMediaCollections();
			if (mcs != null) {
				for (MediaCollection mc : mcs) {
					//if this collection Id is in the order map, then save this collection in our collection array, at the location given in the map's value.
					if (collOrderMap.containsKey(mc.getId())) {
						Integer order = collOrderMap.get(mc.getId());
						// A sequence beyond the array grows it to exactly order + 1. For example,
						// length 4 and sequence 7 append 4 null slots, giving length 8. Sequences
						// must not be negative.
						if (order >= collList.length) {
							//expand the array to accomodate this location/element.
							MediaCollection[] spacer = new MediaCollection[order + 1 - collList.length];
							MediaCollection[] newArr = (MediaCollection[])ArrayUtils.addAll(collList,
								spacer);
							collList = newArr;
						}

						// Two collections with the same sequence share one slot, and the later one
						// in the authenticable's list wins.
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
		if (categoryCollectionCache == null) {
			initializeCategoryCollectionCache();

		}
		// The key is the trimmed toString of the authenticable plus the category, e.g. "guest:12".
		// Authenticables with equal toString share an entry.
		List<MediaCollection> collList = categoryCollectionCache.getIfPresent(authenticable.toString().trim()
			+ ":" + categoryId); //if its in the cache, then pull it now.
		if(collList == null) {
			//not in cache so create the cached value now.
			Category cat = categoriesDao.getCategory(categoryId);
			// This call always returns a fresh list, so appending the child collections below
			// changes nothing else.
			collList = getOrderedCollectionsInCurrentCategory(authenticable, categoryId);

			//append the collections of the direct sub-categories, skipping those already in the list
			if (cat != null && cat.getChildren() != null) {
				// Only direct children are merged, each in its own sequence order after the
				// parent's. Duplicates are detected with MediaCollection.equals.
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
			if (collList != null) {
				addToCategoryCollectionCache(authenticable, categoryId, collList); //update it in the cache.
			}

		}
		return collList;

	}

	@Override
	public boolean resetLunaCaches() {
		// When a reset is already running, this returns false without touching the caches.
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

				// Every object enters maintenance before any of them leaves it.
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
				// Unless rebuildAll is set, annotations already indexed by id are skipped.
				if(!rebuildAll && solrAnnotIds.contains(a.getId())) continue;
				PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(a);
				log.info("Saving annotation id: "+a.getId()+" to Solr.");
				//Save the annotation to solr
				this.saveAnnotationToSolr(pa);
				count++;
			}
		}
		// The index is marked initialized even when nothing was saved.
		solrAnnotationDao.setInitialized(true);
		return count;
	}

	@Override
	public int initAnnotationIndex(){
		int count =0;
		//Check to see if solr is init'd
		if(!solrAnnotationDao.isInitialized()){
			//Not initiated, do so now
			log.info("Initializing solr index");
			//Only rebuild when no annotations are stored in solr yet
			List<PublisherAnnotation> solrAnnots = solrAnnotationDao.findAll(0, ((JdbcAnnotationDao)annotationDao).getMaximumAnnotationCache());
			// A full rebuild happens only when Solr holds no annotations. Otherwise the index is
			// just marked initialized.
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
				// The parent doc is rebuilt for every annotated media, even when no annotation was
				// saved for it.
				this.updateAnnotationParentDoc(mediaId);
			}
		}
		return count;
	}

	// bulk solr annotation update
	@Override
	public int replaceSourceValuesInAnnotationIndex(String collectionId, String valueToFind, String valueReplaceWith){
		int count=0;
		List<String> mediaIdList = annotationDao.getAnnotatedMediaByCollectionId(collectionId);
		if(mediaIdList != null){
			for(String mediaId: mediaIdList){
				log.info("Updating: "+mediaId);
				List<PublisherAnnotation> solrAnnots = this.solrAnnotationDao.findByMediaIdAndSource(mediaId, valueToFind);
				// The set drops duplicate ids, but annotCount counts every returned annotation, so
				// the total reports matches found, not distinct ids updated.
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
				// Called even when nothing matched, with an empty id list.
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

				// Delete then save replaces the parent doc. If save throws, the doc stays deleted
				// and the outer catch only logs.
				this.solrAnnotationDao.delete(pm);

				this.solrAnnotationDao.save(pm);
			}
			log.warn("=============================updateAnnotationParentDoc(...) complete took: " + (System.currentTimeMillis() - startTime) + "ms");
		} catch(Exception e) {
			log.error("Could not update annotation parent media doc!", e);
		}
	}

	private void addMaintainableToList(Object o, List<Maintainable> m) {
		if (o instanceof Maintainable) {
			if (m == null) {
				throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");

			}
			// A plain DAO is added directly. Objects that are neither Maintainable nor a map are
			// ignored.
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
		this.searchDist = searchDist;

	}

	public void setMaxCharDist(int maxCharDist) {
		this.maxCharDist = maxCharDist;
	}

	public void setCachesEnabled(boolean cacheEnabled) {
		this.cachesEnabled = cacheEnabled;

	}
}
