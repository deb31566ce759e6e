/*
 * Empty JAXB root element named CommitRequest that carries no data.
 */
package com.selmevia.publisher.common.domain;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "CommitRequest")
public class CommitRequest {

	public CommitRequest() {
	}

}
