package com.sybase.security.core;

import com.sybase.security.SecWarning;

import java.util.Date;

/**
 * Represents a non-fatal warning in that the password has not expired yet, but
 * will from (possibly soon) the date in the warning.
 * 
 */
public interface PasswordExpirationWarning extends SecWarning
{

	/**
	 * Get the date at which the current password expires, and the user must
	 * change to a new password.
	 * 
	 * @return date at which current password expires.
	 */
	Date getExpiration();

}
