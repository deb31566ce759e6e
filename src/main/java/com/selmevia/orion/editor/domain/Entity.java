/*
 * Models a node of a template tree, where subFields holds Field and Entity children in order, so
 * entities nest inside entities. The map builders walk this tree depth first and flatten it into
 * insertion-ordered maps from names to display labels, recursing into child entities only when
 * asked. getEntity searches the same tree for a node by name, and isIndependentEntity marks the
 * nodes that the filtered field map treats as authority entities.
 */
package com.selmevia.orion.editor.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Entity
{
    private String name;
    private String display;
    private String parent;
    private String id;
    private Template.entityType type;
    /**
     * Mixes Field and Entity objects; the map builders skip any other type. Null and empty both
     * mean no children.
     */
    private List<Object> subFields;

    /**
     * Returns null when there are no children, otherwise a LinkedHashMap keyed by each field's
     * cleaned name. Fields come in subFields order, and a child entity's fields are spliced in at
     * its position. When two fields share a cleaned name, the later label wins but the key keeps
     * its first position.
     */
    public HashMap<String, String> getFieldDisplayMap(boolean includeDescendants)
    {
        HashMap<String, String> fieldMap = null;

        if (hasChildren())
        {
            fieldMap = new LinkedHashMap();
            for (Object child : this.subFields)
            {
                if (child instanceof Field)
                {
                    fieldMap.put(Template.cleanName(((Field) child).getName()), ((Field) child).getDisplay());
                }
                else if (child instanceof Entity)
                {
                    // Without descendants, child entities are skipped entirely, so only direct
                    // fields appear.
                    if (includeDescendants)
                    {
                        Map<String, String> descendantFieldMap = ((Entity) child).getFieldDisplayMap(true);
                        // A child entity without children returns null, which is why the result is
                        // checked.
                        if (descendantFieldMap != null)
                        {
                            fieldMap.putAll(descendantFieldMap);
                        }
                    }
                }
            }
        }

        return fieldMap;
    }

    /**
     * Create a Field Map
     */
    public HashMap<String, String> getFieldDisplayMap(boolean includeDescendants, boolean includeAuthorityFields)
    {
        HashMap<String, String> fieldMap = null;

        if (hasChildren())
        {
            fieldMap = new LinkedHashMap();
            for (Object child : this.subFields)
            {
                if (child instanceof Field)
                {
                    fieldMap.put(Template.cleanName(((Field) child).getName()), ((Field) child).getDisplay());
                }
                else if (child instanceof Entity)
                {
                    if (includeDescendants)
                    {
                        Entity entityField = ((Entity) child);

                        // Keeps a child entity only when its independence matches
                        // includeAuthorityFields: true keeps only Independent children, and false
                        // keeps only the rest. The filter applies to direct child entities; deeper
                        // ones are merged through the one-argument overload, which does not
                        // filter.
                        if ((includeAuthorityFields && entityField.isIndependentEntity()) || (!includeAuthorityFields && !entityField.isIndependentEntity()))
                        {
                            Map<String, String> descendantFieldMap = ((Entity) child).getFieldDisplayMap(true);
                            if (descendantFieldMap != null)
                            {
                                fieldMap.putAll(descendantFieldMap);
                            }
                        }
                    }
                }
            }
        }

        return fieldMap;
    }

    /**
     * Never returns null: the entity's own name and label come first, then each child entity's map
     * in order, depth first, when includeDescendants is set. With it unset, the result holds only
     * this entity.
     */
    public HashMap<String, String> getEntityDisplayMap(boolean includeDescendants)
    {
        HashMap<String, String> entityMap = new LinkedHashMap<String, String>();
        entityMap.put(this.getName(), this.getDisplay());

        if (hasChildren())
        {
            for (Object child : this.subFields)
            {
                if (child instanceof Entity)
                {
                    if (includeDescendants)
                    {
                        Map<String, String> descendantEntityMap = ((Entity) child).getEntityDisplayMap(includeDescendants);
                        if (descendantEntityMap != null)
                        {
                            entityMap.putAll(descendantEntityMap);
                        }
                    }
                }
            }
        }

        return entityMap;
    }

    public boolean hasChildren()
    {
        if (this.subFields != null && !this.subFields.isEmpty())
        {
            return true;
        }
        return false;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getDisplay()
    {
        return display;
    }

    public void setDisplay(String display)
    {
        this.display = display;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = parent;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Template.entityType getType()
    {
        return type;
    }

    public void setType(Template.entityType type)
    {
        this.type = type;
    }

    public List<Object> getSubFields()
    {
        return subFields;
    }

    public void setSubFields(List<Object> subFields)
    {
        this.subFields = subFields;
    }

    /**
     * Creates the list lazily, so an entity built without setSubFields can still take children.
     */
    public void addSubField(Object subField)
    {
        if (this.subFields == null)
        {
            this.subFields = new ArrayList<Object>();
        }
        this.subFields.add(subField);
    }

    /**
     * Searches the entity element and all subfields for the Entity
     */
    public static Entity getEntity(Entity entityElement, String entityName)
    {
        // Depth-first, pre-order search that returns the first entity whose name equals
        // entityName, possibly entityElement itself; fields are ignored and null means no match.
        // With a root R holding entities A then B, each containing an X, a search for X returns
        // A's X because the loop stops at the first hit.
        Entity result = null;
        if (!entityElement.getName().equals(entityName))
        {
            if (entityElement.getSubFields() == null)
            {
                return result;
            }
            for (Object obj : entityElement.getSubFields())
            {
                if (obj instanceof Entity)
                {
                    result = getEntity((Entity) obj, entityName);
                }
                if (result != null)
                {
                    break;
                }
            }
        }
        else
        {
            result = entityElement;
        }
        return result;
    }

    /**
     * True only for type Independent; a null type counts as not independent.
     */
    public boolean isIndependentEntity()
    {
        if (this.type != null && this.type == Template.entityType.Independent)
        {
            return true;
        }
        return false;
    }
}
