/*
 * Feeds CompressedFolderView with a folder of downloaded media. fetchFolder creates a temp folder
 * under tempFolder, downloads every URL in the model's exportUrlList into it and returns its path;
 * the parent then zips, sends and by default deletes that folder. The file extension of each
 * download is limited by supportedFileExtensions and defaultExtension, which are set through the
 * setters. Subclasses reuse the temp folder, the extension settings and the URL helpers.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.ParsingUtils;
import com.selmevia.insight.core.utils.WebUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class MediaExportView extends CompressedFolderView {
   
   /**
    * Parent directory for the per-request temp folders; setTempFolder replaces this default.
    */
   protected String tempFolder = "C:/projects/luna/lunaWorkFolder/";
   protected String[] supportedFileExtensions;
   protected String defaultExtension;
   
   public void setTempFolder(String tempFolder) {
      this.tempFolder = tempFolder;
   }
   
   public String getTempFolder(String tempFolder) {
      return this.tempFolder;
   }

   /**
    * Create a basic Media Export View with "application/zip" Content Type.
    */
   public MediaExportView() {
      setContentType( "application/zip" );
   }

   @Override
   protected String fetchFolder( Map model, HttpServletRequest request, HttpServletResponse response ) {

      // mediaList only decides whether anything is exported; the files actually downloaded are the
      // entries of exportUrlList.
      List<Media> mediaList = (List<Media>) model.get( "mediaList");
      List<String> exportUrlList = (List<String>) model.get("exportUrlList");
      
      // An empty path makes getZippedFile find no folder, so the parent responds with 404.
      if(mediaList == null || mediaList.size() == 0) return "";
      
      String displayName = (String) model.get( "displayName");
      // Short or missing names fall back to "images", as in the PowerPoint subclass.
      if(displayName == null || displayName.length() < 6) {
         displayName = "images";
      }
      displayName = FileUtils.makeValidFilename(displayName, "_");
      
      // create temporary folder and save media files to it
      File saveFolder = null;
      try {         
         saveFolder = FileUtils.createTempFolder(displayName, tempFolder );
      }
      catch( IOException e ) {
         log.error("FileUtils.createTempFolder(): " + e);
         return "";
      }
      
      for(String url : exportUrlList) {

         saveMediaToFolder(url, saveFolder);
      }
      
      // The returned absolute path is what CompressedFolderView zips and, by default, deletes
      // afterwards.
      return saveFolder.getAbsolutePath();
   }
   
   @Override
   protected boolean validateHTTPMethod( HttpServletRequest request, HttpServletResponse response ) {
      // Accepts every HTTP method, unlike the POST/PUT check inherited from CompressedFolderView.
      return true;
   }
   
   
   private String padToWidth(String s, char padChar, int width) {
      StringBuffer sb = new StringBuffer(s);
      while(sb.length() < width) {
         sb.append(padChar);
      }
      return sb.toString();
   }
   
   
   
   public void saveMediaToFolder(String urlString, File folder) {
      
      try {
         // The name is the full file name from the URL plus an extension chosen from
         // supportedFileExtensions or defaultExtension.
         File file = new File( folder.getAbsolutePath(),  FileUtils.getFullMediaFileNameFromUrl(urlString, true) + FileUtils.getMediaFileExtensionFromUrl( urlString, supportedFileExtensions, defaultExtension));

         WebUtils.saveUrlToFile(urlString, file);
         
         
      }
      catch( Exception e ) {
         // A failed download is logged with its URL and skipped, so the zip may hold fewer files
         // than there are URLs.
         log.error("saveMediaToFolder(): " + e + " (url: " + urlString + ")");
      }

   }
   
   protected String getLargestSizeUrl(Media m) {         
      return m.getLargestUrlAvailable();         
   }
   
   protected String stripParameters(String url)  {      
      // Cuts at the first '?', so "a.jpg?w=10" becomes "a.jpg". A '?' at index 0, or none at all,
      // leaves the URL unchanged.
      int index = StringUtils.indexOf(url, '?');
      String toReturn = url;
      if (index > 0) {
         toReturn = StringUtils.substring(url, 0, index);
      }
      return toReturn;
   }
   
   public void setSupportedFileExtensions(String sfe) {    
      // A null argument keeps the current extensions; otherwise the comma-separated string is
      // split and trimmed.
      if( sfe != null ) {
         supportedFileExtensions = ParsingUtils.splitIgnoreCaseTrim( sfe, "," );
      }
      
   }
   
   public void setDefaultExtension(String defaultExtension) {
      this.defaultExtension = defaultExtension;
   }
   
}
