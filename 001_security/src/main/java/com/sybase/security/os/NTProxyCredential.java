package com.sybase.security.os;

import java.io.Serializable;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * 
 * Represents a Proxy Credential, which encapsulates the authenticated subject.
 * @hide
 */
public class NTProxyCredential implements Destroyable, Serializable {
  
    private NTProxyAuth _proxyAuth;

    /**
     * Constructor creates credential from given NTProxyAuth.
     * @param proxyAuth - low level proxy
     */
    public NTProxyCredential(final NTProxyAuth proxyAuth) {
      _proxyAuth = proxyAuth;
    }

    public void destroy() throws DestroyFailedException {
      // Destroying twice fails, because the reference is cleared by the first destroy.
      if(_proxyAuth==null){
        throw new DestroyFailedException(); 
      }

      // Clears the group names held by the helper before the reference is dropped.
      _proxyAuth.logoff();
      _proxyAuth = null;
    }

    public boolean isDestroyed() {
      return (_proxyAuth==null);
    }

}
