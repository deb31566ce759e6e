/*
 * Re-indexes one whole collection from its repository. Media are indexed first, then every record,
 * authority and project, which carries the media it maps. Each item is handed to the searcher
 * without a commit. A running count triggers a commit every commitEvery items, and one last commit
 * after both passes publishes the rest. Without a schema nothing is indexed, because record
 * indexing needs the schema's template.
 */
package com.selmevia.orion.editor.domain.service;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.domain.User;
import com.selmevia.orion.editor.domain.MediaVo;
import com.selmevia.orion.editor.domain.Record;
import com.selmevia.orion.editor.domain.Schema;
import com.selmevia.orion.editor.domain.Template;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Rebuilds the editor's index of a collection from its repository: every media, record,
 * authority and project is read back and indexed again.
 */
public class SolrIndexRebuilder extends Editor {
    private static final Logger logger = Logger.getLogger(SolrIndexRebuilder.class);

    /**
     * Number of indexed items between intermediate commits. Zero or a negative value turns them
     * off, leaving only the final commit.
     */
    private int commitEvery = 500;

    public void rebuildIndex(LunaCollectionId lunaCollectionId, User user) throws Exception {
        Schema schema = getSchema(lunaCollectionId);
        if (schema == null) {
            logger.error("No schema for " + lunaCollectionId + "; index not rebuilt");
            return;
        }
        int count = 0;
        // This loop has no try/catch, so an exception from loading or indexing a media ends the
        // rebuild and reaches the caller. Record-side failures below are only logged.
        for (String mid : getRepository().getIds(lunaCollectionId, Template.entityType.Media)) {
            MediaVo m = getMediaXml(lunaCollectionId, mid, false);
            if (m != null) {
                getSearcher().saveMedia(lunaCollectionId, mid, m, user, false);
                count = countAndCommit(count);
            }
        }
        for (Template.entityType type : new Template.entityType[] {Template.entityType.Record, Template.entityType.Independent,
                Template.entityType.Project}) {
            for (String id : getRepository().getIds(lunaCollectionId, type)) {
                try {
                    Record r = getRecord(lunaCollectionId, type, null, id, user, -1);
                    if (r == null) {
                        continue;
                    }
                    // Only mapped media that can still be loaded are passed on; ids that give null
                    // are left out of this list.
                    List<MediaVo> medias = new ArrayList<MediaVo>();
                    for (String mid : r.getMappedMedias()) {
                        MediaVo m = getMediaXml(lunaCollectionId, mid, false);
                        if (m != null) {
                            medias.add(m);
                        }
                    }
                    // The same list is passed as both media arguments. The commit flag is false,
                    // so batching is left to countAndCommit.
                    getSearcher().saveRecord(lunaCollectionId, schema.getTemplate(), type, id, r, null, medias, medias, user, false);
                    count = countAndCommit(count);
                }
                catch (Exception e) {
                    logger.error("Could not reindex " + type + " " + id + " of " + lunaCollectionId, e);
                }
            }
        }
        // Publishes whatever the intermediate commits left over. For example, with 1234 items and
        // commitEvery 500, commits run at 500 and 1000, and this one covers the last 234.
        commitIndex();
        logger.info("Reindexed " + count + " items of " + lunaCollectionId);
    }

    private int countAndCommit(int count) {
        count++;
        // The count is incremented before the modulo test, so the first commit happens on the
        // 500th item, not the first.
        if (commitEvery > 0 && count % commitEvery == 0) {
            commitIndex();
        }
        return count;
    }

    public void setCommitEvery(int commitEvery) {
        this.commitEvery = commitEvery;
    }
}
