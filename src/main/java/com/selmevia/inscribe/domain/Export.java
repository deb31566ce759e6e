/*
 * Holds one export request: the query, collection, requesting user, paging window, output file
 * name and a numeric status with a display text kept beside it. The first constructor starts a new
 * request at the current time with status NOT_STARTED. The second rebuilds a stored request from
 * saved values and derives the readable timestamp from the saved long. Status changes in both
 * constructors and in setStatus go through setHrStatus, so hr_status follows status. The nested
 * INTERNAL enum names the built-in fields that can be exported and tests whether a key refers to
 * one of them.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.util.Observable;

import org.apache.log4j.Logger;

public class Export extends Observable
{

    /**
     * Status codes held in status; setHrStatus turns each of them into its display text.
     */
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

	/**
	 * this enum specifies the INTERNAL fields to export. The key of a field is "lnexp" followed by its name.
	 *
	 */
	public enum INTERNAL{
		_MEDIAFILENAME,
		_IMAGEURL,
		_PAGEURL;

	    /**
	     * The constant names already begin with an underscore, so _IMAGEURL becomes
	     * "lnexp_IMAGEURL".
	     */
	    @Override
	    public String toString(){
	        return "lnexp" +  name().toUpperCase();
	    }

	    /**
	     * Accepts a key with or without the prefix and in any case. For example, "lnexp_pageurl"
	     * loses its first five characters to become "_pageurl", which upper-cases to the constant
	     * _PAGEURL. A key with no leading underscore, such as "pageurl", does not match. A null
	     * key throws NullPointerException at startsWith, before the try is reached.
	     */
	    public static boolean isKey(String key){

	    	// if the name includes the prefix, try to remove the prefix
	    	if (key.startsWith("lnexp_")){
	    		// Cutting five characters rather than six keeps the underscore that every constant
	    		// name begins with.
	    		key = key.substring(5);
	    	}
	    	try{
	    		// valueOf throws IllegalArgumentException for an unknown name, and the catch turns
	    		// that into false.
	    		valueOf(key.toUpperCase());
	    		return true;
	    	}catch(Exception e){
	    		return false;
	    	}
	    }
	}

	private long id;
	private int status;
	private String query;
	private String searchType;
	private String collectionId;
	private long userId;
	private long requestTimestamp;
	private String filename;
	private String hr_timestamp;
	private String hr_status;
	/**
	 * -1 means no page size or offset was given; the first constructor leaves both at -1.
	 */
	private int pageSize = -1;
	private int offset = -1;


	private static final Logger logger = Logger.getLogger(Export.class);

	public int count = 0;

	/**
	 * Starts a new request with status NOT_STARTED and id 0 until setId is called.
	 * requestTimestamp and hr_timestamp are both taken from one SimpleDate set to the current
	 * time.
	 */
	public Export(String query, String collectionId, long userId)
	{
		this.query = query;
		this.collectionId = collectionId;
		this.userId =  userId;
		this.status = NOT_STARTED;
		SimpleDate now = new SimpleDate();
		now.setTimeInMillis(System.currentTimeMillis());
		this.requestTimestamp = now.getAsLong();
		this.hr_timestamp = now.getFull();
		setHrStatus(status);
	}

	public Export(int id, String query, String collectionId, long userId, long requestTimestamp, int status, String filename, int count, int pageSize, int offset)
	{
		this.id = id;
		this.query = query;
		this.collectionId = collectionId;
		this.userId =  userId;
		this.status = status;
		this.requestTimestamp = requestTimestamp;
		this.filename = filename;
		// The readable timestamp is rebuilt from the saved long through SimpleDate instead of
		// being passed in.
		this.hr_timestamp = new SimpleDate(requestTimestamp).getFull();
		this.count = count;
		this.pageSize = pageSize;
		this.offset = offset;
		setHrStatus(status);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status)
	{
		this.status = status;
		setHrStatus(status);
	}

	public long getRequestTimestamp() {
		return requestTimestamp;
	}

	/**
	 * Only the long changes; hr_timestamp keeps the text set at construction.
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

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}


	public String getHr_timestamp()
	{
		return hr_timestamp;
	}

	public String getHr_status()
	{
		return hr_status;
	}

	/**
	 * A code outside NOT_STARTED to PARTIALLY_COMPLETE matches no case and leaves hr_status as it
	 * was, which is null on a newly built object.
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
}
