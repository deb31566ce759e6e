/*
 * Renders a stored presentation as a .pptx download using Apache POI. renderMergedOutputModel
 * takes the slide list, presentation and display name from the model, sorts the slides and calls
 * addSlide for each one. addSlide turns every slide image into a JPEG in a temporary folder,
 * places it at its scaled position on a new slide, and adds a metadata text box. The show is then
 * written to the response, and the temporary folder is deleted whether or not that succeeded.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.SlideUtils;
import com.selmevia.insight.web.servlet.view.powerpoint.ImageExport;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.sl.usermodel.PictureData;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.springframework.web.servlet.view.AbstractView;

public class PowerpointPresentationExportView  extends AbstractView {
	
	/**
	 * Prefix for metadata titles; images on a slide are numbered from 1, giving Image1, Image2 and
	 * so on.
	 */
	public static String METADATA_TITLE = "Image";

	Log log = LogFactory.getLog(PowerpointPresentationExportView.class);
	
	/**
	 * Parent directory for each request's temporary image folder; it is set through setTempFolder.
	 */
	private String tempFolder;
	private int BORDER_WIDTH = 50;
	
	public PowerpointPresentationExportView() {
		setContentType("application/vnd.openxmlformats-officedocument.presentationml.presentation");
	}

	@Override
	public void renderMergedOutputModel(Map map, HttpServletRequest request,
			HttpServletResponse response) {

		String name = (String) map.get("displayName");
		Presentation presentation = (Presentation) map.get("presentation");		
		List<Slide> slideList = (List<Slide>) map.get("slideList");
		
		// Without a slide list, nothing is written to the response.
		if (slideList == null) {
			return;
		}
		
		// Null or empty names become "slides". The name is then sanitised, stripped of spaces and
		// cut to 50 characters before naming both the folder and the file.
		if (name == null || name.equals("")) {
			name = "slides";
		}
		
		File presentationImageFolder = null;
		try {
			// make sure there are no invalid characters and the file name is not too long
			name = FileUtils.makeValidFilename(name, "_");
			name =  name.replaceAll(" ", "");
			if (name.length() > 50) {
				name = name.substring(0, 50);
			}
			
			// create a temporary folder for storing the processed images
			presentationImageFolder = FileUtils.createTempFolder(name, tempFolder);
			
			XMLSlideShow ss = createSlideShow();
			// The page size is fixed to ImageExport's default dimensions, and addSlide fits each
			// slide's canvas to that size.
			ss.setPageSize(new Dimension(ImageExport.POI_3_01_DEFAULT_PAGE_WIDTH, ImageExport.POI_3_01_DEFAULT_PAGE_HEIGHT));
			ImageExport iExport = new ImageExport(ss);
			
			// Slides go into the file in their natural sort order.
			Collections.sort(slideList);
			for (Slide s : slideList) {
				addSlide(ss, presentation, s, presentationImageFolder, iExport);
			}
		
			String presentationFilename = name + ".pptx";
			ServletOutputStream out = response.getOutputStream();	
			response.setContentType(getContentType());
			response.addHeader("Content-Disposition",  "attachment; filename=" + presentationFilename);
			ss.write(out);
			
			out.flush();
		    
		} catch (Exception e) {
			log.error("Couldn't write the presentation", e);
			// A reset and a 500 status are only possible while nothing has been sent. Once the
			// response is committed, the error is only logged.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
		    // Temp images are removed whether or not the write succeeded.
		    if (presentationImageFolder != null) {
		        try {
		            FileUtils.deleteFolderRecursive(presentationImageFolder);
		        } catch (Exception e) {
		            log.error("Couldn't delete the temporary image folder", e);
		        }
		    }
		}  
	}

	
	private void addSlide(XMLSlideShow ss, Presentation presentation, Slide slide, File presentationImageFolder, ImageExport iExport) throws IOException {
		
		// The target canvas size depends only on the presentation and the page size, so it is the
		// same for every slide.
		Dimension targetCansvasSize = SlideUtils.calculateSlideDimensions(presentation, ss.getPageSize().width, ss.getPageSize().height);
		
		// create a slide
		XSLFSlide picSlide = ss.createSlide();
		// sort the images so we add them in the proper z-order
		List<SlideMedia> imageList = slide.getSlideImages();
		Collections.sort(imageList);	
		
		SlideImageState derivedState = null;
		MetadataUnitList muList = new MetadataUnitList();
		// The counter restarts on each slide and rises only for SlideImage entries; other
		// SlideMedia types are skipped and take no number.
		int i = 1;
		for (SlideMedia sMedia: imageList) {
			try {
				if (sMedia instanceof SlideImage){
					SlideImage img = (SlideImage) sMedia;
					Media m = sMedia.getMedia();
					iExport.addMetadata(METADATA_TITLE + (i++), m, muList);
					
					// get the adjusted position and size of the slide image that accounts for the slide canvas size
					derivedState = new SlideImageState(img, targetCansvasSize.width, targetCansvasSize.height);
	
					// processImage writes an image file for the derived state into the temporary
					// folder, which is later deleted; the file is added to the show as a JPEG.
					File imgFile = SlideUtils.processImage(derivedState, presentationImageFolder);
					
					XSLFPictureShape pic = picSlide.createPicture(ss.addPicture(imgFile, PictureData.PictureType.JPEG));
	
					// The picture is anchored at the derived position and panel size, not at the
					// image's original placement.
					pic.setAnchor(new Rectangle(derivedState.getPosition().x, derivedState.getPosition().y, derivedState.getPanelDimensions().width,
							derivedState.getPanelDimensions().height));
				}	
			} catch (MalformedURLException e) {
				log.error("Invalid URL: " + e.getLocalizedMessage());
			} catch (Exception e) {
				// A failure on one image is logged and the loop goes on, so the slide keeps the
				// images that did work.
				log.error(e);
			}
		}
		
		//create a metadata text box
		iExport.addMetadataTextBox(picSlide, muList, 0, ss.getPageSize().height);

	}
	
	
	/**
	 * Factory for the slide show, protected so that a subclass can supply its own instance.
	 */
	protected XMLSlideShow createSlideShow() throws IOException {
		return new XMLSlideShow();
	}

	public String getTempFolder() {
		return tempFolder;
	}

	public void setTempFolder(String tempFolder) {
		this.tempFolder = tempFolder;
	}
	
}
