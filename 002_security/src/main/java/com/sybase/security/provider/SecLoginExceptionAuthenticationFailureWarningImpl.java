/*
 * Carries an authentication failure as a login-exception warning with a numeric failure code.
 * getMessage prefers the superclass message, which is the wrapped cause's message when a cause was
 * given and otherwise the plain message. Only when that is null does it map the code to localized
 * text through this class's Messages bundle, using the unspecified text for unknown codes.
 */
package com.sybase.security.provider;

import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Messages;

public class SecLoginExceptionAuthenticationFailureWarningImpl extends SecLoginExceptionWarningImpl implements
        AuthenticationFailureWarning {
    private static final Messages MESSAGES = Messages
            .getInstance(SecLoginExceptionAuthenticationFailureWarningImpl.class);

    /**
     * Defaults to the unspecified code, so the message-only and cause-only constructors report the
     * AUTHFAIL_UNSPECIFIED text when no message is available.
     */
    protected int _code = FAILURE_CODE_UNSPECIFIED;

    public SecLoginExceptionAuthenticationFailureWarningImpl(String msg) {
        super(msg);
    }

    public SecLoginExceptionAuthenticationFailureWarningImpl(Throwable cause) {
        super(cause);
    }

    public SecLoginExceptionAuthenticationFailureWarningImpl(int code, String msg) {
        super(msg);
        _code = code;
    }

    /**
     * Passes a null message so getMessage falls through to the code-based text; the cast selects
     * the String constructor, since a bare null would match both the String and Throwable
     * overloads.
     */
    public SecLoginExceptionAuthenticationFailureWarningImpl(int code) {
        super((String) null);
        _code = code;
    }

    public String getMessage() {
        String retval = super.getMessage();

        if (retval != null) {
            return retval;
        }

        // For example, code FAILURE_CODE_ACCOUNT_LOCKED with no message yields the
        // AUTHFAIL_ACCOUNT_LOCK text, and any code not listed here goes to the default branch.
        switch (_code) {
        case FAILURE_CODE_PASSWORD_EXPIRED:
            retval = MESSAGES.format("AUTHFAIL_PASSWORD_EXPIRED");
            break;
        case FAILURE_CODE_INVALID_CREDENTIALS:
            retval = MESSAGES.format("AUTHFAIL_INVALID_CREDENTIALS");
            break;
        case FAILURE_CODE_ACCOUNT_EXPIRED:
            retval = MESSAGES.format("AUTHFAIL_ACCOUNT_EXPIRATION");
            break;
        case FAILURE_CODE_ACCOUNT_LOCKED:
            retval = MESSAGES.format("AUTHFAIL_ACCOUNT_LOCK");
            break;
        case FAILURE_CODE_ACCOUNT_DISABLED:
            retval = MESSAGES.format("AUTHFAIL_ACCOUNT_DISABLED");
            break;
        case FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE:
            retval = MESSAGES.format("AUTHFAIL_PASSWORD_EXPIRED_CAN_CHANGE");
            break;
        case FAILURE_CODE_TOKEN_VALIDATION_ERROR:
            retval = MESSAGES.format("AUTHFAIL_TOKEN_VALIDATION_ERROR");
            break;
        case FAILURE_CODE_IMPERSONATION_ERROR:
            retval = MESSAGES.format("AUTHFAIL_IMPERSONATION_ERROR");
            break;
        default:
            retval = MESSAGES.format("AUTHFAIL_UNSPECIFIED");
            break;
        }

        return retval;
    }

    public int getFailureCode() {
        return _code;
    }
}
