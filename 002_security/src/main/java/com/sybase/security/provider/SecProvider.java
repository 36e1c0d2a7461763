package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.Map;

/**
 * OpenPA Provider base interface
 * 
 */
public interface SecProvider {
    /**
     * Initializes the provider with its service/configuration options. This
     * method is called when a provider first starts service.
     * 
     * On entry to this method, the options are read-only.
     * 
     * On return from this method, the options are discarded.
     * 
     * Providers may not cache options in their {@link #init(Map)}, as the
     * options will be destroyed upon return from {@link #init(Map)}.
     * 
     * @param options
     *            provider-specific options and/or shared state data
     * @throws SecException
     *             if initialization fails for any reason.
     */
    public void init(Map<String, ?> options) throws SecException;

}
