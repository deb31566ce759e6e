/*
 * Converts between generic entity/field XML and element trees named by the data. convertToApiXml
 * turns entities into elements named by their name attribute and fields into leaf elements, and
 * convertToEntityList reverses this. convertToInputEx marks a tree in place with json_class and
 * json_type attributes. cleanRecordXML detaches the entities and fields that the Record's canAdd
 * checks reject at their current position.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.orion.editor.domain.Record;

import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class RecordXMLMapper {

	public static Element convertToApiXml(Element entityList) {
		if (entityList == null) {
			return null;
		}
		
		// Uses only the first entity at any depth, so any later sibling entities are not
		// converted.
		Element primaryEntity = (Element) entityList.selectSingleNode("./descendant-or-self::entity");
		return primaryEntity == null ? null : toApiXml(primaryEntity);
	}
	
	private static Element toApiXml(Element entity) {
		String name = entity.attributeValue("name");
		Element toReturn = DocumentHelper.createElement(name);
		
		for (Element c : entity.elements()) {
			if (c.getName().equalsIgnoreCase("field")) {
				List<Element> els = (List<Element>)(List) c.selectNodes("./descendant-or-self::value");
				if (els == null) {
					continue;
				}
				
				// Each value becomes its own element, so a field with two values gives two sibling
				// elements with the same name.
				for (Element e : els) {
					String fieldName = c.attributeValue("name");
					String fieldValue = e.getText();
					toReturn.addElement(fieldName).addText(fieldValue);
				}
				
			} else if (c.getName().equalsIgnoreCase("entity")) {
				toReturn.add(toApiXml(c));
			}
		}
		
		return toReturn;
	}
	
	public static Element convertToEntityList(Element apiEntity) {
		if (apiEntity == null) {
			return null;
		}
		
		Element entityList = DocumentHelper.createElement("entityList");
		entityList.add(toEntityList(apiEntity));
		return entityList;
	}
	
	private static Element toEntityList(Element apiEntity) {
		Element entity = DocumentHelper.createElement("entity");
		entity.addAttribute("name", apiEntity.getName());
		
		for (Element c : apiEntity.elements()) {
			// Any element with child elements becomes a nested entity and each leaf becomes a
			// single-valued field, so repeated sibling names become separate fields.
			if (hasChildren(c)) {
				entity.add(toEntityList(c));
				
			} else {
				Element field = DocumentHelper.createElement("field");
				field.addAttribute("name", c.getName());
				field.addElement("value").addText(c.getText());
				entity.add(field);
			}
		}
		
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	public static void convertToInputEx(Element recordEl, String primaryEntityName) {
		if (recordEl == null) {
			return;
		}
		
		recordEl.setName(primaryEntityName);
		
		toInputEx(recordEl, true);
	}
	
	private static void toInputEx(Element entity, boolean isRoot) {
		Element thisEntity = null;
		
		if (isRoot) {
			entity.addAttribute("json_class", "object");
			thisEntity = entity;
		} else {
			// Non-root elements with children are marked array, and their children are moved into
			// one _e object, which is then processed in turn.
			entity.addAttribute("json_class", "array");
			
			Element eEl = DocumentHelper.createElement("_e");
			eEl.addAttribute("json_class", "object");
			for(Element c : entity.elements()) {
				c.detach();
				eEl.add(c);
			}
			entity.add(eEl);
			thisEntity = eEl;
		}
		
		for(Element c : thisEntity.elements()) {
			if (hasChildren(c)) {
				toInputEx(c, false);
			} else {
				c.addAttribute("json_type", "string");
			}
		}
	}


	@SuppressWarnings("unchecked")
	public static boolean hasChildren(Element entity) {
		List<Element> elems = entity.elements();
		if (elems != null && elems.size() > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Removes entities and fields that the record does not allow at their position.
	 * 
	 * @param entity
	 * @param r
	 */
	@SuppressWarnings("unchecked")
	public static void cleanRecordXML(Element entity, Record r) {
		if (entity == null || r == null || !hasChildren(entity)) {
			return;
		}

		List<Element> kids = entity.elements();

		for (Element el : kids) {
			// The position is reset to this entity before each child, because recursing into a
			// nested entity moves it.
			r.moveToEntity(entity);

			if (el.getName().equalsIgnoreCase("entity")) {
				String entityName = el.attributeValue("name");
				if (r.canAddEntity(entityName)) {
					r.moveToEntity(el);
					cleanRecordXML(el, r);
				} else {
					el.detach();
				}
			} else if (el.getName().equalsIgnoreCase("field")) {
				String fieldName = el.attributeValue("name");
				if (!r.canAddField(fieldName)) {
					el.detach();
				}
			}
		}

	}
}
