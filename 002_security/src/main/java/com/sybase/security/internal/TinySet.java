/*
 * Keeps a small set in a flat array, marking free slots with a private sentinel so that null can
 * be stored as an element. Adding scans every slot for an equal element and reuses the first free
 * slot, growing the array only when none is free. Size counts occupied slots on each call. The
 * iterator checks a modification counter that add and clear increment, and serialization writes
 * only occupied slots.
 */
package com.sybase.security.internal;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This is just a hybrid between a List and a Set. Uses equals to
 * determine equality. Only useful for when the size of the collection is expected to be small.
 */
public class TinySet<T> extends AbstractSet<T> implements Serializable {
    /**
     * Sentinel for an unused slot; being private and unique, it never equals a stored element.
     */
    private static final Object EMPTY_ELEMENT = new Object();
    private transient Object[] _elements;
    private transient int _modCount = 0;

    public TinySet(int initialCapacity) {
        _elements = new Object[initialCapacity];
        for (int i = 0; i < _elements.length; i++) {
            _elements[i] = EMPTY_ELEMENT;
        }
    }

    /** {@inheritDoc} */
    public boolean add(T newElement) {
        boolean found = false;
        int availableIndex = -1;

        // The loop continues past the first free slot so that a duplicate further on is still
        // found; for null the check is by identity, since null has no equals.
        for (int i = 0; !found && i < _elements.length; i++) {
            Object elem = _elements[i];
            if (elem == EMPTY_ELEMENT) {
                if (availableIndex == -1)
                    availableIndex = i;
            } else if (newElement == null) {
                found = (elem == null);
            } else {
                found = newElement.equals(elem);
            }
        }

        if (!found) { // need to add it
            if (availableIndex == -1) { // need to expand
                // Grows to twice the length plus one: a full array of 2 becomes 5, with the new
                // element at index 2 and two free slots after it, and an array of 0 becomes 1.
                Object[] newElements = new Object[_elements.length * 2 + 1];
                for (int i = 0; i < _elements.length; i++) {
                    newElements[i] = _elements[i];
                }
                newElements[_elements.length] = newElement;
                for (int i = _elements.length + 1; i < newElements.length; i++) {
                    newElements[i] = EMPTY_ELEMENT;
                }
                _elements = newElements;
            } else { // room for it
                _elements[availableIndex] = newElement;
            }
            // The counter changes only when an element is really added, so re-adding an existing
            // one leaves live iterators valid.
            _modCount++;
        }

        return !found;
    }

    /** {@inheritDoc} */
    public int size() {
        // Free slots can sit anywhere after removals, so the size is counted each time rather than
        // tracked.
        int cnt = 0;
        for (int i = 0; i < _elements.length; i++) {
            if (_elements[i] != EMPTY_ELEMENT) {
                cnt++;
            }
        }
        return cnt;
    }

    public void clear() {
        // Bumping the counter first makes every iterator created before the clear throw on its
        // next call.
        _modCount++;
        for (int i = 0; i < _elements.length; i++) {
            _elements[i] = EMPTY_ELEMENT;
        }
    }

    /** {@inheritDoc} */
    public Iterator<T> iterator() {
        return new TinyIterator();
    }

    /**
     * Basically does what it can to handle concurrent modification.
     */
    private class TinyIterator implements Iterator<T> {
        /**
         * Captures the set's counter at creation; any later add or clear makes each call on this
         * iterator throw ConcurrentModificationException.
         */
        private int _localModCount = _modCount;
        private int _currentIndex = 0;
        private int _removableIndex = -1;

        public void remove() {
            testModCount();
            if (_removableIndex == -1) {
                throw new IllegalStateException();
            }
            // Frees the slot of the last element returned and resets the index, so a second remove
            // without next throws IllegalStateException.
            _elements[_removableIndex] = EMPTY_ELEMENT;
            _removableIndex = -1;
        }

        public boolean hasNext() {
            testModCount();

            boolean retval = false;
            // Moves _currentIndex to the next occupied slot, so next starts its scan there.
            for (int i = _currentIndex; i < _elements.length; i++) {
                if (_elements[i] != EMPTY_ELEMENT) {
                    _currentIndex = i;
                    retval = true;
                    break;
                }
            }
            return retval;
        }

        public T next() {
            testModCount();
            for (int i = _currentIndex; i < _elements.length; i++) {
                if (_elements[i] != EMPTY_ELEMENT) {
                    _currentIndex = i + 1;
                    _removableIndex = i;
                    return (T) _elements[i];
                }
            }
            _currentIndex = _elements.length + 1;
            throw new NoSuchElementException();
        }

        private void testModCount() {
            if (_localModCount != _modCount) {
                throw new ConcurrentModificationException();
            }
        }
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        // Write out element count, and any hidden stuff
        s.defaultWriteObject();

        // Writes the occupied count and then only the occupied elements, so free slots are not
        // serialized.
        s.writeInt(size());
        for (int i = 0; i < _elements.length; i++) {
            if (_elements[i] != TinySet.EMPTY_ELEMENT)
                s.writeObject(_elements[i]);
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        // Read in size, and any hidden stuff
        s.defaultReadObject();

        int size = s.readInt();
        // Rebuilds an array exactly the size of the element count with no free slots, so the first
        // add after reading grows it.
        _elements = new Object[size];
        for (int i = 0; i < size; i++) {
            _elements[i] = s.readObject();
        }
    }

}
