package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Map;

/**
 * Provider interface providing access to message digest algorithms.
 */
public interface MessageDigest extends SecProvider
{
    /**
     * Get an instance of the specified digest.
     * @param options configuration options for the digest
     * @param profile a non-null profile to which the instance applies
     * @return the first digest matching the supplied options, or <code>null</code>
     *  if none are available.
     * @throws SecException if an error occurs
     */
    java.security.MessageDigest getMessageDigest(Map<String,Object> options, SecProfile profile) 
                throws SecException;
}
