package com.selmevia.insight.core.domain.cache;

import java.security.InvalidParameterException;
import java.util.Collection;

/**
 *
 *Interface to cache data.
 *
 * Implementations must provide a way to store data using the id provided and
 * removing objects in time to free up space for new ones.
 *
 */
public interface IntCache
{

    /**
    * Puts an object in the cache and associate it with id.
    *
    * @param key the key used to get the item from the cache.
    * @param obj the object to be stored.
    */
    public abstract void put(int key, Object obj) throws InvalidParameterException;

    /**
    * Retrieve an oject for the cache.
    *
    * @param key the id used to retrieve the object.
    * @return the object or null if it does not exist in the cache.
    */
    public abstract Object get(int key);

    /**
    * Retrieve all objects in the cache.
    *
    * @return list of cachable data objects
    */
    public abstract Collection getAll();

    /**
    * Purges the cache and all the objects in it.
    */
    public abstract void purge();

    /**
    * returns true or false depending on if the cache is full or not.
    * This method should always be performed before putting an object into the cache.
    */
    public abstract boolean isFull();


    /**
    * returns whether or not the cache is empty.
    */
    public abstract boolean isEmpty();


    /**
    * returns the current maximum number of items in the cache.
    */
    public abstract int getMaximumSize();

    /**
    * sets the current maximum number of items in the cache.
    */
    public abstract void setMaximumSize(int maximumSize);

}
