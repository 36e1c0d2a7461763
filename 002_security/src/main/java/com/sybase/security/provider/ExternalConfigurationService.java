/*
 * Declares a pluggable translator between external configuration schemas and the internal map of
 * string properties.
 */
package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.io.Reader;
import java.util.List;
import java.util.Map;

/**
 * Service provider interface definition for support of external configuration
 * schemes.
 */
public interface ExternalConfigurationService
{
    boolean supportsSchema(String schema);
    
    /**
     * Builds a Reader for the schema from internal properties and records problems in the
     * caller-supplied map.
     */
    Reader translateFromInternal(String schema, Map<String, String> serviceProps,
                                 Map<String, List<ConfigurationProblem>> problems) throws SecException;
    
    Map<String, String> translateToInternal(String schema, Reader source) throws SecException;
}
