package com.selmevia.insight.core.domain.logic;
import com.selmevia.insight.core.dao.AnalyticsDao;
import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.dao.AuthenticationDao;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.dao.FoldersDao;
import com.selmevia.insight.core.dao.MediaDao;
import com.selmevia.insight.core.dao.MediaFieldRelationDao;
import com.selmevia.insight.core.dao.MediaGroupsDao;
import com.selmevia.insight.core.dao.PresentationDao;
import com.selmevia.insight.core.dao.exceptions.InvalidSearchQuery;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.Authenticable;
import com.selmevia.insight.core.domain.ExternalMedia;
import com.selmevia.insight.core.domain.Folder;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldRelation;
import com.selmevia.insight.core.domain.MediaGroup;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.User;
import com.selmevia.insight.core.domain.comparator.MediaCollectionComparator;
import com.selmevia.insight.core.domain.search.MediaSearchCriteria;
import com.selmevia.insight.core.domain.search.MediaSearchResult;
import com.selmevia.insight.core.domain.search.SearchCriteria;
import com.selmevia.insight.core.search.facet.W4Facets;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.techempower.ReflectiveComparator;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.MessageSource;
import org.springframework.dao.DataAccessException;

public class StandardInsight implements InsightFacade {

	private static Log log = LogFactory.getLog(StandardInsight.class);

	private boolean maintenanceInProgress = false;

	private String contentDistributionLogin;
	private String contentDistributionPassword;

	private int searchLimit;

	protected LinkedHashMap<String, MediaDao> mediaDao;
	private MediaFieldRelationDao mediaFieldRelationDao;
	private AuthenticationDao authenticationDao;
	private MediaGroupsDao mediaGroupsDao;
	private PresentationDao presentationDao;
	private FoldersDao foldersDao;
	protected ContentDistributionDao contentDistributionDao;
	private AnalyticsDao analyticsDao;
	private ApplicationConfigurationDao applicationConfigurationDao;

	private List<Maintainable> maintainableObjects;

	private void sortMediaFields(List<MediaField> mediaFields) {

		// A null list is left as is; otherwise it is sorted in place.
		if (mediaFields != null) {
			Collections.sort(mediaFields, new ReflectiveComparator("getDisplayName", 2));
		}

	}

	@Override
	public Map<String, Map<String, List<String>>> getOrderedMediaFieldRelations(List<MediaCollection> mediaCollections, String dstStandardName) {

		List<MediaFieldRelation> mfrs = mediaFieldRelationDao.getAllMediaFieldRelations(mediaCollections, dstStandardName);

		// The caller gets null, not an empty map, when the DAO returns no list.
		if (mfrs == null) {
			return null;
		}

		// first pass group the mediafieldrelations by standard names
		//returns a map of maps
		Map<String, LinkedHashMap<String, List<String>>> standardFieldsMap = new HashMap<String, LinkedHashMap<String, List<String>>>();
		// Groups source field names by source standard, then by lower-cased destination field,
		// keeping the order the DAO returned. A destination field mapped several times collects
		// several source names.
		for (MediaFieldRelation mfr : mfrs) {

			//set the outer map first
			if (!standardFieldsMap.containsKey(mfr.getSourceStandardId())) {
				standardFieldsMap.put(mfr.getSourceStandardId(), new LinkedHashMap<String, List<String>>());
			}

			Map<String, List<String>> standardFieldMap = standardFieldsMap.get(mfr.getSourceStandardId());

			//set the source standard fields in the inner map
			List<String> fieldNames;
			if (!standardFieldMap.containsKey(mfr.getDestFieldName().toLowerCase())) {
				//the field name is not currently in the map
				fieldNames = new ArrayList<String>();
			} else {
				//the field name has previously been entered in the map
				String f = mfr.getDestFieldName().toLowerCase();
				fieldNames = standardFieldMap.get(f);
			}
			fieldNames.add(mfr.getSourceFieldName());
			standardFieldMap.put(mfr.getDestFieldName().toLowerCase(), fieldNames);

		}

		//get the ordered standard names, dc fields, and standard fields
		Vector<String> oaiOrderedStandardNames = getApplicationConfiguration().getOaiOrderedStandardName();
		Vector<String> oaiOrderedDCFields = getApplicationConfiguration().getOaiOrderedDCField();
		Vector<String> oaiOrderedStandardFields = getApplicationConfiguration().getOaiOrderedStandardFields();

		// second pass, use the ordered standard fields to establish a map of DC fields containing a list of prioritized standard fields
		Map<String, Map<String, List<String>>> standardOrderedFieldsMap = new HashMap<String, Map<String, List<String>>>();
		// The three configuration vectors are read by the same index, so entry i of each must
		// describe the same standard and dc field.
		for (int i = 0; i < oaiOrderedStandardNames.size(); i++) {

			//if there's no dc field or fields mappings then the config is wrong and we ought to do nothing
			if (oaiOrderedDCFields.get(i) == null || oaiOrderedStandardFields.get(i) == null) {
				continue;
			}

			String collectionId = oaiOrderedStandardNames.get(i);
			String dcField = oaiOrderedDCFields.get(i);
			// The configured list is comma separated and trimmed. Example: "title, alt" gives
			// [title, alt]. A repeated standard and dc field pair appends to the same list.
			String[] orderedFields = StringUtils.split(oaiOrderedStandardFields.get(i), ',');

			for (int j = 0; j < orderedFields.length; j++) {
				orderedFields[j] = StringUtils.trim(orderedFields[j]);
			}

			if (!standardOrderedFieldsMap.containsKey(oaiOrderedStandardNames.get(i))) {
				standardOrderedFieldsMap.put(collectionId, new LinkedHashMap<String, List<String>>());
			}

			Map<String, List<String>> dcFieldsMap = standardOrderedFieldsMap.get(collectionId);

			if (!dcFieldsMap.containsKey(dcField.toLowerCase())) {
				dcFieldsMap.put(dcField.toLowerCase(), new ArrayList<String>());
			}

			List<String> orderedFieldList = dcFieldsMap.get(dcField.toLowerCase());
			orderedFieldList.addAll(Arrays.asList(orderedFields));

		}

		// Build, per standard, a map of dc fields to their source fields, ordered
		// according to the field list found in the previous pass
		for (String standard : standardFieldsMap.keySet()) {

			if (!standardOrderedFieldsMap.containsKey(standard)) {
				// The standard gets a copy of its relation map with fresh lists, because the loop
				// below removes entries from relationMap and its lists while walking
				// orderedFieldMap and orderedList; sharing the same map or lists would throw
				// ConcurrentModificationException.
				Map<String, List<String>> copy = new HashMap<String, List<String>>(standardFieldsMap.get(standard));
				for (String c : copy.keySet()) {
					copy.put(c, new ArrayList<String>(copy.get(c)));
				}
				standardOrderedFieldsMap.put(standard, copy);
			}

			Map<String, List<String>> orderedFieldMap = standardOrderedFieldsMap.get(standard);
			Map<String, List<String>> relationMap = standardFieldsMap.get(standard);

			for (String dcField : orderedFieldMap.keySet()) {

				List<String> orderedList = orderedFieldMap.get(dcField.toLowerCase());
				List<String> relationList = relationMap.get(dcField.toLowerCase());

				List<String> orderedResult = new ArrayList<String>();

				// Configured fields with no matching relation are dropped. A dc field configured
				// but absent from the relations ends up with an empty list.
				for (String orderedField : orderedList) {

					if (relationList == null) {
						continue;
					}

					// Each configured field takes the first case-insensitive match and removes it,
					// so a duplicate source field is placed once per mention. Example: configured
					// [title, alt] and relations [Alt, Other, Title] give [Title, Alt, Other].
					for (Iterator<String> relationIter = relationList.iterator(); relationIter.hasNext();) {

						String r = relationIter.next();

						if (r.equalsIgnoreCase(orderedField)) {
							orderedResult.add(r);
							relationIter.remove();
							break;
						}
					}
				}

				//correctly ordered fields
				//then leftovers that we didn't explicitly order
				if (relationList != null) {
					orderedResult.addAll(relationList);
				}

				relationMap.remove(dcField.toLowerCase());
				orderedFieldMap.put(dcField.toLowerCase(), orderedResult);

			}

			//leftovers
			for (String r : relationMap.keySet()) {
				orderedFieldMap.put(r.toLowerCase(), relationMap.get(r));
			}

		}

		return standardOrderedFieldsMap;
	}

	@Override
	public synchronized void saveExternalObjectData(ExternalMedia eod) throws DataAccessException {
		// External object data is always written through the DAO registered under the "legacy"
		// key.
		mediaDao.get("legacy").saveExternalObjectData(eod);
	}

	/**
	 * Loads the user's custom media collections.
	 *
	 * @param user a Insight user.
	 */
	private void loadUserCollections(User user) {
		log.debug("loadUserCollections(..)");

		// A null user is ignored. Without credentials, the user's collection list is left
		// unchanged, but defaults and folders are still loaded.
		if (user == null)
			return;

		log.info(user.toString());
		if (user.getCredentials() != null)
			log.info(user.getCredentials().toString());
		else
			log.error("null credentials");

		if (user.getCredentials() != null) {

			//get all of the media collection from the list
			log.debug("loadUserCollections(..): trying to set collections.");
			List<MediaCollection> collections = new ArrayList<MediaCollection>();
			collections.addAll(getMultipleMediaCollections(user.getCredentials().getAuthorizedCollectionIds()));
			log.debug("loadUserCollections(..): added multiple media collections. public content allowed = " + user.getCredentials().isPublicContentAllowed());
			//append the public media collection
			if (user.getCredentials().isPublicContentAllowed()) {

				collections.addAll(getPublicMediaCollections());
			}
			// Authorized and public collections can overlap, so duplicates are removed before
			// sorting.
			collections = ParsingUtils.removeDuplicateItems(collections);
			Collections.sort(collections, new MediaCollectionComparator());
			user.setMediaCollections((ArrayList) collections);
		}

		//in any case get the defaults in there
		user.setDefaultMediaCollections(getMultipleMediaCollections(user.getDefaultCollectionIds()));

		//deal with the users folders
		user.setFolders(foldersDao.getFolders(user));
	}

	public void addMediaToGroup(MediaGroup mediaGroup, Media media) throws DataAccessException {
		// The media identity is stored as a string, and the whole group is saved after each
		// addition.
		mediaGroup.addMedia(String.valueOf(media.getIdentity()));
		mediaGroupsDao.saveMediaGroup(mediaGroup);
	}

	private List<MediaGroup> executeMediaGroupSearch(SearchCriteria searchCriteria, boolean includeNonPublicGroups) {

		//check if we have a user search in the criteria
		if ((searchCriteria.getUserSearchText() != null) && !(searchCriteria.getUserSearchText().trim().equals(""))) {

			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			//parameters for the username search
			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			// A blank last name means the search text is treated as one term, matched against
			// username, last name, then first name. getLastName() and getUserSearchText() must not
			// be null here.
			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			//get the list of all users from the database, in order to compare the usernames. this is sort of costly
			//can be improved by moving some constraints up into authenticationDao.getAllUsers(lastname,firstname,username) :
			Collection<User> allUsers = authenticationDao.getAllUsers();

			//search for users while giving higher priority to the ones matching both, first and last name
			for (User u : allUsers) {

				//do we have the user first and last name, or do we only have the username
				if (userOrLastName != null) {
					//username/last name
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {
						ArrayList<User> singleMatch = new ArrayList<User>();
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);
						// no point looking for more records
						return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						matchingLast.add(u);
					} else if ((u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						matchingFirst.add(u);
					}
				} else {
					//we have both, first and last name
					if ((firstName != null) && (u.getLastName() != null && u.getFirstName() != null) && (u.getLastName().equalsIgnoreCase(lastName)
							&& u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingLastAndFirst.add(u);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName)) {
						matchingLast.add(u);
					} else if ((firstName != null && u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(firstName)) {
						matchingFirst.add(u);
					}
				}
			}

			//now execute the media group search with the found users ordered by likeliness
			if (matchingLastAndFirst.size() > 0) {
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//no user matches
				//leave
				return new ArrayList<MediaGroup>();
			}

		}

		return mediaGroupsDao.getMediaGroups(searchCriteria, includeNonPublicGroups);
	}

	private List<Presentation> executePresentationSearch(SearchCriteria searchCriteria, User user) {

		//check if we have a user search in the criteria
		if (!searchCriteria.getUserSearchText().trim().equals("")) {

			ArrayList<User> matchingLastAndFirst = new ArrayList<User>();
			ArrayList<User> matchingLast = new ArrayList<User>();
			ArrayList<User> matchingFirst = new ArrayList<User>();

			//parameters for the username search
			String userOrLastName = null;
			String lastName = null;
			String firstName = null;

			if (searchCriteria.getLastName().trim().equals("")) {
				userOrLastName = searchCriteria.getUserSearchText().trim();
			} else {
				firstName = searchCriteria.getFirstName().trim();
				lastName = searchCriteria.getLastName().trim();
			}

			//get the list of all users from the database, in order to compare the usernames. this is sort of costly
			//can be improved by moving some constraints up into authenticationDao.getAllUsers(lastname,firstname,username) :
			Collection<User> allUsers = authenticationDao.getAllUsers();

			//search for users while giving higher priority to the ones matching both, first and last name
			for (User u : allUsers) {

				//do we have the user first and last name, or do we only have the username
				if (userOrLastName != null) {

					//user/last name
					if (u.getUsername().equalsIgnoreCase(userOrLastName)) {
						ArrayList<User> singleMatch = new ArrayList<User>();
						singleMatch.add(u);
						searchCriteria.setUsers(singleMatch);
						// no point looking for more records
						return presentationDao.getPresentations(searchCriteria, user);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(userOrLastName)) {
						matchingLast.add(u);
					} else if ((u.getFirstName() != null) && u.getFirstName().equalsIgnoreCase(userOrLastName)) {
						matchingFirst.add(u);
					}
				} else {
					//we have both, first and last name
					if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName) && (firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingLastAndFirst.add(u);
					} else if ((u.getLastName() != null) && u.getLastName().equalsIgnoreCase(lastName)) {
						matchingLast.add(u);
					} else if ((firstName != null && u.getFirstName() != null && u.getFirstName().equalsIgnoreCase(firstName))) {
						matchingFirst.add(u);
					}
				}
			}

			//now execute the presentation search with the found users ordered by likeliness
			if (matchingLastAndFirst.size() > 0) {
				searchCriteria.setUsers(matchingLastAndFirst);
			} else if (matchingLast.size() > 0) {
				searchCriteria.setUsers(matchingLast);
			} else if (matchingFirst.size() > 0) {
				searchCriteria.setUsers(matchingFirst);
			} else {
				//no user matches
				//leave
				return new ArrayList<Presentation>();
			}
		}

		return presentationDao.getPresentations(searchCriteria, user);
	}

	/**
	 * Only presentations without a username trigger a lookup, one DAO call for each.
	 */
	private void addPresentationUsername(List<Presentation> presentations) {
		for (Presentation pres : presentations) {
			if (pres.getUsername() == null) {
				try {

					User user = authenticationDao.getUser(pres.getUserId());

					if (user != null) {
						pres.setUsername(user.getUsername());
					}

				} catch (DataAccessException e) {
					// the username is left unset when the user cannot be loaded
				}
			}
		}
	}

	@Override
	public synchronized void saveFolder(Folder f, User user) {
		// Collections and folders are reloaded so the user object reflects the saved folder.
		foldersDao.saveFolder(f);
		//now reload the folders
		loadUserCollections(user);
	}

	@Override
	public synchronized void deleteFolder(Folder f, User user, boolean recursive) {
		// First step: delete the folder from the database
		foldersDao.deleteFolder(f);

		// Second step: Reorganize user's folder, MediaGroups and Presentations
		List<Folder> folderList = user.getFolders();
		// These lists are read after the folder row is deleted, and each item is matched by folder
		// id.
		List<MediaGroup> groupList = getMediaGroups(user);
		List<Presentation> presentationList = getPresentations(user);

		//do we want to recursively delete everything under the folder as well?
		if (recursive) {

			// Delete MediaGroup contained in parent folder
			for (MediaGroup mg : groupList) {
				if (mg.getFolderId() == f.getId()) {
					mediaGroupsDao.deleteMediaGroup(mg);
				}
			}

			// Delete Presentation contained in parent folder
			for (Presentation pres : presentationList) {
				if (pres.getFolderId() == f.getId()) {
					presentationDao.deletePresentation(pres);
				}
			}

			// Delete sub folders
			for (Folder folderToRemove : folderList) {
				// Excluding f itself stops the recursion on a folder listed as its own parent.
				if (folderToRemove.getParentFolderId() == f.getId() && (folderToRemove != f)) {
					// Each recursive call deletes that folder's groups and presentations and
					// reloads the user's collections again.
					deleteFolder(folderToRemove, user, true);
				}
			}
		} else {

			// Without recursion, the folder's groups, presentations and direct subfolders move up
			// to its parent, and each is saved one by one.
			int parentFolderId = f.getParentFolderId();

			// move the media groups to the parent folder
			for (MediaGroup mg : groupList) {
				if (mg.getFolderId() == f.getId()) {
					mg.setFolderId(parentFolderId);
					mediaGroupsDao.saveMediaGroup(mg);
				}
			}

			// move the presentations to the parent folder
			for (Presentation pres : presentationList) {
				if (pres.getFolderId() == f.getId()) {
					pres.setFolderId(parentFolderId);
					presentationDao.savePresentation(pres);
				}
			}

			// reparent the sub folders to the deleted folder's parent
			for (Folder folder : folderList) {
				if (folder.getParentFolderId() == f.getId()) {
					folder.setParentFolderId(parentFolderId);
					foldersDao.saveFolder(folder);
				}
			}

		}

		//now reload the folders
		loadUserCollections(user);
	}

	@Override
	public int getTotalMediaGroup() {
		return mediaGroupsDao.getTotalMediaGroup();
	}

	@Override
	public int getTotalPresentation() {
		return presentationDao.getTotalPresentation();
	}

	@Override
	public ApplicationConfiguration getApplicationConfiguration() {
		return applicationConfigurationDao.getApplicationConfiguration();
	}

	@Override
	public String getPathToPublicContent(String institutionId, String guid, String remoteAddress) throws DataAccessException {
		String path = null;

		ApplicationConfiguration appConfig = getApplicationConfiguration();
		// The path is returned only to a recipient the configuration knows; otherwise null is
		// returned.
		if (appConfig.isKnowPublicContentRecipient(institutionId, guid)) {

			// Tell the recipient where the public content file can be accessed.
			path = contentDistributionDao.getPathToPublicContent();
		}

		return path;
	}

	@Override
	public void fetchExternalPublicContent(String guid) throws DataAccessException {

		// Get the application configuration.
		ApplicationConfiguration appConfig = getApplicationConfiguration();

		//only execute this if GUID is valid
		if (StringUtils.equals(appConfig.getFetchExternalPublicContentGuid(), guid)) {
			// Put Insight in maintenance mode
			String maintenanceGuid = appConfig.getMaintenanceGuid();
			// The result is not checked. If maintenance was already on, this returns false, and
			// the requestEndMaintenance call below still ends that maintenance.
			requestMaintenance(maintenanceGuid);

			// Call contentDistributionDao to fetch external public content.
			log.debug("Starting fetch of Public content");
			try {
				List<String> urls = appConfig.getContentDistributionUrls();
				contentDistributionDao.fetchExternalPublicContent(urls);
			} catch (Exception e) {
				log.error(e);
			}

			log.debug("Finished fetch of Public content");

			// Pulling out of maintenance mode
			requestEndMaintenance(maintenanceGuid);
		} else {
			log.info("Invalid guid for fetchExternalPublicContent: [" + guid + "]");
		}
	}

	@Override
	/**
	 * Publishes public content when the guid matches the configured one: a content distributor
	 * republishes the consolidated content of its distribution urls, any other instance publishes
	 * the collections available to the content distribution login.
	 */
	public void publishDistributedContent(String guid) throws DataAccessException {

		Date start = new Date();

		try {
			// Get the application configuration. If guid doesnt equal the configured guid, dont do anything.
			ApplicationConfiguration appConfig = getApplicationConfiguration();
			if (StringUtils.equals(appConfig.getPublishDistributedContentGuid(), guid)) {

				//USE CASE 1: this instance is the public content distributor
				if (appConfig.isPublicContentDistributor()) {

					//republish the consolidated public content of all distribution urls
					contentDistributionDao.publishConsolidatedExternalPublicContent(appConfig.getContentDistributionUrls());

				} else {  //USE CASE 2: if this instance is NOT the content distributor
					//publish the collections available to the content distribution login

					Authenticable authenticable = this.authenticate(null, contentDistributionLogin, contentDistributionPassword);
					// Publishing needs a successful login that has at least one media collection;
					// otherwise only a log line is written.
					if (authenticable != null && CollectionUtils.isNotEmpty(authenticable.getMediaCollections())) {
						contentDistributionDao.publishPublicContent(authenticable.getMediaCollections());
					} else {
						log.info("No Valid contentDistributionLogin given: [" + contentDistributionLogin + "]");
					}

				}
			}
		} finally {
			log.info("Content distribution finished. Time take: " + (new Date().getTime() - start.getTime()) + "ms");
		}

	}

	@Override
	public void generateSiteMap(MessageSource messageSource) throws DataAccessException, SQLException, IOException {
		// One collection is loaded per collection id authorized by the default credentials, in
		// that order.
		List<String> credentialsIds = authenticationDao.getDefaultCredentials().getAuthorizedCollectionIds();
		List<MediaCollection> collections = new ArrayList<MediaCollection>();
		MediaSearchCriteria searchCriteria = new MediaSearchCriteria();
		MediaSearchResult sr = null;
		W4Facets facets = null;

		for (String cred : credentialsIds) {
			collections.add(getMediaCollection(cred));
		}

		try {
			searchCriteria.findAllMedia(collections);
			if (searchCriteria != null && !searchCriteria.isEmpty()) {
				searchCriteria.setMediaFields(getMediaFields(searchCriteria.getCollectionLimit()));
				// At most searchLimit results are fetched, starting at offset 0. Facets are
				// computed only for a non-empty result.
				sr = findMedia(searchCriteria, 0, searchLimit);
				if (sr != null && !sr.isEmpty()) {
					facets = (W4Facets) getMediaFacets(sr, "count");
				}
			}
		} catch (InvalidSearchQuery e) {
			log.error(e);
		}

		analyticsDao.generateSiteMap(collections, sr, facets, messageSource, getAllPresentations(), getAllMediaGroups());
	}

	@Override
	public boolean isMaintenanceInProgress() {
		return maintenanceInProgress;
	}

	@Override
	public boolean requestMaintenance(String guid) {
		// Maintenance starts only when it is not already running and the guid matches the
		// configured maintenance guid.
		if (!maintenanceInProgress && StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {

				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.startMaintenance();
					}
				}
				// The flag is set only after every Maintainable has started. If one throws, those
				// already started stay started and the flag stays false. If purgeCaches throws,
				// the flag stays true while false is returned.
				maintenanceInProgress = true;

				//we need to purge some caches here:
				purgeCaches();

				return true;
			} catch (Exception e) {
				log.error("Unable to start maintenance!", e);
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public boolean requestEndMaintenance(String guid) {
		// Unlike requestMaintenance, this does not check maintenanceInProgress, so a matching guid
		// always ends maintenance and re-initialises.
		if (StringUtils.equals(guid, getApplicationConfiguration().getMaintenanceGuid())) {
			try {

				//tell all of the DAOs to stop maintenance
				for (Maintainable m : maintainableObjects) {
					if (m != null) {
						m.endMaintenance();
					}
				}

				//since we've shut down the DAOs we need to re-init the dao
				initialize();
				maintenanceInProgress = false;
				return true;

			} catch (Exception e) {
				log.error("Unable to end maintenance!", e);
				return false;
			}
		} else {
			return false;
		}
	}


	/**
	 * Registers a Maintainable, or the Maintainable values of a LinkedHashMap, for maintenance notifications.
	 */
	private void addMaintainable(Object o) {

		// A single Maintainable needs the configured list to exist already. Values of a
		// LinkedHashMap create the list on demand. Other types and non-Maintainable values are
		// ignored, and duplicates are not checked.
		if (o instanceof Maintainable) {

			if (maintainableObjects == null) {
				throw new RuntimeException("Make sure id=\"maintainableObjects\" is set in the configuration.");
			}
			maintainableObjects.add((Maintainable) o);
		} else if (o instanceof LinkedHashMap) {

			Collection c = ((LinkedHashMap) o).values();
			Iterator itr = c.iterator();

			while (itr.hasNext()) {
				Object obj = itr.next();
				if (obj instanceof Maintainable) {
					if (maintainableObjects == null) {
						maintainableObjects = new ArrayList<Maintainable>();
					}
					maintainableObjects.add((Maintainable) obj);
				}
			}
		}
	}
}
