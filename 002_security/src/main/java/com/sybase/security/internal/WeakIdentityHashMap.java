/*
 * Stores entries in a HashMap under IdentityKey wrappers, which are weak references that hash by
 * System.identityHashCode and compare their referents with ==. Keys stored by put are registered
 * with a reference queue. Each operation first calls expunge, which removes entries whose keys the
 * collector has cleared; look-ups use unqueued probe keys.
 */
package com.sybase.security.internal;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A map whose keys are compared by identity and held weakly: an entry whose key nothing else
 * refers to drops out.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V>
{
    private final HashMap<IdentityKey<K>, V> _map = new HashMap<IdentityKey<K>, V>();

    private final ReferenceQueue<K> _queue = new ReferenceQueue<K>();

    private static class IdentityKey<K> extends WeakReference<K>
    {
        /**
         * The hash is saved at construction, so a cleared key still lands in its original bucket
         * and expunge can find it.
         */
        private final int _hash;

        IdentityKey(K key, ReferenceQueue<K> queue)
        {
            super(key, queue);
            _hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode()
        {
            return _hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if (o == this)
            {
                return true;
            }
            if (!( o instanceof IdentityKey ))
            {
                return false;
            }
            // A cleared key equals nothing but itself, so a stale entry can only be removed by its
            // own reference, as expunge does. A null key is never found by get.
            Object k = get();
            return k != null && k == ((IdentityKey<?>) o).get();
        }
    }

    private void expunge()
    {
        for (Reference<? extends K> ref; (ref = _queue.poll()) != null;)
        {
            _map.remove(ref);
        }
    }

    /** A key for look-ups only: it is not queued, so it never needs expunging. */
    @SuppressWarnings("unchecked")
    private IdentityKey<K> probe(Object key)
    {
        return new IdentityKey<K>((K) key, null);
    }

    @Override
    public V get(Object key)
    {
        expunge();
        return _map.get(probe(key));
    }

    @Override
    public boolean containsKey(Object key)
    {
        expunge();
        return _map.containsKey(probe(key));
    }

    @Override
    public V put(K key, V value)
    {
        expunge();
        return _map.put(new IdentityKey<K>(key, _queue), value);
    }

    @Override
    public V remove(Object key)
    {
        expunge();
        return _map.remove(probe(key));
    }

    @Override
    public void clear()
    {
        // The map is emptied first, and expunge then just drains references already queued so they
        // are not left for a later call.
        _map.clear();
        expunge();
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet()
    {
        expunge();
        // Returns a snapshot: keys cleared but not yet queued are skipped, and changes to the
        // returned set do not reach the map.
        Set<Map.Entry<K, V>> entries = new LinkedHashSet<Map.Entry<K, V>>();
        for (Map.Entry<IdentityKey<K>, V> e : _map.entrySet())
        {
            K key = e.getKey().get();
            if (key != null)
            {
                entries.add(new SimpleImmutableEntry<K, V>(key, e.getValue()));
            }
        }
        return entries;
    }
}
