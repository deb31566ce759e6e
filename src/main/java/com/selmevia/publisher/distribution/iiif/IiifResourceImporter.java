package com.selmevia.publisher.distribution.iiif;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;
import com.selmevia.insight.core.domain.ManifestIdMap;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.iiif.ChangeCollection;
import com.selmevia.insight.core.domain.iiif.ChangeItem;
import com.selmevia.insight.core.domain.iiif.ChangeObject;
import com.selmevia.insight.core.domain.iiif.ChangePage;
import com.selmevia.insight.core.domain.iiif.ChangeResource;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.support.CollectionMapper;
import com.selmevia.publisher.common.dao.MediaDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.task.IiifTaskLog;

import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.MetadataEntry;
import de.digitalcollections.iiif.model.Service;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.openannotation.Annotation;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import java.net.URI;
import java.net.URL;
import java.sql.Timestamp;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.io.SAXReader;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Imports a IIIF collection published as a change-discovery activity stream (an OrderedCollection
 * of pages of Create/Update/Delete activities on manifests) into the public index. Pages are
 * read from the last one backwards, so the first activity met for a manifest is its latest; once
 * a collection was crawled (crawlMode 1), reading stops at activities older than the last crawl.
 * Created or updated manifests become PublisherMedia documents, deleted ones are removed. The
 * media and object ids of a manifest come from the URI mapping of the resource discovery DAO.
 */
public class IiifResourceImporter {

	protected final Log logger = LogFactory.getLog(getClass());

	protected static final String[] IMAGE_SIZES = {"96,", "200,", "400,", "1200,", "max"};

	protected String orderedCollectionUrl;
	protected MediaDAO publicSolrDao;
	protected JdbcResourceDiscoveryDao resourceDiscoveryDao;
	protected MediaCollectionDao collectionDao;
	protected Map<String, Object> defaultTermList;
	protected int batchSize = 100;

	protected MediaCollection thisCollection;
	protected ChangeCollection changeCollection;
	protected Schema lunaSchema;
	public boolean isLunaCollection = false;
	protected List<MediaField> existingFields = new ArrayList<MediaField>();

	/** 0: every page is read; 1: reading stops at activities older than lastCrawl */
	protected int crawlMode = 0;
	protected Timestamp lastCrawl;
	protected Timestamp currentCrawl;
	protected Date lastProcessedAt;

	protected List<Manifest> manifestsToProcess = new ArrayList<Manifest>();
	protected List<String> deletionToProcess = new ArrayList<String>();
	/** URIs of the manifests met in this crawl (the value is unused) */
	protected Map<String, String> processedManifestIds = new LinkedHashMap<String, String>();

	public IiifResourceImporter() {
	}

	public IiifResourceImporter(String orderedCollectionUrl, MediaDAO mediaDao) {
		this.orderedCollectionUrl = orderedCollectionUrl;
		this.publicSolrDao = mediaDao;
	}

	protected ObjectMapper changeMapper() {
		return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
	}

	public ChangeCollection getCollection(String uri) {
		try {
			return changeMapper().readValue(new URL(new URI(uri).toASCIIString()), ChangeCollection.class);
		} catch (Exception e) {
			logger.error("Could not get activity stream: " + uri, e);
			return null;
		}
	}

	public ChangePage getPage(String uri) {
		try {
			return changeMapper().readValue(new URL(new URI(uri).toASCIIString()), ChangePage.class);
		} catch (Exception e) {
			logger.error("Could not get activity stream page: " + uri, e);
			return null;
		}
	}

	/**
	 * Keeps the given collection, or builds one from the activity stream when none is given. A
	 * stream that links a LUNA collection schema (seeAlso) is a LUNA collection: its schema gives
	 * the collection and its fields.
	 */
	public void initializeCollection(MediaCollection mc) {
		this.thisCollection = mc;
		changeCollection = getCollection(orderedCollectionUrl);
		if (changeCollection != null && changeCollection.seeAlso != null) {
			for (ChangeResource r : changeCollection.seeAlso) {
				if (ChangeCollection.TYPE_LUNA_COLLECTION_SCHEMA.equals(r.getType())) {
					isLunaCollection = true;
					try {
						String cid = orderedCollectionUrl.substring(orderedCollectionUrl.lastIndexOf('/') + 1);
						SAXReader reader = new SAXReader();
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
						lunaSchema = new Schema(new LunaCollectionId(cid), reader.read(new URL(r.getId())));
					} catch (Exception e) {
						logger.error("Could not read the collection schema: " + r.getId(), e);
					}
				}
			}
		}
		if (thisCollection == null && changeCollection != null) {
			thisCollection = processCollection(changeCollection);
		}
		if (thisCollection != null && thisCollection.getMediaFields() != null) {
			existingFields = thisCollection.getMediaFields();
		}
	}

	public MediaCollection processCollection(ChangeCollection cc) {
		MediaCollection mc = null;
		if (lunaSchema != null) {
			mc = CollectionMapper.createMediaCollection(lunaSchema);
		}
		if (mc == null) {
			mc = MediaCollectionUtils.mapFrom(cc);
			mc.setStandardName("iiif");
			mc.setPublicCollection(true);
		}
		mc.setTotalMediaCount(cc.totalItems);
		mc.setCollectionType(MediaCollection.CollectionType.distribution.toString());
		return mc;
	}

	public void run() {
		currentCrawl = new Timestamp(System.currentTimeMillis());
		processedManifestIds.clear();
		if (lastCrawl != null) {
			crawlMode = 1;
		}
		try {
			if (changeCollection != null && changeCollection.last != null) {
				crawlPages(getPage(changeCollection.last.getId()));
			}
			processManifests();
			processDeletedManifests();
		} catch (Exception e) {
			logger.error("Fail to process activity stream: " + orderedCollectionUrl, e);
		}
		// the task's job records its run only when it is handed a set of progress logs
		resourceDiscoveryDao.setProgressLogs(new LinkedHashSet<IiifTaskLog>());
	}

	/**
	 * Reads this page and the ones before it.
	 */
	public void crawlPages(ChangePage thisPage) {
		while (thisPage != null) {
			ChangeObject stop = processPage(thisPage);
			if (stop != null || thisPage.prev == null) {
				break;
			}
			thisPage = getPage(thisPage.prev.getId());
		}
		if (thisPage == null) {
			// a page could not be read: keep the last crawl time so that the unread pages are read again
			currentCrawl = null;
		}
	}

	/**
	 * Queues the page's activities, newest first. Returns the first activity older than the last
	 * crawl (where an incremental crawl stops), or null.
	 */
	public ChangeObject processPage(ChangePage cp) {
		if (cp.orderedItems == null) {
			return null;
		}
		for (int i = cp.orderedItems.size() - 1; i >= 0; i--) {
			ChangeItem item = cp.orderedItems.get(i);
			if (item == null || item.object == null || item.object.getId() == null) {
				continue;
			}
			Date endTime = parseTime(item.endTime);
			if (crawlMode == 1 && endTime != null && lastCrawl != null && endTime.before(lastCrawl)) {
				return item.object;
			}
			String uri = item.object.getId();
			if (processedManifestIds.containsKey(uri)) {
				continue;
			}
			processedManifestIds.put(uri, "");
			if (endTime != null && (lastProcessedAt == null || endTime.after(lastProcessedAt))) {
				lastProcessedAt = endTime;
			}
			if (ChangeItem.TYPE_DELETE.equals(item.type)) {
				deletionToProcess.add(uri);
			} else {
				Manifest m = getManifest(uri);
				if (m != null) {
					manifestsToProcess.add(m);
				}
			}
		}
		return null;
	}

	protected Date parseTime(String time) {
		try {
			return time == null ? null : Date.from(OffsetDateTime.parse(time).toInstant());
		} catch (Exception e) {
			return null;
		}
	}

	public Manifest getManifest(String uri) {
		try {
			return new IiifObjectMapper().readValue(new URL(new URI(uri).toASCIIString()), Manifest.class);
		} catch (Exception e) {
			logger.error("Could not get manifest: " + uri, e);
			return null;
		}
	}

	public void processManifests() {
		for (List<Manifest> batch : ListUtils.partition(manifestsToProcess, batchSize)) {
			try {
				processManifests(batch);
			} catch (Exception e) {
				logger.error("Could not process manifest list", e);
				// keep the last crawl time so that these manifests are read again
				currentCrawl = null;
			}
		}
		manifestsToProcess.clear();
	}

	/**
	 * Indexes the manifests as one batch. A manifest listed by reference only (no sequences, as
	 * in a collection's manifest list) is fetched first.
	 */
	public void processManifests(List<Manifest> manifests) {
		List<PublisherMedia> pms = new ArrayList<PublisherMedia>();
		for (Manifest m : manifests) {
			if (m.getSequences() == null && m.getIdentifier() != null) {
				Manifest full = getManifest(m.getIdentifier().toString());
				m = full != null ? full : m;
			}
			Map<String, List<String>> metadata = new LinkedHashMap<String, List<String>>();
			if (m.getMetadata() != null) {
				for (MetadataEntry e : m.getMetadata()) {
					if (e.getLabel() != null && e.getValue() != null) {
						metadata.put(e.getLabelString(), e.getValue().getValues());
					}
				}
			}
			if (m.getDescription() != null) {
				metadata.put("Description", m.getDescription().getValues());
			}
			if (m.getAttribution() != null) {
				metadata.put("Attribution", m.getAttribution().getValues());
			}
			PublisherMedia pm = createMedia(m.getIdentifier().toString(), m.getLabelString(), metadata,
					imageService(m), m.getThumbnail() == null ? null : String.valueOf(m.getThumbnail().getIdentifier()));
			if (pm != null) {
				pms.add(pm);
			}
		}
		saveMedia(pms);
	}

	/**
	 * The image service of the manifest's first image, or null.
	 */
	protected String imageService(Manifest m) {
		try {
			Canvas c = m.getDefaultSequence().getCanvases().get(0);
			Annotation a = c.getImages().get(0);
			ImageContent image = (ImageContent) a.getResource();
			for (Service s : image.getServices()) {
				if (s.getIdentifier() != null) {
					return s.getIdentifier().toString();
				}
			}
		} catch (Exception e) {
			logger.debug("No image service in " + m.getIdentifier());
		}
		return null;
	}

	/**
	 * A media record of this collection for the manifest: its ids from the URI mapping, its label
	 * as title, every metadata entry as a field (new fields are added to the collection), and
	 * image URLs of the image service in growing sizes (the thumbnail when there is no service).
	 */
	protected PublisherMedia createMedia(String uri, String label, Map<String, List<String>> metadata,
			String imageService, String thumbnail) {
		ManifestIdMap mapping = resourceDiscoveryDao.getMappingByUri(uri, thisCollection.getId());
		if (mapping == null || mapping.getMediaId() < 0 || mapping.getObjectId() < 0
				|| mapping.getStatus() != ManifestIdMap.Status.ACTIVE.getCode()) {
			if (mapping == null) {
				mapping = new ManifestIdMap(thisCollection.getId(), uri);
			}
			mapping.setStatus(ManifestIdMap.Status.ACTIVE.getCode());
			mapping = resourceDiscoveryDao.saveMapping(mapping);
		}
		PublisherMedia pm = new PublisherMedia();
		pm.setInstitutionId(thisCollection.getInstitutionId());
		pm.addField(PublisherMedia.COLLECTION_ID, thisCollection.getCollectionId());
		pm.setUniqueCollectionId(thisCollection.getUniqueCollectionId());
		pm.setObjectId(mapping.getObjectId());
		pm.setMediaId(mapping.getMediaId());
		pm.addField(PublisherMedia.MEDIA_COLLECTION_ID, thisCollection.getId());
		pm.addField("mediaType", "IMAGE");
		pm.addField("uri", uri);
		pm.addField("displayTitle", label);
		pm.addField("_processedDate", new Date());
		pm.addField("_processedDateMilli", System.currentTimeMillis());
		for (int i = 0; i < IMAGE_SIZES.length; i++) {
			if (imageService != null) {
				pm.addField("urlSize" + i, imageService + "/full/" + IMAGE_SIZES[i] + "/0/default.jpg");
			} else if (thumbnail != null) {
				pm.addField("urlSize" + i, thumbnail);
			}
		}
		List<String> searchValues = new ArrayList<String>();
		if (label != null) {
			searchValues.add(label);
		}
		for (Map.Entry<String, List<String>> e : metadata.entrySet()) {
			MediaField mf = field(e.getKey());
			pm.addField(mf.getFieldName(), e.getValue());
			searchValues.addAll(e.getValue());
		}
		if (defaultTermList != null) {
			for (Map.Entry<String, Object> e : defaultTermList.entrySet()) {
				if (pm.getFieldValue(e.getKey()) == null) {
					pm.addField(e.getKey(), e.getValue());
				}
			}
		}
		pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, searchValues);
		return pm;
	}

	/**
	 * The collection's field with this display name, created when it does not exist yet.
	 */
	protected MediaField field(String displayName) {
		for (MediaField mf : existingFields) {
			if (displayName.equalsIgnoreCase(mf.getDisplayName()) || displayName.equalsIgnoreCase(mf.getFieldName())) {
				return mf;
			}
		}
		MediaField mf = new MediaField();
		mf.setFieldName(PublisherMedia.normalizeField(displayName));
		mf.setDisplayName(displayName);
		mf.setDisplayOrder(existingFields.size() + 1);
		mf.setSearchable(true);
		mf.setSortable(true);
		existingFields.add(mf);
		if (thisCollection != null) {
			mf.setInstitutionId(thisCollection.getInstitutionId());
			mf.setCollectionId(Integer.parseInt(thisCollection.getCollectionId()));
			mf.setUniqueCollectionId(thisCollection.getUniqueCollectionId());
			thisCollection.setMediaFields(existingFields);
		}
		return mf;
	}

	protected void saveMedia(List<PublisherMedia> pms) {
		if (pms.isEmpty()) {
			return;
		}
		publicSolrDao.beginTransaction();
		publicSolrDao.save(pms);
		publicSolrDao.commitTransaction();
		logger.info("Indexed " + pms.size() + " manifests of " + thisCollection.getId());
	}

	/**
	 * Removes the deleted manifests from the index and marks their mappings inactive. As the
	 * last step of a crawl, it also records the crawl time.
	 */
	public void processDeletedManifests() {
		List<PublisherMedia> toDelete = new ArrayList<PublisherMedia>();
		for (String uri : deletionToProcess) {
			ManifestIdMap mapping = resourceDiscoveryDao.getMappingByUri(uri, thisCollection.getId());
			if (mapping == null || mapping.getMediaId() < 0 || mapping.getObjectId() < 0) {
				continue;
			}
			PublisherMedia pm = new PublisherMedia();
			pm.addField(PublisherMedia.ID, thisCollection.getId() + "~" + mapping.getObjectId() + "~" + mapping.getMediaId());
			toDelete.add(pm);
			mapping.setStatus(ManifestIdMap.Status.INACTIVE.getCode());
			resourceDiscoveryDao.updateStatus(mapping);
		}
		if (!toDelete.isEmpty()) {
			publicSolrDao.delete(toDelete);
			publicSolrDao.commitTransaction();
		}
		deletionToProcess.clear();
		if (currentCrawl != null) {
			lastCrawl = currentCrawl;
		}
	}

	public Timestamp getLastCrawl() {
		return lastCrawl;
	}

	public void setLastCrawl(Timestamp lastCrawl) {
		this.lastCrawl = lastCrawl;
	}

	public MediaCollection getThisCollection() {
		return thisCollection;
	}

	public void setThisCollection(MediaCollection thisCollection) {
		this.thisCollection = thisCollection;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public void setCollectionDao(MediaCollectionDao collectionDao) {
		this.collectionDao = collectionDao;
	}

	public void setDefaultTermList(Map<String, Object> defaultTermList) {
		this.defaultTermList = defaultTermList;
	}

	public void setResourceDiscoveryDao(JdbcResourceDiscoveryDao resourceDiscoveryDao) {
		this.resourceDiscoveryDao = resourceDiscoveryDao;
	}
}
