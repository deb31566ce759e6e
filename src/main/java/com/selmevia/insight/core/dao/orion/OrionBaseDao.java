/*
 * Loads XML descriptors for media and collections from the location in baseURI and parses them
 * with dom4j. getURIDocument is the single entry point. When baseURI starts with http, it issues a
 * GET through one HttpClient shared by all instances and retries on socket errors; otherwise it
 * reads baseURI plus the path as a local UTF-8 file. The media and template helpers only build the
 * relative path. Failures are printed or logged and come back as a null Document rather than an
 * exception, and a separate helper copies a MediaCollection into a TrinityCollectionInfo.
 */
package com.selmevia.insight.core.dao.orion;

import com.talrabex.insight.server.TrinityCollectionInfo;
import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.LunaMedia;
import com.selmevia.insight.core.domain.MediaCollection;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class OrionBaseDao extends JdbcBaseDao {
    protected Log log = LogFactory.getLog(this.getClass());

	/**
	 * Public and static, so changing it redirects every instance; it is joined with paths that
	 * begin with a slash.
	 */
	public static String baseURI = "http://localhost:8081/data/";
	/**
	 * A multithreaded connection manager lets concurrent requests share this one client.
	 */
	private static HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());

	/**
	 * Concatenates lines with their line breaks dropped; a missing or unreadable file yields the
	 * text read so far, possibly empty.
	 */
	String readFile(String fn) {
		String text = "";
		BufferedReader is;
		try {

			is = new BufferedReader(new InputStreamReader(new FileInputStream(fn),"UTF-8"));

			String inputLine;
			while((inputLine = is.readLine()) != null)
			{
				text += inputLine;
			}
			is.close();
		}
		catch (FileNotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return text;
	}

	Document getMediaTemplateDocument(MediaCollection mc) {
		// For institution 3, collection 7 and vc 1 this requests /3-7-1/template-3-7-1.xml under
		// baseURI.
		return getURIDocument("/" + mc.getInstitutionId() + "-" + mc.getCollectionId() + "-" + mc.getVcId()
				+ "/template-" + mc.getInstitutionId() + "-" + mc.getCollectionId() + "-" + mc.getVcId()
                + ".xml");
	}

	/**
	 * Throws IOException for any status other than 200, including -1 when every attempt failed.
	 * Lines are rejoined with CRLF, and the connection is released in the finally block however
	 * the method exits.
	 */
	public String getContent(HttpMethod method) throws  IOException
	{
		int status = handleConnection(method);
		try {
		if (status != HttpStatus.SC_OK) {
			throw new IOException("unexpected HTTP status " + status);
		}

		InputStream in = method.getResponseBodyAsStream();

		StringBuffer sb = new StringBuffer();
		String line;

		String charset = "utf8";
		BufferedReader inbr = new BufferedReader(new InputStreamReader(in, charset));
		while ((line = inbr.readLine()) != null) {
			sb.append(line + "\r\n");
		}
		return sb.toString();
		} finally {
			method.releaseConnection();
		}
	}

	/**
	 * @param method - HttpMethod
	 */
	private int handleConnection(HttpMethod method) {
		return handleConnection(method,5);
	}

	// retries on SocketException until retry reaches -1
	private int handleConnection(HttpMethod method, int retry ) {

		// Starting from 5, a socket error recurses with retry minus one, so at most six attempts
		// run (5, 4, 3, 2, 1, 0) before -1 is returned; any other HTTP or IO error returns -1 at
		// once with no retry.
		int response = -1;

		if (retry == -1) {
			return response;
		}

		try {
			// Only calls with a count below the initial 5 are retries, so only they are logged.
			if (retry != 5)
			{
				log.info("retrying: " + method.getURI().toString());
			}
		} catch (URIException e1) {
			e1.printStackTrace();
		}

		try {
			response = client.executeMethod(method);
		} catch (SocketException se) {
			se.printStackTrace();
			response = handleConnection(method, retry - 1);
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * The scheme check ignores case. Null text from a failed request skips parsing, and any parse
	 * error is logged and yields null.
	 */
	Document getURIDocument(String fn) {
		Document doc = null;
		String text = null;
		log.info("opening:"+baseURI + fn);
		if (baseURI.toLowerCase().startsWith("http"))
		{
		try {
			text = getContent(new GetMethod(baseURI + fn));

		} catch (IOException e) {
			e.printStackTrace();
		}
		} else {
			text = readFile(	baseURI + fn);
		}
		if (text != null) {
			try {
				doc = DocumentHelper.parseText(text);
			} catch (Exception e) {
				log.info("problem loading images from datafile :",e);
			}
		}
		return doc;
	}

	Document getMediaDocument(LunaMedia media) {
		// Adds the object id: institution 3, collection 7, vc 1 and object 42 give
		// /3-7-1/3-7-1-42.xml.
		return getURIDocument("/" + media.getInstitutionId() + "-" + media.getCollection().getCollectionId()	+ "-" + media.getCollection().getVcId()
                + "/" + media.getInstitutionId() + "-" + media.getCollection().getCollectionId() + "-" + media.getCollection().getVcId()
                + "-" + media.getObjectId() + ".xml");
	}

    protected TrinityCollectionInfo constructCollectionInfo(MediaCollection mc) {
        TrinityCollectionInfo tci = new TrinityCollectionInfo(mc.getUserId(), mc.getUserName(),
                                                              mc.getInstitutionId(), mc.getCollectionId(),
                                                              mc.getServerId(), mc.getCollectionName(),
                                                              mc.getServerAddress(), mc.getServerPort(),
                                                              mc.getGroupName(), mc.getGroupKeyCode(),
                                                              mc.getGroupProfileId());

        // Fields the constructor does not take are copied by setters afterwards.
        tci.setUserCollection(mc.getUserCollection());
        tci.setProfileID(mc.getProfileId());

        tci.setUniqueCollectionID(mc.getUniqueCollectionId());
        tci.setSessionCodeKey(mc.getSessionCodeKey());
        tci.setSessionGroupName(mc.getSessionGroupName());

        return tci;
    }

}
