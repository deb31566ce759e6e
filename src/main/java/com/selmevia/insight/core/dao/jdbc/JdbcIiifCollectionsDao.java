/*
 * Imports a public IIIF collection from the first source URL and crawls its resources; any further
 * URLs are ignored. The collection DAO's caches are reloaded, an existing shared collection is
 * looked up by that URL, and a v3 or older importer is chosen by fetching the JSON. A new
 * collection gets an id one above the institution's highest and is saved inside a maintenance
 * window so the caches reload. After the importer runs, crawl time and max ids are recorded and
 * the collection is saved again.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.inscribe.domain.LunaCollectionId;
import com.selmevia.insight.core.dao.ContentDistributionDao;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.MediaField;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.utils.MediaCollectionUtils;
import com.selmevia.publisher.distribution.iiif.IiifCollection3Importer;
import com.selmevia.publisher.distribution.iiif.IiifCollectionImporter;
import com.selmevia.publisher.distribution.iiif.IiifResourceImporter;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.dao.DataAccessException;

public class JdbcIiifCollectionsDao extends JdbcResourceDiscoveryDao implements ContentDistributionDao {
    protected static final Log log = LogFactory.getLog(JdbcIiifCollectionsDao.class);

    @Override
    public void fetchExternalPublicContent(List<String> sourceUrls) throws DataAccessException {

        log.debug("fetchExternalPublicContent(.)");
        // The collection DAO must also implement Maintainable, or this cast throws
        // ClassCastException; its start/end pair purges and reloads its caches.
        Maintainable m = (Maintainable) mediaCollectionDao;
        SharedMediaCollection smc = null;
        SharedExtendedCollectionProperties sprops = null;
        boolean isNew = true;

        /* deal with cache */
        try {
            // Reloading first lets the URI lookup below see current database rows rather than
            // stale cache entries.
            m.startMaintenance();
            m.endMaintenance();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // A hit marks the collection as existing and loads its stored fields so the importer
        // starts from them.
        SharedMediaCollection existingCol = mediaCollectionDao.getSharedCollection(sourceUrls.get(0));
        if (existingCol != null) {
            isNew = false;
            List<MediaField> mfs = mediaFieldDao.getAllMediaFields(existingCol);
            if (mfs != null)
                existingCol.setMediaFields(mfs);
            if (existingCol.getMediaFields() == null) {
                log.debug("----------------------null fields!");
            }
        }

        IiifResourceImporter importer = null;
        boolean isV3Collection = false;
        // If fetching or parsing fails, the error is logged and detection stays false.
        try {
            isV3Collection = isV3Collection(sourceUrls.get(0));
        } catch (IOException | JSONException e1) {
            log.error(e1);
        }

        // v3 documents get the v3 importer; everything else, including failed detection, uses the
        // older importer, both reading the first URL and writing through publicMediaDAO.
        if (isV3Collection) {
            importer = new IiifCollection3Importer(sourceUrls.get(0), publicMediaDAO);
        } else {
            importer = new IiifCollectionImporter(sourceUrls.get(0), publicMediaDAO);
        }
        importer.initializeCollection(existingCol);
        importer.setCollectionDao(mediaCollectionDao);
        importer.setResourceDiscoveryDao(this);
        importer.setDefaultTermList(defaultTermLists);

        MediaCollection mc = importer.getThisCollection();
        try {
            // A plain MediaCollection from the importer is converted to a shared one so it can
            // carry shared properties with a URI.
            if (! (mc instanceof SharedMediaCollection)) {
                smc = MediaCollectionUtils.constructSharedMediaCollection(mc);
            } else {
                smc = (SharedMediaCollection) mc;
            }

            sprops = (SharedExtendedCollectionProperties) smc.getExtendedCollectionProperties();

            // In this branch the source's fields are copied over and only the URI and configured
            // names are overridden; otherwise an id is generated, and only for a collection not
            // yet stored.
            if (importer.isLunaCollection) {
                List<MediaField> mfs = mc.getMediaFields();
                log.debug("Transferring " + mfs.size() + " Fields");
                for (MediaField mf : mfs) {
                    log.debug("MediaField[name,previewsort,summarysort,order,w4type]: [" + mf.getFieldName() + "," + mf.getPreviewFieldSort() + "," + mf.getSummaryDescriptionFieldSort() + "," + mf.getDisplayOrder() + "," + mf.getW4Type() + "]");
                }
                smc.setMediaFields(mfs);
                sprops.setUri(sourceUrls.get(0));
                if (StringUtils.isNotBlank(this.collectionName)) {
                    smc.setCollectionName(collectionName);
                }

                if (StringUtils.isNotBlank(this.institutionName)) {
                    smc.setInstitutionName(institutionName);
                }

            } else {

                // generate custom collection id
                if (existingCol == null) {
                    // Example: if the institution's highest id among public collections is 7, the
                    // new one gets 8, and its collection id, unique id, id, abbreviated name and
                    // properties key all come from the id object built from it.
                    List<MediaCollection> mcs = mediaCollectionDao.getPublicMediaCollections();
                    int collectionId = MediaCollectionUtils.getCollectionMaxIdByInstitution(mcs, smc.getInstitutionId());
                    collectionId++;
                    LunaCollectionId lcid = new LunaCollectionId(smc.getInstitutionId(), String.valueOf(collectionId), collectionId);
                    smc.setCollectionId(lcid.getCollectionId());
                    smc.setUniqueCollectionId(lcid.getUniqueCollectionId());
                    smc.setId(lcid.toString());
                    smc.setAbbreviatedName(lcid.toString());
                    if (StringUtils.isNotBlank(this.collectionName)) {
                        smc.setCollectionName(collectionName);
                    }

                    if (StringUtils.isNotBlank(this.institutionName)) {
                        smc.setInstitutionName(institutionName);
                    }
                    sprops.setCollectionId(lcid.toString());
                    // Max ids start at zero here and are recomputed from the database after the
                    // crawl.
                    sprops.setMaxMediaId(0);
                    sprops.setMaxObjectId(0);
                    sprops.setUri(sourceUrls.get(0));
                }
            }

            // Only new collections are saved before the crawl, inside a maintenance window so the
            // caches reload with the new row; a failed save returns without crawling.
            if (existingCol == null) {
                try {
                    m.startMaintenance();
                    try {
                        saveSharedMediaCollection(smc);
                    } finally {
                        m.endMaintenance();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Permission setup is requested for new and existing collections alike when a
            // requester is configured; a failed login only logs.
            if (smc != null && this.permissionSetupRequester != null) {
                if (this.permissionSetupRequester.login()) {
                    this.permissionSetupRequester.requestPermissionSetup(smc, this.permissionSetupRequester.getAuthUsername());
                } else {
                    log.error("Failed logging in. Could not set up permission in WebAdmin. Check username or password.");
                }
            }

            importer.setThisCollection(smc);

            // Carries the previous crawl time into the importer before it runs.
            if (sprops.getLastCrawl() != null)
                importer.setLastCrawl(sprops.getLastCrawl());
            importer.run();

        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Runs even when the import threw, as long as sprops was set, recording the importer's
        // crawl time and recomputing max object and media ids for the collection id.
        if (sprops != null) {
            if (importer.getLastCrawl() != null)
                sprops.setLastCrawl(importer.getLastCrawl());
            sprops.setMaxObjectId(getMaxObjectId(sprops.getCollectionId()));
            sprops.setMaxMediaId(getMaxMediaId(sprops.getCollectionId()));

            try {
                if (smc.getMediaFields() == null) {
                    log.error("Saving no fields to databases!");
                }
                m.startMaintenance();
                try {
                    // Saved again inside a maintenance window so the caches reload with the
                    // updated properties; errors are printed, not rethrown.
                    updateOrSaveMediaCollection(smc);
                } finally {
                    m.endMaintenance();
                }
            } catch (InvalidParameterException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True only when the fetched JSON object has "items" and its "type" is exactly "Collection";
     * network and parse errors propagate to the caller.
     */
    public  boolean isV3Collection(String uri) throws IOException, JSONException {
        // Fetch the JSON document and check whether it is a IIIF v3 collection
        URL url = new URL(uri);
        URLConnection urlConnection = url.openConnection();
        urlConnection.addRequestProperty("User-Agent", "LUNA IIIF");
        String contentBody;
        // try-with-resources closes the stream; this IOUtils overload decodes the body with the
        // platform default charset.
        try (InputStream inputStream = urlConnection.getInputStream()) {
            contentBody = IOUtils.toString(inputStream);
        }
        JSONObject json = new JSONObject(contentBody);
        if (json != null && json.has("items") && json.has("type") && "Collection".equals(json.get("type"))) {
            return true;
        }
        return false;
    }
}
