/*
 * Loads the application configuration from a key/value table, whose rows carry "attribute" and
 * "attributeValue", into an ApplicationConfiguration object, and offers writes that change that
 * table. populateAppConfig reads every row and routes each one by key prefix to an indexed or
 * keyed adder; any other key goes to a bean property setter. The finished object then replaces the
 * shared field. Every write method runs its SQL and then reloads through initialize, so readers
 * see table changes only after that reload. The write methods take the table name from the loaded
 * object's class, so a load must have happened first.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.ApplicationConfigurationDao;
import com.selmevia.insight.core.domain.ApplicationConfiguration;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.dao.DataRetrievalFailureException;

public class JdbcApplicationConfigurationDao extends JdbcBaseDao implements ApplicationConfigurationDao, Maintainable {

	/**
	 * Each constant's attribute name is either a full row key or a prefix to which an index or
	 * suffix is appended, e.g. "dcid" plus 2 gives the key "dcid2".
	 */
	public enum ConfigurationAttributes {
		PUBLIC_CONTENT_URL_PREFIX("publicContentUrl"), DISTRIBUTED_CONTENT_IDENTITY_PREFIX(
				"dcid"), DISTRIBUTED_CONTENT_PASSWORD_PREFIX("dcpw"), BUY_LINK_PARAM_NAME(
				"buyLinkParamName"), BUY_LINK_PARAM_SRC_FIELD("buyLinkParamSrcField"), BUY_LINK_COLLECTION_ID(
				"buyLinkCollectionId"), BUY_BUTTON_COLLECTION_ID("buyButtonCollectionId"), BUY_BUTTON_CUSTOM_TEXT(
				"buyButtonCustomText"), BUY_LINK_BASE_URL("buyLinkBaseUrl"), BUY_BUTTON_BASE_URL(
				"buyButtonBaseUrl"), META_KEYWORDS_PREFIX("metaKeywords"), META_DESCRIPTION_PREFIX(
				"metaDescription"), THUMB_FACET_LABEL_PREFIX("thumbnailFacetLabel"), OAI_ORDERED_STANDARD_NAME(
				"oaiOrderedStandardName"), OAI_ORDERED_DC_FIELD("oaiOrderedDCField"), // dcSimple
																						// field
																						// names
																						// name
																						// ordered
																						// in
																						// dc
																						// oaidc
																						// format
				OAI_ORDERED_STANDARD_FIELDS("oaiOrderedStandardFields");

		protected String attributeName;

		ConfigurationAttributes(String attributeName) {
			this.attributeName = attributeName;
		}

		public String getAttributeName() {
			return attributeName;
		}
	}

	/**
	 * Holds the last fully built configuration and stays null until the first load. It is volatile
	 * so threads calling getApplicationConfiguration without the lock see the newest object once
	 * it is swapped in.
	 */
	protected volatile ApplicationConfiguration applicationConfigurationInstance;

	/**
	 * Synchronized so two reloads cannot interleave. If the query fails, the field keeps its
	 * previous object, because populateAppConfig assigns it only at the end. The SQLException is
	 * rethrown wrapped in Spring's unchecked DataRetrievalFailureException.
	 */
	protected synchronized void initialize() throws DataRetrievalFailureException {
		try {
			populateAppConfig();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new DataRetrievalFailureException(
					"Unexpected error, unable to load application configuration information! Does the table exist?",
					e);
		}
	}

	@Override
	public void repopulateAppConfig() {
		initialize();
	}

	/**
	 * Rows with an empty attribute or a null value are skipped. Branches are tried in order and
	 * the first prefix match wins. Numbered kinds parse the text after the prefix with
	 * NumberUtils.toInt, which gives 0 for text that is not a number, so a row
	 * "buyLinkCollectionIdx" is stored at index 0.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void populateAppConfig() throws SQLException {
		// A new object is filled first and only then replaces the previous one, so entries from deleted
		// rows never survive a reload.
		ApplicationConfiguration applicationConfigurationInstance = new ApplicationConfiguration(); // refresh in a clean manner.
		String appConfigQuery = "SELECT * FROM " + getMetadataBean(
				applicationConfigurationInstance.getClass()).getTableName();
		// Each map in the list is one table row, read below by the keys "attribute" and
		// "attributeValue".
		List<Map<String, Object>> attributeList = (List) constructObject(appConfigQuery);
		Object doMapObj = null;
		String key = null;
		Object value = null;
		int index = 0;
		for (Map<String, Object> attribute : attributeList) {
			try {
				// A non-String attribute column makes this cast throw; that is caught at the
				// bottom of the loop and logged like any other row failure.
				key = (String) attribute.get("attribute");
				if (StringUtils.isNotEmpty(key)) {
					value = attribute.get("attributeValue");
					if (value != null) {
						// TODO seems like this is getting pretty gigantic, what are some contingencies that
						// would better improve legibility and maintenance like schema reduction or something?
						if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.PUBLIC_CONTENT_URL_PREFIX.getAttributeName())) {
							// Public content URLs take no index; every matching row is added with
							// its value turned into text by String.valueOf.
							applicationConfigurationInstance.addContentDistributionUrl(String.valueOf(value));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.DISTRIBUTED_CONTENT_IDENTITY_PREFIX.getAttributeName())) {
							// Example: key "dcid3" leaves "3" after the four-character prefix, so
							// the index is 3 and the password is looked up in the row "dcpw3". A
							// missing password row passes null. The dcpw rows themselves match no
							// branch here and reach the bean setter below.
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.DISTRIBUTED_CONTENT_IDENTITY_PREFIX
									.getAttributeName().length()));
							applicationConfigurationInstance.addPublicContentRecipient((String) value,
									(String) getFirstValueFromMap(attributeList,
											ConfigurationAttributes.DISTRIBUTED_CONTENT_PASSWORD_PREFIX.getAttributeName() + index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.META_DESCRIPTION_PREFIX.getAttributeName())) {
							// Here index holds the prefix length, not a number:
							// "metaDescriptionen" yields the suffix "en" as the key for the
							// description.
							index = ConfigurationAttributes.META_DESCRIPTION_PREFIX.getAttributeName().length();
							applicationConfigurationInstance.addMetaDescription(key.substring(index), (String) value);
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.THUMB_FACET_LABEL_PREFIX.getAttributeName())) {
							index = ConfigurationAttributes.THUMB_FACET_LABEL_PREFIX.getAttributeName().length();
							applicationConfigurationInstance.addThumbnailFacetLabel(key.substring(index),
									(String) value);
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.META_KEYWORDS_PREFIX.getAttributeName())) {
							index = ConfigurationAttributes.META_KEYWORDS_PREFIX.getAttributeName().length();
							applicationConfigurationInstance.addMetaKeywords(key.substring(index), (String) value);
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_LINK_PARAM_NAME.getAttributeName())) {
							// The stored value is re-read through getFirstValueFromMap using the
							// rebuilt key, e.g. "buyLinkParamName1" for index 1, rather than taken
							// from this row's value.
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.BUY_LINK_PARAM_NAME
									.getAttributeName().length()));
							applicationConfigurationInstance.addBuyLinkParamName(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.BUY_LINK_PARAM_NAME.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_LINK_PARAM_SRC_FIELD.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.BUY_LINK_PARAM_SRC_FIELD
									.getAttributeName().length()));
							applicationConfigurationInstance.addBuyLinkParamSrcField(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.BUY_LINK_PARAM_SRC_FIELD.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_LINK_COLLECTION_ID.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.BUY_LINK_COLLECTION_ID
									.getAttributeName().length()));
							applicationConfigurationInstance.addBuyLinkCollectionId(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.BUY_LINK_COLLECTION_ID.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_BUTTON_COLLECTION_ID.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.BUY_BUTTON_COLLECTION_ID
									.getAttributeName().length()));
							applicationConfigurationInstance.addBuyButtonCollectionId(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.BUY_BUTTON_COLLECTION_ID.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_BUTTON_CUSTOM_TEXT.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.BUY_BUTTON_CUSTOM_TEXT
									.getAttributeName().length()));
							applicationConfigurationInstance.addBuyButtonCustomText(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.BUY_BUTTON_CUSTOM_TEXT.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.OAI_ORDERED_DC_FIELD.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.OAI_ORDERED_DC_FIELD
									.getAttributeName().length()));
							applicationConfigurationInstance.addOaiOrderedDCField(index, (String) getFirstValueFromMap(
									attributeList, ConfigurationAttributes.OAI_ORDERED_DC_FIELD.getAttributeName()
											+ index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.OAI_ORDERED_STANDARD_FIELDS.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.OAI_ORDERED_STANDARD_FIELDS
									.getAttributeName().length()));
							applicationConfigurationInstance.addOaiOrderedStandardFields(index, (String) getFirstValueFromMap(
									attributeList,
									ConfigurationAttributes.OAI_ORDERED_STANDARD_FIELDS.getAttributeName() + index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.OAI_ORDERED_STANDARD_NAME.getAttributeName())) {
							index = NumberUtils.toInt(key.substring(ConfigurationAttributes.OAI_ORDERED_STANDARD_NAME
									.getAttributeName().length()));
							applicationConfigurationInstance.addOaiOrderedStandardName(index, (String) getFirstValueFromMap(
									attributeList,
									ConfigurationAttributes.OAI_ORDERED_STANDARD_NAME.getAttributeName() + index));
						} else if (ParsingUtils.startsWithIgnoreCaseTrim(key,
								ConfigurationAttributes.BUY_BUTTON_BASE_URL.getAttributeName())) {
							// Unlike the other numbered kinds, a bare "buyButtonBaseUrl" key with
							// no suffix is dropped here: it is neither stored by index nor passed
							// to the bean setter.
							String s = key.substring(ConfigurationAttributes.BUY_BUTTON_BASE_URL
									.getAttributeName().length());
							if (StringUtils.isNotBlank(s)) {
								index = NumberUtils.toInt(s);
								applicationConfigurationInstance.addBuyButtonBaseUrls(index, (String) getFirstValueFromMap(
										attributeList,
										ConfigurationAttributes.BUY_BUTTON_BASE_URL.getAttributeName() + index));
							}
						} else {
							// any other attribute is mapped directly onto the bean property of the same name
							if (doMapObj == null) {
								doMapObj = applicationConfigurationInstance;
							}

							// BeanUtils.setProperty converts the value to the property's type; any
							// exception it raises is caught below.
							BeanUtils.setProperty(doMapObj, key, value);
						}
					}
				}
			} catch (Exception e) {
				// A failing row is logged and skipped, so one bad entry does not abort the whole
				// reload.
				log.error("Unable to set attribute to app config: [" + key + "]", e);
			}
		}
		// Publishing the new object in one assignment means readers never see a half-filled
		// configuration.
		this.applicationConfigurationInstance = applicationConfigurationInstance;
	}

	/**
	 * Linear, case-insensitive scan for the first row whose attribute equals key. It returns that
	 * row's attributeValue, or null if the list is null or no row matches. With duplicate
	 * attribute rows, the first in query order wins.
	 */
	protected Object getFirstValueFromMap(List<Map<String, Object>> attributeList, String key) {
		if (attributeList != null) {
			for (@SuppressWarnings("rawtypes")
			Map map : attributeList) {
				if (map != null && StringUtils.equalsIgnoreCase((String) map.get("attribute"), key)) {
					return map.get("attributeValue");
				}
			}
		}
		return null;
	}

	@Override
	public void deleteAttribute(String attribute) throws SQLException {
		// Removes every row with this exact attribute, then reloads so the in-memory object drops
		// it too.
		String appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE=" + convertInput(attribute);
		doUpdateOrSimpleInsert(appConfigQuery);
		repopulateAppConfig();
	}
	
	@Override
	public void purgeBuyButtonProperties() throws SQLException {
		// Three prefix deletes clear all indexed buy-button rows: collection ids, custom texts and
		// base URLs. Each runs as its own statement, followed by a single reload.
		String appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_BUTTON_COLLECTION_ID.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_BUTTON_CUSTOM_TEXT.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_BUTTON_BASE_URL.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		repopulateAppConfig();
	}
	
	@Override
	public void purgeBuyLinkParamAttributes() throws SQLException {
		// The buy-link counterpart: collection ids, parameter names and source fields are cleared
		// by prefix, then the configuration is reloaded once.
		String appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_LINK_COLLECTION_ID.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_LINK_PARAM_NAME.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		appConfigQuery = "DELETE FROM " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " WHERE ATTRIBUTE LIKE '" + ConfigurationAttributes.BUY_LINK_PARAM_SRC_FIELD.getAttributeName() + "%'";
		doUpdateOrSimpleInsert(appConfigQuery);
		repopulateAppConfig();
	}
	
	@Override
	public void insertAttribute(String attribute, String value) throws SQLException {
		// Always adds a new row without checking for an existing one. It reloads the whole
		// configuration after each insert, so batch callers trigger one reload per row.
		String appConfigQuery = "INSERT INTO " + getMetadataBean(applicationConfigurationInstance.getClass()).getTableName() 
				+ " (ATTRIBUTE, ATTRIBUTEVALUE) VALUES (" + convertInput(attribute) 
				+ "," + convertInput(value) + ")";
		doUpdateOrSimpleInsert(appConfigQuery);
		repopulateAppConfig();
	}
	
	@Override
	public void batchInsertBuyButtonProperties(List<String> buyButtonCollectionIds, List<String> buyButtonCustomText,
			List<String> buyButtonBaseUrls) throws SQLException {
		// The list position becomes the key suffix. Example: ids ["a","b"], texts ["Buy"], urls []
		// inserts buyButtonCustomText0="Buy" and buyButtonCollectionId0="a". Index 1 has neither
		// text nor URL, so nothing is written for it. Indices with a null id are skipped.
		for (int i=0; i < buyButtonCollectionIds.size(); i++) {
			if (buyButtonCollectionIds.get(i) != null) {				
				try {
					// make a giant assumption that we can start at zero, this whole method will 
					// need to change it we explicitly need ordering or something a bit more 
					// sophisticated (need to see if we really need this).   Value must also be
					// populated if we are using the ordered method 
					boolean isChanged = false;
					if (buyButtonCustomText.size() > i && StringUtils.isNotEmpty(buyButtonCustomText.get(i))) {
						insertAttribute(ConfigurationAttributes.BUY_BUTTON_CUSTOM_TEXT.getAttributeName() + i, buyButtonCustomText.get(i));
						isChanged = true;
					}
					if (buyButtonBaseUrls.size() > i && StringUtils.isNotEmpty(buyButtonBaseUrls.get(i))) {
						insertAttribute(ConfigurationAttributes.BUY_BUTTON_BASE_URL.getAttributeName() + i, buyButtonBaseUrls.get(i));
						isChanged = true;
					}
					// The collection id row is written last and only if a text or URL row was
					// written, so an id never stands alone.
					if (isChanged) {
						insertAttribute(ConfigurationAttributes.BUY_BUTTON_COLLECTION_ID.getAttributeName() + i, buyButtonCollectionIds.get(i));
					}
				} catch (SQLException s) {
					// A failure is logged and the loop moves on to the next index; rows already
					// inserted for this index stay in the table.
					log.error("Could not insert entry for index " + i + ": "
							+ "buyButtonCustomText-" + (buyButtonCustomText.size() > i ? buyButtonCustomText.get(i) : null) + " "
							+ "buyButtonBaseUrls-" + (buyButtonBaseUrls.size() > i ? buyButtonBaseUrls.get(i) : null) + " "
							+ "buyButtonCollectionIds-" + buyButtonCollectionIds.get(i), s);
				}
			}
		}
		repopulateAppConfig();
	}

	@Override
	public void batchInsertBuyLinkParamAttributes(List<String> buyLinkCollectionIds, List<String> buyLinkParamNames,
			List<String> buyLinkParamSrcFields) throws SQLException {
		// Only indices present in all three lists are written; extra entries in the longer name or
		// source-field lists are ignored.
		for (int i=0; i < buyLinkCollectionIds.size(); i++) {
			if (buyLinkParamNames.size() > i && buyLinkParamSrcFields.size() > i) {
				try {
					// make a giant assumption that we can start at zero, this whole method will 
					// need to change it we explicitly need ordering or something a bit more 
					// sophisticated (need to see if we really need this). 
					insertAttribute(ConfigurationAttributes.BUY_LINK_COLLECTION_ID.getAttributeName() + i, buyLinkCollectionIds.get(i));
					insertAttribute(ConfigurationAttributes.BUY_LINK_PARAM_NAME.getAttributeName() + i, buyLinkParamNames.get(i));
					insertAttribute(ConfigurationAttributes.BUY_LINK_PARAM_SRC_FIELD.getAttributeName() + i, buyLinkParamSrcFields.get(i));
				} catch (SQLException s) {
					log.error("Could not insert entry for index " + i + ": "
							+ "buyLinkCollectionIds-" + buyLinkCollectionIds.get(i) + " "
							+ "buyLinkParamNames-" + buyLinkParamNames.get(i) + " "
							+ "buyLinkParamSrcFields-" + buyLinkParamSrcFields.get(i), s);
					// Unlike the buy-button batch, the first failure stops the loop and
					// propagates. Rows from earlier indices remain in the table.
					throw s;
				}
			}
		}
		// Skipped when an insert throws, but each insertAttribute has already reloaded after its
		// own row.
		repopulateAppConfig();
	}

	@Override
	public ApplicationConfiguration getApplicationConfiguration() {
		// Returns null before the first load. Until the next reload, every caller gets this same
		// object.
		return applicationConfigurationInstance;
	}

	/**
	 * Nothing needs pausing when maintenance starts; the reload happens in endMaintenance.
	 */
	@Override
	public void startMaintenance() throws Exception {
		//nothing to do;
	}

	@Override
	public void endMaintenance() throws Exception {
		// Reloading after maintenance picks up any table changes made in the meantime.
		initialize();
	}

}
