package com.selmevia.security.client.dao.cache;

import com.selmevia.insight.core.domain.cache.LRUCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.security.LunaAuthenticationInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.dao.DataAccessException;

public class AuthenticationInfoDAO implements Maintainable
{

	protected LRUCache authenticationInfoCache = new LRUCache();
	protected Log log = LogFactory.getLog(getClass());
	protected int maxCacheSize = 5000;
	private boolean initialized = false;
	
	
	public LunaAuthenticationInfo getAuthenticationInfo(String sessionId)throws DataAccessException
	{
		return (LunaAuthenticationInfo)this.authenticationInfoCache.get(sessionId);
	}
	
	public void saveAuthenticationInfo(Object principal, LunaAuthenticationInfo authcInfo) throws DataAccessException
	{
		authenticationInfoCache.put(principal, authcInfo);
	}
	
	public LRUCache getAuthenticationInfoCache() 
	{
		return authenticationInfoCache;
	}
	
	public void setAuthenticationInfoCache(LRUCache authenticationInfoCache) 
	{
		this.authenticationInfoCache = authenticationInfoCache;
	}
	
	/***
	 * Initializes the DAO caches.
	 *
	 */
	public synchronized void initialize()
	{
		//make sure this method gets run only once
		if (!initialized)
		{
	        log.debug("initializing AuthenticationInfoDao");
	        
	        initializeAuthenticationInfos();
	        
	        initialized = true;
		}
	}
	
	private void initializeAuthenticationInfos() throws ClassCastException {
		authenticationInfoCache = new LRUCache(maxCacheSize);
	}

	/**
	 * Sets the maximum size of the authentication info LRU cache.
	 * 
	 * @param maxCacheSize is the maxiumu number of items in the cache.
	 */
	public void setMaxCacheSize(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
	}
	
	public void endMaintenance() throws Exception {
		
		//re-initialize the component
		initialize();
	}

	public void startMaintenance() throws Exception {
		
		//purge and set the initialize flag in a suspended state
		authenticationInfoCache.purge();
		
		//turn on the suspend initalized trigger
		initialized=false;
		
	}
	
	public void purge() throws Exception {
		//purge the cache
		authenticationInfoCache.purge();
	}
	

}
