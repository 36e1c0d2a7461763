package com.sybase.security.ldap;

import com.sybase.security.provider.BasicSecNamePrincipal;

/**
 * Representation of a username coming from the LDAP server
 */
public class LDAPUsernamePrincipal extends BasicSecNamePrincipal {

    /**
     * Create a <code>LDAPUsernamePrincipal</code> with a username.
     * 
     * @param username
     *            the username for this user.
     */
    public LDAPUsernamePrincipal(String username) {
    	// Adds no state; the type marks the name as coming from the LDAP login.
    	super( username );
    }

}
