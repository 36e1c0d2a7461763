package com.sybase.security.internal;

import java.util.LinkedHashMap;
import java.util.Map;

/**************************************************************************
 * A straightforward implementation of a least recently used cache.  Extends
 * LinkedHashMap, and implements one method to keep the cache at a maximum
 * size.
 *
 **************************************************************************
 */
public class LRUCache<K,V> extends LinkedHashMap<K,V>
{
    private static float DEFAULT_LOAD_FACTOR = 0.75f;

    public LRUCache(int maxEntries)
    {
        // Sizes the table so maxEntries fit without rehashing, e.g. 100 / 0.75 + 1 = 134; the last
        // argument orders entries by access, not insertion.
        super((int) (maxEntries/DEFAULT_LOAD_FACTOR + 1), DEFAULT_LOAD_FACTOR, true);
        _maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldestEntry)
    {
        // Called after each put; at most one eldest entry goes per insert, keeping size at or
        // below maxEntries.
        return size() > _maxEntries;
    }

    private final int _maxEntries;
}
