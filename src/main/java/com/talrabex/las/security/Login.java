package com.talrabex.las.security;

import com.talrabex.las.insight.collection.CollectionAccess;

/**
 * A user's login to LAS: the user server and the user's name and password on it, the collection
 * chosen (institution id, collection id, vc id), the address the user came from, and once
 * validated, the session id and the user's access to the collection.
 */
public abstract class Login {

	protected String userServerAddress = null;
	protected String userName = null;
	protected String password = null;
	protected String institutionId = null;
	protected long collectionId = 0;
	protected String vcId = null;
	protected String userAddress = null;
	protected String sessionId = null;
	protected long lastAccessTime = 0;
	protected CollectionAccess collectionAccess = null;

	public String getUserServerAddress() { return userServerAddress; }
	public void setUserServerAddress(String s) { this.userServerAddress = s; }
	public String getUserName() { return userName; }
	public void setUserName(String s) { this.userName = s; }
	public String getPassword() { return password; }
	public void setPassword(String s) { this.password = s; }
	public String getInstitutionId() { return institutionId; }
	public void setInstitutionId(String s) { this.institutionId = s; }
	public long getCollectionId() { return collectionId; }
	public void setCollectionId(long id) { this.collectionId = id; }
	public String getVcId() { return vcId; }
	public void setVcId(String s) { this.vcId = s; }
	public String getUserAddress() { return userAddress; }
	public void setUserAddress(String s) { this.userAddress = s; }
	public String getSessionId() { return sessionId; }
	public void setSessionId(String s) { this.sessionId = s; }
	public long getLastAccessTime() { return lastAccessTime; }
	public void setLastAccessTime(long t) { this.lastAccessTime = t; }
	public CollectionAccess getCollectionAccess() { return collectionAccess; }
	public void setCollectionAccess(CollectionAccess c) { this.collectionAccess = c; }

	public String toString() {
		return getClass().getSimpleName() + "[" + userName + "@" + userServerAddress + ", " + institutionId + "/"
				+ collectionId + "/" + vcId + ", from " + userAddress + "]";
	}
}
