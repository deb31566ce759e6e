package com.selmevia.orion.editor.support;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatch;
import com.selmevia.orion.editor.domain.MediaVo;

import java.io.File;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * Generates batch and media ids and builds editor media from uploaded files.
 */
public interface MediaGeneratorDAO
{

	public void initialize();

	/**
	 * gets the next batch id for the collection from sequence
	 * 
	 * @param String $collectionId: the id of the collection the batch will be in
	 * @return int: the next batch id
	 */
	public abstract int generateBatchId(String collectionId);

	/**
	 * gets the next media id for the collection from sequence
	 * 
	 * @param String $collectionId: the id of the collection the media will be in
	 * @return long: the next media id
	 */
	public abstract long generateMediaId(String collectionId);

	/**
	 * returns the base directory where all media for all collections is stored
	 * 
	 * @return String: the base media directory
	 */
	public abstract String getBaseMediaDir();

	/**
	 * returns the base URL used to access batch media
	 * 
	 * @return String: the URL
	 */
	public abstract String getBaseMediaURL();

	/**
	 * sets the base media directory
	 * 
	 * @param String $dir: the absolute pathname
	 */
	public abstract void setBaseMediaDir(String dir);

	/**
	 * sets the base media URL
	 * 
	 * @param String $baseURL: the URL
	 */
	public abstract void setBaseMediaURL(String baseURL);

	/**
	 * gets a string listing the file extensions supported in batch uploads
	 * 
	 * @return String
	 */
	public abstract String getSupportedUploadFormats();

	public List<MediaVo> processBatchMedia(Collection collection, MediaBatch batch, List<File> files);
	public void processSupplMedia(Collection collection, MediaBatch batch, List<File> files, MediaVo mediaVo);
	public Media addMediaFilesData(MediaBatch batchMedia, List<ImageFile> files) throws Exception;
	public List<MediaVo> generateEditorMedia(MediaBatch batch);
	/**
	 * Same as the single-argument form, but also receives a list of receipt JSON objects.
	 */
	public List<MediaVo> generateEditorMedia(MediaBatch batch, List<JSONObject> receiptJsons);
	public void processBookTextOnly(Collection collection, List<String> fileNames);
	
}
