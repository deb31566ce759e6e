/*
 * Reshapes dom4j template trees. normalize flattens fields and entity wrappers into their parent,
 * and orderElements sorts and renumbers children by their order attribute. The other methods
 * rename elements, gather field or entity names, or strip id attributes by walking nested entity
 * elements. Field names that are moved or collected pass through Template.cleanName.
 */
package com.selmevia.orion.editor.util;

import com.selmevia.orion.editor.domain.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class XmlUtil {

	private static final Logger log = Logger.getLogger(XmlUtil.class);

	/**
	 * A missing or non-numeric order attribute counts as -1, so that element sorts before the
	 * numbered ones.
	 */
	private static Comparator sortByOrder = new Comparator() {
		public int compare(Object c1, Object c2) {
			int order1 = 0;
			int order2 = 0;

			try {
				order1 = Integer.parseInt(((Element) c1).attributeValue("order"));
			} catch (Exception e) {
				order1 = -1;
			}

			try {
				order2 = Integer.parseInt(((Element) c2).attributeValue("order"));
			} catch (Exception e) {
				order2 = -1;
			}
			return order1 - order2;
		};
	};

	/**
	 * Keeps only children with a non-blank fType and renames them to field in place, which is why
	 * normalize passes in a clone.
	 */
	public static List<Element> getFieldElements(Element fieldsElement) throws Exception {
		List<Element> feList = new ArrayList<Element>();
		List<Element> fEle = fieldsElement.elements();
		for (Element el : fEle) {
			if (el.attribute("fType") != null && StringUtils.isNotBlank(el.attributeValue("fType"))) {
				el.setName("field");
				feList.add(el);
			}
		}
		return feList;
	}

	public static void normalize(Element thisElement) {
		List<Element> childElements = null;
		boolean dirty = false;
		// Passes repeat until one moves nothing, because elements lifted out of a wrapper are
		// appended to thisElement and may be wrappers themselves; _e children are normalized in
		// place instead.
		do {
			childElements = thisElement.elements();
			dirty = false;
			for (Element el : childElements) {
				try {
					if ("_e".equals(el.getName())) {
						normalize(el);
					} else if ("fields".equals(el.getName())) {

						List<Element> fieldElements = getFieldElements((Element) el.clone());
						// Children without a non-blank fType are never re-added, so they leave
						// with the detached wrapper.
						el.detach();

						for (Element fe : fieldElements) {
							String fname = Template.cleanName(fe.attributeValue("name"));
							fe.addAttribute("name", fname);
							fe.detach();
							thisElement.add(fe);
						}
						dirty = true;
					} else if ("entity".equals(el.getName())) {
						// Unlike fields, every child of an entity is lifted, whatever its name.
						Element currentEl = (Element) el.clone();
						List<Element> childrenEl = currentEl.elements();
						el.detach();
						for (Element ce : childrenEl) {
							String fname = Template.cleanName(ce.attributeValue("name"));
							ce.addAttribute("name", fname);
							ce.detach();
							thisElement.add(ce);
						}
						dirty = true;
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
			}
		} while (dirty);
	}

	/**
	 * Recurses only into children that match oldName and renames the deeper ones first; other
	 * children are not searched.
	 */
	public static void renameElements(Element thisElement, String oldName, String replacement) {
		List<Element> childElements = thisElement.elements();
		for (Element ce : childElements) {
			if (ce.getName().equals(oldName)) {
				renameElements(ce, oldName, replacement);
				ce.setName(replacement);
			}
		}
	}

	public static void orderElements(Element thisElement) {
		List<Element> childElements = thisElement.elements();
		for (Element ce : childElements) {
			if ("entity".equals(ce.getName())) {
				orderElements(ce);
			}
		}

		// Nested entities are ordered first; then every child is detached, sorted and added back.
		Element[] reorderedElements = new Element[childElements.size()];
		for (int i = 0; i < childElements.size(); i++) {
			reorderedElements[i] = childElements.get(i);
			reorderedElements[i].detach();
		}

		// The sort is stable, so unnumbered elements keep their relative order at the front. For
		// example, orders 5, none and 2 come back as none, 2, 5 and are renumbered none, 1, 2.
		Arrays.sort(reorderedElements, sortByOrder);

		// renumber only elements that carry an order attribute (identity check against the default)
		int order = 1;
		for (int i = 0; i < reorderedElements.length; i++) {
			if (reorderedElements[i].attributeValue("order", "no_order") != "no_order") {
				reorderedElements[i].addAttribute("order", String.valueOf(order));
				order++;
			}
		}

		for (int i = 0; i < reorderedElements.length; i++) {
			thisElement.add(reorderedElements[i]);
		}
	}

	/**
	 * Collects cleaned field names in document order and descends into entity children.
	 */
	public static List<String> getFieldList(Element thisElement) {
		List<Element> childElements = null;
		List<String> fieldNames = new ArrayList<String>();
		childElements = thisElement.elements();
		for (Element el : childElements) {
			try {
				if ("field".equals(el.getName())) {
					String fname = Template.cleanName(el.attributeValue("name"));
					fieldNames.add(fname);
				} else if ("entity".equals(el.getName())) {
					fieldNames.addAll(getFieldList(el));
				}
			} catch (Exception e) {
				log.error("getFieldList(.)", e);
			}
		}
		return fieldNames;
	}

	public static List<String> getEntityList(Element thisElement) {
		List<Element> childElements = null;
		List<String> entityNames = new ArrayList<String>();
		boolean hasFieldElementsOnly = true;
		childElements = thisElement.elements();
		// The element's own name comes first, followed by nested entity names depth-first; a
		// missing name adds null.
		entityNames.add(thisElement.attributeValue("name"));

		for (Element el : childElements) {
			try {
				if ("entity".equals(el.getName())) {
					hasFieldElementsOnly = false;
					entityNames.addAll(getEntityList(el));
				}
			} catch (Exception e) {
				log.error("getEntityList(.)", e);
			}
		}
		return entityNames;
	}

	/**
	 * Only entity elements are visited, so an id on any other element stays.
	 */
	public static void removeIdAttribute(Element thisElement) {
		List<Element> childElements = thisElement.elements();
		for (Element el : childElements) {
			try {
				if ("entity".equals(el.getName())) {
					Attribute idAttr = el.attribute("id");
					if (idAttr != null) {
						el.remove(idAttr);
					}
					removeIdAttribute(el);
				}
			} catch (NullPointerException npe) {
				log.error("NullPointerException in removeIdAttribute(.)");
			} catch (Exception e) {
				log.error("removeIdAttribute(.)", e);
			}
		}
	}

}
