/*
 * Exports a list of media items as a downloadable PowerPoint .ppt file with one slide per item.
 * renderMergedOutputModel calls exportImages, which downloads each image into a temporary folder,
 * gathers its metadata and size into an ImageExport, and writes the slide show there. The show is
 * then streamed to the response and the folder removed. Download helpers, file extension settings
 * and the temporary folder location come from MediaExportView.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.WebUtils;
import com.selmevia.insight.web.servlet.view.powerpoint.ImageExport;
import com.selmevia.insight.web.servlet.view.powerpoint.metadata.MetadataUnitList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MediaExportPowerPointView  extends MediaExportView {

	/**
	 * Every exported item's metadata is added under this same title.
	 */
	public static String MEDIA_EXPORT_TITLE = "Image1";
	
	public MediaExportPowerPointView() {
		setContentType("application/vnd.ms-powerpoint");
		
	}
	
	@Override
	protected void renderMergedOutputModel(Map model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// MediaExportView overrides this check to return true, so rendering goes ahead unless a
		// subclass changes it.
		boolean validMethod = validateHTTPMethod(request, response);
		if (!validMethod) {
			return;
		}

		ImageExport iExport = null;
		
		ServletOutputStream out = null;
		try {
			iExport = exportImages(model, request, response);
			
			
			out = response.getOutputStream();	
			response.setContentType(getContentType());
			response.addHeader("Content-Disposition",  "attachment; filename=\""+iExport.getFileName() + "\"");
			iExport.getSlideShow().write(out);
			
			out.flush();
			
		} finally {
			// The nested finally makes the folder cleanup run even when flushing or closing the
			// stream throws.
			try {
				if (out != null) {
					out.flush();
					out.close();
				}
			} finally {
				File fPath = null;
				if (iExport != null && iExport.getOutputDirectoryPath() != null) {
					fPath = new File(iExport.getOutputDirectoryPath());
				}
				// The folder is deleted only when deleteZippedFile allows it and the folder still
				// exists.
				if (deleteZippedFile(model, request, response) && fPath != null && fPath.exists()) {
					FileUtils.deleteFolderRecursive(fPath);
				}
			}
		}
	}
	
	
	protected ImageExport exportImages(Map model, HttpServletRequest request,
			HttpServletResponse response) {

		ImageExport iExport = new ImageExport();
		
		List<Media> mediaList = (List<Media>) model.get("mediaList");
		// With no media, the ImageExport is returned before any folder is created or slide show
		// written.
		if (mediaList == null || mediaList.size() == 0) {
			return iExport;
		}
		
		String displayName = (String) model.get("displayName");
		// Names shorter than six characters are replaced, so "Maps" becomes "images". The name is
		// then sanitised, stripped of spaces and cut to 50 characters, in that order.
		if (displayName == null || displayName.length() < 6) {
			displayName = "images";
		}

		// make sure there are no invalid characters and the file name is not too long
		displayName = FileUtils.makeValidFilename(displayName, "_");
		displayName =  displayName.replaceAll(" ", "");
		if (displayName.length() > 50) {
			displayName = displayName.substring(0, 50);
		}
		
		// create a temporary folder for storing the images
		File saveFolder = null;
		try {
			saveFolder = FileUtils.createTempFolder(displayName, tempFolder);
		} catch (IOException e) {
			log.error("FileUtils.createTempFolder(): " + e);
			return iExport;
		}
		
		// Metadata is added before the download, and saveMediaToFolder only logs failures, so the
		// loop always moves on to the next item.
		for(Media m: mediaList) {
			MetadataUnitList muList = new MetadataUnitList();

			iExport.addMetadata(MEDIA_EXPORT_TITLE, m, muList);
			saveMediaToFolder(m, saveFolder, iExport, muList);
		}
		String pptFilePath = null;
		try {
		if (saveFolder.exists()){
			// The folder is emptied first and then receives the single .ppt named after
			// displayName.
			FileUtils.deleteFolderContent(saveFolder);
			iExport.writeSlideShow(saveFolder.getAbsolutePath(), displayName + ".ppt");
		}
		}catch( Exception ie) {
			ie.printStackTrace();
		}
		
		return iExport;

	}
	
	
	public void saveMediaToFolder(Media m, File folder, ImageExport iExport, MetadataUnitList muList) {
		try {
			String urlString = this.getLargestSizeUrl(m);
			File file = new File(folder.getAbsolutePath(),  FileUtils.getMediaFileNameFromUrl(urlString, FileUtils.getMediaFileExtensionFromUrl(urlString, supportedFileExtensions, defaultExtension)));
			WebUtils.saveUrlToFile(urlString, file);
			
			int maxWidth = 0;
			int maxHeight = 0;
			
		    // Luna media report their maximum dimensions directly; other media are measured by
		    // reading the downloaded image.
		    if (m instanceof LunaMedia) {
		    	maxWidth =  ((LunaMedia) m).getMaxWidth();
		    	maxHeight = ((LunaMedia) m).getMaxHeight();
			} else {
				int[] size = getImageSize(m);
		        maxWidth = size[0];
		        maxHeight = size[1];
			}
		
			iExport.addSlide(file, maxWidth, maxHeight, muList);
				
		} catch (Exception e) {
   			log.error("saveMediaToFolder(): " + e);
		}
	}
	

	protected int[] getImageSize(Media media)  throws IOException {
		
		// Prefers the size-3 URL and falls back to the largest one when it is null or empty. The
		// whole image is read just to get its width and height.
		String url = media.getUrlSize3();
		if  (StringUtils.isEmpty(url)) {
			url = media.getLargestUrlAvailable();
		}

		BufferedImage image= ImageIO.read(new URL(url));
	
	    int[] size = {image.getWidth(), image.getHeight()};
		return size;
	}
	

}
