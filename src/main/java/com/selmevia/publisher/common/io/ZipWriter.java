/*
 * Builds a ZIP archive from string entries: init takes the target java.io.File from setResource
 * and, with tempFileUsed (the default), creates the archive at the target path plus .tmp, which
 * ZipHelper's detector treats as ZIP. Each write(contents, filename) opens, fills and closes one
 * entry. close unmounts to commit the archive, then deletes the target and renames the temp file
 * onto it.
 */
package com.selmevia.publisher.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipWriter implements CharacterStreamWriter {
	public final static String ERROR_INVALID_FILE_NAME = "INVALID_FILE_NAME";
	public final static String ERROR_FILENAME_REQUIRED_FOR_ZIP = "FILENAME_REQUIRED_FOR_ZIP";
	public final static String ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE = "ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE";
	public static final String suffix = ".tmp";

	// this is the passed-in resource; init accepts only a "File" to write to
	protected Object resource = null;

	protected ZipHelper zipHelper = null;

	protected int count = 0;
	protected File tempFile;
	protected File outputFile = null;
	protected final Log logger = LogFactory.getLog(getClass());
	protected boolean tempFileUsed = true;
	protected boolean lastRenameSuccessful = false;

	/**
	 * Synchronized because every write goes through the ZipHelper's single out field.
	 */
	@Override
	public synchronized void write(Object... objects) {
		// objects[0] is fileContents(String)
		// objects[1] is filename(String)
		if (objects == null) {
			return;
		}
		String filename = null;

		// An array with fewer than two elements throws ArrayIndexOutOfBoundsException; both
		// elements must be non-null Strings, else FILENAME_REQUIRED_FOR_ZIP.
		if (objects[1] != null && (objects[1] instanceof String)
				&& objects[0] != null && (objects[0] instanceof String)) {
			filename = (String) objects[1];
			String contents = (String) objects[0];

			// Names containing template are not counted; counted entries 100, 200 and so on are
			// logged.
			if (!filename.contains("template") ) {
			count++;
				if (count % 100 == 0) {
					logger.info("write(): Writing entry " + count + ", " + filename);
				}
			}

			openWriter(filename);

			zipHelper.writeFileIntoZipFile(contents);

			closeWriter();
		} else {
			throw new RuntimeException(
					ERROR_FILENAME_REQUIRED_FOR_ZIP);
		}
	}

	public int count() {
		return zipHelper.count();
	}

	public boolean contains(String entryName) {
		return zipHelper.contains(entryName);
	}

	protected void initOutForZIP(String filePath) throws FileNotFoundException,
			IOException {
		logger.info("writing:" + filePath + ".tmp");
		// Without the suffix the target itself must have an extension the detector knows as an
		// archive.
		if (!tempFileUsed) {

			tempFile = new File(filePath);
		} else {
			tempFile = new File(filePath + ".tmp");
		}
		zipHelper = new ZipHelper(tempFile.toString());
		zipHelper.openArchiveFile();

	}

	@Override
	public void init() {
		// Reset so progress numbering starts over for each output.
		count = 0;
		if (resource != null && resource instanceof File) {
			outputFile = (File) resource;
			String filePath = outputFile.getAbsolutePath();
			String fileName = outputFile.getName();
			if (filePath == null || filePath.length() == 0 || fileName == null
					|| fileName.length() == 0) {
				throw new RuntimeException(ERROR_INVALID_FILE_NAME);
			}

			try {
				initOutForZIP(filePath);

			} catch (Exception ie) {
				// Any initialization failure collapses to this code; the cause is dropped.
				throw new RuntimeException(ERROR_CANNOT_INIT_OUTPUT_ZIP_FILE);
			}
		} else {
			String resourceStr = resource!=null?resource.toString():"";			
			throw new RuntimeException("ERROR_NO_OUTPUT_FILE_NAME");
		}
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		// The open entry is closed first so its buffered text is flushed before the unmount
		// commits the archive.
		closeWriter();
		zipHelper.closeArchiveFile();
		if (tempFileUsed) {
			// The target is deleted first, result ignored; if the rename fails the archive stays
			// at the .tmp path and lastRenameSuccessful is false.
			outputFile.delete();
			lastRenameSuccessful = tempFile.renameTo(outputFile);
			logger.info("temp file renamed to: " + outputFile.getAbsolutePath());
			logger.info("rename success: " + lastRenameSuccessful);
		}

		logger.info("Finished writing: " + outputFile.getName());
	}

	@Override
	public void closeFiles() {
		logger.info("closing writer for a zip item and closing the archive file: "
				+ outputFile.getName());
		closeWriter();
		zipHelper.closeArchiveFile();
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
	public Writer openWriter(String file) {
		return zipHelper.openWriter(file);
	}

	@Override
	public void closeWriter() {
		zipHelper.closeWriter();

	}

	@Override
	public synchronized void write(Object o) {
		if (o != null) {
			zipHelper.writeFileIntoZipFile(o.toString());
		}
	}

	/**
	 * @return the tempFileUsed
	 */
	public boolean getTempFileUsed() {
		return tempFileUsed;
	}

	/**
	 * @param b
	 *            the tempFileUsed to set
	 */
	public void setTempFileUsed(boolean b) {
		tempFileUsed = b;
	}

}
