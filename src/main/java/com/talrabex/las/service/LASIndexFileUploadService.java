package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;
import com.talrabex.las.util.net.LASClientCommunication;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LASIndexFileUploadService extends AbstractFileUploadService {

	protected final Log logger = LogFactory.getLog(getClass());
	
	protected String command = null;

	/* an upload written to .tmp and not yet swapped in: finalize swaps it once, and not again when the garbage collector calls it */
	private boolean uploaded = false;

	/**
	 * Requires the maintenance command, then clears leftovers of an earlier upload from the ".tmp"
	 * directory.
	 */
	public void init()
		throws LASException {
		if (command == null || command.length() == 0) {
			ExceptionUtil.throwLASException("error.luna-maintanance-command-not-set");
		}
		uploaded = false;
		/* try to remove old stuff in the .tmp folder */
		try {
			this.removeFile(this.outputDirectoryPath + ".tmp");
		} catch (Exception e) {
            ExceptionUtil.throwLASException("error.remove-file", e.getMessage());
		}

	}

	/**
	 * Files go to a ".tmp" sibling so the live index stays untouched until finalize swaps the
	 * directories.
	 */
	public void write(HttpServletRequest request)
		throws LASException {

		/*
 		 * The .tmp folder is used to store the index 
         * while it is being uploaded.  Once the upload is finished,
         * it is renamed, replacing the current index.
		 */
		super.write(request, this.outputDirectoryPath + ".tmp");
		uploaded = true;
    
	}

	public boolean renameFile(String fromPath, String toPath)
		throws Exception {

		boolean renamed = false;
		File dir = new File(fromPath);
		// renameTo reports failure by returning false rather than throwing.
		renamed = dir.renameTo(new File(toPath));

		if (renamed) {
			logger.info("renamed " + fromPath + " to " + toPath);
		} else {
			logger.info("could not rename " + fromPath + " to " + toPath);
		}

		return renamed;

	}

	/**
	 * Deletes a file, or a directory one level deep: direct children first, then the directory.
	 * Nested subdirectories are not emptied, so a directory containing one cannot be deleted.
	 * Returns true only if path itself was removed.
	 */
	public boolean removeFile(String path)
		throws Exception {

		boolean removed = false;

		if(path==null){
			return false;
		}
		File file = new File(path);

		boolean fileExists = false;

		if (file!=null) {

			fileExists = file.exists();

			if (file.isDirectory()) {
				String[] fileList = file.list();
				if (fileList != null) {
					for (int i = 0; i < fileList.length; i++) {
						if (fileList[i] != null) {

							File f = new File(path + System.getProperty("file.separator") + fileList[i]);

							boolean fileRemoved = false;
							if (f != null) {
								fileRemoved = f.delete();
							}
						}
					}
				}
			}

			if (fileExists) {
				removed = file.delete();
			}
		}

		if (!fileExists) {
			logger.info("did not remove " + path + " (does not exist)");
		} else if (removed) {
			logger.info("removed " + path);
		} else {
			logger.info("could not remove " + path);
		}

		return removed;
	}

	/**
	 * Order matters: the old ".old" must go first so the live index can be renamed to ".old". The
	 * same command is sent before and after the swap, and the finally block sends the second one
	 * even if a rename throws.
	 */
	public void finalize()
		throws Exception {
	
		if (!uploaded) {
			return;
		}
		uploaded = false;

		/* remove .old folder */
		if (!removeFile(this.outputDirectoryPath + ".old")
				&& new File(this.outputDirectoryPath + ".old").exists()) {
			throw new Exception("could not remove " + this.outputDirectoryPath + ".old");
		}

		/*
		 * The LUNA server is switched off through the
		 * maintenance command, the current index is
		 * renamed to .old and the uploaded index in
		 * .tmp takes its place, then the server is
		 * switched on again.
		 */
		logger.info("Turning off LUNA Server.");
		performMaintenanceCommand();
		logger.info("Trurned off LUNA Server.");
		try {
			if (!renameFile(this.outputDirectoryPath,
					this.outputDirectoryPath + ".old")
					&& new File(this.outputDirectoryPath).exists()) {
				throw new Exception("could not rename " + this.outputDirectoryPath);
			}
			if (!renameFile(this.outputDirectoryPath + ".tmp", this.outputDirectoryPath)) {
				renameFile(this.outputDirectoryPath + ".old", this.outputDirectoryPath);
				throw new Exception("could not rename " + this.outputDirectoryPath + ".tmp");
			}
		} finally {
			logger.info("Turning on LUNA Server.");
			performMaintenanceCommand();
			logger.info("Turned on LUNA Server.");
		}

	}

	public String getCommand() {
		return this.command;
	}

	public void setCommand(String s) {
		this.command = s;
	}

	protected void performMaintenanceCommand()
		throws LASException {

		// command is non-empty here only if init has run.
		LASClientCommunication lcc = new LASClientCommunication(this.command);
		logger.info("File Upload Service: executes LUNA Maintenance Command: " + this.command);
		try {
			lcc.send();
		} catch (Exception e) {
            ExceptionUtil.throwLASException("error.luna-maintenance-command-execution");
		}

	}

}
