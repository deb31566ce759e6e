/*
 * Imports one IIIF collection by crawling its pages of manifests, syncing each manifest's URI
 * mapping in the discovery store, and queuing manifests for processing and stale URIs for
 * deletion. initializeCollection must run first: it loads the IIIF collection from
 * orderedCollectionUrl and, when no MediaCollection is given, builds one from it. run then uses
 * the shared state in order: crawlCollection fills manifestList, checkManifests moves each
 * manifest into manifestsToProcess and processedManifestIds, and checkDeletedManifests diffs those
 * IDs against the stored active URIs. Each step adds an IiifTaskLog to progressLogs, which run
 * hands to resourceDiscoveryDao at the end. The change-feed methods (ChangeCollection, ChangePage)
 * are no-ops here.
 */
package com.selmevia.publisher.distribution.iiif;

import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.sharedcanvas.Collection;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.util.CollectionUtils;

public class IiifCollectionImporter extends IiifResourceImporter {
	
	protected final Log logger = LogFactory.getLog(getClass());
	protected Collection iiifCollection;
	/**
	 * Accumulates manifests across every crawled page, including pages reached through recursive
	 * paging; crawlCollection also compares its size to the collection total.
	 */
	protected List<Manifest> manifestList = new ArrayList<Manifest>();
	/**
	 * Insertion-ordered, so the logs keep the order in which the steps ran.
	 */
	protected Set<IiifTaskLog> progressLogs = new LinkedHashSet<IiifTaskLog>();
	/**
	 * Set by crawlCollection when a page fails to load; run resets it before each crawl and skips
	 * deletions while it is true.
	 */
	private boolean crawlIncomplete = false;
	
	public IiifCollectionImporter() {
	}
	
	/**
	 * Fills inherited fields; the MediaDAO goes into publicSolrDao.
	 */
	public IiifCollectionImporter(String orderedCollectionUrl, MediaDAO mediaDao) {
		this.orderedCollectionUrl = orderedCollectionUrl;
		this.publicSolrDao = mediaDao;
	}

	@Override
	public MediaCollection processCollection(ChangeCollection cc) {
		// Always returns null; this importer builds its MediaCollection from a IIIF Collection
		// instead.
		return null;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.selmevia.publisher.distribution.iiif.IiifResourceImporter#initializeCollection(com.selmevia.insight.core.domain.MediaCollection)
	 */
	@Override
	public void initializeCollection(MediaCollection mc) {	
		this.thisCollection = mc;
		try {
			iiifCollection = getIiifCollection(orderedCollectionUrl);
			if (thisCollection == null && iiifCollection != null) {
				// A MediaCollection passed in wins; one is only derived from the IIIF document
				// when none was given and the fetch succeeded.
				thisCollection = processCollection(iiifCollection);
			}
		} catch (Exception e) {
			logger.error("Fail to process collection: " + orderedCollectionUrl, e);
		}
		// If the fetch failed but a MediaCollection was passed in, existingFields is still set up
		// from it.
		if (thisCollection != null) {
			logger.debug("initializeCollection(.): " + thisCollection.getId());
			existingFields = thisCollection.getMediaFields();
			// Defaulting to an empty list means later code gets an empty list, not null, when the
			// collection has no media fields.
			if (existingFields == null) {
				existingFields = new ArrayList<>();
			}
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.selmevia.publisher.distribution.iiif.IiifResourceImporter#run()
	 */
	@Override
	public void run() {
		
		if (currentCrawl == null) {
			currentCrawl = new Timestamp(System.currentTimeMillis());
		}
		
		// A stored processing time older than the last crawl switches crawlMode to 1; otherwise
		// crawlMode keeps its current value.
		if (lastCrawl != null && lastProcessedAt != null && lastProcessedAt.before(lastCrawl)) {
			crawlMode = 1;
		}
		
		// The order matters. checkManifests needs the crawled manifestList, and
		// checkDeletedManifests subtracts the processedManifestIds filled by checkManifests. An
		// exception skips every later step. Deletions are skipped when a page could not be loaded.
		crawlIncomplete = false;
		try {
			crawlCollection(iiifCollection);
			
		    checkManifests();
			
			processManifests();
			
			if (!crawlIncomplete) {
				checkDeletedManifests();
				
				processDeletedManifests();
			}
		} catch (Exception e) {
			logger.error("Fail to process pages: " + orderedCollectionUrl, e);
		} 
		
		// Outside the try, so the progress logs are handed over even when a step throws.
		resourceDiscoveryDao.setProgressLogs(progressLogs);
		
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.selmevia.publisher.distribution.iiif.IiifResourceImporter#processManifests()
	 */
	@Override
	public void processManifests() {
		if (CollectionUtils.isEmpty(manifestsToProcess)) return;
		
		// Example: 250 queued manifests split into batches of 100, 100 and 50.
		int batchSize = 100;
		List<List<Manifest>> partitions = ListUtils.partition(manifestsToProcess, batchSize);
		int count = 0;
		for (List list : partitions) {
			logger.debug("Processing list #" + ++count + " containing " + list.size() + " manifests");
			try {
				processManifests(list);
			} catch (Exception e) {
				// A failing batch is only logged, so the batches after it still run.
				logger.error("Could not process manifest list", e);
			}
		}
		
		// Cleared after all batches, including ones that failed, so the same queue is not
		// processed twice by a later call.
		manifestsToProcess.clear();
	}
	
	public void checkDeletedManifests() {
		logger.info("Checking deleted manifests");
		//take processed URIs and substract it from active URIs - diffs are inactive URIs from service
		List<String> activeUriList = null;
		
		Set<String> processedUris = processedManifestIds.keySet();
		logger.info("Processed URI count: " + (processedUris == null ? 0 : processedUris.size()));
		
		activeUriList = resourceDiscoveryDao.getActiveUris(thisCollection.getId());
		
		logger.info("Active URI count: " + (activeUriList == null ? 0 : activeUriList.size()));
		// Example: stored active URIs {a, b, c} with processed {a, b} leaves {c}. c was not seen
		// in this crawl, so it is marked INACTIVE below.
		activeUriList = ListUtils.subtract(activeUriList, new ArrayList<String>(processedUris));
		logger.info("Active URI count after substraction: " + (activeUriList == null ? 0 : activeUriList.size()));
		if (!CollectionUtils.isEmpty(activeUriList)) {
			for (String uri : activeUriList) {
				ManifestIdMap m = resourceDiscoveryDao.getMappingByUri(uri, thisCollection.getId());
				m.setStatus(ManifestIdMap.Status.INACTIVE.getCode());
				resourceDiscoveryDao.updateStatus(m);
			}
		}
		
		// Reads every inactive URI for the collection, so URIs marked inactive in earlier runs are
		// queued for deletion again along with the ones just marked.
		List<String> inactiveUriList = resourceDiscoveryDao.getInactiveUris(thisCollection.getId());
		
		logger.info("Inactive URI count to be added for deletion from index: " + (inactiveUriList == null ? 0 : inactiveUriList.size()));
		
		deletionToProcess.addAll(inactiveUriList);
		
		// collect progress data
		IiifTaskLog taskLog = new IiifTaskLog();
		taskLog.setStartTime(new Date());
		taskLog.setResult("in-progress");
		taskLog.setNotes("Manifest to delete: " + deletionToProcess.size());
		taskLog.setEndTime(new Date());
		progressLogs.add(taskLog);
	}
	
	public void checkManifests() {
		if (!CollectionUtils.isEmpty(manifestList)) {
			logger.debug("Verifying " + manifestList.size() + " manifests. ");
			int i = 0;
			for (Manifest m : manifestList) {
				boolean isNew = false;
				
				//check our DB to see if we've seen this object before
				URI uri = m.getIdentifier();
				ManifestIdMap mapping = resourceDiscoveryDao.getMappingByUri(uri.toString(), thisCollection.getId());
				//new object found, add data
				if (mapping == null || mapping.getMediaId() < 0 || mapping.getObjectId() < 0) {
					isNew = true;
					mapping = new ManifestIdMap(thisCollection.getId(), uri.toString());
					logger.debug("New manifest found, generating new media ID and object ID: " + uri.toString());
				}
				
				// save new mappings and reactivate mappings that are not active
				if (isNew || mapping.getStatus() != ManifestIdMap.Status.ACTIVE.getCode()) {
					mapping.setStatus(ManifestIdMap.Status.ACTIVE.getCode());
					resourceDiscoveryDao.saveMapping(mapping);
				}
				
				// Every crawled manifest is queued, new or not, and its URI is recorded so
				// checkDeletedManifests will not deactivate it.
				manifestsToProcess.add(m);
				processedManifestIds.put(m.getIdentifier().toString(), "");
				logger.debug("Manifest to process: " + manifestsToProcess.size());
		    	i++;
		    	if (i % 100 == 0) {
		    		logger.debug("Verified " + i + "/" + manifestList.size());
		    	}
			}
			
			// collect progress data
			IiifTaskLog taskLog = new IiifTaskLog();
			taskLog.setStartTime(new Date());
			taskLog.setResult("in-progress");
			taskLog.setNotes("Manifest to process: " + manifestsToProcess.size());
			taskLog.setEndTime(new Date());
			progressLogs.add(taskLog);
		}
	}
	
	/**
	 * The one-element array is an in/out parameter: when the collection is reloaded, the caller
	 * reads the reloaded object back from c[0].
	 */
	private List<Manifest> getManifests(Collection[] c) {
		List<Manifest> manifests = null;
		
		if (c == null || c.length == 0) return null;
		
		manifests = c[0].getManifests();
		logger.info("getManifests(.): manifest count: " + (manifests == null ? "null" : manifests.size()));
		// A page that lists no manifests inline is fetched again from its identifier. If that also
		// fails, the error is logged and null is returned.
		if (manifests == null) {
			IiifObjectMapper mapper = new IiifObjectMapper();
			try {
				// reload the collection from its identifier to get its manifests
				 c[0] = mapper.readValue(new URL(c[0].getIdentifier().toASCIIString()), Collection.class);
				 manifests = c[0].getManifests();
				 logger.info("After readValue: " + new URL(c[0].getIdentifier().toASCIIString()) + " manifest count: " + (manifests == null ? "null" : manifests.size()));
			} catch (Exception e) {
				logger.error(e);
			}
		}
		return manifests;
	}
	
	/**
	 * Crawl a *fresh* collection
	 * @param c
	 */
	public void crawlCollection(Collection c) {
		// A missing total becomes 0, which the paging loop treats as no upper bound.
		int total = c.getTotal() == null ? 0 : c.getTotal(); 
		crawlCollection(c, total, false);
	}

	/**
	 * Crawl a collection
	 * @param c
	 * @param total
	 * @param isPaging
	 */
	public void crawlCollection(Collection c, int total, boolean isPaging) {
		logger.debug("Current URI: " + c.getIdentifier());
		
		Integer startIndex = 0;
		List<Manifest> manifests = null;
		
    	boolean hasNext = false;
    	do {
            try {
            	hasNext = false;
            	Collection[] colArr = new Collection[1];
            	colArr[0] = c;
            	manifests = getManifests(colArr);
            	logger.debug("Manifest count: " + (manifests == null ? "null" : manifests.size()));
            	// Takes back the collection that getManifests may have reloaded, so getFirst,
            	// getNext and getStartIndex read the reloaded copy.
            	c = colArr[0];
            	if (CollectionUtils.isEmpty(manifests) && c.getFirst() != null) {
            		// The total is reread here because the reloaded collection may carry it when
            		// the original did not.
            		total = c.getTotal() != null ? c.getTotal() : 0;
            		logger.debug("Total : " + total);
            		if (!isPaging) {
            			logger.info("First page URI: " + c.getFirst().getIdentifier());
                		crawlCollection(c.getFirst(), total, true);
            		}
            	} else {
            		startIndex = c.getStartIndex() != null ? c.getStartIndex() : 0;
            		String msg = "Found: " + (manifests == null ? "null" : manifests.size()) 
            				+ " manifests in startIndex: " 
            				+ (startIndex == null ? "null" : startIndex) 
            				+ "/" + total;
            		logger.info(msg);
            		
            		manifestList.addAll(manifests);
            		
            		// collect progress data
            		IiifTaskLog taskLog = new IiifTaskLog();
        			taskLog.setStartTime(new Date());
        			taskLog.setResult("in-progress");
        			taskLog.setNotes(msg);
        			taskLog.setEndTime(new Date());
        			progressLogs.add(taskLog);
            	}
            } catch (Exception e) {
            	// Marks the crawl incomplete so run will not deactivate URIs that may sit on the
            	// page that failed to load.
            	crawlIncomplete = true;
            	logger.error("Could not import collection page: " 
            			+ (c == null ? "null" : c.getIdentifier()), e);
            } finally {
            	// Runs even after an exception, so one failed page does not stop the walk to the
            	// next page.
            	if (c != null && c.getNext() != null) {
            		c = c.getNext();
            		hasNext = true;
            		// Stops on an empty page, or once enough manifests are collected. Example:
            		// total 250 with pages of 100 stops after the third page, when manifestList
            		// holds 250.
            		if (CollectionUtils.isEmpty(manifests) || (total != 0 && manifestList.size() >= total)) {
            			hasNext = false;
            		}
            	}
            }
        } while (hasNext);
	}
    
    /**
     * Get IIIF collection
     */
    public Collection getIiifCollection(String uri) {
    	IiifObjectMapper mapper = new IiifObjectMapper();
    	Collection cc = null;
    	try {
    		// Passing through URI and toASCIIString percent-encodes non-ASCII characters before
    		// the URL is built. Any failure is logged and null is returned.
    		cc = mapper.readValue(new URL(new URI(uri).toASCIIString()), Collection.class);
    	} catch (Exception e) {
    		logger.error("Could not get collection: " + uri, e);
    	}
    	return cc;
    }
    
    public MediaCollection processCollection(Collection cc) {
    	// Returns null when the document has no members, manifests, subcollections or first page,
    	// since there is nothing to crawl.
    	if (cc == null || (cc.getMembers() == null && cc.getManifests() == null && cc.getCollections() == null && cc.getFirst() == null)) {
    		return null;
    	}
    	
    	logger.info("Processing collection: " + cc.getIdentifier());
    	
    	MediaCollection mc = null;
    	
    	// With lunaSchema set, the collection is built from the schema and marked as a
    	// distribution collection. Otherwise it is mapped from the IIIF document as a public
    	// collection with standard name iiif.
    	if (lunaSchema != null) {
    		mc = CollectionMapper.createMediaCollection(lunaSchema);
    		mc.setTotalMediaCount(cc.getTotal());
    		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
    	} else {
    		mc = MediaCollectionUtils.mapFrom(cc);
    		mc.setStandardName("iiif");
    		mc.setPublicCollection(true);
    		if (cc.getTotal() != null) {
    			mc.setTotalMediaCount(cc.getTotal());
    		}
    		// Only fills in a theme when the mapped properties lack one.
    		if (mc.getExtendedCollectionProperties().getTheme() == null) {
    			mc.getExtendedCollectionProperties().setTheme("modern");
    		}
    	}
    	
    	return mc;
    }

	/**
	 * No-op; pages are walked by crawlCollection instead.
	 */
	@Override
	public void crawlPages(ChangePage thisPage) {
	}

	@Override
	public ChangeObject processPage(ChangePage cp) {
		return null;
	}

	@Override
	public ChangePage getPage(String uri) {
		return null;
	}

	@Override
	public ChangeCollection getCollection(String uri) {
		return null;
	}

}
