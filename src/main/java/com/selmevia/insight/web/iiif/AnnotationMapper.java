/*
 * Converts a core Annotation into a PublisherAnnotation field by field, adding a collection id
 * derived from the media id and a plain-text copy of the annotation's HTML for searching. main
 * runs that path end to end: it parses a sample IIIF annotation JSON, collapses a single-entry
 * motivation array, maps the JSON to an Annotation with IiifMapper, converts it and prints the
 * result. populatePublisherAnnotation has an empty body, so calling it leaves the annotation
 * unchanged.
 */
package com.selmevia.insight.web.iiif;

import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.utils.InsightCoreUtils;
import com.selmevia.publisher.common.domain.PublisherAnnotation;

import de.digitalcollections.iiif.model.sharedcanvas.Manifest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * A class to perform mapping of IIIF annotation to Publisher annotation
 */
public class AnnotationMapper {

	/** The logger **/
	protected static Log logger = LogFactory.getLog(AnnotationMapper.class);

	
	/**
	 * Converts an IIIF annotation to the Publisher annotation.
	 * 
	 * @param annot the IIIF annotation
	 * @return the converted Publisher annotation
	 */
	public static PublisherAnnotation createPublisherAnnotation(Annotation annot) {

		PublisherAnnotation pa = new PublisherAnnotation();

		// Any exception stops the remaining copies but is only logged, so the caller still
		// receives pa with whatever fields were added before the failure.
		try {

			pa.addField(PublisherAnnotation.ANNOTATION_ID, annot.getId());
			pa.addField(PublisherAnnotation.USER_ID, annot.getUserId());
			pa.addField(PublisherAnnotation.MEDIA_ID, annot.getMediaId());
			// The collection id is not read from the Annotation; it is computed from the media id
			// on each conversion.
			pa.addField(PublisherAnnotation.MEDIA_COLLECTION_ID, InsightCoreUtils.getCollectionIdFromLunaMediaId(annot.getMediaId()));
			pa.addField(PublisherAnnotation.MEDIA_GROUP_ID, annot.getMgid());
			// color and context use literal keys rather than PublisherAnnotation constants. color
			// is added unconditionally, while the optional URIs below are added only when
			// non-null.
			pa.addField("color", annot.getColor());
			pa.addField(PublisherAnnotation.ANNOTATION_URI, annot.getAnnotationUri());
			
			if(annot.getContextUri() != null) {
				pa.addField("context", annot.getContextUri());
			}
			
			if(annot.getManifestUri() != null) {
				pa.addField(PublisherAnnotation.MANIFEST_URI, annot.getManifestUri());
			}
			
			if(annot.getCanvasUri() != null) {
				pa.addField(PublisherAnnotation.CANVAS_URI, annot.getCanvasUri());
			}
			
			if(annot.getCollectionUri() != null) {
				pa.addField(PublisherAnnotation.COLLECTION_URI, annot.getCollectionUri());
			}
			
			if(annot.getSelector() != null) {
				pa.addField(PublisherAnnotation.SELECTOR, annot.getSelector());
			}
			
			if(annot.getAnnotation() != null) {
				// Jsoup strips the markup so the search field holds text only; the sample body
				// <p>haha</p> becomes haha.
				Document doc = Jsoup.parse(annot.getAnnotation());
				pa.addField(PublisherAnnotation.ANNOTATION_SEARCH_FIELD, doc.text());
			}
			
		} catch (Exception e) {
			logger.error("conversion manifest to publisher media failed", e);
		}
		
		// Never returns null. A null annot makes the first getter throw, and the catch then leaves
		// an empty PublisherAnnotation to return.
		return pa;
	}
	
	/**
	 * Placeholder for enriching the publisher annotation with data from a IIIF manifest; currently does nothing.
	 * 
	 * @param pa the PublisherAnnotation instance to update
	 * @param m the IIIF manifest instance to read the data
	 */
	public static void populatePublisherAnnotation(PublisherAnnotation pa, Manifest m) {
		
		
	}

	/**
	 * Local testing method
	 * 
	 * @param args arg values
	 */
	public static void main(String[] args) {
		
		// Sample commenting annotation with an HTML text body, targeting one canvas through a
		// choice of a fragment selector and an SVG selector, within a manifest.
		String payloadRequest = "{  \"@context\": \"http://iiif.io/api/presentation/2/context.json\",  "
				+ "\"@type\": \"oa:Annotation\",  \"motivation\": [    \"oa:commenting\"  ],  \"resource\": "
				+ "[    {      \"@type\": \"dctypes:Text\",      \"format\": \"text/html\",      "
				+ "\"chars\": \"<p>haha</p>\"    }  ],  "
				+ "\"on\": [    {      \"@type\": \"oa:SpecificResource\",      \"full\": "
				+ "\"https://iiif-test.example/luna/servlet/iiif/m/luna715~18~18~2~100012703/canvas/c1\",  "
				+ "    \"selector\": {        \"@type\": \"oa:Choice\",        \"default\": "
				+ "{          \"@type\": \"oa:FragmentSelector\",          \"value\": "
				+ "\"xywh=77,43,135,152\"        },        \"item\": {          \"@type\": "
				+ "\"oa:SvgSelector\",          \"value\": "
				+ "\"<svg xmlns='http://www.w3.org/2000/svg'><path xmlns=\\\"http://www.w3.org/2000/svg\\\" "
				+ "d=\\\"M119.87618,89.17465c-1.8497,0 -4.88934,-1.78394 -8.49788,-1.06224c-8.70005,"
				+ "1.74001 -16.2314,12.53513 -20.18247,19.12023c-2.87883,4.79805 -9.35307,10.22177 "
				+ "-10.62235,15.93353c-3.57925,16.10664 -6.38253,30.69499 3.18671,44.61388c10.18975,"
				+ "14.82145 32.90499,17.48992 48.86282,21.24471c9.18981,2.16231 16.79314,5.05426 26.55588,"
				+ "5.31118c2.58216,0.06795 35.59797,2.6425 41.42717,-3.18671c5.17667,-5.17667 6.03378,"
				+ "-17.88938 7.43565,-24.43141c2.72619,-12.7222 5.40101,-28.14132 3.18671,-41.42717c-1.08042,"
				+ "-6.48255 -6.96881,-12.42884 -10.62235,-16.99576c-9.9668,-12.45851 -19.71356,-24.26873 "
				+ "-31.86706,-33.99153c-16.99372,-13.59498 -19.59882,-30.80482 -43.55165,-30.80482c-1.00138,"
				+ "0 -5.24052,-0.56644 -6.37341,0c-4.78419,2.3921 -4.55291,7.2853 -6.37341,12.74682c-8.02827,"
				+ "24.0848 13.0369,34.35413 25.49365,49.92506c4.35479,5.44349 8.71059,11.61412 12.74682,"
				+ "16.99576c1.91936,2.55915 14.13482,18.79448 8.49788,24.43141c-2.96449,2.96449 -12.97493,"
				+ "1.84643 -16.99576,3.18671c-1.85712,0.61904 -8.52219,6.3491 -10.62235,4.24894c-2.14207,"
				+ "-2.14207 -14.32602,-22.85222 -10.62235,-26.55588c3.26126,-3.26126 15.33412,-1.06224 "
				+ "20.18247,-1.06224\\\" data-paper-data=\\\"{&quot;strokeWidth&quot;:1,&quot;deleteIcon&quot;:null,"
				+ "&quot;editable&quot;:true,&quot;annotation&quot;:null}\\\" id=\\\"smooth_path_bd26ec95-9188-4b2f-8700-0c6af1d5bd99\\\" "
				+ "fill=\\\"none\\\" fill-rule=\\\"nonzero\\\" stroke=\\\"#00bfff\\\" stroke-width=\\\"1\\\" stroke-linecap="
				+ "\\\"butt\\\" stroke-linejoin=\\\"miter\\\" stroke-miterlimit=\\\"10\\\" stroke-dasharray=\\\"\\\" "
				+ "stroke-dashoffset=\\\"0\\\" font-family=\\\"none\\\" font-weight=\\\"none\\\" font-size=\\\"none\\\" "
				+ "text-anchor=\\\"none\\\" style=\\\"mix-blend-mode: normal\\\"/></svg>\"        }      },      "
				+ "\"within\": "
				+ "{        \"@id\": \"https://iiif-test.example/luna/servlet/iiif/m/luna715~18~18~2~100012703/manifest\",        "
				+ "\"@type\": \"sc:Manifest\"      }    }  ]}";

		JSONObject jsonObj = JSONObject.fromObject(payloadRequest);

		//normalize contents of the motivation tag
		Object o = jsonObj.get("motivation");
		
		// A motivation array with exactly one entry is replaced by that entry, so
		// ["oa:commenting"] becomes "oa:commenting". Empty or longer arrays and plain strings stay
		// as they are.
		if(o instanceof JSONArray) {
			
			if(((JSONArray) o).size() == 1) {
				Object motObj = ((JSONArray) o).get(0);
				jsonObj.put("motivation", motObj);
			}
		
		}
		
		// Base URL handed to IiifMapper together with the JSON when building the Annotation.
		String iiifBaseUrl = "http://iiif-dev.example/luna/servlet/iiif"; //some sort of config would be better

		Annotation annot = IiifMapper.jsonToAnnotation(jsonObj, iiifBaseUrl);
		
		PublisherAnnotation pa = AnnotationMapper.createPublisherAnnotation(annot);

		// Prints through PublisherAnnotation's toString.
		System.out.println(pa);

	}

}
