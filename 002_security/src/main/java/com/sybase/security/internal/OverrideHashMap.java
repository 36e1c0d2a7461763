package com.sybase.security.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap copied from another map (none: empty), optionally with one entry added or replaced;
 * the source map is not modified.
 */
public class OverrideHashMap<K,V> extends HashMap<K, V>
{
    private OverrideHashMap(Map<K,V> baseMap)
    {
        super(baseMap == null ? new HashMap<K, V>() : baseMap);
    }

    public static <A, B> OverrideHashMap<A, B> newInstance(Map<A, B> map)
    {
        return new OverrideHashMap<A, B>(map);
    }
    
    public static <A, B> OverrideHashMap<A, B> newInstance(Map<A, B> map, A newKey, B newValue)
    {
        OverrideHashMap<A,B> retval = newInstance(map); 
        // Replaces any existing value for newKey in the copy.
        retval.put(newKey, newValue);
        
        return retval;
    }
}
