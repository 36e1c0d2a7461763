package com.sybase.security.os;

import com.sybase.security.provider.BasicSecNamePrincipal;

/**
 * Present an identification to a peer in a security relationship.
 * This principal represents a username on the operating system.
 * @hide
 */
public class UnixProxyPrincipal extends BasicSecNamePrincipal {
    public UnixProxyPrincipal(final String username) {
        // The name is the username exactly as given to the login module.
        super(username);
    }
}
