/*
 * Converts between the application's annotation objects and IIIF Presentation 2 open annotations.
 * toIiif builds a commenting annotation whose target is the first canvas of the manifest's first
 * sequence. The stored point or box is rescaled from the source image's pixels to the canvas size.
 * jsonToAnnotation goes the other way: it reads the id, the xywh fragment and the media id from an
 * incoming annotation's JSON, and relies on getMediaId to pull the media id out of the target's
 * full URI.
 */
package com.selmevia.insight.web.iiif;

import com.selmevia.insight.core.domain.iiif.FragmentSelector;
import com.selmevia.insight.core.domain.iiif.SpecificRes;

import de.digitalcollections.core.model.api.MimeType;
import de.digitalcollections.iiif.model.Motivation;
import de.digitalcollections.iiif.model.openannotation.Annotation;
import de.digitalcollections.iiif.model.openannotation.ContentAsText;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;
import de.digitalcollections.iiif.model.sharedcanvas.Sequence;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.shiro.util.StringUtils;

public class IiifMapper {
	/**
	 * Side length of the square box used when an annotation has no stored width or height; the box
	 * is centred on the scaled point.
	 */
	public static final int ANNOTATION_BOX_SIZE = 60;

	public static Annotation toIiif(
			com.selmevia.insight.core.domain.Annotation annot,
			Manifest manifest, String iiifBaseUrl) {

		// The annotation id is the last path segment, which is where jsonToAnnotation reads it
		// back from.
		String id = iiifBaseUrl + "/" + annot.getMediaId() + "/annotation/"
				+ annot.getId();

		Annotation iiifAnnot = new Annotation(id, Motivation.COMMENTING);

		ContentAsText text = new ContentAsText(annot.getAnnotation());
		
		text.setLanguage(Locale.ENGLISH);
		text.setType("dctypes:Text");
		text.setFormat(MimeType.fromTypename("text/html"));
		text.setChars(annot.getAnnotation());
		
		iiifAnnot.setResource(text);

		iiifAnnot._context = "http://iiif.io/api/presentation/2/context.json";

		// for on
		SpecificRes sr = new SpecificRes();
		Canvas canvas = null;

		try {
			// Only the first canvas of the first sequence is used, so every annotation targets
			// that canvas.
			canvas = (Canvas) ((Sequence) manifest.getSequences().get(0)).getCanvases().get(0);

			sr.setStringFull((String) canvas.getIdentifier().toString());

			// Rescales from displayed image pixels to canvas units: x 100 on an image 500 wide,
			// with a canvas 2000 wide, gives 100 / 500 * 2000 = 400.
			double adjustedX = ((double)annot.getXPos())/((double)annot.getImgWidth())*((double)canvas.getWidth().intValue());
			double adjustedY = ((double)annot.getYPos())/((double)annot.getImgHeight())*((double)canvas.getHeight().intValue());
			
			FragmentSelector fs ;
			// With a stored width and height, the box starts at the scaled point and keeps those
			// two values as given, unscaled.
			if (annot.getfHeight() != 0 && annot.getfWidth() != 0) {
				
				fs = new FragmentSelector(
						(int) adjustedX, (int)adjustedY , 
						annot.getfWidth(), annot.getfHeight());
				
			} else {
				
				// Without a size, a 60 by 60 box is centred on the point, so x 400 becomes 400 -
				// 30 = 370.
				fs = new FragmentSelector(
						(int) adjustedX - (ANNOTATION_BOX_SIZE/2), (int)adjustedY - (ANNOTATION_BOX_SIZE/2 ) ,
						ANNOTATION_BOX_SIZE, ANNOTATION_BOX_SIZE);
				sr.setSelector(fs);
			}

			sr.setSelector(fs);
			
		} catch (Exception e) {
		}

		// The within list holds the manifest itself, tying the canvas region back to it.
		List<Resource> resource = new ArrayList<Resource>();

		((List) resource).add(manifest);
		sr.setWithin(resource);
		iiifAnnot.setOn(sr);

		return iiifAnnot;
	}

	public static com.selmevia.insight.core.domain.Annotation jsonToAnnotation(
			JSONObject json) {
		com.selmevia.insight.core.domain.Annotation annot = new com.selmevia.insight.core.domain.Annotation();

		Object objOn = null;
		JSONObject jsonOn = null;
		String value = null;
		String mediaId = null;

		// Whatever follows the last slash of @id must parse as an int, so .../annotation/42 gives
		// 42.
		if (json.containsKey("@id")) {
			String strId = (String) json.get("@id");
			int id = Integer.parseInt(strId.substring(strId.lastIndexOf('/') + 1));

			annot.setId(id);
		}

		// get the target position and media id
		try {
			objOn = json.get("on");
			// An array target is read through its first entry only. Any other type raises
			// JSONException, so the catch block treats "on" as a plain URI string.
			if (objOn instanceof JSONObject) {
				jsonOn = (JSONObject) objOn;
			} else if (objOn instanceof JSONArray) {

				jsonOn = (JSONObject) ((JSONArray) objOn).getJSONObject(0);
			} else {
				throw new JSONException("'on' is not an object or array");
			}

			JSONObject jsonSelector = jsonOn.getJSONObject("selector");
			String selectorType = (String) jsonSelector.get("@type");
			// An oa:Choice wraps the real selector, so its default entry is used in its place.
			if (selectorType.equals("oa:Choice")) {
				jsonSelector = jsonSelector.getJSONObject("default");
				selectorType = (String) jsonSelector.get("@type");
			}

			// Keeps the text after the first equals sign, so xywh=953,577,261,275 becomes
			// 953,577,261,275. Other selector types leave value null, and no position is set.
			if (selectorType.equals("oa:FragmentSelector")) {
				value = jsonSelector.getString("value");
				// 'value'='xywh=953,577,261,275'
				value = value.substring(value.indexOf('=') + 1);
			}

			String[] dim = null;

			if (value != null) {
				dim = StringUtils.split(value, ',');
			}

			String full = jsonOn.getString("full");
			mediaId = getMediaId(full);

			annot.setMediaId(mediaId);

			// Two numbers set x and y; exactly four also set width and height, giving x 953, y
			// 577, width 261, height 275.
			if (dim != null && dim.length >= 2) {
				
				annot.setXPos(Integer.parseInt(dim[0]));
				annot.setYPos(Integer.parseInt(dim[1]));

				if (dim.length == 4) {
					annot.setfWidth(Integer.parseInt(dim[2]));
					annot.setfHeight(Integer.parseInt(dim[3]));

				}
			}
		} catch (JSONException e) {
			// need to handle
			objOn = json.getString("on");

			if (objOn != null) {
				if (objOn instanceof String) {
					String strOn = (String) objOn;
					// The string fallback parses the numbers after xywh= the same way, but sets no
					// media id.
					int idx = strOn.indexOf("xywh=");
					if (idx >= 0) {
						value = strOn.substring(idx + 5);
						String[] dim = StringUtils.split(value, ',');
						if (dim != null && dim.length >= 2) {
							annot.setXPos(Integer.parseInt(dim[0]));
							annot.setYPos(Integer.parseInt(dim[1]));
							if (dim.length == 4) {
								annot.setfWidth(Integer.parseInt(dim[2]));
								annot.setfHeight(Integer.parseInt(dim[3]));
							}
						}
					}

				}

			}
		}

		// get the annotation
		JSONArray jsonRes = json.getJSONArray("resource");
		String chars = jsonRes.getJSONObject(0).getString("chars");

		annot.setAnnotation(chars);

		return annot;
	}

	public static String getMediaId(String uri) {
		// Takes the segment after iiif/m/ (7 characters) up to the next slash, so
		// .../iiif/m/abc123/canvas/c1 gives abc123.
		int indexOfMediaId = uri.indexOf("iiif/m/") + 7;
		String mediaId = uri.substring(indexOfMediaId,
				uri.indexOf("/", indexOfMediaId));
		return mediaId;
		
	}
}
