/*
 * Keeps the editor's search index in a Solr core: builds one document per record, authority,
 * project or media, and runs searches and facet counts against the core. The document key combines
 * the cleaned collection id with the item id, and every document also carries its collection and
 * type. Queries are filtered on those two fields to stay within one collection and entity type.
 * One HTTP client is created lazily on first use and shared by every operation until shutdown.
 * Indexing and delete failures are logged rather than thrown, and so is a failed search, which
 * passes on a null response.
 */
package com.selmevia.orion.editor.lucene;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.support.CollectionTools;
import com.selmevia.orion.editor.support.SearchDAO;
import com.selmevia.orion.editor.support.SearchResponseDAO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.LukeRequest;
import org.apache.solr.client.solrj.response.LukeResponse;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrInputDocument;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * The editor's index: a Solr core of its own (beside the viewer's cores) holding one document per
 * record, authority, project and media. Internal fields are named "ln_..." (SearchDAO.INTERNAL);
 * each template field is kept as "name_s" (stored strings), "name" (searchable text) and
 * "name_sort" (first value, for sorting).
 */
public class SolrRepositorySearcher implements SearchDAO
{
    private static final Logger logger = Logger.getLogger(SolrRepositorySearcher.class);

    /** Rows asked for when a search wants every hit. */
    private static final int ALL_ROWS = 100000;

    /**
     * Read only when the client is first created, so changing it after that has no effect until
     * shutdown.
     */
    private String solrUrl = "http://localhost:8181/las/solr4/library";
    private SolrServer server = null;

    // ------------------------------------------------------------------ ids

    /**
     * The collection id as the index keeps it: its separators become "-" ("A~1~2" gives "A-1-2").
     */
    public static String cleanCollectionId(String lunaCollectionId)
    {
        return lunaCollectionId == null ? null : lunaCollectionId.replace(LunaCollectionId.TRIPLET_SEPARATOR, "-");
    }

    /**
     * Escapes the collection separator, which the query syntax reads as the fuzzy operator.
     */
    public static String escapeCollectionSeparator(String s)
    {
        // The lookbehind leaves tildes that are already escaped alone: "a~b\~c" becomes "a\~b\~c".
        return s == null ? null : s.replaceAll("(?<!\\\\)~", "\\\\~");
    }

    /**
     * The ln_ID of an item: "inst~coll~unique~id" for an authority, "Type-id" otherwise.
     */
    public static String getItemId(LunaCollectionId lunaCollectionId, Template.entityType type, String id)
    {
        if (type == Template.entityType.Independent)
        {
            return CollectionTools.constructAuthorityId(lunaCollectionId, id);
        }
        // For example, record 17 gives "Record-17".
        return type + "-" + id;
    }

    /**
     * The index document key: collection and ln_ID.
     */
    public static String getDocumentId(LunaCollectionId lunaCollectionId, Template.entityType type, String id)
    {
        // For example, collection "A~1~2" and record 17 give "A-1-2|Record-17". This key is what
        // the delete methods take.
        return cleanCollectionId(lunaCollectionId.toString()) + "|" + getItemId(lunaCollectionId, type, id);
    }

    // ------------------------------------------------------------------ set-up

    public void initialize()
    {
        if (server == null)
        {
            server = new HttpSolrServer(solrUrl);
        }
    }

    public void shutdown()
    {
        if (server != null)
        {
            server.shutdown();
            // Clearing the field makes the next call to server() build a new client from the
            // current solrUrl.
            server = null;
        }
    }

    private SolrServer server()
    {
        // Each operation goes through here, so no explicit initialize call is needed before
        // indexing or searching.
        initialize();
        return server;
    }

    public void setSolrUrl(String solrUrl)
    {
        this.solrUrl = solrUrl;
    }

    public String getSolrUrl()
    {
        return solrUrl;
    }

    // ------------------------------------------------------------------ indexing

    private SolrInputDocument newDocument(LunaCollectionId lcid, Template.entityType type, String id)
    {
        // Every document starts with these four fields, whatever its type.
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("id", getDocumentId(lcid, type, id));
        doc.addField(INTERNAL._ID.toString(), getItemId(lcid, type, id));
        doc.addField(INTERNAL._COLLECTION.toString(), cleanCollectionId(lcid.toString()));
        doc.addField(INTERNAL._TYPE.toString(), type.toString());
        return doc;
    }

    private static void addInternal(SolrInputDocument doc, INTERNAL field, Object value)
    {
        // Null and blank values are dropped, and others are trimmed, so a missing element adds no
        // field at all.
        if (value != null && StringUtils.isNotBlank(value.toString()))
        {
            doc.addField(field.toString(), value.toString().trim());
        }
    }

    /**
     * Adds a value of a template (or media) field under its three index names.
     */
    private static void addValue(SolrInputDocument doc, String name, String value)
    {
        if (StringUtils.isBlank(name) || value == null)
        {
            return;
        }
        String clean = Template.cleanName(name);
        doc.addField(clean + STRING_SUFFIX, value);
        doc.addField(clean, value);
        // addValue runs once per value, so the sort field keeps only the first value, lowercased.
        // Values "Beta" then "alpha" give the sort value "beta".
        if (doc.getFieldValue(clean + SORT_SUFFIX) == null)
        {
            doc.addField(clean + SORT_SUFFIX, value.toLowerCase());
        }
        // Every value is also copied into the shared text field.
        doc.addField(INTERNAL._TEXT.toString(), value);
    }

    private static String metaText(Document d, String name)
    {
        // Returns null when the document, its root or its meta element is missing; addInternal
        // then skips the field.
        Element root = d == null ? null : d.getRootElement();
        Element meta = root == null ? null : root.element("meta");
        return meta == null ? null : meta.elementText(name);
    }

    public void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType, String entityId, Record record,
            List<String> facets, List<MediaVo> inscribe, List<MediaVo> dbMedia, User user)
    {
        saveRecord(collectionId, template, entityType, entityId, record, facets, inscribe, dbMedia, user, true);
    }

    public void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType, String entityId, Record record,
            List<String> facets, List<MediaVo> inscribe, List<MediaVo> dbMedia, User user, boolean commit)
    {
        // The record must have a document with a root; a null at this point throws.
        Document d = record.getDocument();
        Element root = d.getRootElement();
        SolrInputDocument doc = newDocument(collectionId, entityType, entityId);
        addInternal(doc, INTERNAL._RECORDID, entityId);
        addInternal(doc, INTERNAL._STATUS, root.elementText("status"));
        addInternal(doc, INTERNAL._COMMIT, root.elementText("commit"));
        addInternal(doc, INTERNAL._RECORD_BATCHID, root.elementText("batchId"));
        addInternal(doc, INTERNAL._LAST_MODIFIED, metaText(d, CollectionTools.LAST_MOD_DATE));
        addInternal(doc, INTERNAL._RECORD_CREATED_BY, metaText(d, CollectionTools.CREATOR));
        addInternal(doc, INTERNAL._RECORD_MODIFIED_BY, metaText(d, CollectionTools.LAST_MOD_BY));
        try
        {
            // A digest failure is only logged; the record is still indexed without a digest.
            addInternal(doc, INTERNAL._DIGEST, CollectionTools.encrypt(d));
        }
        catch (Exception e)
        {
            logger.warn("No digest for " + entityId, e);
        }
        for (String u : record.getRestrictedTo())
        {
            addInternal(doc, INTERNAL._RECORD_RESTRICTED_TO, u);
        }

        Element list = root.element("entityList");
        // The top entity is the first entity in entityList. Without a list, it is the root itself
        // when the root is named entity; otherwise there is none.
        Element top = list == null ? (root.getName().equals("entity") ? root : null) : list.element("entity");
        if (top != null)
        {
            addInternal(doc, INTERNAL._ENTITY, top.attributeValue("name"));
            // Each nested entity that has an id attribute is stored as a related authority id
            // within this collection.
            for (Object o : top.selectNodes(".//entity[@id]"))
            {
                Element e = (Element) o;
                addInternal(doc, INTERNAL._RELATED_ENTITY, CollectionTools.constructAuthorityId(collectionId, e.attributeValue("id")));
            }
        }
        // Field elements are collected at any depth in the document, with each value added
        // separately.
        for (Object o : d.selectNodes("//field"))
        {
            Element f = (Element) o;
            for (Element v : f.elements("value"))
            {
                addValue(doc, f.attributeValue("name"), v.getText());
            }
        }
        if (entityType == Template.entityType.Project)
        {
            addProjectFields(doc, root);
        }
        // The first media list wins whenever it is non-null, even when it is empty.
        List<MediaVo> medias = inscribe != null ? inscribe : dbMedia;
        if (medias != null)
        {
            for (MediaVo m : medias)
            {
                addInternal(doc, INTERNAL._MEDIAID, m.getId());
                addValue(doc, "media" + MediaVo.INDEX_FIELD.FILENAME.toString(), m.getFileName());
            }
            // Mapped media ids are added only when the media list has not already added them.
            Collection<Object> mediaIds = doc.getFieldValues(INTERNAL._MEDIAID.toString());
            for (String mid : record.getMappedMedias())
            {
                if (mediaIds == null || !mediaIds.contains(mid))
                {
                    addInternal(doc, INTERNAL._MEDIAID, mid);
                }
            }
        }
        else
        {
            // Without any media list, the mapped ids alone fill the media id field.
            for (String mid : record.getMappedMedias())
            {
                addInternal(doc, INTERNAL._MEDIAID, mid);
            }
        }
        if (facets != null)
        {
            for (String facet : facets)
            {
                addValue(doc, "facet", facet);
            }
        }
        // The commit flag decides whether the change is visible now or waits for a later commit.
        add(doc, commit);
    }

    /**
     * A project document keeps its values as child elements of the root, its media under
     * relatedEntity and its users under accessRights.
     */
    private static void addProjectFields(SolrInputDocument doc, Element root)
    {
        // Only leaf children of the root are indexed as values; elements that have children of
        // their own are skipped.
        for (Element e : root.elements())
        {
            if (e.elements().isEmpty())
            {
                addValue(doc, e.getName(), e.getText());
            }
        }
        Element related = root.element("relatedEntity");
        if (related != null)
        {
            for (Element e : related.elements("entityId"))
            {
                addInternal(doc, INTERNAL._RELATED_ENTITY, e.getText());
            }
        }
        Element rights = root.element("accessRights");
        if (rights != null)
        {
            for (Element u : rights.elements("user"))
            {
                // The user id is indexed as a searchable value, not as an internal field.
                addValue(doc, "sharedUser", u.attributeValue("id"));
            }
        }
    }

    public void updateInscribeMedia(LunaCollectionId collectionId, Template template, Record record, MediaVo mc, User user, boolean updateRecord)
    {
        try
        {
            // The media is committed here only when the record is not updated too; otherwise the
            // record save below commits both.
            saveMedia(collectionId, mc.getId(), mc, user, !updateRecord);
        }
        catch (Exception e)
        {
            logger.error("Could not index media " + mc.getId(), e);
        }
        if (updateRecord && record != null)
        {
            List<MediaVo> medias = new ArrayList<MediaVo>();
            medias.add(mc);
            // The single media is passed as both lists, so the record's media fields list only
            // this media besides its mapped ids.
            saveRecord(collectionId, template, Template.entityType.Record, record.getId(), record, null, medias, medias, user, true);
        }
    }

    public void saveMedia(LunaCollectionId collectionId, String id, MediaVo media, User user, boolean commit) throws Exception
    {
        Document d = media.getDocument();
        Element root = d.getRootElement();
        SolrInputDocument doc = newDocument(collectionId, Template.entityType.Media, id);
        addInternal(doc, INTERNAL._MEDIAID, id);
        addInternal(doc, INTERNAL._MEDIA_STATUS, root.elementText("status"));
        addInternal(doc, INTERNAL._MEDIA_COMMIT, root.elementText("commit"));
        addInternal(doc, INTERNAL._MEDIA_BATCHID, root.elementText("batchId"));
        addInternal(doc, INTERNAL._LAST_MODIFIED, metaText(d, CollectionTools.LAST_MOD_DATE));
        addInternal(doc, INTERNAL._MEDIA_CREATED_BY, metaText(d, CollectionTools.CREATOR));
        addInternal(doc, INTERNAL._MEDIA_MODIFIED_BY, metaText(d, CollectionTools.LAST_MOD_BY));
        for (String u : media.getRestrictedTo())
        {
            addInternal(doc, INTERNAL._MEDIA_RESTRICTED_TO, u);
        }
        for (Element e : root.elements())
        {
            // itemID and status are left out of the field values; status is already indexed as an
            // internal field above.
            if (e.elements().isEmpty() && !"itemID".equals(e.getName()) && !"status".equals(e.getName()))
            {
                addValue(doc, e.getName(), e.getText());
            }
        }
        for (Object o : d.selectNodes("//field"))
        {
            Element f = (Element) o;
            for (Element v : f.elements("value"))
            {
                addValue(doc, f.attributeValue("name"), v.getText());
            }
        }
        add(doc, commit);
    }

    private void add(SolrInputDocument doc, boolean commit)
    {
        try
        {
            // Errors are logged and not rethrown, so a caller cannot tell whether the document
            // reached the index.
            server().add(doc);
            if (commit)
            {
                server().commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Could not index " + doc.getFieldValue("id"), e);
        }
    }

    public void deleteRecord(String id, boolean commit)
    {
        try
        {
            server().deleteById(id);
            if (commit)
            {
                server().commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Could not remove " + id + " from the index", e);
        }
    }

    public void deleteByIds(List<String> ids, boolean commit)
    {
        // Null or empty input skips the call, so no commit happens.
        if (ids == null || ids.isEmpty())
        {
            return;
        }
        try
        {
            server().deleteById(ids);
            if (commit)
            {
                server().commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Could not remove " + ids + " from the index", e);
        }
    }

    public void deleteByCollectionId(String cid)
    {
        try
        {
            // Matches on the cleaned collection field and always commits, whatever the caller's
            // batching.
            server().deleteByQuery(INTERNAL._COLLECTION.toString() + ":\"" + cleanCollectionId(cid) + "\"");
            server().commit();
        }
        catch (Exception e)
        {
            logger.error("Could not remove collection " + cid + " from the index", e);
        }
    }

    public void commit()
    {
        try
        {
            server().commit();
        }
        catch (Exception e)
        {
            logger.error("Index commit failed", e);
        }
    }

    // ------------------------------------------------------------------ searching

    public String getInternalFieldName(String name, Template template, Template.entityType entityType)
    {
        // Internal keys, names with the "ln_" prefix and names that already carry a suffix are
        // passed through unchanged. Any other name gets the stored-string suffix.
        if (name == null || INTERNAL.isKey(name) || name.startsWith("ln_"))
        {
            return name;
        }
        if (name.endsWith(STRING_SUFFIX) || name.endsWith(SORT_SUFFIX))
        {
            return name;
        }
        return Template.cleanName(name) + STRING_SUFFIX;
    }

    private String sortFieldName(String name, Template template, Template.entityType entityType)
    {
        if (name.startsWith("ln_") || name.endsWith(SORT_SUFFIX) || "score".equals(name))
        {
            return name;
        }
        String internal = getInternalFieldName(name, template, entityType);
        // A template field is turned into its sort form by way of its stored name. For example,
        // "title" gives title plus STRING_SUFFIX, which is then changed to title plus SORT_SUFFIX.
        return (internal.endsWith(STRING_SUFFIX) ? internal.substring(0, internal.length() - STRING_SUFFIX.length()) : internal) + SORT_SUFFIX;
    }

    private SolrQuery newQuery(LunaCollectionId collectionId, Template.entityType entityType, String search)
    {
        // A blank search becomes the match-everything query; the collection and type filters below
        // still apply.
        SolrQuery q = new SolrQuery(StringUtils.isBlank(search) ? FIND_ALL : search);
        if (collectionId != null)
        {
            q.addFilterQuery(INTERNAL._COLLECTION.toString() + ":\"" + cleanCollectionId(collectionId.toString()) + "\"");
        }
        if (entityType != null)
        {
            q.addFilterQuery(INTERNAL._TYPE.toString() + ":" + entityType.toString());
        }
        return q;
    }

    public SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType, String search,
            String sortField, Collection<String> params, Collection<String> sortParams, Collection<String> sortFields, int startRow, int numResults)
    {
        return findRecords(collectionId, template, entityType, search, sortField, null, params, sortParams, sortFields, startRow, numResults);
    }

    /**
     * params: fields to return (internal fields as named, template fields in their stored form;
     * all when empty); sortFields sorted in order, each ascending unless its place in sortParams
     * holds "desc"; sortField, when given, sorts first.
     */
    public SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType, String search,
            String sortField, String defType, Collection<String> params, Collection<String> sortParams, Collection<String> sortFields,
            int startRow, int numResults)
    {
        SolrQuery q = newQuery(collectionId, entityType, search);
        if (StringUtils.isNotBlank(defType))
        {
            q.set("defType", defType);
        }
        if (params != null && !params.isEmpty())
        {
            for (String p : params)
            {
                q.addField(getInternalFieldName(p, template, entityType));
            }
            // The item id is always returned when the fields are limited, so each hit can be
            // identified.
            q.addField(INTERNAL._ID.toString());
        }
        if (StringUtils.isNotBlank(sortField))
        {
            q.addSort(sortFieldName(sortField, template, entityType), SolrQuery.ORDER.asc);
        }
        if (sortFields != null)
        {
            Iterator<String> dirs = sortParams == null ? null : sortParams.iterator();
            for (String s : sortFields)
            {
                // Directions are paired with sort fields by position. A blank sort field still
                // uses up its direction, which keeps later pairs aligned.
                String dir = dirs != null && dirs.hasNext() ? dirs.next() : null;
                if (StringUtils.isNotBlank(s))
                {
                    q.addSort(sortFieldName(s, template, entityType), "desc".equalsIgnoreCase(dir) ? SolrQuery.ORDER.desc : SolrQuery.ORDER.asc);
                }
            }
        }
        // A negative start becomes 0. A negative result count asks for ALL_ROWS hits.
        q.setStart(Math.max(0, startRow));
        q.setRows(numResults < 0 ? ALL_ROWS : numResults);
        return new SolrSearchResponse(query(q));
    }

    private QueryResponse query(SolrQuery q)
    {
        try
        {
            return server().query(q);
        }
        catch (Exception e)
        {
            logger.error("Search failed: " + q, e);
            return null;
        }
    }

    /**
     * The values of a field with their counts (as facet values), within the collection.
     */
    public SearchResponseDAO getUniqueValueList(LunaCollectionId collectionId, Template template, Template.entityType entityType, String field,
            String search, String subfacetField, int limit)
    {
        SolrQuery q = newQuery(collectionId, entityType, null);
        return facet(q, getInternalFieldName(field, template, entityType), subfacetField == null ? null : getInternalFieldName(subfacetField, template, entityType));
    }

    /**
     * The values of a field among the authorities of the named entity.
     */
    public SearchResponseDAO getUniqueAuthorityList(LunaCollectionId collectionId, Template template, Template.entityType entityType, String field,
            String queryName, String subfacetField, int limit)
    {
        SolrQuery q = newQuery(collectionId, entityType,
                StringUtils.isBlank(queryName) ? null : INTERNAL._ENTITY.toString() + ":\"" + queryName + "\"");
        return facet(q, getInternalFieldName(field, template, entityType), subfacetField == null ? null : getInternalFieldName(subfacetField, template, entityType));
    }

    private SearchResponseDAO facet(SolrQuery q, String field, String subfacetField)
    {
        // Zero rows means only the facet counts come back. A limit of -1 returns every value, a
        // minimum count of 1 drops values with no hits, and "index" orders them by value.
        q.setRows(0);
        q.setFacet(true);
        q.addFacetField(field);
        if (subfacetField != null)
        {
            q.addFacetField(subfacetField);
        }
        q.setFacetLimit(-1);
        q.setFacetMinCount(1);
        q.setFacetSort("index");
        return new SolrSearchResponse(query(q));
    }

    public Collection<String> getAllIndexedFieldNames()
    {
        List<String> names = new ArrayList<String>();
        try
        {
            LukeRequest request = new LukeRequest();
            // Asks for no top terms, so the response carries only field information.
            request.setNumTerms(0);
            LukeResponse response = request.process(server());
            names.addAll(response.getFieldInfo().keySet());
        }
        catch (Exception e)
        {
            logger.error("Could not list the index fields", e);
        }
        // On failure the list is returned empty rather than null.
        return names;
    }
}
