package com.sybase.security;

import java.util.Map;

/**
 * The interface that must be implemented by configuration providers that
 * do not support the SecConfiguration2 interface that allows for setting
 * optional selectors to limit the scope of the configuration being retrieved.
 * For additional information on configuration
 * providers see {@link SecConfiguration2}
 * @see SecConfiguration2
 */
public interface SecConfiguration 
{
    /**
     * Fetch the configuration map for the provider.
     */
    public Map<String,String> getConfiguration() throws SecException; 
}
