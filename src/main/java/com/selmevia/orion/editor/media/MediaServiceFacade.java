package com.selmevia.orion.editor.media;

import com.selmevia.inscribe.domain.Collection;
import com.selmevia.inscribe.service.CollectionService;
import com.selmevia.inscribe.service.MediaService;

import java.util.Hashtable;
import java.util.Map;

/**
 * One access point to the library's collections and their media.
 */
public class MediaServiceFacade
{
    private static final MediaServiceFacade instance = new MediaServiceFacade();

    private MediaServiceFacade()
    {
    }

    public static MediaServiceFacade getInstance()
    {
        return instance;
    }

    /**
     * Every library collection, the default one (the users' own uploads) included, keyed by
     * collection id.
     */
    public Hashtable<String, Collection> getAllMediaCollections()
    {
        Hashtable<String, Collection> all = new Hashtable<String, Collection>();
        Map<String, Collection> cached = CollectionService.getAllCollections();
        if (cached != null)
        {
            all.putAll(cached);
        }
        return all;
    }

    /**
     * The library collections without the default one.
     */
    public Hashtable<String, Collection> getAllCollections()
    {
        Hashtable<String, Collection> all = getAllMediaCollections();
        for (Map.Entry<String, Collection> e : new Hashtable<String, Collection>(all).entrySet())
        {
            if (e.getValue().isDefault())
            {
                all.remove(e.getKey());
            }
        }
        return all;
    }

    public void deleteAllMediasByCollection(Collection collection) throws Exception
    {
        new MediaService().deleteCollectionMedia(collection.getId());
    }
}
