/*
 * Sends annotations to an annotation service and removes them there, reusing the parent exporter's
 * LunaHttpClient and id pattern while logging in at a different host. export serializes the
 * annotation to XML with Jackson and posts it, passing the current Shiro subject's principal as a
 * username query parameter. deleteRecord checks the id format before calling the remove URL. The
 * parent's login() must run first, since it creates the client both methods use.
 */
package com.selmevia.publisher.distribution.exporter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.selmevia.insight.core.domain.Annotation;

import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class AnnotationExporter extends LunaMediaCollectionExporter {

	{ loginURL = "http://localhost:8181/luna/servlet/login.htm"; } // the inherited field, which login() uses

	protected String createUrl = "http://localhost:8181/luna/servlet/annotation/library/add";

	protected String removeUrl = "http://localhost:8181/luna/servlet/annotation/library/remove";

	private final Log logger = LogFactory.getLog(getClass());

	/**
	 * Returns the parsed response, or null when serialization, the post or anything else throws;
	 * failures are only logged.
	 */
	public Annotation export(Annotation annot) {
		Annotation p = null;

		try {
			XmlMapper xmlMapper = new XmlMapper();
			String xml = xmlMapper.writeValueAsString(annot);
			Subject subject = SecurityUtils.getSubject();
			
			
			// A subject with no principal makes toString() throw NullPointerException, which the
			// generic catch turns into a null result.
			p = lunaHttpClient.postForXml(createUrl + "?username=" + subject.getPrincipal().toString(), xml, Annotation.class);
			logger.debug("p = " + p);
			System.out.println("Received: "+xmlMapper.writeValueAsString(p));
		} catch (JsonProcessingException e) {
			logger.error("Json processing error", e);
		} catch (Exception e){
			logger.error("Cannot export annotation", e);
		}

		return p;
	}
	
	/**
	 * Same check as the parent, but the delete goes to removeUrl rather than the media record URL;
	 * e.g. "abc~1~2~3~4" is sent, while "abc~1~2" is only logged.
	 */
	public void deleteRecord(String lunaMediaId) {
		Matcher matcher = lunaMediaIdPattern.matcher(lunaMediaId);

		boolean matched = false;
		try
		{
			if (matcher.find()) {
				matched = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		if (matched ) {
			lunaHttpClient.deleteRecord(removeUrl, lunaMediaId);
		} else {
			logger.info("deleteRecord(..): did not delete the media. given media id = " + lunaMediaId); 
		}
	}
	
	public String getCreateUrl() {
		return createUrl;
	}

	public void setCreateUrl(String createUrl) {
		this.createUrl = createUrl;
	}

	public String getRemoveUrl() {
		return removeUrl;
	}

	public void setRemoveUrl(String removeUrl) {
		this.removeUrl = removeUrl;
	}

}
