/*
 * Describes one find-and-replace task: the query that selects records, the field and value to
 * find, the replacement, the entity type, collection, user and paging window, plus a status code
 * and its display text. New tasks start at NOT_STARTED with the current time. The id-taking
 * constructor rebuilds a stored task and derives its readable timestamp from the saved long.
 * Registered java.util.Observer objects learn of status changes only through setStatus, which
 * marks the object changed and notifies them.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.util.Observable;

import org.apache.log4j.Logger;

public class FindReplace extends Observable
{

	private static final Logger logger = Logger.getLogger(FindReplace.class);

	public static final int NOT_STARTED = 0;
	public static final int PROCESSING = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	public static final int PARTIALLY_COMPLETE = 5;
	public static final int FILENAME_MAX_LENGTH = 30;
	public static final String[] STATUSES = {"Not Started",
											 "Processing",
											 "Complete",
											 "Cancelled",
											 "Error",
											 "Partially completed"};


	private long id;
	private int status;
	private String query;
	private String findField;
	private String findValue;
	private String replaceValue;
	private String searchType;
	private String entityType;
	private String collectionId;
	private long userId;
	private long requestTimestamp;
	private String hr_timestamp;
	private String hr_status;
	/**
	 * -1 means no paging was given; only the nine- and thirteen-argument constructors or the
	 * setters change these values.
	 */
	private int pageSize = -1;
	private int offset = -1;

	public int count = 0;

	/**
	 * Starts a new task at NOT_STARTED, with requestTimestamp and hr_timestamp taken from one
	 * SimpleDate set to now. id stays 0 and searchType stays null until their setters run.
	 */
	public FindReplace(String query, String findField, String findValue, String replaceValue, String entityType, String collectionId, long userId){
		this.query = query;
		this.findField = findField;
		this.findValue = findValue;
		this.replaceValue = replaceValue;
		this.collectionId = collectionId;
		this.userId =  userId;
		this.status = NOT_STARTED;
		this.entityType = entityType;
		SimpleDate now = new SimpleDate();
		now.setTimeInMillis(System.currentTimeMillis());
		this.requestTimestamp = now.getAsLong();
		this.hr_timestamp = now.getFull();
		setHrStatus(status);
	}

	public FindReplace(String query, String findField, String findValue, String replaceValue, String entityType, String collectionId, long userId, int pageSize, int offset){
		// Runs the seven-argument constructor first, then overwrites the -1 paging defaults.
		this(query, findField, findValue, replaceValue, entityType, collectionId, userId);
		this.pageSize = pageSize;
		this.offset = offset;
	}

	/**
	 * Construct the find and replace object from already known values, including its id, status and request time.
	 * @param id
	 * @param query
	 * @param findField
	 * @param findValue
	 * @param replaceValue
	 * @param entityType
	 * @param collectionId
	 * @param userId
	 * @param requestTimestamp
	 * @param status
	 * @param count
	 * @param pageSize
	 * @param offset
	 */
	public FindReplace(int id, String query, String findField, String findValue, String replaceValue, String entityType, String collectionId,
    long userId, long requestTimestamp, int status, int count, int pageSize, int offset)
	{
		this.id = id;
		this.query = query;
		this.findField = findField;
		this.findValue = findValue;
		this.replaceValue = replaceValue;
		this.entityType = entityType;
		this.collectionId = collectionId;
		this.userId =  userId;
		this.status = status;
		this.requestTimestamp = requestTimestamp;
		// The readable timestamp is rebuilt from the saved long instead of being passed in.
		this.hr_timestamp = new SimpleDate(requestTimestamp).getFull();
		this.count = count;
		this.pageSize = pageSize;
		this.offset = offset;
		setHrStatus(status);
	}

	public int getStatus() {
		return status;
	}

	/*****
	 * Setting the status fires the notifyObservers which notifies all observers with the new status.
	 *
	 * @param status
	 */
	public void setStatus(int status)
	{
		this.status = status;
		logger.error("*********** Total Observers for Find replace task = " + this.countObservers() + " has this status changed = " + this.hasChanged());
		// Without this call the notifyObservers below sends nothing, because Observable only calls
		// observers while its changed flag is set.
		this.setChanged();

		// Runs before notifying, so observers that read getHr_status already see the new text.
		setHrStatus(status);

		logger.error("***********  has this status changed = " + this.hasChanged());
		// Calls update on each registered observer with a null argument and then clears the
		// changed flag, so observers must read the new status from this object.
		this.notifyObservers();
	}

	public long getRequestTimestamp() {
		return requestTimestamp;
	}

	/**
	 * Changes only the long; hr_timestamp keeps its value from construction.
	 */
	public void setRequestTimestamp(long requestTimestamp) {
		this.requestTimestamp = requestTimestamp;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getCollectionId() {
		return collectionId;
	}

	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getHr_timestamp() {
		return hr_timestamp;
	}

	public String getHr_status() {
		return hr_status;
	}

	/**
	 * A code outside 0 to 5 matches no case and leaves hr_status unchanged, which is null on a
	 * newly built object.
	 */
	private void setHrStatus(int status){
		switch (status){
		case NOT_STARTED:
			this.hr_status = "Not Started";
			break;
		case PROCESSING:
			this.hr_status = "Processing";
			break;
		case COMPLETE:
			this.hr_status = "Complete";
			break;
		case CANCELLED:
			this.hr_status = "Canceled";
			break;
		case ERROR:
			this.hr_status = "Error";
			break;
		case PARTIALLY_COMPLETE:
			this.hr_status = "Partially completed";
			break;
		}
	}

	public String getSearchType() {
		return searchType;
	}

	public void setSearchType(String searchType) {
		this.searchType = searchType;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public String getFindValue() {
		return findValue;
	}

	public void setFindValue(String findValue) {
		this.findValue = findValue;
	}

	public String getReplaceValue() {
		return replaceValue;
	}

	public void setReplaceValue(String replaceValue) {
		this.replaceValue = replaceValue;
	}

	public String getFindField() {
		return findField;
	}

	public void setFindField(String findField) {
		this.findField = findField;
	}

	public String getEntityType() {
		return entityType;
	}

	public void setEntityType(String entityType) {
		this.entityType = entityType;
	}
}
