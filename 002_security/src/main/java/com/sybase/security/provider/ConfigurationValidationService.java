package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.List;
import java.util.Map;

/**
 * Service that validates a flat CSI configuration map.
 */
public interface ConfigurationValidationService
{
    /**
     * @param configuration the flat CSI.* configuration map
     * @return the problems found, keyed by the provider's ID
     * @throws SecException if the configuration cannot be parsed
     */
    Map<String, List<ConfigurationProblem>> validateConfiguration(Map<String, String> configuration)
        throws SecException;
}
