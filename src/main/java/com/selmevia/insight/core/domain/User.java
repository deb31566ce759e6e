/*
 * Holds a user account's identity, profile, per-user defaults and access data, and can be written
 * as XML under the root element "user" or through Java serialisation. Most members are plain
 * accessors. The logic sits in two places. Credential selection replaces the user's own
 * credentials with merged ones only when a merge result exists together with an ip range or domain
 * credentials. Lazy creation of the default collection id list and of the folder tree keeps those
 * getters from returning null.
 */
package com.selmevia.insight.core.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@XmlRootElement(name = "user")
public class User implements Authenticable, Serializable {
	protected Log log = LogFactory.getLog(getClass());

	protected int id;
	protected int credentialsId;
	
	protected boolean enabled;
	protected String username;
	protected String password;
	protected String firstName; 
	protected String lastName;
	protected String email;
	
	protected int defaultPageSize;
	protected int defaultThumbnailSize;
	protected int defaultGroupId;
	protected int defaultPresentationId;
	protected boolean domainAuthenticationRequired;
	/**
	 * Copied from the static AUTHENTICATOR_TYPE when each instance is created, so changing that
	 * static later affects only users built afterwards, never existing ones.
	 */
	protected String authenticatorType = AUTHENTICATOR_TYPE;
	protected static boolean DOMAIN_AUTHENTICATION_REQUIRED = false;
	protected static String AUTHENTICATOR_TYPE = "";
	
	
	protected ArrayList<MediaCollection> mediaCollections;
	
	protected ArrayList<MediaCollection> defaultMediaCollections;
	protected ArrayList defaultCollectionIds;
	protected Credentials credentials;
	protected Credentials domainCredentials;
	protected Credentials mergedCredentials;
	protected IpRange ipRange;
	
	protected String displayHelpfulTips;
	
	/**
	 * Starts as true for every new user until setMinimalClientSide is called.
	 */
	protected boolean minimalClientSide = true;
	
	protected FolderTree folderTree;
	private static final long serialVersionUID = 7L;

	@Override
	public int getId() {
		return this.id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getCredentialsId() {
		return this.credentialsId;
	}

	@Override
	public void setCredentialsId(int credentialsId) {
		this.credentialsId = credentialsId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getUsername() {
		return this.username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getDefaultGroupId() {
		return defaultGroupId;
	}

	public void setDefaultGroupId(int defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}

	public int getDefaultPageSize() {
		return defaultPageSize;
	}

	public void setDefaultPageSize(int defaultPageSize) {
		this.defaultPageSize = defaultPageSize;
	}

	public int getDefaultPresentationId() {
		return defaultPresentationId;
	}

	public void setDefaultPresentationId(int defaultPresentationId) {
		this.defaultPresentationId = defaultPresentationId;
	}

	public int getDefaultThumbnailSize() {
		return defaultThumbnailSize;
	}

	public void setDefaultThumbnailSize(int defaultThumbnailSize) {
		this.defaultThumbnailSize = defaultThumbnailSize;
	}

	
	// Returns the merged credentials when an ip range or domain credentials
	// are present and a merge has been done; otherwise the user's own credentials.
	@Override
	public Credentials getCredentials()
	{
		// && binds tighter than ||, so the user's own credentials are returned when both ipRange
		// and domainCredentials are null, or when no merge result is set. For example, an ip range
		// with mergedCredentials still null yields the own credentials. Merged credentials win
		// only when they exist alongside an ip range or domain credentials.
		if (this.ipRange == null && this.domainCredentials == null || this.mergedCredentials == null)
		{
			return this.credentials;
		}
		else
		{
			return this.mergedCredentials;
		}
	}
	
	@Override
	public void setCredentials(Credentials c)
	{
		this.credentials = c;
	}
		
	public Credentials getDomainCredentials()
	{
		return domainCredentials;
	}
	
	public void setDomainCredentials(Credentials d)
	{
		this.domainCredentials = d;
	}

	@Override
	public ArrayList<MediaCollection> getMediaCollections() {
		// Unlike getDefaultCollectionIds, no empty list is created here, so this returns null
		// until setMediaCollections is given a list.
		return mediaCollections;
	}
	
	@Override
	public ArrayList getDefaultCollectionIds() {
		// Replaces a null list, including null passed to the setter, with a new empty list and
		// stores it. Callers therefore always get a list, and elements they add to it stay on this
		// user.
		if ( this.defaultCollectionIds == null )
		{
			this.defaultCollectionIds = new ArrayList ( 0 );
		}

		return this.defaultCollectionIds;
	}

	@Override
	public void setDefaultCollectionIds(ArrayList defaultCollectionIds) {
		this.defaultCollectionIds = defaultCollectionIds;
	}

	@Override
	public void setMediaCollections(ArrayList<MediaCollection> mediaCollections) {
		this.mediaCollections = mediaCollections;
	}
	
	@Override
	public ArrayList<MediaCollection> getDefaultMediaCollections() {
		return defaultMediaCollections;
	}

	@Override
	public void setDefaultMediaCollections(ArrayList<MediaCollection> defaultMediaCollections) {
		this.defaultMediaCollections = defaultMediaCollections;
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 */
	@Override
	public String toString() {
		// defaultIfEmpty keeps a missing username from printing as "null": a user with id 5 and no
		// username prints as "User[5]: " with nothing after the colon.
		return "User[" + this.id + "]: " + StringUtils.defaultIfEmpty(this.username, "");
	}

	public IpRange getIpRange() {
		return ipRange;
	}

	public void setIpRange(IpRange ipRange) {
		this.ipRange = ipRange;
	}

	public Credentials getMergedCredentials() {
		return mergedCredentials;
	}

	public void setMergedCredentials(Credentials mergedCredentials) {
		this.mergedCredentials = mergedCredentials;
	}
	
	
	/**
	 * Goes through getFolderTree, so a user with no tree gets a new empty one instead of a
	 * NullPointerException. setFolders stores into that same lazily created tree.
	 */
	public List<Folder> getFolders() {
		return getFolderTree().getFolders();
	}
	
	public void setFolders(List<Folder> folders) {
		getFolderTree().setFolders(folders);
	}

	/**
	 * @return the folderTree
	 */
	public FolderTree getFolderTree() {
		// The tree is created on first access and kept, so passing null to setFolderTree only
		// defers creation to the next call.
		if (folderTree == null) {
			folderTree = new FolderTree();
		}
		return folderTree;
	}

	/**
	 * @param folderTree the folderTree to set
	 */
	public void setFolderTree(FolderTree folderTree) {
		this.folderTree = folderTree;
	}

	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		// bool.equals(null) is always false for a boxed value, so the stored flag matches the
		// argument: true stores true, false stores false.
		Boolean bool = new Boolean(enabled);
		if (bool.equals(null) || bool.equals(true))
		{
			this.enabled = true;
		}
		else
		{
			this.enabled = false;
		}

	}
	
	/**
	 * @return the minimalClientSide
	 */
	@Override
	public boolean isMinimalClientSide() {
		return minimalClientSide;
	}
	
	/**
	 * @param minimalClientSide the minimalClientSide to set
	 */
	@Override
	public void setMinimalClientSide(boolean minimalClientSide) {
		// Same branching as setEnabled: the stored flag ends up equal to the argument.
		Boolean bool = new Boolean(minimalClientSide);
		if (bool.equals(null) || bool.equals(true))
		{
			this.minimalClientSide = true;
		}
		else
		{
			this.minimalClientSide = false;
		}

	}
	
	/**
	 * @return the displayHelpfulTips
	 */
	public String getDisplayHelpfulTips() {
		return displayHelpfulTips;
	}
	
	/**
	 * @param displayHelpfulTips the displayHelpfulTips to set
	 */
	public void setDisplayHelpfulTips(String displayHelpfulTips) {
		this.displayHelpfulTips = displayHelpfulTips;

	}

	 public String getAuthenticatorType()
	 {
		 return authenticatorType;
	 }
	 
	 public void setAuthenticatorType(String type)
	 {
		 this.authenticatorType = type;
	 }
	 
	public boolean isDomainAuthenticationRequired() 
		{
			return domainAuthenticationRequired;
		}
		
	public void setDomainAuthenticationRequired(boolean required) {
		this.domainAuthenticationRequired = required;		
	}

}
