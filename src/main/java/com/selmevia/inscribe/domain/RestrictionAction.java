/*
 * Tracks one asynchronous restriction request and its progress: the query, collection, requesting
 * user, paging, permitted users, option and result count. As an Observable, only setStatus and
 * setCount call setChanged and notifyObservers, so observers learn of status and count changes and
 * of nothing else. The three-argument constructor starts a new request stamped with the current
 * time, status NOT_STARTED and count 0. The fourteen-argument constructors rebuild a request from
 * stored values; one splits a comma-separated permitted-user string and delegates to the list
 * form. hr_timestamp and hr_status keep readable text alongside the numeric fields.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Observable that keeps track of the state of an asynchronous restriction action
 * and its result count.
 */
public class RestrictionAction extends Observable {

    // status constants
    public static final int NOT_STARTED = 0; // request is not started yet
    /**
     * These status codes match the indexes of STATUSES, so STATUSES[status] gives a label for
     * codes 0 to 5.
     */
    public static final int PROCESSING = 1; // processing
    public static final int COMPLETE = 2; // done successfully
    public static final int CANCELLED = 3; // cancelled
    public static final int ERROR = 4; // ended in error
    public static final int PARTIALLY_COMPLETE = 5;

    // Restriction options
    public static final int RESTRICTION_OPTION_MEDIA_OR_RECORD = 3;
    /**
     * These option codes are stored in option as given, and this class never interprets them.
     */
    public static final int RESTRICTION_OPTION_MEDIA_AND_RECORD = 2;
    public static final int RESTRICTION_OPTION_MEDIA_ONLY = 1;
    public static final int RESTRICTION_OPTION_NO_RESTRICTION = 0;

    public static final String RESTRICTION_MEDIA_AND_RECORD_RESTRICTED = "Restricted Media and Record [ILR]";
    public static final String RESTRICTION_MEDIA_UNRESTRICTED = "Unrestricted Media [ILR]";
    public static final String RESTRICTION_MEDIA_AND_RECORD_UNRESTRICTED = "Unrestricted Record and Media [ILR]";
    public static final String RESTRICTION_MEDIA_RESTRICTED = "Restricted Media [ILR]";

    /**
     * An index outside 0 to 5 throws ArrayIndexOutOfBoundsException. For example,
     * STATUSES[COMPLETE] is "Complete".
     */
    public static final String[] STATUSES = new String[] { "Not Started", "Processing",
            "Complete", "Cancelled", "Error", "Partially completed"};

    // collection internal ID
    private String collectionId;

    /**
     * This stays 0 for requests built by the three-argument constructor until setId assigns one.
     */
    private long id;

    // long operation status
    private int status;

    // search query list
    private String query;

    // user who requested the action
    private long userId;

    private String searchType;

    // request start time
    private long requestTimestamp;

    /**
     * The field is public, so assigning it directly skips the observer notification that setCount
     * sends.
     */
    public int count; // result count

    // pagination params
    private int pageSize= -1;
    /**
     * New requests keep -1 for pageSize and offset. The full constructors overwrite both.
     */
    private int offset = -1;
    /**
     * The list-taking constructor and setPermittedUserList store the caller's list itself, so
     * later changes to that list show up here.
     */
    private List<String> permittedUserList;

    private String modificationName;
    private String description;
    private int option;

    /**
     * hr_timestamp is filled only by the constructors, so setRequestTimestamp leaves it showing
     * the earlier time.
     */
    private String hr_timestamp;
    private String hr_status;

    // Instantiate the logger
    private static final Logger logger = org.apache.log4j.Logger.getLogger(RestrictionAction.class);

    /**
     * Initialize a query
     *
     * @param query
     * @param collection
     * @param userIdVal
     */
    public RestrictionAction(String query, String collection, long userIdVal) {

        permittedUserList = new ArrayList<String>();
        this.query = query;
        this.collectionId = collection;
        this.userId = userIdVal;
        status = NOT_STARTED;
        count = 0;
        // Both timestamp forms come from the same SimpleDate instant: requestTimestamp keeps its
        // getAsLong value and hr_timestamp its getFull text.
        SimpleDate sd = new SimpleDate();
        sd.setTimeInMillis(System.currentTimeMillis());
        this.requestTimestamp = sd.getAsLong();

        this.hr_timestamp = sd.getFull();

        // This sets hr_status to "Not Started" so a new request never has null status text.
        setHrStatus(status);
    }

    /**
     * Initialize a completed query from the database record
     * @param id
     * @param queryVal
     * @param collectionId
     * @param userId
     * @param requestTimestamp
     * @param status
     * @param countVal
     * @param pageSize
     * @param offset
     * @param searchType
     * @param modificationName
     * @param description
     * @param permittedList comma separated list of permitted users
     * @param option
     */
    public RestrictionAction(int id, String queryVal, String collectionId, long userId, long requestTimestamp,
            int status, int countVal, int pageSize, int offset, String searchType, String modificationName,
            String description, String permittedList, int option) {

        // Java requires this(...) to come first, so an empty placeholder list is passed here and
        // replaced once the string is split. For example, "u1,u2" becomes [u1, u2]. Commons-lang
        // split merges adjacent commas, so "u1,,u2" gives the same result.
        this(id, queryVal, collectionId, userId, requestTimestamp, status, countVal, pageSize, offset, searchType, modificationName, description, new ArrayList(), option);
        String[] tokens = StringUtils.split(permittedList, ",");
        List<String> permittedListStrings = new ArrayList<String>();

        // StringUtils.split returns null for a null input and an empty array for "". Both cases
        // end with an empty permitted list.
        if (tokens != null) {
            for (int i = 0; i < tokens.length; i++) {
                permittedListStrings.add(tokens[i]);
            }
        }
        this.setPermittedUserList(permittedListStrings);
    }

    public RestrictionAction(int id, String queryVal, String collectionId, long userId, long requestTimestamp,
            int status, int countVal, int pageSize, int offset, String searchType, String modificationName,
            String description, List<String> permittedList, int option) {

        // The int id is widened into the long field.
        this.id = id;
        this.query = queryVal;
        this.collectionId = collectionId;
        this.userId = userId;
        this.status = status;
        this.requestTimestamp = requestTimestamp;
        // The readable time is derived from the stored timestamp rather than from the current
        // clock.
        this.hr_timestamp = (new SimpleDate(requestTimestamp)).getFull();
        count = countVal;
        this.pageSize = pageSize;
        this.offset = offset;
        this.searchType = searchType;
        this.permittedUserList = permittedList;
        this.modificationName = modificationName;
        this.description = description;
        this.option = option;
        setHrStatus(status);
    }

    /**
     * Get restriction action status
     * @return
     */
    public int getStatus() {

        return status;
    }

    /**
     * Sets the status
     *
     * @param status
     */
    public void setStatus(int status) {

        // hr_status is updated before notifying, so an observer reading getHr_status sees the new
        // text. Without setChanged, Observable.notifyObservers would do nothing.
        this.status = status;
        setHrStatus(status);
        setChanged();
        notifyObservers();
    }

    /**
     * Get request timestamp
     * 
     * @return
     */
    public long getRequestTimestamp() {

        return requestTimestamp;
    }

    /**
     * This changes only the numeric value; hr_timestamp is not recomputed.
     */
    public void setRequestTimestamp(long requestTimestamp) {

        this.requestTimestamp = requestTimestamp;
    }

    /**
     * Get query string for specified collection
     * 
     * @return
     */
    public String getQuery() {

        return query;
    }

    public void setQuery(String query) {

        this.query = query;
    }

    /**
     * Get collection id
     * @return
     */
    public String getCollectionId() {

        return collectionId;
    }

    public void setCollectionId(String collectionId) {

        this.collectionId = collectionId;
    }

    /**
     * Get id
     * @return
     */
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

    private void setHrStatus(int status) {

        // The switch has no default branch. A code outside 0 to 5 leaves hr_status unchanged,
        // which is still null if it happens in a constructor.
        switch (status) {
        case NOT_STARTED:
            hr_status = "Not Started";
            break;
        case PROCESSING:
            hr_status = "Processing";
            break;
        case COMPLETE:
            hr_status = "Complete";
            break;
        case CANCELLED:
            // getHr_status returns "Canceled", while STATUSES[CANCELLED] is "Cancelled", so the
            // two strings do not match in text comparisons.
            hr_status = "Canceled";
            break;
        case ERROR:
            hr_status = "Error";
            break;
        case PARTIALLY_COMPLETE:
            hr_status = "Partially completed";
        }
    }

    /**
     * Get userId
     * @return
     */
    public long getUserId() {

        return userId;
    }

    public void setUserId(long userId) {

        this.userId = userId;
    }

    /**
     * Get count
     * @return
     */
    public int getCount() {

        return count;
    }

    public void setCount(int count) {

        // Like setStatus, this marks the object changed before notifying so observers track the
        // running count.
        this.count = count;
        setChanged();
        notifyObservers();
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

    public List<String> getPermittedUserList() {

        return permittedUserList;
    }

    public void setPermittedUserList(List<String> permittedUserList) {

        this.permittedUserList = permittedUserList;
    }

    public String getSearchType() {

        return searchType;
    }

    public void setSearchType(String searchType) {

        this.searchType = searchType;
    }

    public String getModificationName() {

        return modificationName;
    }

    public void setModificationName(String modificationName) {

        this.modificationName = modificationName;
    }

    public String getDescription() {

        return description;
    }

    public void setDescription(String description) {

        this.description = description;
    }

    public int getOption() {

        return option;
    }

    /**
     * Any int is accepted; the RESTRICTION_OPTION constants cover 0 to 3.
     */
    public void setOption(int option) {

        this.option = option;
    }
}
