/*
 * Maps between CSV column headings and a template's entity tree, where a heading is a field
 * display name optionally followed by '#n' group ids and a '$m' value index. On import, the header
 * row is matched case-insensitively against each entity's display fields to build a nested heading
 * map that mirrors the group nesting. Any heading left unmatched that is not internal aborts with
 * an exception. On export, constructFieldValueList walks a record's entity XML into name/value
 * pairs, and addGroupIdToHeadings stamps each group occurrence into the names. sortFieldList
 * reuses the heading map to flatten column names into template order, then orders each run of
 * same-named columns by numeric self id.
 */
package com.selmevia.orion.editor.support;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevia.inscribe.domain.Export;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;

public class CsvMapper {

	/**
	 * A heading reads Name#g1#g2...#self$m: the group id runs from the first '#' up to the last
	 * '#', the self id from the last '#' up to '$', and the multi-value id from the last '$' on,
	 * so "Note#1#2$3" has group "#1", self "#2" and value "$3".
	 */
	public static final String GROUP_SEP = "#";
	public static final String MULTI_VALUE_SEP = "$";
	public static final String VALUE_SEP = "|";
	/**
	 * isInternal tests the part of a name before its first ':' against the Export internal keys.
	 */
	public static final String SUB_SEP = ":";

	protected static Log log = LogFactory.getLog(CsvMapper.class);

	/**
	 * Reads only the header row, skipping a byte-order mark and decoding as UTF-8, and keys each
	 * heading into a LinkedHashMap so file order is kept; a repeated heading collapses to one key.
	 * The reader is closed even when mapping throws.
	 */
	public static List<Object> csv2HeadingMap (File csvFile, Element entity) throws Exception {
		List<Object> headingMap = new ArrayList<Object>();

		CSVReader reader = new CSVReader(new InputStreamReader(new BOMInputStream(new FileInputStream(csvFile)), "UTF-8"));
		try {
			String[] hds = reader.readNext();
			HashMap<String, String> headings = new LinkedHashMap<String, String>();
			for (String s : hds)
				headings.put(s, "");

			headingMap = buildHeadingMap(headings, entity, "");
		} finally {
			reader.close();
		}

		return headingMap;
	}
	
	//no pre-processing required at this time
	public static List<Object> buildHeadingMap (HashMap<String, String> headingsAvailableForMap, Element currentEntity, String currentGroupId) throws Exception {
		// Starts from the root group id and then unwraps the usual single root entry: with
		// headings "Name", "Title#1" and "Title#2", the result [[Name, [Title#1], [Title#2]]]
		// becomes [Name, [Title#1], [Title#2]].
		List<Object> headingMap = constructHeadingMap2(headingsAvailableForMap, currentEntity, "");
		log.info("Column Structure: " + headingMap.toString());
		
		// Unwrapping comes before internal names are appended, so they land at the top level.
		// Adding them to the map also lets the removal step clear them from the available
		// headings, so they never count as unmatched.
		if (headingMap != null && headingMap.size() == 1 && headingMap.get(0) instanceof List) headingMap = (List)headingMap.get(0);
			
		//add "internal" columns to root of map
		addInternalColumnNames(headingsAvailableForMap, headingMap);
		
		//remove columns that have been used
		removeUsedColumnNames(headingsAvailableForMap, headingMap);
		
		//do we have any columns left? If it's > 0 , then we have unmatched columns, throw error
		if (!headingsAvailableForMap.isEmpty()) {
			// Joins the leftover heading names with commas for the exception message.
			String unmapped = "";
			for (int i = 0; i < headingsAvailableForMap.size(); i++) {
				if (i > 0) unmapped += ", ";
				unmapped += headingsAvailableForMap.keySet().toArray()[i] ;
			}
			throw new Exception("Columns[" + unmapped + "] did not match any field in the template. Please check the column names and those from their matching parent field groups if exist. When a grouping separator '#' is used, there should not be any spaces before it.");
		}
		
		return headingMap;
	}
	
	/**
	 * Recursively deletes every heading string found anywhere in the nested map from the available
	 * set; whatever remains is what the caller reports as unmatched.
	 */
	private static void removeUsedColumnNames(HashMap<String, String> headingsAvailableForMap, List<Object> headingMap) {
		if (headingMap == null || headingMap.size() == 0) return;
		
		for (Object h : headingMap) {
			if (h instanceof String) 
				headingsAvailableForMap.remove(h);
			else if (h instanceof List) 
				removeUsedColumnNames(headingsAvailableForMap, (List<Object>)h);
		}
	}
	
	/**
	 * Appends each heading that isInternal accepts to the top level of the map, in the map's key
	 * order.
	 */
	private static void addInternalColumnNames(HashMap<String, String> headingsAvailableForMap, List<Object> headingMap)  {
		for (String h : headingsAvailableForMap.keySet()) {
			if (CsvMapper.isInternal(h)) {
				headingMap.add(h);
			}
		}
	}

	/**
	 * Returns one list per self id found among this entity's fields for the given group. Each list
	 * holds that group's matching headings, followed by the nested lists built for every child
	 * entity under group id currentGroupId + selfId. Self ids come from a TreeMap, so they are
	 * deduplicated and ordered as strings, with "#10" before "#2".
	 */
	private static List<Object> constructHeadingMap2(HashMap<String, String> headingsAvailableForMap, Element currentEntity, String currentGroupId) {
		List<Object> toReturn = new ArrayList<Object>();
		Map<String, List<Object>> currentGroupFields = new HashMap<String, List<Object>>();
		// Recomputed for every entity visited; it groups this entity's headings by group id, then
		// by group id plus self id.
		Map<String, Map<String, List<Object>>> groupedFieldMap = constructGroupedFieldMap(headingsAvailableForMap, currentEntity);
	
		//handle current fields
		if (groupedFieldMap != null && groupedFieldMap.containsKey(currentGroupId))
			currentGroupFields = groupedFieldMap.get(currentGroupId);
				
		//find all entity ids
		Map<String, String> childGroupIds = new TreeMap<String, String>();

		//get current field names
		for (String f : getDisplayFieldsInCurrentEntity(currentEntity)) {
			// Only headings carrying this level's group id match: field "Note" under group "#1"
			// matches "Note#1#2" and yields self id "#2".
			List<String> headingNames = getMatchingKeys(headingsAvailableForMap, f + currentGroupId);
			for (String name : headingNames) {
				String selfId = getSelfIdPart(name);
				childGroupIds.put(selfId, "");
			}
		}
		
		//process child entities	
		List<Element> templateElements = currentEntity.elements();		
		for (String childId : childGroupIds.keySet()) {
			for (Element el : templateElements) {
				if (el.getName().equalsIgnoreCase("entity")) {
					// Each child entity is searched under the extended group id. Its lists are
					// appended to the current group's list only when it found something and that
					// group key exists.
					List<Object> list = constructHeadingMap2(headingsAvailableForMap, el, currentGroupId + childId);
					if (list != null && currentGroupFields.containsKey(currentGroupId + childId) && list.size() > 0)
						currentGroupFields.get(currentGroupId + childId).addAll(list);
				}
			}
			toReturn.add(currentGroupFields.get(currentGroupId + childId));
		}
		
		return toReturn;
	}

	/**
	 * Matches headings against bare display names, so headings at every nesting depth are
	 * collected. Each is then filed under its group id, and within that under group id plus self
	 * id. With "Title#1" and "Title#2" this yields {"": {"#1": [Title#1], "#2": [Title#2]}}.
	 */
	private static Map<String, Map<String,List<Object>>> constructGroupedFieldMap(HashMap<String, String> headingsAvailableForMap, Element currentEntity) {
		Map<String, Map<String,List<Object>>> map = new HashMap<String, Map<String,List<Object>>>();
		List<String> currentFields = getDisplayFieldsInCurrentEntity(currentEntity);
		
		//get field names and place into group list and self list
		for (String f : currentFields) {
			List<String> headingNames = getMatchingKeys(headingsAvailableForMap, f);
			for (String name : headingNames) {
				String groupId = getGroupIdPart(name);
				String selfId = getSelfIdPart(name);
				String multiId = getMultivalueIdPart(name);
				
				if (!map.containsKey(groupId)) {
					Map<String, List<Object>> map_ = new HashMap<String, List<Object>>();
					List<Object> l = new ArrayList<Object>();
					l.add(name);
					map_.put(groupId + selfId, l);
					map.put(groupId, map_);
				}
				else {
					if (!map.get(groupId).containsKey(groupId + selfId)) {
						List<Object> l = new ArrayList<Object>();
						l.add(name);
						map.get(groupId).put(groupId + selfId, l);
					}
					else {
						map.get(groupId).get(groupId + selfId).add(name);
					}

				}
			}
		}
		return map;
	}

	private static String getGroupIdPart(String heading) {	
		if (heading == null) return null;
		// The group id is empty when there is no '#' or the first '#' is at index 0 or 1. With a
		// single '#' the substring is empty as well, so "Title#1" has group "".
		if (heading.indexOf(GROUP_SEP) <= 1) return "";
		return heading.substring(heading.indexOf(GROUP_SEP), heading.lastIndexOf(GROUP_SEP));
	}

	public static String getSelfIdPart(String heading) {
		if (heading == null) return null;
		if (heading.indexOf(GROUP_SEP) < 0) return "";
		// Without '$' the self id runs to the end, so "Title#1" gives "#1"; with '$' it stops at
		// the first '$', so "Title#1$2" also gives "#1".
		if (heading.indexOf(MULTI_VALUE_SEP) < 0) return heading.substring(heading.lastIndexOf(GROUP_SEP));
		return heading.substring(heading.lastIndexOf(GROUP_SEP), heading.indexOf(MULTI_VALUE_SEP));
	}

	public static String getMultivalueIdPart(String heading) {
		if (heading == null) return null;
		// The result keeps its '$', so "Author$2" gives "$2".
		if (heading.indexOf(MULTI_VALUE_SEP) < 0) return "";
		return heading.substring(heading.lastIndexOf(MULTI_VALUE_SEP));
	}

	public static String cleanFieldName(String columnName) {
		if (columnName == null) return null;
		if (!columnName.contains(GROUP_SEP)) return columnName;
		// Drops everything from the first '#', so "Title#1$2" becomes "Title", while a name with
		// only a '$' suffix, such as "Author$2", comes back unchanged.
		return columnName.substring(0, columnName.indexOf(GROUP_SEP));
	}

	private static List<String> getDisplayFieldsInCurrentEntity(Element entity) {
		List<String> toReturn = new ArrayList<String>();
		List<Element> templateElements = entity.elements();

		for (Element el : templateElements) {
			if (el.getName().equalsIgnoreCase("field")) {
				// Uses the text of the first display_name element below the field, not its name
				// attribute, so headings are matched against display names.
				toReturn.add(((Element)el.selectSingleNode("descendant::display_name")).getText());
			}
		}

		return toReturn;
	}

	private static List<String> getMatchingKeys (HashMap<String, String> map, String strToFind) {
		// Matches case-insensitively any key equal to strToFind, or starting with it followed by
		// '#' or '$', so "Title" matches "title#2" and "Title$1" but not "Titles".
		List<String> matchedKeys = new ArrayList<String>();
		for (String s : map.keySet())
			if (s.equalsIgnoreCase(strToFind) || StringUtils.startsWithIgnoreCase(s, strToFind + GROUP_SEP) || StringUtils.startsWithIgnoreCase(s, strToFind + MULTI_VALUE_SEP))
				matchedKeys.add(s);
		return matchedKeys;
	}

	public static Map<String, Object> recordToColumnMap (Record r) {
	Document xmlDoc = r.getDocument();
	Element primaryEntity = (Element)xmlDoc.selectSingleNode("//descendant-or-self::entityList/entity");
	
	return null;
}
	
//builds a list of field/value pairs and field group maps for the given entity
public static List<Object> constructFieldValueList(Template t, Element entity) {
	List<Object> toReturn = new ArrayList<Object>();
	// Sibling entities share this one map, keyed by entity name plus '#' and a 1-based occurrence
	// count, so the second "Author" group becomes "Author#2". The map object is added to the
	// result only once, when the first non-empty group arrives.
	Map<String, List<Object>> fieldGroupMap = new HashMap<String, List<Object>>();
	Map<String, Integer> fieldGroupOccurrences = new HashMap<String, Integer>();
	boolean isFieldAdded = false;
	boolean isEntityAdded = false;
	
	List<Element> children = entity.elements();
	for (Element el : children) {
		if (el.getName().equalsIgnoreCase("field")) {
			String fieldName = el.attributeValue("name");
			String displayName = t.getDisplayName(fieldName);
			// Fields with no display name or no template field produce no columns.
			if (displayName == null) continue;
			if (t.getField(fieldName) == null) continue;
			List<Element> valueNodes = (List<Element>)(List)el.selectNodes("./value");		
			
			//check to see how many values exist
			int n = valueNodes.size();
			
			//multiple values get a numbered multi-value suffix
			for (int i = 0; i < n; i++) {
				// Two values of Author give "Author$1" and "Author$2"; a single value keeps the
				// plain "Author".
				toReturn.add(new MutablePair((n > 1) ? displayName + MULTI_VALUE_SEP + (i+1): displayName, valueNodes.get(i).getText()));
				isFieldAdded = true;
			}
		}
		else if (el.getName().equalsIgnoreCase("entity")) {
			String fieldGroupName = el.attributeValue("name");
			int occurrence = 0;
			if (!fieldGroupOccurrences.containsKey(fieldGroupName)) {
				occurrence = 1;
				fieldGroupOccurrences.put(fieldGroupName, occurrence);
			}
			else {
				occurrence = fieldGroupOccurrences.get(fieldGroupName);
				occurrence++;
				fieldGroupOccurrences.put(fieldGroupName, occurrence);
			}

			List<Object> thisGroup = constructFieldValueList(t, el);
			// Stamps the occurrence into every heading of the sub-list; an empty sub-list becomes
			// null and is left out of the map.
			thisGroup = addGroupIdToHeadings(thisGroup, occurrence);
			if (thisGroup != null)
				fieldGroupMap.put(fieldGroupName + GROUP_SEP + occurrence, thisGroup);
			
			if (!toReturn.contains(fieldGroupMap) && !fieldGroupMap.isEmpty()) {
				toReturn.add(fieldGroupMap);
				isEntityAdded = true;
			}
		}
	}
	
	// When this entity produced only groups and no values, one empty-valued pair is added for the
	// first template field with a display name whose entity name matches this entity, so the level
	// still contributes a column.
	if (isEntityAdded && !isFieldAdded) {
		String entityName = entity.attributeValue("name");
		@SuppressWarnings("unchecked")
		List<String> fieldList = t.getFieldList();
		for (String f : fieldList) {
			if (StringUtils.equals(t.getEntityName(f), entityName)) {
				String displayName = t.getDisplayName(f);
				if (displayName != null) {
					toReturn.add(new MutablePair(displayName, ""));
					break;
				}
			}
		}
	}
		
	return toReturn;
}

/**
 * Inserts "#groupId" right after each pair's field name, ahead of any ids already present, and
 * changes pairs in place. It recurses into nested group maps with the same id and rewrites their
 * keys the same way. With groupId 2, "Title#1" becomes "Title#2#1", "Author$2" becomes
 * "Author#2$2", and a group key "Notes#1" becomes "Notes#2#1".
 */
private static List<Object> addGroupIdToHeadings (List<Object> headings, int groupId) {
	if (headings == null || headings.size() == 0) return null;
	for (ListIterator<Object> i = headings.listIterator(); i.hasNext();) {
		Object h = i.next();
		if (h instanceof MutablePair) {
			@SuppressWarnings("unchecked")
			MutablePair<String, String> fv = (MutablePair<String, String>)h;
			if (StringUtils.isEmpty(fv.getKey())) continue;
			String columnName = fv.getKey();
			String fieldName = getFieldNameFromHeading(columnName);
			String multiValueIdPart = getMultivalueIdPart(columnName);
			String idPart = columnName.substring(fieldName.length());
			
			if (StringUtils.isNotEmpty(multiValueIdPart)) {
				// When a name has no '#', getFieldNameFromHeading returns it with its '$' suffix,
				// so that suffix is cut off here and appended again after the group id.
				if (fieldName.indexOf(MULTI_VALUE_SEP) > -1)
					fv.left = fieldName.substring(0, fieldName.indexOf(MULTI_VALUE_SEP)) + GROUP_SEP + groupId + idPart + multiValueIdPart;
				else
					fv.left = fieldName + GROUP_SEP + groupId + idPart; 
			}
			else
				fv.left = fieldName + GROUP_SEP + groupId + idPart;
			i.set(fv);
		}
		else if (h instanceof HashMap) {
			@SuppressWarnings("unchecked")
			Map<String, List<Object>> fieldGroupMap = (Map<String, List<Object>>)h;
			Map<String, List<Object>> newFieldGroupMap = new HashMap<String, List<Object>>();
			for (Iterator<Map.Entry<String, List<Object>>> gi = fieldGroupMap.entrySet().iterator(); gi.hasNext();) {
				Map.Entry<String, List<Object>> entry = gi.next();	
				// Each entry is moved out of the old map into a new one, leaving the old map
				// empty; the new map then replaces it in the list slot.
				gi.remove();
				List<Object> updatedList = addGroupIdToHeadings(entry.getValue(), groupId);
				String columnName = entry.getKey();
				String groupName = getFieldNameFromHeading(columnName);
				String idPart = columnName.substring(groupName.length());
				newFieldGroupMap.put(groupName + GROUP_SEP + groupId + idPart, updatedList);
			}
			i.set(newFieldGroupMap);
		}
	}
	return headings;
}

private static String getFieldNameFromHeading(String columnName) {
	Pattern headingPattern = Pattern.compile("(.+)((#\\d+)*)"); // # is the group separator
	String fieldName = null;

	Matcher m = headingPattern.matcher(columnName);
	// find() succeeds for any non-empty name because (.+) matches it, so only an empty name
	// returns null.
	if (m.find()) {
		// The name is token 0 unless a non-numeric token at index 2 or later exists, ignoring a
		// "$m" suffix on the last token. In that case
		// the last such token is used. "Title#1#2" gives "Title".
		String[] tokens = columnName.split(GROUP_SEP);
		// Token 1 is never tested, so "Title#x" gives "Title", whereas "Title#1#x" gives "x".
		fieldName = tokens[0];
		//if number does not occur after grouping sep, then it's not meant to be part of field name
		for (int i = tokens.length-1; i > 1; i--) {
			try {
				Integer.parseInt(i == tokens.length-1 ? StringUtils.substringBefore(tokens[i], MULTI_VALUE_SEP) : tokens[i]);
			}
			catch (Exception e) {
				fieldName = tokens[i];
				break;
			}
		}
	}
	
	return fieldName;
}

/**
 * Flattens the nested map depth-first by appending to the flist passed in. A null or empty map
 * returns null rather than flist.
 */
private static List<String> normalizeHeadingMap(List<Object> hmap, List<String> flist) {
	if (hmap == null || hmap.isEmpty()) return null;
	if (flist == null)
		flist = new ArrayList<String>();

	for (Object o : hmap) {
		if (o instanceof String) {
			flist.add((String)o);
		}
		else if (o instanceof List) {
			normalizeHeadingMap((List<Object>)o, flist);
		}
	}
	return flist;
}

//TODO: add support for grouping here
private static List<String> sortElementsInGroup(List<String> fieldList) {
	// Collects each run of adjacent names that share the part before '#' on a stack. A run of one
	// is emitted as is; a longer run is popped (reversed), sorted by numeric self id and emitted.
	// After the input ends, the loop continues with f null to flush the last run. For example,
	// [Name, Title#2, Title#10, Title#1] gives [Name, Title#1, Title#2, Title#10].
	Stack<String> holder = new Stack<String>();
	List<String> toReturn = new ArrayList<String>();
	
	if (fieldList == null) return null;
	
	Iterator<String> fIter = fieldList.iterator();
	while(fIter.hasNext() || !holder.isEmpty()) {
		String f = fIter.hasNext() ? fIter.next() : null;
		if (holder.isEmpty()) {
			if (f != null)
				holder.push(f);
		}
		else {
			String top = holder.peek();
			if (f != null && (cleanFieldName(top).equals(cleanFieldName(f)))) {
				holder.push(f);
			}
			else {
				if (holder.size() == 1)
					toReturn.add(holder.pop());
				else {
					List<String> columnNames = new ArrayList<String>();
					while (!holder.isEmpty())
						columnNames.add(holder.pop());
					sortCsvColumnNameIds(columnNames);
					toReturn.addAll(columnNames);
				}
			if (f != null)
				holder.push(f);
			}
		}
	}
	return toReturn;
}

/**
 * Names with no '#' rank as 0, and the '$' part is ignored, so "Author#1$2" ranks as 1.
 * Collections.sort is stable, so equal ids keep their incoming order.
 */
private static void sortCsvColumnNameIds(List<String> columnNames) {
	if (columnNames == null) return;
	//sort numerically by self id, so that e.g. #2 comes before #11
    Comparator<String> ColumnNameSortComparator = new Comparator<String> ()
    {
        public int compare(String cn1, String cn2)
        {
            String sOid1 = CsvMapper.getSelfIdPart(cn1);
            String sOid2 = CsvMapper.getSelfIdPart(cn2);
            int oid1 = 0;
            int oid2 = 0;
            try {
	            oid1 = sOid1!=null && !sOid1.isEmpty() ? Integer.valueOf(sOid1.substring(1)) : 0;
	            oid2 = sOid2!=null && !sOid2.isEmpty() ? Integer.valueOf(sOid2.substring(1)) : 0;
	        }
	        catch (NumberFormatException e) {
	        	//shouldn't get here 
	        }
            return (oid1 - oid2); 
        }
    };
    columnNames.removeAll(Collections.singleton(null));
    Collections.sort (columnNames, ColumnNameSortComparator);
}

/**
 * Orders column names by the template's structure: blank names are dropped, and the rest are
 * collected into a HashMap, so input order is lost. They are then mapped against the first
 * entities/entity element, flattened and sorted within runs. If any name matches no field,
 * buildHeadingMap throws and the error is logged; the empty heading map then flattens to null, so
 * the method returns null.
 */
public static List<String> sortFieldList(Schema s, List<String> fieldList) {
	List<String> orderedFieldList = new ArrayList<String>();
	Document templateXml = s.getTemplate().getDocument();
	Element primaryEntity = (Element)templateXml.selectSingleNode("//descendant-or-self::entities/entity");
	
	HashMap<String, String> headings = new HashMap<String, String>();
	for (String f : fieldList) {
		if (StringUtils.isNotBlank(f)) headings.put(f, "");
	}
	List<Object> headingMap = new ArrayList<Object>();
	try {
		headingMap = buildHeadingMap(headings, primaryEntity, "");
		log.debug("Heading map: " + headingMap);
	}
	catch (Exception e) {
		log.error("Could not build heading map", e);
	}
	//flatten heading map
	
	orderedFieldList = normalizeHeadingMap(headingMap, orderedFieldList);
	if (log.isDebugEnabled() && orderedFieldList != null) log.debug("orderedFieldList before sort: " + orderedFieldList);
	try {
		orderedFieldList = sortElementsInGroup(orderedFieldList);
		if (log.isDebugEnabled() && orderedFieldList != null) log.debug("orderedFieldList after sort: " + orderedFieldList);
	}
	catch (Exception e) {
		log.error("Could not sort fields in group", e);
	}
	return orderedFieldList;
}

	/**
	 * For example, "x:y" is internal when "x" is an Export.INTERNAL key, even if "x:y" itself is
	 * not.
	 */
	public static boolean isInternal(String field) {
		return SearchDAO.INTERNAL.isKey(field) || Export.INTERNAL.isKey(field) || 
				(field.contains(SUB_SEP) && Export.INTERNAL.isKey(field.substring(0, field.indexOf(SUB_SEP))));
	}
}
