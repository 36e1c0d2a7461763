package com.sybase.security.provider;

import com.sybase.security.SecContext;

import java.security.Principal;

/**
 * A principal that carries the security context it belongs to.
 */
public interface ContextRetrieverPrincipal extends Principal
{
    /**
     * Lets code holding only the principal reach the context it belongs to.
     */
    public SecContext getContext();
}
