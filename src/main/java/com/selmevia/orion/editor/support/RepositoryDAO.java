/*
 * Declares the storage contract for collection records and their drafts, versions, relationships,
 * media mappings, schemas, templates, event logs and export files, with record content passed as
 * dom4j Documents and Elements. Most operations are keyed by a LunaCollectionId, a
 * Template.entityType and a string id, and many also take the acting User. Collections are set up
 * through the initialize overloads, which take a collection object or an id, with an optional
 * Schema. Templates are handled by name through initializeTemplates, getTemplate, writeTemplate,
 * loadTemplate and deleteTemplate.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

public interface RepositoryDAO {

    /**
     * The three getRecord overloads share the collection, type, id, bid and user arguments; one
     * adds a boolean load flag and one an int versionNumber, and each may throw any Exception.
     */
    Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user, boolean load) throws Exception;

    Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user) throws Exception;

    Document getRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, String bid, User user, int versionNumber) throws Exception;

    void saveRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record, User user, boolean commit) throws Exception;

    /**
     * The media-mapping save and delete are keyed by collection and id only, with no entity type,
     * while saveStatus and saveRecordMeta keep the entity type.
     */
    void saveRecordMediaMapping(LunaCollectionId collectionId, String id, Document record) throws Exception;
    void saveStatus(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record) throws Exception;
    void saveRecordMeta(LunaCollectionId collectionId, Template.entityType entityType, String id, Element meta) throws Exception;
    void deleteRecordMediaMapping(LunaCollectionId collectionId, String id) throws Exception;

    /**
     * Same as the save above with a trailing lock flag after commit, so positional boolean
     * arguments must keep that order.
     */
    void saveRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, Document record, User user, boolean commit, boolean lock) throws Exception;

    /**
     * Unlike saveRecord, this declares no checked exception and takes a document name rather than
     * a record id.
     */
    void saveDocument(LunaCollectionId collectionId, Template.entityType entityType, Document doc, String name);

    boolean deleteDraft(LunaCollectionId collectionId, Template.entityType entityType, String id) throws Exception;

    /**
     * Of the two deletes, only this one takes the acting user.
     */
    boolean deleteRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, User user) throws Exception;

    Collection<LunaCollectionId> listCollections();

    Set<String> listTemplateNames();

    /**
     * Unlike the other methods here, the entity type comes before the collection id, and
     * FileNotFoundException is the only checked exception declared.
     */
    Collection<Element> listVersions(Template.entityType entityType, LunaCollectionId collectionId, String id, User user) throws FileNotFoundException;

    String generateId(LunaCollectionId collectionId, Template.entityType entityType) throws Exception;

    boolean clearMaxEntityId(LunaCollectionId collectionId);

    String getCollectionName(LunaCollectionId collectionId);

    /**
     * The collection type is fully qualified because java.util.Collection is already imported.
     */
    boolean initialize(com.selmevia.inscribe.domain.Collection newCollection) throws Exception;

    boolean initialize(com.selmevia.inscribe.domain.Collection newCollection, Schema schema) throws Exception;

    boolean initialize(LunaCollectionId newCollectionId, Schema schema) throws Exception;

    void initializeTemplates(String override) throws Exception;

    void logEvent(LunaCollectionId collectionId, Template.entityType entityType, String id, String message, User user);

    /**
     * The version here is a String, while getRecord and getSchema take an int version.
     */
    List<String> getEvents(LunaCollectionId collectionId, Template.entityType entityType, String id, String version, String eventType);

    Schema getSchema(LunaCollectionId cid);

    MediaVo getMedia(LunaCollectionId collectionId, String id, boolean deleted);

    Schema getSchema(LunaCollectionId cid, int version);

    Template getTemplate(String name);

    Document unDeleteRecord(LunaCollectionId collectionId, Template.entityType entityType, String id, User user) throws Exception;

    void shutdown();

    Collection<String> listCategories(LunaCollectionId collectionId);

    Document getRelationships(LunaCollectionId collectionId, Template.entityType entityType, String id, String version, User user) throws Exception;
    /**
     * The save takes a part name where the read takes a version string.
     */
    void saveRelationships(LunaCollectionId collectionId, Template.entityType entityType, String id, String part, Document doc, User user) throws Exception;

    String getPart(LunaCollectionId collectionId, Template.entityType entityType, String id, String fieldName, User user, String partName) throws Exception;

    List<String> getMediaFields(LunaCollectionId collectionId);

    List<String> getIds(LunaCollectionId collectionId, Template.entityType itemType);

    void writeTemplate(String name, Document doc) throws Exception;

    void loadTemplate(String name) throws Exception;

    boolean deleteTemplate(String name) throws Exception;

    void writeCollectionSchema(LunaCollectionId collectionId, Schema schema) throws Exception;

    Map<LunaCollectionId, String> getAllCollectionRepositoryPath();

    void purgeCollection(LunaCollectionId collectionId);

    /**
     * The export file and directory calls share the same collection and long cnt pair.
     */
    File getExportFile(LunaCollectionId collectionId, long cnt, String extension);

    void deleteExportDir(LunaCollectionId collectionId, long cnt);
}
