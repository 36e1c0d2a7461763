package com.sybase.security.provider;

import com.sybase.security.SecException;

import java.util.List;
import java.util.Map;

/**
 * Interface for providers which want to apply validation checks to the options being used
 * to initialize that provider and/or other providers.
 */

public interface SecConfigurationValidatingProvider {
    
    
    /**
     * Applies validation checks to the given options. An empty list means that
     * the options are valid.
     * 
     * @param options
     * @return list of validation failures.
     */
    List<ConfigurationProblem> validateConfiguration(Map<String,String> options) throws SecException;

}
