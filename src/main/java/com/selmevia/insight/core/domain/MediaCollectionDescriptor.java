/*
 * Carries a reduced set of collection attributes (server address and port, user, group, collection
 * and institution ids, standard name and a W4 field list) as a plain bean with only getters and
 * setters.
 */
package com.selmevia.insight.core.domain;

import java.util.List;

public class MediaCollectionDescriptor {

	protected int serverPort;
	protected String serverAddress;
	protected int userId;
	protected String userName;
	protected String groupName;
	protected String groupKeyCode;
	protected int groupProfileId;
	protected String collectionId;
	protected String institutionId;
	protected String standardName;
	/**
	 * Stored exactly as set; unlike MediaCollection, no getter here derives it from a larger field
	 * list, so it is null until setW4MediaFields is called.
	 */
	protected List<MediaField> w4MediaFields;
 
	/**
	 * Leaves every field at its default: null references and zero ints.
	 */
	public MediaCollectionDescriptor() {}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public String getGroupKeyCode() {
		return groupKeyCode;
	}

	public void setGroupKeyCode(String groupKeyCode) {
		this.groupKeyCode = groupKeyCode;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public int getGroupProfileId() {
		return groupProfileId;
	}

	public void setGroupProfileId(int groupProfileId) {
		this.groupProfileId = groupProfileId;
	}

	public String getInstitutionId() {
		return institutionId;
	}

	public void setInstitutionId(String institutionId) {
		this.institutionId = institutionId;
	}

	public String getServerAddress() {
		return serverAddress;
	}

	public void setServerAddress(String serverAddress) {
		this.serverAddress = serverAddress;
	}

	public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public String getStandardName() {
		return standardName;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<MediaField> getW4MediaFields() {
		return w4MediaFields;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through
	 * getW4MediaFields.
	 */
	public void setW4MediaFields(List<MediaField> mediaFields) {
		this.w4MediaFields = mediaFields;
	}
	

}
