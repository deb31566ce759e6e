/*
 * Declares the search-index contract: indexing records and media per collection, deleting by id,
 * by id list or by collection, committing, querying with sorting and row windows, and listing
 * unique or authority values as a SearchResponseDAO. It also fixes naming shared with callers:
 * type suffix strings, a separator, a request-parameter prefix, and the INTERNAL enum, whose
 * string form is an "ln"-prefixed key.
 */
package com.selmevia.orion.editor.support;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Template;
import com.selmevia.orion.editor.lucene.SolrSearchResponse;

import java.util.Collection;
import java.util.List;

public interface SearchDAO {

    // Data Type suffixes
    public static final String STRING_SUFFIX = "_s";
    public static final String AUTO_SUFFIX = "_autocomplete";
    public static final String SORT_SUFFIX = "_sort";
    public static final String INT_SUFFIX = "_i";
    public static final String LOC_SUFFIX = "_p";
    public static final String FLOAT_SUFFIX = "_f";
    public static final String LONG_SUFFIX = "_l";
    public static final String DATE_SUFFIX = "_dt";
    /**
     * Lucene/Solr query syntax that matches every document.
     */
    public static final String FIND_ALL = "*:*";
    public static final String LOWERCASE_SUFFIX = "_lc";
    public static final String VALUE_SUFFIX = "_vl";

    // Character separators
    public static final String SEP = "]|#";

    static public final String LIBRARY_SEARCH_PARAM_PREFIX = "q_library_";

    void initialize();

    /**
     * The two saveRecord overloads differ only by the trailing commit flag.
     */
    void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                    String entityId, Record record, List<String> facets, List<MediaVo> inscribe, List<MediaVo> dbMedia, User user);

    void saveRecord(LunaCollectionId collectionId, Template template, Template.entityType entityType,
                    String entityId, Record record, List<String> facets, List<MediaVo> inscribe, List<MediaVo> dbMedia, User user, boolean commit);

    void updateInscribeMedia(LunaCollectionId collectionId, Template template, Record record, MediaVo mc, User user, boolean updateRecord);

    /**
     * This is the only method in the interface that declares a checked exception.
     */
    void saveMedia(LunaCollectionId collectionId, String id, MediaVo media, User user, boolean commit) throws Exception;

    void deleteRecord(String id, boolean commit);

    void deleteByIds(List<String> ids, boolean commit);

    void shutdown();

    void commit();

    SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType, String search, String sortField,
                                   Collection<String> params, Collection<String> sortParams, Collection<String> sortFields, int startRow, int numResults);

    /**
     * Adds a String defType right after sortField, so positional calls to the two overloads are
     * not interchangeable.
     */
    SolrSearchResponse findRecords(LunaCollectionId collectionId, Template template, Template.entityType entityType, String search, String sortField, String defType,
                                   Collection<String> params, Collection<String> sortParams, Collection<String> sortFields, int startRow, int numResults);

    String getInternalFieldName(String name, Template template, Template.entityType entityType);

    SearchResponseDAO getUniqueValueList(LunaCollectionId collectionId, Template template, Template.entityType entityType, String field, String search, String subfacetField, int limit);

    SearchResponseDAO getUniqueAuthorityList(LunaCollectionId collectionId, Template template, Template.entityType entityType, String field, String queryName,
                                                   String subfacetField, int limit);

    Collection<String> getAllIndexedFieldNames();

    /**
     * Takes the collection id as a plain String, unlike the LunaCollectionId used elsewhere.
     */
    void deleteByCollectionId(String cid);

    public enum INTERNAL {

        _ID, _COLLECTION, _TYPE, _ENTITY, _TEXT, _LAST_MODIFIED, _DIGEST, _RECORDID, _RELATED_ENTITY, _RELATED_RECORD,
        _STATUS, _COMMIT, _MEDIAID, _MEDIA_STATUS, _MEDIA_COMMIT, _RECORD_BATCHID, _MEDIA_BATCHID, _RECORD_CREATED_BY,
        _MEDIA_CREATED_BY, _RECORD_MODIFIED_BY, _MEDIA_MODIFIED_BY, _REFERENCE_MEDIAID, _FIND_REPLACE_ID, _MEDIA_RESTRICTED_TO, _RECORD_RESTRICTED_TO;

        /**
         * Names all begin with an underscore, so _ID yields "ln_ID" and _MEDIA_STATUS yields
         * "ln_MEDIA_STATUS"; the upper-casing leaves them unchanged.
         */
        public String toString() {
            return "ln" + name().toUpperCase();
        }

        /**
         * Accepts a key with or without the "ln" prefix, in any case after the prefix: "ln_status"
         * becomes "_STATUS" and is true, "_id" is true, "status" becomes "STATUS" and is false.
         * The prefix test is case-sensitive, so "LN_ID" is not stripped and returns false. A null
         * key throws from startsWith, which sits outside the try.
         */
        public static boolean isKey(String key) {
            // Cutting two characters keeps the underscore, which every constant name starts with.
            if (key.startsWith("ln_")) key = key.substring(2);
            try {
                // valueOf throws on an unknown name, and the catch turns that into false.
                valueOf(key.toUpperCase());
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

}
