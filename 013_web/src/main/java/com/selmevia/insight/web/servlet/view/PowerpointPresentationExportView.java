/*
 * Builds a PowerPoint file from a stored presentation and sends it as a download.
 * renderMergedOutputModel reads displayName, presentation and slideList from the model, creates a
 * temp folder and a SlideShow with a fixed page size, then calls addSlide for each slide in sorted
 * order. addSlide places each processed slide image at its derived position and collects the
 * images' metadata into a text box on the same POI slide. Errors outside addSlide abort the whole
 * export, while an error on one image only skips that image.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.Presentation;
import com.selmevia.insight.core.domain.Slide;
import com.selmevia.insight.core.domain.SlideImage;
import com.selmevia.insight.core.domain.SlideImageState;
import com.selmevia.insight.core.domain.SlideMedia;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.LogUtils;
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

import org.apache.poi.hslf.model.Picture;
import org.apache.poi.hslf.usermodel.SlideShow;
import org.springframework.web.servlet.view.AbstractView;

public class PowerpointPresentationExportView extends AbstractView {

   public static String METADATA_TITLE = "Image";

   LogUtils log = new LogUtils( PowerpointPresentationExportView.class );

   private String tempFolder;

   private int BORDER_WIDTH = 50;

   public PowerpointPresentationExportView() {
      setContentType( "application/vnd.ms-powerpoint" );
   }

   /* (non-Javadoc)
    * @see org.springframework.web.servlet.view.AbstractView#renderMergedOutputModel(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
    */
   public void renderMergedOutputModel( Map map, HttpServletRequest request, HttpServletResponse response ) {

      String name = ( String ) map.get( "displayName" );
      Presentation presentation = ( Presentation ) map.get( "presentation" );
      List<Slide> slideList = ( java.util.List<Slide> ) map.get( "slideList" );
      
      // Without a slide list nothing is written to the response, not even headers.
      if ( slideList == null ) return;
      
      // An empty or missing name becomes "slides"; unlike the media exports, there is no minimum
      // length.
      if ( name == null || name.equals( "" ) )
         name = "slides";

      File presentationImageFolder = null;
      try {

         name = FileUtils.makeValidFilename(name, "_");         
         name = name.replaceAll(" ", "");
         
         // Images processed for the slides are written into this folder, which the finally block
         // deletes.
         presentationImageFolder = FileUtils.createTempFolder( name, tempFolder );

         SlideShow ss = new SlideShow();

         // The page size is fixed from ImageExport's constants, and addSlide fits each slide's
         // content to it.
         ss.setPageSize( new Dimension(ImageExport.POI_3_01_DEFAULT_PAGE_WIDTH, ImageExport.POI_3_01_DEFAULT_PAGE_HEIGHT ));  
         
         // The ImageExport wraps the same SlideShow, so its metadata text boxes land in this
         // presentation.
         ImageExport iExport = new ImageExport(ss);

         // Sorts the model's list in place by Slide's natural order, which sets the slide order in
         // the file.
         Collections.sort(slideList);         
         
         for( Slide s : slideList ) {
            addSlide( ss, presentation, s, presentationImageFolder, iExport);
         }

         String presentationFilename = name + ".ppt";
         // Headers go out only after every slide is built, so a failure while building leaves the
         // response untouched.
         ServletOutputStream out = response.getOutputStream();
         response.setContentType( getContentType() );
         response.addHeader( "Content-Disposition", "attachment; filename=" + presentationFilename );
         ss.write( out );
         out.flush();

      }
      catch( Exception e ) {
         // Errors are logged and rethrown; the response may already hold part of the file.
         log.error( "Couldn't write the presentation", e );
         throw new RuntimeException( "Couldn't write the presentation", e );
      }
      finally {
         // Runs on success and on failure, so the folder is always removed.
         try {
            if ( presentationImageFolder != null )
               FileUtils.deleteFolderRecursive( presentationImageFolder );
         }
         catch( Exception e ) {
            log.error( "Couldn't delete the temp folder", e );
         }
      }
   }

   private void addSlide( SlideShow ss, Presentation presentation, Slide slide, File presentationImageFolder, ImageExport iExport) throws IOException {

      // Canvas that slide content is fitted into, computed from the presentation and the page
      // size; it is the same for every slide of one presentation.
      Dimension targetCansvasSize = SlideUtils.calculateSlideDimensions(presentation, ss.getPageSize().width,ss.getPageSize().height);

      org.apache.poi.hslf.model.Slide picSlide = ss.createSlide();

      List<SlideMedia> imageList = slide.getSlideImages();
      // Sorting in place changes the order of the slide's own image list.
      Collections.sort(imageList);

      SlideImageState derivedState = null;
      
      MetadataUnitList muList = new MetadataUnitList();

      // Numbers the metadata titles "Image1", "Image2" and so on; only SlideImage entries advance
      // it, and other SlideMedia are skipped.
      int i = 1;
      for( SlideMedia sMedia : imageList ) {

         try {
            if( sMedia instanceof SlideImage ) {
               SlideImage img = ( SlideImage ) sMedia;

               Media m = sMedia.getMedia();
               iExport.addMetadata(METADATA_TITLE + i++, m, muList);      
               
               // Built from the image and the canvas width and height; its position and panel
               // dimensions anchor the picture below.
               derivedState = new SlideImageState( img, targetCansvasSize.width, targetCansvasSize.height);

               // The processed image file is stored in the presentation's temp folder, then added
               // to the SlideShow's pictures.
               File imgFile = SlideUtils.processImage( derivedState, presentationImageFolder );

               int picIdx = ss.addPicture( imgFile, 5 );
               Picture pic = new Picture( picIdx );

               picSlide.addShape( pic );
               // The rectangle starts at the state's position and takes the panel's size, so
               // position (40, 30) with a 300x200 panel gives a 300x200 rectangle at 40,30.
               pic.setAnchor( new Rectangle( derivedState.getPosition().x, derivedState.getPosition().y, derivedState.getPanelDimensions().width, derivedState
                     .getPanelDimensions().height ) );
            }

         }
         catch( MalformedURLException e ) {
            // Errors are caught per image, so one failing image leaves the rest of the slide
            // intact.
            log.error( "Invalid URL: " + e.getLocalizedMessage() );
         }
         catch( Exception e ) {
            log.error( e );
         }
      }

      // The metadata of all images on this slide is added as one text box, with x 0 and the full
      // page height passed as arguments.
      iExport.addMetadataTextBox(picSlide, muList, 0, ss.getPageSize().height);
      
   }

   public String getTempFolder() {
      return tempFolder;
   }

   public void setTempFolder( String tempFolder ) {
      this.tempFolder = tempFolder;
   }
}
