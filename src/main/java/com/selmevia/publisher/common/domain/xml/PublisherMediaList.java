/*
 * Holds a list of PublisherMedia for JAXB, marshalled under a publisherMedias root element with
 * each item as a PublisherMedia element, together with an item count.
 */
package com.selmevia.publisher.common.domain.xml;

import com.selmevia.publisher.common.domain.PublisherMedia;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "publisherMedias")
public class PublisherMediaList {

	private List<PublisherMedia> publisherMedias;
	private int count;

	public PublisherMediaList() {

	}

	public PublisherMediaList(List<PublisherMedia> publisherMedias) {
		this.publisherMedias = publisherMedias;
		// count is taken from the list's size only here; a null list throws NullPointerException.
		this.count = publisherMedias.size();
	}

	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@XmlElement(name = "PublisherMedia")
	public List<PublisherMedia> getPublisherMedias() {
		return publisherMedias;
	}

	public void setPublisherMedias(List<PublisherMedia> publisherMedias) {
		this.publisherMedias = publisherMedias;
	}

}
