/*
 * Spring view that sends a zip archive as a file download. renderMergedOutputModel asks
 * fetchFolder for a path, which subclasses override. getZippedFile either uses an existing .zip
 * file or zips the named folder into a .zip placed inside it. That file is then streamed with
 * attachment headers, or a 404 is sent when nothing is found. Afterwards the source path is
 * deleted if it exists, unless the model sets DELETE_SOURCE_AFTER_SENDING to false.
 * validateHTTPMethod is a POST/PUT check that subclasses can call before rendering.
 */
package com.selmevia.insight.web.servlet.view;

import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.insight.core.utils.LogUtils;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.servlet.view.AbstractView;

public class CompressedFolderView extends AbstractView {

   LogUtils log = new LogUtils( CompressedFolderView.class );

   /** Default buffer size             */ // 1 Mib
   public static final int BUFFER_SIZE = 1024 * 1024;

   /** Name of the parameter containing the folder to compress */
   public static final String FOLDER_TO_COMPRESS = "folder";

   /** Name of the parameter indicating deletion of zipped file */
   public static final String DELETE_SOURCE_AFTER_SENDING = "DELETE_SOURCE_AFTER_SENDING";

   /** use compression while zipping */
   private boolean useCompression = false;

   /**
    * Create a basic Compressed Folder View with "application/zip" Content Type.
    */
   public CompressedFolderView() {
      setContentType( "application/zip" );
   }

   /**
    * Allows only POST and PUT; other methods get a 405 and false. A failure to send the error is
    * only printed.
    */
   protected boolean validateHTTPMethod( HttpServletRequest request, HttpServletResponse response ) {
      boolean valid = true;
      if( !"POST".equals( request.getMethod() ) && !"PUT".equals( request.getMethod() ) ) {
         try {
            response.sendError( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
         }
         catch( IOException ie ) {
            ie.printStackTrace();
         }
         valid = false;
      }
      return valid;
   }

   /*
    * (non-Javadoc)
    * 
    * @see
    * org.springframework.web.servlet.view.AbstractView#renderMergedOutputModel
    * (java.util.Map, javax.servlet.http.HttpServletRequest,
    * javax.servlet.http.HttpServletResponse)
    */
   @Override
   protected void renderMergedOutputModel( Map model, HttpServletRequest request, HttpServletResponse response )
         throws Exception {

      // The result may be a folder, an existing .zip file, or null.
      String pathToZip = fetchFolder( model, request, response );

      ServletOutputStream out = response.getOutputStream();
      File zipFile = null;

      String zipName = null;
      try {
         zipFile = getZippedFile( pathToZip );

         // A null zip file (a missing path or folder) gives a 404. Otherwise the headers use the
         // file's length and its last path segment, so /tmp/x/My_Set.zip is sent as My_Set.zip.
         if( zipFile != null ) {
            zipName = zipFile.getAbsolutePath().substring( zipFile.getAbsolutePath().lastIndexOf( File.separatorChar ) + 1 );
            response.setContentType( getContentType() );
            response.addHeader( "Content-Disposition", "attachment; filename=" + zipName );
            response.addHeader( "Content-Length", String.valueOf( zipFile.length() ) );
            response.addHeader( "Connection", "keep-alive" );
            response.addHeader( "Keep-Alive", "max=10, timeout=200" );

            FileInputStream fileIn = new FileInputStream( zipFile );

            try {
               // The input stream is closed even if copying to the client fails.
               FileUtils.sendInputToOutputStream( fileIn, out );
            }
            finally {
               fileIn.close();
            }
         }
         else {
            response.sendError( HttpServletResponse.SC_NOT_FOUND );
         }
      }

      finally {
         out.flush();

         // A null path (nothing to send) has nothing to delete.
         File folderPath = new File( String.valueOf( pathToZip ) );

         // String.valueOf turns a null path into "null", so the File constructor does not fail,
         // and the null check here stops a file named "null" from being deleted. When a folder was
         // zipped, the zip sits inside it and is deleted with it.
         if( pathToZip != null && deleteZippedFile( model, request, response ) && folderPath.exists() ) {
            FileUtils.deleteFolderRecursive( folderPath );
         }
      }
   }

   /**
    * True unless the model holds a Boolean under DELETE_SOURCE_AFTER_SENDING. A false Boolean
    * keeps the source, and non-Boolean values are ignored.
    */
   protected boolean deleteZippedFile( Map model, HttpServletRequest request, HttpServletResponse response ) {

      boolean delete = true;
      if( model.get( DELETE_SOURCE_AFTER_SENDING ) != null && model.get( DELETE_SOURCE_AFTER_SENDING ) instanceof Boolean ) {

         delete = ( ( Boolean ) model.get( DELETE_SOURCE_AFTER_SENDING ) ).booleanValue();
      }

      return delete;
   }

   protected File getZippedFile( String pathToZip ) throws FileNotFoundException, IOException {

      File toReturn = null;
      // check if already zipped file
      if( ParsingUtils.endsWithIgnoreCaseTrim( pathToZip, ".zip" ) ) {
         toReturn = new File( pathToZip );
         if( !toReturn.exists() ) {
            toReturn = null;
         }
      }
      else {
         if( pathToZip != null ) {

            File folderPath = new File( pathToZip );

            if( folderPath.exists() ) {

               // The file list is fetched before the zip is created, so the zip does not list
               // itself.
               ArrayList<String> filesToZip = FileUtils.fetchFileList( folderPath );

               String folderPathname = folderPath.getAbsolutePath();

               // The zip is named after the folder and placed inside it, so folder "/tmp/my set"
               // gives "/tmp/my set/my_set.zip".
               String zipName = getValidFileName( folderPathname.substring( folderPathname.lastIndexOf( File.separatorChar ) + 1 ) );
               File zipFile = new File( folderPathname, zipName + ".zip" );

               FileOutputStream output = new FileOutputStream( zipFile );

               ZipOutputStream zipOut = null;

               try {
                  zipOut = new ZipOutputStream( output );
                  // Level 0 stores entries without compression; DEFAULT_COMPRESSION lets Deflater
                  // use its standard level.
                  zipOut.setLevel( isUseCompression() ? Deflater.DEFAULT_COMPRESSION : 0 );

                  // The folder's own path goes first in the list handed to writeFilesToZip,
                  // together with the base path and the folder name.
                  filesToZip.add( 0, folderPath.getAbsolutePath() );

                  FileUtils.writeFilesToZip( filesToZip, folderPathname, folderPath.getName(), zipOut );

                  toReturn = zipFile;

               }
               finally {
                  // Closing the ZipOutputStream writes the archive's central directory; the file
                  // is a valid zip only after this.
                  if( zipOut != null ) {
                     zipOut.flush();
                     zipOut.close();

                  }

                  if( output != null ) {
                     output.flush();
                     output.close();
                  }
               }
            }
         }
      }

      return toReturn;
   }

   protected String getValidFileName( String fileName ) {
      // Spaces become underscores, and null or empty names give "noName".
      String toReturn = "noName";
      if( StringUtils.isNotEmpty( fileName ) ) {
         toReturn = fileName.replaceAll( " ", "_" );
      }
      return toReturn;
   }

   protected String fetchFolder( Map model, HttpServletRequest request, HttpServletResponse response ) {

      // The default source is the model's "folder" entry; subclasses replace this.
      return ( String ) model.get( FOLDER_TO_COMPRESS );
   }

   /**
    * Set whether to use compression while zipping. When set to true, the
    * compression level is set to Deflater.DEFAULT_COMPRESSION else, the level
    * is set to 0.
    * 
    * @param useCompression
    *           whether to enable zip compression
    */

   public void setUseCompression( boolean useCompression ) {
      this.useCompression = useCompression;
   }

   /**
    * whether zip compression is enabled
    * 
    * @return
    */
   public boolean isUseCompression() {
      return useCompression;
   }

}
