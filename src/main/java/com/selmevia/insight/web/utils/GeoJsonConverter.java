/*
 * Converts GeoJSON files of text found on images into Java-serialized lists of Annotation objects,
 * each carrying a pixel bounding box, an SVG polygon selector, optional latitude/longitude
 * coordinates, OCR text and creation history. The main routine walks an input directory and
 * resolves each file name to one or more image ids through a search service. It reads each image's
 * width and height from its IIIF info.json, then calls convert, which parses the FeatureCollection
 * and passes each feature to convertFeatureToAnno. That method sends geometry either to
 * processGeoCoords or to processImageCoords, and both fill the same Annotation; output lands in
 * numbered batch subdirectories.
 */
package com.selmevia.insight.web.utils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.talrabex.insight.server.SimpleDate;
import com.selmevia.insight.core.domain.Annotation;
import com.selmevia.insight.core.domain.AnnotationHistory;
import com.selmevia.insight.core.utils.AnnotationMapper;
import com.selmevia.insight.core.utils.PolygonUtils;
import com.selmevia.insight.web.iiif.IiifMapper;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.geojson.Feature;
import org.geojson.FeatureCollection;
import org.geojson.GeoJsonObject;
import org.geojson.LngLatAlt;
import org.geojson.Polygon;
import org.json.JSONException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GeoJsonConverter {

	private static Log log = LogFactory.getLog(GeoJsonConverter.class);
	boolean usePostOCR = true;
	/**
	 * Creator type and the two creator names stamped on the AnnotationHistory entries that
	 * convertFeatureToAnno adds for the raw OCR text and the corrected text.
	 */
	final static String CREATOR_NAME_SOFTWARE = "Software";
	final static String CREATOR_METHOD_MAPKURATOR_OCR = "mapKurator:ocr";
	final static String CREATOR_METHOD_MAPKURATOR_POST_OCR = "mapKurator:post-ocr-correction";
	
	/**
	 * Builds one Annotation from two lists read by the same index, so a non-null geo list must be
	 * at least as long as the image list. Each Polygon ring overwrites the annotation's fields, so
	 * the returned object reflects the last ring processed. Features of other geometry types are
	 * ignored, and a null image list gives an empty Annotation.
	 */
	public static Annotation createAnnotFromGeojson(String mediaId, int sourceWidth, int sourceHeight, List<Feature> imgCoordFeatures, List<Feature> geoCoordFeatures) {
		Annotation annot = new Annotation();
		if (imgCoordFeatures != null) {
			for (int i = 0; i < imgCoordFeatures.size(); ++i) {
				GeoJsonObject imgGjObj = null;
				GeoJsonObject geoGjObj = null;
				Feature imgFeature = imgCoordFeatures.get(i);
				imgGjObj = imgCoordFeatures == null ? null : imgCoordFeatures.get(i).getGeometry();
				geoGjObj = geoCoordFeatures == null ? null : geoCoordFeatures.get(i).getGeometry();
				if (imgGjObj instanceof Polygon) {
					List<List<LngLatAlt>> imgCoords = imgGjObj == null ? null : ((Polygon)imgGjObj).getCoordinates();
					List<List<LngLatAlt>> geoCoords = geoGjObj == null ? null : ((Polygon)geoGjObj).getCoordinates();
					String geo_coord = "";
					if (geoCoords != null) {
						for (List<LngLatAlt> coord:geoCoords) {
							String points = "";
							for (LngLatAlt lla:coord) {
								// Geo points are written as "lat,lng" pairs separated by spaces
								// and then trimmed; for example, points (lng 10, lat 50) and (lng
								// 11, lat 51) give "50.0,10.0 51.0,11.0".
								points += lla.getLatitude()+","+lla.getLongitude();
								points += " ";
							}
							geo_coord += points;
							geo_coord += " ";
						}	
						geo_coord = StringUtils.trim(geo_coord);
					}
					java.awt.Polygon aPolygon1 = new java.awt.Polygon();
					for (List<LngLatAlt> coord:imgCoords) {
						String svgNS;
						String points = "";
						for (LngLatAlt lla:coord) {
							// Longitude is used as x and negated latitude as y. The SVG keeps the
							// doubles, but the awt polygon truncates before negating, so lng 35.7,
							// lat -120.4 becomes "35.7,120.4" in the SVG and (35,120) in the
							// polygon.
							points += lla.getLongitude()+","+(-1.0*lla.getLatitude());
							points += " ";
							aPolygon1.addPoint((int)lla.getLongitude(), -1*(int)lla.getLatitude());
						}
						// Build the SVG
						DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
						svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
						Document doc = impl.createDocument(svgNS, "svg", null);
						Element svgRoot = doc.getDocumentElement();
						Element polygon = doc.createElementNS(null, "polygon");
						polygon.setAttributeNS(null, "points", points);
						svgRoot.appendChild(polygon);
						
						// The awt polygon is created outside the ring loop, so these bounds cover
						// every ring seen so far, while the SVG holds only the current ring. For
						// example, points (10,20), (40,20), (40,60) give xywh=10,20,30,40.
						Rectangle bounds = aPolygon1.getBounds();
						String fragStr = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
						String svgStr = IiifMapper.renderSVG(doc);
						// The selector is an oa:Choice whose default is the xywh fragment and
						// whose item is the SVG, passed through fixSvgQuotes before it is placed
						// inside a JSON string; parsing with fromObject makes the stored selector
						// re-serialized JSON.
						String templateSelector = "{\"@type\":\"oa:Choice\",\"default\":{\"@type\":\"oa:FragmentSelector\",\"value\":\"xywh=" + fragStr + "\"},\"item\":{\"@type\":\"oa:SvgSelector\",\"value\":\"" + AnnotationMapper.fixSvgQuotes(svgStr) + "\"}}";
						JSONObject selectorObj = JSONObject.fromObject(templateSelector);
						// escapeSql doubles single quotes, and a missing text property is stored
						// as the string "null".
						annot.setAnnotation(StringEscapeUtils.escapeSql(String.valueOf(imgFeature.getProperties().get("text"))));
						annot.setxPos(bounds.x);
						annot.setyPos(bounds.y);
						annot.setImgWidth(sourceWidth);
						annot.setImgHeight(sourceHeight);
						annot.setfWidth(bounds.width);
						annot.setfHeight(bounds.height);
						annot.setSelector(selectorObj.toString());
						annot.setCoordinates(geo_coord);
						// The score must be parsed as a Double or the cast throws; a missing score
						// stores null.
						annot.setScore((Double)imgFeature.getProperties().get("score"));
					}
				} else if (imgGjObj instanceof Feature) {
					
				}
			}
		}
		return annot;
	}
	
	/**
	 * Reads baseUrl + id + "/info.json" over HTTP, so baseUrl must end with a separator. It
	 * returns null unless both width and height are present, and network or parse errors reach the
	 * caller.
	 */
	public static java.awt.Dimension getDimensionById(String baseUrl, String id) throws IOException, JSONException  {

		URL url = new URL(baseUrl + id + "/info.json");
		String contentBody = IOUtils.toString(url, "UTF-8");
		JSONObject json = JSONObject.fromObject(contentBody);
		if (json != null && json.has("width") && json.has("height")) {
		  	return new Dimension(json.getInt("width"), json.getInt("height"));
		}
	    return null;
	}
	
	public static String getIdByFilename(String filePath, String apiBaseUrl) throws IOException {
		return getIdByFilename(filePath, apiBaseUrl, true);
	}
	
	/**
	 * Searches for the file's base name wrapped in encoded double quotes (%22). With isListNo set,
	 * an all-digit name gets a dot before its last three digits, so "12345.json" is searched as
	 * "12.345"; an all-digit name shorter than three characters makes insert throw. It returns an
	 * id only when exactly one result has one, and zero or several results give null.
	 */
	public static String getIdByFilename(String filePath, String apiBaseUrl, boolean isListNo) throws IOException {
		
		String name = FilenameUtils.getBaseName(filePath); // By default, we use the filename without the extension to search the id
		StringBuffer fn = new StringBuffer(name);
		if (isListNo) {
			if (NumberUtils.isDigits(name)) {
				fn = fn.insert(name.length() - 3, ".");
			}
		}
		// URLEncoder turns spaces into "+", which is replaced so that spaces reach the service as
		// %20.
		URL url = new URL(apiBaseUrl + "%22" + URLEncoder.encode(fn.toString(), "UTF-8").replace("+", "%20") + "%22");
		String contentBody = IOUtils.toString(url, "UTF-8");
		JSONObject json = JSONObject.fromObject(contentBody);
		if (json != null && json.has("results")) {
			JSONArray arr = json.getJSONArray("results");
			if (arr.size() == 1) {
				if (arr.getJSONObject(0).has("id")) return arr.getJSONObject(0).getString("id");
			} 
		}
	    return null;
	}
	
	/**
	 * Always applies the digit-dot rewrite to the query, then returns the id of the first result
	 * whose urlSize0 file name matches the unmodified base name. For example, "12345.json" is
	 * searched as "12.345" but matched against ".../12345.jpg".
	 */
	public static String getIdByFilenameUsingSize0Url(String filePath, String apiBaseUrl) throws IOException {
		
		boolean isListNo = true;
		String name = FilenameUtils.getBaseName(filePath); // By default, we use the filename without the extension to search the id
		StringBuffer fn = new StringBuffer(name);
		if (isListNo) {
			if (NumberUtils.isDigits(name)) {
				fn = fn.insert(name.length() - 3, ".");
			}
		}
		URL url = new URL(apiBaseUrl + "%22" + URLEncoder.encode(fn.toString(), "UTF-8").replace("+", "%20") + "%22");
		String contentBody = IOUtils.toString(url, "UTF-8");
		JSONObject json = JSONObject.fromObject(contentBody);
		if (json != null && json.has("results")) {
			JSONArray arr = json.getJSONArray("results");
			for (int i = 0; i < arr.size(); ++i) {
				System.out.println("urlSize0:" + arr.getJSONObject(i).getString("urlSize0"));
				String urlSize0 = arr.getJSONObject(i).getString("urlSize0");
				String size0Basename = getBaseNameFromUrl(urlSize0);
				// Compares against name rather than fn, so the inserted dot never takes part in
				// the match.
				if (StringUtils.equals(size0Basename, name)) {
					if (arr.getJSONObject(i).has("id")) return arr.getJSONObject(i).getString("id");
				}
			}
		}
		return null;
	}
	
	/**
	 * Gathers every result's id and returns them only when all results share one urlSize0, meaning
	 * they point at the same image file. Zero results leave the set empty, and differing files
	 * give a set larger than one; both return null.
	 */
	public static List<String> getIdsByFilename(String filePath, String apiBaseUrl) throws IOException {
		
		String name = FilenameUtils.getBaseName(filePath); // By default, we use the filename without the extension to search the id
		StringBuffer fn = new StringBuffer(name);
		boolean isListNo = true;
		if (isListNo) {
			if (NumberUtils.isDigits(name)) {
				fn = fn.insert(name.length() - 3, ".");
			}
		}
		URL url = new URL(apiBaseUrl + "%22" + URLEncoder.encode(fn.toString(), "UTF-8").replace("+", "%20") + "%22");
		String contentBody = IOUtils.toString(url, "UTF-8");
		JSONObject json = JSONObject.fromObject(contentBody);
		Set<String> size0Urls = new HashSet<String>();
		List<String> idList = new ArrayList<String>();
		if (json != null && json.has("results")) {
			JSONArray arr = json.getJSONArray("results");
			for (int i = 0; i < arr.size(); ++i) {
				System.out.println("urlSize0:" + arr.getJSONObject(i).getString("urlSize0"));
				size0Urls.add(arr.getJSONObject(i).getString("urlSize0"));
				System.out.println("id:" + arr.getJSONObject(i).getString("id"));
				idList.add(arr.getJSONObject(i).getString("id"));
			}
			System.out.println("set size: " + size0Urls.size() + " idList size: " + idList.size());
			if (size0Urls.size() == 1) {
				return idList;
			} 
		}
	    return null;
	}
	
	/**
	 * The test is inclusive, so (180, 90) counts as degrees; processGeoCoords reprojects any point
	 * that fails it.
	 */
	public static boolean isCoordinateIn4326 (LngLatAlt lngLatAlt) {
		if (lngLatAlt.getLongitude()>= -180 && lngLatAlt.getLongitude() <= 180 && lngLatAlt.getLatitude() >= -90 && lngLatAlt.getLatitude() <= 90) {
			return true;
		}
		return false;
	}
	
	/**
	 * Takes a projected (y, x) pair and returns {lat, lng}. Longitude scales linearly, with an
	 * input of X giving 180. Latitude is scaled the same way, turned into radians, used as an
	 * exponent, passed through atan, converted to degrees times two and then shifted down by 90.
	 * For example, (0, 0) gives exponent 0, atan(1) = PI/4, then 90 - 90 = 0, so (0, 0) is
	 * returned.
	 */
	public static double[] coord3857To4326 (double lat, double lng) {
		
		double e_value = 2.7182818284 ;
		double X = 20037508.34;
		double lat4326, long4326;
		double lat3857 = lat;
		double long3857 = lng;
		
		long4326 = long3857 * 180 / X;
		lat4326 = (lat3857 / (X/180)); 
		double exponent = (Math.PI/180)*lat4326;
		lat4326 = Math.atan(Math.pow(e_value, exponent));
		lat4326 = lat4326/(Math.PI/360);
		lat4326 -= 90;
		return new double[]{lat4326, long4326};
		
	}

	/**
	 * Each entry is an [x, y] or [x, y, z] list of Double or Integer values; any other number type
	 * makes the cast throw. Values are truncated to int and made positive, so [12.9, -40.2]
	 * becomes (12, 40). The shape is then simplified with tolerance 2 if asked, and the result is
	 * written into anno.
	 */
	private static void processImageCoords(Annotation anno, ArrayList<ArrayList<Class<?>>>  imgCoordList, boolean isSimplifyPolygon) {
		java.awt.Polygon annotPolygon = new java.awt.Polygon();
		List<double[]> imgPolygon = new ArrayList<double[]>();
		int pointX = 0;
		int pointY = 0;
		for (ArrayList coords: imgCoordList) {
			// Entries with fewer than two or more than three values are skipped instead of
			// failing.
			if (coords == null || coords.size() < 2 || coords.size() > 3) continue;  // Some coords may have 3 values
			Object ptX = coords.get(0);
			Object ptY = coords.get(1);
			if (ptX instanceof Double) {
				pointX = (int)((Double)ptX).doubleValue();
			} else {
				pointX = (Integer)ptX;
			}
			if (ptY instanceof Double) {
				pointY = (int)((Double)ptY).doubleValue();
			} else {
				pointY = (Integer)ptY;
			}
			if (pointX < 0) {
				pointX = pointX * -1;
			}
			if (pointY < 0) {
				pointY = pointY * -1;
			}
			imgPolygon.add(new double[]{(double)(pointX * 1), (double)(pointY * 1)});
		}
		String svgPoints = "";
		String solrPoints = "";
		List<List<double[]>> polygons = new ArrayList<List<double[]>>();
		polygons.add(imgPolygon);
		if (isSimplifyPolygon) {
			polygons = PolygonUtils.simplify(polygons, 2);
		}
		// Only the first polygon after simplification is used. Its points go into two formats: "12
		// 40,30 40" for the image coordinates and "12,40 30,40" for the SVG.
		for (double[] point:polygons.get(0)) {
			
			solrPoints += (StringUtils.isNotBlank(solrPoints) ? "," : "") + (int)point[0]  + " " + (int)point[1];
			svgPoints += (StringUtils.isNotBlank(svgPoints) ? " " : "") + (int)point[0] + "," + (int)point[1];
			annotPolygon.addPoint((int)point[0], (int)point[1]);
			
		}
		// Build the SVG
		DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
		String svgNS = SVGDOMImplementation.SVG_NAMESPACE_URI;
		Document doc = impl.createDocument(svgNS, "svg", null);
		Element svgRoot = doc.getDocumentElement();
		Element polygon = doc.createElementNS(null, "polygon");
		polygon.setAttributeNS(null, "points", svgPoints);
		svgRoot.appendChild(polygon);
		Rectangle bounds = annotPolygon.getBounds();
		String fragStr = bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height;
        String svgStr = IiifMapper.renderSVG(doc);
		String templateSelector = "{\"@type\":\"oa:Choice\",\"default\":{\"@type\":\"oa:FragmentSelector\",\"value\":\"xywh=" + fragStr + "\"},\"item\":{\"@type\":\"oa:SvgSelector\",\"value\":\"" + AnnotationMapper.fixSvgQuotes(svgStr) + "\"}}";
        JSONObject selectorObj = JSONObject.fromObject(templateSelector);
		// These setters run last in convertFeatureToAnno, so they replace any box or selector set
		// earlier.
		anno.setxPos(bounds.x);
		anno.setyPos(bounds.y);
		anno.setfWidth(bounds.width);
		anno.setfHeight(bounds.height);
		anno.setSelector(selectorObj.toString());	
		anno.setImageCoordinates(solrPoints);
	}
	
	/**
	 * Each ring is rebuilt in the shared geoPolygon list, which is cleared first. Points that fail
	 * the degree range test, such as longitude 200, are converted with coord3857To4326, so one
	 * ring can mix converted and untouched points. Simplification uses tolerance 0.1, and the
	 * output uses the same "lat,lng" text as createAnnotFromGeojson.
	 */
	private static void processGeoCoords(Annotation anno, List<List<LngLatAlt>> geoCoords, boolean isSimplifyPolygon) {
		List<double[]> geoPolygon = new ArrayList<double[]>();
		String geo_coord = "";
		for (List<LngLatAlt> coord:geoCoords) {
			geoPolygon.clear();
			for (LngLatAlt lla:coord) {
				if (!isCoordinateIn4326(lla)) {
					double[] points4326 = coord3857To4326(lla.getLatitude(), lla.getLongitude());
					geoPolygon.add(new double[]{points4326[0], points4326[1]});
				} else {
					geoPolygon.add(new double[]{lla.getLatitude(), lla.getLongitude()});
				}
			}
			String points = "";
			List<List<double[]>> polygons = new ArrayList<List<double[]>>();
			polygons.add(geoPolygon);
			if (isSimplifyPolygon) {
				polygons = PolygonUtils.simplify(polygons, 0.1);
			}
			for (double[] point:polygons.get(0)) {
				points += point[0]+","+point[1];
				points += " ";
			}
			geo_coord += points;
			geo_coord += " ";
		}	
		geo_coord = StringUtils.trim(geo_coord);
		anno.setCoordinates(geo_coord);
	}
	
	/**
	 * The geometry must be a Polygon or the cast throws, and convert catches that. When
	 * img_coordinates is present, the geometry holds geographic points and image points come from
	 * that property; without it, the geometry itself is in image space. It returns null when the
	 * chosen text is blank or only one character long.
	 */
	private static Annotation convertFeatureToAnno(Feature currentFeature, String imageId, int width, int height, boolean isSimplifyPolygon) {
		
		GeoJsonObject geometryObj = currentFeature == null ? null : currentFeature.getGeometry();
		Map<String, Object> propsMap = currentFeature.getProperties();
		boolean hasGeoCoords = false;
		List<List<LngLatAlt>> geoCoords = geometryObj == null ? null : ((Polygon)geometryObj).getCoordinates();
		
		if ((propsMap != null) && propsMap.containsKey("img_coordinates")) hasGeoCoords = true;
		Annotation anno = new Annotation();
		anno.setMediaId(imageId);
		anno.setImgWidth(width);
		anno.setImgHeight(height);
		anno.setScore((Double)currentFeature.getProperties().get("score"));
		
		if (geoCoords != null) {
			if (hasGeoCoords) {
				processGeoCoords(anno, geoCoords, isSimplifyPolygon);
			} else {
				// Without img_coordinates, the geometry holds the image coordinates
				ArrayList<ArrayList<Class<?>>> imgCoordList = new ArrayList<ArrayList<Class<?>>>();
				// simplifyNestedList unwraps a single-ring polygon down to its points. With two or
				// more rings the elements are rings, so the cast in this loop throws and convert
				// logs and skips the feature.
				for (LngLatAlt lla: (List<LngLatAlt>)simplifyNestedList(geoCoords)) { // This list has only 1 level
					ArrayList imgList = new ArrayList();
					// Longitude becomes x and latitude becomes y; processImageCoords later makes
					// both positive.
					imgList.add(lla.getLongitude()); // x
					imgList.add(lla.getLatitude()); // y
					imgCoordList.add(imgList);
				}
				processImageCoords(anno, imgCoordList, isSimplifyPolygon);
			}
		}
		
		if (propsMap != null && hasGeoCoords) {
			// Jackson reads this property as nested lists of numbers, which is the shape
			// processImageCoords expects.
			ArrayList<ArrayList<Class<?>>> imgCoordList = (ArrayList<ArrayList<Class<?>>>) propsMap.get("img_coordinates");
			processImageCoords(anno, imgCoordList, isSimplifyPolygon);
		}
		
		String ocrText = currentFeature.getProperties().get("text") == null ? null : StringEscapeUtils.escapeSql(String.valueOf(currentFeature.getProperties().get("text")));
		String postOcrText = currentFeature.getProperties().get("postocr_label") == null ? null : StringEscapeUtils.escapeSql(String.valueOf(currentFeature.getProperties().get("postocr_label")));
		// A non-blank post-correction label takes priority over the OCR text. Both are escaped
		// with escapeSql, and a missing value stays null.
		String annoText = StringUtils.isNotBlank(postOcrText) ? postOcrText : ocrText;
		// For example, a feature whose only text is "A" is dropped, and convert logs "Annotation
		// is null".
		if (StringUtils.isBlank(annoText) || annoText.length() == 1) return null;
		anno.setAnnotation(annoText);
		anno.setOcrText(ocrText);
		
		// Both history entries share this timestamp and take whatever id anno holds at this point.
		SimpleDate now = new SimpleDate(new Date());
		if (StringUtils.isNotBlank(ocrText)) {
			// OCR text
			AnnotationHistory histOcr = new AnnotationHistory(anno.getId(), 0, ocrText, now.toString(), "transcribing");
			histOcr.setCreatorName(CREATOR_METHOD_MAPKURATOR_OCR);
			histOcr.setCreatorType(CREATOR_NAME_SOFTWARE);
			anno.addHistory(histOcr);
		}
		if (StringUtils.isNotBlank(postOcrText)) {
			// Post OCR text
			AnnotationHistory histPostOcr = new AnnotationHistory(anno.getId(), 0, postOcrText, now.toString(), "transcribing");
			histPostOcr.setCreatorName(CREATOR_METHOD_MAPKURATOR_POST_OCR);
			histPostOcr.setCreatorType(CREATOR_NAME_SOFTWARE);
			anno.addHistory(histPostOcr);
		}
		return anno;
	}
	
	/**
	 * Writes outputDir/<geojson base name>_<imageId>.annotations. A missing input returns null,
	 * and with skipIfExists an existing output is returned without reading the input. A feature
	 * that throws is logged and skipped, so one bad feature does not lose the rest.
	 */
	public static File convert(String imageId, int width, int height, File gjFile, File outputDir, boolean skipIfExists, boolean simplifyPolygon) throws JsonParseException, JsonMappingException, IOException {
		List<Feature> gjFeatures = null;
		String fileBaseName = "";
		ArrayList<Annotation> annotList = new ArrayList<Annotation> ();
		File outputFile = null;
		if (gjFile.exists()) {
			fileBaseName = FilenameUtils.getBaseName(gjFile.getAbsolutePath());
			outputFile = new File(outputDir, fileBaseName+"_"+imageId+".annotations");
			if (skipIfExists && outputFile.exists()) {
				System.out.println(outputFile+" already exists. Skipping");
				return outputFile;
			}
			InputStream imgInStream = new FileInputStream(gjFile);
			FeatureCollection imgFeatureCollection = new ObjectMapper().readValue(imgInStream, FeatureCollection.class);
			gjFeatures = imgFeatureCollection.getFeatures();
			if (gjFeatures != null) {
				for(int i = 0; i < gjFeatures.size(); ++i) {
					try {
						Annotation anno = convertFeatureToAnno(gjFeatures.get(i), imageId, width, height, simplifyPolygon);
						if (anno != null) {
							annotList.add(anno);
						} else {
							log.info("Annotation is null. Index " +i+ " file: "+gjFile);
						}
					} catch (Exception e) {
						log.error("Could not convert feature to annotation. Index " +i+ " file: "+gjFile);
					}
				}
				// Writes only when the file is absent, so with skipIfExists false an existing
				// output is kept and its File is still returned. A null feature list writes
				// nothing.
				if (!outputFile.exists()) FileUtils.writeByteArrayToFile(outputFile, SerializationUtils.serialize(annotList));
			}
		} else {
			System.out.println(gjFile+" does not exist. Skipping");
			return null;
		}
		return outputFile;
	}
	
	/**
	 * Returns the last path segment without its final extension, so "/iiif/a/img.tif.jpg" gives
	 * "img.tif". An unparsable URI prints a stack trace and returns null.
	 */
	public static String getBaseNameFromUrl(String urlString) {
        try {
            URI uri = new URI(urlString);
            String path = uri.getPath();
            String fileName = Paths.get(path).getFileName().toString();
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex == -1) {
                return fileName;
            } else {
                return fileName.substring(0, dotIndex);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Recursively unwraps lists that hold exactly one list, so [[[p1,p2,p3]]] becomes [p1,p2,p3].
	 * A list with two or more elements is returned unchanged, and a null or empty list gives null.
	 */
	public static List simplifyNestedList(List list) {
		if (list == null || list.size() == 0) return null;
        if (list.size() == 1 && (list.get(0) instanceof List)) {
            return simplifyNestedList((List) list.get(0));
        } else {
            return list;
        }
    }
	
	/**
	 * For each file it resolves ids, fetches dimensions, then converts into
	 * outputDir/<batchNumber>. Both skipIfExists and simplification are on, so a rerun skips files
	 * already written.
	 */
	public static void main(String[] args) {
		if (args.length != 6) {
			System.out.println("Please provide 6 arguments in the following order: inputDir, outputDir, iiifBase, apiBaseUrl");
			System.out.println("Example [inputDir]: \"F:\\\\mrm\\\\testing3\\\\geojson\\\\localtest1\" ");
			System.out.println("Example [outputDir]: \"F:\\\\mrm\\\\testing3\\\\output\\\\test\" ");
			System.out.println("Example [iiifBase]: \"https://dev.example/luna/servlet/iiif/\" ");
			System.out.println("Example [siteBasePath]: \"https://dev.example\" ");
			System.out.println("Example [cid]: DEMO01TEST~1~1 ");
			System.out.println("Example [idFieldName]: identifier ");
			System.exit(1);
		}
		final int BATCH_SIZE=1000;
		int batchNumber = 1;
		int processedCount = 0;
		int lastCheckedCount = 0;
		java.io.File inputDir = new java.io.File(args[0]);
		java.io.File outputDir = new java.io.File(args[1]);
		String iiifBase = args[2];
		// The arguments are inputDir, outputDir, iiifBase, site base path, cid (sent as lc) and
		// idFieldName. The file's name is appended after "=" by the lookups. With
		// includeIiifCollection=1 the viewer wraps the hits in the "results" object they read.
		String apiBaseUrl = args[3]+"/luna/servlet/as/search?os=0&bs=10&excludeFacets=1&includeIiifCollection=1&lc="+args[4]+"&q="+args[5]+"=";
		Collection<java.io.File> files = FileUtils.listFiles(inputDir, null, true);
		long startTime = System.currentTimeMillis();
		for (java.io.File gjsFile:files) {

			// processedCount rises only after a file gets past the lookup, and lastCheckedCount
			// stops a run of failed files from bumping the batch twice. For example, at 1000 the
			// next file starts batch 2, and later failures that leave the count at 1000 change
			// nothing.
			if (processedCount != 0 && processedCount != lastCheckedCount && processedCount % BATCH_SIZE == 0) {
				batchNumber++;
				System.out.println("Batch: "+batchNumber+" Time elapsed: "+(System.currentTimeMillis() - startTime)+"ms");
				startTime = System.currentTimeMillis();
			}
			// Pauses 2 seconds after each hundred processed files, spacing out the remote lookups.
			if (processedCount != 0 && processedCount != lastCheckedCount && processedCount % 100 == 0) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			lastCheckedCount = processedCount;
			String id = null;
			List<String> ids = null;
			java.awt.Dimension dim = null;
			try {
				// The lookups run in order: the digit-dotted name, then the raw name, then several
				// ids sharing one image, then a match on the urlSize0 file name; each later lookup
				// runs only when the earlier ones found nothing.
				id = getIdByFilename(gjsFile.getAbsolutePath(), apiBaseUrl);
				if (id == null) id = getIdByFilename(gjsFile.getAbsolutePath(), apiBaseUrl, false);
				if (id == null) ids = getIdsByFilename(gjsFile.getAbsolutePath(), apiBaseUrl);
				if (id == null && ids == null) id = getIdByFilenameUsingSize0Url(gjsFile.getAbsolutePath(), apiBaseUrl);
				// The string "null" returned for a JSON null id is treated as no id.
				if (id == null || StringUtils.equals(id, "null")) id = null;
				// All ids share the first id's dimensions. A one-element ids list with no id
				// fetches none, so the file is reported as an error below.
				if (ids != null && ids.size() > 1) { //when multiple ids came from the URL, we just use the first id to get the dimension
					dim = getDimensionById(iiifBase, ids.get(0));
				} else if (id != null) {
					dim = getDimensionById(iiifBase, id);
				}
			} catch (JSONException e) {
				id = null;
				System.out.println("Error: getDimensionById JSONException:" + gjsFile.getName());
				e.printStackTrace();
			} catch (Exception e) {
				id = null;
				System.out.println("Error: getDimensionById:" + gjsFile.getName());
				e.printStackTrace();
			}
			if ((id == null && ids == null)|| dim == null) {
				System.out.println("Error: file: " + gjsFile.getName());
				continue;
			}
			// Convert geoJson file to annotations
			try {
				if (id != null) {
					convert(id, dim.width, dim.height, gjsFile, new java.io.File(outputDir, String.valueOf(batchNumber)), true, true);
				} else if (ids != null && ids.size() > 1) {
					for (String id_: ids) {
						// Each id gets its own output file, built from the same GeoJSON with the
						// same dimensions.
						convert(id_, dim.width, dim.height, gjsFile, new java.io.File(outputDir, String.valueOf(batchNumber)), true, true);
					}
				}
			} catch (Exception e) {
				System.out.println("Error: Filename: " + gjsFile.getName() + " id: " +id+(dim == null ? "No Dim" : " w: "+dim.width + " h: " + dim.height));
				e.printStackTrace();
			}
			// The count also grows when conversion threw, because only lookup failures skip the
			// increment.
			processedCount++;
			
		}
		
	}
}
