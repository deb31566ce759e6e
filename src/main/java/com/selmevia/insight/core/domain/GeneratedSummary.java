package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A media summary written by the AI service, read from its /media-summaries JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeneratedSummary {
	private String summary;

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
