/*
 * Declares reads and writes of application configuration: fetching it whole, inserting or deleting
 * a named attribute, repopulating it, and purging or batch-inserting buy-link parameter and
 * buy-button property sets.
 */
package com.selmevia.insight.core.dao;

import com.selmevia.insight.core.domain.ApplicationConfiguration;

import java.sql.SQLException;
import java.util.List;

public interface ApplicationConfigurationDao {
    public ApplicationConfiguration getApplicationConfiguration();

    public void insertAttribute(String name, String value) throws SQLException;
    
    public void deleteAttribute(String name) throws SQLException;
    
	/**
	 * repopulateAppConfig and getApplicationConfiguration declare no checked exception, while
	 * every write method throws SQLException.
	 */
	public void repopulateAppConfig(); 
	
	public void purgeBuyLinkParamAttributes() throws SQLException;
	
	public void batchInsertBuyLinkParamAttributes(List<String> buyLinkCollectionIds, List<String> buyLinkParamNames, List<String> buyLinkParamSrcFields) throws SQLException;
	
	public void purgeBuyButtonProperties() throws SQLException;
	
	public void batchInsertBuyButtonProperties(List<String> buyButtonCollectionIds, List<String> buyButtonCustomText, List<String> buyButtonBaseUrls) throws SQLException;
   
}
