/*
 * Builds and edits a record document by moving a current-entity pointer through nested entity
 * elements, and checks each entity or field against the schema's template before adding it.
 * addEntity appends below the current entity, or into entityList at the top, and makes the new
 * entity current. addField writes into the current entity; moveToParentEntity climbs back up and
 * moveToEntity jumps to any element. Calls must therefore come in order: an entity must be current
 * before its fields are added. The pointer is not kept in the document, so a record loaded from a
 * Document starts at the top.
 */
package com.selmevia.orion.editor.domain;

import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.support.BaseXMLDoc;
import com.selmevia.orion.editor.support.CollectionTools;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A record (or authority) document: meta, itemID, collectionInfo, status, then an entityList
 * holding the primary entity with its fields (name attribute, one "value" per value) and nested
 * entities, and a mediaList of the mapped media ids. The record is built entity by entity: a
 * current-entity pointer walks the record, checked against the schema's template.
 */
public class Record extends BaseXMLDoc
{
    private final Schema schema;
    private final Template template;
    private String id;
    /**
     * Current entity element; null means the top of the record, where only the primary entity or
     * an Independent entity may be added and no field may be.
     */
    private Element ePointer = null;

    /**
     * New document: itemID is empty text for a null id, collectionInfo appears only when the
     * schema has a collection id, status starts at "0", and the meta element is passed to
     * setMetaInfo with the user and "created".
     */
    public Record(Schema schema, String id, User user)
    {
        this.schema = schema;
        this.template = schema == null ? null : schema.getTemplate();
        this.id = id;
        xmlDoc = DocumentHelper.createDocument();
        Element root = xmlDoc.addElement("record");
        root.addElement("meta");
        root.addElement("itemID").setText(id == null ? "" : id);
        if (schema != null && schema.getLunaCollectionId() != null)
        {
            Element collectionInfo = root.addElement("collectionInfo");
            collectionInfo.addElement("uniqueCollectionId").setText(String.valueOf(schema.getLunaCollectionId().getUniqueCollectionId()));
            collectionInfo.addElement("collectionID").setText(String.valueOf(schema.getLunaCollectionId().getCollectionId()));
            collectionInfo.addElement("institutionID").setText(String.valueOf(schema.getLunaCollectionId().getInstitutionId()));
        }
        root.addElement("status").setText("0");
        root.addElement("entityList");
        setMetaInfo(user, "created");
    }

    /**
     * A stored record document.
     */
    public Record(Schema schema, String id, Document doc)
    {
        this.schema = schema;
        this.template = schema == null ? null : schema.getTemplate();
        this.xmlDoc = doc;
        this.id = id;
        // Without a given id, the id is taken from the document's itemID; an id that is passed in
        // is kept even if it differs from itemID.
        if (this.id == null && doc != null && doc.getRootElement() != null)
        {
            this.id = doc.getRootElement().elementText("itemID");
        }
    }

    public String getId()
    {
        return id;
    }

    public Schema getSchema()
    {
        return schema;
    }

    /**
     * Adds entityList when it is absent, so a loaded document without one still accepts a
     * top-level entity.
     */
    private Element entityList()
    {
        Element root = getRootElement();
        Element list = root.element("entityList");
        if (list == null)
        {
            list = root.addElement("entityList");
        }
        return list;
    }

    /**
     * The template entity matching the current position, or null at the top of the record.
     */
    private Element templateEntity()
    {
        // Finds the template entity by the current entity's name attribute; the result is null at
        // the top or when there is no template.
        if (ePointer == null || template == null)
        {
            return null;
        }
        return template.getEntityElement(ePointer.attributeValue("name"));
    }

    public boolean canAddEntity(String entityName)
    {
        if (template == null || entityName == null)
        {
            return false;
        }
        Element t = templateEntity();
        if (t == null)
        {
            // at the top: the primary entity, or an authority entity for an authority record
            return entityName.equals(template.getPrimaryEntityName())
                    || template.getEntityType(entityName) == Template.entityType.Independent;
        }
        // Below an entity, only names listed as direct child entity elements of its template
        // entity are accepted.
        for (Element child : t.elements("entity"))
        {
            if (entityName.equals(child.attributeValue("name")))
            {
                return true;
            }
        }
        return false;
    }

    public boolean canAddField(String fieldName)
    {
        Element t = templateEntity();
        if (t == null || fieldName == null)
        {
            return false;
        }
        for (Element child : t.elements("field"))
        {
            String name = child.attributeValue("name");
            // A field name matches either the template's raw name attribute or its
            // Template.cleanName form.
            if (fieldName.equals(name) || fieldName.equals(Template.cleanName(name)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds an entity below the current one and makes it current.
     */
    public Element addEntity(String entityName) throws Exception
    {
        if (!canAddEntity(entityName))
        {
            throw new Exception("Entity " + entityName + " is not allowed here by the template");
        }
        // Permission was checked against the pointer before it moves; afterwards the new entity is
        // current, so its fields must be added before moving back up.
        Element parent = ePointer == null ? entityList() : ePointer;
        Element entity = parent.addElement("entity").addAttribute("name", entityName);
        ePointer = entity;
        return entity;
    }

    public void addField(String fieldName, Vector<String> values) throws Exception
    {
        if (!canAddField(fieldName))
        {
            throw new Exception("Field " + fieldName + " is not allowed in entity "
                    + (ePointer == null ? null : ePointer.attributeValue("name")));
        }
        // ePointer is non-null here, because canAddField is false at the top of the record; null
        // values are written as empty value elements.
        Element field = ePointer.addElement("field").addAttribute("name", fieldName);
        for (String v : values)
        {
            field.addElement("value").setText(v == null ? "" : v);
        }
    }

    public void moveToEntity(Element entity)
    {
        ePointer = entity;
    }

    /**
     * Moves to the enclosing entity, or to the top (null) when the parent is entityList or absent;
     * at the top the pointer stays as it is.
     */
    public void moveToParentEntity()
    {
        if (ePointer != null)
        {
            Element parent = ePointer.getParent();
            ePointer = (parent == null || !"entity".equals(parent.getName())) ? null : parent;
        }
    }

    public void setStatus(String status)
    {
        setText(getRootElement(), "status", status);
    }

    public String getStatus()
    {
        return getRootElement().elementText("status");
    }

    public String getBatchId()
    {
        return getRootElement().elementText("batchId");
    }

    public void setBatchId(String batchId)
    {
        setText(getRootElement(), "batchId", batchId);
    }

    public void updateLastEditedDate()
    {
        Element meta = getRootElement().element("meta");
        if (meta == null)
        {
            meta = getRootElement().addElement("meta");
        }
        // Stamps the LAST_MOD_DATE child of meta with formatDate, after adding meta if it is
        // missing.
        setText(meta, CollectionTools.LAST_MOD_DATE, CollectionTools.formatDate());
    }

    public void addMedia(long mediaId)
    {
        Element mediaList = getRootElement().element("mediaList");
        if (mediaList == null)
        {
            mediaList = getRootElement().addElement("mediaList");
        }
        // Ids are compared with the trimmed element text, so adding the same media id twice keeps
        // a single media element.
        String mid = String.valueOf(mediaId);
        for (Element m : mediaList.elements("media"))
        {
            if (mid.equals(m.getTextTrim()))
            {
                return;
            }
        }
        mediaList.addElement("media").setText(mid);
    }

    /**
     * Returns the trimmed ids in document order, or an empty list when there is no mediaList.
     */
    public List<String> getMappedMedias()
    {
        List<String> ids = new ArrayList<String>();
        Element mediaList = getRootElement().element("mediaList");
        if (mediaList != null)
        {
            for (Element m : mediaList.elements("media"))
            {
                ids.add(m.getTextTrim());
            }
        }
        return ids;
    }

}
