/*
 * Applies one restriction action to each record that the action's search finds, and reports to
 * observers as the action moves from PROCESSING to COMPLETE, or to ERROR on any exception. run
 * fetches record-to-media ids for the action's page size and offset, then calls
 * Editor.applyRestriction once per record with that record's media ids. Observers get no argument
 * and read the status through getAction.
 */
package com.selmevia.orion.editor.restriction;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.service.Editor;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Observable;

import org.apache.log4j.Logger;

public class RestrictionProcessor extends Observable {

	protected RestrictionAction action;
	protected Editor inscribe;
	protected Collection collection;
	protected User user;
	protected List<String> sortFields;
	protected boolean isSuperAdmin;

	/**
	 * After every tenth record the loop sleeps SLEEP_TIME_SECONDS, for example after records 10,
	 * 20 and 30.
	 */
	private static final int BATCH_SIZE_BEFORE_SLEEP = 10;
	private static final int SLEEP_TIME_SECONDS = 1;

	private static final Logger logger = Logger.getLogger(RestrictionProcessor.class);

	public RestrictionProcessor(RestrictionAction action, Collection collection, User user, Editor inscribe,
			List<String> sortFields, boolean isSuperAdmin) {
		this.action = action;
		this.collection = collection;
		this.user = user;
		this.inscribe = inscribe;
		this.sortFields = sortFields;
		this.isSuperAdmin = isSuperAdmin;
	}

	public void run() {
		// status 1: running
		action.setStatus(RestrictionAction.PROCESSING);
		stateChanged();
		try {

			// Only a "qs" search sends its query as given; other search types go through
			// escapeCollectionSeparator. A null search type throws here and ends in ERROR.
			boolean isQuickSearch = action.getSearchType().equals("qs");
			String query = action.getQuery();
			if (!isQuickSearch) {
				query = SolrRepositorySearcher.escapeCollectionSeparator(action.getQuery());
			}

			LinkedHashMap<String, Object> rIdToMidMap = inscribe.getRecordAndMediaIds(user, query, collection,
					action.getSearchType(), action.getPageSize(), action.getOffset(), sortFields);

			// Starts at 1 so the pause falls after the tenth record rather than the first.
			int count = 1;
			for (String recordId : rIdToMidMap.keySet()) {

				long startTime = System.currentTimeMillis();

				Object midObj = rIdToMidMap.get(recordId);
				List<String> mediaIdList = new ArrayList<String>();

				// A record maps either to a list of InscribeMedia or to a single one, and both
				// cases become string media ids.
				if (midObj instanceof List) {
					List<InscribeMedia> ims = (List<InscribeMedia>) midObj;

					for (InscribeMedia im : ims) {
						mediaIdList.add(String.valueOf(im.getMediaId()));
					}
				} else {
					mediaIdList.add(String.valueOf(((InscribeMedia) midObj).getMediaId()));
				}

				inscribe.applyRestriction(user, new LunaCollectionId(action.getCollectionId()),
						inscribe.getSchema(action.getCollectionId()), mediaIdList.toArray(new String[0]), recordId,
						action.getPermittedUserList(), action.getOption(), isSuperAdmin);
				logger.debug(
						"Time lapsed in applying restrictions: " + (System.currentTimeMillis() - startTime) + "ms");
				if (count % BATCH_SIZE_BEFORE_SLEEP == 0) {
					Thread.sleep(SLEEP_TIME_SECONDS * 1000);
				}
				count++;

			}
			// status 2: complete
			if (action.getStatus() == RestrictionAction.PROCESSING) {
				action.setStatus(RestrictionAction.COMPLETE);
				stateChanged();
			}
			action.count++;
		} catch (Exception e) {
			// An interrupted sleep also lands here and marks the action ERROR.
			error();
			e.printStackTrace();
		}
	}

	protected void stateChanged() {
		setChanged();
		notifyObservers();
	}

	protected void error() {
		// status 4: error
		this.action.setStatus(RestrictionAction.ERROR);
		stateChanged();
	}

	public void setInscribe(Editor inscribe) {
		this.inscribe = inscribe;
	}

	public RestrictionAction getAction() {
		return action;
	}

	public void setAction(RestrictionAction action) {
		this.action = action;
	}

}
