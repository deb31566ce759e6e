/*
 * Serves the media player view for an image or a book, building a media object from the request in
 * either case. The image path reads parallel request parameter arrays in populateMedia, turns each
 * index into an image file stored in a vector slot chosen by its resolution, and passes the vector
 * to ImageInfoUtils to fill the media. The book path reads a JSON body and copies the values of
 * keys s0 through s8 into the matching URL sizes. Both paths put the media under the model key
 * "media" in the same view.
 */
package com.selmevia.insight.web.controller;

import com.talrabex.insight.server.ImageFile;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.ImageInfoUtils;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class MediaPlayerController {
	
	protected  Log log = LogFactory.getLog(getClass());
	private String mediaPlayerView = "mediaPlayerView";
	// media carries url sizes 0 through 8
	private static final int MAX_RESOLUTION = 8;
	
	@RequestMapping("/media/player/image")
	public ModelAndView handleMeidaPlayerImageView(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		ModelAndView mv = new ModelAndView(mediaPlayerView);
		log.info("handleMeidaPlayerImageView");
		Media media = populateMedia(request);
		
		// The flag is set only when referrer is exactly library, compared case-sensitively; a
		// missing parameter leaves it out of the model.
		if (StringUtils.equals(request.getParameter("referrer"), "library")) {
			mv.addObject("openInLibrary", "true");
		}
		
		mv.addObject("media", media);
		
		return mv;
	}
	
	@RequestMapping("/media/player/book")
	public ModelAndView handleMeidaPlayerBookView(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException {
		
		ModelAndView mv = new ModelAndView(mediaPlayerView);
		log.info("handleMeidaPlayerImageView(..)");
		
		// The body is joined line by line without newlines. A read error ends as an IOException
		// with its cause, and an empty body fails JSON parsing below.
		StringBuffer jb = new StringBuffer();
		String line = null;
		try {
			BufferedReader reader = request.getReader();
		    while ((line = reader.readLine()) != null)
		      jb.append(line);
		} catch (Exception e) {
			throw (IOException) new IOException("Error reading request body").initCause(e);
		}

		Media media = new LunaMedia();
		
		try {
		    JSONObject jsonObject =  new JSONObject(jb.toString());
		    
		    @SuppressWarnings("rawtypes")
			Iterator it = jsonObject.keys();
		    while (it.hasNext()) {
		    	
		    	Object key = it.next();
		    	Object value = jsonObject.get(key.toString());
		    	System.out.println("key " + key + ", o " + value);
		    	
				// Only keys s0 to s8 are copied, each into the URL size with the same number, so
				// s3 fills URL size 3; any other key is printed and then ignored, and a non-string
				// value is stored in its toString form.
				if ("s0".equals(key)) {
					media.setUrlSize0(value.toString());
				}
				if ("s1".equals(key)) {
					media.setUrlSize1(value.toString());
				}
				if ("s2".equals(key)) {
					media.setUrlSize2(value.toString());
				}
				if ("s3".equals(key)) {
					media.setUrlSize3(value.toString());
				}
				if ("s4".equals(key)) {
					media.setUrlSize4(value.toString());
				}
				if ("s5".equals(key)) {
					media.setUrlSize5(value.toString());
				}
				if ("s6".equals(key)) {
					media.setUrlSize6(value.toString());
				}
				if ("s7".equals(key)) {
					media.setUrlSize7(value.toString());
				}
				if ("s8".equals(key)) {
					media.setUrlSize8(value.toString());
				}
				
		    }
		    
		} catch (Exception e) {
			// A malformed body ends the request with an IOException wrapping the parse error, so a
			// partly filled media never reaches the view.
			throw (IOException) new IOException("Error parsing JSON request string").initCause(e);
		}
		
		mv.addObject("media", media);
		
		
		return mv;
	}
	
	/**
	 * The parameter arrays are matched by index, and the length of resFileName sets how many image
	 * files are built.
	 */
	protected LunaMedia populateMedia(HttpServletRequest request) {
		LunaMedia media = new LunaMedia();
		Vector<ImageFile> imageFiles = new Vector<ImageFile>();
		
		String[] formats = request.getParameterValues("format");
		String[] heights = request.getParameterValues("height");
		String[] widths = request.getParameterValues("width");
		String[] mediaTypes= request.getParameterValues("mediaType");
		String[] resFileNames = request.getParameterValues("resFileName");
		String[] resolutionSizes= request.getParameterValues("resolutionSize");
		String[] spsUrls= request.getParameterValues("spsUrl");
		
		// Any exception is caught below and printed, for example a missing resFileName parameter,
		// a shorter parallel array or a non-numeric width, and the media is returned with whatever
		// the last completed populate call filled in.
		try {
			for (int i = 0; i < resFileNames.length; i++) {
				String sWidth = widths[i];
				String sHeight = heights[i];
				String sRes = resolutionSizes[i];
				String sFormat = formats[i];
				String sFileName = resFileNames[i];
				String sMediaType = mediaTypes[i];
				String sSpsUrl = spsUrls[i];
				
				Dimension imageSize = new Dimension(Integer.parseInt(sWidth), Integer.parseInt(sHeight));

				// Resolution must lie in 0 to MAX_RESOLUTION, so the vector never grows past nine
				// slots; a value of 9 throws and ends the loop through the catch below.
				int resolution = Integer.parseInt(sRes);
				if (resolution < 0 || resolution > MAX_RESOLUTION) {
					throw new IllegalArgumentException("Invalid resolution size: " + resolution);
				}

				ImageFile iFile = new ImageFile(
					imageSize,
					resolution,
					sFileName,
					ImageFile.getFormatTypeToInt(sFormat),
					Integer.parseInt(sMediaType));
				
				// Pads with nulls so the set at index resolution cannot go out of bounds. From
				// empty, resolution 3 gives size 4, and the set then places the file at index 3.
				if (iFile.getResolution() >= imageFiles.size()) {
					imageFiles.setSize(iFile.getResolution() + 1);
				}
				// A later entry with the same resolution replaces the earlier one in its slot.
				imageFiles.set(iFile.getResolution(), iFile);
					
				//Now that we have a vector of supported image files populate the media and return
				ImageInfoUtils.populateMediaImageData(media, imageFiles);
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return media;
	}
	
	
}
