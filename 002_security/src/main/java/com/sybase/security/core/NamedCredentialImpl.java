/*
 * Holds one name and one value, both fixed at construction and returned unchanged by the getters;
 * it is serializable with a fixed version number.
 */
package com.sybase.security.core;

import com.sybase.security.NamedCredential;

import java.io.Serializable;

/**
 * A plain name and value credential.
 */
public class NamedCredentialImpl implements NamedCredential, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String _name;

    private final String _value;

    public NamedCredentialImpl(String name, String value)
    {
        _name = name;
        _value = value;
    }

    public String getName()
    {
        return _name;
    }

    public String getValue()
    {
        return _value;
    }
}
