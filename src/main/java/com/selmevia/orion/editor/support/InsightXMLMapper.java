/*
 * Converts dom4j trees made of fieldValues, fieldGroups and mediaFields sections into an import
 * format: a recordList of record elements holding field and entity children. Both
 * convertToImportableXml and main pass each source element through toImportableXml. That method
 * hands each section to convertFieldValues, convertFieldGroups or constructImageInfoGroup, which
 * build new elements and copy values by clone or text, so the source tree is not changed. Groups
 * whose name is in FIELDGROUP_TO_CONVERT collapse to a single field instead of an entity. main
 * converts every .xml file in a folder into one recordList, prunes empty elements and writes the
 * pretty-printed result as UTF-8.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class InsightXMLMapper {

	/**
	 * Source element names. Section and child matching in toImportableXml and convertFieldGroup
	 * ignores case, but the nested fieldGroup checks and every XPath lookup are case-sensitive.
	 */
	public final static String RECORD = "record";
	public final static String RECORDLIST = "recordList";
	public final static String FIELDGROUP = "fieldGroup";
	public final static String FIELDGROUPS = "fieldGroups";
	public final static String FIELDGROUPNAME = "fieldGroupName";
	public final static String FIELDVALUES = "fieldValues";
	public final static String FIELDVALUE = "fieldValue";
	public final static String FIELDNAME = "fieldName";
	public final static String VALUES = "values";
	public final static String VALUE = "value";
	public final static String MEDIAFIELDS = "mediaFields";
	public final static String MEDIAFIELD = "mediaField";
	public final static String MEDIAFIELDNAME = "mediaFieldName";
	public final static String MEDIAFIELDVALUE = "mediaFieldValue";

	/**
	 * Prepended before cleaning, so a mediaFieldName of Width becomes the cleaned form of
	 * mi_Width.
	 */
	public final static String MEDIAINFO_PREFIX = "mi_";
	
	protected static Log logger = LogFactory.getLog(InsightXMLMapper.class);
	
	/**
	 * Field group names, compared ignoring case by isConvertToField, whose top-level groups become
	 * one field rather than an entity.
	 */
	private static String[] FIELDGROUP_TO_CONVERT = {"AMICO ID"};
	
	
	/**
	 * Accepts one Element or a List of them. Any other type gives an empty recordList, and null
	 * gives null. Every converted record is tagged with primaryEntityName.
	 */
	public static Element convertToImportableXml(Object object, String primaryEntityName) {
		if (object == null) {
			return null;
		}
		
		Element recordList = DocumentHelper.createElement(RECORDLIST);
		
		List<Element> elementList = new ArrayList<Element>();
		if (object instanceof Element) {
			elementList.add((Element) object);
		} else if (object instanceof List) {
			// Unchecked cast: a list item that is not an Element throws ClassCastException when
			// the loop reaches it.
			elementList.addAll((List<Element>) object);
		}
		
		for (Element el : elementList) {
			Element primaryEntity = toImportableXml(el);
			if (primaryEntity != null) {
				primaryEntity.addAttribute("name", primaryEntityName);
			}
			
			recordList.add(primaryEntity);
		}
		
		return recordList;
	}
	
	
	
	
	/**
	 * Walks only the direct children of the source record, in order. Any fieldValues section adds
	 * fields, any fieldGroups section adds entities or fields, and each mediaFields section adds
	 * one Media Info entity. Children with other names are ignored.
	 */
	private static Element toImportableXml(Element object) {
		Element toReturn = DocumentHelper.createElement(RECORD);
		
		for (Element c : object.elements()) {
			if (c.getName().equalsIgnoreCase(FIELDVALUES)) {
				List<Element> fields = convertFieldValues(c);
				for (Element f : fields) {
					toReturn.add(f);
				}
				
			} else if(c.getName().equalsIgnoreCase(FIELDGROUPS)) {
				List<Element> fieldGroups = convertFieldGroups(c);
				for (Element fg : fieldGroups) {
					toReturn.add(fg);
				}

			} else if(c.getName().equalsIgnoreCase(MEDIAFIELDS)) {
				toReturn.add(constructImageInfoGroup(c));
			}
		}
		
		return toReturn;
	}

	private static List<Element> convertFieldValues (Element fieldValues) {
		if (fieldValues == null) {
			return null;
		}
		
		// descendant-or-self finds fieldValue elements at any depth, so nested ones are flattened
		// into one field each, in document order.
		List<Element> fieldValueList = (List<Element>)(List) fieldValues.selectNodes("./descendant-or-self::" + FIELDVALUE);
		List<Element> toReturn = new ArrayList<Element> ();
		
		for (Element fv : fieldValueList) {
			toReturn.add(convertFieldValue(fv));
		}
		
		return toReturn;
	}
	
	
	
	/**
	 * The field is named by the cleaned fieldName text and holds a copy of each values/value
	 * element. Without fieldName the field has no name attribute, and without values it has no
	 * children.
	 */
	private static Element convertFieldValue(Element fieldValue) {
		if (fieldValue == null) {
			return null;
		}
		
		Element toReturn = DocumentHelper.createElement("field");
		
		Element fieldNameN = (Element) fieldValue.selectSingleNode(FIELDNAME);
		List<Element> valueList = (List<Element>)(List) fieldValue.selectNodes(VALUES + "/" + VALUE);
		

		if(fieldNameN != null) {
			toReturn.addAttribute("name", Template.cleanName(fieldNameN.getText()));
		}
		
		if(valueList != null) {
			for (Element v : valueList) {
				// Cloned because a dom4j node may have only one parent, and the original still
				// belongs to the source tree.
				toReturn.add((Element)v.clone());
			}
		}
		
		return toReturn;
	}
	

	private static List<Element> convertFieldGroups(Element fieldGroups) {
		if (fieldGroups == null) {
			return null;
		}
		
		// Groups are found at any depth, so nested ones appear in this list as well as inside
		// their parents.
		List<Element> fieldGroupList = (List<Element>)(List) fieldGroups.selectNodes("./descendant-or-self::" + FIELDGROUP);
		List<Element> toReturn = new ArrayList<Element> ();
		
		for (Element fg : fieldGroupList) {
			Element parent = fg.getParent();
			// A group nested in an ordinary group is skipped here because convertFieldGroup
			// already emits it inside the parent entity. A group nested in a group converted to a
			// field is kept, because that conversion reads only the first fieldValue and would
			// drop it.
			if (parent != null && parent.getName().equals(FIELDGROUP) && !isConvertToField(parent)) {
				continue;
			}
			if (isConvertToField(fg)) {
				Element field = convertFieldGroupToField(fg);
				// null means the group had no direct fieldValue child, and such a group is left
				// out.
				if (field != null) {
					toReturn.add(field);
				}
			} else {
				toReturn.add(convertFieldGroup(fg));
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Recursively maps a fieldGroup to an entity named by its cleaned fieldGroupName. Each direct
	 * fieldValue becomes a field and each direct fieldGroup becomes a nested entity, in source
	 * order. Nested groups become entities here even when their name is in FIELDGROUP_TO_CONVERT.
	 */
	private static Element convertFieldGroup(Element fieldGroup) {
		if (fieldGroup == null) {
			return null;
		}
		
		Element toReturn = DocumentHelper.createElement("entity");
		
		for (Element c : fieldGroup.elements()) {
			
			if (c.getName().equalsIgnoreCase(FIELDGROUPNAME)) {
				toReturn.addAttribute("name", Template.cleanName(c.getText()));
				
			} else if (c.getName().equalsIgnoreCase(FIELDVALUE)) {
				Element field = convertFieldValue(c);
				if (field != null) {
					toReturn.add(field);
				}
				
			} else if (c.getName().equals(FIELDGROUP)) {
				toReturn.add(convertFieldGroup(c));
			}
		}
		
		return toReturn;
	}

	/**
	 * Each mediaField with both a name and a value child becomes a field holding one value element
	 * with the value text. Entries missing either child are skipped. An entity is returned even
	 * when it has no fields, and main later prunes it with removeEmptyNodes.
	 */
	private static Element constructImageInfoGroup(Element mediaFields) {
		if (mediaFields == null) {
			return null;
		}
		
		Element toReturn = DocumentHelper.createElement("entity");
		toReturn.addAttribute("name", Template.cleanName("Media Info"));
		
		List<Element> mediaFieldList = (List<Element>)(List) mediaFields.selectNodes("./descendant-or-self::" + MEDIAFIELD);
		
		for (Element mf : mediaFieldList) {
			Element mediaFieldNameN = (Element) mf.selectSingleNode(MEDIAFIELDNAME);
			Element mediaFieldValueN = (Element) mf.selectSingleNode(MEDIAFIELDVALUE);
			
			if (mediaFieldNameN == null || mediaFieldValueN == null) {
				continue;	
			}
			
			Element field = DocumentHelper.createElement("field");
			field.addAttribute("name", Template.cleanName(MEDIAINFO_PREFIX + mediaFieldNameN.getText()));
			
			field.addElement("value").addText(mediaFieldValueN.getText());
			
			toReturn.add(field);
		}
		
		return toReturn;
	}
	
	
	/**
	 * True only when el has a direct fieldGroupName child whose untrimmed text equals an entry
	 * ignoring case. A null element or a group without a name gives false.
	 */
	private static boolean isConvertToField(Element el) {
		if (el == null) return false;
		Element fieldGroupName = (Element) el.selectSingleNode(FIELDGROUPNAME);
		if (fieldGroupName == null) return false;
		for (int i = 0; i < FIELDGROUP_TO_CONVERT.length; i++) {
			if (FIELDGROUP_TO_CONVERT[i].equalsIgnoreCase(fieldGroupName.getText())) {
				return true;
			}
		}
		
		return false;
	}
	
	private static Element convertFieldGroupToField(Element el) {
		// Takes only the first direct fieldValue. Returns null when there is none, and nothing
		// else in the group is carried over.
		return convertFieldValue((Element) el.selectSingleNode(FIELDVALUE));
	}
	
	
	/**
	 * The check runs on el before its children, so a parent is kept when all of its children are
	 * removed. For example, an entity whose only field is empty keeps the entity while the field
	 * is detached. Whitespace-only text counts as non-empty.
	 */
	public static void removeEmptyNodes(Element el) {
		if (el.elements().size() == 0 && "".equals(el.getText())) {
			el.detach();
			return;
		}
		
		// walk backwards so detaching a child does not skip its sibling
		for (int i = el.elements().size() - 1; i >= 0; i--) {
			removeEmptyNodes(el.elements().get(i));
		}
		
		return;
	}
	
	
	/*******************************************************************************************************************
	 * Processors
	 *******************************************************************************************************************/
	
	
	
	public static void main(String[] args) {
		try {
			String inputDir = "D:\\source";
			String outputDir = "D:\\source\\output";
			String outputFileName = "output.xml";
			String entityName = "test";
			
			// With exactly two arguments, the first is the input folder (output goes to its output
			// subfolder) and the second names every record. Any other argument count keeps the
			// built-in defaults.
			if (args.length == 2) {
				inputDir = args[0];
				outputDir = inputDir + "/output";
				entityName = args[1];
			}
			
			// Attaches a console appender to the root log4j logger so logger output is shown.
			BasicConfigurator.configure();
			
			
			File inputFolder = new File(inputDir);
			
			
			Element recordList = DocumentHelper.createElement("recordList");
			// Not recursive. listFiles returns null for a missing or unreadable folder, and the
			// resulting exception is caught by the outer catch.
			for (File fileEntry : inputFolder.listFiles()) {
				if (FilenameUtils.getExtension(fileEntry.getName()).equalsIgnoreCase("xml")) {
					Element recordEntity = null;
					// A failure on one file is logged and that file is left out, while the other
					// files still reach the output.
					try {
						logger.info("Processing: " + fileEntry.getName());
						System.out.println("Processing: " + fileEntry.getName());
						
						SAXReader reader = new SAXReader();
						// Disables external entities and external DTD loading, so each parse reads
						// only the file itself.
						reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
						reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				        Document sdoc = reader.read(new File(fileEntry.getAbsolutePath()));
						
				        recordEntity = toImportableXml(sdoc.getRootElement());
						if (recordEntity != null) {
							recordEntity.addAttribute("name", entityName);	
						}
						
				        recordList.add(recordEntity);
				        
					} catch (Exception e1) {
						logger.error("Error in processing: " + fileEntry.getName(), e1);
						System.out.println("Error in processing: " + fileEntry.getName());
					}
				}
			}
			
			
			// Drops empty fields and entities, such as Media Info groups with no fields, before
			// writing.
			removeEmptyNodes(recordList);
			
			// Commons IO creates the output folder if it does not exist.
			FileUtils.writeStringToFile(
					new File(outputDir, outputFileName), BaseXMLDoc.prettyPrintXML(DocumentHelper.createDocument(recordList)), "UTF-8");
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
