package com.sybase.security.provider;

import com.sybase.security.SecContextFactory;
import com.sybase.security.SecException;

/**
 * FactoryRetriever is used by Providers to retrieve a SecContextFactory for a
 * given provider key.
 */
public interface FactoryRetriever 
{
    /**
     * Retrieve a factory configured appropriately based on the service arguments
     * 
     * @param obj Object describing the providers of interest
     * 
     * @return the factory
     * @throws SecException 
     */
    public SecContextFactory retrieveFactory(Object obj) throws SecException;
}
