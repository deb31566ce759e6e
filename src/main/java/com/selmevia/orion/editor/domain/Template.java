/*
 * Reads a record template held as an XML document, in which entities nest under an "entities"
 * element and each entity holds "field" children. Lookups use XPath over the whole document, so
 * fields and entities at any depth are found. Field names are compared both as written and after
 * cleanName, which also produces the names handed out in lists and maps. toEntity turns the
 * primary entity element into an Entity tree, building Field objects from the field elements. The
 * enums name entity kinds, field kinds and form input kinds, and MapUtil orders a map by its
 * values.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.orion.editor.support.BaseXMLDoc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A record template: an "entities" element holding the primary entity, whose "field" children
 * (attributes name, fType) and nested "entity" children (attributes name, eType) describe what a
 * record may hold.
 */
public class Template extends BaseXMLDoc
{
    /**
     * Entity kinds as read from the "eType" attribute, matched by name with case ignored.
     */
    public enum entityType
    {
        Record, Media, Project, Independent
    }

    /**
     * Field kinds; getDateFields compares the "fType" attribute with DATE by name.
     */
    public enum fieldType
    {
        STRING, HIDDEN, INTEGER, DATE
    }

    /**
     * How a field is entered on the record form; getTextBoxType names the form input type.
     */
    public enum textBoxType
    {
        /**
         * Both autocomplete kinds give the same input type "autocomplete", so getTextBoxType alone
         * cannot tell them apart.
         */
        SINGLE("string"), EXPANDING("text"), AUTOCOMPLETE("autocomplete"), AUTOCOMPLETEVALUELIST("autocomplete");

        private final String textBoxType;

        private textBoxType(String textBoxType)
        {
            this.textBoxType = textBoxType;
        }

        public String getTextBoxType()
        {
            return textBoxType;
        }
    }

    public static class MapUtil
    {
        /**
         * A copy of the map ordered by value (null values last).
         */
        public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map)
        {
            // A LinkedHashMap keeps insertion order, which is how the sorted order survives in the
            // result.
            Map<K, V> result = new LinkedHashMap<K, V>();
            if (map == null)
            {
                return result;
            }
            List<Map.Entry<K, V>> list = new ArrayList<Map.Entry<K, V>>(map.entrySet());
            // Collections.sort is stable, so entries with equal values keep the source map's
            // iteration order. For example, {a=3, b=null, c=1} gives {c=1, a=3, b=null}.
            Collections.sort(list, new Comparator<Map.Entry<K, V>>()
            {
                public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2)
                {
                    if (o1.getValue() == null) return o2.getValue() == null ? 0 : 1;
                    if (o2.getValue() == null) return -1;
                    return o1.getValue().compareTo(o2.getValue());
                }
            });
            for (Map.Entry<K, V> entry : list)
            {
                result.put(entry.getKey(), entry.getValue());
            }
            return result;
        }
    }

    public Template(Document doc)
    {
        this.xmlDoc = doc;
    }

    /**
     * A name usable as an XML element name and index field name: characters other than letters,
     * digits and "_" become "_", and a leading digit gets a "_" in front.
     */
    public static String cleanName(String name)
    {
        if (name == null)
        {
            return null;
        }
        // The name is trimmed first, so surrounding spaces are dropped rather than turned into
        // "_". For example, " 2nd place " becomes "2nd place", then "2nd_place", then
        // "_2nd_place".
        String clean = name.trim().replaceAll("[^A-Za-z0-9_]", "_");
        // The length check stops an empty result from failing on charAt; a name of "" or only
        // spaces gives "".
        if (clean.length() > 0 && Character.isDigit(clean.charAt(0)))
        {
            clean = "_" + clean;
        }
        return clean;
    }

    public Element getPrimaryEntityElement()
    {
        if (xmlDoc == null)
        {
            return null;
        }
        // The primary entity is the first entity, in document order, that is a direct child of any
        // "entities" element.
        return (Element) xmlDoc.selectSingleNode("//descendant-or-self::entities/entity");
    }

    public String getPrimaryEntityName()
    {
        Element e = getPrimaryEntityElement();
        return e == null ? null : e.attributeValue("name");
    }

    public Entity getPrimaryEntity()
    {
        Element e = getPrimaryEntityElement();
        return e == null ? null : toEntity(e, null);
    }

    /**
     * Builds the Entity recursively, keeping the order of the children. Direct "field" children
     * become Fields, and direct "entity" children become nested Entities whose parent is this
     * entity's name. Other children, such as "display_name", are only read as properties.
     */
    private Entity toEntity(Element e, String parent)
    {
        Entity entity = new Entity();
        entity.setName(e.attributeValue("name"));
        entity.setDisplay(e.elementText("display_name"));
        entity.setId(e.attributeValue("id"));
        entity.setParent(parent);
        entity.setType(toEntityType(e.attributeValue("eType")));
        for (Element child : e.elements())
        {
            if ("field".equals(child.getName()))
            {
                entity.addSubField(new Field(entity.getName(), child));
            }
            else if ("entity".equals(child.getName()))
            {
                entity.addSubField(toEntity(child, entity.getName()));
            }
        }
        return entity;
    }

    /**
     * A blank or unknown eType gives null rather than an error, so a caller comparing the result
     * with a type such as Independent simply finds no match.
     */
    private static entityType toEntityType(String eType)
    {
        if (StringUtils.isBlank(eType))
        {
            return null;
        }
        for (entityType t : entityType.values())
        {
            if (t.name().equalsIgnoreCase(eType.trim()))
            {
                return t;
            }
        }
        return null;
    }

    public Element getEntityElement(String entityName)
    {
        if (xmlDoc == null || entityName == null)
        {
            return null;
        }
        // Searches entities at any depth and returns the first with exactly this name; unlike
        // field names, entity names are not compared in cleaned form.
        for (Object o : xmlDoc.selectNodes("//descendant-or-self::entities//entity"))
        {
            Element e = (Element) o;
            if (entityName.equals(e.attributeValue("name")))
            {
                return e;
            }
        }
        return null;
    }

    public entityType getEntityType(String entityName)
    {
        Element e = getEntityElement(entityName);
        return e == null ? null : toEntityType(e.attributeValue("eType"));
    }

    public String getEntityDisplayName(String entityName)
    {
        Element e = getEntityElement(entityName);
        return e == null ? null : e.elementText("display_name");
    }

    private List<Element> getFieldElements()
    {
        List<Element> fields = new ArrayList<Element>();
        if (xmlDoc != null)
        {
            // Collects every field of every entity, nested ones included, in document order.
            for (Object o : xmlDoc.selectNodes("//descendant-or-self::entities//field"))
            {
                fields.add((Element) o);
            }
        }
        return fields;
    }

    private Element getFieldElement(String fieldName)
    {
        if (fieldName == null)
        {
            return null;
        }
        for (Element f : getFieldElements())
        {
            String name = f.attributeValue("name");
            // A caller may pass either the stored name or its cleaned form: a field stored as
            // "First Name" is found by both "First Name" and "First_Name". When two fields clean
            // to the same name, the first in document order wins.
            if (fieldName.equals(name) || fieldName.equals(cleanName(name)))
            {
                return f;
            }
        }
        return null;
    }

    /**
     * Cleaned names of all fields of all entities, in document order.
     */
    public List<String> getFieldList()
    {
        List<String> list = new ArrayList<String>();
        for (Element f : getFieldElements())
        {
            String name = cleanName(f.attributeValue("name"));
            // A cleaned name that appears more than once is listed only at its first position; a
            // field without a "name" attribute is left out.
            if (name != null && !list.contains(name))
            {
                list.add(name);
            }
        }
        return list;
    }

    public Field getField(String fieldName)
    {
        Element f = getFieldElement(fieldName);
        if (f == null)
        {
            return null;
        }
        // The entity name handed to Field is the "name" attribute of the field's direct parent,
        // which is the entity the field sits in.
        return new Field(f.getParent().attributeValue("name"), f);
    }

    public String getDisplayName(String fieldName)
    {
        Element f = getFieldElement(fieldName);
        return f == null ? null : f.elementText("display_name");
    }

    /**
     * Name of the entity holding the field.
     */
    public String getEntityName(String fieldName)
    {
        Element f = getFieldElement(fieldName);
        return f == null ? null : f.getParent().attributeValue("name");
    }

    public Map<String, String> getFieldDisplayMap()
    {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (Element f : getFieldElements())
        {
            // Unlike getFieldList, duplicates are not skipped: a later field that cleans to the
            // same name overwrites the display name but keeps the first position. A field without
            // a "name" attribute gives a null key.
            map.put(cleanName(f.attributeValue("name")), f.elementText("display_name"));
        }
        return map;
    }

    public List<String> getDateFields()
    {
        List<String> list = new ArrayList<String>();
        for (Element f : getFieldElements())
        {
            String fType = f.attributeValue("fType");
            // fType matches DATE with case and surrounding spaces ignored, so " date " counts.
            if (fType != null && fieldType.DATE.name().equalsIgnoreCase(fType.trim()))
            {
                list.add(cleanName(f.attributeValue("name")));
            }
        }
        return list;
    }

    /**
     * The first field marked is_title, or null.
     */
    public String getTitleFieldName()
    {
        for (Element f : getFieldElements())
        {
            // Boolean.valueOf is true only for "true", in any case; a missing is_title gives null,
            // which valueOf treats as false.
            if (Boolean.valueOf(f.elementTextTrim("is_title")))
            {
                return cleanName(f.attributeValue("name"));
            }
        }
        return null;
    }
}
