/*
 * Puts files into media batches through the editor's media manager, media generator and
 * repository, and records the results as Media records. importMedia adds files to a given or new
 * batch, turns them into media values and saves each one; importSupplMedia attaches extra files to
 * an existing media, uploading to cloud storage and/or processing locally as the collection's
 * settings decide, then saves and reindexes that media in Solr. The createBatch overloads and the
 * default batch helpers build date-based batch names and find or create batches through the
 * synchronized getBatchByName.
 */
package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.MediaBatchElementConstants;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaBatchService;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.media.storage.ExternalStorageUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class MediaImporter {

	private static final Logger logger = Logger.getLogger(MediaImporter.class);

	private Editor inscribe = null;

	public MediaImporter(Editor inscribe) {
		this.inscribe = inscribe;
	}

	/**
	 * A positive batchId adds the files to that batch; zero or below (the watch job passes -1
	 * outside a batch folder) creates a new unnamed batch owned by the user's id. A failure in
	 * that step is only logged, leaving batch null for processBatchMedia.
	 */
	public List<MediaVo> importMedia(long batchId, List<File> mediaFiles, Collection collection, User user, String comment) {
		MediaBatch batch = null;

		try {
			if (batchId > 0) {
				batch = inscribe.getMediaManager().addBatchElements(collection, batchId, mediaFiles);
			} else {
				batch = inscribe.getMediaManager().createBatch(collection, null, String.valueOf(user.getId()), mediaFiles);
			}
		} catch (Exception e) {
			logger.error("MediaVo creation failed ", e);
		}

		List<MediaVo> editorMediaList = inscribe.getMediaGenerator().processBatchMedia(collection, batch, mediaFiles);

		// A null or empty list from the generator means nothing is saved, and that same value is
		// returned.
		if (editorMediaList != null && editorMediaList.size() > 0) {
			for (MediaVo mediaVo : editorMediaList) {
				// Each media is marked uploaded, owned by the user and given status "1" before
				// saving; a failed save is logged and the loop goes on, so the returned list can
				// hold media that were never stored.
				mediaVo.setMetaInfo(user, "uploaded");
				mediaVo.setOwner(user.getId());
				mediaVo.setStatus("1");
				try {
					inscribe.getRepository().saveRecord(collection.getId(), Template.entityType.Media, mediaVo.getId(), mediaVo.getDocument(),
							user, true);

				} catch (Exception e) {
					logger.error("MediaVo Xml could not be saved in repository-", e);
				}
			}
		}

		return editorMediaList;
	}

	public void importSupplMedia(long batchId, MediaVo srcMedia, List<File> mediaFiles, Collection collection, User user, String comment)
			throws Exception {
		MediaBatch batch = null;
		 
		// Unlike importMedia, no batch is created here, so the caller must pass an existing
		// positive batch id.
		if(batchId <=0){
		logger.error("import Supplement media failed.Invalid Batch");
		throw new Exception("Invalid batch");
		}
		Map<File,String> fileChecksumMap = new HashMap<File,String>();
		try {

			// A file whose checksum fails is left out of the map, so it gets no batch element,
			// upload or link below, though processSupplMedia still receives the full mediaFiles
			// list.
			for(File file: mediaFiles){
				String checksumValue = null;
				try {
					checksumValue = ExternalStorageUtil.generate64EncodedCrc32C(file);
					fileChecksumMap.put(file, checksumValue);
				} catch (IOException e) {
					logger.error("error generating checksum");
					
				}
			}
			// srcMedia's id must parse as a long; a parse error, like any failure here, is logged
			// and rethrown.
			batch = inscribe.getMediaManager().addBatchElements(collection, batchId, Long.parseLong(srcMedia.getId()),fileChecksumMap,
					MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
		} catch (Exception e) {
			logger.error("MediaVo creation failed ", e);
			throw e;
		}
		
		// Cloud upload runs only when both the collection and its storage property enable it for
		// SUPPL elements; when it is off, local processing always runs, and when it is on, local
		// runs only if the property also enables it.
		boolean isCloudEnabled = collection.isCloudEnabled()? collection.getCloudStorageProperty().isCloudEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString()):false;
		boolean isLocalEnabled = false;
		if(!isCloudEnabled){
			isLocalEnabled = true;
		}else{
			isLocalEnabled = !collection.isCloudEnabled()?true : collection.getCloudStorageProperty().isLocalEnabled(MediaBatchElementConstants.BATCH_ELEMENT_TYPE.SUPPL.toString());
		}
		
		if(isCloudEnabled){

			ExternalStorageDAO gss = inscribe.getMediaManager().getGoogleStorageService();
			// The same metadata map, holding the owner's username and the source media id, goes
			// with every upload.
			Map<String, String> metadata = new HashMap<String,String>();
			metadata.put("owner", user.getUsername());
			metadata.put("libraryMediaId", srcMedia.getId());
			Map<Integer, Object> cloudResponse = null;
			for (Map.Entry<File, String> fileChecksum : fileChecksumMap.entrySet()) {
				// Every checksummed file must have a batch element with the same name; otherwise
				// the exception ends the method before the remaining uploads and the save.
				MediaBatchElement mbe =batch.getBatchElementByName(fileChecksum.getKey().getName());
				if(mbe == null){
					throw new Exception("could not find the batch element "+ fileChecksum.getKey().getName());
				}
				mbe.setGoogleCloudStatus(MediaBatchElementConstants.CLOUD_UPLOAD_STARTED);
				// The path is built from the element type, the batch id and the base name of the
				// source media's file (for "scan.tif" that is "scan"), plus the element's source
				// file name.
				String destinationPath = ExternalStorageUtil.getStoragePath(collection.getId(),new String[]{mbe.getElementType(),String.valueOf(batchId),FilenameUtils.getBaseName(srcMedia.getFileName())},mbe.getSrcFileName(),gss );
				cloudResponse =gss.insertIntoBucket(collection.getId(),fileChecksum.getKey(),destinationPath,metadata,fileChecksum.getValue());
				// A null response marks the element as errored, and addSupplMedia then gets a null
				// response; on success the file creation time serves as both last check time and
				// upload time.
				if(cloudResponse!=null){
					mbe.setGoogleCloudStatus(MediaBatchElementConstants.CLOUD_UPLOAD_COMPLETED);
					mbe.setGoogleCloudLastCheckTime(String.valueOf(cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
					mbe.setGoogleCloudUploadTime(String.valueOf(cloudResponse.get(ExternalStorageDAO.CLOUD_FILE_CREATION_TIME)));
					
					
				}else{
					mbe.setGoogleCloudStatus(MediaBatchElementConstants.CLOUD_UPLOAD_ERROR);
				}
				
				MediaBatchService batchService = new MediaBatchService();
				batchService.updateBatchElement(batch, mbe);
				//Add the supplementary file to the media
				srcMedia.addSupplMedia(fileChecksum.getKey(), mbe, ExternalStorageDAO.CLOUD_SOURCE.GOOGLE, user,cloudResponse, metadata);
			}
		}
		
		
		// Any failure in the local block, including a missing batch element, is logged and
		// swallowed here, so the source media is still saved below.
		try {
			if(isLocalEnabled){
				try {
					inscribe.getMediaGenerator().processSupplMedia(collection, batch, mediaFiles, srcMedia);
				} catch (Exception e) {
					logger.error("Error while processing suppl file",e);
					throw e;
				}
				for (Map.Entry<File, String> fileChecksum : fileChecksumMap.entrySet()) {
					MediaBatchElement mbe =batch.getBatchElementByName(fileChecksum.getKey().getName());
					if(mbe == null){
						throw new Exception("could not find the batch element "+ fileChecksum.getKey().getName());
					}
					// When the cloud loop already ran, the supplementary entry exists and only its
					// local status is updated; otherwise it is added with no cloud source,
					// response or metadata.
					if(!isCloudEnabled){
						srcMedia.addSupplMedia(fileChecksum.getKey(), mbe,null, user,null,null);
					}else{
						srcMedia.updateSupplMediaLocalStatus(fileChecksum.getKey().getName(), mbe.getElementType(), user);
					}
				}
			}

			
		} catch (Exception e1) {
			logger.error("Error while updating suppl Media status in src media "+ srcMedia.getId(), e1);

		}
		try {
			

			// The record is saved before the Solr update; a failure in either is rethrown to the
			// caller.
			inscribe.getRepository().saveRecord(collection.getId(), Template.entityType.Media, srcMedia.getId(), srcMedia.getDocument(), user,
					true);
			
			List<MediaVo> mediaList = new ArrayList<MediaVo>();
			mediaList.add(srcMedia);
			inscribe.updateMediasInSolr(collection.getId(), mediaList, user, true);


		} catch (Exception e) {
			logger.error("MediaVo Xml could not be saved in repository-", e);
			throw e;
		}

	}

	/**
	 * Returns -1 when creation fails. The null name and null file list go straight to the media
	 * manager, unlike the overloads below, which make up a name.
	 */
	public long createBatch(Collection collection, String batchName, User user) {
		long batchId = -1;
		try {
			MediaBatch batch = inscribe.getMediaManager().createBatch(collection, batchName, String.valueOf(user.getId()), null);
			batchId = batch.getBatchId();
		} catch (Exception e) {
			logger.error("Batch creation failed", e);
		}
		return batchId;
	}

	public MediaBatch createBatch(LunaCollectionId collectionId, String batchName, String userId) {
		Collection collection = CollectionService.getCollectionById(collectionId);
		return createBatch(collection, batchName, userId);
	}

	public MediaBatch createBatch(Collection collection, String batchName, String userId) {
		return createBatch(collection, batchName, false, userId);
	}

	public MediaBatch createBatch(Collection collection, String batchName, boolean isBookBatch, String userId) {
		MediaBatch batch = null;
		try {
			// The default name is the manager's prefix followed by the year, the full month name,
			// the day of month and the current millisecond field, joined by hyphens.
			if (batchName == null) {
				Calendar calendar = new GregorianCalendar();
				batchName = inscribe.getMediaManager().getDefaultBatchNamePrefix() + calendar.get(Calendar.YEAR) + "-"
						+ new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)] + "-" + calendar.get(Calendar.DAY_OF_MONTH) + "-"
						+ calendar.get(Calendar.MILLISECOND);
			}
			// Errors from either creation path are logged and the method returns null.
			if (!isBookBatch) {
				batch = inscribe.getMediaManager().createBatch(collection, batchName, userId, null);
			} else {
				batch = inscribe.getMediaManager().createBookBatch(collection, batchName, userId, null);
			}
		} catch (Exception e) {
			logger.error("Batch creation failed", e);
		}

		return batch;
	}

	/**
	 * One default batch per month: the prefix plus year and month name, found or created as a
	 * non-book batch; -1 comes back if none is obtained.
	 */
	public long getDefaultBatchId(Collection collection, User user) throws Exception {
		long batchId = -1;
		Calendar calendar = new GregorianCalendar();
		String batchName = inscribe.getMediaManager().getDefaultBatchNamePrefix() + calendar.get(Calendar.YEAR) + "-"
				+ new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)];
		MediaBatch mediaBatch = getBatchByName(collection, batchName, false, user, true);
		if (mediaBatch != null) {
			batchId = mediaBatch.getBatchId();
		}
		return batchId;
	}
	
	/**
	 * Starts from the moved-batch prefix, with the book prefix and "-" for book batches, plus year
	 * and month. If that batch already holds an element named mediaName, a name from the
	 * copied-batch prefix with " hour:minute:second" added (unpadded, e.g. " 9:5:7") is found or
	 * created instead.
	 */
	public MediaBatch getDefaultMoveBatch(LunaCollectionId lcId, User user, boolean isBookBatch, String mediaName) throws Exception {
		Calendar calendar = new GregorianCalendar();
		StringBuilder batchName = new StringBuilder(inscribe.getMediaManager().getMovedBatchNamePrefix());
		if(isBookBatch){
			batchName.append(inscribe.getMediaManager().getBookBatchPrefix()).append("-");
		}
	
		batchName.append(calendar.get(Calendar.YEAR)).append("-")
				.append(new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]);
		MediaBatch batch = getBatchByName(CollectionService.getCollectionById(lcId), batchName.toString(), isBookBatch, user, true);
		if(batch != null){
			MediaBatchElement mbe = batch.getBatchElementByName(mediaName);
			if(mbe != null){
				batchName = new StringBuilder(inscribe.getMediaManager().getCopiedBatchNamePrefix());
				if(isBookBatch){
					batchName.append(inscribe.getMediaManager().getBookBatchPrefix()).append("-");
				}
				batchName.append(calendar.get(Calendar.YEAR)).append("-").append(new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]);
				batchName.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE));
				batchName.append(":").append(calendar.get(Calendar.SECOND));
				
				batch = getBatchByName(CollectionService.getCollectionById(lcId), batchName.toString(), isBookBatch, user, true);
			}
		}

		return batch;
	}
	
	/**
	 * Same as getDefaultMoveBatch, except both the monthly name and the timestamped fallback use
	 * the copied-batch prefix.
	 */
	public MediaBatch getDefaultCopyBatch(LunaCollectionId lcId, User user, boolean isBookBatch, String mediaName) throws Exception {
		Calendar calendar = new GregorianCalendar();
		StringBuilder batchName = new StringBuilder(inscribe.getMediaManager().getCopiedBatchNamePrefix());
		if(isBookBatch){
			batchName.append(inscribe.getMediaManager().getBookBatchPrefix()).append("-");
		}
	
		batchName.append(calendar.get(Calendar.YEAR)).append("-")
				.append(new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]);
		MediaBatch batch = getBatchByName(CollectionService.getCollectionById(lcId), batchName.toString(), isBookBatch, user, true);
		if(batch != null){
			MediaBatchElement mbe = batch.getBatchElementByName(mediaName);
			if(mbe != null){
				batchName = new StringBuilder(inscribe.getMediaManager().getCopiedBatchNamePrefix());
				if(isBookBatch){
					batchName.append(inscribe.getMediaManager().getBookBatchPrefix()).append("-");
				}
				batchName.append(calendar.get(Calendar.YEAR)).append("-").append(new DateFormatSymbols().getMonths()[calendar.get(Calendar.MONTH)]);
				batchName.append(" ").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").append(calendar.get(Calendar.MINUTE));
				batchName.append(":").append(calendar.get(Calendar.SECOND));
				
				batch = getBatchByName(CollectionService.getCollectionById(lcId), batchName.toString(), isBookBatch, user, true);
			}
		}

		return batch;
	}

	/**
	 * Synchronized on this importer, so only calls through the same instance are serialized
	 * between lookup and creation. Book batches are looked up with the extra argument 1, and a
	 * failed creation still returns null.
	 */
	private synchronized MediaBatch getBatchByName(Collection collection, String batchName, boolean isBookBatch, User user, boolean createIfNotFound) throws Exception {
		MediaBatch batch = null;
		if (isBookBatch) {
			batch = inscribe.getMediaManager().getBatchByName(collection, batchName, 1);
		} else {
			batch = inscribe.getMediaManager().getBatchByName(collection, batchName);
		}
		if (batch == null && createIfNotFound) {
			batch = createBatch(collection, batchName, isBookBatch, String.valueOf(user.getId()));
		}

		return batch;
	}

}
