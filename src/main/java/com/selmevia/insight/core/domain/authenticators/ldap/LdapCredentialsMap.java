package com.selmevia.insight.core.domain.authenticators.ldap;

import com.talrabex.insight.client.security.ldap.LDAPAuthenticationSearchImpl;
import com.talrabex.insight.client.security.ldap.SearchAttributes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre>
 * Map LdapCredentials conditions to strings listed in mappedValues.
 * Assume all the conditions are for attribute values of the last ldap search.
 *
 * Example:
 *
 * samAccountName=smith ==> Analyst
 * samAccountName=brown ==> Administrator
 * samAccountName=wilson ==> Viewer
 *
 * The condition at index i maps to the value at index i of mappedValues.
 */
public class LdapCredentialsMap extends LDAPAuthenticationSearchImpl implements
		LdapSearchMap {

	protected List<String> conditions = null; // condition strings of the form attribute=valuePattern
	protected List<String> mappedValues = null;

	protected Pattern conditionPattern;
	// pattern of comparison expression (stringAttribute=stringValue)

	protected List<Pattern> conditionValuePatterns = null;

	public final Log logger = LogFactory.getLog(this.getClass());

	public LdapCredentialsMap() {
		super();
		// Group 1 is the attribute: non-space characters other than '='. Group 2 is everything
		// after the first '='. For example, "RoleAttribute = Asia.*" gives "RoleAttribute" and
		// "Asia.*". Group 2 is greedy, so trailing spaces stay in it until the trim below.
		this.conditionPattern = Pattern.compile("\\s*([\\S&&[^=]]+)\\s*=\\s*(.+)\\s*");
	}

	public List<String> getConditions() {
		return this.conditions;
	}

	public List<String> getMappedValues() {
		return this.mappedValues;
	}

	public void setConditions(List<String> conditions) {
		this.conditions = conditions;
	}

	public void setMappedValues(List<String> values) {
		this.mappedValues = values;
	}

	/*
	 * Get "conditionAttribute" and "conditionValue" part from conditions.get(i) string,
	 * which is a pattern of comparison expression like "RoleAttribute = admin",
	 *                                              or "RoleAttribute = Asia.*".
	 *
	 * TODO: currently handling only "equal" (=) comparison, not handling operators like >, <,
	 *   !=, or expressions of multiple conditions like  (a = b) && (x != c) , etc.
	 *
	 * @param i
	 *     the ith member of "this.conditions" list.
	 * @return  string array "{ conditionAttribute, conditionValue }",
	 *     both null if the condition does not match the pattern
	 */
	protected String[] getConditionAttributeValue(int i) {
		this.logger.debug("getConditionAttributeValue(..)");
		String[] pair = new String[2];
		// Throws IndexOutOfBoundsException when i is past the end of conditions.
		String c = (this.conditions.get(i)); // get condition attribute value string at i
		String attr = null;
		String value = null;
		this.logger.debug("getConditionAttributeValue: condition c = " + c);
		Matcher m = this.conditionPattern.matcher(c);
		if (m.find()) {
			attr = m.group(1);
			if (attr != null) {
				attr = attr.trim();
			}
			value = m.group(2);
			if (value != null) {
				value = value.trim();
			}
			this.logger.debug("getConditionAttributeValue(..): attr = " + attr + " value = " + value);
		} else {
			this.logger.debug("getConditionAttributeValue(..): could not find the pattern: " + this.conditionPattern.pattern());
		}
		pair[0] = attr;
		pair[1] = value;
		return pair;
	}

	protected synchronized void createConditionValuePatterns() {
		// Patterns are built only on the first call. Conditions set after that keep the patterns
		// already compiled.
		if (this.conditionValuePatterns == null) {
			this.conditionValuePatterns = new ArrayList<Pattern>();
			for (int i = 0; i < this.conditions.size(); i++) {
				String[] pair = this.getConditionAttributeValue(i);
				String conditionValue = pair[1];
				Pattern p = (conditionValue != null) ? Pattern.compile(conditionValue) : null;
				// Entry i of this list belongs to conditions entry i. mapValue looks patterns up
				// by that shared index.
				this.conditionValuePatterns.add(p);
			}
		}
	}

	/*****************************************************
	 *  Map conditions to mappedValues string.
	 *  TODO: not handling logic operators (and "&&", or "||") for multiple conditions.
	 * @param username
	 * @param password
	 * @param dn if not empty, used as the security principal for the search
	 * @return   the mapped value of the first matching condition,
	 *         or -1 if no condition matches.
	 */
	public Object mapValue(String username, String password, String dn) {

		this.logger.debug("mapValue(..)");

		this.createConditionValuePatterns();

		// This is an Integer, so callers get either a mapped String or the Integer -1.
		Object mapValue = -1; // default when no condition matches

		Hashtable initialEnv = new Hashtable();
		List<SearchAttributes> searchAttributesList = new ArrayList<SearchAttributes>();
		this.populateSearchConditions(searchAttributesList, username);
		this.initEnvForLogin(username, password, this.activeDirectory, initialEnv);
		// Must run after initEnvForLogin so that a non-empty dn replaces the principal set there.
		if (dn != null && dn.length() > 0) {
			initialEnv.put(Context.SECURITY_PRINCIPAL, dn);
		}

		try {

			this.precedingSearches(searchAttributesList, initialEnv);

			SearchAttributes searchAttrs = this.getLastSearchAttributes(searchAttributesList);

			// Loop over the conditions; break out at the first match.

			this.logger.debug("mapValue(..): conditions.size() = " + this.conditions.size());

			for (int i = 0; i < this.conditions.size(); i++) {
				String[] pair = this.getConditionAttributeValue(i);
				String conditionAttr = pair[0];
				String conditionValue = pair[1];
				this.logger.debug("mapValue condition attribute = " + conditionAttr +
					", condition Value = " + conditionValue);
				if (conditionAttr != null) { // check if has attribute and pattern
					if (searchAttrs.hasAttributeValue(conditionAttr, this.conditionValuePatterns.get(i))) {
						// The first match wins, so the order of conditions sets priority. If
						// mappedValues is shorter than conditions, the lookup throws and -1 is
						// returned.
						mapValue = this.mappedValues.get(i);
						break;
					}
				}
			}

		} catch (IndexOutOfBoundsException ie) {
			// Any failure in the search or lookup is logged and not rethrown. The result stays -1.
			this.logger.error("mapValue(..): Error: Check ldapCredentialsMap's conditions of the configuration file, message = " + ie.getMessage());
			ie.printStackTrace();
		} catch (Exception e) {
			this.logger.error("mapValue(..): Error: message = " + e.getMessage());
			e.printStackTrace();
		}

		this.logger.debug("mapValue(..): mapValue = " + mapValue);

		return mapValue;
	}
}
