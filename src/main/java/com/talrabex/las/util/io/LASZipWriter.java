/*
 * Writes string contents as named entries of a zip archive, staging them in a temp file beside the
 * target. Callers set a File resource, call init to open the temp zip, call write once per entry,
 * and then call close, which moves the temp file into place. The outcome of that final rename is
 * kept in lastRenameSuccessful instead of being thrown.
 */
package com.talrabex.las.util.io;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LASZipWriter implements InsightWriter {
	
	public static final String INVALID_FILE_NAME = "INVALID_FILE_NAME";
	public static final String FILENAME_REQUIRED_FOR_ZIP = "FILENAME_REQUIRED_FOR_ZIP";
	
	/**
	 * Appended to the full path, so /data/out.zip is staged as /data/out.zip.tmp in the same
	 * directory.
	 */
	public static final String suffix = ".tmp";

	protected Object resource = null;
	protected File tempFile;
	protected File outputFile  = null;
	protected ZipOutputStream out = null;
	
	protected final Log logger = LogFactory.getLog(getClass());
	/**
	 * renameTo reports failure by returning false rather than by throwing, so callers read this
	 * flag after close.
	 */
	protected boolean lastRenameSuccessful = false;

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#close()
	 */
	public void close() throws LASException {
		if (out != null) {
			try {
				out.close();
			} catch (IOException ie) {
				ExceptionUtil.throwLASException(
					"error.while-writing",
					resource.toString());
			}
		}
		
		// replace the output file with the finished temp file
		outputFile.delete();
		// The old output file is deleted first so that the finished temp file can take its name;
		// if the rename fails, the written data stays in the .tmp file.
		lastRenameSuccessful = tempFile.renameTo(outputFile);
		logger.info("temp file renamed to: " + outputFile.getAbsolutePath());
		logger.info("rename success: " + lastRenameSuccessful);
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#flush()
	 */
	public void flush() throws LASException {
		try {
			if (out != null) {
				out.flush();
			}
		} catch (IOException ie) {
			String resourceStr = resource != null ? resource.toString() : "";
			ExceptionUtil.throwLASException(
				"error.while-writing",
				resourceStr);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#getResource()
	 */
	public Object getResource() {
		return this.resource;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#init()
	 */
	public void init() throws LASException {
		if (resource != null && resource instanceof File) {
			outputFile  = (File)resource;
			String filePath = outputFile.getAbsolutePath();
			String fileName = outputFile.getName();
			// getName returns an empty string for a root path, so new File("/") is rejected here.
			if (filePath == null ||
				filePath.length() == 0 ||
				fileName == null ||
				fileName.length() == 0) {
				
				ExceptionUtil.throwLASException(
					"error.invalid-file-name",
					fileName);
			}
			
			try {
				initOutForZIP(filePath, fileName);
			} catch (Exception ie) {
				ExceptionUtil.throwLASException(
					"error.init-output-zip-file",
					fileName);
			}
		} else {
			String resourceStr = resource != null ? resource.toString() : "";
			ExceptionUtil.throwLASException(
				"error.no-output-file-name",
				resourceStr);
		}
	}
	
	protected void initOutForZIP(String filePath, String fileName) throws FileNotFoundException, IOException {
		tempFile = new File(filePath + suffix);
		out = new ZipOutputStream(new FileOutputStream(tempFile));		
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#setResource(java.lang.Object)
	 */
	public void setResource(Object r) {
		this.resource = r;
	}

	/* (non-Javadoc)
	 * @see com.talrabex.las.util.io.InsightWriter#write(java.lang.Object[])
	 */
	public synchronized void write(Object...objects) throws LASException {
		// A null argument array writes nothing; otherwise callers pass the content first and the
		// entry name second.
		if (objects == null) return;
		
		// objects[1] is the entry name, objects[0] the entry content
		if (objects[1] != null && objects[1] instanceof String) {
			String filename = objects[1].toString();
			try {
				
				// Starting a new entry closes the previous one; a name already used in this
				// archive makes ZipOutputStream throw, and that is reported as a write error.
				out.putNextEntry(new ZipEntry(filename));
			} catch (IOException ie) {
			    ie.printStackTrace();
				ExceptionUtil.throwLASException(
				    "error.while-writing",
				    filename);
			}
		} else {
			ExceptionUtil.throwLASException(
				"error.file-name-required-for-zip");
		}
		
		// Content that is null or not a String leaves the entry just created empty.
		if (objects[0] != null && objects[0] instanceof String) {
			
			String temp = objects[0].toString();
			try {
				// Encodes the content as UTF-8 and flushes it after each entry.
				byte[] b = temp.getBytes("UTF8");
				out.write(b, 0, b.length);	
				out.flush();
			} catch (IOException ie){
				ExceptionUtil.throwLASException("error.while-writing");
			}
		}
	}

	/**
	 * @param b the lastRenameSuccessful to set
	 */
	public void setLastRenameSuccessful(boolean b) {
		this.lastRenameSuccessful = b;
	}

	/**
	 * @return the lastRenameSuccessful
	 */
	public boolean isLastRenameSuccessful() {
		return lastRenameSuccessful;
	}
}
