/*
 * Rebuilds media batch elements and resolution rows in the media database from the media documents
 * in the editor repository. rebuild runs rebuildMediaBatchElements and then commit, even if the
 * rebuild threw. Batches are cached by id in mediaBatchMap, which is preloaded for the collection.
 * Any batch that gains an element is put in mediaBatchChangeList, which commit persists; neither
 * map is cleared, so their state carries over to later calls on the same instance. For each media
 * with a batch id, a missing batch is created under that id and a missing element is added.
 * Resolutions are rewritten when the database has none or a different count.
 */
package com.selmevia.orion.editor.domain.service;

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
import com.selmevia.orion.editor.domain.Template;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class crawls through all media xml documents and builds associated MediaBatchElements on the fly for each media found with the correct association to a <tt>MediaBatch</tt>.<br>
 * If the <tt>MediaBatch</tt> doesn't exist, it will create it on the fly with the built-in default name declared in {@link #REBUILT_BATCH_NAME_PREFIX}.
 *
 */
public class MediaBatchElementsRebuilder extends Editor
{
	
	private final static Logger logger = Logger.getLogger(MediaBatchElementsRebuilder.class);
	private static final String REBUILT_BATCH_NAME_PREFIX = "REBUILT ";
	private boolean enabled;
	/**
	 * When false, only batch elements are rebuilt and resolution rows are left alone.
	 */
	private boolean isRebuildMediaResFiles = true;
	private Map<Long, MediaBatch> mediaBatchMap = new HashMap<Long, MediaBatch>();	
	private Map<Long, MediaBatch> mediaBatchChangeList = new HashMap<Long, MediaBatch>(); // List of MediaBatches to commit.
	
	public MediaBatchElementsRebuilder()
	{
	}
	
	/**
	 * Exceptions from loading ids, the collection or the media documents propagate, while errors
	 * for a single media are logged and that media is skipped.
	 */
	public void rebuildMediaBatchElements(LunaCollectionId lunaCollectionId, User user) throws Exception
	{
		MediaBatchService mediaBatchService = new MediaBatchService();
		List<String> mediaIdList = getAllMediaIds(lunaCollectionId);
		Collection collection = CollectionService.getCollectionById(lunaCollectionId);
		loadMediaBatches(collection);	
		if (user==null) { user=new User(); }
		
		if (mediaIdList != null)
		{
			for (String mediaId : mediaIdList)
			{
				MediaVo mediaVo = getMediaXml(lunaCollectionId, mediaId, true);
				if (mediaVo != null)
				{
					String sBatchId = mediaVo.getBatchId();
					// Media documents without a batch id are skipped, and a non-numeric id is
					// logged and skipped.
					if (sBatchId == null) { continue;}
					long batchId;
					try { batchId = Long.parseLong(sBatchId);} catch(NumberFormatException nfe) { logger.error("Invalid batch id for media: "+mediaId, nfe); continue; }
					String userId = mediaVo.getOwner();
					String filename = mediaVo.getFileName();
					
					int batchType = mediaVo.isBook() ? 1 : 0;
					int mediaType = 0;
					// A media type that does not parse leaves 0.
					try { mediaType = Integer.parseInt(mediaVo.getMediaType());} catch(NumberFormatException nfe) {}
					
					String lps = mediaVo.getLpsValue();
					try
					{
						// Get the existing batch from the cached map or create it
						if (!mediaBatchMap.containsKey(batchId))
						{
							MediaBatch newBatch = mediaBatchService.getMediaBatchByBatchId(batchId, collection);
							if (newBatch == null)
							{
								// The new batch is owned by -1 when the document has no owner,
								// gets a "REBUILT " name and is stored under the document's own
								// batch id, so later media with that id reuse it from the cache.
								newBatch = new MediaBatch(collection, userId==null ? -1 : Long.parseLong(userId), generateBatchName(), -2, new Lps(lps), null);
								newBatch.setBatchId(batchId);
								new MediaBatchService().createMediaBatch(newBatch, false);
							}
							mediaBatchMap.put(batchId, newBatch);
						}
						
						// Once a batch is in the change list, the same object is used, so elements
						// added earlier in this run keep accumulating on it.
						MediaBatch thisBatch = mediaBatchChangeList.get(batchId);
						if (thisBatch == null){ thisBatch = mediaBatchMap.get(batchId);}
						
						// A batch recorded for a different collection is not modified for this
						// media.
						if (thisBatch.getCollection().getId() != collection.getId())
						{
							logger.error("Batch belongs to a different collection! [ID: "+batchId+"] Skipping media [ID:" + mediaId + "]");
							continue;
						}
						
						// Find the corresponding media
						Media media = findMediaInBatch(Long.parseLong(mediaId), thisBatch);
						
						// rebuild the batchelements of the existing batch
						MediaBatchElement mbe = findBatchElement(Long.parseLong(mediaId), thisBatch, collection);
						// A lookup error aborts processing of this media.
						if (mbe==null)
						{
							media = new Media(lunaCollectionId, Long.parseLong(mediaId), mediaType, new Lps(lps), filename);
							MediaBatchElement batchElement = new MediaBatchElement(null /*batch*/, filename);
							batchElement.setMedia(media);
							batchElement.setElementStatus(MediaBatchElement.PROCESSED_SUCCESS);
							thisBatch.addBatchElement(batchElement);							
							logger.info("Rebuilding Batch "+thisBatch.getBatchId()+" Batch Element "+batchElement.getBatchElementId()+" Filename: "+batchElement.getSrcFileName());
							mediaBatchChangeList.put(batchId, thisBatch);
						}
						
						List<ImageResFile> resFiles = findMediaResolutions(lunaCollectionId, Long.parseLong(mediaId));
						if (isRebuildMediaResFiles)
						{
							if (media == null)
							{
								media = new Media(lunaCollectionId, Long.parseLong(mediaId), mediaType, new Lps(lps), filename);
							}
							else if (media.getLunaCollectionId() == null)
							{
								media.setLunaCollectionId(lunaCollectionId);
							}							
							List<ImageResFile> repoResFiles = mediaVo.getMediaInfoList();
							// Rebuild all resolutions for the media between Repository and Media Manager
							boolean isRebuildRequired = false;
							// The rebuild runs when the database has no resolutions or a different
							// count from the document. Example: 3 in the document and 2 stored
							// deletes the stored rows and adds 3. Equal counts skip the rebuild
							// even if the contents differ.
							if (resFiles==null || resFiles.size() == 0)
							{
								isRebuildRequired = true;
							}
							else if (repoResFiles.size() != resFiles.size()){
								isRebuildRequired = true; 
								removeMediaResFiles(media);
							}
							if (isRebuildRequired)
							{
								media.setImageFiles(repoResFiles);
								logger.info("Rebuilding "+repoResFiles.size()+" resolution sizes for media: "+media.getMediaId()+" filename: "+media.getFileName());
								addMediaResFiles(media);
							}
						}
					}
					catch (Exception e)
					{
						logger.error("Error in process media: "+mediaId, e);
					}					
				}
			}
		}
	}
	
	/**
	 * A batch whose update fails is logged and the remaining batches are still committed.
	 */
	private void commit()
	{
		// Persist every batch that received rebuilt batch elements
		logger.info("Change List contains "+mediaBatchChangeList.size()+" batches to commit.");
		if (!mediaBatchChangeList.isEmpty())
		{
			java.util.Collection<MediaBatch> mbs = mediaBatchChangeList.values();
			for (MediaBatch mb : mbs)
			{
				try
				{
					logger.info("Committing batch: ["+mb.getBatchId()+"] "+mb.getBatchName());
					MediaBatchService.updateMediaBatch(mb);
				}
				catch (SQLException e)
				{
					logger.error("Error in committing batch: "+mb.getBatchId(), e);
				}
			}
		}
	}

	private List<String> getAllMediaIds(LunaCollectionId lunaCollectionId)
	{
		return getRepository().getIds(lunaCollectionId, Template.entityType.Media);
	}
	
	/**
	 * commit runs even after a failed rebuild, so batches changed before the failure are still
	 * persisted.
	 */
	public void rebuild(LunaCollectionId lunaCollectionId, User user) 
	{
		try 
		{
			rebuildMediaBatchElements(lunaCollectionId, user);
		} 
		catch (Exception e) 
		{
			logger.error("Failed rebuilding batches for collection " + lunaCollectionId, e);
		}
		commit();
	}
	
	@Override
	public void initialize() {
		
	}
	
	/**
	 * Each listed batch is fetched again by id and that result is cached. An SQLException is
	 * printed, which can leave the map partly filled.
	 */
	private void loadMediaBatches(Collection collection)
	{
		MediaBatchService mediaBatchService = new com.selmevia.inscribe.service.MediaBatchService();
		try
		{
			List<MediaBatch> mediaBatches = mediaBatchService.getMediaBatchesByCollection(collection);
			if (mediaBatches != null)
			{
				for (MediaBatch mb : mediaBatches)
				{
					MediaBatch loadedBatch = mediaBatchService.getMediaBatchById(mb.getBatchId(), collection);
					mediaBatchMap.put(mb.getBatchId(), loadedBatch);
				}
			}
		} 
		catch (SQLException sqle){sqle.printStackTrace();}
	}
	
	/**
	 * The name is the prefix followed by the string form of a new SimpleDate.
	 */
	private String generateBatchName()
	{
		return REBUILT_BATCH_NAME_PREFIX + new SimpleDate();
	}
	
	private Media findMediaInBatch(long mediaId, MediaBatch mediaBatch)
	{
		if (mediaBatch != null)
		{
			List<MediaBatchElement> mbes = mediaBatch.getBatchElements();
			if (mbes != null)
			{
				for (MediaBatchElement mbe : mbes)
				{
					if (mbe.getMedia() != null && mbe.getMediaId() == mediaId)
					{
						return mbe.getMedia();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * A null batch gives null, and a database error is rethrown unchecked, which aborts the
	 * current media in the caller.
	 */
	private MediaBatchElement findBatchElement(long mediaId, MediaBatch mediaBatch, Collection collection)
	{
		MediaBatchElement element = null;
		if (mediaBatch != null)
		{
			MediaBatchService mediaBatchService = new MediaBatchService();
			try
			{
				element = mediaBatchService.getRawMediaBatchElement(mediaBatch.getBatchId(), mediaId, collection);
			} catch(SQLException sqle){throw new RuntimeException(sqle);}
		}
		return element;
	}
	
	private List<ImageResFile> findMediaResolutions(LunaCollectionId lunaCollectionId, long mediaId)
	{
		List<ImageResFile> resFiles = new ArrayList<ImageResFile>();
		MediaService mediaService = new MediaService();
		try
		{
			// On error an exception is thrown, so the caller does not rebuild the resolutions.
			resFiles = mediaService.getMediaResolutions(lunaCollectionId, mediaId);
		}catch (Exception e){throw new RuntimeException(e);}
		return resFiles;
	}
	
	/**
	 * Returns false and prints the stack trace when adding resolutions throws.
	 */
	private boolean addMediaResFiles(Media media)
	{
		MediaService mediaService = new MediaService();
		try
		{
			return mediaService.addMediaResolutions(media);
		} catch (Exception e) { e.printStackTrace(); return false;}
	}

	/**
	 * A failed delete is only printed, and the caller still goes on to add the document's
	 * resolutions.
	 */
	private void removeMediaResFiles(Media media)
	{
		MediaService mediaService = new MediaService();
		try
		{
			mediaService.deleteMediaResolutions(media.getMediaId(), media.getLunaCollectionId());
		} catch (Exception e) {e.printStackTrace();}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isRebuildMediaResFiles() {
		return isRebuildMediaResFiles;
	}

	public void setRebuildMediaResFiles(boolean isRebuildMediaResFiles) {
		this.isRebuildMediaResFiles = isRebuildMediaResFiles;
	}	
	
}
