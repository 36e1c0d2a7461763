package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Map;

/**
 * Provider interface providing access to digital signatures.
 */
public interface DigitalSignature extends SecProvider
{
    /**
     * @param context the context's values
     * @param profile a non-null profile to which the instance applies
     * @param operation "SIGN" or "VERIFY"
     * @return an initialised signature, or null if this provider has none
     * @throws SecException if an error occurs
     */
    java.security.Signature getSignature(Map<String, Object> context, SecProfile profile, String operation)
        throws SecException;
}
