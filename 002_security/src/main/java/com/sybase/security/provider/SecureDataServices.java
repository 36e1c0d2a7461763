package com.sybase.security.provider;

import com.sybase.security.SecException;
import com.sybase.security.SecProfile;

import java.util.Map;

import javax.crypto.Cipher;

/**
 * Providers that supply ciphers also take part in context creation and destruction through
 * SecContextProvider.
 */
public interface SecureDataServices extends SecContextProvider {

    /**
     * Returns an instance of the Cipher class which can be used to
     * encipher/decipher data blocks.
     * 
     * @param ctx
     *            dynamic state
     * @param profile
     *            client-side profile to be used
     * @param purpose
     *            describes the calling component
     * @return the cipher
     */
    public Cipher getCipher(Map<String, Object> ctx, SecProfile profile, String purpose) throws SecException;

}
