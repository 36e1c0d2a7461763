/*
 * Gives SecureDataServices implementations empty init, initContext and destroyContext hooks, and
 * leaves getCipher abstract, so each subclass must produce the Cipher for a context, profile and
 * key provider itself.
 */
package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Map;

import javax.crypto.Cipher;

/**
 * Base class for SecureDataService implementations.
 * 
 */
public abstract class AbstractSecureDataServices implements SecureDataServices
{

    public void destroyContext(Map<String, Object> context)
        throws SecException
    {
        // Do nothing
    }

    public void init(Map<String, ?> configuration)
        throws SecException
    {
        // Do nothing
    }

    public void initContext(Map<String, Object> context)
        throws SecException
    {
        // Do nothing
    }

    public abstract Cipher getCipher(Map<String, Object> context, SecProfile profile, String keyProvider) throws SecException;

}
