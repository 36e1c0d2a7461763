package com.sybase.security.os;

import com.sybase.security.provider.BasicSecNamePrincipal;

/**
 * Present an identification to a peer in a security relationship.
 * This principal represents a username on the operating system.
 * @hide
 */
public class NTProxyPrincipal extends BasicSecNamePrincipal {
    
    private final String _username;
    private final String _domain;
    
    /**
     *  construct a new NT proxy principal for username and domain.
     *
     *
     * @param username      username
     * @param domain        domain
     */
    public NTProxyPrincipal(final String username, final String domain) {
        // Without a domain the name is the username alone.
        super(domain == null ? username : username + "@" + domain);
        _username = username;
        _domain = domain;
    }  
  
    /**
     * Get username component of principal
     * @return username
     */
    public String getUsername(){
        return _username;
    }
       
    /**
     * Get domain component of NT Proxy Principal
     * @return domain
     */
    public String getDomain() {
        return _domain;
    }
   
}
