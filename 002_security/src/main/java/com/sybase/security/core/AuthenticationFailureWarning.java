package com.sybase.security.core;

import com.sybase.security.SecWarning;

/**
 *
 * A warning object that indicates an authentication failure.
 *
 * In a failed login operation, this warning will be returned with the LoginException
 *
 */

public interface AuthenticationFailureWarning extends SecWarning {

    /**
     * The authentication failure code returned by getFailureCode();
     */
    public static final int FAILURE_CODE_UNSPECIFIED = 0;

    /**
     * The authentication failure code presented to the client when the password has expired.
     */
    public static final int FAILURE_CODE_PASSWORD_EXPIRED = 1;

    /**
     * The authentication failure code presented to the client when the credentials are invalid.
     */
    public static final int FAILURE_CODE_INVALID_CREDENTIALS = 2;

    /**
     * The authentication failure code presented to the client when the account has expired.
     */
    public static final int FAILURE_CODE_ACCOUNT_EXPIRED = 3;

    /**
     * The authentication failure code presented to the client when the account is locked.
     */
    public static final int FAILURE_CODE_ACCOUNT_LOCKED = 4;

    /**
     * The authentication failure code presented to the client when the account is disabled.
     */
    public static final int FAILURE_CODE_ACCOUNT_DISABLED = 5;

    /**
     * The authentication failure code presented to the client when the password has expired and can be changed.
     */
    public static final int FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE = 6;

    /**
     * The authentication failure code presented to the client when the token validation fails.
     */
    public static final int FAILURE_CODE_TOKEN_VALIDATION_ERROR = 7;

    /**
     * The authentication failure code presented to the client when impersonation fails.
     */
    public static final int FAILURE_CODE_IMPERSONATION_ERROR = 8;

    /**
     * returns the failure code.
     *
     * @return One of FAILURE_CODE_UNSPECIFIED, FAILURE_CODE_PASSWORD_EXPIRED, FAILURE_CODE_INVALID_CREDENTIALS,
     *         FAILURE_CODE_ACCOUNT_EXPIRED, FAILURE_CODE_ACCOUNT_LOCKED, FAILURE_CODE_ACCOUNT_DISABLED,
     *         FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE, FAILURE_CODE_TOKEN_VALIDATION_ERROR,
     *         FAILURE_CODE_IMPERSONATION_ERROR
     */
    public abstract int getFailureCode();
}
