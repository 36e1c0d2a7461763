/*
 * Deprecated contract for creating and modifying subjects; createSubject here takes no context
 * map, unlike modifySubject.
 */
package com.sybase.security.provider;

import com.sybase.security.Attributed;
import com.sybase.security.SecException;
import com.sybase.security.SecSubject;

import java.util.Map;

/**
 * Obsolete interface.
 * @deprecated
 */
@Deprecated
public interface AttributerRegistration
{
    public boolean createSubject(SecSubject subject) throws SecException;
    public boolean modifySubject(Map<String, Object> context, SecSubject
                              subject, Attributed attributed) throws SecException;
}
