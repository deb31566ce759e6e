/*
 * Streams the files of a multipart servlet request into a directory, one file per file field.
 * write(request, dir) walks the request items, logs form fields, checks that each file field's
 * name resolves inside dir, and hands the stream to write(stream, path). That method copies the
 * stream in chunks through the shared InsightWriter. Subclasses supply init and the one-argument
 * write, and the file-management methods here are defaults returning false or null.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.io.InsightWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>This class handles the file upload and provides abstract template methods
 * that can be implemented to perform additional functionality pre and post
 * file upload (e.g. see LASIndexFileUploadService).
 *
 */
public abstract class AbstractFileUploadService implements FileUploadService {

	protected final Log logger = LogFactory.getLog(getClass());
	
	protected String outputDirectoryPath = null;

	/**
	 * One writer is reused for every file: write(stream, path) re-points it with setResource and
	 * init, so files are written one at a time.
	 */
	protected InsightWriter insightWriter = null;
	
	public abstract void init() throws LASException;

	public InsightWriter getInsightWriter() {
		return this.insightWriter;
	}
			
	public void setInsightWriter(InsightWriter theInsightWriter) {
		this.insightWriter = theInsightWriter;
	}
			
	public String getOutputDirectoryPath() {
		return this.outputDirectoryPath;
	}

	public void setOutputDirectoryPath(String path) {
		this.outputDirectoryPath = path;
	}


	public abstract void write(HttpServletRequest request) throws LASException;

	public void write(HttpServletRequest request, String outputDir) throws LASException {

		ServletFileUpload upload = new ServletFileUpload();

		FileItemStream item = null;
		InputStream stream = null;
		try {
			FileItemIterator iter = upload.getItemIterator(request);
			while (iter.hasNext()) {
				item = iter.next();
				String name = item.getFieldName();
				stream = item.openStream();
				if (item.isFormField()) {
	            	logger.debug("Form field = " + name + ", value = " + Streams.asString(stream));
				} else {
	            	logger.debug("File field = " + name + ", file name = " +
							item.getName());
					// The item's field name, not its file name, becomes the name on disk. Names
					// that resolve outside outputDir, such as ../x, are rejected with
					// error.file-upload-failed.
					if (!isWithinDirectory(outputDir, name)) {
						ExceptionUtil.throwLASException("error.file-upload-failed");
					}
					write(stream, outputDir + System.getProperty("file.separator") + name);
				}
			}
        } catch (LASException le) {
			// LASExceptions from the check and from the per-file write pass through unchanged; any
			// other failure, such as a parsing error, becomes error.file-upload-failed.
			throw le;
		} catch (Exception e) {
            ExceptionUtil.throwLASException("error.file-upload-failed");
		} finally {
			try {
				stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }	

	}

	protected void write(InputStream stream, String filePath) throws LASException {

		// The check is on outputDirectoryPath, not on filePath, so it applies even when filePath
		// lies in another directory.
		if (this.outputDirectoryPath == null || this.outputDirectoryPath.length() == 0) {
			ExceptionUtil.throwLASException("error.directory-path-required");
		}

		this.insightWriter.setResource(filePath);
		this.insightWriter.init();

		// Each read fills at most this buffer, and only num bytes are passed on, so a short final
		// read of 300 bytes writes exactly 300.
		byte[] b = new byte[1024000];

		int num = -1; 
		try {
			while ((num = stream.read(b, 0, b.length)) != -1) {
				this.insightWriter.write(b, num);
			}

		} catch (Exception e) {
			e.printStackTrace();
			ExceptionUtil.throwLASException("error.file-upload-output", e.getMessage());
    	} finally {
        	this.insightWriter.flush();
        	this.insightWriter.close();
		}

	}

	public void finalize()
		throws Exception {}


	public boolean removeFile(String filePath)
		throws Exception {
		return false;
	}

	public boolean renameFile(String fromPath, String toPath)
		throws Exception {
		return false;
	}

	public String getCommand() {
		return null;
	}

	public void setCommand(String s){
	}


	/**
	 * Null names, names that escape outputDirectoryPath, and canonicalisation errors all give
	 * false rather than an exception.
	 */
	public boolean exists(String filename) {

		boolean exists = false;
		if (filename != null) {
			try {
				if (!isWithinDirectory(this.outputDirectoryPath, filename)) {
					return false;
				}
			} catch (IOException e) {
				return false;
			}
			String path = this.outputDirectoryPath + 
				System.getProperty("file.separator") +
					filename;
			File f = new File(path);
			exists = f.exists();
		}
		return exists;
	
	}

	private static boolean isWithinDirectory(String dir, String name) throws IOException {
		File base = new File(dir == null ? "null" : dir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		// The base path plus a separator must be a prefix, so a sibling such as /data/up2 is not
		// taken to be inside /data/up.
		return target.getPath().startsWith(base.getPath() + File.separator);
	}

}
