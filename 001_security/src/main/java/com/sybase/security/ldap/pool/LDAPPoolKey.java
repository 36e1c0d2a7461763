/*
 * Names one bucket in the connection pool by the pair of LDAP config and admin flag, so admin and
 * user contexts for the same config are pooled apart. hashCode and equals both use exactly these
 * two fields.
 */
package com.sybase.security.ldap.pool;

import com.sybase.security.ldap.LDAPConfig;

public class LDAPPoolKey {
    private LDAPConfig ldapConfig;
    private boolean isAdminConnection;
    
    public LDAPPoolKey(LDAPConfig ldapConfig,boolean isAdminConnection) {
        super();
        this.ldapConfig = ldapConfig;
        this.isAdminConnection = isAdminConnection;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((ldapConfig == null) ? 0 : ldapConfig.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (isAdminConnection ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LDAPPoolKey other = (LDAPPoolKey) obj;
        if (ldapConfig == null) {
            if (other.ldapConfig != null)
                return false;
        } else if (!ldapConfig.equals(other.ldapConfig))
            return false;
        if (isAdminConnection != other.isAdminConnection)
            return false;
        return true;
    }

    public LDAPConfig getLdapConfig() {
        return ldapConfig;
    }

    /**
     * Changing either field after the key is used in the pool changes its hash and equality, so
     * the pool no longer finds that entry.
     */
    public void setLdapConfig(LDAPConfig ldapConfig) {
        this.ldapConfig = ldapConfig;
    }

    public boolean isAdminConnection() {
        return isAdminConnection;
    }

    public void setAdminConnection(boolean isAdminConnection) {
        this.isAdminConnection = isAdminConnection;
    }
}
