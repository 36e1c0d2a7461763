package com.sybase.security.provider;

import com.sybase.security.SecContextFactory;

/**
 * A ContextRetriever that is told the factory it serves.
 */
public interface ContextRetriever2 extends ContextRetriever
{
    /**
     * Tells the retriever which factory it serves, separately from retrieveContext.
     */
    public void setFactory(SecContextFactory factory);
}
