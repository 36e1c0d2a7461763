package com.sybase.security.core;

import com.sybase.security.provider.BasicSecIDPrincipal;
import com.sybase.security.provider.SecNamePrincipal;

/**
 * Principal for a certificate authentication.
 * <p>
 * The principal is a named sec principal holding the username.
 * </p>
 * 
 */
public class CertificateIDPrincipal extends BasicSecIDPrincipal implements SecNamePrincipal {
    /**
     * Constructor
     * 
     * @param id the username
     */
    public CertificateIDPrincipal(String id) {
        // The id is the username; no certificate data is kept in this principal.
        super(id);
    }

}
