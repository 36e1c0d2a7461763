package com.sybase.security;

/**
 * The interface to be implemented by NamedCredentials that are to be used with
 * the SSO Token authentication mechanism.
 * 
 */
public interface SSOTokenCredential {
    /**
     * Returns a String representation of the credential to be used for
     * authentication.
     * 
     * @return a String representation of the credential to be used for
     *         authentication.
     */
    public String getSSOToken();
}
