/*
 * Read-and-write view of one media hit in a search result. It adds to the basic result a set of
 * field values, five numbered URL getters, media-type flags and setters for some of the URLs.
 */
package com.selmevia.insight.core.domain.search;

import com.selmevia.insight.core.domain.MediaFieldValue;

import java.util.List;

public interface MediaResult extends Result {

	List getSummaryFieldValues();
	
    List getPreviewFieldValues();
    
    String getUrlSize0();
    String getUrlSize1();
    String getUrlSize2();
    String getUrlSize3();
    String getUrlSize4();
    
    boolean isAudio();
    boolean isVideo();
    boolean isImage();
    
    boolean isMisc();
    boolean isBook();
    String getMediaType();

    List<MediaFieldValue> getFieldValues();
    
    void removeFieldValues();
    
    void trimAttributes();
    
    void setUrlSize3(String urlSize3);

    void setUrlSize4(String urlSize4);
    
    void setIiifManifestUrl(String iiifManifestUrl);

    String getUri();
}
