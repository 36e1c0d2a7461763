package com.sybase.security.ldap;

import com.sybase.security.provider.BasicSecIDPrincipal;

/**
 * Specialized Principal to hold a LDAP DN instance.
 *
 */
public class LDAPDNPrincipal extends BasicSecIDPrincipal
{
    /**
     * Constructor
     *
     * @param dn the associated dn.
     */
    public LDAPDNPrincipal(String dn)
    {
        // The DN string is kept exactly as given.
        super(dn);
    }

}
