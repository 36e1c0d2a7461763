/*
 * Carries a password expiry date as a warning whose message text depends on whether a date was
 * given.
 */
package com.sybase.security.provider;

import com.sybase.security.core.PasswordExpirationWarning;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;

import java.util.Date;

/**
 * Internal class for returning a password expiration warning
 *
 */
public class PasswordExpirationWarningImpl extends SecWarningImpl implements PasswordExpirationWarning
{
    private static final Messages MESSAGES = Messages.getInstance(PasswordExpirationWarningImpl.class);
    private static final Message PASSWORD_EXPIRY_DATE = MESSAGES.getMessage("PASSWORD_EXPIRY_DATE");
    
    protected Date _date;
    
    public PasswordExpirationWarningImpl(Date date) {
        _date = date;
    }
    
    @Override
    public String getMessage()
    {
        // A null date yields the PASSWORD_DOES_NOT_EXPIRE text; otherwise the date is formatted
        // into the PASSWORD_EXPIRY_DATE message.
        return _date == null ? MESSAGES.format("PASSWORD_DOES_NOT_EXPIRE") : PASSWORD_EXPIRY_DATE.format(_date);
    }

    public Date getExpiration()
    {
        // Returns the stored date, which is null when the password does not expire.
        return _date;
    }
}
