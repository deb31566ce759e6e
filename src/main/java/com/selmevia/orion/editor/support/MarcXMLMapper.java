/*
 * Turns the MARC records of a file into an import document whose shape follows a schema template,
 * with one record per MARC record under a recordList. SimpleMarcRecord flattens each record into a
 * map keyed by tag. Its values are strings, subfield maps or lists of maps. buildDataElements
 * walks the template's primary entity and reads each child's marc_mapping text to choose which map
 * entries become field values and which nested entities repeat. main converts every .mrc file in
 * one folder against a single schema and writes an .xml file beside each.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.utils.FileUtils;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.SimpleMarcRecord;
import com.selmevia.orion.editor.util.MarcUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.marc4j.marc.Record;

public class MarcXMLMapper {

	public final static String RECORD = "record";
	public final static String RECORDLIST = "recordList";
	
	
	public static Document marc2ImportXml(File marcFile, Schema s) {
		
		Element resultEl = DocumentHelper.createElement(RECORDLIST);
		List<Record> marcRecords = MarcUtil.getMarcRecords(marcFile);
		for (Record marcRecord : marcRecords) {
			resultEl.add(marcRecord2XmlElement(marcRecord, s));
		}
		
		return DocumentHelper.createDocument(resultEl);
	}
	
	
	private static Element marcRecord2XmlElement(Record marcRecord, Schema s) {
		
		
		// ** build marc record data map
		SimpleMarcRecord simpleMarcRecord = new SimpleMarcRecord(marcRecord);
		
		// ** xml to xml
		Document templateXml = s.getTemplate().getDocument();
		// Takes the first entity under any entities element in the template as the primary entity.
		Element primaryEntity = (Element) templateXml.selectSingleNode("//descendant-or-self::entities/entity");
		
		Element resultEntityEl = buildDataElements(primaryEntity, simpleMarcRecord.getFieldValueMap());
	
		// buildDataElements always names its output fieldGroup. Only the top group is renamed to
		// record, and nested groups keep the fieldGroup name.
		resultEntityEl.setName(RECORD);
		
		return resultEntityEl;
	}
	
	
	/**
	 * Returns a fieldGroup named after the template element. With map data, each template child
	 * that has a non-blank marc_mapping is resolved against the map. With list data, the same
	 * template element is built once per map and each result is nested. Any other data gives an
	 * empty named group.
	 */
	private static Element buildDataElements(Element templateParentEl, Object currentDataList) {
		
		Element thisEntity = DocumentHelper.createElement("fieldGroup");
		thisEntity.addAttribute("name", templateParentEl.attributeValue("name"));
		
		
		if (currentDataList instanceof HashMap<?, ?>) {
			
			List<Element> templateElements = templateParentEl.elements();
			
			for (Element el : templateElements) {
				
				// Only the first marc_mapping at any depth under the child is used.
				List<Element> marc = (List<Element>)(List) el.selectNodes("descendant::marc_mapping");
				
				if (marc == null || marc.size() == 0 || StringUtils.isBlank(marc.get(0).getText())) {
					continue;
				}
				
				
				HashMap<String, Object> currentData = (HashMap<String, Object>)currentDataList;
				
				String marcCodeText = marc.get(0).getText();
				// Codes are separated by colons, each being a tag with an optional $subfield. For
				// example, 100$a:100$b splits into tag 100 with subfield a and tag 100 with
				// subfield b.
				String[] fullMarcCodes = StringUtils.split(marcCodeText, ":");
				
				if (el.getName().equalsIgnoreCase("field")) {
					
					List<String> values = new ArrayList<String>();
					

					String fieldName = el.attributeValue("name");	
					Element fieldEl = DocumentHelper.createElement("field").addAttribute("name", fieldName);
					
					
					for (String fullMarcCode : fullMarcCodes) {
						
						String[] s = StringUtils.split(fullMarcCode, "$");
						String dataFieldTag = s[0];
						String subFieldCode = (s.length > 1) ? s[1] : null;
						
						Object obj = currentData.get(dataFieldTag);
						
						if (obj instanceof String) {
							values.add((String)obj);	
							
						} else if (obj instanceof HashMap<?, ?>) {
							// A map entry gives the named subfield's value. This is null when the
							// code has no subfield part or the subfield is missing, and the blank
							// check below drops it.
							values.add( (String) ((HashMap<String, Object>) obj).get(subFieldCode));
							
						} else if (obj instanceof List<?>) {
							// value in list multiple values -> ignore for now
							((List<String>) obj).size();
							
						} else {
							// ** this step is a guess. we could be using an outdated record map
							if (subFieldCode != null) {
								values.add((String) currentData.get(subFieldCode));
							}
						}
					}
					
					
					// A field is emitted only when at least one code produced a value. If every
					// value is blank, the field still gets an empty value element.
					if (values.size() > 0) {
						// ** peel off all individual values and combine them into one large value
						// ** ignore fields that don't meet the criteria
						/*
						 * Ignore any blank subfield values when generating the field content. 
						 *  If the field name is sub-field generically, we will have two blank values 
						 *  returned and an extra space/character between the chosen values be added between the two blanks.
						 */
						
						String value = "";
						// Non-blank values are joined with single spaces, so [Smith, null, John]
						// becomes Smith John.
						int count = 0;
						for (String v : values) {
							if (StringUtils.isNotBlank(v)) {
								
								if (count > 0) {
									value += ' ';
								}
								
								value += v;
								count += 1;
							}
						}
						
						fieldEl.addElement("value").addText(value);
						thisEntity.add(fieldEl);	
					}
				}
				
				
				// Only the tag of the first mapping code is used. A map under that tag recurses
				// with the whole current map, not the submap. A list recurses once per map, giving
				// one nested group per occurrence. Other entry types add nothing.
				if (el.getName().equalsIgnoreCase("entity")) {
					
					// *** handling for entity... one key only. If more than one listed in first tag, will use the first
					String[] s = StringUtils.split(fullMarcCodes[0], "$");
					String dataFieldTag = s[0];
					
					Object obj = currentData.get(dataFieldTag);
					
					if (obj instanceof HashMap<?, ?>) {
						thisEntity.add(buildDataElements(el, currentDataList));
						
					} else if (obj instanceof List<?>) {

						List<HashMap<String, Object>> objs = (List<HashMap<String, Object>>) obj;
						for (HashMap<String, Object> dmap : objs) {
							thisEntity.add(buildDataElements(el, dmap));
						}
					}
				}
				
			}
			
		} else if (currentDataList instanceof List<?>) {
			
			// Each map builds a group for the same template element, so repeated data becomes
			// sibling groups nested under this one.
			List<HashMap<String, Object>> dataList = (List<HashMap<String, Object>>) currentDataList; 
			
			for (HashMap<String, Object> dmap : dataList) {
				thisEntity.add(buildDataElements(templateParentEl, dmap));
			}
		}

		return thisEntity;
	}
	
	
	
	/*******************************************************************************************************************
	 * Processors
	 *******************************************************************************************************************/
	
	
	public static void main(String[] args) {
		try {
			
			new MarcXMLMapper();
			
			File sxml = new File("C:\\projects\\LUNA\\repository\\LUNALIBRARY~105~105\\Schema\\LUNALIBRARY~105~105-collection-template.xml");
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        Document sdoc = reader.read(sxml);
	        
	        // The schema is built from the parsed template document and a fixed collection id.
	        Schema s = new Schema(new LunaCollectionId("LUNALIBRARY~105~105"), sdoc);
	        
	        
	        String folderPath = "C:\\Marc";
	        File mrcFolder = new File(folderPath);
	        
	        // Matches the mrc extension in any case. Each output keeps the input's base name with
	        // an xml extension, in the same folder.
	        for (File fileEntry : mrcFolder.listFiles()) {
	        	if(FilenameUtils.getExtension(fileEntry.getName()).equalsIgnoreCase("mrc")) {
				
	        		Document d = marc2ImportXml(new File(fileEntry.getAbsolutePath()), s);
		        
	        		FileUtils.writeToFile(new File(folderPath + "\\" + FilenameUtils.getBaseName(fileEntry.getName()) + ".xml") , BaseXMLDoc.prettyPrintXML(d));
	        	}
	        }
	        
			
		} catch (Exception e) {
			// The try wraps the whole loop, so one failing file stops the remaining files.
			e.printStackTrace();
		}
	}

}
