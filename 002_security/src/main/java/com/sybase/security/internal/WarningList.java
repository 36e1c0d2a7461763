/*
 * Presents a list of warnings as a view whose contents can be read and removed but not added to or
 * replaced. Every operation delegates to the wrapped list. That includes listIterator, whose
 * iterator forwards navigation and removal but throws UnsupportedOperationException on add and
 * set, so the inherited add and set of AbstractSequentialList fail as well.
 */
package com.sybase.security.internal;

import com.sybase.security.SecWarning;

import java.util.AbstractSequentialList;
import java.util.List;
import java.util.ListIterator;

class WarningList extends AbstractSequentialList<SecWarning> {

    /**
     * Backing list; removals made through this view change it directly.
     */
    private final List<SecWarning> _list;

    /**
     * Creates a new WarningList
     * 
     */
    public WarningList(List<SecWarning> list) {
        _list = list;
    }

    /**
     * {@inheritDoc}
     */
    public SecWarning remove(int index) {
        // Removes from the backing list directly instead of walking an iterator to the index.
        return _list.remove(index);
    }

    /**
     * {@inheritDoc}
     */
    public ListIterator<SecWarning> listIterator() {
        return new CustomListIterator();
    }

    /**
     * {@inheritDoc}
     */
    public ListIterator<SecWarning> listIterator(int index) {
        return new CustomListIterator(index);
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        return _list.size();
    }


    class CustomListIterator implements ListIterator<SecWarning> {
        private ListIterator<SecWarning> _lit;

        public CustomListIterator() {
            _lit = _list.listIterator();
        }

        /**
         * Starts at the given position of the backing list; the inherited positional get reads
         * through this.
         */
        CustomListIterator(int nextIndex) {
            _lit = _list.listIterator(nextIndex);
        }

        public int nextIndex() {
            return _lit.nextIndex();
        }

        public int previousIndex() {
            return _lit.previousIndex();
        }

        public void remove() {
            _lit.remove();
        }

        public boolean hasNext() {
            return _lit.hasNext();
        }

        public boolean hasPrevious() {
            return _lit.hasPrevious();
        }

        public SecWarning next() {
            return _lit.next();
        }

        public SecWarning previous() {
            return _lit.previous();
        }

        public void add(SecWarning warning) {
            // Rejecting here blocks every inherited insertion path, since AbstractSequentialList
            // adds through the iterator.
            throw new UnsupportedOperationException();
        }

        public void set(SecWarning warning) {
            throw new UnsupportedOperationException();
        }
    }
}
