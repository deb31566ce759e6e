/*
 * Keeps media collections and their extended properties in four in-memory caches. The caches are
 * filled from the database on first use and then answer lookups. The first call to initialize
 * loads local and shared properties, then local and shared collections, attaching properties to
 * each collection by id. Collections are keyed by lower-cased id, and shared ones also by the URI
 * in their properties. Save and delete write to the database through the inherited deleteObject
 * and insertOnly, then adjust the caches to match. startMaintenance purges every cache and clears
 * the initialized flag, so the next initialize call reloads everything.
 */
package com.selmevia.insight.core.dao.jdbc;

import com.selmevia.insight.core.dao.MediaCollectionDao;
import com.selmevia.insight.core.domain.ExtendedCollectionProperties;
import com.selmevia.insight.core.domain.MediaCollection;
import com.selmevia.insight.core.domain.SharedExtendedCollectionProperties;
import com.selmevia.insight.core.domain.SharedMediaCollection;
import com.selmevia.insight.core.domain.cache.UnboundCache;
import com.selmevia.insight.core.domain.logic.Maintainable;
import com.selmevia.insight.core.domain.search.Result;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.dao.DataRetrievalFailureException;

/**
 * This class is responsible for handling operations related to PublisherMedia Collections and their appendant ExtendedCollectionProperties.
 *
 */
public class JdbcCollectionDao extends JdbcBaseDao implements MediaCollectionDao,Maintainable {

    protected List<Result> results;
    protected int[] resultIds;

    /**
     * Local extended properties, keyed by their collection id exactly as stored (not lower-cased);
     * also updated by saves and deletes.
     */
    protected UnboundCache propertiesCache = new UnboundCache();
    /**
     * Shared extended properties keyed by collection id; read during initialization to attach
     * properties to shared collections.
     */
    protected UnboundCache sharedPropertiesCache = new UnboundCache();
    /**
     * Holds both local and shared collections under lower-cased ids, so lookups by id ignore case.
     */
    protected UnboundCache collectionCache = new UnboundCache();
    /**
     * Shared collections keyed by the URI held in their shared properties; a collection without
     * properties or URI is not entered here.
     */
    protected UnboundCache sharedCollectionCache = new UnboundCache();

    /**
     * Set once initialize has filled the caches; cleared by startMaintenance so the next
     * initialize reloads from the database.
     */
    private boolean initialized = false;

    /**
     * Returns a default extended collection properties for any sub-collections not configured
     * @return an extended collection properties for default collections
     * @throws DataAccessException
     */
    @Override
    public ExtendedCollectionProperties getDefaultExtendedCollectionProperties() throws DataAccessException
    {
        try
        {
            // Loads the caches on first call; a database failure surfaces as SQLException and is
            // wrapped below.
            initialize();
            List allExtendedCollectionProperties = propertiesCache.getAll();
            ExtendedCollectionProperties ecp = null;
            // Returns the first properties flagged as default, in cache order; null when none is
            // flagged or the cache is empty.
            for (int i=0; i<allExtendedCollectionProperties.size(); i++)
            {
                ecp = (ExtendedCollectionProperties)allExtendedCollectionProperties.get(i);
                if (ecp.getUseAsDefault())
                    return ecp;
            }
            return null;

        }
        catch (SQLException e)
        {
            log.error(e);
            throw new DataRetrievalFailureException ("Unexpected error, unable to retrieve DefaultExtendedProperties!" , e);
        }

    }

    @Override
    public ExtendedCollectionProperties getAllCollectionsExtendedCollectionProperties() throws DataAccessException
    {
        try
        {
            initialize();
            List allExtendedCollectionProperties = propertiesCache.getAll();
            ExtendedCollectionProperties ecp = null;
            for (int i=0; i<allExtendedCollectionProperties.size(); i++)
            {
                ecp = (ExtendedCollectionProperties)allExtendedCollectionProperties.get(i);
                // Picks the entry whose collection id equals "All Collections" ignoring case; null
                // if no such entry is cached.
                if (ecp.getCollectionId().equalsIgnoreCase("All Collections"))
                    return ecp;
            }
            return null;

        }
        catch (SQLException e)
        {
            log.error(e);
            throw new DataRetrievalFailureException ("Unexpected error, unable to retrieve ExtendedProperties for All Collections!" , e);
        }
    }

    /**
     * Reads the cache as it stands without calling initialize, so it reflects only what an earlier
     * loading call put there.
     */
    public List<ExtendedCollectionProperties> getAllExtendedCollectionProperties() {
        return propertiesCache.getAll();
    }

    /**
     * The id is used exactly as given, unlike collection lookups which lower-case it; this does
     * not trigger initialization either.
     */
    public ExtendedCollectionProperties getExtendedCollectionProperties(String mediaCollectionid) {
        return (ExtendedCollectionProperties)propertiesCache.get(mediaCollectionid);
    }

    /**
     * Returns a PublisherMedia Collection with the given id
     * @param id
     * @return a media Collection with the given id
     * @throws DataAccessException
     */
    @Override
    public MediaCollection getMediaCollection(String id) throws DataAccessException
    {
        try
        {
            initialize();
            // Lower-casing matches how collectionCache is filled, so "ABC" and "abc" find the same
            // collection; id must be non-null.
            return (MediaCollection)collectionCache.get(id.toLowerCase());
        }
        catch(SQLException e)
        {
            log.error(e);
            throw new DataRetrievalFailureException ("Unexpected error, unable to retrieve CollectionPropertiesById!" , e);
        }
    }

    /**
     * Returns a PublisherMedia Collection with the matching uri
     * @param uri
     * @return a media Collection with the matching uri
     * @throws DataAccessException
     */
    @Override
    public SharedMediaCollection getSharedCollection(String uri) throws DataAccessException {
        try
        {
            initialize();
            // The URI is used as given, with no case change; an unknown URI yields null.
            return (SharedMediaCollection)sharedCollectionCache.get(uri);
        }
        catch (SQLException e)
        {
            log.error(e);
            throw new DataRetrievalFailureException ("Unexpected error, unable to retrieve CollectionPropertiesByUri!" , e);
        }
    }

    /**
     * Returns a List of all existing media collections
     * @return List of all existing media collections
     * @throws DataAccessException
     */
    @Override
    public List<MediaCollection> getAllMediaCollections() throws DataAccessException {
        // Does not call initialize, so it depends on an earlier call having loaded the cache.
        return collectionCache.getAll();
    }


    @Override
    public List<MediaCollection> getPublicMediaCollections() throws DataAccessException {
        // Only shared collections indexed by URI are returned; one whose properties lack a URI is
        // not included.
        return sharedCollectionCache.getAll();
    }

    @Override
    public List<MediaCollection> getLocalMediaCollections() throws DataAccessException {
        List<MediaCollection> localCollections = new ArrayList<MediaCollection>();
        List<MediaCollection> all = getAllMediaCollections();
        for (MediaCollection mc : all) {
            // Filters by the public flag, which initialization sets false for local and true for
            // shared collections; null entries are skipped.
            if (mc != null && !mc.isPublicCollection()) {
                localCollections.add(mc);
            }
        }
        return localCollections;
    }

    /**
     * Saves a MediaCollection, replacing any stored copy of it, and saves its extended collection properties.
     * @param mc
     * @throws DataAccessException
     */
    @Override
    public void saveMediaCollection(MediaCollection mc) throws DataAccessException
    {
        try {
            if (mc == null)
                throw new InvalidParameterException("PublisherMedia Collection cannot be null!");

            // Deleting first removes the database row, cache entries and properties, so the insert
            // that follows acts as a replace.
            deleteMediaCollection(mc);
            insertOnly(mc, true);

            // Starts true so a saved collection becomes the default unless another cached
            // collection already holds the flag.
            boolean useAsDefault = true;
            // A collection not in the cache is added under its lower-cased id, and under its URI
            // when shared with properties.
            if (! collectionCache.contains(mc.getId().toLowerCase())) {
                collectionCache.put(mc.getId().toLowerCase(), mc);
                if (mc instanceof SharedMediaCollection && mc.getExtendedCollectionProperties() != null) {
                    sharedCollectionCache.put(((SharedExtendedCollectionProperties) ((SharedMediaCollection) mc).getExtendedCollectionProperties()).getUri(), mc);
                }
                // Any other cached collection with default properties clears mc's flag. Example:
                // with A (default) and B cached, saving C leaves C non-default; if neither is
                // default, C becomes default.
                List<MediaCollection> list = collectionCache.getAll();
                for (MediaCollection cachedCollection : list) {
                    ExtendedCollectionProperties ecp = cachedCollection.getExtendedCollectionProperties();
                    if (cachedCollection != mc && ecp != null && ecp.getUseAsDefault()) {
                        useAsDefault = false;
                        break;
                    }
                }
            } else {
                // A collection already cached keeps the default flag only if its cached copy had
                // it set.
                MediaCollection cachedCollection = (MediaCollection) collectionCache.get(mc.getId().toLowerCase());
                ExtendedCollectionProperties ecp = cachedCollection.getExtendedCollectionProperties();
                if (ecp == null || ! ecp.getUseAsDefault()) {
                    useAsDefault = false;
                }
            }

            // The computed flag overrides whatever the caller set on the properties before they
            // are written.
            if (mc.getExtendedCollectionProperties() != null)
                mc.getExtendedCollectionProperties().setUseAsDefault(useAsDefault);
            // This writes the database row and puts the properties back into propertiesCache.
            saveExtendedCollectionProperties(mc.getExtendedCollectionProperties());

        } catch (SQLException e) {
            throw new DataRetrievalFailureException("Unexpected error, unable to save media collection", e);
        }

    }

    /**
     * Deletes a MediaCollection
     * @param mc
     * @throws DataAccessException
     */
    @Override
    public void deleteMediaCollection(MediaCollection mc) throws DataAccessException
    {
        try
        {
            if (mc == null)
                throw new InvalidParameterException("PublisherMedia Collection cannot be null!");

            // The database row goes first, so a failing delete leaves the caches untouched and
            // surfaces as DataRetrievalFailureException.
            deleteObject(mc);

            collectionCache.remove(mc.getId().toLowerCase());
            // The URI key comes from the shared properties, so this removal is skipped when the
            // collection has none.
            if (mc instanceof SharedMediaCollection && mc.getExtendedCollectionProperties() != null) {
                sharedCollectionCache.remove(((SharedExtendedCollectionProperties) ((SharedMediaCollection) mc).getExtendedCollectionProperties()).getUri());
            }
            // Properties are removed last from both the database and propertiesCache; null
            // properties are ignored.
            deleteExtendedCollectionProperties(mc.getExtendedCollectionProperties());
        }
        catch(SQLException e)
        {
            throw new DataRetrievalFailureException("Unexpected error, unable to delete media collection" , e);
        }
    }

    /**
     * Deletes the extended collection properties
     * @param ecp
     * @throws SQLException
     */
    private void deleteExtendedCollectionProperties(ExtendedCollectionProperties ecp) throws SQLException {
        if(ecp !=null)
        {
            deleteObject(ecp);
            // Keyed by collection id as stored, matching how initialization and saves add entries.
            propertiesCache.remove(ecp.getCollectionId());
        }
    }

    /**
     * Saves the extended collection properties
     * @param ecp
     * @throws SQLException
     */
    private void saveExtendedCollectionProperties(ExtendedCollectionProperties ecp) throws SQLException {
        if(ecp !=null)
        {
            // Delete then insert gives replace semantics for the properties row; the cache entry
            // is then overwritten.
            deleteObject(ecp);
            insertOnly(ecp,true);
            propertiesCache.put(ecp.getCollectionId(), ecp);
        }
    }

    /**
     * Suspends a media collection. Note: this only removes the MediaCollection and appendant ExtendedCollectionProperties from the collection caches
     * @param mc
     */
    @Override
    public void suspendMediaCollection(MediaCollection mc)
    {
        try
        {
            if (mc == null)
                throw new InvalidParameterException("PublisherMedia Collection cannot be null!");

            // Only caches change and database rows stay, so the next reload after maintenance
            // brings the collection back.
            collectionCache.remove(mc.getId().toLowerCase());
            if (mc instanceof SharedMediaCollection) {
                sharedCollectionCache.remove(((SharedExtendedCollectionProperties) ((SharedMediaCollection) mc).getExtendedCollectionProperties()).getUri());
            }
            suspendExtendedCollectionProperties(mc.getExtendedCollectionProperties());

            log.info("suspended collection: " + mc.getCollectionName());
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Suspends extended collection properties. Note: this only removes the ExtendedCollectionProperties from the properties cache
     * @param ecp
     */
    private void suspendExtendedCollectionProperties(ExtendedCollectionProperties ecp) {
        if(ecp !=null)
            propertiesCache.remove(ecp.getCollectionId());
    }

    /**
     * Initialize the CollectionCaches
     * @throws SQLException
     */
    void initialize() throws SQLException  {
        // Loading runs once per maintenance cycle; the flag is set only after both loaders finish,
        // so an SQLException leaves it false and a later call retries.
        if (! initialized) {
            // Properties must load before collections, because initializeMediaCollection reads
            // both property caches to attach properties to each collection.
            log.debug("initializing Cache(s)");

            log.info("LUNA Viewer collection cache initialization. Please wait...");

         /* Construct extended collection properties */
            initializeExtendedPropertiesFields();

         /* Construct media collections*/
            initializeMediaCollection();

            log.info("End of LUNA Viewer collection cache initialization.");

            initialized = true;
        }
    }

    /**
     * Initialize the extended collection properties caches with all local and shared ExtendedCollectionProperties
     * @throws SQLException, ClassCastException
     */
    private void initializeExtendedPropertiesFields()throws SQLException, ClassCastException {

        log.debug("Creating new extended collection properties cache");
        Collection<ExtendedCollectionProperties> ecps = getAllObjects(ExtendedCollectionProperties.class);
        for (ExtendedCollectionProperties ecp : ecps) {
            propertiesCache.put(ecp.getCollectionId(), ecp);
        }

        // Shared properties live in their own cache so local and shared collections each take
        // properties from their own source.
        Collection<SharedExtendedCollectionProperties> secps = getAllObjects(SharedExtendedCollectionProperties.class);
        for (ExtendedCollectionProperties ecp : secps) {
            sharedPropertiesCache.put(ecp.getCollectionId(), ecp);
        }
        log.debug("Completed extended collection properties cache");
    }

    /**
     * Initialize the media collection caches with all local and shared MediaCollections
     * @throws SQLException
     */
    private void initializeMediaCollection() throws SQLException {

        log.debug("Creating new collection properties cache");
        Collection<MediaCollection> mcs = getAllObjects(MediaCollection.class);
        for (MediaCollection mc : mcs) {
            // Local collections take properties from propertiesCache by exact id; a missing entry
            // leaves their properties null.
            mc.setExtendedCollectionProperties(getExtendedCollectionProperties(mc.getId()));
            mc.setPublicCollection(false);
            collectionCache.put(mc.getId().toLowerCase(), mc);
        }


        // Shared collections share the id-keyed cache with local ones, so a shared collection
        // whose lower-cased id equals a local one replaces it there.
        Collection<MediaCollection> smcs = getAllObjects(SharedMediaCollection.class);
        for (MediaCollection mc : smcs) {
            mc.setExtendedCollectionProperties((ExtendedCollectionProperties) sharedPropertiesCache.get(mc.getId()));
            mc.setPublicCollection(true);
            collectionCache.put(mc.getId().toLowerCase(), mc);
            SharedExtendedCollectionProperties props = (SharedExtendedCollectionProperties) ((SharedMediaCollection) mc).getExtendedCollectionProperties();
            // Only shared collections with properties and a non-null URI become findable by URI.
            if (props != null && props.getUri() != null) {
                sharedCollectionCache.put(props.getUri(), mc);
            }
        }

        log.debug("Completed collection properties cache");
    }

    /**
     * Resets all of the CollectionCaches
     * @throws Exception
     */
    @Override
    public void startMaintenance() throws Exception {
        // After the purge, the next call to initialize, from endMaintenance or any lookup that
        // initializes, reloads everything from the database.
        propertiesCache.purge();
        sharedPropertiesCache.purge();
        collectionCache.purge();
        sharedCollectionCache.purge();

        initialized = false;
    }

    /**
     * Re-initialize the CollectionCaches
     * @throws Exception
     */
    @Override
    public void endMaintenance() throws Exception {
        // Reloads at once because startMaintenance cleared the flag; without that earlier call
        // this does nothing.
        initialize();
    }
}
