package com.sybase.security.internal;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * A set whose elements are held weakly: an element that nothing else refers to drops out.
 */
public class WeakHashSet<E> extends AbstractSet<E>
{
    private final WeakHashMap<E, Boolean> _map = new WeakHashMap<E, Boolean>();

    @Override
    public boolean add(E e)
    {
        // The value is always TRUE, so put returns null only when the element was absent.
        return _map.put(e, Boolean.TRUE) == null;
    }

    @Override
    public boolean contains(Object o)
    {
        return _map.containsKey(o);
    }

    @Override
    public boolean remove(Object o)
    {
        return _map.remove(o) != null;
    }

    @Override
    public Iterator<E> iterator()
    {
        return _map.keySet().iterator();
    }

    @Override
    public int size()
    {
        // May shrink between calls as unreferenced elements are dropped.
        return _map.size();
    }
}
