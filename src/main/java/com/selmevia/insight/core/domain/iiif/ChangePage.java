/*
 * One page of an ordered change collection: its id, the links to the previous and next pages, the
 * collection it belongs to and the ordered change items. The constructor builds the id from the
 * base URL, collection id and page number, and fixes the type as OrderedCollectionPage. next and
 * partOf are not set by the constructor and must be filled through their setters. Null fields are
 * omitted from JSON.
 */
package com.selmevia.insight.core.domain.iiif;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(
	name = "changePage"
)
@XmlAccessorType(XmlAccessType.PROPERTY)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
	"@context",
	"id", 
	"type", 
	"startIndex",
	"partOf",
	"prev",
	"next",
	"orderItems"
})
public class ChangePage extends ChangeObject {
	
	public String context;
    
    public List<ChangeObject> partOf;
	 
	public ChangeObject prev; 
	
	public ChangeObject next;
	
	public ArrayList<ChangeItem> orderedItems;
	
	public static final String BASE_PATH = "activitystream/collection/";
	
	public static final String BASE_PATH_PAGE = "/page/";
	
	public ChangePage() {
		
	}
	
	public ChangePage(String iiifBaseUrl, String collectionId, int pageNo, ChangeObject prev, ArrayList<ChangeItem> orderedItems) {
		// For example, base "B/", collection "42" and page 3 give
		// "B/activitystream/collection/42/page/3"; this path segment is the singular
		// activitystream, unlike ChangeCollection's activitystreams.
		super(iiifBaseUrl + BASE_PATH + collectionId + BASE_PATH_PAGE + pageNo, "OrderedCollectionPage");
		// Here the context is a single string, while ChangeCollection holds its context as a list.
		this.context = "http://iiif.io/api/discovery/0/context.json";
		this.prev = prev;
		this.orderedItems = orderedItems;
	}
	
	public String  getContext() {
		return context;
	}
	
	public void setContext(String context) {
		this.context = context;
	}
	
	public List<ChangeObject> getPartOf() {
		return partOf;
	}
	
	public void setPartOf(List<ChangeObject> partOf) {
		this.partOf = partOf;
	}
	
	public ChangeObject getPrev() {
		return prev;
	}
	
	public void setPrev(ChangeObject prev) {
		this.prev = prev;
	}
	
	public ChangeObject getNext() {
		return next;
	}
	
	public void setNext(ChangeObject next) {
		this.next = next;
	}
	
	public ArrayList<ChangeItem> getOrderedItems() {
		return orderedItems;
	}
	
	public void setOrderedItems(ArrayList<ChangeItem> orderedItems) {
		this.orderedItems = orderedItems;
	}
	
}
