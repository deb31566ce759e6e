/*
 * Holds the state of one source file in a media batch: its path and name, processing status,
 * optional parent element, object key, processed and published times, the attached Media, and
 * cloud-upload tracking. The path-and-name constructors create a new element and mark it modified
 * since the last commit. The full constructors load every value at once, replace null path, name
 * and key with empty strings, and leave all three flags false. The status, id and marker defaults
 * come from MediaBatchElementConstants, which the class implements so it can use them unqualified.
 * getMediaId reads through the attached Media and falls back to NO_MEDIA_ID when none is set.
 */
package com.selmevia.inscribe.domain;

import com.talrabex.insight.server.SimpleDate;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The JAXB root element name is "mediaBatchElement". Implementing Serializable lets instances be
 * written out whole, so any change to field types affects stored or transferred copies.
 */
@XmlRootElement(name = "mediaBatchElement")
public class MediaBatchElement implements MediaBatchElementConstants, Serializable {

    /**
     * This starts at NO_MEDIA_ID (-1) until setBatchElementId or a full constructor supplies a
     * real id, so -1 marks an element that has no id yet.
     */
    private long batchElementId = NO_MEDIA_ID;
    private int elementStatus = NOT_PROCESSED; // see MediaBatchElementConstants for status values
    private String srcFilePath;
    private String srcFileName;

    /**
     * -1 means no parent element. Only the three-argument constructor, the full constructors and
     * setParentElementId change it.
     */
    private int parentElementId = -1; //parent Element ID
    private int objectKeyFieldId = NO_OBJECT_KEY_FIELD_ID;
    private String objectKey; // unique object key
    private SimpleDate processedTime; // set when the processing is complete - SUCCESS
    private SimpleDate lastPublishedTime; // set when the element is published - SUCCESS
    private Media media; //media object associated with this batch element

    private String thumbnailUrl;

    /**
     * The path-and-name constructors set this to true. Nothing in this class clears it except the
     * setter, so whoever commits the element must reset it.
     */
    private boolean modifiedSinceLastCommit = false;
    private boolean publishedSinceLastCommit = false;
    private boolean deleteRequested = false;
    private String elementType;

    /**
     * This is stored as text exactly as given to setCrc32c. Nothing here computes or checks it.
     */
    private String crc32c;
    /**
     * Both cloud times are plain strings, and this class never parses or compares them.
     */
    private String googleCloudUploadTime;
    private String googleCloudLastCheckTime;
    /**
     * This starts at CLOUD_UPLOAD_NOT_STARTED (0), and the constants define values 0 to 4. The
     * setter accepts any int without checking its range.
     */
    private int googleCloudStatus = CLOUD_UPLOAD_NOT_STARTED;

    public MediaBatchElement() {
    }

    /**
     * The arguments are stored as passed, without the null-to-empty replacement the full
     * constructor applies. Setting the modified flag makes a new element count as unsaved.
     */
    public MediaBatchElement(String srcFilepath, String srcFilename) {
        this.srcFileName = srcFilename;
        this.srcFilePath = srcFilepath;
        this.modifiedSinceLastCommit = true;
    }

    /**
     * This is the same as the two-argument constructor but records the parent element, replacing
     * the -1 default.
     */
    public MediaBatchElement(String srcFilepath, String srcFilename, int parentElementId) {
        this.srcFileName = srcFilename;
        this.srcFilePath = srcFilepath;
        this.parentElementId = parentElementId;
        this.modifiedSinceLastCommit = true;
    }

    /**
     * Null path, name or key become "", so these getters return non-null values for elements built
     * this way. The timestamps are kept as given and may be null. The flags stay false, and
     * elementType and media stay null.
     */
    public MediaBatchElement(long batchElementId, int status, String srcFilePath, String srcFileName,
                             int parentElementId, int objectKeyFieldId, String objectKey,
                             SimpleDate processedTimestamp, SimpleDate lastPublishedTimestamp) {
        this.batchElementId = batchElementId;
        this.elementStatus = status;
        this.srcFilePath = (srcFilePath == null ? "" : srcFilePath);
        this.srcFileName = (srcFileName == null ? "" : srcFileName);
        this.parentElementId = parentElementId;
        this.objectKeyFieldId = objectKeyFieldId;
        this.objectKey = (objectKey == null ? "" : objectKey);
        this.processedTime = processedTimestamp;
        this.lastPublishedTime = lastPublishedTimestamp;
    }

    /**
     * This delegates to the nine-argument constructor and then sets only the type.
     * BATCH_ELEMENT_TYPE.isSupplElement tests such a string for exactly "SUPPL".
     */
    public MediaBatchElement(long batchElementId, String elementType, int status, String srcFilePath, String srcFileName,
                             int parentElementId, int objectKeyFieldId, String objectKey,
                             SimpleDate processedTimestamp, SimpleDate lastPublishedTimestamp) {
        this(batchElementId, status, srcFilePath, srcFileName, parentElementId, objectKeyFieldId, objectKey, processedTimestamp, lastPublishedTimestamp);
        this.elementType = elementType;
    }

    public long getBatchElementId() {
        return batchElementId;
    }

    public void setBatchElementId(long batchElementId) {
        this.batchElementId = batchElementId;
    }

    public int getElementStatus() {
        return elementStatus;
    }

    public void setElementStatus(int elementStatus) {
        this.elementStatus = elementStatus;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    public void setSrcFilePath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
    }

    public String getSrcFileName() {
        return srcFileName;
    }

    public void setSrcFileName(String srcFileName) {
        this.srcFileName = srcFileName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isModifiedSinceLastCommit() {
        return modifiedSinceLastCommit;
    }

    public void setModifiedSinceLastCommit(boolean modifiedSinceLastCommit) {
        this.modifiedSinceLastCommit = modifiedSinceLastCommit;
    }

    public boolean isPublishedSinceLastCommit() {
        return publishedSinceLastCommit;
    }

    public void setPublishedSinceLastCommit(boolean publishedSinceLastCommit) {
        this.publishedSinceLastCommit = publishedSinceLastCommit;
    }

    public boolean isDeleteRequested() {
        return deleteRequested;
    }

    public void setDeleteRequested(boolean deleteRequested) {
        this.deleteRequested = deleteRequested;
    }

    public int getObjectKeyFieldId() {
        return objectKeyFieldId;
    }

    public void setObjectKeyFieldId(int objectKeyFieldId) {
        this.objectKeyFieldId = objectKeyFieldId;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    public SimpleDate getProcessedTime() {
        return processedTime;
    }

    public void setProcessedTime(SimpleDate processedTimestamp) {
        this.processedTime = processedTimestamp;
    }

    public SimpleDate getLastPublishedTime() {
        return lastPublishedTime;
    }

    public void setLastPublishedTime(SimpleDate lastPublishedTimestamp) {
        this.lastPublishedTime = lastPublishedTimestamp;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    /**
     * This returns the attached Media's id, or NO_MEDIA_ID (-1) when no Media is set. For example,
     * a freshly constructed element gives -1.
     */
    public long getMediaId() {
        if (this.media != null) {
            return this.media.getMediaId();
        }
        else {
            return NO_MEDIA_ID;
        }
    }

    /**
     * For example, id 42 with file name "a.jpg" gives "BatchElement[42] a.jpg". An element with no
     * id yet shows "BatchElement[-1] …".
     */
    public String toString() {

        return "BatchElement[" + this.batchElementId + "] " + this.getSrcFileName();
    }

    public int getParentElementId() {
        return parentElementId;
    }

    public void setParentElementId(int parentElementId) {
        this.parentElementId = parentElementId;
    }

    public String getElementType() {
        return elementType;
    }

    public void setElementType(String elementType) {
        this.elementType = elementType;
    }

    public String getCrc32c() {
        return crc32c;
    }

    public void setCrc32c(String crc32cHexStr) {
        this.crc32c = crc32cHexStr;
    }

    public String getGoogleCloudUploadTime() {
        return googleCloudUploadTime;
    }

    public void setGoogleCloudUploadTime(String googleCloudUploadTime) {
        this.googleCloudUploadTime = googleCloudUploadTime;
    }

    public String getGoogleCloudLastCheckTime() { return googleCloudLastCheckTime; }

    public void setGoogleCloudLastCheckTime(String googleCloudLastCheckTime) { this.googleCloudLastCheckTime = googleCloudLastCheckTime; }

    public int getGoogleCloudStatus() {
        return googleCloudStatus;
    }

    public void setGoogleCloudStatus(int googleCloudStatus) {
        this.googleCloudStatus = googleCloudStatus;
    }
}
