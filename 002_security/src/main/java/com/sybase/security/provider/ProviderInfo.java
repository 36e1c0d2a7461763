package com.sybase.security.provider;

/**
 * Lets a provider report a description and version string about itself.
 */
public interface ProviderInfo {

    /**
     * Returns a short description of the provider implementation
     * 
     * @return The description
     */
    public String getProviderDescription();

    /**
     * Returns the version string of the provider implementation
     * 
     * @return The version
     */
    public String getProviderVersion();
}
