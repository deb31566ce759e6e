/*
 * Builds the record editor's model and the form that describes what it edits.
 * constructModelAndView picks the schema and the template entity to edit, stores the record and
 * its JSON, and hands the entity to toForm. toForm turns that entity into nested JSON groups,
 * asking each Field for its own form object and recursing into child entities. The authority flag
 * chosen here flows down to every field.
 */
package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Entity;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.domain.service.Editor;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.springframework.web.servlet.ModelAndView;

/**
 * Fills the record editor's model: the record, its data as JSON, and the edit form built from
 * the template entity being edited (a group per entity, one input per field).
 */
public class RecordEditorHelper
{
    public void constructModelAndView(ModelAndView mv, User user, LunaCollectionId lunaCollectionId, Record record, int version,
            Template.entityType recordType, String path, Editor inscribe, HttpServletRequest request)
    {
        // The record's own schema wins; the editor service's collection schema is only the
        // fallback.
        Schema schema = record.getSchema() != null ? record.getSchema() : inscribe.getSchema(lunaCollectionId);
        Template template = schema.getTemplate();
        // Every type other than Record is edited as an authority.
        boolean isAuthority = recordType != Template.entityType.Record;

        Entity entity = template.getPrimaryEntity();
        // An authority edits the template entity named by the record's top entity, searched from
        // the primary entity; with no top entity or no match, the primary entity is kept.
        if (isAuthority)
        {
            String entityName = topEntityName(record);
            Entity e = entityName == null ? null : Entity.getEntity(entity, entityName);
            if (e != null)
            {
                entity = e;
            }
        }

        mv.addObject(ControllerHelper.params.RECORD.toString(), record);
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId == null ? null : lunaCollectionId.toString());
        mv.addObject(ControllerHelper.params.TYPE.toString(), recordType.toString());
        mv.addObject("id", record.getId());
        mv.addObject("version", version);
        mv.addObject("path", path);
        mv.addObject("schema", schema);
        mv.addObject("recordJson", record.toJSON());
        mv.addObject("mappedMedias", record.getMappedMedias());
        // With no entity the form is an empty JSON object rather than a group.
        mv.addObject("form", entity == null ? new JSONObject() : toForm(entity, inscribe, schema, isAuthority, user, request));
    }

    /**
     * The name of the record's top entity.
     */
    private static String topEntityName(Record record)
    {
        // Null when the root, the entityList or its first entity is missing; only the first entity
        // element counts.
        org.dom4j.Element list = record.getRootElement() == null ? null : record.getRootElement().element("entityList");
        org.dom4j.Element top = list == null ? null : list.element("entity");
        return top == null ? null : top.attributeValue("name");
    }

    private JSONObject toForm(Entity entity, Editor inscribe, Schema schema, boolean isAuthority, User user, HttpServletRequest request)
    {
        JSONObject group = new JSONObject();
        group.accumulate("type", "group");
        group.accumulate("name", entity.getName());
        group.accumulate("legend", entity.getDisplay() == null ? entity.getName() : entity.getDisplay());
        group.accumulate("entityType", entity.getType() == null ? "" : entity.getType().toString());
        JSONArray fields = new JSONArray();
        if (entity.getSubFields() != null)
        {
            for (Object child : entity.getSubFields())
            {
                if (child instanceof Field)
                {
                    // isGroupEdit is false, so a required field gets its required flag and
                    // message.
                    fields.add(((Field) child).toJSONFormObject(inscribe, schema, isAuthority, false, user, request));
                }
                else if (child instanceof Entity)
                {
                    // Once a group is authority its nested groups stay so; otherwise a child
                    // becomes one only if it is an independent entity.
                    fields.add(toForm((Entity) child, inscribe, schema, isAuthority || ((Entity) child).isIndependentEntity(), user, request));
                }
            }
        }
        // Set even when empty, so every group carries a fields array.
        group.put("fields", fields);
        return group;
    }
}
