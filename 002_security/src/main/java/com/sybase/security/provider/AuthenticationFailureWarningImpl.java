package com.sybase.security.provider;

import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Messages;

/**
 * Warning returned when an authentication error occurs.
 */
public class AuthenticationFailureWarningImpl 
    extends SecWarningImpl
    implements AuthenticationFailureWarning
{
    /**
     * Message keys for the numeric failure codes come from this class's message bundle.
     */
    private static final Messages MESSAGES = Messages.getInstance(AuthenticationFailureWarningImpl.class);
    
    /** 
     * Failure code.
     */
    protected int _code = FAILURE_CODE_UNSPECIFIED;
    
    /**
     * Create an authentication failure warning object with no message and 
     * no failure code.
     */
    public AuthenticationFailureWarningImpl()
    {
        super();
    }
    
    /**
     * Create an authentication failure warning object with a message and 
     * no failure code.
     */
    public AuthenticationFailureWarningImpl(String msg)
    {
        super(msg);
    }

    /**
     * Create an authentication failure warning object with a message and 
     * a failure code.
     */
    public AuthenticationFailureWarningImpl(int code, String msg)
    {
        super(msg);
        _code = code;
    }

    /**
     * Create an authentication failure warning object with a failure code but 
     * no message.
     */
    public AuthenticationFailureWarningImpl(int code)
    {
        super();
        _code = code;
    }

    /**
     * Return the message, or a message derived from the failure code
     * when no message was given.
     */
    @Override
    public String getMessage()
    {
        String retval = super.getMessage();
        if (retval == null) 
        {
            // Codes 1 to 8 map to specific messages; 0 and any other code give the
            // unspecified-failure message.
            switch (_code)
            {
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
        }
        return retval;
    }

    /**
     * Get an optional failure code.
     */
    public int getFailureCode()
    {
        return _code;
    }
}
