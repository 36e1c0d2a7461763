package com.sybase.security.provider;

import com.sybase.security.Attributed;
import com.sybase.security.SecException;
import com.sybase.security.SecSubject;

import java.util.Map;

/**
 * An extended interface an attributer can implement to create and modify   
 * subjects through the Attributed interface.
 */
public interface AttributerRegistration2
{
    /**
     * Same operations as the deprecated AttributerRegistration, with a context map added to
     * createSubject.
     */
    public boolean createSubject(Map<String, Object> context, SecSubject subject) throws SecException;
    public boolean modifySubject(Map<String, Object> context, SecSubject
                              subject, Attributed attributed) throws SecException;
}
