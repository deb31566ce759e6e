/*
 * Contract for services that write uploaded request files to a directory through an InsightWriter.
 * init prepares the service and the write methods store the files. Rename, remove, exists,
 * finalize and a command string support managing the stored files afterwards.
 */
package com.talrabex.las.service;

import com.talrabex.las.LASException;
import com.talrabex.las.util.io.InsightWriter;

import javax.servlet.http.HttpServletRequest;

public interface FileUploadService {

	public void init()
		throws LASException;

	public void write(HttpServletRequest request)
		throws LASException;

	public void write(HttpServletRequest request, String dir)
		throws LASException;

	public InsightWriter getInsightWriter();
			
	public void setInsightWriter(InsightWriter writer);
			
	public String getOutputDirectoryPath();

	public void setOutputDirectoryPath(String path);

	public boolean renameFile(String fromPath, String toPath)
		throws Exception;

	public boolean removeFile(String filePath)
		throws Exception;

	public void finalize()
		throws Exception;

	public String getCommand();

	public void setCommand(String s);

	public boolean exists(String filename);

}
