package com.sybase.security.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * A tiny map. Just a hash map with a smaller default size.
 */
public class TinyMap<K, V> extends HashMap<K, V> {
    public TinyMap(Map<? extends K, ? extends V> sm) {
        super(sm);
    }
    public TinyMap() {
        // Initial capacity 2 with load factor 3 holds about 6 entries before the table is resized.
        super(2, 3.0f);
    }
}
