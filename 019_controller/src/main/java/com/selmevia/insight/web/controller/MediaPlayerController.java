/*
 * Builds the media player view model from request data. One handler reads a media id, size and
 * source URLs, and size limits from query parameters through populateMedia. The other reads a JSON
 * request body and copies its keys s0 to s8 into size URLs. Both put the resulting Media object
 * under the model key "media" and return the same view name.
 */
package com.selmevia.insight.web.controller;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

public class MediaPlayerController extends MultiActionController {
	
	protected Log log = LogFactory.getLog(this.getClass());
	/**
	 * Both handlers return this logical view name, so the same player page renders whichever Media
	 * they build.
	 */
	private String mediaPlayerView = "mediaPlayerView" ;

	
	public ModelAndView handleMeidaPlayerImageView(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		ModelAndView mv = new ModelAndView(mediaPlayerView);
		logger.info("handleMeidaPlayerImageView");
		// All parameter parsing happens in populateMedia, so a non-numeric mid, maxHeight or
		// maxWidth throws NumberFormatException out of this handler.
		Media media = populateMedia(request);
		mv.addObject("media", media);
		return mv;
	}
	
	public ModelAndView handleMeidaPlayerBookView(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		ModelAndView mv = new ModelAndView(mediaPlayerView);
		logger.info("handleMeidaPlayerImageView(..)");
		
		// The whole body is read before any parsing and its lines are joined without separators,
		// so line breaks between JSON tokens disappear.
		StringBuffer jb = new StringBuffer();
		  String line = null;
		  try {
		    BufferedReader reader = request.getReader();
		    while ((line = reader.readLine()) != null)
		      jb.append(line);
		  } catch (Exception e) { 
		    // Any read failure is rethrown as an IOException with the original exception as its
		    // cause, which fits the method's throws clause.
		    throw (IOException) new IOException("Error reading request body").initCause(e);
		  }
		  	  
		// Only size URLs are filled here; unlike populateMedia, no media id, source URL, media
		// type or max level is set.
		Media media = new LunaMedia();
		 try {
			 JSONObject jsonObject =  new JSONObject(jb.toString());
				 
			 // Keys are visited in the JSONObject's own order, and only s0 to s8 are used. Values
			 // go through toString, so numbers become text. Example: {"s1":"a.jpg","x":5} sets
			 // only urlSize1 to "a.jpg".
			 Iterator it = jsonObject.keys();

			 while(it.hasNext()) {
			     Object key = it.next();
			     Object o = jsonObject.get(key.toString());
			     System.out.println("key " + key + ", o " + o);
			     
			     if("s0".equals(key)) {
				     media.setUrlSize0(o.toString());
				 }
			     
			     if("s1".equals(key)) {
					  media.setUrlSize1(o.toString());
				 }
			     
			     if("s2".equals(key)) {
					  media.setUrlSize2(o.toString());
				 }
			     
			     if("s3".equals(key)) {
					  media.setUrlSize3(o.toString());
				 }
			     
			     if("s4".equals(key)) {
					  media.setUrlSize4(o.toString());
				 }
			     
			     if("s5".equals(key)) {
					  media.setUrlSize5(o.toString());
				 }
			     
			     if("s6".equals(key)) {
					  media.setUrlSize6(o.toString());
				 }
			     
			     if("s7".equals(key)) {
					  media.setUrlSize7(o.toString());
				 }
			     
			     if("s8".equals(key)) {
					  media.setUrlSize8(o.toString());
				 }
			     
			 }
		} catch (Exception e) {
			// Malformed JSON surfaces here as an IOException with the parser's error as its cause.
			// That includes an empty body, which is not a JSON object.
			throw (IOException) new IOException("Error parsing JSON request string").initCause(e);
		}
		 
		mv.addObject("media", media);
 
		return mv;
	}
	
	/**
	 * Absent or empty s0 to s8 and src leave those fields unset, so empty strings are never stored
	 * as URLs.
	 */
	protected LunaMedia populateMedia(HttpServletRequest request)	{
		LunaMedia media = new LunaMedia();
		
		Object mid = request.getParameter("mid");
		if(mid!=null){
			// The value is trimmed before parsing, so " 42 " yields 42. A non-numeric value throws
			// NumberFormatException.
			int mediaId = Integer.parseInt(mid.toString().trim());
			media.setMediaId(mediaId);
		}
		
		Object s0 = request.getParameter("s0");
		Object s1 = request.getParameter("s1");
		Object s2 = request.getParameter("s2");
		Object s3 = request.getParameter("s3");
		Object s4 = request.getParameter("s4");
		Object s5 = request.getParameter("s5");
		Object s6 = request.getParameter("s6");
		Object s7 = request.getParameter("s7");
		Object s8 = request.getParameter("s8");
		Object src = request.getParameter("src");

		if(s0!=null && s0.toString().length()>0){
			media.setUrlSize0(s0.toString());
		}
		if(s1!=null && s1.toString().length()>0){
			media.setUrlSize1(s1.toString());
		}
		if(s2!=null && s2.toString().length()>0){
			media.setUrlSize2(s2.toString());
		}
		if(s3!=null && s3.toString().length()>0){
			media.setUrlSize3(s3.toString());
		}
		if(s4!=null && s4.toString().length()>0){
			media.setUrlSize4(s4.toString());
		}
		if(s5!=null && s5.toString().length()>0){
			media.setUrlSize5(s5.toString());
		}
		if(s6!=null && s6.toString().length()>0){
			media.setUrlSize6(s6.toString());
		}
		if(s7!=null && s7.toString().length()>0){
			media.setUrlSize7(s7.toString());
		}
		if(s8!=null && s8.toString().length()>0){
			media.setUrlSize8(s8.toString());
		}
		if(src!=null && src.toString().length()>0){
			media.setUrlSource(src.toString());
		}
		
		String maxHeight = request.getParameter("maxHeight");
		String maxWidth = request.getParameter("maxWidth");
		// This runs after every URL setter above, so getFullImageUrls sees the populated media
		// when the level count is taken.
		media.setMaxLevel(media.getFullImageUrls().size());
			
		// Bounds are applied only when both are non-empty. Example: maxHeight=600 with no maxWidth
		// sets neither.
		if(StringUtils.isNotEmpty(maxHeight)&&StringUtils.isNotEmpty(maxWidth)){
			media.setMaxHeight(Integer.parseInt(maxHeight));
			media.setMaxWidth(Integer.parseInt(maxWidth));
		}
		
		// The type is always IMAGE, whatever parameters were sent.
		media.setMediaType(Media.MediaType.IMAGE.toString());
				
		return media;
	}
}
