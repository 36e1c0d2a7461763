package com.sybase.security.provider;

import com.sybase.security.SecWarning;

/**
 * This warning implementation provides simple warning messages. The warning
 * message is passed as the constructor parameter.
 * 
 */
public class SecWarningImpl implements SecWarning {

    /**
     * Constructor
     */
    public SecWarningImpl() {
        // With no message, getMessage returns null.
        this._msg = null;
    }

    /**
     * Constructor
     */
    public SecWarningImpl(String msg) {
        this._msg = msg;
    }

    public String getMessage() {
        return this._msg;
    }

    /**
     * Protected so subclasses can set or replace the message after construction.
     */
    protected String _msg;
}
