/*
 * Sends requests to media service endpoints through Spring RestTemplate, and every method takes
 * the full target URL from its caller. Each call gets a RestTemplate from the inherited
 * createRestTemplate, wraps its payload in an HttpEntity, and returns the response body, which is
 * null when the service sends none. The POST methods differ mainly in how the body is encoded:
 * chosen by the message converters, explicit XML, a multipart file upload, or URL-encoded form
 * parameters. The three delete methods and getMediaCount build their URL by appending a slash and
 * an id.
 */
package com.selmevia.insight.core.http;

import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.publisher.common.domain.CommitRequest;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.common.domain.xml.PublisherMediaList;
import com.selmevia.publisher.common.http.PublisherHttpClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.httpclient.HttpClient;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * This class handles REST calls to Luna media endpoints.
 *
 */
public class LunaHttpClient extends PublisherHttpClient implements LunaMediaClient {
    /**
     * Public and per instance; postForXml writes the posted XML and the result to it at debug
     * level.
     */
    public final Log logger = LogFactory.getLog(LunaHttpClient.class);

    public LunaHttpClient(HttpClient hc) {
        super(hc);
    }

    public MediaCollection postForMediaCollection(String webServiceURL, MediaCollection mc) {
        // No content type is set here, so the RestTemplate's message converters decide how the
        // MediaCollection is serialized and how the reply is read back.
        RestTemplate restTemplate = createRestTemplate();
        HttpEntity<MediaCollection> entity = new HttpEntity<MediaCollection>(mc);
        ResponseEntity<MediaCollection> response = restTemplate.postForEntity(webServiceURL, entity, MediaCollection.class);
        return response.getBody();
    }

    public PublisherMedia postForMediaRecord(String webServiceURL, PublisherMedia pm) {
        RestTemplate restTemplate = createRestTemplate();
        HttpEntity<PublisherMedia> entity = new HttpEntity<PublisherMedia>(pm);
        ResponseEntity<PublisherMedia> response = restTemplate.postForEntity(webServiceURL, entity, PublisherMedia.class);
        return response.getBody();
    }

    /**
     * Sends a whole media list in one request, and the reply body is read as an Integer.
     */
    public Integer postForMediaRecords(String webServiceURL, PublisherMediaList pms)
    {
        RestTemplate restTemplate = createRestTemplate();
        HttpEntity<PublisherMediaList> entity = new HttpEntity<PublisherMediaList>(pms);
        ResponseEntity<Integer> response =
                restTemplate.postForEntity(webServiceURL, entity, Integer.class);
        return response.getBody();
    }

    public boolean postForTemplate(String webServiceURL, String xml) {
        RestTemplate restTemplate = createRestTemplate();
        HttpEntity<String> entity = new HttpEntity<String>(xml);
        ResponseEntity<Boolean> response = restTemplate.postForEntity(webServiceURL, entity, Boolean.class);
        // Boolean.TRUE.equals turns a null or false body into false, so a missing body never
        // causes an unboxing NullPointerException.
        return Boolean.TRUE.equals(response.getBody());
    }

    public <T> T postForXml(String webServiceURL, String xml, Class<T> type) {
        RestTemplate restTemplate = createRestTemplate();

        HttpHeaders requestHeaders = new HttpHeaders();
        // Marks the string body as XML so the server reads it as XML rather than plain text.
        requestHeaders.setContentType(MediaType.APPLICATION_XML);
        HttpEntity<String> entity = new HttpEntity<String>(xml, requestHeaders);
        logger.debug("Posting this xml: " + xml);
        // Besides the debug log, the target URL and the result also go to standard output on every
        // call.
        System.out.println("Posting data to >>>>>>>>>>>>>>>>>>>>>" + webServiceURL);
        ResponseEntity<T> response = restTemplate.postForEntity(webServiceURL, entity, type);
        T result = response.getBody();
        System.out.println("Response data >>>>>>>>>>>>>>>>>>>>>" + result);
        logger.debug("Rest response : " + result);
        return result;
    }

    public <T> T postForUploadFile(String webServiceURL, String uploadFilePath, Class<T> type) {
        RestTemplate restTemplate = createRestTemplate();
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
        // The file is sent as the form part named file, and FileSystemResource reads it from the
        // given path when the request is written.
        form.add("file", new FileSystemResource(uploadFilePath));

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(new MediaType("multipart", "form-data"));

        HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
        T result = null;
        // Any exception from the exchange, including one from reading the file, is printed and
        // swallowed, which leaves result null, so callers cannot tell a failure from an empty
        // body.
        try {
            ResponseEntity<T> response = restTemplate.exchange(webServiceURL, HttpMethod.POST, request, type);
            result = response.getBody();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public <T> T postForCollection(String webServiceURL, MultiValueMap<String, String> postParameters, Class<T> type) {
        HttpHeaders requestHeaders = new HttpHeaders();
        // Parameters are sent as a URL-encoded form, with one key=value pair for each value in the
        // map.
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        HttpEntity<MultiValueMap<String, String>> requestEntity =
                new HttpEntity<MultiValueMap<String, String>>(postParameters, requestHeaders);
        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<T> response = restTemplate.postForEntity(webServiceURL, requestEntity, type);
        return response.getBody();
    }

    public void put(String url, CommitRequest cRequest) {
        RestTemplate restTemplate = createRestTemplate();
        HttpEntity<CommitRequest> entity = new HttpEntity<CommitRequest>(cRequest);
        // Uses HTTP PUT; the response body is not read and nothing is returned.
        restTemplate.put(url, entity);
    }

    public void deleteCollection(String url, String lunaCollectionId) {
        // All three public delete methods send the same kind of request and differ only in their
        // parameter names.
        delete(url, lunaCollectionId);
    }

    public void deleteRecord(String url, String lunaMediaId) {
        delete(url, lunaMediaId);
    }

    public void deleteRecordsByCollection(String url, String collectionId) {
        delete(url, collectionId);
    }

    /**
     * Package-private helper: for url /collections and id 42 it sends DELETE /collections/42, and
     * a null id gives the literal segment null.
     */
    void delete(String url, String id) {
        RestTemplate restTemplate = createRestTemplate();
        restTemplate.delete(url + "/" + id);
    }

    public Long getMediaCount(String webServiceURL, String collectionId) {
        RestTemplate restTemplate = createRestTemplate();
        ResponseEntity<Long> response =
                restTemplate.getForEntity(webServiceURL + "/" + collectionId , Long.class);
        return response.getBody();
    }

}
