package com.sybase.security.core;

/**
 * Implemented by role principals that can tell whether they grant a role.
 */
public interface RoleCheck
{
    /**
     * Whether this principal grants the named role.
     */
    boolean checkRole(String role);
}
