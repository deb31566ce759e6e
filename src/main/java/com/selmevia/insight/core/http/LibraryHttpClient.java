/*
 * Client for a remote publishing service in which each call builds a RestTemplate through
 * createRestTemplate and sends a GET. The activity methods and getTotal join the collection ids
 * into one collectionId parameter with status=P and read the item count from the Total response
 * header. The activity methods also work out the last page number. The schema methods fetch XML
 * text and parse it with dom4j, with external entities switched off, into a SharedSchema or a
 * Schema. Parse failures are logged and give null, -1 or a result without a total.
 */
package com.selmevia.insight.core.http;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.PublishEntity;
import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.publisher.common.http.PublisherHttpClient;

import java.io.StringReader;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.httpclient.HttpClient;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.xml.sax.SAXException;

public class LibraryHttpClient extends PublisherHttpClient implements LibraryClient {

    public final Log logger = LogFactory.getLog(LibraryHttpClient.class);
	
	public LibraryHttpClient(HttpClient hc) {
		super(hc);
	}


	@Override
	public ActivityResult getActivityBeforeLastId(String webServiceURL,
			List<String> cids, int lastId, int pageSize) {
		System.out.println("==========sending request: getActivityBeforeLastId");
		RestTemplate restTemplate= createRestTemplate();
		String collectionString = "";
		// A comma goes in only once the string so far is non-blank, so ids a and b give a,b, and a
		// blank leading id adds no separator.
		for(String cid:cids)
		{
			if(StringUtils.isNotBlank(collectionString))
			{
				collectionString+=",";
			}
			collectionString+=cid;
		}
		
		ResponseEntity<List<PublishEntity>> response = restTemplate.exchange(webServiceURL+"?collectionId="+collectionString+"&status=P&lastId="+lastId+"&pageSize="+pageSize, HttpMethod.GET, null, new ParameterizedTypeReference<List<PublishEntity>>() {});
		System.out.println("<<<<<<<<<<<<received response: getActivityBeforeLastId");
		List<PublishEntity> entities = response.getBody();
		ActivityResult ar = new ActivityResult();
		ar.setEntities(entities);
		HttpHeaders headers = response.getHeaders();
		// headers.get returns every value sent for Total, or null when the header is absent; only
		// the first value is read.
		List<String> total = headers.get("Total");
		
		try
		{
			// If the header is missing or unparseable, or pageSize is 0, the setters below do not run,
			// so the result carries the entities but no total.
			int totalCount = Integer.parseInt(total.get(0));
			int lastPageNumber = 0;
			if(totalCount<=0)
				lastPageNumber = 0;
			else
				lastPageNumber = (totalCount-1)/pageSize;
			ar.setTotal(totalCount);
			ar.setEntities(entities);
			ar.setLastPageNumber(lastPageNumber);
		}catch(Exception e)
		{
			logger.error("Error in setting results",e);
		}

		return ar;
	}
	@Override
	public ActivityResult getActivity(String webServiceURL,
			List<String> cids,int pageNo, int pageSize) {
		System.out.println("==========sending request: getActivity");
		RestTemplate restTemplate= createRestTemplate();
		String collectionString = "";
		for(String cid:cids)
		{
			if(StringUtils.isNotBlank(collectionString))
			{
				collectionString+=",";
			}
			collectionString+=cid;
		}
		
		ResponseEntity<List<PublishEntity>> response = restTemplate.exchange(webServiceURL+"?collectionId="+collectionString+"&status=P&pageNo="+pageNo+"&pageSize="+pageSize, HttpMethod.GET, null, new ParameterizedTypeReference<List<PublishEntity>>() {});
		System.out.println("<<<<<<<<<<<<received response: getActivity");
		List<PublishEntity> entities = response.getBody();
		ActivityResult ar = new ActivityResult();
		ar.setEntities(entities);
		HttpHeaders headers = response.getHeaders();
		List<String> total = headers.get("Total");
		
		try
		{
			int totalCount = Integer.parseInt(total.get(0));
			int lastPageNumber = 0;
			if(totalCount<=0)
				lastPageNumber = 0;
			else
				lastPageNumber = (totalCount-1)/pageSize;
			ar.setTotal(totalCount);
			ar.setEntities(entities);
			ar.setLastPageNumber(lastPageNumber);
		}catch(Exception e)
		{
			logger.error("Error in setting results",e);
		}

		return ar;
	}
	/**
	 * Requests a single item (offset 0, pageSize 1) only to read the Total header; returns -1 when
	 * that header is missing or not a number.
	 */
	public int getTotal(String webServiceURL, List<String> cids) {
		System.out.println("==========sending request: getTotal");
		RestTemplate restTemplate= createRestTemplate();
		String collectionString = "";
		for(String cid:cids)
		{
			if(StringUtils.isNotBlank(collectionString))
			{
				collectionString+=",";
			}
			collectionString+=cid;
		}
		
		ResponseEntity<List<PublishEntity>> response = restTemplate.exchange(webServiceURL+"?collectionId="+collectionString+"&status=P&offset="+0+"&pageSize="+1, HttpMethod.GET, null, new ParameterizedTypeReference<List<PublishEntity>>() {});
		System.out.println("<<<<<<<<<<<<received response: getTotal");
		HttpHeaders headers = response.getHeaders();
		List<String> total = headers.get("Total");
		try
		{
			return Integer.parseInt(total.get(0));
		}catch(Exception e)
		{
			logger.error("Error in getting Total",e);
		}
		return -1;
	}
	/**
	 * Returns null, after logging the DocumentException, when the body is not well-formed XML.
	 */
	public SharedSchema getSharedSchema(String webServiceURL, String cid)
	{
		System.out.println("==========sending request: getSharedSchema");
		RestTemplate restTemplate= createRestTemplate();
		ResponseEntity<String> response = restTemplate.exchange(webServiceURL+"?collectionId="+cid, HttpMethod.GET, null, String.class);
		System.out.println("<<<<<<<<<<<<received response: getSharedSchema");
		String schemaString = response.getBody();
		SAXReader reader = new SAXReader();
		// The features are set before read so they apply to this parse; if setting them fails, a
		// warning is logged and parsing still goes ahead.
		disableExternalEntities(reader);
		try {
			Document sDoc = reader.read(new StringReader(schemaString));
			return new SharedSchema(sDoc);
		}catch (DocumentException e)
		{
			logger.error("Error in getting schema",e);
		}
		return null;
	}
	/**
	 * Uses the same fetch and parse as getSharedSchema, but wraps the document together with the
	 * collection id in a Schema.
	 */
	public Schema getSchema(String webServiceURL, String cid)
	{
		System.out.println("==========sending request: getSchema");
		RestTemplate restTemplate= createRestTemplate();
		ResponseEntity<String> response = restTemplate.exchange(webServiceURL+"?collectionId="+cid, HttpMethod.GET, null, String.class);
		System.out.println("<<<<<<<<<<<<received response: getSchema");
		String schemaString = response.getBody();
		SAXReader reader = new SAXReader();
		disableExternalEntities(reader);
		try {
			Document sDoc = reader.read(new StringReader(schemaString));
			return new Schema(new LunaCollectionId(cid), sDoc);
		}catch (DocumentException e)
		{
			logger.error("Error in getting schema",e);
		}
		return null;
	}

	// keep remote schema documents from pulling in external entities or DTDs
	private void disableExternalEntities(SAXReader reader)
	{
		// A parser that rejects any one feature throws at that call, so the features after it are
		// not set.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}catch (SAXException e)
		{
			logger.warn("Could not disable external entities",e);
		}
	}


}
