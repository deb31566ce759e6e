/*
 * Adds to Result the accessors an annotation search hit exposes: annotation text, media id,
 * integer position and size values, and a centroid string.
 */
package com.selmevia.insight.core.domain.search;

public interface AnnotationResult extends Result {
    public String getAnnotation();
    
    public String getMediaId();
    
    public int getxPos();
    
    public int getyPos();
    
    public int getfWidth();
    
    public int getfHeight();
    
    public int getImgWidth();
    
    public int getImgHeight();
    
    public String getCentroid();

}
