/*
 * Migrates collections, templates and media records to a remote library service through a
 * LunaHttpClient created at login. login() stores its success in loggedIn; export(MediaCollection,
 * String) and export(String, String) throw unless it succeeded. The other post methods use the
 * client directly, so they also need login() first. RestTemplate posts carry an "Authc" header
 * holding base64 of username:password, while postForXml posts use the client's login session. The
 * constructor is private, so instances come only from code inside the class or from reflection.
 */
package com.selmevia.publisher.distribution.exporter;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.http.LunaHttpClient;
import com.selmevia.publisher.common.http.HttpClientFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class LunaMediaCollectionMigrator implements MediaCollectionMigrator {
	
      protected String loginURL = "http://localhost:8180/las/login.htm";
      
      protected String collectionURL = "http://localhost:8180/editor/e/collection/distribution";

      protected String templateURL = "http://localhost:8180/las/publisher/media/template";
      
      protected String mediaRecordURL = "http://localhost:8180/las/publisher/media/record";
      
      protected String mediaRecordsURL = "http://localhost:8180/las/publisher/media/records";
      
	  protected HttpClientFactory httpClientFactory = null;
      
      private final Log logger = LogFactory.getLog(getClass());
      	  
      protected String authUsername;
      
      protected String authPassword;
      
      /**
       * Null until login() runs; every remote call goes through it.
       */
      protected LunaHttpClient lunaMigratorHttpClient = null;
      
      //before using this class, must successfully call the login() method.
      private boolean loggedIn  = false;
     
      
      private LunaMediaCollectionMigrator() {	  
      }
      
      
      /**
       * Each call replaces the client; a failed login leaves loggedIn false while the new client
       * stays in place.
       */
      public boolean login() {
		lunaMigratorHttpClient = (LunaHttpClient) httpClientFactory.newInstance();

		loggedIn = lunaMigratorHttpClient.login(loginURL, authUsername, authPassword);
		logger.warn("loggedIn = " + loggedIn);
		return loggedIn;
      }
	       
	  /**
	   * Example: username "u" and password "p" give "u:p", encoded as "dTpw"; getBytes() uses the
	   * platform default charset.
	   */
	  protected HttpHeaders createSuperUserHeader() {
    	  HttpHeaders header = new HttpHeaders();
    	  // set `Authc` header with the base64 encoded credentials
    	  String auth = authUsername + ":" + authPassword;
    	  byte[] encodedAuth = Base64.encodeBase64( auth.getBytes()); 
    	  String authHeader = new String( encodedAuth );
    	  header.set( "Authc", authHeader );
    	  return header;
      }    

	  
      
	  /**
	   * Returns "institutionId~collectionId~uniqueCollectionId" built from the server's response,
	   * e.g. "inst~12~345".
	   */
	  public String export(MediaCollection mediaCollection, String templateName) {
		  if (!loggedIn) {
	    	  throw new RuntimeException("not logged in.");
	      }
		  System.out.println(collectionURL + "?template=" + templateName);
	      RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate();
	      
	      HttpHeaders header = createSuperUserHeader();
	      header.setContentType(MediaType.APPLICATION_XML);
	      
	      HttpEntity<MediaCollection> entity = new HttpEntity<MediaCollection>(mediaCollection, header);
   
	      // The entity holds a reference to this same object, so setting the type after building
	      // the entity still changes what is sent.
	      mediaCollection.setCollectionType(MediaCollection.CollectionType.lunaLibrary.toString());
		  ResponseEntity<MediaCollection> response = restTemplate.postForEntity( collectionURL + "?template=" + templateName, entity, MediaCollection.class);
	 	  
		  logger.debug("Response status code >>>>>>>>>>>>>>>>>>>>>" + response.getStatusCode());
		  logger.debug("Response headers >>>>>>>>>>>>>>>>>>>>>" + response.getHeaders());
	     
		  MediaCollection m = response.getBody();
		  logger.info("export(): POST, Collection name " + m.getCollectionName());
			 
		  StringBuilder sBuilder = new StringBuilder();
		  sBuilder.append(m.getInstitutionId());
		  sBuilder.append("~" + m.getCollectionId());
		  sBuilder.append("~" + m.getUniqueCollectionId());
		  
		  return sBuilder.toString();
	 }
	 
      /**
             * Posts the given xml describing a template to the template url and returns the response body
             **/
      public String exportTemplate(String xml) {
		  // No loggedIn check here, but the client exists only after login(), so login() must
		  // still come first.
		  RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate();
		 
		  HttpHeaders header = createSuperUserHeader();
		  header.setContentType(MediaType.APPLICATION_XML);  
	        
		  HttpEntity<String> entity = new HttpEntity<String>(xml, header);
	 	  
	 	  logger.debug("Posting this xml: " + xml);
		  System.out.println("Posting data to >>>>>>>>>>>>>>>>>>>>>" + templateURL);
		  System.out.println("request headers status code >>>>>>>>>>>>>>>>>>>>>" + entity.getHeaders());
		  
		  ResponseEntity<String> response = restTemplate.postForEntity( templateURL, entity, String.class);
				
		  String result = response.getBody();
				
		  logger.debug("Response status code >>>>>>>>>>>>>>>>>>>>>" + response.getStatusCode());
		  logger.debug("Response headers >>>>>>>>>>>>>>>>>>>>>" + response.getHeaders());
		  logger.debug("Rest response : " + result);
		  return result;
      }
      
      /**
             * Posts the given xml describing a media record to the  media record url
             **/
      public String exportMediaRecord(String xml) {
    	  // Delegates to export(String, String), so the loggedIn check applies.
    	  return export(mediaRecordURL, xml);
      }
      
      /**
       * Uploads the zip as multipart field "file" to mediaRecordURL with the collection id as a
       * query parameter; any failure is rethrown as a RuntimeException naming the file path.
       */
      public String exportMediaRecordsZipFile(String lunaCollectionId,  String zipFilePath) {
   	
  	       logger.debug("&&&&&&&&&&&&&&&&&&&just b4 uploading zip file to library - " + mediaRecordURL + "?collectionId=" + lunaCollectionId + " , " + zipFilePath);
    	   RestTemplate restTemplate = lunaMigratorHttpClient.createRestTemplate(false, true);
  
           HttpHeaders headers = createSuperUserHeader();
           MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
           form.add("file", new FileSystemResource(zipFilePath));
           headers.setContentType(new MediaType("multipart", "form-data"));
        
           HttpEntity<MultiValueMap<String, Object>> request =
            		new HttpEntity<MultiValueMap<String, Object>>(form, headers);
        
           String result = null;
           try {
        	   ResponseEntity<String> response = restTemplate.exchange(
        	       mediaRecordURL + "?collectionId=" + lunaCollectionId, HttpMethod.POST, request, String.class);
        	   result = response.getBody();
           } catch (Exception e) {
        	   throw new RuntimeException("zip file upload failed: " + zipFilePath, e);
           }
           logger.debug("exportMediaRecords zip file(..) result = " + result);
           return result;
      }
      
      /**
             * Posts the given xml describing a media record to the given url
             **/
      public String export(String url, String xml) {
		 
		  if (!loggedIn) {
	      	  throw new RuntimeException("not logged in.");
	      }
		  
		  logger.warn("&&&&&&&&&&&&&&&&&&&just b4 sending template to library - " + url + "\n" + xml);
		  // Logs the socket and connection-manager timeouts read from the client's underlying
		  // HttpClient parameters.
		  logger.warn("so timeout= " + lunaMigratorHttpClient.getHttpClient().getParams().getSoTimeout());
		  logger.warn("connectionManager timeout= " + lunaMigratorHttpClient.getHttpClient().getParams().getConnectionManagerTimeout());
		  // This post relies on the client's login session rather than the Authc header.
		  String s = lunaMigratorHttpClient.postForXml(url, xml, String.class);

		  logger.warn("exportMediaRecord(..) result = " + s);
		  
		  return s;
      }
      
       
      public String getLoginURL() {
    	  return loginURL;
      }
      
      public void setLoginURL(String url) {
    	  loginURL = url;
      }
      
      public String getCollectionURL() {
    	  return collectionURL;
      }
      
      
      public void setCollectionURL(String url) {
    	  collectionURL = url;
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
	
}
