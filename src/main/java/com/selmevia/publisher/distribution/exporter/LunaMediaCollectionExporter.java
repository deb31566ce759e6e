/*
 * Pushes media collections and media records to a remote library service over a LunaHttpClient,
 * reading the source data from a CollectionDistribution. login() creates the client from the
 * injected factory, and it must succeed before any export, delete, count or commit call, since
 * each of those dereferences that client. Records go out one request per record, as a single list
 * post (bulkExport), or filtered from the distribution's entries. They are removed singly, as a
 * comma-joined batch, or by collection. Endpoints default to local URLs and are replaced through
 * setters; a static helper reads a serialized MediaCollection from disk.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.HttpClientFactory;
import com.selmevia.publisher.distribution.CollectionDistribution;
import com.selmevia.publisher.distribution.PublisherCollectionDistribution;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LunaMediaCollectionExporter implements MediaCollectionExporter {
	
      protected String loginURL = "http://localhost:8180/las/login.htm";

      protected String templateURL = "http://localhost:8180/las/publisher/media/template";
      
      protected String mediaRecordURL = "http://localhost:8180/las/publisher/media/record";
      
      protected String mediaRecordsURL = "http://localhost:8180/las/publisher/media/records";
      
      protected String mediaCollectionRecordsURL = "http://localhost:8180/las/publisher/media/collection/records";

	  protected HttpClientFactory httpClientFactory = null;
      
      private final Log logger = LogFactory.getLog(getClass());
      
      protected CollectionDistribution collectionDistribution;
      
      protected String authUsername;
      
      protected String authPassword;
      
      /**
       * Matches a non-empty prefix followed by four "~"-separated digit groups, e.g.
       * "inst~12~345~6~7"; find() searches anywhere in the string, so extra text around a match
       * still passes.
       */
      protected Pattern lunaMediaIdPattern = Pattern.compile("(.+)~(\\d+)~(\\d+)~(\\d+)~(\\d+)");
      
      /**
       * Package-private so that AnnotationExporter in this package shares it; it stays null until
       * login() runs.
       */
      LunaHttpClient lunaHttpClient = null;
	  
      /**
       * Each call builds a fresh client, replacing the previous one; the factory must return a
       * LunaHttpClient or the cast throws ClassCastException, and the credentials must be set
       * beforehand.
       */
      public boolean login() {

		lunaHttpClient = (LunaHttpClient) httpClientFactory.newInstance();
		boolean loggedIn = lunaHttpClient.login(loginURL, authUsername, authPassword);
		logger.warn("loggedIn = " + loggedIn);
		System.out.println("loggedIn = " + loggedIn);
		return loggedIn;
      }
	       
      public void export(MediaCollection mediaCollection) {
           // The returned collection is used only for the log line.
           MediaCollection m = lunaHttpClient.postForMediaCollection(templateURL, mediaCollection);
           logger.info("export(): POST, Collection name " + m.getCollectionName());
      }

      /**
       * Sends one request per record in list order, so an exception on one record stops the rest.
       */
      public void export(List<PublisherMedia> pms) {
    	  for (PublisherMedia pm : pms) {
    		  export(pm);
    	  }
      }

      public void export(PublisherMedia pm) {

    	  PublisherMedia p = lunaHttpClient.postForMediaRecord(mediaRecordURL, pm);
    	  logger.debug("p = " + p);

      }

      /**
       * Unlike the record deletes, the collection id is passed on without a format check.
       */
      public void deleteTemplate(String lunaCollectionId) {
          lunaHttpClient.deleteCollection(templateURL, lunaCollectionId);
      }
      
      /**
       * An id that does not match the pattern is only logged at info level; no exception reaches
       * the caller.
       */
      public void deleteRecord(String lunaMediaId) {
    	  Matcher matcher = lunaMediaIdPattern.matcher(lunaMediaId);

    	  boolean matched = false;
    	  try
    	  {
    		  if (matcher.find()) {
    			  matched = true;
    		  }
    	  }
    	  catch (Exception e) {
    		  e.printStackTrace();
    	  }
    	  
    	  if (matched ) {
    		  lunaHttpClient.deleteRecord(mediaRecordURL, lunaMediaId);
    	  } else {
    		  logger.info("deleteRecord(..): did not delete the media. given media id = " + lunaMediaId); 
    	  }
      }
      
      /**
       * Keeps the ids that match the pattern, joins them with commas and sends a single delete to
       * mediaRecordsURL; e.g. ["a~1~2~3~4", "bad", "b~5~6~7~8"] sends "a~1~2~3~4,b~5~6~7~8". An
       * empty list, or one with no matches, sends nothing.
       */
      public void deleteRecords(List<String> lunaMediaIds) {
          List<String> idsToDelete = new ArrayList<String>();
          Matcher matcher;
          boolean matched = false;

		  for (String lunaMediaId : lunaMediaIds) {
	    	  matcher = lunaMediaIdPattern.matcher(lunaMediaId);

	    	  try
	    	  {
	    		  if (matcher.find()) {
	    			  idsToDelete.add(lunaMediaId);
	    		  } else {
	    			  logger.info("deleteRecords(..): did not delete the media. given media id = " + lunaMediaId); 
	    		  }
	    	  }
	    	  catch (Exception e) {
	    		  e.printStackTrace();
	    	  }
		  }
    	   
    	  if (idsToDelete.size() > 0) {
    	   	  String urlVariables = "";
        	  int n = 0;
        	  for (String id : idsToDelete) {
        		  if (n > 0) {
       			       urlVariables += ",";
        		  }
        		  urlVariables += id;
        		  n++;
        	  }
        	  lunaHttpClient.deleteRecord(mediaRecordsURL, urlVariables);
    	  }
      }

      /**
       * Wraps the whole list in one PublisherMediaList and sends it in a single post, unlike
       * export(List), which posts per record.
       */
      public void bulkExport(List<PublisherMedia> pms) {
       	   PublisherMediaList publisherMediaList = new PublisherMediaList(pms);
     	   lunaHttpClient.postForMediaRecords(mediaRecordsURL, publisherMediaList);
      }
      
      public void deleteRecordsByCollection(String collectionId) {
       	    lunaHttpClient.deleteRecordsByCollection(mediaCollectionRecordsURL, collectionId);
      }
      
      /**
       * Returns -1 when the client yields no count, so callers can tell an unknown count from a
       * real zero.
       */
      public long queryMediaCount(String collectionId) {
     	    Long cnt = lunaHttpClient.getMediaCount(mediaCollectionRecordsURL, collectionId);
     	    if (cnt == null) {
     	    	return -1;
     	    } else {
     	        return cnt.longValue();
     	    }
      }
      
      /**
       * Walks every entry of the distribution and exports only media-record entries; a null list
       * selects all of them, otherwise only the listed names. E.g. media-record entries e1 and e2
       * with the list [e2] export only e2.
       */
      public void exportFromCollectionDistribution(List<String> mediaRecordEntryNames) {
    	  
    	  List<String> allEntryNames = getCollectionDistribution().entryNames();
    	  for (String entryName : allEntryNames) {
    		  if (PublisherCollectionDistribution.isMediaRecord(entryName)
    				  && (mediaRecordEntryNames == null || mediaRecordEntryNames.contains(entryName))) {
    			  PublisherMedia pm = readMediaRecord(entryName);
    			  export(pm);
    		  }
    	  }
      }


      /**
       * Sends an empty CommitRequest by PUT to the single-record URL.
       */
      public void commit() {
    	CommitRequest cr = new CommitRequest();
   	    lunaHttpClient.put(mediaRecordURL, cr);
      }
    
      /**
       * Sets the ids on the shared distribution and calls initInput() before reading; the ids stay
       * set on collectionDistribution afterwards.
       */
      public MediaCollection readMediaCollection(String institutionId, long collectionId, long uniqueCollectionId) {   
            collectionDistribution.setInstitutionId(institutionId);
            collectionDistribution.setCollectionId(collectionId);
            collectionDistribution.setUniqueCollectionId(uniqueCollectionId);
            collectionDistribution.initInput();
            
            return collectionDistribution.readMediaCollection();
	  }
      
      public PublisherMedia readMediaRecord(String entryName)  {
          PublisherMedia pm = null;
	      pm = collectionDistribution.readMediaRecord(entryName);
	      
	      logger.warn("readMediaRecord(String): publisher media = " + pm);
	      
	      return pm;
	  }
      
      public PublisherMedia readMediaRecord(int index)  {
          PublisherMedia pm = null;
	      pm = collectionDistribution.readMediaRecord(index);
	      
	      logger.warn("readMediaRecord(int): publisher media = " + pm);
	      
	      return pm;
	  }
      
      public PublisherMedia readMediaRecord(File f)  {
	      return collectionDistribution.readMediaRecord(f);
	  }
      
      
      public String getLoginURL() {
    	  return loginURL;
      }
      
      public void setLoginURL(String url) {
    	  loginURL = url;
      }
      
      public String getTemplateURL() {
    	  return templateURL;
      }
      
      public void setTemplateURL(String url) {
    	  templateURL = url;
      }
      
      public void setHttpClientFactory(HttpClientFactory cf) {
	    this.httpClientFactory = cf;
	  }

	  public CollectionDistribution getCollectionDistribution() {
	      return collectionDistribution;
	  }

      public void setCollectionDistribution(CollectionDistribution cd) {
	      this.collectionDistribution = cd;
      }
      
      /**
       * Static, so it needs no login; it deserializes one MediaCollection with Java serialization
       * and returns null after printing the stack trace on any I/O, class-mismatch or
       * missing-class error.
       */
      public static MediaCollection readMediaCollection(String filePath)  {   
          MediaCollection mc = null; 
          FileInputStream fis = null; 
          ObjectInputStream in = null; 
          try { 
            fis = new FileInputStream(filePath); 
            in = new ObjectInputStream(fis); 
            mc = (MediaCollection)in.readObject(); 
            in.close();

          } catch(InvalidClassException ice) { 
            ice.printStackTrace(); 
          } 
          catch(IOException ex) { 
            ex.printStackTrace(); 
          } 
          catch(ClassNotFoundException cnfe) { 
            cnfe.printStackTrace(); 
          } 
          finally {
            // Closing the object stream also closes the file stream beneath it, so fis is closed
            // directly only when wrapping it failed; close errors are ignored.
            try { if (in != null) { in.close(); } else if (fis != null) { fis.close(); } } catch (IOException e) { }
          }
         
          return mc;       
	   }
      
      public String getAuthUsername() {
		return authUsername;
      }

      public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
      }
	
      public String getAuthPassword() {
		return authPassword;
      }

      public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
      }

      public String getMediaRecordURL() {
		return mediaRecordURL;
      }

      public void setMediaRecordURL(String mediaRecordURL) {
		this.mediaRecordURL = mediaRecordURL;
      }

	  public String getMediaRecordsURL() {
           return mediaRecordsURL;
      }

	  public void setMediaRecordsURL(String mediaRecordsURL) {
           this.mediaRecordsURL = mediaRecordsURL;
      }

	  public String getMediaCollectionRecordsURL() {
	        return mediaCollectionRecordsURL;
      }

      public void setMediaCollectionRecordsURL(String mediaCollectionRecordsURL) {
	        this.mediaCollectionRecordsURL = mediaCollectionRecordsURL;
      }
}
