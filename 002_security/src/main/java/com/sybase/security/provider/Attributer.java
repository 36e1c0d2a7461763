/*
 * Contract for providers that answer attribute queries about subjects and resources and that
 * enumerate resources, resource types, roles, actions and environment attributes. It extends
 * SecContextProvider, and every method takes the per-call context map and may fail with
 * SecException.
 */
package com.sybase.security.provider;

import com.sybase.security.Named;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;

import java.util.List;
import java.util.Map;

public interface Attributer extends SecContextProvider
{
    public boolean attributeAuthenticatedSubject(Map<String, Object> context, 
                             SecSubject subject) throws SecException;
    public boolean attributeSubject(Map<String, Object> context, 
                                    SecSubject subject, String attribute) throws SecException;
    public boolean attributeResource(Map<String, Object> context, 
                                     SecResource resource, String attribute) throws SecException;
    /**
     * Unlike the other list methods, this one narrows its result with a caller-supplied pattern
     * string.
     */
    public List<Named> listResources(Map<String, Object> context, String pattern) throws SecException;
    public List<Named> listResourceTypes(Map<String, Object> context) throws SecException;
    /**
     * Returns values as arrays keyed by String for one resource and subject pair, whereas the next
     * method lists Named entries for the same pair.
     */
    public Map<String, String[]> getSubjectAttributesForResource(Map<String, Object> 
                          context, SecResource resource, SecSubject subject) throws SecException;
    public List<Named> listSubjectAttributesForResource(Map<String, Object> 
                          context, SecResource resource, SecSubject subject) throws SecException;
    public List<Named> listRoles(Map<String, Object> context) throws SecException;
    public List<Named> listActions(Map<String, Object> context, SecResource resource) throws SecException;
    public List<Named> listEnvironmentAttributes(Map<String, Object> context) throws SecException;
}
