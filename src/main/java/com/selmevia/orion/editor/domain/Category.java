/*
 * Wraps a dom4j document describing a category of allowed terms, either a flat list or a nested
 * hierarchy, and renders it as JSON for form widgets. One constructor builds a new document
 * holding meta data, the item id, collection data and an empty categoryRoot element under which
 * terms live. The other wraps a loaded document and caches every term value in values. contains
 * checks that cache, and toJSON renders either the cached values or the term tree through
 * generateSubMenu.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Category extends BaseXMLDoc
{
    public enum type {HIERARCHY, LIST}

    public final String CATEGORYROOT = "categoryRoot";

    public final String TERM = "term";

    /**
     * Fixed at construction; decides in toJSON whether the output is a flat array or a tree of
     * objects.
     */
    private final Category.type categoryType; // list or hierarchy
    private final Element ePointer;
    private LunaCollectionId lunaCollectionId = null;
    String id = "";
    /**
     * Value texts of every term at any depth, in document order; filled only by the loading
     * constructor.
     */
    ArrayList<String> values = new ArrayList<>();

    public Category(type type, LunaCollectionId lunaCollectionId, String id, User user) throws Exception
    {
        this.lunaCollectionId = lunaCollectionId;
        this.id = id;
        categoryType = type;

        xmlDoc = DocumentHelper.createDocument();
        xmlDoc.addElement("category").addAttribute("type", categoryType.toString());
        Element root = xmlDoc.getRootElement();
        Element meta = root.addElement("meta");
        meta.addElement("createdDate").setText(CollectionTools.formatDate());
        meta.addElement("creator").setText("admin");
        root.addElement("itemID").setText(id);
        Element collectionInfo = root.addElement("collectionInfo");
        collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(lunaCollectionId.getUniqueCollectionId()));
        collectionInfo.addElement("collectionID").setText(lunaCollectionId.getCollectionId());
        collectionInfo.addElement("institutionID").setText(lunaCollectionId.getInstitutionId());
        setMetaInfo(user, "created");
        ePointer = xmlDoc.getRootElement().addElement(CATEGORYROOT);
    }

    public Category(LunaCollectionId collectionid, String id, Document doc) throws Exception
    {
        this.id = id;
        this.xmlDoc = doc;
        // The type attribute must hold an enum name exactly, such as HIERARCHY; valueOf is
        // case-sensitive and throws IllegalArgumentException for anything else.
        categoryType = type.valueOf(xmlDoc.getRootElement().attributeValue("type"));
        ePointer = xmlDoc.getRootElement().element(CATEGORYROOT);
        // collect the values of all terms
        for (Element e : (List<Element>)(List) xmlDoc.selectNodes("//descendant-or-self::term"))
        {
            // A term with no value child adds null.
            values.add(e.elementText("value"));
        }
    }

    public Category.type getType()
    {
        return categoryType;
    }

    /**
     * Exact, case-sensitive match against the cached values, so a term nested at any depth counts.
     */
    public boolean contains(String key)
    {
        return this.values.contains(key);
    }

    @Override
    public String toJSON()
    {
        JSONArray jsa = new JSONArray();
        JSONObject trm;
        JSONObject sm;

        // A LIST renders the cached values, so terms with values a and b give ["a","b"].
        if (categoryType == type.LIST)
        {
            jsa.addAll(values);
            return jsa.toString();
        }
        else
        {
            Element e = xmlDoc.getRootElement().element(CATEGORYROOT);
            // Only direct term children of categoryRoot start the tree; a term A holding a term B
            // yields [{"value":"A","submenu":{"itemdata":[{"value":"B"}]}}].
            for (Element t : e.elements(TERM))
            {
                trm = new JSONObject();
                trm.accumulate("value", t.elementText("value"));
                if (t.elements(TERM).size() > 0)
                {
                    sm = new JSONObject();
                    sm.accumulate("itemdata", generateSubMenu(t, true));
                    trm.accumulate("submenu", sm);
                }
                jsa.add(trm);
            }
        }
        return jsa.toString();
    }

    /**
     * Recursively renders the term children of r in the same shape as the top level of toJSON, one
     * nesting level per call; an element without terms gives an empty array.
     */
    public JSONArray generateSubMenu(Element r, boolean isChild)
    {
        JSONArray jsa = new JSONArray();

        JSONObject trm;
        JSONObject sm;

        for (Element t : r.elements(TERM))
        {
            trm = new JSONObject();
            trm.accumulate("value", t.elementText("value"));
            if (t.elements(TERM).size() > 0)
            {
                sm = new JSONObject();
                sm.accumulate("itemdata", generateSubMenu(t, true));
                trm.accumulate("submenu", sm);
            }
            jsa.add(trm);
        }
        return jsa;
    }
}
