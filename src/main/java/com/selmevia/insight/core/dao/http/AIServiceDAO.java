/*
 * Fetches generated media summaries and image cataloging results from a remote HTTP service
 * through a shared RestTemplate. Both summary lookups join the configured host and path,
 * percent-encode their query values, and pass the URL to one request helper, which logs any
 * RestClientException and returns an empty list. Summary calls return an empty list at once unless
 * the flag is on and a non-blank host is set. The cataloging call posts a JSON template, unwraps a
 * JSON string nested in the reply, and returns null on any failure.
 */
package com.selmevia.insight.core.dao.http;

import com.selmevia.insight.core.domain.GeneratedSummary;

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
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

import java.net.URI;
import java.nio.charset.StandardCharsets;

@Service
public class AIServiceDAO {

	protected Log log = LogFactory.getLog(getClass());
	
	/**
	 * Lazy injection resolves the bean on first use; the constructor and setter let callers supply
	 * one directly instead.
	 */
	@Autowired
	@Lazy
	private RestTemplate restTemplate;

	/**
	 * The empty default keeps summaries off until a host is configured, since isSummaryEnabled
	 * requires a non-blank host.
	 */
	@Value("${aiServiceDao.lunaAiHostAddress:}")
	private String lunaAiHostAddress;

	@Value("${aiServiceDao.summaryEnabled:true}")
	private boolean summaryEnabled = true;

	/**
	 * Under Spring the property default of true replaces the false initializer; the initializer
	 * only holds when no injection happens.
	 */
	@Value("${aiServiceDao.prioritizedMediaSummary:true}")
	private boolean prioritizedMediaSummary = false;

	@Value("${aiServiceDao.lunaAiPath:/lunaai}")
	private String lunaAiPath;

	public AIServiceDAO() {
	}

	public AIServiceDAO(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}

	public List<GeneratedSummary> fetchMediaSummariesFromEndpoint(String keyword) {
		if (!isSummaryEnabled()) {
			return Collections.emptyList();
		}
		// A null keyword becomes empty, so the request is still sent, with an empty keyword
		// parameter.
		String safeKeyword = keyword == null ? "" : keyword.trim();

		String baseHost = stripTrailingSlashes(lunaAiHostAddress);
		String basePath = stripTrailingSlashes(lunaAiPath);
		String baseUrl = baseHost + (basePath.isEmpty() ? "" : "/" + basePath);

		// build(true) treats the parts as already encoded, so the keyword is percent-encoded here
		// first.
		String url = UriComponentsBuilder
				.fromHttpUrl(baseUrl)
				.path("/media-summaries")
				.queryParam("json", "true")
				.queryParam("keyword", UriUtils.encode(safeKeyword, StandardCharsets.UTF_8))
				.build(true)
				.toUriString();

		return requestSummaries(url, safeKeyword);
	}

	private static String stripTrailingSlashes(String s) {
		if (s == null) return "";
		// Only a trailing run of slashes is removed: "a//" becomes "a", while a leading slash is
		// kept.
		return s.replaceFirst("/+$", "");
	}

	public List<GeneratedSummary> fetchMediaSummariesFromEndpoint(String collectionId, int mediaId) {
		if (!isSummaryEnabled()) {
			return Collections.emptyList();
		}
		String safeCollectionId = collectionId == null ? "" : collectionId.trim();

		String baseHost = stripTrailingSlashes(lunaAiHostAddress);
		String basePath = stripTrailingSlashes(lunaAiPath);
		String baseUrl = baseHost + (basePath.isEmpty() ? "" : "/" + basePath);

		String url = UriComponentsBuilder
				.fromHttpUrl(baseUrl)
				.path("/media-summaries")
				.queryParam("json", "true")
				.queryParam("collectionId", UriUtils.encode(safeCollectionId, StandardCharsets.UTF_8))
				.queryParam("mediaId", mediaId)
				.build(true)
				.toUriString();

		// The media id serves only as the identifier in the error log.
		return requestSummaries(url, String.valueOf(mediaId));
	}

	/**
	 * Catch order matters because the first two exceptions are subclasses of RestClientException:
	 * 5xx and connection failures log a short warning without the URL, while other client errors,
	 * such as 4xx, log the URL and stack trace. Every path returns a list, never null.
	 */
	private List<GeneratedSummary> requestSummaries(String url, String logId) {
		try {
			// A URI, not a String, so that RestTemplate does not encode the encoded URL again.
			ResponseEntity<GeneratedSummary[]> response = restTemplate.getForEntity(URI.create(url), GeneratedSummary[].class);
			GeneratedSummary[] body = response.getBody();
			// Arrays.asList wraps the array in a fixed-size list, so callers cannot add to it.
			return body == null ? Collections.emptyList() : Arrays.asList(body);
		} catch (HttpServerErrorException e) {
			log.warn("LUNA-AI summary request failed: /media-summaries status " + e.getRawStatusCode());
			return Collections.emptyList();
		} catch (ResourceAccessException e) {
			log.warn("LUNA-AI summary request failed: /media-summaries connection error");
			return Collections.emptyList();
		} catch (RestClientException e) {
			log.error("Could not fetch summary for: " + logId +  " url: " + url, e);
			return Collections.emptyList();
		}
	}

	/**
	 * Unlike the summary calls, this skips the enabled check and uses the host as configured,
	 * without stripping trailing slashes.
	 */
	public JSONObject catalogerChat(String imageUrl, String jsonTemplate) {

		try {

			// encode() percent-encodes the raw imageUrl after the components are built.
			URI url = UriComponentsBuilder.fromHttpUrl(lunaAiHostAddress + "/openai-cataloger-chat")
					.queryParam("imageUrl", imageUrl)
					.build().encode().toUri();

			Map<String, Object> jsonBody = new HashMap<>();
			jsonBody.put("jsonData", jsonTemplate);

			HttpHeaders headers = new HttpHeaders();
			headers.setContentType(MediaType.APPLICATION_JSON);

			HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(jsonBody, headers);

			ResponseEntity<String> response = restTemplate.postForEntity(url, requestEntity, String.class);
			String json = response.getBody();
			// Strip a surrounding ```json ... ``` markdown fence from the response
			String cleanedJson = json != null ? json.replaceAll("(?s)^```json\\s*|\\s*```$", "") : "{}";

			// A null body becomes "{}", which has no "json" key, so the next line throws and the
			// method returns null; a non-string value fails the cast the same way.
			JSONObject obj = new JSONObject(cleanedJson);
			String catalogData = (String) obj.get("json");
			return new JSONObject(catalogData);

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

	public boolean isSummaryEnabled() {
		// A whitespace-only host such as "  " counts as unset and disables summaries.
		return summaryEnabled && lunaAiHostAddress != null && !lunaAiHostAddress.trim().isEmpty();
	}

	public void setSummaryEnabled(boolean summaryEnabled) {
		this.summaryEnabled = summaryEnabled;
	}

	public boolean isPrioritizedMediaSummary() {
		return prioritizedMediaSummary;
	}

	public void setPrioritizedMediaSummary(boolean prioritizedMediaSummary) {
		this.prioritizedMediaSummary = prioritizedMediaSummary;
	}
}
