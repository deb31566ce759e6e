package com.selmevia.insight.core.dao.http;

import com.selmevia.insight.core.domain.GeneratedSummary;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Data Access Object (DAO) for interacting with AI service endpoints.
 * This DAO uses {@link RestTemplate} to fetch structured media summaries
 * and take structured data and request more metadata.
 */
@Service
public class AIServiceDAO {

    /** Logging for debugging and error tracking */
    protected Log log = LogFactory.getLog(this.getClass());

    /** Spring RestTemplate for HTTP client operations */
    private RestTemplate restTemplate;

    /** Base host address for AI backend service */
    private String lunaAiHostAddress;

    /** Whether to use prioritized media summarization logic */
    private boolean prioritizedMediaSummary = false;

    /**
     * Default constructor.
     */
    public AIServiceDAO() {}

    /**
     * Constructor with a given RestTemplate.
     *
     * @param restTemplate preconfigured RestTemplate instance
     */
    public AIServiceDAO(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    /**
     * Fetches media summaries from the AI service endpoint based on the given keyword.
     * This request is made as a GET request with a custom query format.
     *
     * @param keyword The keyword to base the media summary fetch on.
     * @return A list of {@link GeneratedSummary} objects or {@code null} on failure.
     */
    public List<GeneratedSummary> fetchMediaSummariesFromEndpoint(String keyword){
       
        // Construct the URI with query parameters
        URI url = UriComponentsBuilder.fromHttpUrl(lunaAiHostAddress + "/media-summaries")
                .queryParam("json", "true")
                .queryParam("keyword", keyword != null ? keyword.trim() : "")
                .build().encode().toUri();
        
        try {
            // Execute GET request to fetch array of GeneratedSummary
            ResponseEntity<GeneratedSummary[]> response = restTemplate.getForEntity(url, GeneratedSummary[].class);
            GeneratedSummary[] body = response.getBody();
            return Arrays.asList(body != null ? body : new GeneratedSummary[0]);
            
        } catch (ResourceAccessException re) {
            // Specific handling for connectivity issues
            log.error("ResourceAccessException. Could not fetch summary for: " +  keyword + " url: " + url, re);
        } catch (RestClientException e) {
            // General error logging
            log.error("Could not fetch summary for: " +  keyword + " url: " + url ,e);
        }
        return null;
    }
        
    
      /**
     * Sends a POST request to the OpenAI cataloger chat endpoint with the provided image URL
     * and a JSON template in the request body. The response is parsed and returned as a JSONObject.
     * 
     * @param imageUrl     The URL of the image to be cataloged.
     * @param jsonTemplate A JSON string containing metadata fields to guide cataloging.
     * @return A JSONObject containing the extracted metadata, or {@code null} if an error occurs.
     */
    public JSONObject catalogerChat(String imageUrl, String jsonTemplate) {
        try {
            // Build the endpoint URL with the image URL as a query parameter
         
        	URI url = UriComponentsBuilder.fromHttpUrl(lunaAiHostAddress + "/openai-cataloger-chat")
                    .queryParam("imageUrl", imageUrl)
                    .build().encode().toUri();
        	
            // Construct the JSON request body with template data
            Map<String, Object> jsonBody = new HashMap<>();
            jsonBody.put("jsonData", jsonTemplate);

            // Set headers to indicate JSON content
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Combine body and headers into HTTP entity
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(jsonBody, headers);

            // Send POST request to the cataloger chat REST endpoint
            ResponseEntity<String> response = restTemplate.postForEntity(url, requestEntity, String.class);

            // Get response string and remove any surrounding markdown formatting if present
            String rawJson = response.getBody();
            String cleanedJson = rawJson != null
                ? rawJson.replaceAll("(?s)^```json\\s*|\\s*```$", "")
                : "{}";

            // Parse and return as JSON object
            JSONObject responseObj = new JSONObject(cleanedJson);
            String catalogData = (String) responseObj.get("json");
            JSONObject catalogObj = new JSONObject(catalogData);
            
            return catalogObj;
            
        } catch (Exception e) {
            // Log error if cataloging fails
            log.error("Failed to catalog image at URL: " + imageUrl, e);
            return null;
        }
    }

    /**
     * Returns the current RestTemplate instance.
     *
     * @return RestTemplate
     */
    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    /**
     * Sets the RestTemplate instance.
     *
     * @param restTemplate RestTemplate to use
     */
    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }
    
    /**
     * Sets the host address for the AI backend.
     *
     * @param lunaAiHostAddress Host URL for the AI service
     */
    public void setLunaAiHostAddress(String lunaAiHostAddress) {
        this.lunaAiHostAddress = lunaAiHostAddress;
    }

    /**
     * Gets the configured AI host address.
     *
     * @return AI host address
     */
    public String getLunaAiHostAddress() {
        return lunaAiHostAddress;
    }

    /**
     * Checks whether prioritized media summarization is enabled.
     *
     * @return true if enabled; false otherwise
     */
    public boolean isPrioritizedMediaSummary() {
        return prioritizedMediaSummary;
    }

    /**
     * Enables or disables prioritized media summarization.
     *
     * @param prioritizedMediaSummary true to enable; false to disable
     */
    public void setPrioritizedMediaSummary(boolean prioritizedMediaSummary) {
        this.prioritizedMediaSummary = prioritizedMediaSummary;
    }
}
