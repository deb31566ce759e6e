/*
 * Converts an object graph into a JDOM tree of bean, property, list, ref and value elements under
 * one root. Properties are read through a commons BeanMap: text, numbers, booleans and dates
 * become value attributes, enums their string form, arrays and collections become lists through
 * addListElements, and any other object is serialized recursively as its own bean and referenced
 * by a generated name. constrcutXmlElement and addListElements call each other and share the same
 * root, so all beans end up as flat siblings, each nested bean added before the bean that
 * references it.
 */
package com.selmevia.insight.core.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Date;

import org.apache.commons.beanutils.BeanMap;
import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

public class XmlUtils {

	/**
	 * Prepended to names of beans created for list items, e.g. "Li" + "p0" + "0" gives "Lip00".
	 */
	protected static final String LIST_PREFIX = "Li";
	/**
	 * BeanMap exposes getClass() as a property named "class"; without this filter its Class value
	 * would be serialized as a nested bean.
	 */
	protected static final String[] COMMON_UNWANTED_BEAN_PROPERTIES = new String[]{"class"};

	/**
	 * Starts a new "beans" root, skips no extra properties and ignores the class property.
	 */
	public static Element constrcutXmlElement(Object bean, String beanName) throws IllegalArgumentException {
		Element root = new Element("beans");
		return constrcutXmlElement(bean, beanName, root, null, true);
	}

	public static Element constrcutXmlElement(Object bean, String beanName, String[] skipProperties) throws IllegalArgumentException {
		Element root = new Element("beans");
		return constrcutXmlElement(bean, beanName, root, skipProperties, true);
	}

	public static Element constrcutXmlElement(Object bean, String beanName, Element root) throws IllegalArgumentException {
		return constrcutXmlElement(bean, beanName, root, null, true);
	}

	/**
	 * An empty bean name or a null root throws; a null bean returns the root untouched.
	 */
	public static Element constrcutXmlElement(Object bean, String beanName, Element root, String[] skipProperties, boolean ignoreCommonBeanProperties) throws IllegalArgumentException {

		if (StringUtils.isEmpty(beanName)) {
			throw new IllegalArgumentException("Bean Name can not be empty or null!");
		}

		if (root == null) {
			throw new IllegalArgumentException("Root Element cannot be null!");
		}

		if (bean != null) {
			// One counter numbers both list and nested-bean names for this bean. Example: bean "p"
			// gives "p0", "p1" in property order.
			int refCount = 0;

			Element newBean = new Element("bean");
			newBean = new Element("bean");
			newBean.setAttribute("id", beanName);
			newBean.setAttribute("class", bean.getClass().getName());

			BeanMap data = new BeanMap(bean);
			Element element2 = null;

			Object value = null;
			for (Object key : data.keySet()) {

				// Matched case-insensitively, and the same skip list is passed to every nested
				// bean and list item.
				if (ParsingUtils.equalsIgnoreCase(String.valueOf(key), skipProperties)) {
					continue;
				}

				value = data.get(key);

				if (value == null) {
					continue;
				}
				else if ((value instanceof CharSequence) || (value instanceof Number) || (value instanceof Boolean) || (value instanceof Date)) {
					// Values whose string form is empty produce no property element.
					if (StringUtils.isNotEmpty(String.valueOf(data.get(key)))) {
						element2 = new Element("property");
						element2.setAttribute("name", String.valueOf(key));
						element2.setAttribute("value", String.valueOf(data.get(key)));
						newBean.addContent(element2);
					}
					continue;
				}
				else if (value instanceof Enum) {
					element2 = new Element("property");
					element2.setAttribute("name", String.valueOf(key));
					element2.setAttribute("value", String.valueOf(data.get(key)));
					newBean.addContent(element2);
					continue;
				}
				else if (value.getClass().isArray() || value instanceof Collection) {
					element2 = new Element("property");
					element2.setAttribute("name", String.valueOf(key));

					Element list = new Element("list");
					// The list's base name uses the shared counter, and its items are named from
					// it, e.g. list "p0" yields item beans "Lip00", "Lip01".
					addListElements(root, list, value, beanName + refCount, skipProperties, ignoreCommonBeanProperties);
					refCount++;
					element2.addContent(list);
					newBean.addContent(element2);
					continue;
				}
				else {
					// The class filter is checked only here, the branch any non-simple, non-list
					// value reaches.
					if (ignoreCommonBeanProperties && ParsingUtils.equalsIgnoreCase(String.valueOf(key), COMMON_UNWANTED_BEAN_PROPERTIES)) {
						continue;
					}

					String refName = beanName + refCount;
					refCount++;

					element2 = new Element("property");
					element2.setAttribute("name", String.valueOf(key));
					element2.setAttribute("ref", refName);
					newBean.addContent(element2);

					// Added to root during recursion, before this bean is appended below.
					constrcutXmlElement(value, refName, root, skipProperties, ignoreCommonBeanProperties);
					continue;
				}
			}

			if (newBean != null) {
				root.addContent(newBean);
			}
		}

		return root;
	}

	/**
	 * Collections are turned into arrays, and Array.get boxes primitive array elements, e.g. int
	 * values become Integers written as value text. Null and enum items are left out of the list,
	 * unlike enum properties. Each list restarts its item counter at 0.
	 */
	protected static void addListElements(Element root, Element list, Object listValues, String beanName, String[] skipProperties, boolean ignoreCommonBeanProperties) {

		if (listValues instanceof Collection) {
			listValues = ((Collection) listValues).toArray();
		}

		if (listValues.getClass().isArray()) {
			Object[] values = new Object[Array.getLength(listValues)];
			for (int i = 0; i < values.length; i++) {
				values[i] = Array.get(listValues, i);
			}
			Element listItem = null;
			int refCount = 0;

			for (Object value : values) {

				if (value == null) {
					continue;
				}
				else if ((value instanceof CharSequence) || (value instanceof Number) || (value instanceof Boolean) || (value instanceof Date)) {

					// Items are written as element text rather than an attribute, and empty
					// strings are kept here, unlike simple properties.
					listItem = new Element("value");
					listItem.addContent(String.valueOf(value));
					list.addContent(listItem);
					continue;
				}
				else if (value instanceof Enum) {
					continue;
				}
				else {
					String refName = LIST_PREFIX + beanName + refCount;
					refCount++;

					listItem = new Element("ref");
					listItem.setAttribute("bean", refName);
					list.addContent(listItem);

					constrcutXmlElement(value, refName, root, skipProperties, ignoreCommonBeanProperties);
					continue;
				}
			}
		}
	}

}
