/*
 * Imports one IIIF collection from a URI. execute passes the URI and the collection, institution
 * and type fields to a DAO bean from the shared Spring context, then fetches the content while
 * holding the static LUNA API lock. It keeps the DAO's progress logs as the task logs and then
 * runs any chained next task.
 */
package com.selmevia.publisher.distribution.task;

import com.selmevia.insight.core.dao.jdbc.JdbcIiifCollectionsDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IiifCollectionImport extends AbstractIiifTask {

	private static final long serialVersionUID = 8141336375176599834L;
	
	/**
	 * The schedule methods compare a task type with this value to choose the collection-import job
	 * class; any other type gets the discovery job.
	 */
	public static final String taskType = "iiif-collection-import";
	
	protected final Log logger = LogFactory.getLog(getClass());
	protected String uri = null;
	protected String collectionName = null;
	protected String institutionName = null;
	protected String collectionType = null;

	/**
	 * Looked up from the static context built from iiif-task.xml each time an instance is created.
	 */
	protected JdbcIiifCollectionsDao iiifCollectionImportDao = (JdbcIiifCollectionsDao)applicationContext.getBean("iiifCollectionDao");
	
	
	public IiifCollectionImport() {

	}
	
	@Override
	public void execute() {
		logger.debug("IiifCollectionImport task execute(): ");

		
		// serializes the work on the shared LUNA API lock
		synchronized (AbstractIiifTask.getLunaApiLock()) {
			
			List<String> list = new ArrayList<String>();
			
			// With a null URI nothing is fetched and taskLogs keeps its previous value.
			if (uri != null) {
				list.add(uri);

				iiifCollectionImportDao.setCollectionName(collectionName);
				iiifCollectionImportDao.setInstitutionName(institutionName);
				iiifCollectionImportDao.setCollectionType(collectionType);
				
				iiifCollectionImportDao.fetchExternalPublicContent(list);
				taskLogs = iiifCollectionImportDao.getProgressLogs();
			}
		}
		
		if (nextTask != null) {
			nextTask.execute();
		}
		
		return;
	}
	
	@Override
	public String toString() {
		return taskType;
	}
	

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}


	public String getCollectionName() {
		return collectionName;
	}


	public void setCollectionName(String name) {
		this.collectionName = name;
	}
	
	public String getInstitutionName() {
		return institutionName;
	}


	public void setInstitutionName(String name) {
		this.institutionName = name;
	}


	public String getCollectionType() {
		return collectionType;
	}


	public void setCollectionType(String collectionType) {
		this.collectionType = collectionType;
	}


}
