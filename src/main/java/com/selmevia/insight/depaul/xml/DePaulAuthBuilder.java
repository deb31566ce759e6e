/*
 * Parses an authentication XML response with JDOM into an Auth. Each public build overload creates
 * a fresh parser and passes the parsed document to the shared build(Document). That method picks
 * the first status, message, EmplID and FullName elements found anywhere in the tree. It also
 * turns every Role element into a Role whose priority is looked up by the element's text in
 * rolePriorityMap. The map is the only state shared between calls, and its setter replaces it
 * wholesale.
 */
package com.selmevia.insight.depaul.xml;

import com.selmevia.insight.depaul.domain.Auth;
import com.selmevia.insight.depaul.domain.Role;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class DePaulAuthBuilder implements AuthBuilder {
	protected Log logger = LogFactory.getLog(getClass());
	/**
	 * Keys are matched against the exact, untrimmed text of Role elements, so case and surrounding
	 * whitespace matter.
	 */
	protected Map<String, Integer> rolePriorityMap = new HashMap<String, Integer>();

	public DePaulAuthBuilder() {
	}

	public Map<String, Integer> getRolePriorityMap() {
		return rolePriorityMap;
	}

	public void setRolePriorityMap(Map<String, Integer> rolePriorityMap) {
		this.rolePriorityMap = rolePriorityMap;
	}

	// non-validating builder that does not resolve external entities
	protected SAXBuilder createBuilder() {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return builder;
	}

	/**
	 * This overload is not declared in AuthBuilder, so only callers holding the concrete type can
	 * parse XML from a string.
	 */
	public Auth build(String xml) throws Exception {
		SAXBuilder builder = createBuilder();
		StringReader reader = new StringReader(xml);
		Document doc = builder.build(reader);
		return this.build(doc);
	}

	public Auth build(File file) throws Exception {
		SAXBuilder builder = createBuilder();
		Document doc = builder.build(file);
		return this.build(doc);
	}

	public Auth build(InputStream inputStream) throws Exception {
		SAXBuilder builder = createBuilder();
		Document doc = builder.build(inputStream);
		return this.build(doc);
	}

	public Auth build(Reader reader) throws Exception {
		SAXBuilder builder = createBuilder();
		Document doc = builder.build(reader);
		return this.build(doc);
	}

	/**
	 * Parse errors are thrown by the SAXBuilder in the public overloads before this point, and
	 * they reach the caller unchanged.
	 */
	protected Auth build(Document doc) throws Exception {
		Auth auth = new Auth();
		// "//status" searches the whole document, and only the first match in document order is
		// used.
		Element status = (Element) XPath.selectSingleNode(doc, "//status");
		if (status != null) {
			// Text that parseInt rejects, such as "ok" or " 1" with a leading space, is silently
			// ignored and leaves status at -1.
			try {
				auth.setStatus(Integer.parseInt(status.getText()));
			} catch (Exception e) {
			}
		}
		// A missing message, EmplID or FullName element leaves that field null.
		Element message = (Element) XPath.selectSingleNode(doc, "//message");
		if (message != null) {
			auth.setMessage(message.getText());
		}
		Element emplId = (Element) XPath.selectSingleNode(doc, "//EmplID");
		if (emplId != null) {
			auth.setEmplId(emplId.getText());
		}
		Element fullName = (Element) XPath.selectSingleNode(doc, "//FullName");
		if (fullName != null) {
			auth.setFullName(fullName.getText());
		}

		List roleList = XPath.selectNodes(doc, "//Role");
		// The LinkedHashSet keeps Role elements in document order.
		Set<Role> set = new LinkedHashSet<Role>();
		if (roleList != null) {
			Iterator it = roleList.iterator();
			Role role = null;
			while (it.hasNext()) {
				Element roleElement = (Element) it.next();
				String roleName = roleElement.getText();
				// A name missing from the map (empty unless set) gets a null priority.
				Integer priority = this.rolePriorityMap.get(roleName);
				role = new Role(roleName, priority);
				set.add(role);
			}
		}
		// The roles are always replaced with a non-null set, which is empty when no Role element
		// exists; this keeps the size call below safe.
		auth.setRoles(set);
		if (logger.isDebugEnabled()) {
			logger.debug("Status = " + auth.getStatus());
			logger.debug("Message = " + auth.getMessage());
			logger.debug("EmplId = " + auth.getEmplId());
			logger.debug("FullName = " + auth.getFullName());
			logger.debug("Roles size = " + auth.getRoles().size());
			if (logger.isDebugEnabled()) {
				if (auth.getRoles() != null) {
					Iterator<Role> it = auth.getRoles().iterator();
					while (it.hasNext()) {
						Role role = it.next();
						logger.debug("build(..): role = " + role.getName());
					}
				}
			}
		}
		return auth;
	}

	/**
	 * Parses the file named by the first argument and discards the result, so output appears only
	 * through debug logging. Running it without arguments throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Exception  {
		DePaulAuthBuilder dePaulAuthBuilder = new DePaulAuthBuilder();
		dePaulAuthBuilder.build(new File(args[0]));
	}
}
