package com.selmevia.insight.core.domain;

import com.selmevia.insight.core.domain.search.MediaResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base for all media results. urlSize0 is the smallest image and urlSize4 the largest. The type is
 * held both as a name string and as a MediaType; setMediaType keeps the two in step.
 */
public abstract class  Media implements MediaResult {

   public enum MediaType {
      IMAGE,VIDEO,AUDIO,MISC;
   }
   
   protected String uniqueCollectionId;

   protected int mediaId;

   protected String urlSize0;

    protected String urlSize1;

    protected String urlSize2;

    protected String urlSize3;

    protected String urlSize4;
    
    protected String displayTitle;

    protected String mediaType;
    
    protected MediaType type;
    
    /**
     * Built lazily by getFullImageUrls and then kept, so URL setters called later do not change
     * it.
     */
    protected List<String> fullImageUrls;
    
    protected List<MediaFieldValue> fieldValues;

    public String getUniqueCollectionId() {
        return this.uniqueCollectionId;
    }

    public void setUniqueCollectionId(String collectionId) {
        this.uniqueCollectionId = collectionId;
    }

    /**
     * Retrieve the display title for the media document
     *
     * @return - String - the media display title
     */
    public String getDisplayTitle() {
        return this.displayTitle;
    }

    /**
     * Set the display title for the media document
     *
     * @param title - String - the media display title
     */
    public void setDisplayTitle(String title) {
        this.displayTitle = title;
    }

    /**
     * Retrieve the document Id of the result
     *
     * @return int - the document Id
     */
    public int getMediaId() {
        return this.mediaId;
    }

    /**
     * Set the document Id of the result, conforms to java standard naming convention for lucene integration.
     *
     * @param mediaId - int - the document Id
     */
    public void setMediaId(int mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Gets the smallest image url.
     * @return String - smaller image url
     */
    public String getUrlSize0() {
        return this.urlSize0;
    }

    /**
     * Sets the smallest image url.
     * @param smallUrl the small image url to set
     */
    public void setUrlSize0(String smallUrl) {
        this.urlSize0 = smallUrl;
    }

    /**
     * Gets the second smallest image url.
     * @return String - second smallest image url
     */
    public String getUrlSize1() {
        return this.urlSize1;
    }

    /**
     * Sets the second smallest url.
     * @param smallUrl the second smallest image url to set
     */
    public void setUrlSize1(String smallUrl) {
        this.urlSize1 = smallUrl;
    }

    /**
     * Gets the thrid smallest image url.
     * @return String - third smallest image url
     */
    public String getUrlSize2() {
        return this.urlSize2;
    }

    /**
     * Sets the third smallest image url.
     * @param size2 the third smallest image url to set
     */
    public void setUrlSize2(String size2) {
        this.urlSize2 = size2;
    }

    /**
     * Gets the fourth smallest image url.
     * @return String - fourth smallest image url
     */
    public String getUrlSize3() {
        return this.urlSize3;
    }

    /**
     * Sets the fourth smallest image url.
     * @param size3 the fourth smallest image url to set
     */
    public void setUrlSize3(String size3) {
        this.urlSize3 = size3;
    }

    /**
     * Gets the largest image url.
     * @return String - largest image url
     */
    public String getUrlSize4() {
        return this.urlSize4;
    }

    /**
     * Sets the fifth smallest image url.
     * @param size4 the fifth smallest image url to set
     */
    public void setUrlSize4(String size4) {
        this.urlSize4 = size4;
    }

    /**
     * @return the largest non-empty image url, or an empty string if none is set
     */
    public String getLargestUrlAvailable() {
       // StringUtils.isEmpty treats null and "" alike. For example, urlSize4 "" with urlSize3 "b"
       // returns "b"; with all five empty it returns "".
       String largest = "";
       if ( !StringUtils.isEmpty(getUrlSize4())) {
            largest = this.getUrlSize4();
        } else if (!StringUtils.isEmpty(getUrlSize3())) {
            largest = this.getUrlSize3();
        } else if (!StringUtils.isEmpty(getUrlSize2())) {
            largest = this.getUrlSize2();
        } else if (!StringUtils.isEmpty(getUrlSize1())) {
            largest = this.getUrlSize1();
        } else if (!StringUtils.isEmpty(getUrlSize0())) {
            largest = this.getUrlSize0();
        }
       return largest;
    }
    
    public String getDisplayName() {
       return this.displayTitle;
    }
    
    public String getDescription() {
       return "";
    }
    
    public abstract MediaCollection getCollection();
    
    public abstract List getFieldValues();
    
    public abstract void setFieldValues(List<MediaFieldValue> rhs);
    
    public abstract List getSummaryFieldValues();
    
    public abstract List getPreviewFieldValues();
    
    // unknown media types clear both the type and the type name
    public void setMediaType (String mediaType) {
       // The type is cleared first so a null name leaves both fields null. A valid name keeps the
       // caller's casing, so "video" stores mediaType "video" and type VIDEO. An unknown name
       // clears both.
       type = null;
       this.mediaType = mediaType;
       try{
          if (mediaType != null)
             type = MediaType.valueOf(mediaType.toUpperCase());
       }
       catch (IllegalArgumentException iae) {
          type = null;
          this.mediaType = null;
       }
    }
    
    public void setType (String mediaType) {
       setMediaType(mediaType);
    }
    
    public String getMediaType() {
       // Covers subclasses that assign the protected type field directly, leaving the name unset.
       if (mediaType == null && type != null)
          setMediaType(type.toString());
       return mediaType;
    }
    
    public MediaType getType() {
       // Re-parses the stored name. An unrecognised name clears mediaType as well, so this getter
       // can change state.
       if (type == null && mediaType != null)
          setMediaType(mediaType);
       return type;
    }
    
    /**
     * These checks read the type field directly rather than getType(), so a name set only through
     * the mediaType field is not resolved here.
     */
    public boolean isImage() {
       if (type == MediaType.IMAGE)
          return true;
       else
          return false;
    }
    
    public boolean isVideo() {
       if (type == MediaType.VIDEO)
          return true;
       else
          return false;
    }
    
    public boolean isAudio() {
       if (type == MediaType.AUDIO)
          return true;
       else
          return false;
    }
    
    public boolean isMisc() {
       if (type == MediaType.MISC)
          return true;
       else
          return false;
    }
    
    /**
    *
    * @return list of all non-empty image urls, smallest first.
    */
    public List<String> getFullImageUrls () {
       // Empty sizes are skipped, smallest first. For example, only urlSize1 and urlSize4 set
       // gives [urlSize1, urlSize4]. The cached list itself is returned, so changes made by
       // callers persist.
       if (fullImageUrls == null) {
          fullImageUrls = new ArrayList<String>();
          if (!StringUtils.isEmpty(getUrlSize0())) {
             fullImageUrls.add(this.getUrlSize0());
          }
          if (!StringUtils.isEmpty(getUrlSize1())) {
             fullImageUrls.add(this.getUrlSize1());
          }
          if (!StringUtils.isEmpty(getUrlSize2())) {
             fullImageUrls.add(this.getUrlSize2());
          }
          if (!StringUtils.isEmpty(getUrlSize3())) {
             fullImageUrls.add(this.getUrlSize3());
          }
          if (!StringUtils.isEmpty(getUrlSize4())) {
             fullImageUrls.add(this.getUrlSize4());
          }
       }
       
       return fullImageUrls;
    }
    
}
