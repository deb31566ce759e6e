package com.selmevia.publisher.common.domain;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.solr.common.SolrInputDocument;

/**
 * An annotation as the annotation core stores it. A document without an annotation id is the
 * parent document of a media: it holds the text of all the media's annotations and is keyed by
 * the media id.
 */
@XmlRootElement(name = "PublisherAnnotation")
public class PublisherAnnotation extends SolrObject {

	public static final String ID = "id";
	public static final String ANNOTATION_ID = "annotationId";
	public static final String USER_ID = "userId";
	public static final String MEDIA_ID = "mediaId";
	public static final String MEDIA_COLLECTION_ID = "mediaCollectionId";
	public static final String MEDIA_GROUP_ID = "mediaGroupId";
	public static final String ANNOTATION_URI = "annotationUri";
	public static final String MANIFEST_URI = "manifestUri";
	public static final String CANVAS_URI = "canvasUri";
	public static final String COLLECTION_URI = "collectionUri";
	public static final String SELECTOR = "selector";
	public static final String SOURCE = "source";
	public static final String FULL_TEXT_SEARCH_FIELD = "fullTextSearchField";
	/** the annotation's plain text */
	public static final String ANNOTATION_SEARCH_FIELD = "annotationText";
	/** suffix of the lower-cased, tokenized copy of a text field */
	public static final String _LOWERCASE = "_lowercase";
	/** the annotation's outline: "x y" points separated by commas */
	public static final String IMG_COORD = "imgCoord";
	/** centre of the outline as "x,y" */
	public static final String CENTROID = "centroid";
	/** the centre as a point the core can measure distances to ("x y") */
	public static final String CENTROID_POINT = "centroidPoint";
	public static final String IMGWIDTH = "imgWidth";
	public static final String IMGHEIGHT = "imgHeight";

	public PublisherAnnotation() {
	}

	@Override
	public String id() {
		String id = getFieldValue(ANNOTATION_ID);
		return id != null ? id : getMediaId();
	}

	/**
	 * The annotation id, 0 for a parent document.
	 */
	public int getId() {
		String id = getFieldValue(ANNOTATION_ID);
		try {
			return id == null ? 0 : Integer.parseInt(id);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public String getMediaId() {
		return getFieldValue(MEDIA_ID);
	}

	public String getAnnotationUri() {
		return getFieldValue(ANNOTATION_URI);
	}

	public void setUserId(int userId) {
		setField(USER_ID, userId);
	}

	/**
	 * Builds the document to store: the unique key, and the centre of the outline when the
	 * outline is known.
	 */
	public SolrInputDocument prepareSolrInputDocument() {
		List<String> coords = getFieldValueList(IMG_COORD);
		if (getFieldValue(CENTROID) == null && coords != null && !coords.isEmpty()) {
			double sx = 0, sy = 0;
			int n = 0;
			for (String c : coords) {
				for (String point : c.split(",")) {
					String[] xy = point.trim().split("\\s+");
					if (xy.length == 2) {
						try {
							sx += Double.parseDouble(xy[0]);
							sy += Double.parseDouble(xy[1]);
							n++;
						} catch (NumberFormatException e) {
							// not a point
						}
					}
				}
			}
			if (n > 0) {
				setField(CENTROID, (sx / n) + "," + (sy / n));
			}
		}
		String centroid = getFieldValue(CENTROID);
		if (centroid != null) {
			setField(CENTROID_POINT, centroid.replace(',', ' '));
		}
		SolrInputDocument doc = super.getSolrInputDocument();
		doc.setField(ID, id());
		return doc;
	}

	@Override
	public SolrInputDocument getSolrInputDocument() {
		return prepareSolrInputDocument();
	}
}
