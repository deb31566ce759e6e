package com.selmevia.insight.core.domain.cache;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * <p/>
 * Implementation of the Caching interface, an unbounded cache allows
 * indefinite numbers of objects to be stored and should not be used lightly.
 * Implemented as a Hashmap
*/
public class IntUnboundCache implements IntCache
{

    /**
    * Map to temporarily keep objects
    */
    protected IntHashMap cache;

    /**
    * Create an unbounded cache
    */
    public IntUnboundCache()
    {
        super();
        this.cache = new IntHashMap();
    }

    /**
    * Puts an object in the cache and associate it with id.
    *
    * @param key the key used to get the item from the cache.
    * @param obj the object to be stored.
    */
    public synchronized void put(int key, Object obj) throws InvalidParameterException
    {
        // Null values are refused, so a null from get always means the key is absent.
        if (obj == null)
        {
            throw new InvalidParameterException("Can not ObjectCache null object!");
        }

        this.cache.put(key, obj);
    }

    /**
    * Retrieve an oject for the cache.
    *
    * @param key the id used to retrieve the object.
    * @return the object or null if it does not exist in the cache.
    */
    public synchronized Object get(int key)
    {
        return this.cache.get(key);
    }

    /**
    * Retrieve all objects in the cache.
    *
    * @return list of cachable data objects
    */
    public synchronized List getAll()
    {
        // Returns a copy, so callers can iterate it without holding this cache's lock.
        return new ArrayList(this.cache.values());
    }

    /**
    * Purges the cache and all the objects in it.
    */
    public synchronized void purge()
    {
        this.cache.clear();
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
        return this.cache.isEmpty();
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
