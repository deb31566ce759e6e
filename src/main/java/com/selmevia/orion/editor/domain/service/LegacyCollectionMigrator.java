/*
 * Converts legacy item XML into editor records, authority entries and media. Each conversion
 * parses the XML with external entities and DTD loading turned off. It takes the record id from
 * the text after the last dash of itemID and walks the primary entity and its related entities
 * depth-first into a Record. Media elements become Media objects with resolution files; each is
 * registered in a media batch and saved to the repository, and its id is either linked to the
 * record or, when there is no record, saved as orphan media. Batch naming keeps a counter on the
 * instance, so numbering carries on across conversions, and a name mapping applies only to
 * conversions made after setBatchNameLpsMapping.
 */
package com.selmevia.orion.editor.domain.service;

import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.ImageResFile;
import com.selmevia.inscribe.domain.Lps;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.inscribe.service.MediaService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.MediaManagerDAO;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class LegacyCollectionMigrator {
	
	private final static Logger logger = Logger.getLogger(LegacyCollectionMigrator.class);
	
	/**
	 * Maps an LPS directory value to a batch name. It stays null until setBatchNameLpsMapping
	 * runs, and getBatchName then falls back to generated names.
	 */
	private Map<String, String> batchNameLpsMapping = null;
	/**
	 * SPS slot passed to Collection.getSpsUrl and stored on every resolution whose URL started
	 * with the returned prefix.
	 */
	public static final int spsNum = 2;
	private String defaultBatchName = "Migration -";
	private int maxBatchSize = 1000;
	/**
	 * Counts how many names getBatchName has handed out under the current batchNumber for media
	 * without an LPS value.
	 */
	private int  batchSize = 0;
	private short batchNumber = 1;
	
	/**
	 * Builds the record, converts and saves the item's media, links their ids and saves the record
	 * with status "1". It returns null when itemID is absent, and in that case the converted media
	 * are saved as orphans. Example: itemID "X-42" gives record id "42"; an itemID with no dash is
	 * used whole, because lastIndexOf returns -1.
	 */
	public Record convertLasEntityToRecord(LunaCollectionId lunaCollectionId, Schema schema, String lasEntityXml, User user, Editor inscribe) throws Exception {
		Record record = null;
		Element itemRoot = parseXml(lasEntityXml).getRootElement();
		String itemId = itemRoot.elementText("itemID");
		String recordId = null;
		if (itemId != null) {
			int indexOfDash = itemId.lastIndexOf("-");
			recordId = itemId.substring(indexOfDash+1);
			logger.debug("Adding record " + recordId);
			record = new Record(schema, recordId, user);
			record.updateLastEditedDate();
			itemRoot = itemRoot.element("entityList");
			// selectSingleNode returns the first entity in document order whose entityID equals
			// the derived record id.
			Node primaryEntity = itemRoot.selectSingleNode("descendant-or-self::entity[entityID='"+recordId+"']");
			//Recursive loop through entities
			boolean isRecordClean = false;
			try {
				isRecordClean = addEntity(primaryEntity, itemRoot, record, schema.getTemplate(), lunaCollectionId, inscribe);
			} catch (Exception e) {
				throw e;
			}
			// An unclean result is only logged; the record is still saved with whatever entities
			// and fields were added.
			if (!isRecordClean) {
				logger.error("There is some problem with record " + recordId);
			}
		}
		logger.debug("Record Object created " + recordId);
		// Media are converted even when itemID was missing, and an exception from this call
		// propagates, so the record is then not saved.
		List<MediaVo> mappedMedias = convertLasEntityToMedia(lunaCollectionId, user, lasEntityXml, inscribe);
		logger.debug("Completed media conversion  ");
		if (record != null) {
			for (MediaVo media : mappedMedias) {
				record.addMedia(Long.parseLong(media.getId()));
			}
			record.setStatus("1");
			inscribe.saveRecord(schema, Template.entityType.Record, recordId, record.getDocument(), user, "Published from legacy", false, false, false);
			logger.debug("Record created for id "+ recordId);
		} else {
			if (mappedMedias != null && !mappedMedias.isEmpty()) {
				for (MediaVo media : mappedMedias) {
					inscribe.saveMedia(lunaCollectionId, media, user, "Orphan media migrated from legacy collection", true);
				}
			}
		}
		return record;
	}	
	
	/**
	 * Uses the same id derivation and entity walk as convertLasEntityToRecord, but hands the
	 * record's root element to processAuthorities instead of saving a record, and converts no
	 * media.
	 */
	public Record convertLasEntityToAuthority(LunaCollectionId lunaCollectionId, Schema schema, String lasEntityXml, User user, Editor inscribe) throws Exception {
		Record record = null;
		Element itemRoot = parseXml(lasEntityXml).getRootElement();
		String itemId = itemRoot.elementText("itemID");
		String recordId = null;
		if (itemId != null) {
			int indexOfDash = itemId.lastIndexOf("-");
			recordId = itemId.substring(indexOfDash+1);
			logger.debug("Adding record " + recordId);
			record = new Record(schema, recordId, user);
			itemRoot = itemRoot.element("entityList");
			Node primaryEntity = itemRoot.selectSingleNode("descendant-or-self::entity[entityID='"+recordId+"']");
			//Recursive loop through entities
			boolean isRecordClean = false;
			try {
				isRecordClean = addEntity(primaryEntity, itemRoot, record, schema.getTemplate(), lunaCollectionId, inscribe);
			} catch (Exception e) {
				throw e;
			}
			if (!isRecordClean) {
				logger.error("There is some problem with record " + recordId);
			}
		}
		logger.debug("Record Object created " + recordId);
		if (record != null) {
			record.setStatus("1");
			inscribe.processAuthorities(schema, record.getDocument().getRootElement(), null, "Published from legacy", user, schema.getTemplate().getPrimaryEntityName(), false);
			logger.debug("Record created for id "+ recordId);
		}
		return record;
	}	

	/**
	 * Adds the entity named by entityTypeName, copies its field values, then recurses into each
	 * related entity. It returns true only when this entity and all its descendants were added
	 * with no field or entity failure; an entity without entityTypeName adds nothing and returns
	 * false. The finally block moves the record back to the parent even when addEntity itself
	 * threw, so each call leaves the nesting level where it found it.
	 */
	private boolean addEntity(Node entityElement, Element rootElement, Record record, Template template, LunaCollectionId lunaCollectionId, Editor inscribe) throws Exception {
		boolean entityAdded = false;
		Element entityNameElement = ((Element)entityElement).element("entityTypeName");
		String entityName = null;
		if (entityNameElement != null) {
			try {
				entityName = entityNameElement.getText();
				record.addEntity(entityName);
				entityAdded = true;
				for (Object entityFieldElementObj : ((Element)entityElement).element("entityFieldValues").elements("entityFieldValue")) {
					String fieldName = ((Element)entityFieldElementObj).element("fieldName").getText();
					Vector<String> values = new Vector<String>();
					// Gathers every value under the field's values element; a field with no values
					// is skipped rather than added empty.
					for (Object fieldValueElementObj: ((Element)entityFieldElementObj).selectNodes("descendant-or-self::values/value")) {
						values.add(((Element)fieldValueElementObj).getText());
					}
					if (!values.isEmpty()) {
						try {
							record.addField(fieldName, values);
						} catch (Exception e) {
							entityAdded = false;
							logger.error("Adding field, " + fieldName + " failed."+ e);
						}
					}
				}
				//Loop through nested relentities
				for (Object relEntityIdElementObj: entityElement.selectNodes("descendant-or-self::relEntities/relatedEntity/relatedEntityID")) {
					String entityId = ((Element)relEntityIdElementObj).getText();
					String entityTypeId = ((Element)relEntityIdElementObj).getParent().elementTextTrim("relatedEntityTypeID");
					// The related entity is looked up across the whole entityList by matching both
					// its entityID and entityTypeID.
					Node relEntityElement = rootElement.selectSingleNode("descendant-or-self::entity[entityID = '"+entityId+"' and "+"entityTypeID"+"='"+entityTypeId+"']");
					// The recursive call comes before && so it always runs; putting entityAdded
					// first would let short-circuiting skip siblings after one failure.
					entityAdded = addEntity(relEntityElement, rootElement, record, template, lunaCollectionId, inscribe) && entityAdded; 
				}
			}
			catch (Exception e) {
				// A failure drops this entity from the clean result but is not rethrown, so the
				// conversion of the record continues.
				entityAdded = false;
				logger.error("Adding entity " + entityName + " failed and skipping this", e);
			} 
			finally 
			{
				record.moveToParentEntity();
			}
		}
		return entityAdded;
	}
	
	/**
	 * Turns each media element into a Media holding one ImageResFile per distinct resolutionSize,
	 * registers it in a batch and saves a MediaVo with status "1" to the repository. Media whose
	 * batch save returns false are left out of the list. Any exception is logged and rethrown, and
	 * media saved before it stay saved.
	 */
	public List<MediaVo> convertLasEntityToMedia(LunaCollectionId lunaCollectionId, User user, String lasEntityXml, Editor inscribe) throws Exception {
		List<MediaVo> mediaList = new ArrayList<MediaVo>();
		try {
			Element itemRoot = parseXml(lasEntityXml).getRootElement();
			List<Element> mediaElements = itemRoot.elements("media");
			com.selmevia.inscribe.domain.Collection collection = CollectionService.getCollectionById(lunaCollectionId);
			for (Element mediaElement : mediaElements) {
				long mediaId = Long.parseLong(mediaElement.element("mediaID").getText());
				List<Element> mediaResElements = mediaElement.elements("mediaInfo");
				String lpsDir = null;
				List<ImageResFile> imageFiles = new ArrayList<ImageResFile>(mediaResElements.size());
				List<String> resSizeList = new ArrayList<String>(mediaResElements.size());
				for (Element mediaResElement: mediaResElements) {
					int mediaType = Integer.parseInt(mediaResElement.element("mediaType").getText());
					String resSizeString = mediaResElement.element("resolutionSize").getText();
					// Only the first mediaInfo for each resolutionSize string is kept. The size is
					// recorded before the media-type check, so a dropped entry still blocks later
					// entries of the same size.
					if (resSizeList.contains(resSizeString)) { continue;}
					resSizeList.add(resSizeString);
					int resSize = Integer.parseInt(resSizeString);
					if (mediaType == 5 && resSize < 3) {
						continue;
					}
					ImageResFile imageRes = new ImageResFile();
					imageRes.setFormat(ImageFile.getFormatTypeToString(Integer.parseInt(mediaResElement.element("mediaFormat").getText())));
					imageRes.setHeight(Integer.parseInt(mediaResElement.element("height").getText()));
					imageRes.setWidth(Integer.parseInt(mediaResElement.element("width").getText()));
					imageRes.setMediaType(mediaType);
					imageRes.setResolutionSize(resSize);
					String url = mediaResElement.element("url").getText();
					String sps = null;
					String filename = null;
					// For media type 7 below size 3, the SPS prefix is looked up as JPEG with
					// media type 1 instead of the resolution's own format and type.
					if ((imageRes.getMediaType() == 7) && (imageRes.getResolutionSize() < 3)) {
						sps = collection.getSpsUrl(spsNum, "JPEG", 1, imageRes.getResolutionSize());
					} else {
						sps = collection.getSpsUrl(spsNum, imageRes.getFormat(), imageRes.getMediaType(), imageRes.getResolutionSize());
					}
					// When the URL begins with the SPS prefix, the prefix and any parameters are
					// cut off. The last path segment becomes the file name and the rest becomes
					// the LPS directory. Example: remainder "/a/b/img.jpg?x=1" gives
					// "/a/b/img.jpg", file name "img.jpg" and directory "a/b". Otherwise the whole
					// URL is the file name and no SPS number is set.
					if((StringUtils.isNotEmpty(sps)) && (url.startsWith(sps))) {
						url=url.substring(sps.length());
						int indexOfUrlParam = url.indexOf("?");
						int indexOfAmpersand = url.indexOf("&");
						// With no "?" present, the first "&" serves as the cut point instead.
						if (indexOfUrlParam == -1) {
							indexOfUrlParam = indexOfAmpersand;
						}
						if (indexOfUrlParam != -1){
							url = url.substring(0, indexOfUrlParam);
						}
						int fileNameIndex = url.lastIndexOf("/");
						// For media type 7 at size 3 the file name spans the last two segments:
						// "a/b/c.jpg" gives file name "b/c.jpg" and directory "a".
						if ((imageRes.getMediaType() == 7) && (imageRes.getResolutionSize() == 3)) {
							fileNameIndex = url.lastIndexOf("/", (fileNameIndex - 1));
						}
						filename = url.substring(fileNameIndex+1);
						// The directory comes from the first resolution that matched its prefix.
						// If none matched it stays null, which sends saveMediaInDatabase to the
						// name-based batch lookup.
						if (lpsDir == null) {
							lpsDir = url.startsWith("/") ? url.substring(1, fileNameIndex):url.substring(0, fileNameIndex);
						}
						imageRes.setSpsNum(spsNum);
					} else {
						filename = url;
					}
					imageRes.setResFileName(filename);
					imageFiles.add(imageRes);
				}
				// If every resolution was skipped, get(0) throws. The outer catch then logs it and
				// the conversion fails.
				Media media = new Media(lunaCollectionId, mediaId, imageFiles.get(0).getMediaType(), new Lps(lpsDir), imageFiles.get(0).getResFileName());
				media.setImageFiles(imageFiles);
				//save in the images database
				boolean isMediaSaved = saveMediaInDatabase(collection, media, user, inscribe.getMediaManager());
				if (isMediaSaved) {
					MediaVo mediaVo = new MediaVo(media);
					mediaList.add(mediaVo);
					mediaVo.setStatus("1");
					//save in the Inscribe repository
					inscribe.getRepository().saveRecord(lunaCollectionId, Template.entityType.Media, String.valueOf(media.getMediaId()), mediaVo.getDocument(), user, true);
				}
			}
		} catch (Exception e) {
			logger.error("processing media failed" ,e);
			throw e;
		}
		return mediaList;
	}
	
	/**
	 * Finds or creates the batch for the media's LPS. Only when the media id is not yet in the
	 * collection does it add a processed batch element, persist it and create the media; an
	 * existing media is just tagged with the batch id. It returns false on any exception, or when
	 * no batch is available for a new media.
	 */
	private boolean saveMediaInDatabase(com.selmevia.inscribe.domain.Collection coll, Media media, User user, MediaManagerDAO mediaManager) {
		MediaService mediaService = new MediaService();
		
		try {
			MediaBatch batch =null;
			String batchName = null;
			// Media with an LPS value are matched to a batch by LPS, the rest by a generated name;
			// each getBatchName call for LPS-less media advances the size counter.
			if (media.getLps() != null && media.getLps().getLpsValue() != null ) {
				batch = mediaManager.getBatchByLps(coll, media.getLps().getLpsValue());
			}else {
				batchName = getBatchName(media.getLps(), mediaManager.getDefaultBatchNamePrefix());
				batch = mediaManager.getBatchByName(coll, batchName);
			}
			if(batch == null) {/*If Batch is not present create a new batch*/
				batchName = getBatchName(media.getLps(), mediaManager.getDefaultBatchNamePrefix());
				batch = mediaManager.createBatch(coll, batchName, media.getLps(), String.valueOf(user.getId()), null);
			}
			if (mediaService.getMediaById(coll.getId(), media.getMediaId()) == null) {
				if (batch != null) {
					MediaBatchElement batchElement = new MediaBatchElement(null, media.getFileName());
					batchElement.setMedia(media);
					batchElement.setElementStatus(MediaBatchElement.PROCESSED_SUCCESS);
					
					SimpleDate currentTime = new SimpleDate(new Date());
					batchElement.setLastPublishedTime(currentTime);
					batchElement.setProcessedTime(currentTime);
					//add media to batch
					batch.addBatchElement(batchElement);
					// The batch element is persisted before createMedia, so an exception from
					// createMedia leaves the element stored and returns false.
					MediaBatchService.updateBatchElement(batch);
					
					mediaService.createMedia(media);
					media.setBatchId(batch.getBatchId());
					return true;
				} else { return false;}
			} else {
				media.setBatchId(batch.getBatchId());
				return true;
			}
		} catch (Exception e) {
			logger.error("Error while saving the media " + media.getMediaId() + " in library database", e);
		}
		return false;
	}
	
	/**
	 * Reads each child element's lpsDir and name attributes into a new map, which replaces any
	 * earlier mapping; a repeated lpsDir keeps the last name.
	 */
	public void setBatchNameLpsMapping(String batchNameXml) throws Exception   {
		Element root = parseXml(batchNameXml).getRootElement();
		List<Element> batchElements = root.elements();
		
		if(batchElements != null) {
			batchNameLpsMapping = new HashMap<String, String>();
			for(Element elem :batchElements) {
				batchNameLpsMapping.put(elem.attributeValue("lpsDir"), elem.attributeValue("name"));
			}
		}
	}
	
	/**
	 * Each call builds its own SAXReader, so parses share no reader state.
	 */
	private static Document parseXml(String xml) throws Exception {
		SAXReader reader = new SAXReader();
		// Keep the parser from resolving external entities or DTDs
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return reader.read(new StringReader(xml));
	}
	
	/**
	 * Name resolution order: a mapped name for the LPS value, then the prefix, a space and the LPS
	 * value, and for media with no LPS value the numbered default name.
	 */
	private String getBatchName(Lps lps, String defaultBatchNamePrefix) {
		String batchName = null;
		String lpsValue = "";
		if (lps != null && lps.getLpsValue() != null) {
			lpsValue = lps.getLpsValue();
			if (batchNameLpsMapping != null) { /*Check for batch name mapped for this lps*/
				batchName = batchNameLpsMapping.get(lpsValue);
			}
		}
		if (StringUtils.isEmpty(batchName)) { /*Not specified in mapping, or there is no mapping*/
			if (StringUtils.isEmpty(lpsValue)) { /*No LPS value for this media*/
				// Worked trace with maxBatchSize 1000: calls 1 to 1000 raise batchSize to 1000 and
				// return "Migration -1". Call 1001 also returns "Migration -1", then resets
				// batchSize and moves to number 2, so the first number covers 1001 media.
				batchName = defaultBatchName + batchNumber;
				batchSize++;
				if (batchSize > maxBatchSize) {
					batchSize = 0;
					batchNumber++;
				}
			} else {
				batchName = defaultBatchNamePrefix + " " +lpsValue;
			}
		}
		return batchName;
	}
	public int getMaxBatchSize() {
		return maxBatchSize;
	}
	public void setMaxBatchSize(int maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}
	public String getDefaultBatchName() {
		return defaultBatchName;
	}
	public void setDefaultBatchName(String defaultBatchName) {
		this.defaultBatchName = defaultBatchName;
	}
}
