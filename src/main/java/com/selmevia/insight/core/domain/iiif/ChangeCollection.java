/*
 * Describes an ordered change collection in IIIF discovery form: its id, context, item count,
 * related resources and links to the first and last pages. The building constructor derives the id
 * from the base URL, BASE_PATH and a collection id, and getId(String, String) rebuilds that same
 * string without needing an instance. Null fields are left out of JSON, and the listed properties
 * come first in the output, in that order.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
	    name = "changeCollectionPage"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"@context",
	"id", 
	"type", 
	"totalItems",
	"seeAlso",
	"partOf",
	"first",
	"last"
})
public class ChangeCollection extends ChangeObject {
    
    public List<String> context;
	
	public int totalItems;
	
	public List<ChangeResource> seeAlso;
	
	public List<ChangeObject> partOf;
	
	public ChangeObject first; 
	
	public ChangeObject last;
	
	public static final String BASE_PATH = "activitystreams/";
	
	public static final String TYPE_LUNA_COLLECTION_SCHEMA = "LunaCollectionSchema";
	public static final String TYPE_DATASET = "Dataset";
	
	public ChangeCollection() {
		
	}
	
	public ChangeCollection(String iiifBaseUrl, String cid, ChangeObject last) {
		// For example, base "B/" and cid "42" give "B/activitystreams/42"; no slash is inserted,
		// so the base URL must end with one.
		super(iiifBaseUrl + BASE_PATH + cid);
		this.context = new ArrayList<String>();
		context.add("http://iiif.io/api/discovery/0/context.json");
		this.last = last;
		// set type to OrderedCollection
		this.type = "OrderedCollection";		
	}
	
	// Jackson creates instances through this constructor, passing the JSON id; the remaining
	// fields come from the setters, and context stays null unless the input has it.
	@JsonCreator
	public ChangeCollection(@JsonProperty("id") String id) {
		super(id);
	}
	
	// Must build the same string as the three-argument constructor, or ids computed here will not
	// match the ids of built collections.
	@JsonIgnore
	public String getId(String iiifBaseUrl, String cid) {
		return iiifBaseUrl + BASE_PATH + cid;
	}
	
	@JsonProperty("@context")
	public List<String> getContext() {
		return context;
	}
	
	public void setContext(List<String> context) {
		this.context = context;
	}
	
	@JsonProperty("totalItems")
	public int getTotalItems() {
		return totalItems;
	}
	
	public void setTotalItems(int totalItems) {
		this.totalItems = totalItems;
	}
	
	@JsonProperty("seeAlso")
	public List<ChangeResource> getSeeAlso() {
		return seeAlso;
	}
	
	public void setSeeAlso(List<ChangeResource> seeAlso) {
		this.seeAlso = seeAlso;
	}
	
	@JsonProperty("partOf")
	public List<ChangeObject> getPartOf() {
		return partOf;
	}
	
	public void setPartOf(List<ChangeObject> partOf) {
		this.partOf = partOf;
	}
	
	@JsonProperty("first")
	public ChangeObject getFirst() {
		return first;
	}
	
	public void setFirst(ChangeObject first) {
		this.first = first;
	}
	
	public ChangeObject getLast() {
		return last;
	}
	
	// The JSON name is declared on this setter rather than on the getter; getLast still maps to
	// "last" by its name.
	@JsonProperty("last")
	public void setLast(ChangeObject last) {
		this.last = last;
	}
	
	// Returns the id, so a printed collection shows its full URL.
	public String toString() {
		return getId();
	}
	
}
