package com.selmevia.insight.core.domain.cache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p/>
 * Implementation of the Caching interface, an unbounded cache allows
 * indefinite numbers of objects to be stored and should not be used lightly.
 * Implemented as a Hashmap
 */
public class UnboundCache implements ObjectCache
{

    /**
    * Map to temporarily keep objects
    */
    Map cache;

    /**
    * Create an unbounded cache
    */
    public UnboundCache()
    {
        super();
        // The wrapped map locks its own calls. purge and isEmpty rely on that lock instead of this
        // object's.
        cache = Collections.synchronizedMap(new HashMap());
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
        // Null values are refused, so a null from get always means the key is absent.
        if (obj == null)
        {
            throw new InvalidParameterException("Can not ObjectCache null object!");
        }
        else if (key == null)
        {
            throw new InvalidParameterException("CachingKey is null!");
        }
	
        cache.put(key, obj);
    }

    /**
     * Remove a cached object from the cache.
     * 
     * @param key key of the object to remove
     * @return object removed from cache
     */
    public synchronized Object remove(Object key) throws InvalidParameterException
    {
        // Returns null when the key is not present.
        Object obj = cache.get(key);
        cache.remove(key);
        return obj;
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
        Object obj = null;

        // A null key returns null without touching the map.
        if (key != null && cache.containsKey(key))
        {
            obj = cache.get(key);
        }

        return obj;
    }

    /**
     * Retrieve all objects in the cache.
     *
     * @return list of cachable data objects
     */
    public synchronized List getAll()
    {
        // Returns a copy, so later changes to the cache do not affect it.
        return new ArrayList(cache.values());
    }

    /**
     * Purges the cache and all the objects in it.
     */
    public void purge()
    {
        cache.clear();
    }

    /**
     * returns whether or not the cache is full.
     */
    public boolean isFull()
    {
        // Never full, because nothing bounds the size.
        return false;
    }


    /**
     * returns whether or not the cache is empty.
     */
    public boolean isEmpty()
    {
        return cache.isEmpty();
    }


    /**
     * returns the current maximum number of items in the cache.
     */
    public int getMaximumSize()
    {
        // 0 stands for "no maximum" here. setMaximumSize below has no effect.
        return 0;
    }

    /**
     * sets the current maximum number of items in the cache.
     */
    public void setMaximumSize(int maximumSize)
    {
        return;
    }

}
