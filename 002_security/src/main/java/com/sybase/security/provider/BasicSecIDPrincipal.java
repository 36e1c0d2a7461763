/*
 * Base principal whose name is its ID; equality and hashing depend on the ID only.
 */
package com.sybase.security.provider;

import java.io.Serializable;

public abstract class BasicSecIDPrincipal
    implements SecIDPrincipal, Serializable
{
    protected final String _id;

    protected BasicSecIDPrincipal(String id)
    {
        _id = id;
    }

    public String getName()
    {
        return _id;
    }
    
    @Override
    public boolean equals(Object o)
    {
        boolean retval = false;
        // The other object must be an instance of this object's runtime class, so principals of
        // unrelated subclasses with the same ID are not equal.
        if (o != null && getClass().isInstance(o))
        {
            BasicSecIDPrincipal p = (BasicSecIDPrincipal)o;
            retval = _id.equals(p._id);
        }
        return retval;
    }
    
    @Override
    public int hashCode()
    {
        return _id.hashCode();
    }
}
