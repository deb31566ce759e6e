/*
 * Holds an uploaded multipart file together with a project label id and the text of a new project
 * label, exposed through plain getters and setters so that a form can bind to them.
 */
package com.selmevia.orion.editor.support;

import org.apache.log4j.Logger;
import org.springframework.web.multipart.MultipartFile;

public class FileUploadBean {

	private static final Logger logger = Logger.getLogger(FileUploadBean.class);
	
	private MultipartFile file;
	private String projectLabelId;
	private String newProjectLabel;
	
	public MultipartFile getFile() {
		return file;
	}
	
	public void setFile(MultipartFile file) {
		this.file = file;
	}

	public String getProjectLabelId() {
		return projectLabelId;
	}

	public void setProjectLabelId(String projectLabelId) {
		this.projectLabelId = projectLabelId;
	}

	public String getNewProjectLabel() {
		return newProjectLabel;
	}

	public void setNewProjectLabel(String newProjectLabel) {
		this.newProjectLabel = newProjectLabel;
	}
	
	
}
