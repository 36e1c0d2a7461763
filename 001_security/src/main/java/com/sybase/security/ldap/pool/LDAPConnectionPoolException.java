package com.sybase.security.ldap.pool;

/**
 * The <b>LDAPConnectionPoolException</b> exception is thrown by
 * the LDAP connection pool.
 */
public class LDAPConnectionPoolException extends Exception {

    /**
     * Creates an LDAPConnectionPoolException object with the specified
     * 'message'.
     *
     * @param message the error message
     */
    public LDAPConnectionPoolException(String message) {
        super(message);
    }
    
    /**
     * Creates an LDAPConnectionPoolException object with the specified
     * 'message' and 'cause'.
     *
     * @param message the error message
     * @param cause the cause of this exception
     */
    public LDAPConnectionPoolException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Takes its message from the cause.
     */
    public LDAPConnectionPoolException(Throwable cause) {
        super(cause);
    }

}
