package com.selmevia.insight.core.domain.cache;

import java.util.Arrays;
import java.util.Date;

/**
 *
 * <p/>
 * This key is used in instances when the key is a composite key cause by the
 * fact the the cache is in the context of a parent object
 */
public class IntegerCompositeKey implements CachingKey
{

    protected String key;
    protected Date cachedStamp;
    protected Date lastFetchedStamp;

    public IntegerCompositeKey(int[] compositeKey) {
        // The key is the array's text form. For example, {3, 17} gives "[3, 17]", so new
        // IntegerCompositeKey(5) equals new IntegerCompositeKey(new int[]{5}).
        this.key = Arrays.toString(compositeKey);
    }

    public IntegerCompositeKey(int key) {
        this(new int[]{key});
    }

    public Date getCachedStamp()
    {
        return this.cachedStamp;
    }

    public void setCacheStamp(Date date)
    {
        this.cachedStamp = date;
    }

    public Date getLastFetechedStamp()
    {
        return this.lastFetchedStamp;
    }

    public void setLastFetechedStamp(Date date)
    {
        this.lastFetchedStamp = date;
    }

    /**
     * Compares two IntegerCompositeKey objects by their keys.
     *
     * @return -1 if either object is null or not an IntegerCompositeKey.
     */
    public int compare(Object o1, Object o2)
    {
        if ((o1 == null) || (o2 == null))
        {
            return -1;
        }

        // Only the exact class is compared. A subclass instance also gets -1.
        if (!(o1.getClass().equals(IntegerCompositeKey.class)) || !(o2.getClass().equals(IntegerCompositeKey.class)))
        {
            return -1;
        }

        // Keys compare as strings, so "[10]" sorts before "[9]".
        return (((IntegerCompositeKey)o1).key.compareTo(((IntegerCompositeKey)o2).key));
    }

    /**
     * Evaulate if it object is equal to this one.
     *
     * @param o the object to compare.
     *
     * @return true if object is equal to this objecat, false otherwise.
     */
    public boolean equals(Object o)
    {
        if ((o == null) || !(this.getClass().equals(o.getClass())))
        {
            return false;
        }

        return (this.key.equals(((IntegerCompositeKey)o).key));
    }

    public int hashCode()
    {
        return this.key.hashCode();
    }
}
