package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.Map;

/**
 * Implemented by providers to allow dynamic querying of the configured provider
 * chain. Providers implementing this interface must implement
 * {@link SecProvider} as well.
 * 
 */
public interface SecProviderCapabilities {

    /**
     * Lets the provider's specialized capabilities be interrogated by the
     * caller.
     */
    public boolean hasCapability(Map<String, Object> options, String capability) throws SecException;

}
