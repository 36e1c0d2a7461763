package com.sybase.security.core;

import com.sybase.security.internal.Messages;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Base class for items in a named tree, such as
 * LogicalRole extends HierarchialItem&lt;PhysicalRole,RolePackage,LogicalRole&gt;.
 * C is the child type, P the parent type and S this item's own type.
 */
public abstract class HierarchialItem<C,P,S> implements Iterable<C>, Serializable
{
    protected static final Messages MESSAGES =
	Messages.getInstance(HierarchialItem.class);

    /**
     * This constructor is protected because this class should only be
     * used as a superclass.
     * @param name Name of item
     * @param parent Parent if any.
     * @param hasChildren Flags whether this item can have children.
     */
    protected HierarchialItem(String name, HierarchialItem<S,?,P> parent, boolean hasChildren) {
        _name = name;
        if (hasChildren)
            _children = new TreeMap<String, C>();
        else
            _children = null;
        _parent = parent;
    }

    /**
     * Get the string name/value of this item.
     **/
    public String getName() {
        return _name;
    }

    public void rename(String name) throws AlreadyExistsException {
	// Renaming a root throws NullPointerException here, since only items with a parent have
	// siblings to check; renaming to the current name also throws, because the item finds itself.
	if (_parent.get(name) != null)
	    throw new AlreadyExistsException(MESSAGES.format("ALREADY_EXISTS",
		new String[] { getClass().getName(), name }));

	// The parent's own child map is keyed by name, so the entry must be removed under the old name
	// before the rename and re-added under the new one.
	remove();
	_name = name;
	_parent._children.put(name, (S) this);
    }
    
    /**
     * Adds a child item with the given name and returns it.
     */
    public abstract C addChild(String name)
	throws AlreadyExistsException;
    
    /**
     * Items built with hasChildren false have no child map, so every child operation throws
     * UnsupportedOperationException on them.
     */
    public C get(String name) {
        if (_children == null)
            throw new UnsupportedOperationException();
        return _children.get(name);
    }

    public Iterator<C> iterator() {
        if (_children == null)
            throw new UnsupportedOperationException();
        return _children.values().iterator();
    }

    /**
     * Only the parent's map is updated; this item keeps its own _parent reference and children.
     */
    public void remove() {
        if (_parent == null)
            throw new UnsupportedOperationException();
        assert(_parent._children != null);
        _parent._children.remove(_name);
    }

    public void clear() {
	if (_children == null)
	    throw new UnsupportedOperationException();

	_children.clear();
    }

    public int size() {
	if (_children == null)
	    throw new UnsupportedOperationException();

	return _children.size();
    }
    
    /**
     * Provide a deep copy which is a valid, self-contained heirarchy.
     * Actually, this implementation relies on the implemented 
     * Serializable interface.  Sub-classes should thus broadly implement
     * serializability.
     */
    public Object deepClone() {
	// The copy is made by writing this item to a byte buffer and reading it back, so parent and
	// children are copied together and the result shares no objects with the original.
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	try
	{
	    ObjectOutputStream oos = new ObjectOutputStream(baos);
	    oos.writeObject(this);
	    oos.close();
	    ObjectInputStream ois = new ObjectInputStream(
		new ByteArrayInputStream(baos.toByteArray()));
	    try
	    {
		return ois.readObject();
	    }
	    finally
	    {
		ois.close();
	    }
	}
	catch (java.io.IOException e)
	{
	    // Neither exception is expected for an in-memory stream; any non-serializable member in a
	    // subclass surfaces here as a RuntimeException.
	    assert(false);
	    throw new java.lang.RuntimeException(e);
	}
	catch (java.lang.ClassNotFoundException e)
	{
	    assert(false);
	    throw new java.lang.RuntimeException(e);
	}
    }

    protected String _name;
    protected TreeMap<String, C> _children;
    protected HierarchialItem<S,?,P> _parent;
}
