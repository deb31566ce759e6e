/*
 * Groups several annotation results on the same media into one result whose area covers all their
 * image points. addAnnotation is the only way to add members. It rejects an annotation whose media
 * id differs from the last member's, takes image size from the new member, and adds its
 * coordinates to a shared java.awt.Polygon. It then recomputes the centroid and the comma-joined
 * id. Bounds getters read that polygon, while display name, annotation and identity are rebuilt
 * from the member list on each call. getMediaId and the position getters need at least one
 * addAnnotation first, since they dereference the list or polygon.
 */
package com.selmevia.insight.core.domain.search.lucene;

import com.selmevia.insight.core.domain.search.AnnotationResult;
import com.selmevia.insight.core.lucene.LuceneDocumentFactory;
import com.selmevia.insight.core.utils.PolygonUtils;
import com.selmevia.publisher.common.domain.PublisherAnnotation;

import java.awt.Polygon;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.locationtech.jts.geom.Coordinate;

public class LuceneAnnotationGroupResult extends LuceneAnnotationResult implements AnnotationResult {
    
  public final static String IDENTITY_SEPARATOR = ",";
  /**
   * Holds members in insertion order. It stays null until the first addAnnotation creates it
   * together with polygon.
   */
  protected List<LuceneAnnotationResult> annotationList;
  private Polygon polygon = null;
  private String id = null;
  /**
   * Overrides the media id when set; while null, getMediaId falls back to the first member's id.
   */
  private String mediaId = null;
  private String centroid = null;

  public LuceneAnnotationGroupResult(int docId) {
      super(docId);
  }

  public LuceneAnnotationGroupResult() {
      this (0);
  }

  public void addAnnotation(LuceneAnnotationResult a) throws Exception {
    
      if (annotationList == null) {
          annotationList = new ArrayList<LuceneAnnotationResult>();
          polygon = new Polygon();
      }
      
      // Comparing with the last member is enough because every earlier add passed the same check,
      // so all members share one media id. StringUtils.equals lets two null ids match.
      if (annotationList.size() > 0) {
      String mediaId = (annotationList.get(annotationList.size()-1)).getMediaId();
      if (StringUtils.equals(mediaId, a.getMediaId()) == false) {
          throw new Exception("Invalid annotation for media id: " + mediaId);
      }
      }
      
      annotationList.add(a);
      // A positive size on the member wins; otherwise the IMGHEIGHT attribute string is parsed,
      // and a non-numeric one makes parseInt throw NumberFormatException. Each add overwrites the
      // value, so the last member that supplies a size sets the group's size.
      if (a.getImgHeight() > 0) {
          this.imgHeight = a.getImgHeight();
        }
        else if (a.getAttributes().containsKey(PublisherAnnotation.IMGHEIGHT)) {
              this.imgHeight = Integer.parseInt((String) a.getAttributes().get(PublisherAnnotation.IMGHEIGHT));
        }
      if (a.getImgWidth() > 0) {
          this.imgWidth = a.getImgWidth();
        }
        else if (a.getAttributes().containsKey(PublisherAnnotation.IMGWIDTH)) {
              this.imgWidth = Integer.parseInt((String) a.getAttributes().get(PublisherAnnotation.IMGWIDTH));
        }

      if (a.getImgCoordinates() != null) {
      for (String coord : a.getImgCoordinates()) {
    	  // Split with no separator breaks on whitespace, so "120 45" adds point (120, 45). All
    	  // members feed one polygon, so its bounds span every member.
    	  String[] xy = StringUtils.split(coord);
          polygon.addPoint(Integer.parseInt(xy[0]), Integer.parseInt(xy[1]));
      }
      }
      centroid=getCentroid();
      String identity = ""; 
      for (LuceneAnnotationResult lar:annotationList ){
        // Member ids are joined with a comma, for example ids 7 and 9 give "7,9". The result is
        // stored both in id and as the id attribute.
        identity+= ((StringUtils.isNotBlank(identity))? LuceneAnnotationGroupResult.IDENTITY_SEPARATOR:"")+lar.getId();
      }
      id=identity;
      this.putAttribute(LuceneDocumentFactory.LuceneAttribute.id.getAttributeName(), identity);
    }

  @Override
  public String getDisplayName() {
      if (annotationList == null) {
          return "";
      }
      String displayName = "";
      for (LuceneAnnotationResult a : annotationList) {
          // Member texts are joined by one space, added only once displayName is non-empty. A
          // member with empty text therefore adds no leading space before the next one.
          displayName +=  (StringUtils.isNotEmpty(displayName)) ? " " : "";
          displayName += a.getAnnotation();
        }
      return displayName;
    }

  @Override
  public String getAnnotation() {
    return getDisplayName();
  }

  @Override
  public String getMediaId() {
    if (mediaId==null){
      return annotationList.get(0).getMediaId();
    }else{
      return mediaId;
    }
  }

  @Override
  public int getxPos() {
      // getBounds is the smallest rectangle around all points. For example, points (10,20) and
      // (30,5) give x=10, y=5, width 20 and height 15.
      return polygon.getBounds().x;
    }

  @Override
  public int getyPos() {
      return polygon.getBounds().y;
    }

  @Override
  public int getfWidth() {
      return polygon.getBounds().width;
    }

  @Override
  public int getfHeight() {
      return polygon.getBounds().height;
    }

  @Override
  public int getImgWidth() {
      return imgWidth;
    }

  @Override
  public int getImgHeight() {
      return imgHeight;
    }

  @Override
  public String toString() {
      return "AnnoGroupResult[" + getIdentity() + "]: " + getAnnotation();
    }

  @Override
  public Object getIdentity() {
      if (annotationList == null) {
          return null;
      }
      String identity = "";
      for (LuceneAnnotationResult a : annotationList) {
          identity += StringUtils.isNotEmpty(identity) ? IDENTITY_SEPARATOR : "";
          identity += a.getId();
      }
      return identity;
    }

  @Override
  public String getCentroid() {
	  Object centObj=null;
	  if (annotationList == null) {
		  return null;
	  }
	  List<String> centroids=new ArrayList<String>();
	  for (LuceneAnnotationResult a : annotationList) {
		  centObj = null;
		  // Only members with a CENTROID attribute contribute, and that value is cast to String.
		  if(a.attributes.containsKey(PublisherAnnotation.CENTROID)){
			  centObj = a.attributes.get(PublisherAnnotation.CENTROID);
		  }
		  if (centObj!=null){
			  centroids.add((String)centObj);
		  }
	  }
	  // A single centroid is returned verbatim, keeping its own text format. With none the result
	  // is "", while null comes back only when no member was ever added.
	  if(centroids!=null && centroids.size()==1){
		  return centroids.get(0);
	  }
	  else if(centroids != null && centroids.size()>1){ 
		  // centroids are "x,y" strings; combine them into their midpoint
		  List<Coordinate>geocoords=new ArrayList<Coordinate>();
		  for(int i = 0; i<centroids.size();i++){
			  String[] latLng=StringUtils.split(centroids.get(i),',');
			  geocoords.add(new Coordinate(Double.parseDouble(latLng[0]),Double.parseDouble(latLng[1])));
		  }
		  Coordinate mid = PolygonUtils.getMidpoint(geocoords);
		  
		  // The doubles print in Java's default form, such as "12.5,40.0", which may differ in
		  // format from a single returned centroid.
		  return mid.x+","+mid.y;
	  }
	  else{
		  return "";
	  }
  }
  
  @Override
  public Object getId() {
	  return this.id;
  }
  
  @Override
  public boolean equals(Object obj) {
      // Equality needs identity, id and annotation text all non-null and matching. A group with no
      // members has a null identity, so it equals nothing, not even itself.
      if (obj instanceof LuceneAnnotationGroupResult
              && getIdentity() != null
              && getIdentity().equals(((LuceneAnnotationGroupResult) obj).getIdentity())
              && getId() != null
              && getId().equals(((LuceneAnnotationGroupResult) obj).getId())
              && getAnnotation() != null
              && getAnnotation().equals(((LuceneAnnotationGroupResult) obj).getAnnotation())) {
          return true;
      }
      return false;
  }

public void setMediaId(String mediaId) {
	this.mediaId = mediaId;
}
}
