package com.sybase.security.ldap.pool;

import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.ldap.ExtendedLdapContext;
import com.sybase.security.ldap.LDAPAuthenticationFailureWarning;
import com.sybase.security.ldap.LDAPConfig;
import com.sybase.security.ldap.LDAPTools;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

/**
 * <p>
 * Class LDAPConnectionPoolAdapter provides an adapter for the LDAP connection pool.
 * 
 */
public class LDAPConnectionPoolAdapter {
    private static final Logger LOG = Logger.getLogger(LDAPConnectionPoolAdapter.class.getName());

    /**
     * Key is LDAPPoolKey
     */
    private GenericKeyedObjectPool ldapConnectionPool = new GenericKeyedObjectPool(
            new LDAPKeyedPoolableObjectFactory());
    
    private volatile boolean _isMaxActiveSet;
    
    private static final Messages MESSAGES = Messages
            .getInstance(LDAPConnectionPoolAdapter.class);

    private static final Message NO_BLANK_PASSWORD_AUTH = LDAPConnectionPoolAdapter.MESSAGES.getMessage(
            "NO_BLANK_PASSWORD_AUTH");
    
    /**
     * <p> Obtains a LdapContext object per a set of parameters. 
     * 
     * @param config The LDAPConfig for connecting to a LDAP server.
     * @param getAdminConnection true if the returned LdapContext is for domain administrative user	
     * 
     * @return A LdapContext.
     * @throws NamingException
     */
    public LdapContext borrowLdapContext(LDAPConfig config, 
            boolean getAdminConnection)
            throws NamingException, LDAPConnectionPoolException {
    	return borrowLdapContext(config, config.getBindDN(), config.getBindPassword().toCharArray(), null,
                getAdminConnection);
    }
    
    /**
     * Obtains a LdapContext object per a set of parameters. 
     * 
     * @param config the LDAPConfig for connecting to a LDAP server.
     * @param dn The distinguished name to try to authenticate. 
     * @param password The password to try to use as the credentials. 
     * @param getAdminConnection true if the returned LdapContext is for domain administrative user.
     * 	
     * @throws NamingException
     */
    public LdapContext borrowLdapContext(LDAPConfig config, 
            String dn, char[] password, boolean getAdminConnection)
            throws NamingException, LDAPConnectionPoolException {
    	return borrowLdapContext(config,
                dn, password, null, getAdminConnection);
    }
    
    /**
     * Obtains a LdapContext object per a set of parameters. 
     * 
     * @param config The LDAPConfig for connecting to a LDAP server.
     * @param dn The distinguished name to try to authenticate. 
     * @param password The password to try to use as the credentials. 
     * @param controls the request controls.
     * @param getAdminConnection true if the returned LdapContext is for domain administrative user.
     * 
     * @throws NamingException
     */
    public LdapContext borrowLdapContext(LDAPConfig config, 
            String dn, char[] password, Control[] controls, 
            boolean getAdminConnection)
            throws NamingException, LDAPConnectionPoolException {


        // Pooled contexts are keyed by config plus admin flag, so admin and user connections never
        // share an idle context even for the same server settings.
        LDAPPoolKey key = new LDAPPoolKey(config, getAdminConnection);

        LdapContext ctx = null;
        
        try {
            // Blocks or fails per the pool's exhaustion policy once the per-key active limit set
            // through setConnectionPoolMaxActive is reached.
            ctx = (LdapContext) ldapConnectionPool.borrowObject(key);
        } catch (NamingException e) {
            // NamingException from creating the context passes through unchanged so callers can
            // tell LDAP errors from pool errors.
            throw e;
        } catch (Exception e) {
            throw new LDAPConnectionPoolException(e.getLocalizedMessage(), e);
        }
        
		try {

			// Admin connections are returned as created by the factory, already bound with the
			// configured bind DN; only user connections get rebound.
			if (!getAdminConnection) { // requesting user connection
				if (!config.getAuthenticationMethod().equalsIgnoreCase(
						"DIGEST-MD5")) {
					// rebind using a different username & password.
					ctx.removeFromEnvironment(Context.SECURITY_PRINCIPAL);
					ctx.removeFromEnvironment(Context.SECURITY_CREDENTIALS);
					ctx.removeFromEnvironment(Context.SECURITY_AUTHENTICATION);
					ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, LDAPTools
							.getBindableDN(config.getAuthenticationMethod(),
									dn, config.getDigestMD5AuthenticationFormat()));
					// An empty password is rejected before the credentials are set; many LDAP
					// servers treat a bind with an empty password as an anonymous bind that
					// succeeds.
					if (password == null || password.length == 0) {
                        String msg = NO_BLANK_PASSWORD_AUTH.format();
						throw new LDAPAuthenticationFailureWarning(
	                            AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS,
	                            msg);
					} else {
						ctx.addToEnvironment(Context.SECURITY_CREDENTIALS,
								password);
						ctx.addToEnvironment(Context.SECURITY_AUTHENTICATION,
								config.getAuthenticationMethod());

						/*
						 * Reconnect so that the new credentials take effect.
						 */
	                    try {
	                    	// Reconnect with null controls sends the new bind; a failed bind
	                    	// surfaces here as a NamingException and the context is returned to
	                    	// the pool by the catch below.
	                    	ctx.reconnect(null);
	                    } catch (CommunicationException ce) {
	                        LOG.log(Level.INFO, MESSAGES.format(
	                                "INVALIDATE_CONN_RETRY", ce.getMessage()), ce);
	                        
	                        /**
	                         * Invalidate the pooled connection and retry with another one.
	                         */              
	                        invalidateLdapContext(config, ctx);
	                        // Cleared so the outer catch handlers cannot return an already
	                        // invalidated context to the pool.
	                        ctx = null;
	                        // Retries with a fresh pooled context; the recursion has no depth
	                        // limit, so a server that keeps failing with CommunicationException
	                        // keeps invalidating and retrying.
	                        return borrowLdapContext(config,
	                                dn, password, controls, getAdminConnection);    
	                    }                                      					
						// Controls are set only after a successful reconnect, so the rebind itself
						// is sent without them.
						if (controls != null) {
							ctx.setRequestControls(controls);
						}
				    	return ctx; // successfully connected
					}
				} else {

					/*
					 * DIGEST-MD5: close the pooled context and create a new
					 * one bound with the user's credentials.
					 */
					ctx.close();

					// The pooled context was closed above, and this new context does not come from
					// the pool. If it cannot be created, the closed context frees its slot and is
					// never returned to the pool as idle.
					try {
						ctx = LDAPTools.createExtendedLdapContext(config, dn,
								password, controls, getAdminConnection);
					} catch (NamingException e) {
						invalidateLdapContext(config, ctx);
						ctx = null;
						throw e;
					}
				}
			}

		} catch (NamingException e) {
			/**
			 * If user binding failed, release the connection back to the pool
			 */
			returnLdapContext(config, ctx);
			// The context goes back to the pool with the failed user's environment still set; the
			// next user borrow clears and replaces it before use.
			throw e;			
		} catch (Exception e) {
	        returnLdapContext(config, ctx);
	        throw new LDAPConnectionPoolException(e.getMessage(), e);
	    }
        // Reached for admin connections and for the DIGEST-MD5 path.
        return ctx;
    }
    
    /**
     * <p> Set maximum number of active connections in the per-connection
     * LDAP connection resource pool.
     *
     * @param maxActive maximum number of active connections allowed; values below 1 mean no limit
     *
     * @return true when max active has never been set and it is set now.
     */
    public boolean setConnectionPoolMaxActive(int maxActive) {
        // Only the first call takes effect; later calls return false and leave the limit
        // unchanged, even with a different value.
        if (!_isMaxActiveSet) {
            if (maxActive < 1) {
                // Values below 1, such as 0 or -5, become -1, which commons-pool treats as no
                // limit on active objects per key.
                ldapConnectionPool.setMaxActive(-1);
            } else {
            	ldapConnectionPool.setMaxActive(maxActive);
            }
            _isMaxActiveSet = true;
            return true;
        }
        return false;
    }

    /**
     * Release the LdapContext back into the pool
     * 
     * @param ldapConfig
     *            a LDAPConfig
     * @param ctx
     *            a LdapContext
     * 
     * @throws LDAPConnectionPoolException
     */
    public void returnLdapContext(LDAPConfig ldapConfig, LdapContext ctx)
            throws LDAPConnectionPoolException {
        if (ctx != null) {
            try {
				// The key is rebuilt from the context's own admin flag, so the context must be an
				// ExtendedLdapContext and ldapConfig must equal the config it was borrowed with,
				// or the pool will not find it under its original key.
				ldapConnectionPool.returnObject(new LDAPPoolKey(ldapConfig,
						((ExtendedLdapContext) ctx).isAdminConnection()), ctx);
			} catch (Exception e) {
				throw new LDAPConnectionPoolException(e.getMessage(), e);
			}
        }
    }

    /**
     * Get the number of active LDAP connections in pool for a given key.
     * 
     * @param key
     *            the pool key containing the connection settings.
     *
     * @return the number of active LDAP connections in pool for a given key.
     */
    public int getNumActive(LDAPPoolKey key) {

        return ldapConnectionPool.getNumActive(key);

    }

    /**
     * Get the number of all active LDAP connections in pool. 
     * 
     * @return the number of active LDAP connections in pool.
     */
     public int getNumActive() {

        return ldapConnectionPool.getNumActive();

    }

     /**
      * Get the number of all idle LDAP connections in pool. 
      * 
      * @return the number of idle LDAP connections in pool.
      */
   public int getNumIdle() {

      return ldapConnectionPool.getNumIdle();

     }

   /**
    * Get the number of idle LDAP connections in pool for a given key. 
    * 
    * @param key
    *           the pool key containing the connection settings.
    *
    * @return the number of idle LDAP connections in pool for a given key. 
    */
     public int getNumIdle(LDAPPoolKey key) {

         return ldapConnectionPool.getNumIdle(key);

     }

    /**
     * Invalidate LDAP connection in pool.
     * 
     * @param ldapConfig
     *            the config containing the connection settings.
     * @param ctx
     *            The LDAP connection.
     * @throws LDAPConnectionPoolException
     */
    public void invalidateLdapContext(LDAPConfig ldapConfig, LdapContext ctx)
            throws LDAPConnectionPoolException {
        if (ctx != null) {
            try {
				// Invalidation destroys the context through the factory, which closes it, and
				// frees its active slot under the rebuilt key.
				ldapConnectionPool.invalidateObject(new LDAPPoolKey(ldapConfig,
						((ExtendedLdapContext) ctx).isAdminConnection()), ctx);
			} catch (Exception e) {
				throw new LDAPConnectionPoolException(e.getMessage(), e);
			}
        }
    }
}
