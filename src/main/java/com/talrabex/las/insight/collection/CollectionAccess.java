/*
 * Holds a user's credentials, a user server address and a chosen institution, collection and vc,
 * and turns them into an opened collection with a smart client whose sessions are started. The
 * setters must run first, because each server call builds a fresh InsightUserClient from
 * userServerAddress and passes the stored name and password. createEntityAccess also needs
 * addSelectedCollection called before it. It stores medeCollection and insightSmartClient only
 * after every check passes, so a failed open leaves any earlier opened collection in place.
 */
package com.talrabex.las.insight.collection;

import com.talrabex.insight.server.InsightSmartClient;
import com.talrabex.insight.server.InsightUserClient;
import com.talrabex.insight.server.TrinityCollectionInfo;
import com.talrabex.las.LASException;
import com.talrabex.las.util.ExceptionUtil;

import java.util.Vector;

/**
 * A user's access to the Insight user server and to the collection chosen on it: authenticateUser
 * checks the user's name and password, addSelectedCollection names the collection and
 * createEntityAccess opens it, when the user may open it.
 */
public class CollectionAccess {

	protected String insightUsername = null;
	protected String insightPassword = null;
	protected String userServerAddress = null;

	protected String selectedInstitutionId = null;
	protected String selectedCollectionId = null;
	protected String selectedVcId = null;

	/**
	 * Both stay null until createEntityAccess succeeds, and they are then set together.
	 */
	protected TrinityCollectionInfo medeCollection = null;
	protected InsightSmartClient insightSmartClient = null;

	public void authenticateUser() throws LASException {
		InsightUserClient client = new InsightUserClient(userServerAddress);
		// The connection is checked before the credentials, so an unreachable server is reported
		// with its address rather than with the user name.
		if (!client.isConnectionGood()) {
			ExceptionUtil.throwLASException("error.user-server-login", userServerAddress);
		}
		if (!client.authenticateUsernameAndPassword(insightUsername, insightPassword)) {
			ExceptionUtil.throwLASException("error.user-authentication", insightUsername);
		}
	}

	public void addSelectedCollection(String institutionId, String collectionId, String vcId) {
		this.selectedInstitutionId = institutionId;
		this.selectedCollectionId = collectionId;
		this.selectedVcId = vcId;
	}

	/**
	 * Opens the selected collection, which must be one of the collections the user may open.
	 */
	public void createEntityAccess() throws LASException {
		// Only the institution and collection ids are required; a null vc id passes.
		if (selectedInstitutionId == null || selectedCollectionId == null) {
			ExceptionUtil.throwLASException("error.no-collection-selected");
		}
		Vector<?> collections = new InsightUserClient(userServerAddress)
				.getAvailableCollections(insightUsername, insightPassword);
		TrinityCollectionInfo found = null;
		// Matching uses the institution and collection ids only, and the first match wins.
		for (Object o : collections) {
			TrinityCollectionInfo tci = (TrinityCollectionInfo) o;
			if (selectedInstitutionId.equals(tci.getInstitutionID()) && selectedCollectionId.equals(tci.getCollectionID())) {
				found = tci;
				break;
			}
		}
		if (found == null) {
			ExceptionUtil.throwLASException("error.invalid-collection-selected",
					selectedInstitutionId + "/" + selectedCollectionId);
		}
		InsightSmartClient client = new InsightSmartClient(found);
		client.startSessions();
		client.getConfigurationInfo(found, null);
		// If the configuration call leaves the standard name null, the collection is refused and
		// the stored fields keep their old values.
		if (found.getStandardName() == null) {
			ExceptionUtil.throwLASException("error.access-entity", found.getCollectionName());
		}
		this.medeCollection = found;
		this.insightSmartClient = client;
	}

	/**
	 * True when the opened collection is the one named.
	 */
	public boolean hasCollection(String institutionId, long collectionId, String vcId) {
		// The long id is compared as text, so 42 matches "42". A null vc id on either side matches
		// any vc: for example, vcId "a" with selectedVcId null gives true.
		return medeCollection != null
				&& institutionId != null && institutionId.equals(medeCollection.getInstitutionID())
				&& Long.toString(collectionId).equals(medeCollection.getCollectionID())
				&& (vcId == null || selectedVcId == null || vcId.equals(selectedVcId));
	}

	/**
	 * True when the user server grants the user the management of user accounts.
	 */
	public boolean userCanManageUsers() {
		return new InsightUserClient(userServerAddress).canManageUsers(insightUsername, insightPassword);
	}

	public TrinityCollectionInfo getMedeCollection() {
		return medeCollection;
	}

	public InsightSmartClient getInsightSmartClient() {
		return insightSmartClient;
	}

	public String getSelectedVcId() {
		return selectedVcId;
	}

	public String getInsightUsername() {
		return insightUsername;
	}

	public void setInsightUsername(String s) {
		this.insightUsername = s;
	}

	public void setInsightPassword(String s) {
		this.insightPassword = s;
	}

	public String getuserServerAddress() {
		return userServerAddress;
	}

	public void setUserServerAddress(String s) {
		this.userServerAddress = s;
	}
}
