/*
 * Runs resource discovery for one URI. execute sets the DAO's collection, institution and type,
 * then fetches the URI as a one-element list while holding the static LUNA API lock. It replaces
 * taskLogs with the DAO's progress logs.
 */
package com.selmevia.publisher.distribution.task;

import com.selmevia.insight.core.dao.jdbc.JdbcResourceDiscoveryDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceDiscovery extends AbstractIiifTask {

	private static final long serialVersionUID = 7537274737841571690L;
	
	/**
	 * Returned by toString and so by getTaskType; the schedule methods pick the discovery job for
	 * this type and for every type other than collection import.
	 */
	public static final String taskType = "resource-discovery";
	
	protected final Log logger = LogFactory.getLog(getClass());
	protected String uri = null;
	protected String collectionName = null;
	protected String institutionName = null;
	protected String collectionType = null;

	protected JdbcResourceDiscoveryDao resourceDiscoveryDao = (JdbcResourceDiscoveryDao)applicationContext.getBean("resourceDiscoveryDao");
	
	
	public ResourceDiscovery() {

	}
	
	@Override
	public void execute() {
		logger.debug("ResourceDiscovery task execute(): ");

		
		// serializes the work on the shared LUNA API lock
		synchronized (AbstractIiifTask.getLunaApiLock()) {
			
			List<String> list = new ArrayList<String>();
			
			if (uri != null) {
				list.add(uri);

				// The setters and the fetch share one locked block, so other holders of the lock
				// cannot change these fields between them.
				resourceDiscoveryDao.setCollectionName(collectionName);
				resourceDiscoveryDao.setInstitutionName(institutionName);
				resourceDiscoveryDao.setCollectionType(collectionType);
				
				resourceDiscoveryDao.fetchExternalPublicContent(list);
				taskLogs = resourceDiscoveryDao.getProgressLogs();
			}
		}
		
		// Runs after the lock is released, and also when the URI was null.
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
