/*
 * Serializable Named value whose fields are fixed at construction and whose identity rests on its
 * ID alone, plus a comparator that sorts Named items by collated name and then by ID.
 */
package com.sybase.security.provider;

import com.sybase.security.Named;

import java.io.Serializable;
import java.text.Collator;

public class BasicNamed
    implements Named, Serializable 
{
    private final String _name;
    private final String _id;
    private final String _description;

    public BasicNamed(String name, String ID, String description)
    {
        _name = name;
        _id = ID;
        _description = description;
    }

    public String getName()
    {
        return _name;
    }

    public String getID()
    {
        return _id;
    }

    public String getDescription() 
    {
        return _description;
    }

    /**
     * Two instances with the same ID but different names or descriptions are equal, and the ID
     * must be non-null because both equals and hashCode dereference it.
     */
    @Override
    public boolean equals(Object o) 
    {
        return o instanceof BasicNamed && ((BasicNamed)o)._id.equals(_id);
    }

    @Override
    public int hashCode() 
    {
        return _id.hashCode();
    }
 
    @Override
    public String toString() 
    {
        return "{name=" + _name + ", id=" + _id + ", desc=" + _description + "}";
    }

    /**
     * Compares names with the default locale's Collator and breaks ties by ID, so two items both
     * named "Admin" with IDs "a1" and "a2" sort by their IDs; null items raise
     * IllegalArgumentException.
     */
    public static class Comparator<T extends Named> 
        implements java.util.Comparator<T> 
    {
        private Collator _collator = Collator.getInstance(); 
        
        public int compare(T t1, T t2) 
        {
            if (t1 == null || t2 == null)
            {
                throw new IllegalArgumentException();
            }

            int c = _collator.compare(t1.getName(), t2.getName());
            if (c == 0) 
            {
                c = _collator.compare(t1.getID(), t2.getID());
            }
            return c;
       }
    }
}
