/*
 * Holds one serializable annotation record: its text and OCR text, user id, media id, mgid, pixel
 * position and sizes, linked URIs, selector and coordinates, score and source, plus a list of
 * AnnotationHistory entries. Both addHistory and setHistory re-sort that list with
 * AnnotationHistoryComparator, so getLatestChange can simply read index 0. getSearchableTerms
 * merges the annotation text, the OCR text and the history values from the two mapKurator creators
 * into one lower-cased list without duplicates. Equality and hashing rest only on a positive id.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevia.insight.core.domain.comparator.AnnotationHistoryComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang3.StringUtils;

/**
 * NON_NULL drops null object fields from the JSON output; the int and double fields are always
 * written because they can never be null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Annotation implements Serializable {

    private final static long serialVersionUID = 917900953106832610L;

    protected int id;
    protected int userId;
    protected String mediaId;
    protected int mgid;
    protected String color;
    protected String annotation;
    protected String ocrText;
    protected int xPos;
    protected int yPos;
    protected int imgWidth;
    protected int imgHeight;
    protected int fWidth;
    protected int fHeight;
    protected String type;
    protected List<AnnotationHistory> history;
    
    protected String annotationUri;
    protected String manifestUri;
    protected String collectionUri;
    protected String canvasUri;
    protected String contextUri;
    protected String selector;
    protected String coordinates;
    protected String imageCoordinates;
    /**
     * Starts at 1, so an annotation whose score is never set serializes with 1 rather than 0.
     */
    protected double score = 1;
    protected String source;
    protected String modifiedTimestamp;
    protected int seqno = 0;

    public static final int COLLECTION_ANNOTATION = 0;
    public static final int PRIVATE_ANNOTATION = -1;
    public enum Type {
        TRANSCRIPTION,
        TRANSLATION,
        ANNOTATION,
        LABEL,
        LANDMARK,
        LOGO
    }

    public String getAnnotation() {
        return annotation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getMgid() {
        return mgid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMgid(int mgid) {
        this.mgid = mgid;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // A null annotation text is printed as an empty string, e.g. id 7 with no text gives
        // "Annotation[7]: ".
        return "Annotation["+this.id+"]: " + (getAnnotation() != null?getAnnotation():"");
    }


    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getfWidth() {
        return fWidth;
    }

    public void setfWidth(int fWidth) {
        this.fWidth = fWidth;
    }

    public int getfHeight() {
        return fHeight;
    }

    public void setfHeight(int fHeight) {
        this.fHeight = fHeight;
    }

	public String getManifestUri() {
		return manifestUri;
	}

	public void setManifestUri(String manifestUri) {
		this.manifestUri = manifestUri;
	}

	public String getCollectionUri() {
		return collectionUri;
	}

	public void setCollectionUri(String collectionUri) {
		this.collectionUri = collectionUri;
	}

	public String getCanvasUri() {
		return canvasUri;
	}

	public void setCanvasUri(String canvasUri) {
		this.canvasUri = canvasUri;
	}

	public String getContextUri() {
		return contextUri;
	}

	public void setContextUri(String contextUri) {
		this.contextUri = contextUri;
	}

	public String getSelector() {
		return selector;
	}

	public void setSelector(String selector) {
		this.selector = selector;
	}

	public String getAnnotationUri() {
		return annotationUri;
	}

	public void setAnnotationUri(String annotationUri) {
		this.annotationUri = annotationUri;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCoordinates() {
		return coordinates;
	}

	public void setCoordinates(String coordinates) {
		this.coordinates = coordinates;
	}

    /**
     * Fixes the property name to "xPos" for both JAXB and Jackson, so the key does not depend on
     * how each library reads the lowercase-x getter name; getyPos below is handled the same way.
     */
    @XmlElement(name = "xPos")
    @JsonProperty(value="xPos")
	public int getxPos() {
		return xPos;
	}

	public void setxPos(int xPos) {
		this.xPos = xPos;
	}

    @XmlElement(name = "yPos")
    @JsonProperty(value="yPos")
	public int getyPos() {
		return yPos;
	}

	public void setyPos(int yPos) {
		this.yPos = yPos;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getModifiedTimestamp() {
		return modifiedTimestamp;
	}

	public void setModifiedTimestamp(String modifiedTimestamp) {
		this.modifiedTimestamp = modifiedTimestamp;
	}

	public String getImageCoordinates() {
		return imageCoordinates;
	}

	public void setImageCoordinates(String imageCoordinates) {
		this.imageCoordinates = imageCoordinates;
	}

	/**
	 * Creates the list lazily on first use, then re-sorts the whole list after each add, so
	 * insertion order is never kept and getLatestChange stays valid.
	 */
	public void addHistory(AnnotationHistory history){
		if (this.history == null){
			this.history = new ArrayList<AnnotationHistory>();
		}
		this.history.add(history);
		Collections.sort(this.history, new AnnotationHistoryComparator());
	}

	// return the latest change
	public AnnotationHistory getLatestChange(){
		// Returns the first element under the comparator's ordering, and null when history is null
		// or empty.
		if (history != null && history.size() > 0){
			return history.get(0);
		}
		return null;
	}

    @Override
    public boolean equals(Object obj) {
        // Only a positive id can match, so an annotation whose id is 0 or negative is equal to no
        // other annotation; hashCode falls back to the identity hash in that same case to stay
        // consistent.
        if (obj instanceof Annotation && this.id > 0 && this.id == ((Annotation)obj).id){
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.id > 0 ? this.id : super.hashCode();
    }
    
    public String getOcrText() {
		return ocrText;
	}

	public void setOcrText(String ocrText) {
		this.ocrText = ocrText;
	}

    public List<AnnotationHistory> getHistory() {
        return history;
    }

    public void setHistory(List<AnnotationHistory> history) {
        // Keeps the caller's list itself and sorts it in place, so the caller sees its own list
        // reordered and shares it with this object afterwards.
        this.history = history;
        if (this.history != null) {
            Collections.sort(this.history, new AnnotationHistoryComparator());
        }
    }
    
    /**
     * Order of the result is annotation text, then OCR text, then qualifying history values in the
     * sorted history order, each lower-cased and compared after lower-casing.
     */
    public List<String> getSearchableTerms() { // collect result without duplicates
    	List<String> searchList = new ArrayList<String>();
    	
    	// No duplicate check is needed here because the list is still empty at this point.
    	if (StringUtils.isNotBlank(this.annotation)){
    		searchList.add(annotation.toLowerCase());
    	}
    	
        // Include ocr text
        if (StringUtils.isNotBlank(this.ocrText) && !searchList.contains(ocrText.toLowerCase())) {
        	searchList.add(ocrText.toLowerCase());
        }
        
        // Include terms from annotation history 
    	if (this.history != null){
	    	// Entries from any other creator, including those with a null creatorName, are
	    	// skipped.
	    	for (AnnotationHistory hist: history){
	    		// Only include ocr and post ocr correction terms
	    		if (StringUtils.equals(hist.getCreatorName(), AnnotationHistory.CREATOR_METHOD_MAPKURATOR_OCR) 
                        || StringUtils.equals(hist.getCreatorName(), AnnotationHistory.CREATOR_METHOD_MAPKURATOR_POST_OCR)){
	    			// Dedup compares lower-cased forms, e.g. annotation "Paris", OCR text "PARIS"
	    			// and a post-OCR value "paris" together yield just ["paris"].
	    			if (StringUtils.isNotBlank(hist.getValue()) && !searchList.contains(hist.getValue().toLowerCase())){
	    				searchList.add(hist.getValue().toLowerCase());
	    			}
	    		}
	    	}
    	}
    	// A new list is built on each call, and it is empty when the text, the OCR text and every
    	// qualifying history value are blank.
    	return searchList;
    }

    public int getSeqno() {
        return seqno;
    }

    public void setSeqno(int seqno) {
        this.seqno = seqno;
    }
}
