package com.sybase.security.core;

/**
 * Subtypes of this interface can be used as a private credential to indicate when
 * they will expire and thus should be removed from a Subject.
 *
 */
public interface ExpiringCredential
{
	/**
	 * Returns the time of expiration.
	 *	
	 * @return the time of expiration
	 */
	long getExpirationTime();
}
