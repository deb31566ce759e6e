/*
 * Translates annotations and media between the application's domain objects and IIIF structures,
 * in both directions. The Presentation 2 path, toIiif, resolves a target canvas. It uses a passed
 * manifest, or fetches this server's own canvas or manifest URIs through getResource, then
 * rescales the stored coordinates to that canvas and attaches either an SVG or a fragment
 * selector. toIiif3 builds a W3C-style annotation with JSON bodies and an unscaled target, while
 * jsonToAnnotation reads target, selector and text back from IIIF JSON and stores the raw selector
 * so both toIiif methods can later extract an SVG with getSvgSelector. getCanvas, getBookCanvas
 * and getBookManifestNew build canvases with image services and DEFAULT-group metadata. All
 * methods are static, and class state is limited to the logger and the box-size constant.
 */
package com.selmevia.insight.web.iiif;

import com.talrabex.insight.server.SimpleDate;
import com.talrabex.insight.server.mediacreation.IMediaBatchProfileResolution;
import com.talrabex.insight.server.util.ArchiveBookManager;
import com.selmevia.insight.core.dao.exceptions.AuthenticationFailureException;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.MediaFieldValue;
import com.selmevia.insight.core.domain.iiif.Anno;
import com.selmevia.insight.core.domain.iiif.FragmentSelector;
import com.selmevia.insight.core.domain.iiif.LunaSvgSelector;
import com.selmevia.insight.core.domain.iiif.SpecificRes;
import com.selmevia.insight.web.BookInfoManager;

import de.digitalcollections.core.model.api.MimeType;
import de.digitalcollections.iiif.model.ImageContent;
import de.digitalcollections.iiif.model.MetadataEntry;
import de.digitalcollections.iiif.model.Motivation;
import de.digitalcollections.iiif.model.PropertyValue;
import de.digitalcollections.iiif.model.image.ImageApiProfile;
import de.digitalcollections.iiif.model.image.ImageService;
import de.digitalcollections.iiif.model.jackson.IiifObjectMapper;
import de.digitalcollections.iiif.model.openannotation.Annotation;
import de.digitalcollections.iiif.model.openannotation.ContentAsText;
import de.digitalcollections.iiif.model.sharedcanvas.Canvas;
import de.digitalcollections.iiif.model.sharedcanvas.Manifest;
import de.digitalcollections.iiif.model.sharedcanvas.Resource;
import de.digitalcollections.iiif.model.sharedcanvas.Sequence;

import java.awt.Dimension;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMPathElement;
import org.apache.batik.anim.dom.SVGPointShapeElement;
import org.apache.batik.dom.svg.SVGItem;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.RegExUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.svg.SVGDocument;
import org.w3c.dom.svg.SVGPathSegList;
import org.w3c.dom.svg.SVGPointList;

/**
 * Converts Insight data into IIIF objects and vice versa.
 */
public class IiifMapper
{
	/**
     * The size of the annotation box used in calculating an annotation's coordinates.
     */
    public static final int ANNOTATION_BOX_SIZE = 60;
    protected static final Log logger = LogFactory.getLog(IiifMapper.class);

    /**
     * Creates an IIIF Annotation from a Insight Annotation using the default motivation "commenting".
     * @param annot the source Insight annotation
     * @param manifest the IIIF manifest that will contain the annotation
     * @param iiifBaseUrl the base url for the server
     * @param media the media to be annotated
     * @return an IIIF annotation
     */
	public static Annotation toIiif(com.selmevia.insight.core.domain.Annotation annot, Manifest manifest, String iiifBaseUrl, Media media)
	{
	    // Delegates with the commenting motivation and without a within link, so the target
	    // carries no manifest reference.
	    return toIiif(annot, manifest, iiifBaseUrl, Motivation.COMMENTING, media, false);
	}
	
	
	/**
     * Converts a Insight Annotation into IIIF annotation.
     * @param annot the source Insight annotation
     * @param manifest the IIIF manifest that will contain the IIIF annotation
     * @param iiifBaseUrl the base url for the server
     * @param motiviation the designated motivation for the IIIF Annotation
     * @param media the media to be annotated
     * @param includeWithin whether the manifest is added as the "within" of the target
     * @return an IIIF annotation
     */
	public static Annotation toIiif(com.selmevia.insight.core.domain.Annotation annot, Manifest manifest,String iiifBaseUrl, Motivation motiviation, Media media, boolean includeWithin)
	{
	    // canvas stays null unless it is resolved below; when it is found by URI, the target is
	    // built from it without consulting any manifest.
	    Canvas canvas = null;
		String id = annot.getAnnotationUri() == null ? iiifBaseUrl  + annot.getMediaId() + "/annotation/" + annot.getId() : annot.getAnnotationUri();
		Annotation iiifAnnot = new Annotation(id, motiviation);
		logger.debug("Annotation: " + annot.getAnnotation());
		
		// Without a caller-supplied manifest the target is looked up remotely, but only for URIs
		// that begin with iiifBaseUrl, so foreign canvases and manifests are never fetched.
		if (manifest == null) {
            Canvas canvasByUri = null ;
            Manifest manifestByUri = null;

            //Get the reference canvas annotated on, read only from this server's own IIIF urls
            if(StringUtils.startsWith(annot.getCanvasUri(), iiifBaseUrl)) {
                try
                {
                    // getResource returns null for non-http(s) schemes or read failures, which
                    // leaves the manifest lookup below to try.
                    canvasByUri = (Canvas) getResource(new URI(annot.getCanvasUri()), Canvas.class);
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            //If the annotated canvas is not found get the reference manifest
            if(canvasByUri == null && StringUtils.startsWith(annot.getManifestUri(), iiifBaseUrl)) {
                try
                {
                    manifestByUri = (Manifest) getResource(new URI(annot.getManifestUri()), Manifest.class);
                } catch (URISyntaxException e)
                {
                    e.printStackTrace();
                }
            }

            if (canvasByUri != null) {
                canvas = canvasByUri;
            } else if (manifestByUri != null) {
                manifest = manifestByUri;
            }
        }

        // Neither a manifest nor a canvas could be resolved, so there is nothing to anchor the
        // target to and the caller receives null.
        if(manifest == null && canvas == null) {
		    return null;
        }

		// The annotation text becomes an English HTML text body; it is given to the constructor
		// and also set again as chars.
		ContentAsText text=new ContentAsText(annot.getAnnotation());
        text.setLanguage(Locale.ENGLISH);
        text.setType("dctypes:Text");

        text.setFormat(MimeType.fromTypename("text/html"));
        text.setChars(annot.getAnnotation());

        iiifAnnot.setResource(text);
        // Marks the output as a Presentation API 2 document.
        iiifAnnot._context = "http://iiif.io/api/presentation/2/context.json";

        SpecificRes sr = new SpecificRes();
		try {
		    String canvasUri = annot.getCanvasUri();
		    if (canvas == null && canvasUri != null) 
		    {
                // When only a manifest is available, the stored canvas URI picks the matching
                // canvas from any of its sequences.
                canvas = getCanvas(manifest, canvasUri);
            }

            /*If the annotation is not linked to a particular canvas
            * associate annotation with the first canvas in Manifest by default */
            if (canvas == null && manifest.getSequences() != null && manifest.getSequences().size() > 0
                    && manifest.getSequences().get(0).getCanvases() != null
                    && manifest.getSequences().get(0).getCanvases().size() > 0) {

                canvas = manifest.getSequences().get(0).getCanvases().get(0);
            }

            /** LUna side taking the first canvas as a default, so update the uri **/
            if(canvasUri == null && canvas != null) {
                // Keeps the full URI consistent with the canvas actually chosen, so a default
                // first-canvas target names that canvas.
                canvasUri = canvas.getIdentifier().toString();
            }
            // A manifest with no sequences or no canvases leaves nothing to target.
            if (canvas == null) {
                return null;
            }
            sr.setStringFull(canvasUri);
            
            // Stored coordinates are relative to the image the annotation was drawn on, and these
            // ratios map them onto the canvas. For example, a 2000x1500 canvas over a 1000x750
            // image gives 2.0 and 2.0, turning x 100 and width 50 into 200 and 100.
            double[] ratioXY = {(double)canvas.getWidth()/(double)annot.getImgWidth(), (double)canvas.getHeight()/(double)annot.getImgHeight()};
            
            double adjustedX =  annot.getxPos() * ratioXY[0]; 
            double adjustedY =  annot.getyPos() * ratioXY[1];
            double adjustedWidth = annot.getfWidth() * ratioXY[0];
            double adjustedHeight = annot.getfHeight() * ratioXY[1];
            
            FragmentSelector fragSel = null;
            LunaSvgSelector svgSel = null;

            // The stored selector is the raw JSON saved by jsonToAnnotation; only an SVG selector
            // found inside it is kept.
            if (StringUtils.isNotBlank(annot.getSelector())) {
                JSONObject svgSelectorJson = getSvgSelector(annot.getSelector());
                 if (svgSelectorJson != null) {
                    svgSel = new LunaSvgSelector(svgSelectorJson.getString("value"));
                }
            }

			// A non-zero width and height mean a region, copied as a rectangle truncated to int.
			if (annot.getfHeight() != 0 && annot.getfWidth() != 0) {
                fragSel = new FragmentSelector((int)adjustedX, (int)adjustedY, (int)adjustedWidth, (int)adjustedHeight);
            } else {
                // A zero width or height means a point, so a box of ANNOTATION_BOX_SIZE is centred
                // on it, scaled by the media's shorter side relative to PIXEL_SIZES[4]. When
                // shortSide equals that size the ratio is 1, and a point at 500,400 becomes a
                // 60x60 box at 470,370. A shorter side twice as long gives a 120x120 box at
                // 440,340. Non-Luna media keep the ratio at 1.
                int shortSide = IMediaBatchProfileResolution.PIXEL_SIZES[4];
                if (media instanceof LunaMedia) {
                    shortSide = Math.min(((LunaMedia)media).getMaxWidth(), ((LunaMedia)media).getMaxHeight());
                }
                double[] pointSelBoxRatioXY = {(double)shortSide/(double)IMediaBatchProfileResolution.PIXEL_SIZES[4], (double)shortSide/(double)IMediaBatchProfileResolution.PIXEL_SIZES[4]};
                fragSel = new FragmentSelector(
                        (int)adjustedX - (int)(ANNOTATION_BOX_SIZE/2 * pointSelBoxRatioXY[0]),
                        (int)adjustedY - (int)(ANNOTATION_BOX_SIZE/2 * pointSelBoxRatioXY[1]),
                        (int)(ANNOTATION_BOX_SIZE * pointSelBoxRatioXY[0]),
                        (int)(ANNOTATION_BOX_SIZE * pointSelBoxRatioXY[1]));
            }

            // An SVG selector takes precedence over the fragment rectangle computed above.
            if (svgSel != null) {
                /* if svg path scale it to matching media size */
                if (media != null) {
                    String svgStr = svgSel.getValue();
                    // Batik needs the SVG namespace to build an SVGDocument. An opening tag padded
                    // only with spaces is collapsed to a bare <svg> and then given the xmlns
                    // attribute; tags that already carry attributes are left as they are.
                    svgStr = RegExUtils.replaceFirst(svgStr, "<svg[ ]+>", "<svg>");
                    if (StringUtils.contains(svgStr, "<svg>")) {
                        svgStr = StringUtils.replace(svgStr, "<svg>", "<svg xmlns=\"http://www.w3.org/2000/svg\">");
                    }
                    try {
                        StringReader reader = new StringReader(svgStr);    
                        // The URI only serves as the document's base; the content comes from the
                        // reader.
                        String uri = "file:make-something-up";
                        String parser = XMLResourceDescriptor.getXMLParserClassName();
                        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
                        SVGDocument doc = factory.createSVGDocument(uri, reader);
                        NodeList paths = doc.getElementsByTagName("path");
                        if (paths != null) {
                            for (int j=0; j< paths.getLength(); j++) {
                                SVGOMPathElement pathElement = (SVGOMPathElement)paths.item(j);
                                // The segment loop only logs the normalized path data; the scaling
                                // itself is done by the transform attribute.
                                SVGPathSegList pathList = pathElement.getNormalizedPathSegList();
                                for (int i = 0; i < pathList.getNumberOfItems(); i++) {
                                    SVGItem item = (SVGItem)pathList.getItem(i);
                                    logger.debug("SVGItem #"+i+": "+item.getValueAsString());
                                }
                                // Applies the same canvas ratios as the rectangle, replacing any
                                // transform the path already had.
                                pathElement.setAttribute("transform", "scale("+ratioXY[0]+" "+ratioXY[1]+")");
                                logger.debug("scale: scale("+ratioXY[0]+" "+ratioXY[1]+") path: " + (paths==null?"null":paths.getLength()));
                                logger.debug("renderSVG: " + renderSVG(doc));
                            }
                        }
                        NodeList polys = doc.getElementsByTagName("polygon");
                        if (polys != null) {
                            for (int j=0; j< polys.getLength(); j++) {
                                // Polygons get the same scale transform as paths; no other element
                                // types are scaled.
                                SVGPointShapeElement pointElem = (SVGPointShapeElement)polys.item(j);
                                SVGPointList pointList = pointElem.getPoints();
                                for (int i = 0; i < pointList.getNumberOfItems(); i++) {
                                    SVGItem item = (SVGItem)pointList.getItem(i);
                                    logger.debug("SVGItem #"+i+": "+item.getValueAsString());
                                }
                                pointElem.setAttribute("transform", "scale("+ratioXY[0]+" "+ratioXY[1]+")");
                                logger.debug("scale: scale("+ratioXY[0]+" "+ratioXY[1]+") polygon: " + (paths==null?"null":polys.getLength()));
                                logger.debug("renderSVG: " + renderSVG(doc));
                            }
                        }
                        // Replaces the selector value with the scaled markup, serialized without
                        // an XML declaration.
                        svgSel.setValue(renderSVG(doc));
                    } catch (Exception e) {
                        // On a parse or cast failure the unscaled SVG is kept and the annotation
                        // is still produced.
                        logger.error("Svg could not be scaled - annotation id: " + annot.getId(), e);
                    }
                }
                // The target gets a new selector holding the cleaned form of the value.
                sr.setSelector(new LunaSvgSelector(svgSel.getCleanValue()));
            } else {
                if (fragSel != null) {
                    sr.setSelector(fragSel);
                }
            }
		} catch (Exception e) {
			// Any failure while building the target is printed, and the annotation is still
			// returned with whatever selector was set before the failure.
			e.printStackTrace();
		}

        // Adds the manifest as the target's within only when the caller asks for it.
        if (includeWithin) {
            List<Resource> resource = new ArrayList<>();
            resource.add(manifest);
            sr.setWithin(resource);
        }
		iiifAnnot.setOn(sr);
		return iiifAnnot;
	}
	/**
	 * Serializes a DOM document to a string with an identity transform and no XML declaration;
	 * both SVG paths use it for debug logging and for the final selector value. A
	 * TransformerException is rethrown unchecked, which the SVG-scaling callers catch and log.
	 */
	public static String renderSVG(Document doc) {
        StringWriter sw = new StringWriter();
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
        } catch (TransformerException e) {
            throw new RuntimeException(e);
        }
        return sw.toString();
    }	
	
	
	
	/**
	 * Converts IIIF annotation JSON into an Insight Annotation.
	 *
	 * @param json the source JSON data
	 * @param iiifBaseUrl the base url for the server
	 * @return an Insight Annotation object, based on the data contained in the JSON
	 */
	public static com.selmevia.insight.core.domain.Annotation jsonToAnnotation(JSONObject json, String iiifBaseUrl)
	{
		// Builds a new domain annotation field by field; anything absent from the JSON stays at
		// the object's defaults.
		com.selmevia.insight.core.domain.Annotation annot = new com.selmevia.insight.core.domain.Annotation();
		Object objOn = null;
		JSONObject jsonOn = null;

		String value = null;
		String mediaId = null;

		// The annotation id is the numeric last path segment of @id, for example .../annotation/42
		// gives 42. A non-numeric tail is logged and the id left unset, but the full URI is kept
		// either way.
		if (json.containsKey("@id")) {
            String annotationUri = (String) json.get("@id");
            try {
                int id = Integer.parseInt(annotationUri.substring(annotationUri.lastIndexOf('/')+1));
                annot.setId(id);
            } catch (NumberFormatException e) {
                logger.warn("Annotation id is not numeric: " + annotationUri);
            }
            annot.setAnnotationUri(annotationUri);

        } else if(iiifBaseUrl != null && annot.getMediaId() != null  && annot.getId() > 0) {
            annot.setAnnotationUri(iiifBaseUrl + annot.getMediaId() + "/annotation/" + annot.getId());
        }

		if (json.containsKey("@context")) {
            annot.setContextUri(json.getString("@context"));
        }

		// Targets come as an object, as an array whose first element is used, or as a plain
		// string. The string case throws on purpose so the catch block below can parse it as a URI
		// with a #xywh= fragment.
		try {
			objOn = json.get("on");
			if (objOn instanceof JSONObject) {
				jsonOn = (JSONObject)objOn;
			} else if (objOn instanceof JSONArray) {
				jsonOn = ((JSONArray)objOn).getJSONObject(0);
			} else if (objOn instanceof String) {
				throw new JSONException("Target is a plain string");
			}
			
			JSONObject jsonSelector = jsonOn.getJSONObject("selector");
            // The raw selector JSON, before any Choice unwrapping, is stored so toIiif and toIiif3
            // can later pull an SVG out of it with getSvgSelector.
            annot.setSelector(jsonSelector.toString());
			String selectorType = (String)jsonSelector.get("@type");
			// For a Choice, the default alternative decides the type; its item alternative is not
			// read here.
			if (selectorType.equals("oa:Choice")) {
				jsonSelector = jsonSelector.getJSONObject("default");
				selectorType = (String)jsonSelector.get("@type");
			} 
			// Only a fragment selector yields coordinates. The text after the first '=' is kept,
			// so xywh=10,20,30,40 becomes 10,20,30,40; other selector types leave value null and
			// set no position.
			if (selectorType.equals("oa:FragmentSelector")) {
				value = jsonSelector.getString("value");
				// remove "....xywh="
				value = value.substring(value.indexOf('=')+1);
			}

            String[] dim = null;
            if (value != null) {
                dim = StringUtils.split(value, ',');
            }
            String full = jsonOn.getString("full");
            // The media id is derived from the canvas URI through getMediaId.
            mediaId = getMediaId(full);

            if (full != null) {
                annot.setCanvasUri(full);
            }

            // A manifest URI is recorded only when within is an object typed sc:Manifest.
            JSONObject within = (JSONObject) jsonOn.get("within");
            if (within != null && "sc:Manifest".equals(within.get("@type"))) {
                String manifestUri = (String) within.get("@id");
                annot.setManifestUri(manifestUri);
            }

            annot.setMediaId(mediaId);

            // Two numbers set a point, and four also set width and height. toIiif later treats a
            // zero width or height as a point.
            if (dim != null && dim.length>=2) {
                annot.setxPos(Integer.parseInt(dim[0]));
                annot.setyPos(Integer.parseInt(dim[1]));
                if (dim.length == 4) {
                    annot.setfWidth(Integer.parseInt(dim[2]));
                    annot.setfHeight(Integer.parseInt(dim[3]));
                }
            }

        } catch (JSONException e) {
			e.printStackTrace();
			objOn = json.get("on");
			if (objOn != null &&  objOn instanceof String) {
				String strOn = (String) objOn;
				int fragIndex = strOn.indexOf("#xywh=");
				String full = fragIndex >= 0 ? strOn.substring(0, fragIndex) : strOn;
				annot.setCanvasUri(full);
				annot.setMediaId(getMediaId(full));
				if (fragIndex >= 0) {
					// Skips the six characters of #xywh= to reach the numbers.
					value = strOn.substring(fragIndex + 6);
					String[] dim = StringUtils.split(value, ',');
					if (dim != null && dim.length >= 2) {
						annot.setxPos(Integer.parseInt(dim[0]));
						annot.setyPos(Integer.parseInt(dim[1]));
						if (dim.length == 4) {
							annot.setfWidth(Integer.parseInt(dim[2]));
							annot.setfHeight(Integer.parseInt(dim[3]));
						}
					}
				}
			}
		}

        // With no resource, the annotation text ends up empty rather than null.
        String chars = "";

		if (json.has("resource")) {
			Object obj = json.get("resource");

			if (obj instanceof JSONArray) {
				// Only the first body of an array is read.
				chars = ((JSONArray)obj).getJSONObject(0).getString("chars");
			} else {
				chars = ((JSONObject)obj).getString("chars");
			}
		}

		annot.setAnnotation(chars);

		return annot;
	}
	
	/**
	 * Extract Insight media id from string
	 *
	 * @param uri manifest uri
	 * @return media id
	 */
	public static String getMediaId(String uri)
	{
		// get to start of media id - just past "iiif/m/"
		int markerIndex = uri.indexOf("iiif/m/");
		// A URI without the marker has no media id.
		if (markerIndex < 0) {
			return null;
		}
		int indexOfMediaId = markerIndex + 7;
		// find end of media id. start looking from after "iiif/m/".
		String mediaId = uri.substring(indexOfMediaId, uri.indexOf("/", indexOfMediaId));
		return mediaId;
	}
	
	/**
	 * Returns a IIIF Canvas object for the provided Insight media.
	 * 
	 * @param media the media used to create the Canvas
	 * @return a IIIF Canvas object
	 */
	public static Canvas getCanvas(Media media, String iiifBaseUrl) throws Exception {

        // A missing media or a media id of -1 is reported as a login failure.
        if (media == null || (media != null && media.getMediaId() == -1)) {
            media = null;
            throw new AuthenticationFailureException("Invalid Login");
        }

        // Non-Luna media are treated as permitted. A LunaMedia can withhold its image, in which
        // case the canvas gets neither a thumbnail nor an image.
        boolean isPermitted = true;
        if (media instanceof LunaMedia) {
            isPermitted = ((LunaMedia) media).isPermitted();
        }

        String canvasLabel = media.getDisplayTitle();
        // The canvas id follows iiifBaseUrl + m/<identity>/canvas/c1, and an empty title falls
        // back to DEFAULT_LABEL.
        Canvas canvas = new Canvas(iiifBaseUrl + "m/" + media.getIdentity() + "/canvas/c1", StringUtils.isEmpty(canvasLabel)? "DEFAULT_LABEL" : canvasLabel);
        // The canvas size is the media's maximum width and height.
        canvas.setHeight(((LunaMedia) media).getMaxHeight());
        canvas.setWidth(((LunaMedia) media).getMaxWidth());

        List<ImageContent> thumbnails = new ArrayList<>();
        // The thumbnail uses the IIIF !w,h size form, fitting the image within a PIXEL_SIZES[0]
        // square while keeping its aspect ratio.
        if (isPermitted && validateMediaImage(media)) {
            thumbnails.add(new ImageContent(iiifBaseUrl + media.getIdentity().toString() + "/full/!" + IMediaBatchProfileResolution.PIXEL_SIZES[0] + "," +
                    IMediaBatchProfileResolution.PIXEL_SIZES[0] + "/0/default.jpg"));
        }

        canvas.setThumbnails(thumbnails);
        canvas.setDescription(new PropertyValue(media.getDescription()));

        // Only DEFAULT-group fields are added as metadata.
        addMetadata(media, canvas);

        if (isPermitted && validateMediaImage(media)) {
            // The display image is capped at 1024 on its longer side, or at the media's own longer
            // side if that is smaller; for 800x600 media, max is 800.
            int max = 1024;
            if (media instanceof LunaMedia) {
                max = Math.min(max, Math.max(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight()));
            }

            ImageContent imgResource = new ImageContent(iiifBaseUrl + media.getIdentity().toString() + "/full/!" + max + "," + max + "/0/default.jpg");
            // Images report their own maximum size. Other media use the reference image's
            // dimensions when present and otherwise leave the size unset.
            if (media.isImage()) {
                imgResource.setHeight(((LunaMedia) media).getMaxHeight());
                imgResource.setWidth(((LunaMedia) media).getMaxWidth());
            } else {
                Dimension refMediaDim = ((LunaMedia) media).getRefImageDim();
                if (refMediaDim != null) {
                    imgResource.setHeight((int) refMediaDim.getHeight());
                    imgResource.setWidth((int) refMediaDim.getWidth());
                }
            }
            // The image service at iiifBaseUrl + identity is advertised as level one.
            imgResource.addService(new ImageService(iiifBaseUrl + media.getIdentity(), ImageApiProfile.LEVEL_ONE));
            imgResource.setFormat(MimeType.MIME_IMAGE_JPEG);
            canvas.addImage(imgResource);
        }
        return canvas;
    }

	/**
	 * Returns a IIIF Canvas object for a page of the provided Insight book media.
	 * 
	 * @param bookMedia the book media used to create the Canvas
	 * @return a IIIF Canvas object
	 */
	public static Canvas getBookCanvas(Media bookMedia, Map<String, Object> bookDetails, int pageNumber, String iiifBaseUrl) throws URISyntaxException {
		// pageNumber is a zero-based index into the per-page lists in bookDetails and appears
		// unchanged in the ids, so page 0 gives .../canvas/c1/page0.
		String id = iiifBaseUrl + "m/" + bookMedia.getIdentity().toString() + "/canvas/c1/page"+pageNumber;
        // The label is the leaf number parsed to int and back, so 007 becomes 7. A non-numeric
        // entry throws NumberFormatException, as do non-numeric widths and heights.
        String label =  ""+ Integer.parseInt((String)((List)bookDetails.get("leafNumbers")).get(pageNumber));

		String description = bookMedia.getDescription();
		int width = Integer.parseInt((String)((List)bookDetails.get("pageWidths")).get(pageNumber));
		int height = Integer.parseInt((String)((List)bookDetails.get("pageHeights")).get(pageNumber));  
		
		Canvas canvas = new Canvas(id, label);
		//Set the width and height for canvas
		canvas.setWidth(width);
		canvas.setHeight(height);             

		canvas.setDescription(new PropertyValue(description));

		// The page image and its service share the base iiifBaseUrl + identity + page + index with
		// no separator, and the service is declared level 2.
		ImageContent imgResource = new ImageContent(iiifBaseUrl+bookMedia.getIdentity().toString() + "page"+pageNumber+"/full/!1024,1024/0/default.jpg");
		imgResource.setWidth(width);
		imgResource.setHeight(height);   
		ImageApiProfile profile = new ImageApiProfile();
		profile = ImageApiProfile.fromUrl("http://iiif.io/api/image/2/level2.json");
		imgResource.addService(new ImageService(iiifBaseUrl + bookMedia.getIdentity().toString() + "page"+pageNumber, profile));
		canvas.addImage(imgResource);

		// Metadata uses the same DEFAULT-group filter as addMetadata, through getMetadataList.
		List<MetadataEntry> metadataEntries = getMetadataList(bookMedia);
		if (metadataEntries != null) {
			canvas.addMetadata(metadataEntries.toArray(new MetadataEntry[metadataEntries.size()]));
		}

		return canvas;
	}

	/**
	 * Returns a list of IIIF Canvas objects, one for each of the provided
	 * Insight book media's pages.
	 * 
	 * @param bookMedia the book media used to create the canvases
	 * @return the list of IIIF Canvas objects, or null if no book details were found
	 */
	public static List<Canvas> getBookManifestNew(Media bookMedia, String iiifBaseUrl, String bookTempFolder) throws Exception{
        Map<String, Object> bookDetails = null;
        List<Canvas> canvasList = null;
        // Any failure fetching details is replaced by a generic exception that carries no cause.
        try{
            bookDetails = BookInfoManager.getBookDetails(((LunaMedia)bookMedia).getUrlSource(), bookTempFolder);
        }catch (Exception ex) {   
            throw new Exception("Failed to fetch book details");
        }
        // Missing details return null; an empty list instead means details were found but no
        // canvases were built.
        if(bookDetails == null) {
            return canvasList;
        }
        canvasList = new ArrayList<Canvas>();
        
        //Create a Canvas object for each of the book's pages
        int totalPages = Integer.parseInt((String)bookDetails.get("totalLeafs"));
        // Archive media get no page canvases, so for them the result is an empty list.
        if(!ArchiveBookManager.isArchiveMedia(((LunaMedia)bookMedia).getUrlSource())) {
            for (int i = 0; i < totalPages; i++) {
                Canvas eachCanvasObj = getBookCanvas(bookMedia, bookDetails, i, iiifBaseUrl);
                canvasList.add(eachCanvasObj);
            }
        }
        
        return canvasList;
    }
	
    
	/**
	 * Extract svg selector info from Json string
	 * @param selectorStr svg selector string
	 * @return json object of svg selector
	 */	
	public static JSONObject getSvgSelector(String selectorStr) 
	{
	    try {
    	    selectorStr = com.selmevia.insight.core.utils.AnnotationMapper.fixSvgQuotes(selectorStr);
    	    JSONObject jsonObj = JSONObject.fromObject(selectorStr);
    	    // A Choice prefers its item when that is an oa:SvgSelector, then its default. A Choice
    	    // with neither falls through to the plain check below. Type comparisons ignore case.
    	    if (jsonObj.has("@type") && StringUtils.equalsIgnoreCase(jsonObj.getString("@type"), "oa:Choice")) {
    	        JSONObject item = jsonObj.getJSONObject("item");
                JSONObject defaultObj = jsonObj.getJSONObject("default");
    	        if (item.containsKey("@type") && 
    	                StringUtils.equalsIgnoreCase(item.getString("@type"), "oa:SvgSelector")) {
                    return item;
                } else 
    	        if (defaultObj.containsKey("@type") && 
    	                StringUtils.equalsIgnoreCase(defaultObj.getString("@type"), "oa:SvgSelector")) {
                    return defaultObj;
                }
            }
            // A non-Choice selector qualifies through its unprefixed type key, as in
            // {"type":"SvgSelector","value":"<svg>...</svg>"}.
            if (jsonObj.has("type") && StringUtils.equalsIgnoreCase(jsonObj.getString("type"), "SvgSelector")) {
                return jsonObj;
            }
	    } catch (Exception e) {
	        // Parse or lookup failures are logged and reported as null, which both toIiif methods
	        // treat as having no SVG selector.
	        logger.error("Cannot get svg selector", e);
	    }
        return null;
    }

    /**
     * Adds metadata to a Canvas object.
     */
    private static void addMetadata(Media media, Canvas canvas)
    {
        // Does the same as getMetadataList but writes entries straight onto the canvas; each
        // field's display name and value string form one entry.
        if (media == null) return;
        for (MediaFieldValue fieldValue : ((LunaMedia) media).getFieldValues()) {
            if (fieldValue.getField().getFieldGrp() != MediaField.fieldGroupType.DEFAULT) {
                continue;
            }
            canvas.addMetadata(fieldValue.getField().getDisplayName(), fieldValue.getValue().toString());
        }
    }

    /**
     * Returns null for null media. Otherwise it returns a list, possibly empty, of DEFAULT-group
     * fields in the order the media returns them.
     */
    public static List<MetadataEntry> getMetadataList(Media media) {
        if (media == null) return null;
        List<MetadataEntry> metadataList = new ArrayList<MetadataEntry>();

        for (MediaFieldValue fieldValue : ((LunaMedia) media).getFieldValues()) {
            if (fieldValue.getField().getFieldGrp() != MediaField.fieldGroupType.DEFAULT) {
                continue;
            }
            MetadataEntry metadata = new MetadataEntry(fieldValue.getField().getDisplayName(), fieldValue.getValue().toString());
            metadataList.add(metadata);
        }
        return metadataList;
    }


    /**
     * Video, audio and misc media count as having an image only when a LunaMedia supplies a
     * reference media URL; every other media type counts as an image.
     */
    public static boolean validateMediaImage(Media media) {
        if(media == null) return false;
        if(media.isVideo() ||
           media.isAudio()  ||
           media.isMisc()) {
            if(media instanceof LunaMedia && ((LunaMedia)media).getUrlRefMedia() != null) return true;
            else return false;
        } else return true;
    }

    public static Anno toIiif3(com.selmevia.insight.core.domain.Annotation annot,String iiifBaseUrl, String motivation, Media media) {
        // Builds the annotation without a user-name map or a default body purpose, so creators
        // without a stored name are identified by user id.
        return toIiif3(annot, iiifBaseUrl, motivation, media, null, null);
    }

    public static Anno toIiif3(com.selmevia.insight.core.domain.Annotation annot,String iiifBaseUrl,
                               String motivation, Media media, Map<Integer, String> userMap, String bodyPurpose) {

        // Uses the same id rule as toIiif but with the /anno/ segment.
        String id = annot.getAnnotationUri() == null ? iiifBaseUrl  + annot.getMediaId() + "/anno/" + annot.getId() : annot.getAnnotationUri();
        Anno iiifAnnot = new Anno(id);

        // A blank motivation is left unset rather than written as empty.
        if(StringUtils.isNotBlank(motivation)) {
            iiifAnnot.setMotivation(motivation);
        }
        logger.debug("Annotation: " + annot.getAnnotation());

        /**
         * <pre>
         *"body": [
         *           {
         *             "type": "TextualBody",
         *             "value": "Some Text",
         *             "purpose": "tagging",
         *             "creator": {
         *                 "type": "Person",
         *                 "name": "Omeka User"
         *             },
         *             "created": "2022-05-20T12:45:02Z"
         *           }
         *        ]
         * </pre>
         */

        String bodyType = "TextualBody";
        String bodyValue = annot.getAnnotation();
        String creatorType = "Software";
        String creatorName = "";
        JSONArray bodies = new JSONArray();

        //Build a single body when there is no history, otherwise one body per history entry
        if(annot.getHistory() == null) {

            JSONObject body = new JSONObject();
            body.put("type", bodyType);
            body.put("value", bodyValue);
            bodies.add(body);

            if(userMap != null && userMap.containsKey(annot.getUserId())) {
                creatorName = userMap.get(annot.getUserId());
            } else {
                creatorName = String.valueOf(annot.getUserId());
            }

            JSONObject creator = new JSONObject();
            creator.put("type", creatorType);
            creator.put("name", creatorName);
            body.put("creator", creator);
        } else {

            List<AnnotationHistory> history = annot.getHistory();
            // With history, each entry becomes its own body in list order, and the current
            // annotation text is not added separately.
            for(AnnotationHistory hist : history) {
                bodyValue = hist.getValue();
                JSONObject body = new JSONObject();
                body.put("type", "TextualBody");

                // An entry's own purpose wins over the bodyPurpose argument; if both are blank, no
                // purpose is written.
                if(StringUtils.isNotBlank(hist.getPurpose())) {
                    body.put("purpose", hist.getPurpose());
                } else if(StringUtils.isNotBlank(bodyPurpose)) {
                    body.put("purpose", bodyPurpose);
                }

                body.put("value", bodyValue);

                //Date format: "created": "2022-05-20T12:45:02Z"
                if (hist.getModifiedTimestamp() != null) {
                    try {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                        df.setTimeZone(TimeZone.getTimeZone("Zulu"));
                        SimpleDate sDate = new SimpleDate(hist.getModifiedTimestamp());
                        String dateValue = df.format(sDate.getDate());
                        body.put("created", dateValue);
                    } catch (Exception e) {
                        logger.error("Could not parse date", e);
                    }
                }

                JSONObject creator = new JSONObject();
                // The creator type defaults to Person here, unlike the Software creator of the
                // no-history case.
                if (StringUtils.isNotBlank(hist.getCreatorType())) {
                    creator.put("type", hist.getCreatorType());
                } else {
                    creator.put("type", "Person");
                }

                // The name comes first from the stored creator name, then from userMap, then from
                // the raw user id value.
                if (StringUtils.isNotBlank(hist.getCreatorName())) {
                    creator.put("name", hist.getCreatorName());
                } else if (userMap != null && userMap.containsKey(hist.getUserId())) {
                    creator.put("name", userMap.get(hist.getUserId()));
                } else {
                    creator.put("name", hist.getUserId());
                }
                body.put("creator", creator);
                bodies.add(body);
            }
        }

        iiifAnnot.setBody(bodies);

        JSONObject target = new JSONObject();
        try {
            String canvasUri = annot.getCanvasUri();
            // The target id is the canvas URI, else the manifest URI; with neither, the target
            // holds only a selector.
            if (StringUtils.isNotBlank(canvasUri)) {
                target.put("id", canvasUri);
            } else if (StringUtils.isNotBlank(annot.getManifestUri())) {
                target.put("id", annot.getManifestUri());
            }

            //Start the adjustment multiplier as 1 point x 1 point
            double[] ratioXY = {1.0, 1.0};

            // The ratios stay 1.0, so coordinates are written as stored and the SVG scale
            // transform leaves shapes unchanged.
            double adjustedX =  annot.getxPos() * ratioXY[0];
            double adjustedY =  annot.getyPos() * ratioXY[1];
            double adjustedWidth = annot.getfWidth() * ratioXY[0];
            double adjustedHeight = annot.getfHeight() * ratioXY[1];

            FragmentSelector fragSel = null;
            LunaSvgSelector svgSel = null;

            if (StringUtils.isNotBlank(annot.getSelector())) {
                JSONObject svgSelectorJson = getSvgSelector(annot.getSelector());
                if (svgSelectorJson != null) {
                    svgSel = new LunaSvgSelector(svgSelectorJson.getString("value"));
                }
            }

            // Follows the same region and point rule as toIiif: a zero width or height produces a
            // centred ANNOTATION_BOX_SIZE box, so fragSel is non-null after this block.
            if (annot.getfHeight() != 0 && annot.getfWidth() != 0) {
                fragSel = new FragmentSelector((int) adjustedX, (int) adjustedY, (int) adjustedWidth, (int) adjustedHeight);
            } else {
                int shortSide = IMediaBatchProfileResolution.PIXEL_SIZES[4];
                if (media instanceof LunaMedia) {
                    shortSide = Math.min(((LunaMedia) media).getMaxWidth(), ((LunaMedia) media).getMaxHeight());
                }
                double[] pointSelBoxRatioXY = {(double) shortSide / (double) IMediaBatchProfileResolution.PIXEL_SIZES[4], (double) shortSide / (double) IMediaBatchProfileResolution.PIXEL_SIZES[4]};
                fragSel = new FragmentSelector(
                        (int) adjustedX - (int) (ANNOTATION_BOX_SIZE / 2 * pointSelBoxRatioXY[0]),
                        (int) adjustedY - (int) (ANNOTATION_BOX_SIZE / 2 * pointSelBoxRatioXY[1]),
                        (int) (ANNOTATION_BOX_SIZE * pointSelBoxRatioXY[0]),
                        (int) (ANNOTATION_BOX_SIZE * pointSelBoxRatioXY[1]));
            }

            JSONObject selector = new JSONObject();
            if (svgSel != null) {
                /* if svg path scale it to matching media size */
                if (media != null) {
                    String svgStr = svgSel.getValue();

                    // Bare shapes are wrapped in an svg element only when the string neither
                    // starts with <svg> nor ends with </svg>.
                    if (!StringUtils.startsWith(svgStr, "<svg>") && !StringUtils.endsWith(svgStr, "</svg>")) {
                        svgStr = "<svg>" + svgStr + "</svg>";
                    }

                    // Applies the same namespace normalisation as toIiif, which Batik needs to
                    // parse an SVG document.
                    svgStr = RegExUtils.replaceFirst(svgStr, "<svg[ ]+>", "<svg>");

                    if (StringUtils.contains(svgStr, "<svg>")) {
                        svgStr = StringUtils.replace(svgStr, "<svg>", "<svg xmlns=\"http://www.w3.org/2000/svg\">");
                    }

                    try {
                        StringReader reader = new StringReader(svgStr);
                        String uri = "file:make-something-up";
                        String parser = XMLResourceDescriptor.getXMLParserClassName();
                        SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);
                        SVGDocument doc = factory.createSVGDocument(uri, reader);
                        NodeList paths = doc.getElementsByTagName("path");
                        if (paths != null) {
                            for (int j = 0; j < paths.getLength(); j++) {
                                SVGOMPathElement pathElement = (SVGOMPathElement) paths.item(j);
                                SVGPathSegList pathList = pathElement.getNormalizedPathSegList();
                                for (int i = 0; i < pathList.getNumberOfItems(); i++) {
                                    SVGItem item = (SVGItem) pathList.getItem(i);
                                    logger.debug("SVGItem #" + i + ": " + item.getValueAsString());
                                }
                                // With the fixed 1.0 ratios this writes scale(1.0 1.0), replacing
                                // any existing transform.
                                pathElement.setAttribute("transform", "scale(" + ratioXY[0] + " " + ratioXY[1] + ")");
                                logger.debug("scale: scale(" + ratioXY[0] + " " + ratioXY[1] + ") path: " + (paths == null ? "null" : paths.getLength()));
                                logger.debug("renderSVG: " + renderSVG(doc));
                            }
                        }
                        NodeList polys = doc.getElementsByTagName("polygon");
                        if (polys != null) {
                            for (int j = 0; j < polys.getLength(); j++) {
                                SVGPointShapeElement pointElem = (SVGPointShapeElement) polys.item(j);
                                SVGPointList pointList = pointElem.getPoints();
                                for (int i = 0; i < pointList.getNumberOfItems(); i++) {
                                    SVGItem item = (SVGItem) pointList.getItem(i);
                                    logger.debug("SVGItem #" + i + ": " + item.getValueAsString());
                                }
                                pointElem.setAttribute("transform", "scale(" + ratioXY[0] + " " + ratioXY[1] + ")");
                                logger.debug("scale: scale(" + ratioXY[0] + " " + ratioXY[1] + ") polygon: " + (paths == null ? "null" : polys.getLength()));
                                logger.debug("renderSVG: " + renderSVG(doc));
                            }
                        }
                        // The re-serialized markup carries the namespace and transform attributes;
                        // on failure the value is left as given.
                        svgSel.setValue(renderSVG(doc));
                    } catch (Exception e) {
                        logger.error("Svg could not be scaled - annotation id: " + annot.getId(), e);
                    }
                }


                /**
                 * <pre>
                 *  "selector": {
                 *          "type": "SvgSelector",
                 *          "value": "<svg height=\"100\" width=\"200\"><polygon points=\"5,7 175,5 100,35\" /></svg>"
                 *         }
                 * </pre>
                 */

                selector.put("type", "SvgSelector");
                // SVG wins over the fragment rectangle, as in toIiif.
                selector.put("value", svgSel.getCleanValue());

            }
            else if (fragSel != null) {
                /**
                 * <pre>
                 *  "selector": {
                 *          "type": "FragmentSelector",
                 *          "conformsTo": "http://www.w3.org/TR/media-frags/",
                 *          "value": "xywh=pixel:160,590,200,650"
                 *         }
                 * </pre>
                 */
                selector.put("type", "FragmentSelector");
                // Marks the value as a Media Fragments rectangle.
                selector.put("conformsTo", "http://www.w3.org/TR/media-frags/");
                selector.put("value", fragSel.getValue());
            }

            target.put("selector", selector);
            iiifAnnot.setTarget(target);

        } catch (Exception e) {
            // Errors while building the target are printed, and the annotation is returned without
            // a target if setTarget was not reached.
            e.printStackTrace();
        }
        return iiifAnnot;
    }

    /**
     * Reads an IIIF object of the given class from the supplied URI
     * @param id a URI representing the IIIF resource
     * @return the IIIF object, or null if it could not be read
     */
    private static Object getResource(URI id, Class clazz)
    {
        IiifObjectMapper mapper = new IiifObjectMapper();
        InputStream in = null;
        Object result = null;
        // Reads from the network only for http or https URIs; a missing or other scheme returns
        // null without a request.
        String scheme = id.getScheme();
        if (scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)))
        {
            return result;
        }
        try
        {
            // The mapper fetches and parses the URL directly, and a network or mapping error is
            // logged as a warning and yields null.
            result = mapper.readValue(new URL(id.toASCIIString()), clazz);
        } catch (Exception e)
        {
            logger.warn("Could not read resource " + id, e);
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Reads an IIIF object of the given class from the supplied serialization
     * @param res resource serialization, typically JSON
     * @return the IIIF object, or null if it could not be read
     */
    private static Object getResource(String res, Class clazz)
    {
        IiifObjectMapper mapper = new IiifObjectMapper();
        InputStream in = null;
        Object result = null;
        try
        {
            // Parses a serialized IIIF object with the IIIF Jackson mapper; a parse failure is
            // printed and null is returned.
            result = mapper.readValue(res, clazz);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }



    /**
     * Get canvas from manifest whose id matches uri
     * @param manifest manifest to search
     * @param canvasUri uri of canvas to search for.
     * @return Canvas if found, null otherwise.
     */
    private static Canvas getCanvas(Manifest manifest, String canvasUri)
    {
        // Null arguments, or a manifest without sequences, return null.
        if (canvasUri == null || manifest == null || manifest.getSequences() == null) {
            return null;
        }

        List<Sequence> seqList = manifest.getSequences();
        // Searches every sequence in order and returns the first canvas whose identifier string
        // equals canvasUri exactly.
        for (Sequence s : seqList) {
            List<Canvas> cvList = s.getCanvases();
            if (cvList != null) {
                for (Canvas c : cvList) {
                    if (canvasUri.equals(c.getIdentifier().toString())) {
                        return c;
                    }
                }
            }
        }

        return null;
    }
}
