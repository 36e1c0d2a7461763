package com.sybase.security.provider;

import com.sybase.security.SecContext;
import com.sybase.security.SecException;

/**
 * ContextRetriever is used to retrieve an existing SecContext from an environment object
 * handed in by the application container.
 */
public interface ContextRetriever
{
    /**
     * @param environmentObject the environment to retrieve the context from; may be null
     * @return the context, or null if this retriever has none
     * @throws SecException if retrieval fails
     */
    public SecContext retrieveContext(Object environmentObject) throws SecException;
}
