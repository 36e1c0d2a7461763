/*
 * Holds a user's security name as a serializable principal. Equality and hash depend only on that
 * name, so equal-named principals of one class match as keys in sets and maps.
 */
package com.sybase.security.provider;

import java.io.Serializable;

/**
 * Base class for principals that hold a user's security name.
 */
public abstract class BasicSecNamePrincipal
    implements SecNamePrincipal, Serializable
{
    protected final String _name;

    protected BasicSecNamePrincipal(String name)
    {
        _name = name;
    }

    public String getName()
    {
        return _name;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean retval = false;
        // Accepts o when it is an instance of this object's runtime class, so a subclass instance
        // can equal a parent-class principal.
        if (o != null && getClass().isInstance(o))
        {
            BasicSecNamePrincipal p = (BasicSecNamePrincipal)o;
            retval = _name.equals(p._name);
        }
        return retval;
    }

    @Override
    public int hashCode()
    {
        return _name.hashCode();
    }
}
