/*
 * Opens a ZIP archive given as a java.io.File for reading: init validates the resource and mounts
 * it through a ZipHelper, after which entry names can be listed and entries opened one reader at a
 * time. read returns null, so content comes only through openReader; close unmounts.
 */
package com.selmevia.publisher.common.io;

import java.io.File;
import java.io.Reader;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A "CharacterReader" that reads from a ZIP file
 * 
 * 
 */
public class ZipReader implements CharacterSteramReader {

	protected final Log logger = LogFactory.getLog(getClass());
	// this is the passed-in resource; init accepts only a "File"
	protected Object resource = null;
	protected File inputFile = null;
	protected ZipHelper zipHelper = null;

	@Override
	public void init() {
		// resource must be an existing java.io.File. Anything else, including null, fails with
		// ERROR_INVALID_FILE_NAME.
		if (resource != null && resource instanceof File) {
			logger.info("reading zip file: " + resource);
			try {
				zipHelper = new ZipHelper(((File) resource).toString());
				// isFile is checked first, so openArchiveFile, which calls mkdir on missing paths,
				// never runs for absent paths or directories.
				boolean status = ((File) resource).isFile() && zipHelper.openArchiveFile();
				if (!status) {
					throw new RuntimeException("ERROR_INVALID_FILE_NAME");
				}
			} catch (Exception fe) {
				throw new RuntimeException("ERROR_INVALID_FILE_NAME");
			}
		} else {
			throw new RuntimeException("ERROR_INVALID_FILE_NAME");
		}
	}

	public List<String> fileNames() {
		// Needs init first; before it zipHelper is null and this throws NullPointerException.
		return zipHelper.fileNames();
	}

	@Override
	public Object read() {
		return null;
	}

	@Override
	public void setResource(Object r) {
		this.resource = r;

	}

	@Override
	public Object getResource() {

		return this.resource;
	}

	@Override
	public void close() {
		if (zipHelper != null) {
			try {
				zipHelper.closeArchiveFile();
			} catch (Exception ie) {
				throw new RuntimeException("ERROR_INPUT");
			}
		}
	}

	@Override
	public Reader openReader(String file) {
		return zipHelper.openReader(file);
	}

	@Override
	public void closeReader() {
		zipHelper.closeReader();

	}

}
