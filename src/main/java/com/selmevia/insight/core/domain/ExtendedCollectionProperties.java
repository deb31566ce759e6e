/*
 * Holds per-collection presentation and integration settings: intro text, graphics, theme, default
 * group, canonical server address, OAI field map, buy-button link parts, facet field map and an
 * Sps list. The map getters carry JAXB adapters for XML, and the class annotation steers Jackson
 * JSON binding. Setters store the passed reference directly, so callers share the maps and list
 * they hand in.
 */
package com.selmevia.insight.core.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevia.insight.core.domain.xml.OaiFieldMapAdapter;
import com.selmevia.insight.core.domain.xml.StringMapAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Jackson skips these property names when reading and writing JSON, so input that carries them
 * binds without error.
 */
@JsonIgnoreProperties(value = { "uri", 
		"lastCrawl", 
		"maxObjectId", 
		"maxMediaId", 
		"lastProcessed"})

public class ExtendedCollectionProperties implements Serializable {

	protected String collectionId;

	protected int defaultGroupId;
	
	protected String introductionText;

	protected String homeGraphicUrl;
	protected String headerGraphicUrl;
	
	protected String theme;
	
	protected boolean useAsDefault;
	
	// Starts as an empty string, not null, so it can be compared or appended without a null check
	// unless a setter stores null.
	protected String canonicalServerAddress = "";
	
	// Starts empty; setOaiFieldMap replaces the reference and may set it to null.
	protected HashMap<String, ArrayList<String>> oaiFieldMap = new HashMap<String, ArrayList<String>>();
	
	protected String buyButtonBaseUrl;
	protected Map<String, String> buyButtonParamMap = new HashMap();
	protected String buyButtonCustomText;
	
	// LinkedHashMap keeps entries in insertion order, which a plain HashMap would not.
	protected LinkedHashMap<String,String> facetFieldMap = new LinkedHashMap<String,String>();
	
	// Unlike the maps, starts as null until setSpsList is called.
	protected List<Sps> spsList;
	
	private static final long serialVersionUID = 70000L;
	
	public ExtendedCollectionProperties() {
	}
	
	
	public String getCollectionId() {
		return collectionId;
	}
	public void setCollectionId(String collectionId) {
		this.collectionId = collectionId;
	}
	public String getIntroductionText() {
		return introductionText;
	}
	public void setIntroductionText(String introductionText) {
		this.introductionText = introductionText;
	}
	public String getTheme() {
		return theme;
	}
	public void setTheme(String theme) {
		this.theme = theme;
	}
	// Uses the get prefix for a boolean, which JavaBeans introspection still reads as the property
	// useAsDefault.
	public boolean getUseAsDefault() {
		return useAsDefault;
	}
	public void setUseAsDefault(boolean useAsDefault) {
		this.useAsDefault = useAsDefault;
	}
	public int getDefaultGroupId() {
		return defaultGroupId;
	}
	public void setDefaultGroupId(int defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}
	
	public String getHomeGraphicUrl() {
		return homeGraphicUrl;
	}
	public void setHomeGraphicUrl(String homeGraphicUrl) {
		this.homeGraphicUrl = homeGraphicUrl;
	}
	public String getHeaderGraphicUrl() {
		return headerGraphicUrl;
	}
	public void setHeaderGraphicUrl(String headerGraphicUrl) {
		this.headerGraphicUrl = headerGraphicUrl;
	}

	
	// Ends with a newline and shows only the collection id.
	public String toString() {
		return "ExtendedCollectionsProperties[" + collectionId + "]\n";
	}


	public String getCanonicalServerAddress() {
		return canonicalServerAddress;
	}


	public void setCanonicalServerAddress(String canonicalServerAddress) {
		this.canonicalServerAddress = canonicalServerAddress;
	}

	// JAXB marshals and unmarshals this map through OaiFieldMapAdapter instead of its default
	// handling.
	@XmlJavaTypeAdapter(OaiFieldMapAdapter.class)
	public HashMap<String, ArrayList<String>> getOaiFieldMap() {
		return oaiFieldMap;
	}


	public void setOaiFieldMap(HashMap<String, ArrayList<String>> oaiFieldMap) {
		this.oaiFieldMap = oaiFieldMap;
	}


	public String getBuyButtonBaseUrl() {
		return buyButtonBaseUrl;
	}


	public void setBuyButtonBaseUrl(String buyButtonBaseUrl) {
		this.buyButtonBaseUrl = buyButtonBaseUrl;
	}


	// Converted for XML by StringMapAdapter, the same adapter used for facetFieldMap.
	@XmlJavaTypeAdapter(StringMapAdapter.class)
	public Map<String, String> getBuyButtonParamMap() {
		return buyButtonParamMap;
	}


	public void setBuyButtonParamMap(Map<String, String> buyButtonParamMap) {
		this.buyButtonParamMap = buyButtonParamMap;
	}


	public List<Sps> getSpsList() {
		return spsList;
	}


	public void setSpsList(List<Sps> spsList) {
		this.spsList = spsList;
	}


	public String getBuyButtonCustomText() {
		return buyButtonCustomText;
	}


	public void setBuyButtonCustomText(String buyButtonCustomText) {
		this.buyButtonCustomText = buyButtonCustomText;
	}

	// Returns the live map in insertion order; StringMapAdapter handles its XML form.
	@XmlJavaTypeAdapter(StringMapAdapter.class)
	public LinkedHashMap<String, String> getFacetFieldMap() {
		return facetFieldMap;
	}


	public void setFacetFieldMap(LinkedHashMap<String, String> facetFieldMap) {
		this.facetFieldMap = facetFieldMap;
	}

}
