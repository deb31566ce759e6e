package com.selmevia.insight.core.domain.cache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p/>
 * Implementation of the ObjectCache interface, this cache will store object by
 * a Cache Key in a fixed size LRU (Least Recently Used) LinkedHashMap.
 *
 */
public class LRUCache implements ObjectCache
{

    /**
     * Change this to adjust the default size of the cache
     */
    public static final int DEFAULT_MAX_SIZE = 1000;

    /**
     * The number of cached objects to drain on an update in the event that
     * the cache only needs marginal purging.
     */
    public static final int DRAIN_CACHE_BY = 1;


    /**
     * Map to temporarily keep objects
     */
    private int maximumSize;
    /**
     * The map is insertion ordered. Because get re-inserts entries, the eldest entry is the least
     * recently used one.
     */
    private LinkedHashMap<Object, Object> cache;

    /**
     * Create a bounded cache
     */
    public LRUCache(int maxSize)
    {
        // The map is still null here. setMaximumSize's null check skips the copy and only builds
        // the map.
        setMaximumSize(maxSize);
        cache = constructCachingMap();
    }
    
    /**
     * Create a bounded cache of the DEFAULT_MAX_SIZE
     */
    public LRUCache()
    {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Returns the current size of the map.
     *
     * @return the number of items in the map.
     */
    public int size()
    {
        return cache.size();
    }

    /**
     * Evaluate if the cache contains a specific object.
     *
     * @param object the object to check for.
     *
     * @return true if the object is in the cache, false if otherwise.
     */
    public synchronized boolean contains(Object object)
    {
        return (cache.containsKey(object));
    }

    /**
     * Puts an object in the cache and associate it with id.
     *
     * @param key the key used to get the item from the cache.
     * @param obj the object to be stored.
     */
    public synchronized void put(Object key, Object obj) throws InvalidParameterException
    {
        if (obj == null)
        {
            throw new InvalidParameterException("Can not ObjectCache null object!");
        }
        else if (key == null)
        {
            throw new InvalidParameterException("key is null!");
        }
        
        // Re-putting an existing key keeps its old position, so only get refreshes recency. A put
        // past maximumSize evicts the eldest entry.
        cache.put(key, obj);
    }

    /**
     * Retrieve an oject for the cache.
     *
     * @param key the id used to retrieve the object.
     *
     * @return the object or null if it does not exist in the cache.
     */
    public synchronized Object get(Object key)
    {
        Object value = null;

        if (key != null && cache.containsKey(key))
        {
            value = cache.get(key);
            // Removing and re-adding moves the key to the end, marking it most recently used.
            cache.remove(key);
            cache.put(key, value);
        }
        
        return value;
    }

    /**
     * Retrieve all objects in the cache.
     *
     * @return list of cachable data objects
     */
    public synchronized Collection getAll()
    {
        return new ArrayList(cache.values());
    }

    /**
     * Retrieve all keys in the cache.
     *
     * @return list of the keys objects in the cache
     */
    public synchronized Collection getKeys()
    {
        return new ArrayList(cache.keySet());
    }
    
    /**
     * Retrieve items in the cache, up to a maximum amount.
     * 
     * @param sampleSize number of objects to get
     * @return the most recently used objects, at most sampleSize of them
     */
    public synchronized Collection getSome(int sampleSize)
    {
        // Lets see if we have that many, and how many we have
        ArrayList cacheValues = new ArrayList(cache.values());
        
        // If we can not satisfy request, just return whatever we have
        if (sampleSize < cacheValues.size()) return cacheValues.subList(cacheValues.size() - sampleSize, cacheValues.size());
        else return cacheValues;
        
    }

    /**
     * Remove specific entry in cache based on cachable key
     *
     * @param key the id of cached item to remove
     *
     * @return the cached item removed, null if key not found
     */
    public synchronized Object remove(Object key)
    {
        // get moves the entry to the end just before it is dropped. The result is null when the
        // key is absent.
        Object prevValue = get(key);
        cache.remove(key);
        return prevValue;
    }

    /**
     * Purges the cache and all the objects in it.
     */
    public synchronized void purge()
    {
        cache.clear();
    }

    /**
     * returns true or false depending on if the cache is full or not. This
     * method should always be performed before putting an object into the
     * cache
     */
    public synchronized boolean isFull()
    {
        // Size never exceeds maximumSize, because each put evicts the eldest entry once the limit
        // is passed.
        return (cache.size() == maximumSize);
    }


    /**
     * returns whether or not the cache is empty.
     */
    public synchronized boolean isEmpty()
    {
        return cache.isEmpty();
    }


    /**
     * returns the current maximum number of items in the cache.
     */
    public int getMaximumSize()
    {
        return maximumSize;
    }

    /**
     * sets the current maximum number of items in the cache.
     */
    public synchronized void setMaximumSize(int maximumSize)
    {
        this.maximumSize = maximumSize;

        // Create a new cache of the different maximum size
        LinkedHashMap newMap = constructCachingMap();

        // Put all existing objects into new map
        if (cache != null && !cache.isEmpty())
        {
            // Entries are copied oldest first, so recency order is kept. When shrinking, the new
            // map drops the oldest entries. For example, 5 entries into a size of 3 keep the 3
            // most recent.
            for (Object key: cache.keySet())
            {
                newMap.put(key, cache.get(key));
            }
        }
        
        // Assign the new map (prev one will be GCed)
        cache = newMap;
    }

    private LinkedHashMap<Object, Object> constructCachingMap()
    {
        // The limit is fixed when the map is built. That is why setMaximumSize must build a new
        // map.
        final int size = maximumSize; 
        return new LinkedHashMap<Object, Object>()
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry eldest)
            {
                // Runs after each insertion and removes at most one entry.
                if (size() > size) 
                    return true;
                else
                    return false;
            }
        };
    }
}
