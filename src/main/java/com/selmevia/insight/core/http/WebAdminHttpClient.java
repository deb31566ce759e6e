/*
 * Calls a web admin service through RestTemplate to set up and remove permissions for a collection
 * and to look up users by prefix. Each method takes the endpoint URL, gets a RestTemplate from the
 * inherited createRestTemplate, and addresses a collection by appending its id to the URL. Both
 * purge methods and findUsers catch RestClientException, logging or ignoring it, so it does not
 * reach the caller.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.http.PublisherHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.httpclient.HttpClient;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * This class calls for web admin.
 *
 */
public class WebAdminHttpClient extends PublisherHttpClient implements WebAdminClient {

    /**
     * getClass() gives the runtime class, so a subclass logs under its own name.
     */
    protected final Log logger = LogFactory.getLog(this.getClass());
    protected HttpClient httpClient = null;

    public WebAdminHttpClient(HttpClient hc) {
        super(hc);
    }

    public boolean postForPermissionSetup(String webServiceURL, MediaCollection mc, String username) {
        RestTemplate restTemplate = createRestTemplate();
        // Username and MediaCollection travel as two parts of one multipart form.
        MultiValueMap<String, Object> entity = new LinkedMultiValueMap<String, Object>();
        entity.add("username", username);
        entity.add("mediaCollection", mc);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("multipart", "form-data"));

        HttpEntity<MultiValueMap<String, Object>> request =
                new HttpEntity<MultiValueMap<String, Object>>(entity, headers);

        ResponseEntity<String> response =
                restTemplate.postForEntity(webServiceURL, request, String.class);
        HttpStatus returnCode = response.getStatusCode();
        // Only 201 CREATED counts as success; any other status the call returns, including 200 OK,
        // yields false.
        if (returnCode == HttpStatus.CREATED) {
            return true;
        } else {
            return false;
        }
    }

    public void purgePermissions(String webServiceURL, MediaCollection mc) {
        RestTemplate restTemplate = createRestTemplate();

        try {
            // DELETE on the URL plus a slash plus the collection id; a RestClientException is
            // logged rather than thrown.
            restTemplate.delete(webServiceURL + "/" + mc.getId());
        } catch (RestClientException re) {
            logger.error(re);
        }
    }

    /**
     * Sends the same DELETE as purgePermissions, but is not part of WebAdminClient.
     */
    public void purgeCategoryCollection(String webServiceURL, MediaCollection mc) {
        RestTemplate restTemplate = createRestTemplate();

        try {
            restTemplate.delete(webServiceURL + "/" + mc.getId());
        } catch (RestClientException re) {
            logger.error(re);
        }
    }

    public String findUsers(String webServiceURL, String prefix) {
        RestTemplate restTemplate = createRestTemplate();

        // Stays empty when the request fails with RestClientException, so callers get an empty
        // string rather than an exception.
        String usersJson = "";

        try {
            usersJson = restTemplate.getForObject(webServiceURL + "?prefix=" + prefix, String.class);
        }
        catch (RestClientException re) {
        }

        return usersJson;
    }

}
