package com.sybase.security.ldap;

import com.sybase.security.core.RoleCheck;

import java.io.Serializable;
import java.security.Principal;

/**
 * Class to represent a role found in a free-formed LDAP attribute.
 *
 * This is used to place role information into the authenticated
 * Subject for use in Authorization/impersonation file checking.
 */
public class LDAPFreeformRolePrincipal implements Principal, Serializable, RoleCheck
{
    private final String _name;

    /**
     * This is a variation on the Principal class for representing roles
     * taken from LDAP.  The principal name has the format:
     *  <ldap-attr-value>
     *
     *
     * @param name  the name of the role.
     */
    LDAPFreeformRolePrincipal(String name)
    {
        _name = name;
    }

    /**
     * Returns the string version of the role name.
     *
     * @return the formatted name of the role.
     */
    public String getName()
    {
        return ( _name );
    }

    /**
     * Are these objects equal.
     *
     * @param o the Object to test.
     * @return true if the objects are equal.
     */
    public boolean equals(Object o)
    {
        if (!( o instanceof LDAPFreeformRolePrincipal ))
        {
            return ( false );
        }
        LDAPFreeformRolePrincipal prin = (LDAPFreeformRolePrincipal) o;
        // A null name would throw here, and again in hashCode.
        return ( prin._name.equals(_name) );
    }

    /**
     * Get a hash value for this principal.
     *
     * @return the hash code for this principal.
     */
    public int hashCode()
    {
        return ( _name.hashCode() );
    }

    /**
     * This allows role checks to work against the principals.
     *
     * @param role the role name to check
     * @return true if this role matches
     */
    public boolean checkRole(String role)
    {
        // The match is exact and case-sensitive, with no DN parsing; this is the test
        // LDAPAuthorizer.checkRole relies on.
        return ( _name.equals(role) );
    }
}
