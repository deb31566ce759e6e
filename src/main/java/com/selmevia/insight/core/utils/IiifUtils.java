/*
 * Helpers for IIIF links. They test and take ids from manifest and canvas URIs, and
 * getCollectionInfoFromUrl fetches a JSON activity stream, follows its seeAlso links and fetches
 * further JSON to collect a collection name, institution name and source type. Instances hold only
 * an image profile and a presentation context, preset to the level 1 image profile and the
 * presentation 2 context; the static methods do not use them.
 */
package com.selmevia.insight.core.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IiifUtils {

	public IiifUtils() {
	}

	public IiifUtils(String imageProfile) {
		this.imageProfile = imageProfile;
	}
	
	public static final String PRESENTATION_API_2_CONTEXT = "http://iiif.io/api/presentation/2/context.json";
	
	public static final String DICOVERY_API_0_CONTEXT = "http://iiif.io/api/discovery/0/context.json";
	
	public static final String IMAGE_API_LEVEL_ZERO = "http://iiif.io/api/image/2/level0.json";

	public static final String IMAGE_API_LEVEL_ONE = "http://iiif.io/api/image/2/level1.json";

	public static final String IMAGE_API_LEVEL_TWO = "http://iiif.io/api/image/2/level2.json";
	
	private String imageProfile = IMAGE_API_LEVEL_ONE;
	
	private String presentationApiContext = PRESENTATION_API_2_CONTEXT;
	
	private static Log logger = LogFactory.getLog(IiifUtils.class);

	/**
	 * Returns the segment before the last /manifest; for example .../iiif/m/abc/manifest gives
	 * abc.
	 */
	public static String getIdFromManifestUri(String uri) {
		return StringUtils.substringAfterLast(StringUtils.substringBeforeLast(uri, "/manifest"), "/");
	}
	
	public static boolean isLunaManifest(String lunaManifestUri) {
		// True only when non-empty text sits between iiif/m/ and the following /manifest; if
		// either marker is missing the result is null and the test fails.
		String s = StringUtils.substringBetween(lunaManifestUri, "iiif/m/", "/manifest");
		return ((s != null) && StringUtils.isNotEmpty(s));
	}

	public static boolean isLunaCanvas(String uri) {
		String s = StringUtils.substringBetween(uri, "iiif/m/", "/canvas");
		return ((s != null) && StringUtils.isNotEmpty(s));
	}
	
	public static String getIdFromCanvasUri(String uri) {
		return StringUtils.substringAfterLast(StringUtils.substringBeforeLast(uri, "/canvas"), "/");
	}

	/**
	 * Close failures are only logged at debug level, so they do not replace the outcome of the
	 * read.
	 */
	private static void closeQuietly(InputStreamReader r) {
		if (r != null) {
			try {
				r.close();
			} catch (IOException e) {
				logger.debug("Unable to close stream", e);
			}
		}
	}

	/**
	 * Marks the stream valid if it has a last property, then scans seeAlso entries in order. A
	 * LunaCollectionSchema JSON entry supplies both names and type LUNA. A Dataset entry supplies
	 * its title and, through a second fetch of its publisher id, the institution name, with type
	 * Content DM. Either one stops the scan. A malformed URL or IO failure is logged and returns
	 * null; a null URL returns the bare empty info map.
	 */
	public static Map<String, Object> getCollectionInfoFromUrl(URL activityStreamUrl) {
		Map<String, Object> collectionInfo = new HashMap<String, Object>();
		if (activityStreamUrl == null) {
			return (collectionInfo);
		}
		Map<String, Object> toReturn = null;
		boolean validActivityStream = false;
		try {
			InputStreamReader reader = new InputStreamReader(activityStreamUrl.openStream());
			JsonElement cc;
			try {
				cc = new Gson().fromJson(reader, JsonElement.class);
			} finally {
				closeQuietly(reader);
			}
			JsonObject ccObj = cc.getAsJsonObject();
			JsonArray sas = null;
			// seeAlso may be an array or a single object, which is wrapped in a one-element array;
			// a primitive leaves sas null, so no entries are checked.
			if (ccObj != null && ccObj.has("seeAlso")) {
				Object sasObj = ccObj.get("seeAlso");
				if (sasObj instanceof JsonArray) {
					sas = ccObj.get("seeAlso").getAsJsonArray();
				}
				else if (sasObj instanceof JsonObject) {
					sas = new JsonArray();
					sas.add(ccObj.get("seeAlso"));
				}
				else if (sasObj instanceof JsonPrimitive) {
					
				}
					
			}
			if (ccObj.has("last")) {
				validActivityStream = true;
			}
			if (sas != null) {
				for (int i = 0; i < sas.size(); i++) {
					JsonObject sa = sas.get(i).getAsJsonObject();

					if (sa.has("conformsTo") && sa.get("conformsTo").getAsString().equals("LunaCollectionSchema")
							&& sa.has("format") && sa.get("format").getAsString().endsWith("/json")) {

						InputStreamReader ins = new InputStreamReader(new URL(sa.get("id").getAsString()).openStream());
						JsonElement ss;
						try {
							ss = new Gson().fromJson(ins, JsonElement.class);
						} finally {
							closeQuietly(ins);
						}
						JsonObject obj = ss.getAsJsonObject();
						JsonObject info = obj.get("collectionInfo").getAsJsonObject();
						collectionInfo.put("collectionName", info.get("collectionName").getAsString());
						collectionInfo.put("institutionName", info.get("institutionName").getAsString());
						collectionInfo.put("type", "LUNA");
						break;
					} else if (sa.has("id") && sa.get("type").getAsString().equals("Dataset")) {
						InputStreamReader ins = new InputStreamReader(new URL(sa.get("id").getAsString()).openStream());
						JsonElement ss;
						try {
							ss = new Gson().fromJson(ins, JsonElement.class);
						} finally {
							closeQuietly(ins);
						}
						JsonObject obj = ss.getAsJsonObject();
						JsonElement title = obj.get("title");
						if (title != null) {
							collectionInfo.put("collectionName", title.getAsString());
						}
						JsonElement pub = obj.get("publisher");
						if (pub != null) {
							InputStreamReader publisherIns = new InputStreamReader(
									new URL(pub.getAsJsonObject().get("id").getAsString()).openStream());
							JsonElement publisherInfo;
							try {
								publisherInfo = new Gson().fromJson(publisherIns, JsonElement.class);
							} finally {
								closeQuietly(publisherIns);
							}
							collectionInfo.put("institutionName", publisherInfo.getAsJsonObject().get("name").getAsString());
						}
						collectionInfo.put("type", "Content DM");
						break;
					}
					else {
						// Other stays only if no later entry matches LUNA or Dataset, since the
						// scan continues past this entry.
						collectionInfo.put("type", "Other");
					}
				}
			}
			toReturn = new HashMap<String, Object>();
			toReturn.put("collectionInfo", collectionInfo);
			toReturn.put("validActivityStream", validActivityStream);
			
		} catch (MalformedURLException e) {
			logger.error("Bad URL:" + activityStreamUrl, e);
		} catch (IOException e) {
			logger.error("Bad URL:" + activityStreamUrl, e);
		}
		return (toReturn);
	}
}
