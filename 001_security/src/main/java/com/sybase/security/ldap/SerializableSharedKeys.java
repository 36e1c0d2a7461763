/*
 * Holds the key strings this provider uses in shared state.
 */
package com.sybase.security.ldap;

class SerializableSharedKeys {
	final static String DEACTIVATED_SERIALIZATION_KEYS = "com.sybase.security.ldap.DeactivatedKeys";
	final static String PASSWORD_IS_EXPIRED = "com.sybase.security.ldap.PasswordExpired";
}
