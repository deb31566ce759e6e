/*
 * Fetches AI-generated media summaries and image cataloging data from a remote HTTP service
 * through a Spring RestTemplate. Both summary lookups build the same base URL from
 * lunaAiHostAddress and lunaAiPath, call /media-summaries with json=true, and map the JSON array
 * to a list. Any client error in those lookups is logged and turned into an empty list, so callers
 * never receive an exception from them. catalogerChat posts a JSON template to the host's
 * cataloger endpoint and returns the JSON document found as a string under the reply's "json" key,
 * or null on any failure.
 */
package com.selmevia.insight.core.dao.http;

import com.selmevia.insight.core.domain.GeneratedSummary;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Service
public class AIServiceDAO {

    protected Log log = LogFactory.getLog(getClass());
    @Autowired
    @Lazy
    private RestTemplate restTemplate;

    /**
     * The summary methods need this to be an http or https base URL, because
     * UriComponentsBuilder.fromHttpUrl rejects anything else before their try blocks are reached.
     */
    @Value("${aiServiceDao.lunaAiHostAddress:}")
    private String lunaAiHostAddress;

    /**
     * When Spring injects this field, the placeholder default true replaces the false initializer;
     * false holds only for instances created with new.
     */
    @Value("${aiServiceDao.prioritizedMediaSummary:true}")
    private boolean prioritizedMediaSummary = false;

    /**
     * Leading and trailing slashes are trimmed before use, so "/lunaai/", "lunaai" and "//lunaai"
     * all give the single segment "lunaai".
     */
    @Value("${aiServiceDao.lunaAiPath:/lunaai}")
    private String lunaAiPath;


    public AIServiceDAO() {
    }

    /**
     * Use this constructor outside the container; lunaAiPath then stays null, which
     * stripTrailingSlashes turns into "", so no path segment is added.
     */
    public AIServiceDAO(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    /**
     * A null keyword becomes "", so the request still carries an empty keyword parameter rather
     * than omitting it.
     */
    public List<GeneratedSummary> fetchMediaSummariesFromEndpoint(String keyword) {
        String safeKeyword = keyword == null ? "" : keyword.trim();

        String baseHost = stripTrailingSlashes(lunaAiHostAddress);
        // Trailing slashes go first, then leading ones: "//lunaai//" becomes "//lunaai" and then
        // "lunaai".
        String basePath = stripTrailingSlashes(lunaAiPath).replaceFirst("^/+", "");

        // produces .../lunaai (no trailing slash) or .../lunaai/xyz (no trailing slash)
        String baseUrl = baseHost + (basePath.isEmpty() ? "" : ("/" + basePath));

        // build().encode() percent-encodes the query values, for example keyword "a b" becomes
        // "a%20b"; passing a URI object keeps RestTemplate from encoding the string a second time.
        String url = UriComponentsBuilder.fromHttpUrl(baseUrl)
                .path("/media-summaries")
                .queryParam("json", "true")
                .queryParam("keyword", safeKeyword)
                .build()
                .encode()
                .toUriString();

        try {
            ResponseEntity<GeneratedSummary[]> response = restTemplate.getForEntity(URI.create(url), GeneratedSummary[].class);

            GeneratedSummary[] body = response.getBody();
            // Arrays.asList gives a fixed-size list backed by the response array, so callers
            // cannot add to or remove from it.
            return body == null ? Collections.emptyList() : Arrays.asList(body);
        } catch (ResourceAccessException re) {
            log.error("ResourceAccessException. Could not fetch summary for: "
                    + safeKeyword + " url: " + url, re);
            return Collections.emptyList();
        } catch (RestClientException e) {
            log.error("Could not fetch summary for: "
                    + safeKeyword + " url: " + url, e);
            return Collections.emptyList();
        }
    }

/** Strip any trailing '/' characters */
private static String stripTrailingSlashes(String s) {
    if (s == null) return "";
    return s.replaceFirst("/+$", "");
}

    /**
     * Same URL building and error handling as the keyword overload, but filters by a trimmed
     * collection id and a numeric media id.
     */
    public List<GeneratedSummary> fetchMediaSummariesFromEndpoint(String collectionId, int mediaId) {
        // normalize inputs
        String safeCollectionId = collectionId == null ? "" : collectionId.trim();

        // normalize base: host has no trailing '/', path may be ""
        String baseHost = stripTrailingSlashes(lunaAiHostAddress);
        String basePath = stripTrailingSlashes(lunaAiPath).replaceFirst("^/+", ""); // e.g. "lunaai" or "custom/path" or ""

        String baseUrl = baseHost + (basePath.isEmpty() ? "" : ("/" + basePath));

        String url = UriComponentsBuilder.fromHttpUrl(baseUrl)
                .path("/media-summaries")
                .queryParam("json", "true")
                .queryParam("collectionId", safeCollectionId)
                .queryParam("mediaId", mediaId)
                .build()
                .encode()
                .toUriString();

        try {
            ResponseEntity<GeneratedSummary[]> response =
                    restTemplate.getForEntity(URI.create(url), GeneratedSummary[].class);

            GeneratedSummary[] body = response.getBody();
            return body == null ? Collections.emptyList() : Arrays.asList(body);
        } catch (ResourceAccessException ex) {
            log.error("ResourceAccessException. Could not fetch summary for: " + mediaId + " url: " + url, ex);
            return Collections.emptyList();
        } catch (RestClientException ex) {
            log.error("Could not fetch summary for: " + mediaId + " url: " + url, ex);
            return Collections.emptyList();
        }
    }

    /**
     * Unlike the summary methods, this method uses lunaAiHostAddress directly, without lunaAiPath
     * and without stripping slashes.
     */
    public JSONObject catalogerChat(String imageUrl, String jsonTemplate) {
        try {
            // Construct the URL
            String url = UriComponentsBuilder.fromHttpUrl(lunaAiHostAddress + "/openai-cataloger-chat")
                    .queryParam("imageUrl", imageUrl)
                    .toUriString();

            // Create the request body
            Map<String, Object> jsonBody = new HashMap<>();
            jsonBody.put("jsonData", jsonTemplate);

            // Set headers
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Create the HTTP request
            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(jsonBody, headers);

            // Send POST request
            ResponseEntity<String> response = restTemplate.postForEntity(url, requestEntity, String.class);

            // Strip markdown code fences, then parse the nested "json" payload
            String rawJson = response.getBody();
            // The regex removes a leading fence marked json and a trailing fence around the reply;
            // a null body becomes "{}", which has no "json" key, so get throws and the catch
            // returns null.
            String cleanedJson = rawJson != null ? rawJson.replaceAll("(?s)^```json\\s*|\\s*```$", "") : "{}";
            JSONObject obj = new JSONObject(cleanedJson);
            // The "json" value must itself be a string holding a JSON document; any other type
            // causes a ClassCastException that the catch also turns into null.
            String catalogData = (String)obj.get("json");
            JSONObject catalogObj = new JSONObject(catalogData);
            return catalogObj;
        } catch (Exception e) {
            log.error("Failed to catalog image at URL: " + imageUrl, e);
            return null;
        }
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public void setLunaAiHostAddress(String lunaAiHostAddress) {
        this.lunaAiHostAddress = lunaAiHostAddress;
    }

    public String getLunaAiHostAddress() {
        return lunaAiHostAddress;
    }

    public boolean isPrioritizedMediaSummary() {
        return this.prioritizedMediaSummary;
    }

    public void setPrioritizedMediaSummary(boolean prioritizedMediaSummary) {
        this.prioritizedMediaSummary = prioritizedMediaSummary;
    }
}
