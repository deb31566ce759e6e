/*
 * Gathers the media fields an index writer must store for one or more media collections, and
 * builds that writer. The Media and List<Media> overloads of getStorableFields first resolve the
 * collections, then call the MediaCollection overload, which merges the preview,
 * summary-description, W4 and default sort fields of one collection. constrcutWriter hands such a
 * field list to a new LunaMediaLuceneIndexWriter. The writer also gets the injected connector
 * factory, index directory, simple search tokens and facet delimiters.
 */
package com.selmevia.insight.core.dao.lucene;

import com.selmevia.insight.core.dao.jdbc.JdbcBaseDao;
import com.selmevia.insight.core.domain.Media;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.lucene.LuceneConnectorFactory;
import com.selmevia.insight.core.lucene.LunaMediaLuceneIndexWriter;
import com.selmevia.insight.core.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is use to find all of the sortfields used by the given MediaCollection and can be used by all extending classes for that purpose.
 *
 */
public class LuceneBaseDao extends JdbcBaseDao {

    protected Collection<String> simpleSearchTokens;
    
    protected LuceneConnectorFactory luceneConnectorFactory;
    
    protected String mediaSearchIndexDirectory;
    
    protected List<String> facetValueDelimiter;//Delimite the multiple values yielded in the field value.
 
    public void setLuceneConnectorFactory(LuceneConnectorFactory luceneConnectorFactory) {
        this.luceneConnectorFactory = luceneConnectorFactory;
    }

    public String getMediaSearchIndexDirectory() {
        return mediaSearchIndexDirectory;
    }
    
    public void setMediaSearchIndexDirectory(String mediaSearchIndexDirectory) {
        this.mediaSearchIndexDirectory = mediaSearchIndexDirectory;
    }

    /**
     * Returns an empty list when media or its collection is null. No extra duplicate pass is
     * needed here, since the collection overload already runs one.
     */
    protected List<MediaField> getStorableFields(Media media) {
        List<MediaField> sortableFields = new ArrayList<MediaField>();
        if (media != null) {
            MediaCollection mc = media.getCollection();
            if (mc != null) {
                sortableFields.addAll(getStorableFields(mc));
            }
        }
        return sortableFields;
    }
    
    protected List<MediaField> getStorableFields(List<Media> media) {
        List<MediaField> sortableFields = new ArrayList<MediaField>();
        List<MediaCollection> mcs = new ArrayList<MediaCollection>();
        // media must not be null, since the loop reads it directly; null elements are skipped.
        for (Media m : media) {
            // The contains check keeps each collection once, so each field list is merged once. A
            // null collection can enter the list but is skipped in the second loop.
            if (m != null && !mcs.contains(m.getCollection())) {
                mcs.add(m.getCollection());
            }
        }
        for (MediaCollection mc : mcs) {
            if (mc != null) {
                sortableFields.addAll(getStorableFields(mc));
            }
        }
        // A field shared by two collections is added once per collection, so the merged list goes
        // through ParsingUtils.removeDuplicateItems again.
        return ParsingUtils.removeDuplicateItems(sortableFields);
    }
    
    protected List<MediaField> getStorableFields(MediaCollection mc) {
        List<MediaField> sortableFields = new ArrayList<MediaField>();
        // If one of the getters throws, the fields added before it are kept and the later groups
        // are skipped.
        try {
            if (mc != null) {
                sortableFields.addAll(mc.getPreviewMediaFields());
                sortableFields.addAll(mc.getSummaryDescriptionMediaFields());
                sortableFields.addAll(mc.getW4MediaFields());
                sortableFields.addAll(mc.getDefaultCollectionSortFields());

            }
        }catch (Exception e) {
        }
        return ParsingUtils.removeDuplicateItems(sortableFields);
    }
    
    public LunaMediaLuceneIndexWriter constrcutWriter(List<MediaField> storeableMediaFields) {
        LunaMediaLuceneIndexWriter writer = null;
        // Returns null unless the factory, the directory and the field list are all set; the
        // tokens and delimiters are passed even when null.
        if (luceneConnectorFactory != null && mediaSearchIndexDirectory != null && storeableMediaFields != null) {
            writer = new LunaMediaLuceneIndexWriter(luceneConnectorFactory, mediaSearchIndexDirectory, storeableMediaFields, getSimpleSearchTokens(), facetValueDelimiter);
        }
        return writer;
    }

    public Collection<String> getSimpleSearchTokens() {
        return simpleSearchTokens;
    }

    public void setSimpleSearchTokens(Collection<String> simpleSearchTokens) {
        this.simpleSearchTokens = simpleSearchTokens;
    }

    public List<String> getFacetValueDelimiter() {
        return facetValueDelimiter;
    }
   
    public void setFacetValueDelimiter(List<String> delimiter) {
        this.facetValueDelimiter = delimiter;
    }
    
}
