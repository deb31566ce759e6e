/*
 * Holds one Inscribe media record as the JAXB root element inscribeMediaRecord. The record carries
 * a record id, a collection id, an optional Media, a field-value map and supplementary batch
 * elements. Its composite id joins the collection id and record id with the tilde separator, and
 * appends the media id unless the record is an authority. The two full constructors build that id
 * at once, while getId builds and caches it on first use for the other constructors.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.Media;
import com.selmevia.inscribe.domain.MediaBatchElement;
import com.selmevia.inscribe.domain.jaxb.StringListMapAdapter;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "inscribeMediaRecord")
public class InscribeMediaRecord {

    /**
     * Separator placed between the parts of the composite id built by constructId.
     */
    public static final String ID_SEPERATOR = "~";

    private String recordId;

    LunaCollectionId lunaCollectionId;

    private Media media;

    /**
     * Explicit media id set through setMediaId; while it is zero or less, getMediaId falls back to
     * the attached Media.
     */
    private long mediaId;

    private String id;

    private Map<String, Object> fieldValueMap;

    /**
     * Stays false for the first constructor, so that constructor always builds the non-authority
     * id form that ends with the media part.
     */
    private boolean isAuthority = false;

    private List<MediaBatchElement> supplElementList;

    public InscribeMediaRecord(String recordId, LunaCollectionId lunaCollectionId, Media media, Map<String, Object> fieldValueMap) {
        this.recordId = recordId;
        this.lunaCollectionId = lunaCollectionId;
        this.media = media;
        this.fieldValueMap = fieldValueMap;
        try {
            // If lunaCollectionId is null, constructId throws a NullPointerException that is only
            // printed here, which leaves id null so getId tries again later.
            id = constructId(isAuthority);
        }
        catch (Exception e) {
            e.printStackTrace();

        }

    }
    
    public InscribeMediaRecord(String recordId, LunaCollectionId lunaCollectionId, Map<String, Object> fieldValueMap, boolean isAuthority) {
        this.recordId = recordId;
        this.lunaCollectionId = lunaCollectionId;
        this.media = null;
        this.fieldValueMap = fieldValueMap;
        this.isAuthority = isAuthority;
        try {
            id = constructId(isAuthority);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }


    public InscribeMediaRecord() {
    }

    public InscribeMediaRecord(String recordId, Map<String, Object> fieldValueMap) {
        this.recordId = recordId;
        this.fieldValueMap = fieldValueMap;
    }

    /**
     * Builds the id once and caches it; setId can replace it, and it throws while lunaCollectionId
     * is still null.
     */
    public String getId() throws Exception {
        if (id == null)
            id = constructId(isAuthority);
        return id;
    }

    public long getMediaId() {
        // For example, with mediaId 5 and a Media whose id is 9 this returns 5; with mediaId 0 it
        // returns 9, and with no Media it returns 0.
        if (mediaId > 0)
            return mediaId;
        else if (media != null)
            return media.getMediaId();
            return 0;
    }

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public LunaCollectionId getLunaCollectionId() {
        return lunaCollectionId;
    }

    public void setLunaCollectionId(LunaCollectionId lunaCollectionId) {
        this.lunaCollectionId = lunaCollectionId;
    }

    public Media getMedia() {
        return media;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    @XmlJavaTypeAdapter(StringListMapAdapter.class)
    public Map<String, Object> getFieldValueMap() {
        return fieldValueMap;
    }
    

    public void setFieldValueMap(Map<String, Object> fieldValueMap) {
        this.fieldValueMap = fieldValueMap;
    }

    @XmlElement(name = "supplElementList")
    public List<MediaBatchElement> getSupplElementList() {
        return supplElementList;
    }

    public void setSupplElementList(List<MediaBatchElement> supplElementList) {
        this.supplElementList = supplElementList;
    }

    private String constructId(boolean isAuthority) throws Exception {
        if (recordId == null) {
            // A null record id is replaced with the empty string in the field itself, not only in
            // the id, so getRecordId afterwards returns "".
            recordId = "";
        }
        
        if(isAuthority){
            return this.lunaCollectionId.toString() + ID_SEPERATOR + recordId;
        }else{
    
            // For example, if the collection id prints as C, record R9 with media 42 gives
            // C~R9~42; without media, or with a media id of 0 or less, it gives C~R9~ with a
            // trailing separator, and the authority branch gives C~R9.
            return this.lunaCollectionId.toString() + ID_SEPERATOR + recordId + ID_SEPERATOR
                    + ((this.media != null && this.media.getMediaId() > 0) ? this.media.getMediaId() : "");
        }
    
    }

    /**
     * Calling getId here can build and cache the id as a side effect; if that throws, the trace is
     * printed and the result is the empty string.
     */
    public String toString() {
        try {
            return "[Record ID :" + this.recordId + " media ID: "
                    + ((this.media != null) ? this.media.getMediaId() : "null") + " ID: " + getId() + " media filename: "
                    + ((this.media != null) ? this.media.getFileName() : "null") + "]";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public boolean isAuthority() {
        return isAuthority;
    }

    public void setAuthority(boolean isAuthority) {
        this.isAuthority = isAuthority;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public void setId(String id) {
        this.id = id;
    }

}
