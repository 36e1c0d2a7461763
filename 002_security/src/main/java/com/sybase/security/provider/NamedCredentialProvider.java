package com.sybase.security.provider;

import java.util.Map;
import java.util.Set;

/**
 * Provider interface for exposure of named credentials. A named credential can
 * be the default password for a user or a key identifying a server certificate
 * in a server-specific keystore.
 */
public interface NamedCredentialProvider
{
    /**
     * Returns the credential names that match the given search properties.
     */
    Set<String> getCredentialNames(Map<String,String> searchprops);
}
