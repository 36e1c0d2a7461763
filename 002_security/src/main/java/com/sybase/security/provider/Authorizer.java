/*
 * Contract for providers that decide whether a subject holds a role and whether it may perform an
 * action on a resource in an environment. Both checks return an int code rather than a boolean and
 * receive the per-call context map.
 */
package com.sybase.security.provider;

import com.sybase.security.SecEnvironment;
import com.sybase.security.SecException;
import com.sybase.security.SecResource;
import com.sybase.security.SecSubject;

import java.util.Map;

public interface Authorizer
    extends SecContextProvider
{
    public int checkRole(Map<String, Object> context, String role, SecSubject subject) throws SecException;
    public int checkAccess(Map<String, Object> context, String action, SecResource resource, SecSubject subject, SecEnvironment env) throws SecException;
    
}
