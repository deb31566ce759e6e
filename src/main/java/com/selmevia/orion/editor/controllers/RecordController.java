package com.selmevia.orion.editor.controllers;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.media.MediaImporter;
import com.selmevia.orion.editor.views.JsonView;
import com.selmevia.orion.editor.views.RESTView;
import com.selmevia.orion.editor.web.ParameterManager;
import com.selmevia.publisher.common.domain.PublisherMedia;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXB;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.xml.XMLSerializer;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

/**
 * The records of a collection (".../<collection>/record/<action>/..."), each action a handler
 * that RecordControllerMethodNameResolver names: a record as JSON (get) or several (batch), save
 * and commit, copy, delete, an uploaded image made the record's media, and a record distributed in
 * the publisher's form.
 */
public class RecordController extends CollectionAwareMultiActionController {

    private static final String tempDir = System.getProperty("java.io.tmpdir");

    /**
     * ".../record/get/<entity>/<id>" (an authority of that entity) or ".../record/get/<id>": the
     * record in the "ext" format (json unless named), wrapped in the "callback" function if named.
     */
    public ModelAndView handleGet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        List<String> segments = controllerHelper.getSegmentsAfterCollection(request);
        String entityName = segments.size() > 3 ? segments.get(2) : "";
        Template.entityType type = StringUtils.isEmpty(entityName) ? null : inscribe.getSchema(lunaCollectionId).getTemplate().getEntityType(entityName);

        Record record = inscribe.getRecord(lunaCollectionId, type == null ? Template.entityType.Record : type, entityName,
                controllerHelper.getId(request), controllerHelper.getUser(request), controllerHelper.getVersion(request));
        if (record == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        ModelAndView mv = new ModelAndView(new RESTView());
        mv.addObject(ControllerHelper.params.LUNA_COLLECTION_ID.toString(), lunaCollectionId.toString());
        mv.addObject(ControllerHelper.params.EXT.toString(), StringUtils.defaultIfEmpty(request.getParameter("ext"), "json"));
        mv.addObject(ControllerHelper.params.RECORD.toString(), record);
        if (request.getParameter("callback") != null) {
            mv.addObject(ControllerHelper.params.CALLBACK.toString(), request.getParameter("callback"));
        }
        return mv;
    }

    /**
     * The records named by the "id" parameters, as a JSON array.
     */
    public ModelAndView getBatch(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        JSONArray records = new JSONArray();
        String[] ids = request.getParameterValues(ParameterManager.ParamNames.id.toString());
        if (ids != null) {
            for (String id : ids) {
                Record record = inscribe.getRecord(lunaCollectionId, id, user);
                if (record != null) {
                    records.add(JSONObject.fromObject(record.toJSON()));
                }
            }
        }
        ModelAndView mv = new ModelAndView(new JsonView());
        mv.addObject(JsonView.OBJECT_TO_CONVERT, records);
        return mv;
    }

    /**
     * Stores the entities of the posted record ("record", JSON as the record page shows it) in
     * the record (a new one for the id "new"); the record's own parts (meta, media, status) stay.
     * "value" is a JSON object whose "actionReq" "commit" (PermissionsAuthorizationFilter asks
     * commit:entity for it) also commits the record: status 1, indexed with its mapped media.
     */
    public ModelAndView save(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(request);
        String id = controllerHelper.getId(request);

        String value = request.getParameter("value");
        boolean commit = StringUtils.isNotBlank(value) && "commit".equals(JSONObject.fromObject(value).optString("actionReq"));
        String data = request.getParameter(ControllerHelper.params.RECORD.toString());
        Element entityList = StringUtils.isBlank(data) ? null : toDocument(data).getRootElement().element("entityList");
        Element top = entityList == null ? null : entityList.element("entity");
        String entityName = top == null ? null : top.attributeValue("name");
        Template.entityType type = entityName != null
                && schema.getTemplate().getEntityType(entityName) == Template.entityType.Independent
                ? Template.entityType.Independent : Template.entityType.Record;

        Record record;
        if ("new".equals(id)) {
            id = inscribe.generateId(lunaCollectionId, type);
            record = new Record(schema, id, user);
        } else {
            record = inscribe.getRecord(lunaCollectionId, type, "", id, user, -1);
        }
        if (record == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        if (entityList != null) {
            replaceEntityList(record, entityList);
        }
        if (commit) {
            record.setStatus("1");
        }
        // an authority is itself the entity processAuthorities would store again
        inscribe.saveRecord(schema, type, id, record.getDocument(), user, commit ? "committed" : "saved", false,
                type == Template.entityType.Record, commit);
        return new ModelAndView("redirect:/e/edit/" + (type == Template.entityType.Record ? "" : entityName + "/") + id
                + "?lunaCollectionId=" + lunaCollectionId);
    }

    /**
     * A new record holding a copy of the record's entities.
     */
    public ModelAndView copy(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(request);
        String id = controllerHelper.getId(request);
        Record source = inscribe.getRecord(lunaCollectionId, id, user);
        if (source == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        String copyId = inscribe.generateId(lunaCollectionId, Template.entityType.Record);
        Record copy = new Record(schema, copyId, user);
        replaceEntityList(copy, source.getRootElement().element("entityList"));
        inscribe.saveRecord(schema, Template.entityType.Record, copyId, copy.getDocument(), user, "Copied from " + id, false, false, false);
        return new ModelAndView("redirect:/e/edit/" + copyId + "?lunaCollectionId=" + lunaCollectionId);
    }

    /**
     * Imports the uploaded image ("file") as the existing media import does and maps it to the
     * record.
     */
    public ModelAndView uploadMedia(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        User user = controllerHelper.getUser(request);
        String id = controllerHelper.getId(request);
        Record record = inscribe.getRecord(lunaCollectionId, id, user);
        MultipartFile file = ((MultipartHttpServletRequest) request).getFile("file");
        if (record == null || file == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        // the file is stored in the collection's file store and imported from there
        File uploadDir = Files.createTempDirectory(new File(tempDir).toPath(), "upload").toFile();
        File f = new File(uploadDir, new File(file.getOriginalFilename()).getName());
        file.transferTo(f);
        inscribe.getFileManager().saveFile(lunaCollectionId, f);
        f.delete();
        uploadDir.delete();
        List<File> files = new ArrayList<File>();
        files.add(new File(inscribe.getFileManager().getFullPath(lunaCollectionId, f.getName(), null)));
        for (MediaVo media : new MediaImporter(inscribe).importMedia(-1, files, inscribe.getCollectionById(lunaCollectionId), user,
                "Media uploaded to record " + id)) {
            record.addMedia(media.getMediaId());
        }
        inscribe.saveRecord(inscribe.getSchema(lunaCollectionId), Template.entityType.Record, id, record.getDocument(), user, "Media uploaded",
                false, false, false);
        return new ModelAndView("redirect:/e/edit/" + id + "?lunaCollectionId=" + lunaCollectionId);
    }

    public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) throws Exception {
        LunaCollectionId lunaCollectionId = controllerHelper.getCollectionId(request);
        inscribe.deleteRecord(lunaCollectionId, Template.entityType.Record, controllerHelper.getId(request), controllerHelper.getUser(request));
        return new ModelAndView("redirect:/e/" + lunaCollectionId + "/media/get");
    }

    /**
     * A record distributed in the publisher's form (a PublisherMedia, XML, as the publisher's
     * clients post a media record): a new record of its collection whose primary entity holds the
     * fields the template has. Answers the new record's id.
     */
    public ModelAndView distribution(HttpServletRequest request, HttpServletResponse response) throws Exception {
        PublisherMedia pm = JAXB.unmarshal(request.getInputStream(), PublisherMedia.class);
        LunaCollectionId lunaCollectionId = new LunaCollectionId(pm.getInstitutionId(), pm.getCollectionId(),
                Integer.parseInt(pm.getUniqueCollectionId()));
        Schema schema = inscribe.getSchema(lunaCollectionId);
        User user = controllerHelper.getUser(request);

        String id = inscribe.generateId(lunaCollectionId, Template.entityType.Record);
        Record record = new Record(schema, id, user);
        record.addEntity(schema.getTemplate().getPrimaryEntityName());
        for (String name : pm.getFieldNames()) {
            if (record.canAddField(name)) {
                record.addField(name, new Vector<String>(pm.getFieldValueList(name)));
            }
        }
        inscribe.saveRecord(schema, Template.entityType.Record, id, record.getDocument(), user, "Distributed", false, false, false);
        response.setHeader("LunaStatus", "created");
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.getWriter().write(id);
        return null;
    }

    /**
     * The record document a record's JSON (json-lib's form of its XML) stands for.
     */
    private static Document toDocument(String json) throws Exception {
        XMLSerializer xmlSerializer = new XMLSerializer();
        xmlSerializer.setRootName("record");
        xmlSerializer.setTypeHintsCompatibility(false);
        xmlSerializer.setTypeHintsEnabled(false);
        // repeated elements are written as themselves, not wrapped in an array element
        xmlSerializer.setExpandableProperties(new String[] {"entity", "field", "value"});
        return DocumentHelper.parseText(xmlSerializer.write(JSONSerializer.toJSON(json)));
    }

    private static void replaceEntityList(Record record, Element entityList) {
        Element root = record.getRootElement();
        root.remove(root.element("entityList"));
        root.add(entityList.createCopy());
    }
}
