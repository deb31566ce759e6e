/*
 * Renders one model object as a JSON HTTP response, optionally wrapped in a JSONP callback.
 * renderMergedOutputModel gets the object from fetchObject and converts it with JsonUtils, using
 * the depth from getMaximumRecursion. It may wrap the result with the model's iiifUrl. For a
 * callback request, it first writes the callback name and an unclosed container holding meta,
 * collections and facets. It then appends the data and closes both the brace and the parenthesis.
 * Subclasses may override fetchObject and getMaximumRecursion.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.utils.JsonUtils;
import com.selmevia.insight.web.ParameterManager;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONEntity;
import org.json.JSONObject;
import org.springframework.web.servlet.view.AbstractView;

public class JsonView extends AbstractView {
	Log log = LogFactory.getLog(JsonView.class);

	/**
	 * Property names left out of the conversion, applied only when the converted object is a
	 * Media.
	 */
	public static final String[] MEDIA_SKIP_PROPERTIES = { "summaryFieldValues" };

	public static final String CONSTRCUT_WITH_RECURSION = "recurse";

	public static final String OBJECT_TO_CONVERT = "object";

	public static final String OBJECTS_TO_CONVERT = "objects";
	
	public static final String META = "meta";
	
	public static final String COLLECTIONS = "collections";
	
	public JsonView() {
		setContentType("text/javascript; charset=UTF-8");
	}

	protected void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		Object obj = fetchObject(model, request, response);
		Object iiifUrl = model.get("iiifUrl");
		JSONObject jsonColObj = null;
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Access-Control-Allow-Origin", "*");
		PrintWriter writer = response.getWriter();
		try {
			response.setContentType(getContentType());
			String[] skipProperties = null;
			if (obj instanceof Media) {
				skipProperties = MEDIA_SKIP_PROPERTIES;
			}
			JSONEntity jsonObject = JsonUtils.constrcutJsonObject(obj, getMaximumRecursion(model, request, response),
					true, skipProperties);
			// Wrapping needs both the request flag and a non-null iiifUrl; otherwise the bare
			// entity is written below.
			if (ParameterManager.isIncludeIiifCollection(request) && iiifUrl != null) {
				jsonColObj = new JSONObject();
				jsonColObj.put("iiifCollection", iiifUrl);
				jsonColObj.put("results", jsonObject);
			}

			
			if (request.getParameter("callback") != null){
				// only identifier characters may appear in the JSONP callback name
				String callback = request.getParameter("callback").replaceAll("[^\\w$.]", "");
				writer.write(callback + "(\n");
				Object metaValue = model.get(JsonView.META);
				Object collectionsValue = model.get(JsonView.COLLECTIONS);
				JSONObject container = new JSONObject();
				
				// Meta and collections are added only when "meta" is a HashMap and "collections"
				// is a List, so the container can stay empty.
				if (metaValue instanceof HashMap && collectionsValue instanceof List ){
					@SuppressWarnings("unchecked")
					List<MediaCollection> list = (List<MediaCollection>) collectionsValue;
					JSONObject meta = new JSONObject((HashMap) metaValue);
					JSONArray collections = new JSONArray();
					for(MediaCollection mc: list){
						JSONObject col = new JSONObject();
						col.put("name", mc.getCollectionName());
						// Composite id joins three parts with tildes, e.g. institution 3,
						// collection 7, unique id 12 gives "3~7~12".
						col.put("id", mc.getInstitutionId() + "~" + mc.getCollectionId() + "~" + mc.getUniqueCollectionId());
						col.put("totalMediaCount", mc.getTotalMediaCount());
						col.put("type", mc.getCollectionType());
						collections.put(col);
					}
					meta.put("collections", collections);
					container.put(JsonView.META, meta);
				}
				// the facets the handler computed sit beside "meta"
				if (model.get("facets") != null) {
					container.put("facets", JsonUtils.constrcutJsonObject(model.get("facets"),
							getMaximumRecursion(model, request, response), true, null));
				}
				String tmp = container.toString();
				// Dropping the container's final brace leaves the object open, so the "data" key
				// written next becomes the last member, e.g. {"meta":{...}} becomes {"meta":{...},
				// "data":..., and an empty container gives {"data":...
				tmp = tmp.substring(0,tmp.lastIndexOf("}"));
				writer.write(tmp + (container.length() > 0 ? ", " : "") + "\"data\":");
			}
			

			String jsonStr = "";
			try {
				if(jsonColObj != null) {
					jsonStr = jsonColObj.toString();
				} else {
					jsonStr = jsonObject.toString();
				}
	
				writer.write(jsonStr);				
			} catch (Exception e) {
				log.error("Could not write JSON response", e);
				if (!response.isCommitted()) {
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				throw e;
			}
					
			// Closes the container brace left open above and then the callback parenthesis.
			if (request.getParameter("callback") != null)
				writer.write("});");
		} finally {
			// Flushing in finally sends whatever was written even when conversion or writing
			// failed.
			writer.flush();
		}
	}

	/**
	 * Returns -1 when "recurse" is absent, not a Boolean or Integer, or a Boolean other than
	 * Boolean.TRUE. Returns 0 for Boolean.TRUE and the Integer's value for an Integer, e.g. 2
	 * gives 2.
	 */
	protected int getMaximumRecursion(Map model, HttpServletRequest request, HttpServletResponse response) {
		int maxRecursion = -1;
		Object recurse = model.get(CONSTRCUT_WITH_RECURSION);
		if (recurse instanceof Boolean) {
			if (recurse == Boolean.TRUE) {
				maxRecursion = 0; // set recursion to 0
			}
		} else if (recurse instanceof Integer) {
			maxRecursion = ((Integer) recurse).intValue();
		}
		return maxRecursion;
	}

	/**
	 * Returns the "object" model entry, which is null when absent; subclasses can pick a different
	 * source.
	 */
	protected Object fetchObject(Map model, HttpServletRequest request, HttpServletResponse response) {
		return model.get(OBJECT_TO_CONVERT);
	}
}
