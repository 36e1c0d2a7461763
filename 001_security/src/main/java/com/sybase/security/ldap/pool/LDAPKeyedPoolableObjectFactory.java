/*
 * Feeds the keyed object pool that LDAPConnectionPoolAdapter builds, turning each LDAPPoolKey into
 * a live LDAP context and closing contexts the pool discards. The pool calls makeObject when no
 * idle context exists for a key and destroyObject when it drops one. Both methods reject any key
 * that is not an LDAPPoolKey with IllegalStateException.
 */
package com.sybase.security.ldap.pool;

import com.sybase.security.ldap.ExtendedLdapContext;
import com.sybase.security.ldap.LDAPConfig;
import com.sybase.security.ldap.LDAPTools;

import java.util.logging.Logger;

import javax.naming.ldap.LdapContext;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

public class LDAPKeyedPoolableObjectFactory extends BaseKeyedPoolableObjectFactory {
    private static final Logger LOG = Logger.getLogger(LDAPKeyedPoolableObjectFactory.class
            .getName());

    /**
     * Creates a LdapContext object per a given key[LDAPConfig, isAdminConnection].
     * @see org.apache.commons.pool.BaseKeyedPoolableObjectFactory#makeObject(java.lang.Object)
     */
    @Override
    public LdapContext makeObject(Object key) throws Exception {
        if(!(key instanceof LDAPPoolKey)) {
            throw new IllegalStateException("Invalid pool key type. Expected type: " 
                    + "com.sybase.security.ldap.pool.LDAPPoolKey. " 
                    + "Provided type: " + key.getClass().toString());
        }
        
        LDAPConfig config = ((LDAPPoolKey)key).getLdapConfig();

        // Opens a fresh connection using the key's config and its admin-or-user flag, so each pool
        // bucket holds contexts of one kind.
        return LDAPTools.createExtendedLdapContext(config, 
                ((LDAPPoolKey) key).isAdminConnection());
        
    }

    /**
     * Closes ldap connection.
     * @see org.apache.commons.pool.BaseKeyedPoolableObjectFactory#destroyObject(java.lang.Object, java.lang.Object)
     */
    @Override
    public void destroyObject(Object key, Object obj) throws Exception {
        if(!(key instanceof LDAPPoolKey)) {
            throw new IllegalStateException("Invalid pool key type. Expected type: " 
                    + "com.sybase.security.ldap.pool.LDAPPoolKey. " 
                    + "Provided type: " + key.getClass().toString());
        }
        
        // Only ExtendedLdapContext objects are accepted, which matches what makeObject returns and
        // what the adapter casts to.
        if(!(obj instanceof ExtendedLdapContext)) {
            throw new IllegalStateException("Invalid type of object to be pooled. " 
                    + "Expected type: com.sybase.security.ldap.ExtendedLdapContext; "
                    + "Provided type: " + obj.getClass().toString());
        }
        
        ((LdapContext)obj).close();
        
        // The base implementation does nothing, so the close call above is what actually releases
        // the connection.
        super.destroyObject(key, obj);
    }
}
