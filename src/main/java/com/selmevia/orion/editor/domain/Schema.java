/*
 * Wraps a collection's schema XML document, which is either given whole or built from a Collection
 * and a Template. The building constructor fills "collectionInfo" with one text child per setting
 * and one list element of "field" children per field list, then copies the template's entity
 * elements under "entities". The getters read those same element names back through info, infoText
 * and infoList, so any name that is written must match the name that is read. The collection id is
 * kept in a field, or read lazily from the root's "id" element. getTemplate turns the held
 * entities back into a standalone Template document.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * A collection's schema document: the collection's identity and viewer settings under
 * "collectionInfo", and the record template under "entities".
 */
public class Schema extends BaseXMLDoc
{
    /**
     * Name of the root child that holds every setting; both the building constructor and info()
     * look it up by this name.
     */
    private static final String INFO = "collectionInfo";

    /**
     * Null when the first constructor is given null; getLunaCollectionId then fills it from the
     * document on its first call.
     */
    private LunaCollectionId lunaCollectionId;

    public Schema(LunaCollectionId lunaCollectionId, Document doc)
    {
        this.lunaCollectionId = lunaCollectionId;
        this.xmlDoc = doc;
    }

    /**
     * A new schema for the collection, holding its settings and a copy of the template's entities.
     */
    public Schema(Collection collection, Template template)
    {
        this.lunaCollectionId = collection.getId();
        // The steps below use the results of root.element(...) without a null check, so the
        // document CollectionTools builds must already hold "collectionInfo" and "entities"
        // children.
        this.xmlDoc = CollectionTools.createNewSchema(collection.getId());
        Element root = xmlDoc.getRootElement();
        Element info = root.element(INFO);
        // Each setting becomes a text element, and nz turns a null value into empty text, so the
        // element is always written and infoText later returns "" for it rather than null.
        info.addElement("collectionName").setText(nz(collection.getCollectionName()));
        info.addElement("templateName").setText(nz(collection.getTemplateName()));
        info.addElement("collectionType").setText(nz(collection.getCollectionType()));
        info.addElement("shortDescription").setText(nz(collection.getShortDescription()));
        info.addElement("headerGraphicUrl").setText(nz(collection.getHeaderGraphicUrl()));
        info.addElement("theme").setText(nz(collection.getTheme()));
        info.addElement("canonicalServerAddress").setText(nz(collection.getCanonicalServerAddress()));
        info.addElement("titleField").setText(nz(collection.getTitleField()));
        info.addElement("defaultDateField").setText(nz(collection.getDefaultDateField()));
        info.addElement("primaryFacetField").setText(nz(collection.getPrimaryFacetField()));
        // Each list becomes an element of the given name holding one "field" child per value,
        // which is the layout infoList reads back; a null list still writes the empty element.
        addList(info, "thumbFields", collection.getThumbFields());
        addList(info, "sortFields", collection.getSortFields());
        addList(info, "summaryFields", collection.getSummaryFields());
        addList(info, "relatedItemFields", collection.getRelatedItemFields());
        addList(info, "dateFields", collection.getDateFields());
        addList(info, "alphasortedFacetFields", collection.getAlphasortedFacetFields());
        addList(info, "whatFields", collection.getWhatFields());
        addList(info, "whenFields", collection.getWhenFields());
        addList(info, "whereFields", collection.getWhereFields());
        addList(info, "whoFields", collection.getWhoFields());
        // Each facet keeps its key as the "name" attribute and its value as text, in the map's
        // iteration order; getFacetFields rebuilds the map from these.
        Element facets = info.addElement("facetFields");
        if (collection.getFacetFieldMap() != null)
        {
            for (Map.Entry<String, String> e : collection.getFacetFieldMap().entrySet())
            {
                facets.addElement("field").addAttribute("name", e.getKey()).setText(nz(e.getValue()));
            }
        }

        Element entities = root.element("entities");
        if (template != null && template.getDocument() != null)
        {
            // Takes the first "entities" element anywhere in the template document, whether it is
            // the root or nested deeper.
            Element tEntities = (Element) template.getDocument().selectSingleNode("//descendant-or-self::entities");
            if (tEntities != null)
            {
                for (Element e : tEntities.elements())
                {
                    // A dom4j element can have only one parent, so copies are added and the
                    // template's own document is left as it was.
                    entities.add(e.createCopy());
                }
            }
        }
    }

    private static String nz(String s)
    {
        return s == null ? "" : s;
    }

    private static void addList(Element info, String name, List<String> values)
    {
        Element list = info.addElement(name);
        if (values != null)
        {
            for (String v : values)
            {
                list.addElement("field").setText(nz(v));
            }
        }
    }

    /**
     * Gives null when the document has no root or no "collectionInfo"; every reader goes through
     * here, so a missing section yields null or empty results instead of an exception.
     */
    private Element info()
    {
        Element root = getRootElement();
        return root == null ? null : root.element(INFO);
    }

    /**
     * Gives null when the section or the named element is missing; an element that exists but has
     * no text gives "".
     */
    private String infoText(String name)
    {
        Element info = info();
        return info == null ? null : info.elementText(name);
    }

    /**
     * Always returns a new list, never null, holding only direct "field" children in document
     * order. For example, thumbFields with fields a and b gives [a, b].
     */
    private List<String> infoList(String name)
    {
        List<String> list = new ArrayList<String>();
        Element info = info();
        Element e = info == null ? null : info.element(name);
        if (e != null)
        {
            for (Element f : e.elements("field"))
            {
                list.add(f.getText());
            }
        }
        return list;
    }

    public LunaCollectionId getLunaCollectionId()
    {
        // Reads the id from the root's "id" element only when none was given, and caches it; once
        // the field is set, the document's id is no longer read.
        if (lunaCollectionId == null && getRootElement() != null && getRootElement().elementText("id") != null)
        {
            lunaCollectionId = new LunaCollectionId(getRootElement().elementText("id"));
        }
        return lunaCollectionId;
    }

    /**
     * The template held in this schema, as a template document of its own.
     */
    public Template getTemplate()
    {
        if (xmlDoc == null)
        {
            return null;
        }
        // Searches the whole document for the first "entities" element, then copies it so the
        // returned Template shares no nodes with this schema; each call builds a new Template.
        Element entities = (Element) xmlDoc.selectSingleNode("//descendant-or-self::entities");
        if (entities == null)
        {
            return null;
        }
        return new Template(CollectionTools.getFullTemplateDoc(entities.createCopy()));
    }

    public String getCollectionName()
    {
        return infoText("collectionName");
    }

    public String getCollectionType()
    {
        return infoText("collectionType");
    }

    public String getShortDescription()
    {
        return infoText("shortDescription");
    }

    public String getHeaderGraphicUrl()
    {
        return infoText("headerGraphicUrl");
    }

    public String getTheme()
    {
        return infoText("theme");
    }

    public String getCanonicalServerAddress()
    {
        return infoText("canonicalServerAddress");
    }

    public String getTitleField()
    {
        return infoText("titleField");
    }

    public String getDefaultDateField()
    {
        return infoText("defaultDateField");
    }

    public String getPrimaryFacetField()
    {
        return infoText("primaryFacetField");
    }

    public List<String> getThumbFields()
    {
        return infoList("thumbFields");
    }

    public List<String> getSortFields()
    {
        return infoList("sortFields");
    }

    public List<String> getSummaryFields()
    {
        return infoList("summaryFields");
    }

    public List<String> getRelatedItemFields()
    {
        return infoList("relatedItemFields");
    }

    public List<String> getDateFields()
    {
        return infoList("dateFields");
    }

    public List<String> getAlphasortedFacetFields()
    {
        return infoList("alphasortedFacetFields");
    }

    /**
     * The fields of one of the four W's: "what", "when", "where" or "who".
     */
    public List<String> getW4Fields(String w)
    {
        // The element name is w followed by "Fields", so "who" reads "whoFields"; any other w
        // gives an empty list unless the document holds an element of that name.
        return infoList(w + "Fields");
    }

    public LinkedHashMap<String, String> getFacetFields()
    {
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        Element info = info();
        Element e = info == null ? null : info.element("facetFields");
        if (e != null)
        {
            for (Element f : e.elements("field"))
            {
                // Keys come from the "name" attribute, so a field without one gives a null key; a
                // repeated name keeps the last text but stays at its first position.
                map.put(f.attributeValue("name"), f.getText());
            }
        }
        return map;
    }
}
