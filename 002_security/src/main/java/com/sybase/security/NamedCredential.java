package com.sybase.security;

/**
 * Named credentials are used to represent a credential that can be used to
 * perform login operations on a security context. Permissible values for a
 * named credential are associated with a particular type of credential and may
 * be provider-specific.
 */
public interface NamedCredential {

    /**
     * Name used to identify the credential. Must be unique within
     * the context's security mechanism.
     *
     * @return String representation of the credential name.
     */
    public String getName();

    /**
     * String representation of the credential. Can be a null value.
     *
     * @return Credential value, null if not specified.
     */
    public String getValue();
}
