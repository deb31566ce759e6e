/*
 * Exports a list of media as a PowerPoint download instead of a zip. exportImages makes a temp
 * folder under tempFolder and downloads each media's largest image through saveMediaToFolder. Each
 * downloaded file goes to ImageExport.addSlide, sized from LunaMedia limits or from the image
 * itself, and the ImageExport writes a .ppt into the folder. renderMergedOutputModel then streams
 * the ImageExport's slideshow to the response and removes the folder afterwards, unless the model
 * disables deletion. It reuses tempFolder, the extension settings and getLargestSizeUrl from
 * MediaExportView.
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

public class MediaExportPowerPointView extends MediaExportView {

   /**
    * Title given to every media's metadata in exportImages, so all entries share the same title.
    */
   public static String MEDIA_EXPORT_TITLE = "Image1";

   public MediaExportPowerPointView() {
      setContentType( "application/vnd.ms-powerpoint" );
   }
   
   @Override
   protected void renderMergedOutputModel( Map model, HttpServletRequest request, HttpServletResponse response) throws Exception {
      
      // MediaExportView overrides this check to return true, so every HTTP method proceeds here.
      boolean validMethod = validateHTTPMethod( request, response);
      if( !validMethod ) return;
      
      ImageExport iExport = null;
      ServletOutputStream out = null;
      
      try {
         // The whole slideshow is built before the response stream is requested.
         iExport = exportImages(model, request, response);
         
         out = response.getOutputStream();
         
         response.setContentType( getContentType() );
         
         // The file name comes from the ImageExport; with an empty media list, exportImages
         // returns it untouched.
         response.addHeader( "Content-Disposition", "attachment; filename=" + iExport.getFileName());
         iExport.getSlideShow().write(out);
         out.flush();

      } finally {
         try {
            if(out != null) {
               // out.flush() is called already at the end of writing
               out.flush();
               out.close();
            }
         }
         finally {
            // Cleanup runs even if writing fails. The folder is removed only when an output
            // directory was recorded, it still exists and the model has not set
            // DELETE_SOURCE_AFTER_SENDING to false.
            File folderPath = null;
            if(iExport != null && iExport.getOutputDirectoryPath() != null) {
               folderPath = new File( iExport.getOutputDirectoryPath() );
            }

            if(deleteZippedFile(model, request, response) && folderPath != null && folderPath.exists() ) {
               FileUtils.deleteFolderRecursive( folderPath);
            }      
         }
      }
      
   }
  
   
   protected ImageExport exportImages(Map model, HttpServletRequest request, HttpServletResponse response) {
            
      ImageExport iExport = new ImageExport();

      List<Media> mediaList = (List<Media>) model.get("mediaList");
      // Nothing is exported without media; the caller then gets a fresh ImageExport with no
      // slides.
      if(mediaList == null || mediaList.size() == 0) return iExport;

      String displayName = (String) model.get( "displayName");
      // Names shorter than six characters are replaced, so "Paris" (5 letters) becomes "images".
      // After sanitizing, any remaining spaces are removed, so "My Photos" ends as "MyPhotos".
      if(displayName == null || displayName.length() < 6) {
         displayName = "images";
      }
      displayName = FileUtils.makeValidFilename(displayName, "_");      
      displayName = displayName.replaceAll(" ", "");
      
      // create temporary folder and save media files to it
      File saveFolder = null;
      try {         
         saveFolder = FileUtils.createTempFolder(displayName, tempFolder );
      }
      catch( IOException e ) {
         log.error("FileUtils.createTempFolder(): " + e);
         // Without a work folder no media is downloaded, and the empty export is returned.
         return iExport;
      }
      
      for(Media m : mediaList) {
         
         MetadataUnitList muList = new MetadataUnitList();
         // A fresh metadata list per media is filled here, then handed to that media's slide.
         iExport.addMetadata( MEDIA_EXPORT_TITLE, m, muList);
         
         saveMediaToFolder(m, saveFolder, iExport, muList);
      }
      
      // write slideshow to file
      String pptFilePath = null;
      try {
         if( saveFolder.exists() ) {
            // The downloaded images are deleted before writeSlideShow receives this folder and
            // displayName + ".ppt".
            FileUtils.deleteFolderContent(saveFolder);
            iExport.writeSlideShow(saveFolder.getAbsolutePath(), displayName + ".ppt");
         }
      }
      catch( Exception ie ) {
         // Failures here are printed and swallowed; the export is still returned.
         ie.printStackTrace();
      }      
      
      return iExport;
      
   }
   
   
   public void saveMediaToFolder(Media m, File folder, ImageExport iExport, MetadataUnitList muList) {
      
      try {
         String urlString = getLargestSizeUrl(m);
         // Both the file name and the extension come from the URL; the extension is limited to the
         // configured list, with defaultExtension as the fallback.
         File file = new File( folder.getAbsolutePath(),  FileUtils.getMediaFileNameFromUrl(urlString, FileUtils.getMediaFileExtensionFromUrl( urlString, supportedFileExtensions, defaultExtension)));
                  
         WebUtils.saveUrlToFile(urlString, file);

         // add slide to pres             
         int maxWidth = 0;
         int maxHeight = 0;
         // LunaMedia carries its own maximum size; other media have their image fetched and
         // measured.
         if((Object) m instanceof LunaMedia) {
            maxWidth = ((LunaMedia) (Object) m).getMaxWidth();
            maxHeight = ((LunaMedia) (Object) m).getMaxHeight();
         } else {
            int[] size = getImageSize(m);
            maxWidth = size[0];
            maxHeight = size[1];
         }
         iExport.addSlide(file, maxWidth, maxHeight, muList);         
      }
      catch( Exception e ) {
         // Any failure drops only this media's slide, and the loop in exportImages goes on.
         log.error("saveMediaToFolder(): " + e);
      }
                  
   }
   
   
   protected int[] getImageSize(Media media) throws IOException {

      // Prefers the size-3 URL and falls back to the largest available one when it is empty. The
      // whole image is read over the network only to get its width and height, returned as {width,
      // height}.
      String url = media.getUrlSize3();
      if (StringUtils.isEmpty(url))
         url = media.getLargestUrlAvailable();

      BufferedImage image = ImageIO.read(new URL(url));
      
      int[] size = new int[] {image.getWidth(), image.getHeight()};
      
      return size;
      
   }

}
