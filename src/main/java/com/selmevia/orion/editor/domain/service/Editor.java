/*
 * Central service through which the editor handles collections, schemas, records, media, imports,
 * exports and restrictions. It caches Collection objects and collection owners, guarding both by
 * locking on the cache list. Each record or media save writes to the repository first and then to
 * the search index; when commit is false, the index commit is left for a later searcher commit or
 * commitIndex call. Exports are queued and run by daemon worker threads that start in initialize,
 * which must run before any export can be processed, and processors report back through update,
 * which saves the export status. Publishing copies records with status "1" and their media to the
 * viewer's index in batches.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.domain.Export;
import com.selmevia.inscribe.domain.Filter;
import com.selmevia.inscribe.domain.Label;
import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.inscribe.domain.RestrictionAction;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.ExportService;
import com.selmevia.inscribe.service.MediaFilterService;
import com.selmevia.inscribe.service.MediaLabelService;
import com.selmevia.inscribe.service.RestrictionActionService;
import com.selmevia.inscribe.util.CollectionUtil;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.Category;
import com.selmevia.orion.editor.domain.Entity;
import com.selmevia.orion.editor.domain.Field;
import com.selmevia.orion.editor.domain.InscribeMedia;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.exporter.CsvExportProcessor;
import com.selmevia.orion.editor.exporter.ExportProcessor;
import com.selmevia.orion.editor.exporter.ExportQueue;
import com.selmevia.orion.editor.exporter.ImageExportProcessor;
import com.selmevia.orion.editor.jobs.LogObject;
import com.selmevia.orion.editor.lucene.LibrarySearchField;
import com.selmevia.orion.editor.lucene.SolrRepositorySearcher;
import com.selmevia.orion.editor.media.ExternalStorageDAO;
import com.selmevia.orion.editor.restriction.RestrictionActionManager;
import com.selmevia.orion.editor.restriction.RestrictionProcessor;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.CsvMapper;
import com.selmevia.orion.editor.support.FileManagerDAO;
import com.selmevia.orion.editor.support.MediaGeneratorDAO;
import com.selmevia.orion.editor.support.MediaManagerDAO;
import com.selmevia.orion.editor.support.RepositoryDAO;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;
import com.selmevia.publisher.common.domain.PublisherMedia;
import com.selmevia.publisher.distribution.exporter.MediaCollectionExporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import au.com.bytecode.opencsv.CSVReader;

/**
 * The editor service (bean "inscribe"): keeps the library collections, reads and saves records,
 * authorities and media through the repository, keeps them searchable in the editor's index,
 * imports data files, runs exports and restriction changes in the background and publishes
 * collections to the viewer's index.
 */
public class Editor implements ApplicationContextAware, Observer {
    private static final Logger logger = Logger.getLogger(Editor.class);

    /** Splits a query before each "name=" (or "name|", "name^") operator. */
    private static final Pattern OPERATOR_DEFINITION = Pattern.compile("[a-zA-Z0-9_\\$]*[=\\|\\^]{1}", Pattern.CASE_INSENSITIVE);

    /**
     * Matches the library prefix followed by "label", an equals sign with optional spaces, and the
     * label id up to the next whitespace; group 1 is the id, and resolveLibraryQuery replaces each
     * match.
     */
    private static final Pattern LABEL_CLAUSE = Pattern.compile(SearchDAO.LIBRARY_SEARCH_PARAM_PREFIX + "label\\s*=\\s*(\\S+)");

    /** Name of the repository part that holds categories. */
    public static final String CATEGORY_PART = "category";

    /**
     * Static, so every Editor instance sees the context most recently set through
     * setApplicationContext.
     */
    protected static ApplicationContext applicationContext = null;

    protected RepositoryDAO repository = null;
    protected SearchDAO searcher = null;
    protected MediaManagerDAO mediaManager = null;
    protected MediaGeneratorDAO mediaGenerator = null;
    protected FileManagerDAO fileManager = null;
    protected MediaCollectionExporter mediaCollectionExporter = null;
    protected UserService userService = null;
    protected RestrictionActionManager restrictionActionManager = null;

    private String watchDir = null;
    /**
     * Extensions accepted by isValidDataFileExtension, separated by commas or spaces; by default
     * xml and csv.
     */
    private String dataFileExtensions = "xml,csv";
    private boolean processMedia = false;
    private int defaultResultsSize = 25;
    /**
     * Usernames that isInSuperAdminList treats as super administrators; the setter turns null into
     * an empty list, so contains is never called on null.
     */
    private List<String> superAdminList = new ArrayList<String>();
    private String lunaViewerUrl = null;
    /**
     * Number of export worker threads; initialize raises any value below 1 to 1.
     */
    private int exportThreads = 1;

    /**
     * Guarded by synchronizing on itself; collectionOwners is guarded by the same lock.
     */
    private final List<Collection> collectionCache = new ArrayList<Collection>();
    /**
     * Maps each collection id string to its owner. A null owner is stored as well, so a collection
     * without a creator is not looked up again unless a refresh is asked for.
     */
    private final Map<String, String> collectionOwners = new HashMap<String, String>();

    /**
     * Shared by the export workers: exportRecords adds processors and runExports takes them.
     */
    private final ExportQueue exportQueue = new ExportQueue();
    /**
     * Null until initialize creates it; until then, queued exports have no worker to run them.
     */
    private ExecutorService exportPool = null;

    public Editor() {
    }

    /**
     * Loads the collection cache and starts the export workers. Subclasses add their own start-up
     * work.
     */
    public void initialize() throws Exception {
        loadCollectionCache();
        // The null check means a second initialize call reloads the cache but starts no second set
        // of workers.
        if (exportPool == null) {
            // Daemon threads do not keep the JVM running at exit.
            exportPool = Executors.newFixedThreadPool(Math.max(1, exportThreads), r -> {
                Thread t = new Thread(r, "editor-export");
                t.setDaemon(true);
                return t;
            });
            // Each thread gets one long-running task that loops in runExports, so the fixed pool
            // has no free thread for any other work.
            for (int i = 0; i < Math.max(1, exportThreads); i++) {
                exportPool.execute(new Runnable() {
                    public void run() {
                        runExports();
                    }
                });
            }
        }
    }

    private void runExports() {
        // Keeps taking exports while producing is on, and after shutdown only while the queue
        // still holds some. A RuntimeException from one processor is logged and the worker moves
        // on to the next, so one failed export does not stop the others.
        while (exportQueue.continueProducing || !exportQueue.isEmpty()) {
            try {
                ExportProcessor p = exportQueue.get();
                p.run();
            }
            catch (InterruptedException e) {
                // Restores the interrupt flag before the worker returns, since an interrupt (for
                // example from shutdownNow) is how the worker is told to end.
                Thread.currentThread().interrupt();
                return;
            }
            catch (RuntimeException e) {
                logger.error("Export failed", e);
            }
        }
    }

    public void shutdown() {
        // Turns off the loop condition first, then shutdownNow interrupts the worker threads.
        exportQueue.continueProducing = false;
        if (exportPool != null) {
            exportPool.shutdownNow();
        }
    }

    public void setApplicationContext(ApplicationContext ctx) throws BeansException {
        applicationContext = ctx;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Saves the state of an export whenever its processor reports a change.
     */
    public void update(Observable o, Object arg) {
        // Only changes from an ExportProcessor are handled. A failed status save is logged and not
        // rethrown, so it never reaches the processor that raised the notification.
        if (o instanceof ExportProcessor) {
            try {
                ExportService.updateExportStatus(((ExportProcessor) o).getExport());
            }
            catch (Exception e) {
                logger.error("Could not save export status", e);
            }
        }
    }

    // ------------------------------------------------------------------ collections

    private void loadCollectionCache() {
        // Clears and refills the list under the lock, so readers, which also lock, never see a
        // half-loaded list; a null result from the service leaves the cache empty.
        synchronized (collectionCache) {
            collectionCache.clear();
            Map<String, Collection> all = CollectionService.getAllCollections();
            if (all != null) {
                collectionCache.addAll(all.values());
            }
        }
    }

    public List<Collection> getCollectionCache() {
        synchronized (collectionCache) {
            // An empty cache is reloaded on every read, so a library with no collections asks the
            // service each time. The copy returned lets callers iterate without holding the lock.
            if (collectionCache.isEmpty()) {
                loadCollectionCache();
            }
            return new ArrayList<Collection>(collectionCache);
        }
    }

    public void addToCollectionCache(Collection collection) {
        synchronized (collectionCache) {
            // Removing by id first keeps one entry per collection. It also drops the owner entry,
            // so the owner is read from the schema again on the next lookup.
            removeFromCollectionCache(collection);
            collectionCache.add(collection);
        }
    }

    public void updateCollectionCache(Collection collection) {
        // Works the same way as adding: any cached entry with the same id is replaced.
        addToCollectionCache(collection);
    }

    public void removeFromCollectionCache(Collection collection) {
        synchronized (collectionCache) {
            // Walks backwards so that removing by index does not skip the entry that follows.
            for (int i = collectionCache.size() - 1; i >= 0; i--) {
                if (collectionCache.get(i).getId() != null && collectionCache.get(i).getId().equals(collection.getId())) {
                    collectionCache.remove(i);
                }
            }
            // Owner keys are strings, so the id is converted with String.valueOf before removal.
            collectionOwners.remove(String.valueOf(collection.getId()));
        }
    }

    public Collection getCollectionById(LunaCollectionId lunaCollectionId) {
        // Looks in a copy of the cache first, then asks the collection service, and caches what it
        // finds so the next lookup stays local. A null id matches no cached entry and is passed on
        // to the service.
        for (Collection c : getCollectionCache()) {
            if (c.getId() != null && c.getId().equals(lunaCollectionId)) {
                return c;
            }
        }
        Collection c = CollectionService.getCollectionById(lunaCollectionId);
        if (c != null) {
            addToCollectionCache(c);
        }
        return c;
    }

    /**
     * The creator named in the collection's schema, remembered per collection.
     */
    public String getCollectionOwner(String lunaCollectionId) {
        return getCollectionOwner(lunaCollectionId, false);
    }

    public String getCollectionOwner(String lunaCollectionId, boolean refresh) {
        synchronized (collectionCache) {
            // The lock is released while the schema is read, so two threads may both read it; the
            // result stored last wins.
            if (!refresh && collectionOwners.containsKey(lunaCollectionId)) {
                return collectionOwners.get(lunaCollectionId);
            }
        }
        Schema schema = getSchema(lunaCollectionId);
        // Null when the schema or its document is missing; otherwise CollectionTools reads the
        // creator from the schema document.
        String owner = schema == null || schema.getDocument() == null ? null : CollectionTools.getCreator(schema.getDocument());
        synchronized (collectionCache) {
            collectionOwners.put(lunaCollectionId, owner);
        }
        return owner;
    }

    /**
     * User ids of the owners of the given collections (the viewer knows users by name, the
     * owners are looked up there).
     */
    public List<String> getAllOwnersByCollections(List<String> collectionIds) {
        // A LinkedHashSet keeps the order in which owners are first seen and lists an owner shared
        // by several collections only once.
        Set<String> owners = new LinkedHashSet<String>();
        if (collectionIds != null) {
            for (String cid : collectionIds) {
                String owner = getCollectionOwner(cid);
                if (StringUtils.isBlank(owner)) {
                    continue;
                }
                // Collections with a blank owner, and owners the user service does not know, are
                // skipped; without a user service no ids are returned at all.
                User u = userService == null ? null : userService.getUser(owner);
                if (u != null) {
                    owners.add(String.valueOf(u.getId()));
                }
            }
        }
        return new ArrayList<String>(owners);
    }

    public boolean isInSuperAdminList(User user) {
        // Matching is by exact username; a null user or username gives false.
        return user != null && user.getUsername() != null && superAdminList.contains(user.getUsername());
    }

    /**
     * Creates the collection's folder in cloud storage, when the media manager has cloud storage.
     */
    public void createCloudCollectionBucket(LunaCollectionId lunaCollectionId) throws Exception {
        // Without a media manager or cloud storage service, this only logs a warning and returns,
        // so callers get no error.
        ExternalStorageDAO storage = mediaManager == null ? null : mediaManager.getGoogleStorageService();
        if (storage == null) {
            logger.warn("No cloud storage configured; no bucket created for " + lunaCollectionId);
            return;
        }
        Map<String, String> meta = new HashMap<String, String>();
        meta.put("lunaCollectionId", lunaCollectionId.toString());
        // The folder name is the id passed through the storage's cleanString, while the raw id is
        // kept as metadata under "lunaCollectionId".
        storage.createCollectionBucket(lunaCollectionId, storage.cleanString(lunaCollectionId.toString()), meta);
    }

    // ------------------------------------------------------------------ schema and templates

    public Schema getSchema(LunaCollectionId lunaCollectionId) {
        // A null id gives null before the repository is touched; the string overload does the same
        // for a blank id.
        if (lunaCollectionId == null) {
            return null;
        }
        return repository.getSchema(lunaCollectionId);
    }

    public Schema getSchema(String lunaCollectionId) {
        if (StringUtils.isBlank(lunaCollectionId)) {
            return null;
        }
        return getSchema(new LunaCollectionId(lunaCollectionId));
    }

    public Template getTemplate(String name) {
        return repository.getTemplate(name);
    }

    public Set<String> listTemplateNames() {
        return repository.listTemplateNames();
    }

    /**
     * Fields of the named entity (cleaned name to display name), with the fields of its nested
     * entities.
     */
    public Map<String, String> getEntityFields(Schema schema, String entityName) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (schema == null || schema.getTemplate() == null) {
            return fields;
        }
        Entity primary = schema.getTemplate().getPrimaryEntity();
        // A blank entity name selects the primary entity; otherwise Entity.getEntity looks the
        // name up starting from the primary entity.
        Entity e = primary == null ? null : (StringUtils.isBlank(entityName) ? primary : Entity.getEntity(primary, entityName));
        if (e != null) {
            // Always includes the fields of nested entities; getRecordFields leaves that choice to
            // the caller.
            Map<String, String> m = e.getFieldDisplayMap(true);
            if (m != null) {
                fields.putAll(m);
            }
        }
        return fields;
    }

    /**
     * Fields of a record: those of the primary entity (or the named one) and of its nested
     * entities, authority fields included or not.
     */
    public Map<String, String> getRecordFields(Schema schema, String entityName, boolean includeDescendants) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (schema == null || schema.getTemplate() == null) {
            return fields;
        }
        Entity primary = schema.getTemplate().getPrimaryEntity();
        Entity e = primary == null ? null : (StringUtils.isBlank(entityName) ? primary : Entity.getEntity(primary, entityName));
        if (e != null) {
            Map<String, String> m = e.getFieldDisplayMap(includeDescendants);
            if (m != null) {
                fields.putAll(m);
            }
        }
        return fields;
    }

    /**
     * The media fields a collection's media carry: the file name, under its media field name.
     */
    public Map<String, String> getCollectionMediaFields(LunaCollectionId lunaCollectionId) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        // The file name field always comes first, even without a repository. Repository media
        // fields follow in their order, each shown under its own name, and a name already present
        // is not added again.
        fields.put("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), "File Name");
        if (repository != null && lunaCollectionId != null) {
            List<String> mediaFields = repository.getMediaFields(lunaCollectionId);
            if (mediaFields != null) {
                for (String f : mediaFields) {
                    if (!fields.containsKey(f)) {
                        fields.put(f, f);
                    }
                }
            }
        }
        return fields;
    }

    /**
     * A category (a list or hierarchy of terms) of the collection, kept in the repository as the
     * part "category" of that name.
     */
    public Category getCategory(LunaCollectionId lunaCollectionId, String name, User user, int version) throws Exception {
        // Reads the category XML as the repository part "category". A missing part raises
        // FileNotFoundException rather than returning null, and malformed XML fails in
        // DocumentHelper.parseText.
        String xml = repository.getPart(lunaCollectionId, null, name, null, user, CATEGORY_PART);
        if (xml == null) {
            throw new java.io.FileNotFoundException("No category " + name + " in " + lunaCollectionId);
        }
        return new Category(lunaCollectionId, name, DocumentHelper.parseText(xml));
    }

    public int getDefaultResultsSize() {
        return defaultResultsSize;
    }

    // ------------------------------------------------------------------ records

    public String generateId(LunaCollectionId lunaCollectionId, Template.entityType type) throws Exception {
        return repository.generateId(lunaCollectionId, type);
    }

    public Record getRecord(LunaCollectionId lunaCollectionId, String recordId, User user) throws Exception {
        // An entity name of "" and version -1 ask for the latest version of a plain record.
        return getRecord(lunaCollectionId, Template.entityType.Record, "", recordId, user, -1);
    }

    public Record getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String id, User user, int version) throws Exception {
        return getRecord(lunaCollectionId, type, entityName, id, user, version, true);
    }

    /**
     * A record of the given version (-1: the latest). A new record is returned for the id "new".
     */
    public Record getRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String id, User user, int version,
            boolean load) throws Exception {
        Schema schema = getSchema(lunaCollectionId);
        // The id "new" builds an empty record in memory without storing it. Its single "entity"
        // element is named after the requested entity or, when none is given, the template's
        // primary entity.
        if ("new".equals(id)) {
            Record r = new Record(schema, id, user);
            String name = StringUtils.isBlank(entityName) ? schema.getTemplate().getPrimaryEntityName() : entityName;
            r.getRootElement().element("entityList").addElement("entity").addAttribute("name", name);
            return r;
        }
        Document doc;
        // A version of 0 or more asks for that stored version; any negative value takes the
        // latest, and load is passed on to the repository.
        if (version >= 0) {
            doc = repository.getRecord(lunaCollectionId, type, id, null, user, version);
        }
        else {
            doc = repository.getRecord(lunaCollectionId, type, id, null, user, load);
        }
        // A missing record gives null rather than an exception.
        return doc == null ? null : new Record(schema, id, doc);
    }

    /**
     * Searches and returns the stored fields of the first hit, or null.
     */
    public Map<String, java.util.Collection<Object>> findRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName,
            String query, List<String> fields, List<String> sortFields, User user) {
        // Asks for a single hit from position 0, with no sort parameters and no filter.
        SearchResponseDAO r = findRecords(lunaCollectionId, type, entityName, query, fields, sortFields, null, 0, 1, user);
        return (r == null || r.size() == 0) ? null : r.getResults(0);
    }

    public SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String query,
            List<String> fields, List<String> sortFields, List<String> sortParams, User user) {
        // Passes num -1 to ask for every hit.
        return findRecords(lunaCollectionId, type, entityName, query, null, fields, sortFields, sortParams, 0, -1, user);
    }

    public SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String query,
            List<String> fields, List<String> sortFields, List<String> sortParams, int start, int num, User user) {
        return findRecords(lunaCollectionId, type, entityName, query, null, fields, sortFields, sortParams, start, num, user);
    }

    /**
     * Searches the editor's index within the collection (and entity type and entity, when given);
     * num -1 returns every hit.
     */
    public SearchResponseDAO findRecords(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName, String query,
            String filterQuery, List<String> fields, List<String> sortFields, List<String> sortParams, int start, int num, User user) {
        StringBuilder q = new StringBuilder();
        // A blank query matches everything; any other query is wrapped in parentheses so its own
        // OR terms do not bind with the clauses added after it. For example, query "a OR b" with
        // entity "person" gives (a OR b) AND the internal entity field :"person".
        q.append(StringUtils.isBlank(query) ? SearchDAO.FIND_ALL : "(" + query + ")");
        if (StringUtils.isNotBlank(filterQuery)) {
            q.append(" AND (").append(filterQuery).append(")");
        }
        if (StringUtils.isNotBlank(entityName)) {
            q.append(" AND ").append(SearchDAO.INTERNAL._ENTITY.toString()).append(":\"").append(entityName).append("\"");
        }
        Schema schema = getSchema(lunaCollectionId);
        Template template = schema == null ? null : schema.getTemplate();
        // Passes on the schema's template, or null when the collection has no schema.
        return searcher.findRecords(lunaCollectionId, template, type, q.toString(), null, fields, sortParams, sortFields, start, num);
    }

    /**
     * Splits a query into its clauses, each starting with its field operator.
     */
    public List<String> parseTerms(String query) {
        List<String> terms = new ArrayList<String>();
        if (query != null) {
            // Each match marks where a new clause starts, at the operator's field name. For
            // example, "title=cat date=1900" gives "title=cat " and "date=1900", and any text
            // before the first operator becomes a clause of its own. A non-null query always
            // yields at least one clause, so "" gives [""].
            Matcher matcher = OPERATOR_DEFINITION.matcher(query);
            int lastStart = 0;
            while (matcher.find()) {
                if (lastStart < matcher.start()) {
                    terms.add(query.substring(lastStart, matcher.start()));
                }
                lastStart = matcher.start();
            }
            terms.add(query.substring(lastStart));
        }
        return terms;
    }

    /**
     * The distinct values of a field starting with the prefix, at most num of them, each as "value&&&count".
     */
    public java.util.Collection<String> listValuesForField(LunaCollectionId lunaCollectionId, Template.entityType type, String entityName,
            String field, String prefix, int num, User user) {
        Schema schema = getSchema(lunaCollectionId);
        Template template = schema == null ? null : schema.getTemplate();
        SearchResponseDAO r = searcher.getUniqueValueList(lunaCollectionId, template, type, field, prefix, null, num);
        List<String> values = new ArrayList<String>();
        if (r != null) {
            // A null prefix is passed as ""; at most num values are read back from the response.
            for (String v : r.getValueList(prefix == null ? "" : prefix, num)) {
                values.add(v);
            }
        }
        return values;
    }

    public void saveRecord(Schema schema, Template.entityType type, String id, Document doc, User user, String comment, boolean lock,
            boolean processAuthorities, boolean commit) throws Exception {
        Record record = new Record(schema, id, doc);
        if (processAuthorities) {
            // Runs before the media are read and the record is saved, and adds an "id" attribute
            // to each authority entity in doc that lacks one.
            processAuthorities(schema, doc.getRootElement(), null, comment, user, schema.getTemplate().getPrimaryEntityName(), commit);
        }
        List<MediaVo> medias = new ArrayList<MediaVo>();
        // Loads each mapped media with the deleted flag set to true, and skips media that cannot
        // be found.
        for (String mid : record.getMappedMedias()) {
            MediaVo m = getMediaXml(schema.getLunaCollectionId(), mid, true);
            if (m != null) {
                medias.add(m);
            }
        }
        // Starts the save with an empty facet list.
        saveRecordInternal(schema, type, id, record, new ArrayList<String>(), medias, user, comment, lock, commit);
    }

    /**
     * Stores the record, notes the event, and indexes it with its media.
     */
    public void saveRecordInternal(Schema schema, Template.entityType type, String id, Record record, List<String> facets, List<MediaVo> medias,
            User user, String comment, boolean lock, boolean commit) throws Exception {
        // The collection id comes from the schema, so the schema must carry one.
        LunaCollectionId lcid = schema.getLunaCollectionId();
        // Stamps the meta information with the action "saved" before storing, so the stored
        // document carries it.
        record.setMetaInfo(user, "saved");
        // The repository is written before the index, so if storing throws, nothing is indexed or
        // logged.
        repository.saveRecord(lcid, type, id, record.getDocument(), user, commit, lock);
        if (comment != null) {
            repository.logEvent(lcid, type, id, comment, user);
        }
        // With commit false, the index change waits for a later commit.
        searcher.saveRecord(lcid, schema.getTemplate(), type, id, record, facets, medias, medias, user, commit);
    }

    /**
     * Stores each nested authority entity of the record (entities of Independent type) as an
     * authority of its own, giving it an id when it has none, and indexes it.
     */
    public void processAuthorities(Schema schema, Element root, List<String> facets, String comment, User user, String primaryEntityName,
            boolean commit) throws Exception {
        Template template = schema.getTemplate();
        LunaCollectionId lcid = schema.getLunaCollectionId();
        // Checks every "entity" element below the root, at any depth, and skips unnamed ones, the
        // primary entity, and entities whose template type is not Independent.
        for (Object o : root.selectNodes(".//entity")) {
            Element e = (Element) o;
            String name = e.attributeValue("name");
            if (name == null || name.equals(primaryEntityName) || template.getEntityType(name) != Template.entityType.Independent) {
                continue;
            }
            String aid = e.attributeValue("id");
            if (StringUtils.isBlank(aid)) {
                // Writes the new id back into the record's element, so the record saved afterwards
                // refers to this authority.
                aid = generateId(lcid, Template.entityType.Independent);
                e.addAttribute("id", aid);
            }
            // Each authority becomes a record of its own holding a copy of the entity, with status
            // "1"; it is saved with no media and no lock.
            Record authority = new Record(schema, aid, user);
            Element list = authority.getRootElement().element("entityList");
            list.add(e.createCopy());
            authority.setStatus("1");
            saveRecordInternal(schema, Template.entityType.Independent, aid, authority, facets, null, user, comment, false, commit);
        }
    }

    public boolean deleteRecord(LunaCollectionId lunaCollectionId, Template.entityType type, String id, User user) throws Exception {
        boolean deleted = repository.deleteRecord(lunaCollectionId, type, id, user);
        // The index document is removed whatever the repository returns; its id is built by
        // SolrRepositorySearcher from the collection, type and record id.
        searcher.deleteRecord(SolrRepositorySearcher.getDocumentId(lunaCollectionId, type, id), true);
        return deleted;
    }

    public void commitIndex() {
        searcher.commit();
    }

    // ------------------------------------------------------------------ media

    public MediaVo getMediaXml(LunaCollectionId lunaCollectionId, String mediaId, boolean deleted) {
        return repository.getMedia(lunaCollectionId, mediaId, deleted);
    }

    /**
     * The media, when the user may see it (open media, media restricted to the user's name or
     * credentials, any media for the collection owner and super administrators); null otherwise.
     */
    public MediaVo getMediaXml(LunaCollectionId lunaCollectionId, String mediaId, boolean deleted, User user, boolean isSuperAdmin) {
        MediaVo m = getMediaXml(lunaCollectionId, mediaId, deleted);
        // Null media come back as null. Otherwise CollectionUtil.isPermitted decides, using the
        // media's restriction list, the collection owner, which is read from the schema once and
        // then cached, and the super-administrator flag.
        if (m == null || CollectionUtil.isPermitted(user, m.getRestrictedTo(), getCollectionOwner(lunaCollectionId.toString()), isSuperAdmin)) {
            return m;
        }
        return null;
    }

    public void saveMedia(LunaCollectionId lunaCollectionId, MediaVo media, User user, String comment, boolean commit) throws Exception {
        media.setMetaInfo(user, "saved");
        // Media are stored through the same repository saveRecord call as records, with type
        // Media, and then logged and indexed.
        repository.saveRecord(lunaCollectionId, Template.entityType.Media, media.getId(), media.getDocument(), user, commit);
        if (comment != null) {
            repository.logEvent(lunaCollectionId, Template.entityType.Media, media.getId(), comment, user);
        }
        searcher.saveMedia(lunaCollectionId, media.getId(), media, user, commit);
    }

    public void updateMediasInSolr(LunaCollectionId lunaCollectionId, List<MediaVo> medias, User user, boolean commit) throws Exception {
        if (medias == null) {
            return;
        }
        for (MediaVo m : medias) {
            // Each media is indexed without a commit, and a single commit follows at the end when
            // asked for.
            searcher.saveMedia(lunaCollectionId, m.getId(), m, user, false);
        }
        if (commit) {
            searcher.commit();
        }
    }

    public boolean canProcessMedia() {
        return processMedia;
    }

    // ------------------------------------------------------------------ data files

    public boolean isValidDataFileExtension(String extension) {
        if (StringUtils.isBlank(extension)) {
            return false;
        }
        // StringUtils.split treats each of "," and " " as a separator, so "xml, csv" gives xml and
        // csv; the given extension is trimmed and compared with case ignored.
        for (String e : StringUtils.split(dataFileExtensions, ", ")) {
            if (e.equalsIgnoreCase(extension.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Imports a data file saved in the collection's file store: an XML file of records (an
     * "entityList" per record, or a list of such records) or a CSV file whose headings are the
     * template's display names. Each record gets a new id and is saved uncommitted.
     */
    public void loadDataFile(Schema schema, Template.entityType type, String entityName, String fileName, User user, LogObject log) throws Exception {
        LunaCollectionId lcid = schema.getLunaCollectionId();
        // The file is looked up by name in the collection's file store.
        File file = new File(fileManager.getFullPath(lcid, null, fileName));
        log.log("Importing " + fileName + " into " + lcid);
        int count = 0;
        try {
            // The text after the last dot chooses the reader: "csv" in any case is read as CSV,
            // and anything else, including a name without a dot, is read as XML.
            String ext = StringUtils.substringAfterLast(fileName, ".").toLowerCase();
            if ("csv".equals(ext)) {
                count = loadCsv(schema, type, file, user, log);
            }
            else {
                count = loadXml(schema, type, file, user, log);
            }
            // Records are saved without commit, so one commit after the whole file makes them all
            // searchable together.
            searcher.commit();
            log.log(count + " records imported");
        }
        catch (Exception e) {
            log.log("Import failed: " + e.getMessage());
            throw e;
        }
        finally {
            // The log always ends with "JOB COMPLETED" and is closed, whether the import succeeds
            // or fails.
            log.log("JOB COMPLETED");
            log.close();
        }
    }

    private int loadXml(Schema schema, Template.entityType type, File file, User user, LogObject log) throws Exception {
        SAXReader reader = new SAXReader();
        // External entities and external DTDs are turned off, so the parser reads nothing beyond
        // the file itself.
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document doc = reader.read(file);
        List<Element> lists = new ArrayList<Element>();
        // Every "entityList" at any depth is taken as one record; a file with none is treated as a
        // single record whose root is the list or the entity itself.
        for (Object o : doc.selectNodes("//entityList")) {
            lists.add((Element) o);
        }
        if (lists.isEmpty()) {
            lists.add(doc.getRootElement());
        }
        int count = 0;
        for (Element list : lists) {
            // A list may itself be an "entity" (when the root is one) or may hold one. Only its
            // first "entity" child is taken, and a list without one is skipped.
            Element entity = list.getName().equals("entity") ? list : list.element("entity");
            if (entity == null) {
                continue;
            }
            // Any ids in the file are ignored; each record gets a newly generated id.
            String id = generateId(schema.getLunaCollectionId(), type);
            Record r = new Record(schema, id, user);
            r.getRootElement().element("entityList").add(entity.createCopy());
            // Saves with comment "Imported", no lock, authority processing on, and no commit.
            saveRecord(schema, type, id, r.getDocument(), user, "Imported", false, true, false);
            log.log("Record " + id + " imported");
            count++;
        }
        return count;
    }

    private int loadCsv(Schema schema, Template.entityType type, File file, User user, LogObject log) throws Exception {
        Template t = schema.getTemplate();
        Map<String, String> displayToName = new HashMap<String, String>();
        // A heading may use either the display name or the cleaned field name, since both map to
        // the cleaned name.
        for (Map.Entry<String, String> e : t.getFieldDisplayMap().entrySet()) {
            if (e.getValue() != null) {
                displayToName.put(e.getValue(), e.getKey());
            }
            displayToName.put(e.getKey(), e.getKey());
        }
        String primary = t.getPrimaryEntityName();
        int count = 0;
        // try-with-resources closes the reader and the stream even when a row fails.
        try (InputStream in = new FileInputStream(file);
                CSVReader reader = new CSVReader(new java.io.InputStreamReader(in, "UTF-8"))) {
            // The first row holds the headings, so an empty file imports nothing.
            String[] headings = reader.readNext();
            if (headings == null) {
                return 0;
            }
            String[] row;
            while ((row = reader.readNext()) != null) {
                String id = generateId(schema.getLunaCollectionId(), type);
                Record r = new Record(schema, id, user);
                r.addEntity(primary);
                // Cells beyond the shorter of the heading row and the data row are ignored.
                for (int i = 0; i < headings.length && i < row.length; i++) {
                    String heading = headings[i] == null ? "" : headings[i].trim();
                    // The part of the heading before MULTI_VALUE_SEP names the field. Unknown
                    // headings, empty cells, and fields the record cannot take at its current
                    // position are skipped.
                    String base = StringUtils.substringBefore(heading, CsvMapper.MULTI_VALUE_SEP);
                    String name = displayToName.get(base);
                    if (name == null || StringUtils.isEmpty(row[i]) || !r.canAddField(name)) {
                        continue;
                    }
                    // A cell is split on VALUE_SEP into several values of the field;
                    // StringUtils.split drops empty pieces.
                    Vector<String> values = new Vector<String>(Arrays.asList(StringUtils.split(row[i], CsvMapper.VALUE_SEP)));
                    r.addField(name, values);
                }
                r.moveToParentEntity();
                // Unlike the XML import, CSV rows are saved with authority processing off.
                saveRecord(schema, type, id, r.getDocument(), user, "Imported", false, false, false);
                log.log("Record " + id + " imported");
                count++;
            }
        }
        return count;
    }

    public String getWatchDir() {
        return watchDir;
    }

    // ------------------------------------------------------------------ filters

    public void saveFilter(Filter filter) throws Exception {
        MediaFilterService service = new MediaFilterService();
        // A negative id marks a new filter, which is created and given the id the service returns,
        // then added to the owner's quick search when it is flagged for it; any other id updates
        // an existing filter.
        if (filter.getId() < 0) {
            filter.setId(service.createFilter(filter));
            if (filter.isInQuickSearch()) {
                service.addFilterForUser(filter.getId(), filter.getOwnerId());
            }
        }
        else {
            service.updateFilter(filter);
        }
    }

    // ------------------------------------------------------------------ exports and restrictions

    /**
     * The records a query finds, in order, each with its media (one InscribeMedia or a list of
     * them, empty for a record without media). A "q_library_label=id" clause stands for the records and media of that label; a
     * quick search ("qs") searches all text.
     */
    public LinkedHashMap<String, Object> getRecordAndMediaIds(User user, String query, Collection collection, String searchType, int pageSize,
            int offset, List<String> sortFields) throws Exception {
        LunaCollectionId lcid = collection.getId();
        // Label clauses and library search fields are first turned into index clauses; a quick
        // search then discards that result and searches all text with the raw query.
        String q = resolveLibraryQuery(user, query, lcid);
        if ("qs".equals(searchType) && StringUtils.isNotBlank(query)) {
            q = SearchDAO.INTERNAL._TEXT.toString() + ":(" + query + ")";
        }
        List<String> fields = new ArrayList<String>();
        fields.add(SearchDAO.INTERNAL._RECORDID.toString());
        fields.add(SearchDAO.INTERNAL._MEDIAID.toString());
        SearchResponseDAO r = findRecords(lcid, Template.entityType.Record, null, q, fields, sortFields, null,
                Math.max(0, offset), pageSize < 0 ? -1 : pageSize, user);
        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
        if (r == null) {
            return map;
        }
        for (int i = 0; i < r.size(); i++) {
            Map<String, java.util.Collection<Object>> hit = r.getResults(i);
            java.util.Collection<Object> rid = hit.get(SearchDAO.INTERNAL._RECORDID.toString());
            if (rid == null || rid.isEmpty()) {
                continue;
            }
            // Only the first record id of each hit is used.
            String recordId = String.valueOf(rid.iterator().next());
            java.util.Collection<Object> mids = hit.get(SearchDAO.INTERNAL._MEDIAID.toString());
            List<InscribeMedia> medias = new ArrayList<InscribeMedia>();
            if (mids != null) {
                for (Object mid : mids) {
                    MediaVo m = getMediaXml(lcid, String.valueOf(mid), false);
                    // Each media id is parsed as a long, so a non-numeric id raises
                    // NumberFormatException; media that cannot be found still get an entry, with a
                    // null file name.
                    medias.add(new InscribeMedia(CollectionTools.constructLunaMediaId(lcid, recordId, String.valueOf(mid)),
                            Long.parseLong(String.valueOf(mid)), recordId, m == null ? null : m.getFileName()));
                }
            }
            // Callers must check the value's type, because one media is stored on its own while
            // any other count is stored as a list.
            map.put(recordId, medias.size() == 1 ? medias.get(0) : medias);
        }
        return map;
    }

    /**
     * Replaces library search clauses with index clauses; a label clause becomes the list of the
     * label's record ids.
     */
    private String resolveLibraryQuery(User user, String query, LunaCollectionId lcid) throws Exception {
        if (StringUtils.isBlank(query)) {
            return query;
        }
        // Each label clause is replaced in place, and the rest of the query is kept as it was.
        Matcher m = LABEL_CLAUSE.matcher(query);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            List<Label.LabelMedia> medias = new MediaLabelService().getMediasByLabelIds(Arrays.asList(m.group(1)),
                    user == null ? null : String.valueOf(user.getId()), lcid.getInstitutionId());
            Set<String> rids = new HashSet<String>();
            if (medias != null) {
                for (Label.LabelMedia lm : medias) {
                    // Label entries from other collections are dropped, while entries with no
                    // collection id are kept.
                    if (StringUtils.isNotBlank(lm.getRecordId()) && (lm.getCollectionIdString() == null || lm.getCollectionIdString().equals(lcid.toString()))) {
                        rids.add(lm.getRecordId());
                    }
                }
            }
            // A label with no records in this collection becomes a negated match-all clause, which
            // matches nothing. For example, a label holding records 3 and 5 becomes a record id
            // clause over "3 5", in the HashSet's order.
            String clause = rids.isEmpty() ? "-" + SearchDAO.FIND_ALL
                    : SearchDAO.INTERNAL._RECORDID.toString() + ":(" + StringUtils.join(rids, " ") + ")";
            // quoteReplacement keeps "$" and "\" in the clause from being read as group
            // references, and the trailing space keeps the clause apart from whatever follows.
            m.appendReplacement(sb, Matcher.quoteReplacement(clause + " "));
        }
        m.appendTail(sb);
        StringBuilder out = new StringBuilder();
        // Clauses that are library search fields are translated and dropped when they have no
        // translation; all other clauses pass through unchanged.
        for (String clause : parseTerms(sb.toString())) {
            if (LibrarySearchField.isValidSearchField(clause)) {
                String internal = LibrarySearchField.getInternalSearchClause(clause);
                out.append(internal == null ? "" : internal);
            }
            else {
                out.append(clause);
            }
        }
        return out.toString();
    }

    /**
     * Records the export and queues it: CSV or XML of the records, or the images of their media
     * at the given size.
     */
    public void exportRecords(String query, Collection collection, User user, List<String> fieldList, List<String> sortFields, int exportFormat,
            String searchType, int resolutionSize, int batchSize, int pageSize, int offset) throws Exception {
        Export export = new Export(query, collection.getCollectionIdString(), user.getId());
        export.setSearchType(searchType);
        export.setPageSize(pageSize);
        export.setOffset(offset);
        ExportProcessor processor;
        // Any format other than image or XML falls through to CSV.
        if (exportFormat == ExportProcessor.EXPORT_TYPE_IMAGE) {
            export.setFilename(ExportProcessor.generateFilename(collection, ".zip"));
            processor = new ImageExportProcessor(export, collection, user, this, fieldList, sortFields, resolutionSize);
        }
        else if (exportFormat == ExportProcessor.EXPORT_TYPE_XML) {
            export.setFilename(ExportProcessor.generateFilename(collection, ".xml"));
            processor = new XmlExportProcessor(export, collection, user, this, fieldList, sortFields);
        }
        else {
            export.setFilename(ExportProcessor.generateFilename(collection, ".csv"));
            processor = new CsvExportProcessor(export, collection, user, this, fieldList, sortFields);
        }
        processor.setLunaViewerUrl(lunaViewerUrl);
        // The export is stored and given its id before the processor is observed and queued, so
        // its first status update refers to a stored export.
        export.setId(ExportService.createExport(export));
        // The observer is added before queuing, so no state change from a worker is missed.
        processor.addObserver(this);
        exportQueue.add(processor);
    }

    public void deleteExport(LunaCollectionId lunaCollectionId, Integer exportId) {
        repository.deleteExportDir(lunaCollectionId, exportId.longValue());
    }

    /**
     * Sets who may see a record and its media (option 0: both, 1: the media, 2: the record), then
     * stores and reindexes them.
     */
    public void applyRestriction(User user, LunaCollectionId lunaCollectionId, Schema schema, String[] mediaIds, String recordId,
            List<String> permittedUsers, int option, boolean isSuperAdmin) throws Exception {
        // Option 0 changes both the record and its media, 2 only the record, and 1 only the media;
        // any other value changes nothing but still commits the index.
        if ((option == 0 || option == 2) && StringUtils.isNotBlank(recordId)) {
            Record r = getRecord(lunaCollectionId, recordId, user);
            if (r != null) {
                r.setRestrictedTo(permittedUsers);
                // The record is stored, then reindexed together with its mapped media, all without
                // commit.
                repository.saveRecord(lunaCollectionId, Template.entityType.Record, recordId, r.getDocument(), user, false);
                List<MediaVo> medias = new ArrayList<MediaVo>();
                for (String mid : r.getMappedMedias()) {
                    MediaVo m = getMediaXml(lunaCollectionId, mid, false);
                    if (m != null) {
                        medias.add(m);
                    }
                }
                searcher.saveRecord(lunaCollectionId, schema.getTemplate(), Template.entityType.Record, recordId, r, null, medias, medias, user, false);
            }
        }
        if ((option == 0 || option == 1) && mediaIds != null) {
            for (String mid : mediaIds) {
                // Media are fetched through the permission check, so media the user may not see
                // are skipped without an error.
                MediaVo m = getMediaXml(lunaCollectionId, mid, false, user, isSuperAdmin);
                if (m != null) {
                    m.setRestrictedTo(permittedUsers);
                    repository.saveRecord(lunaCollectionId, Template.entityType.Media, mid, m.getDocument(), user, false);
                    searcher.saveMedia(lunaCollectionId, mid, m, user, false);
                }
            }
        }
        // A single commit covers every index change made above.
        searcher.commit();
    }

    /**
     * Records a restriction change over the records a query finds and queues it.
     */
    public void updateRestrictions(String query, Collection collection, User user, List<String> sortFields, String searchType, int pageSize,
            int offset, String[] permittedUserList, String modificationName, String description, int option) throws Exception {
        List<String> permitted = permittedUserList == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(permittedUserList));
        RestrictionAction action = new RestrictionAction(0, query, collection.getCollectionIdString(), user.getId(), System.currentTimeMillis(), 0,
                0, pageSize, offset, searchType, modificationName, description, permitted, option);
        // The action is built with id 0 and then takes the id the service returns, cast to int.
        action.setId((int) RestrictionActionService.createAction(action));
        // The user counts as a super administrator when listed in superAdminList or when the
        // current security subject has the super-administrator role.
        boolean isSuperAdmin = isInSuperAdminList(user)
                || org.apache.shiro.SecurityUtils.getSubject().hasRole(com.selmevia.security.permission.PermissionManager.getRoleSuperAdmin());
        restrictionActionManager.add(new RestrictionProcessor(action, collection, user, this, sortFields, isSuperAdmin));
    }

    // ------------------------------------------------------------------ viewer index and purge

    /**
     * Removes the collection from the editor: its repository folder, its index documents and its
     * cached entry.
     */
    public void purgeLibraryCollection(LunaCollectionId lunaCollectionId) {
        // Clears the repository first, then deletes and commits the index documents, then removes
        // the cached collection and its owner entry under the lock.
        repository.purgeCollection(lunaCollectionId);
        searcher.deleteByCollectionId(lunaCollectionId.toString());
        searcher.commit();
        synchronized (collectionCache) {
            for (int i = collectionCache.size() - 1; i >= 0; i--) {
                if (lunaCollectionId.equals(collectionCache.get(i).getId())) {
                    collectionCache.remove(i);
                }
            }
            collectionOwners.remove(String.valueOf(lunaCollectionId));
        }
    }

    /**
     * Removes the collection's media from the viewer's index.
     */
    public void purgeLunaIndex(LunaCollectionId lunaCollectionId, User user) {
        // Does nothing when there is no exporter or the login fails.
        if (mediaCollectionExporter != null && mediaCollectionExporter.login()) {
            mediaCollectionExporter.deleteRecordsByCollection(lunaCollectionId.toString());
            mediaCollectionExporter.commit();
        }
    }

    /**
     * Publishes the collection's committed records to the viewer's index, batchSize at a time.
     */
    public void addToLunaIndex(LunaCollectionId lunaCollectionId, User user, int batchSize) throws Exception {
        if (mediaCollectionExporter == null || !mediaCollectionExporter.login()) {
            logger.error("Cannot reach the viewer's index to publish " + lunaCollectionId);
            return;
        }
        // A batch size of 0 or less uses 100. For example, 250 media with size 100 are sent as
        // 100, 100 and a final 50, followed by one commit.
        int size = batchSize > 0 ? batchSize : 100;
        List<PublisherMedia> batch = new ArrayList<PublisherMedia>();
        for (String rid : repository.getIds(lunaCollectionId, Template.entityType.Record)) {
            Record r = getRecord(lunaCollectionId, rid, user);
            // Skips missing records and any whose trimmed status is not "1".
            if (r == null || !"1".equals(StringUtils.trim(r.getStatus()))) {
                continue;
            }
            for (String mid : r.getMappedMedias()) {
                // Each mapped media becomes one published entry, so a record without media
                // publishes nothing.
                batch.add(toPublisherMedia(lunaCollectionId, r, getMediaXml(lunaCollectionId, mid, false)));
                if (batch.size() >= size) {
                    mediaCollectionExporter.bulkExport(batch);
                    batch = new ArrayList<PublisherMedia>();
                }
            }
        }
        if (!batch.isEmpty()) {
            mediaCollectionExporter.bulkExport(batch);
        }
        // Commits even when no batch was sent.
        mediaCollectionExporter.commit();
    }

    /**
     * One published media: the record's field values (under the template field names) with the
     * media's ids and file name; the values of the fields the template marks searchable are also
     * the media's simple search text, as the viewer's search reads it.
     */
    private PublisherMedia toPublisherMedia(LunaCollectionId lcid, Record r, MediaVo media) {
        PublisherMedia pm = new PublisherMedia();
        pm.setInstitutionId(lcid.getInstitutionId());
        // The collection id and record id are parsed as longs, so non-numeric ids raise
        // NumberFormatException.
        pm.setCollectionId(Long.parseLong(lcid.getCollectionId()));
        pm.setUniqueCollectionId(lcid.getUniqueCollectionId());
        pm.setObjectId(Long.parseLong(r.getId()));
        if (media != null) {
            pm.setMediaId(media.getMediaId());
            // Null media, which getMediaXml may return, leave the entry without a media id or file
            // name.
            pm.addField("media" + MediaVo.INDEX_FIELD.FILENAME.toString(), media.getFileName());
        }
        List<String> searchValues = new ArrayList<String>();
        // Every field at any depth under entityList adds all its "value" children under the
        // field's stored name; the template lookup accepts either the stored or the cleaned name.
        for (Object o : r.getDocument().selectNodes("//entityList//field")) {
            Element f = (Element) o;
            Field field = r.getSchema().getTemplate().getField(f.attributeValue("name"));
            for (Element v : f.elements("value")) {
                pm.addField(f.attributeValue("name"), v.getText());
                if (field != null && field.isIsLUNASearchable()) {
                    searchValues.add(v.getText());
                }
            }
        }
        // The searchable values are added as one list under the simple search field, and the list
        // is empty when no field is searchable.
        pm.addField(PublisherMedia.SIMPLE_SEARCH_FIELD, searchValues);
        return pm;
    }

    // ------------------------------------------------------------------ accessors

    public RepositoryDAO getRepository() {
        return repository;
    }

    public void setRepository(RepositoryDAO repository) {
        this.repository = repository;
    }

    public SearchDAO getSearcher() {
        return searcher;
    }

    public void setSearcher(SearchDAO searcher) {
        this.searcher = searcher;
    }

    public MediaManagerDAO getMediaManager() {
        return mediaManager;
    }

    public void setMediaManager(MediaManagerDAO mediaManager) {
        this.mediaManager = mediaManager;
    }

    public MediaGeneratorDAO getMediaGenerator() {
        return mediaGenerator;
    }

    public void setMediaGenerator(MediaGeneratorDAO mediaGenerator) {
        this.mediaGenerator = mediaGenerator;
    }

    public FileManagerDAO getFileManager() {
        return fileManager;
    }

    public void setFileManager(FileManagerDAO fileManager) {
        this.fileManager = fileManager;
    }

    public MediaCollectionExporter getMediaCollectionExporter() {
        return mediaCollectionExporter;
    }

    public void setMediaCollectionExporter(MediaCollectionExporter mediaCollectionExporter) {
        this.mediaCollectionExporter = mediaCollectionExporter;
    }

    public UserService getUserService() {
        return userService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public RestrictionActionManager getRestrictionActionManager() {
        return restrictionActionManager;
    }

    public void setRestrictionActionManager(RestrictionActionManager restrictionActionManager) {
        this.restrictionActionManager = restrictionActionManager;
    }

    public void setWatchDir(String watchDir) {
        this.watchDir = watchDir;
    }

    public void setDataFileExtensions(String dataFileExtensions) {
        this.dataFileExtensions = dataFileExtensions;
    }

    public void setProcessMedia(boolean processMedia) {
        this.processMedia = processMedia;
    }

    public void setDefaultResultsSize(int defaultResultsSize) {
        this.defaultResultsSize = defaultResultsSize;
    }

    public void setSuperAdminList(List<String> superAdminList) {
        this.superAdminList = superAdminList == null ? new ArrayList<String>() : superAdminList;
    }

    public String getLunaViewerUrl() {
        return lunaViewerUrl;
    }

    public void setLunaViewerUrl(String lunaViewerUrl) {
        this.lunaViewerUrl = lunaViewerUrl;
    }

    public void setExportThreads(int exportThreads) {
        this.exportThreads = exportThreads;
    }

    /**
     * Exports the records a query finds as one XML document: a "records" element holding each
     * record's document.
     */
    static class XmlExportProcessor extends ExportProcessor {
        XmlExportProcessor(Export exp, Collection collection, User user, Editor inscribe, List<String> fieldList, List<String> sortFields) {
            super(exp, collection, user, inscribe, fieldList, sortFields);
        }

        @Override
        public void run() {
            // Marking the export as processing and notifying observers lets update store the
            // status before the work starts.
            export.setStatus(Export.PROCESSING);
            stateChanged();
            try {
                // Uses the same query handling as the other exports, but only the record ids are
                // used here, not the media.
                LinkedHashMap<String, Object> ridToMid = inscribe.getRecordAndMediaIds(user, export.getQuery(), collection, export.getSearchType(),
                        export.getPageSize(), export.getOffset(), sortFields);
                Document out = DocumentHelper.createDocument(DocumentHelper.createElement("records"));
                out.getRootElement().addAttribute("collection", collection.getCollectionIdString());
                for (String rid : ridToMid.keySet()) {
                    // Fetches the latest version of each record with load false; missing records
                    // are skipped and not counted.
                    Record r = inscribe.getRecord(collection.getId(), Template.entityType.Record, "", rid, user, -1, false);
                    if (r != null) {
                        // Copies each record's root element under "records", in the order the
                        // search returned them.
                        out.getRootElement().add(r.getRootElement().createCopy());
                        export.count++;
                    }
                }
                // The repository supplies the file from the collection, export id and file name;
                // the document is pretty-printed and written as UTF-8.
                File f = inscribe.getRepository().getExportFile(new LunaCollectionId(export.getCollectionId()), export.getId(), export.getFilename());
                org.apache.commons.io.FileUtils.writeStringToFile(f, com.selmevia.orion.editor.support.BaseXMLDoc.prettyPrintXML(out), "UTF-8");
                export.setStatus(Export.COMPLETE);
                stateChanged();
            }
            catch (Exception e) {
                logger.error("XML export " + export.getId() + " failed", e);
                // Any failure is logged and then reported through error().
                error();
            }
        }
    }
}
