package com.sybase.security.provider;

import com.sybase.security.SecWarning;

import javax.security.auth.login.LoginException;

/**
 * This warning implementation implements SecWarning, but it is a subclass of
 * {@link LoginException}. It is provided for the use cases when LoginModule is
 * used as the supportive class in the implementation of the Provider or API
 * classes implementing post-authentication service tasks, like Attributer or
 * Authorizer.
 * 
 * <b>Security Note:</b> Careful consideration must be given to what secure
 * information is included in the exception chain. Exception traces may easily
 * leak user identities.
 * 
 */
public class SecLoginExceptionWarningImpl extends LoginException implements SecWarning {

    /**
     * Constructor
     */
    public SecLoginExceptionWarningImpl(String msg) {
        // Only the message is set here; there is no wrapped exception, so getMessage falls back to
        // this text.
        super(msg);
    }

    public SecLoginExceptionWarningImpl(Throwable cause) {
        // The cause is held in a private field rather than passed to the superclass, so getMessage
        // reads it directly.
        _wrappedException = cause;
    }

    public String getMessage() {
        // A wrapped cause's message always wins, even when that message is null.
        if (_wrappedException != null) {
            return _wrappedException.getMessage();
        } else {
            return super.getMessage();
        }
    }

    /**
     * Reference to wrapped exception. This warning type is intended for use
     * cases with a wrapped exception
     */
    private Throwable _wrappedException = null;

}
