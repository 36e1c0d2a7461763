/*
 * Wraps an array or list as a read-only List. Its get and size show every element, nulls included.
 * Its iterators skip null elements and can also keep only elements whose class matches given
 * types. Each FilterIterator looks ahead in hasNext and remembers the position it found, so next
 * only returns that element. Adding, setting and removing elements are not supported.
 */
package com.sybase.security.internal;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.RandomAccess;

public class ReadonlyFilteringList<T> extends AbstractList<T> implements RandomAccess, Serializable
{
    private final List<T> _list;

    public ReadonlyFilteringList(T[] list)
    {
        // Arrays.asList gives a view backed by the array, so later writes to the array show
        // through here.
        _list = Arrays.asList(list);
    }

    public ReadonlyFilteringList(List<T> list)
    {
        // The list is kept, not copied, so changes others make to it appear here.
        _list = list;
    }

    @Override
    public T get(int ndx)
    {
        return _list.get(ndx);
    }

    @Override
    public int size()
    {
        return _list.size();
    }

    @Override
    public Iterator<T> iterator()
    {
        // Even the plain iterator, which for-each loops use, drops null elements, so it can yield
        // fewer items than size() reports.
        return new FilterIterator(null);
    }

    public Iterator<T> filteringIterator(Class<?>[] clz)
    {
        return new FilterIterator(clz);
    }

    public Iterator<T> filteringIterator(Class<?> clz)
    {
        return new FilterIterator(new Class<?>[] { clz });
    }

    // ========================================================================
    // Inner Classes
    // ========================================================================

    private class FilterIterator implements Iterator<T>
    {
        final private Class<?>[] _clz;
        private int _nextIndex;
        private int _currentIndex;

        public FilterIterator(Class<?>[] clz)
        {
            _clz = clz;
            _nextIndex = START;
            _currentIndex = 0;
        }

        private final static int START = -1;
        private final static int DONE  = -2;

        public boolean hasNext()
        {
            // _currentIndex equals _nextIndex only when a match has been found and next has not
            // yet consumed it; next then moves _currentIndex past that match.
            if (_nextIndex == _currentIndex)
                return true;

            if (_nextIndex == DONE)
                return false;

            for(++_nextIndex; _nextIndex < _list.size(); ++_nextIndex)
            {
                Object o = _list.get(_nextIndex);

                if (o == null)
                    continue;

                if (_clz == null)
                {
                    _currentIndex = _nextIndex;
                    return true;
                }

                if (matchesFilter(_list.get(_nextIndex)))
                {
                    _currentIndex = _nextIndex;
                    return true;
                }
            }

            _nextIndex = DONE;

            return false;
        }

        private final boolean matchesFilter(Object o)
        {
            // An element must be an instance of every non-null class given, not just one of them.
            // Null entries are ignored, and an empty array matches anything. Example: the filter
            // {CharSequence, Comparable} keeps a String but drops an Integer.
            for(int i=0; i<_clz.length; i++)
            {
                if ( (_clz[i] != null) && (!_clz[i].isAssignableFrom(o.getClass())) )
                    return false;
            }

            return true;
        }

        public T next()
        {
            if (!hasNext())
                  throw new NoSuchElementException();

            return _list.get(_currentIndex++);
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
