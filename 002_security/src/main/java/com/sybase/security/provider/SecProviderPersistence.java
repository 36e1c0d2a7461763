package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.Map;

/**
 * Lets a provider react when a context is activated or deactivated, separately from context
 * creation and destruction.
 */
public interface SecProviderPersistence {

    /**
     * Activates the context.
     * 
     * @param options
     *            dynamic state
     */
    void activateContext(Map<String, Object> options) throws SecException;

    /**
     * Deactivates the context. This may be done w/o destroying the context
     * because the context may be 'recalled' later.
     * 
     * @param options
     *            dynamic state
     */
    void deactivateContext(Map<String, Object> options) throws SecException;

}
