/*
 * Keeps credentials, a login URL, a client factory and a base URL, and forwards activity and
 * schema requests to a LibraryHttpClient. login asks the factory for a new client and
 * authenticates it, and every request method then goes through that client. The factory and base
 * URL come only from setters, so set them before login. Activity calls go to the base URL plus
 * "/activities", schema calls to "/schema". getLastActivityPageNo builds on getTotal to work out
 * the last page index.
 */
package com.selmevia.insight.core.http;

import com.selmevia.inscribe.domain.SharedSchema;
import com.selmevia.insight.core.domain.ActivityResult;
import com.selmevia.orion.editor.domain.Schema;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps a LibraryHttpClient and prefixes each request path with libraryUrl.
 */
public class LibraryHttpAdapter {
    private String username;
    private String password;
    private String loginUrl;
    private LibraryHttpClientFactory libraryHttpClientFactory;
    private LibraryHttpClient libraryHttpClient;
    private String libraryUrl;
    private static final String ACTIVITY_PATH = "/activities";
    private static final String SCHEMA_PATH = "/schema";

    private final Log logger = LogFactory.getLog(getClass());

    public LibraryHttpAdapter() {}

    /**
     * This constructor leaves libraryHttpClientFactory and libraryUrl unset; set both through
     * their setters before calling login or any request method.
     */
    public LibraryHttpAdapter(String username, String password,
			String loginUrl) {
		super();
		this.username = username;
		this.password = password;
		this.loginUrl = loginUrl;
	}
	/**
	 * Must run before any other request method, since libraryHttpClient is null until then. Each
	 * call replaces the client with a new one.
	 */
	public boolean login()
	{
		libraryHttpClient = libraryHttpClientFactory.newInstance();
		boolean loggedIn = libraryHttpClient.login(loginUrl,username,password);
		// The new client stays assigned even when login fails, and the failure is only logged, so
		// callers must check the returned flag.
		if(!loggedIn)
		{
			logger.error("loggedIn = "+loggedIn);
		}
		return loggedIn;
	}
	
	public ActivityResult getPublishEntities( List<String> collectionIds,int pageNo, int pageSize)
	{
		// pageNo and pageSize are passed through unchanged; the client derives the result's total
		// and last page number from the response's Total header.
		return libraryHttpClient.getActivity(libraryUrl+ACTIVITY_PATH, collectionIds, pageNo, pageSize);
	}
	public ActivityResult getPublishEntitiesBeforeLastId(List<String> collectionIds,int lastId, int pageSize)
	{
		// Pages by the last entity id already seen rather than by page number.
		return libraryHttpClient.getActivityBeforeLastId(libraryUrl+ACTIVITY_PATH, collectionIds, lastId, pageSize);
	}
	public int getTotal(List<String> collectionIds)
	{
		return libraryHttpClient.getTotal(libraryUrl+ACTIVITY_PATH, collectionIds);
	}
	

    /**
     * The number of the last page, counted from 0: total 45 with pageSize 20 gives 2, total 40
     * gives 1. pageSize must be non-zero. A failed total lookup (-1) gives 0.
     */
    public int getLastActivityPageNo(List<String> collectionIds,int pageSize){
		int total = getTotal(collectionIds);
		if(total<=0)
			return 0;
		else
		{
			return (total - 1)/pageSize;
		}
    }
    
    public Schema getSchema(String cid)
    {
        // Both schema calls use the same URL and differ only in how the XML body is wrapped; each
        // returns null when the body cannot be parsed.
        return libraryHttpClient.getSchema(libraryUrl+SCHEMA_PATH, cid);
    }
    
    public SharedSchema getSharedSchema(String cid)
    {
        return libraryHttpClient.getSharedSchema(libraryUrl+SCHEMA_PATH, cid);
    }
	
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getLoginUrl() {
		return loginUrl;
	}
	public void setLoginUrl(String loginUrl) {
		this.loginUrl = loginUrl;
	}
	public LibraryHttpClientFactory getLibraryHttpClientFactory() {
		return libraryHttpClientFactory;
	}
	public void setLibraryHttpClientFactory(
			LibraryHttpClientFactory libraryHttpClientFactory) {
		this.libraryHttpClientFactory = libraryHttpClientFactory;
	}
	/**
	 * activityUrl and libraryUrl are the same field; either setter changes both getters.
	 */
	public String getActivityUrl() {
		return libraryUrl;
	}
	public void setActivityUrl(String activityUrl) {
		this.libraryUrl = activityUrl;
	}
	public String getLibraryUrl() {
		return libraryUrl;
	}
	public void setLibraryUrl(String libraryUrl) {
		this.libraryUrl = libraryUrl;
	}

}
