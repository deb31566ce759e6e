package com.selmevia.inscribe.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.selmevia.insight.core.domain.User;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * With PROPERTY access the getters decide what is written. Collection, user, status, action and
 * the raw modified timestamp are excluded, so the serialized form carries collectionId,
 * statusType, actionTypeString, timestamp, ids, userId and id.
 */
@XmlRootElement(name = "PublishEntity")
@XmlAccessorType(XmlAccessType.PROPERTY)
public class PublishEntity {

    public enum statusType {
        @JsonProperty("A") ACTIVE, @JsonProperty("P") PROCESSED, @JsonProperty("F") FAILED;

        @JsonValue
        public String toString() {

            switch (this) {
                case ACTIVE:
                    return "A";
                case PROCESSED:
                    return "P";
                case FAILED:
                    return "F";
                default:
                    return null;
            }
        }
    }

    /**
     * These codes are separate from statusType. PURGE writes "P", the same letter statusType uses
     * for PROCESSED.
     */
    public enum actionType {
        UPDATE, DELETE, BATCH_UPDATE, PURGE, SHARING_DELETE, SHARING_UPDATE;

        @JsonValue
        public String toString() {

            switch (this) {
                case UPDATE:
                    return "U";
                case DELETE:
                    return "D";
                case BATCH_UPDATE:
                    return "B";
                case PURGE:
                    return "P";
                case SHARING_DELETE:
                    return "SD";
                case SHARING_UPDATE:
                    return "SU";
                default:
                    return null;
            }
        }
    }

	@XmlTransient
    @JsonIgnore
    private Collection collection;
    private List<String> ids;
    private long userId;
    private statusType status;
    /**
     * The no-argument constructor and the first public constructor keep this default.
     */
    private actionType action = actionType.UPDATE;

    @JsonIgnore
    @XmlTransient
    private User user;

    private Timestamp modifiedTimestamp;
    private String timestamp;
    private String actionTypeString;
    private String statusTypeString;
    private String collectionIdString;
    private int id;

    public PublishEntity() {
    }

    /**
     * Publish entity constructor for updating records
     *
     * @param userId       - user id of the current user
     * @param collection   - collection
     * @param entityId     - record id
     * @param status       status type of the entity ("A" active, "P" processed, "F" failed)

     */
    public PublishEntity(long userId, Collection collection, String entityId, statusType status) {

        // The action stays UPDATE, and actionTypeString is filled in from it.
        this.userId = userId;
        this.collection = collection;
        this.ids = new ArrayList<String>();
        this.status = status;
        this.actionTypeString = getMappedActionType();
        ids.add(entityId);
    }

    /**
     * Publish entity constructor for updating records
     *
     * @param userId       - user id of the current user
     * @param collection   - collection
     * @param entityId     - record id
     * @param status       status type of the entity ("A" active, "P" processed, "F" failed)
     * @param action       - action type of the entity ("U" update, "D"  delete , "B" batch update, "P" purge)
     */
    public PublishEntity(long userId, Collection collection, String entityId, statusType status, actionType action) {

        this.userId = userId;
        this.collection = collection;
        this.ids = new ArrayList<String>();
        this.status = status;
        this.action = action;

        // A null action leaves actionTypeString null, because getMappedActionType needs a non-null
        // action.
        if (this.action != null)
        	this.actionTypeString = getMappedActionType();
        ids.add(entityId);
    }

    /**
     * Publish entity constructor for updating records
     *
     * @param userId
     *            - user id of the current user
     * @param collection
     *            - collection
     * @param entityId
     *            - record id
     * @param status // status type of the entity ("A" active, "P" processed, "F" failed)
     * @param action // action type of the entity ("U" update, "D" delete , "B" batch update, "P" purge)
     * @param modifiedTimestamp // last modified timestamp for this entity
     */
    public PublishEntity(long userId, Collection collection, String entityId, statusType status, actionType action, Timestamp modifiedTimestamp) {

        this.userId = userId;
        this.collection = collection;
        this.ids = new ArrayList<String>();
        this.status = status;
        this.action = action;

        if (this.action != null)
        	this.actionTypeString = getMappedActionType();

        this.modifiedTimestamp = modifiedTimestamp;

        // timestamp is only derived when a modified time is given. Otherwise it stays null.
        if (modifiedTimestamp != null)
            this.timestamp = getTimestampString();

        ids.add(entityId);
    }

    /**
     * Publish entity constructor for updating records
     *
     * @param userId
     *            - user id of the current user
     * @param collection
     *            - collection
     * @param entityId
     *            - record id
     * @param status // status type of the entity ("A" active, "P" processed, "F" failed)
     * @param action // action type of the entity ("U" update, "D" delete , "B" batch update, "P" purge)
     * @param modifiedTimestamp // last modified timestamp for this entity
     * @param id // id of this entity
     */
    public PublishEntity(long userId, Collection collection, String entityId, statusType status, actionType action, Timestamp modifiedTimestamp, int id) {

        this.userId = userId;
        this.collection = collection;
        this.ids = new ArrayList<String>();
        this.status = status;
        this.action = action;

        if (this.action != null)
        	this.actionTypeString = getMappedActionType();

        this.modifiedTimestamp = modifiedTimestamp;

        if (modifiedTimestamp != null)
            this.timestamp = getTimestampString();

        ids.add(entityId);
        this.id = id;
    }

    /**
     * Publish entity constructor for updating or deleting records
     *
     * @param userId       - user id of the current user
     * @param collection   - collection
     * @param entityIds    - list of record ids
     * @param status       - status type of the entity ("A" active, "P" processed, "F" failed)
     * @param action       - action type of the entity ("U" update, "D"  delete , "B" batch update, "P" purge)
     */
    public PublishEntity(long userId, Collection collection, List<String> entityIds, statusType status, actionType action) {

        this.userId = userId;
        this.collection = collection;
        // The caller's list is kept, not copied, so later changes to it show up in ids.
        this.ids = entityIds;
        this.status = status;
        this.action = action;

        if (this.action != null)
        	this.actionTypeString = getMappedActionType();

    }

    /**
     * Publish entity constructor for updating or deleting records
     *
     * @param userId       - user id of the current user
     * @param collection   - collection
     * @param entityIds    - list of record ids
     * @param status       - status type of the entity ("A" active, "P" processed, "F" failed)
     * @param action       - action type of the entity ("U" update, "D"  delete , "B" batch update, "P" purge)
     * @param modifiedTimestamp - last modified timestamp for this entity
     */
    public PublishEntity(long userId, Collection collection, List<String> entityIds, statusType status, actionType action, Timestamp modifiedTimestamp) {

        this.userId = userId;
        this.collection = collection;
        this.ids = entityIds;
        this.status = status;
        this.action = action;

        if (this.action != null)
        	this.actionTypeString = getMappedActionType();

        this.modifiedTimestamp = modifiedTimestamp;

        if (modifiedTimestamp != null)
            this.timestamp = getTimestampString();
    }

    @JsonIgnore
    @XmlTransient
    public Collection getCollection() {

        return collection;
    }
    /**
     * Derived from the collection when one is set, overwriting any value from setCollectionId.
     * With no collection the value from setCollectionId is returned.
     */
    @XmlAttribute
    public String getCollectionId() {

        if (collection != null)
            collectionIdString = collection.getId().toString();
        return collectionIdString;
    }

    public void setCollectionId(String colId) {
        collectionIdString = colId;
    }

    public List<String> getIds() {

        return ids;
    }

    public long getUserId() {

        return userId;
    }

    @JsonIgnore
    @XmlTransient
    public String getStatus() {

        // Needs status set. A null status throws NullPointerException.
        return status.toString();
    }

    public void setStatus(statusType status) {

        this.status = status;
    }

    /**
     * Derived from status when it is set, replacing any text given through setStatusType.
     */
    public String getStatusType() {

        if (status != null)
            statusTypeString = status.toString();
        return statusTypeString;
    }

    public void setStatusType(String statusType) {

        this.statusTypeString = statusType;
    }

    @JsonIgnore
    @XmlTransient
    public actionType getAction() {

        return action;
    }

    /**
     * Overwrites actionTypeString with the short code, e.g. "U". Callers that assign the mapped
     * word afterwards, like setAction, end with "Update". A bare call to getMappedActionType
     * leaves the code there.
     */
    private String getActionType() {

        actionTypeString = action.toString();
        return actionTypeString;
    }

    public void setAction(actionType action) {

        this.action = action;

        if (this.action != null)
        	this.actionTypeString = getMappedActionType();
    }

    @JsonIgnore
    @XmlTransient
    public String getMappedActionType() {

    	// Maps the codes to two words: U and B give "Update", D and P give "Delete", and SD and SU
    	// give an empty string. Throws NullPointerException if action is null.
    	String t = getActionType();
        if (t.equals("U"))
            return "Update";
        else if (t.equals("D"))
            return "Delete";
        else if (t.equals("B"))
            return "Update";
        else if (t.equals("P"))
            return "Delete"; // a purge is reported as a delete
        else return "";
    }

    @JsonIgnore
    @XmlTransient
    public User getUser() {

        return user;
    }

    public void setUser(User user) {

        this.user = user;
    }

    @JsonIgnore
    @XmlTransient
    public Timestamp getModifiedTimestamp() {

        return modifiedTimestamp;
    }

    public String getTimestamp() {

        return timestamp;
    }

    /**
     * Keeps the string form in step. A null timestamp gives a null string.
     */
    public void setModifiedTimestamp(Timestamp timestamp) {

        this.modifiedTimestamp = timestamp;
        this.timestamp = getTimestampString();
    }

    /**
     * Only the string changes, and modifiedTimestamp keeps its old value.
     */
    public void setTimestamp(String timestamp) {

        this.timestamp = timestamp;
    }

    public void setIds(List<String> ids) {

        this.ids = ids;
    }

    public void setUserId(long userId) {

        this.userId = userId;
    }

    @JsonIgnore
    @XmlTransient
    private String getTimestampString() {

        // Uses the JVM default time zone, so the text is an XML Schema dateTime carrying that
        // zone's offset.
        if (modifiedTimestamp != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(modifiedTimestamp.getTime());
            return DatatypeConverter.printDateTime(calendar);
        }
        else {
            return null;
        }
    }

    public String getActionTypeString() {

        return actionTypeString;
    }

    /**
     * Does not change action, so the two can disagree until setAction runs.
     */
    public void setActionTypeString(String actionTypeString) {

        this.actionTypeString = actionTypeString;
    }

    public int getId() {

        return id;
    }

    public void setId(int id) {

        this.id = id;
    }
}
