/*
 * An authentication failure warning that can also hold a root exception, whose message is exposed
 * apart from the warning's own.
 */
package com.sybase.security.ldap;

import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;

public class LDAPAuthenticationFailureWarning extends SecLoginExceptionAuthenticationFailureWarningImpl
{
    protected Throwable _rootException;

    public LDAPAuthenticationFailureWarning(String msg)
    {
        super(msg);
    }

    public LDAPAuthenticationFailureWarning(Throwable t)
    {
        super(t);
    }

    /**
     * Only this constructor sets _rootException; the Throwable-only constructor passes t to the
     * superclass, so getRootMessage and getRootException then return null.
     */
    public LDAPAuthenticationFailureWarning(String msg, Throwable rootException)
    {
        super(msg);
        _rootException = rootException;
    }

    public LDAPAuthenticationFailureWarning(int code, String msg)
    {
        super(code, msg);
    }

    public String getRootMessage()
    {
        String retval = null;
        if (_rootException != null)
        {
            retval = _rootException.getMessage();
        }
        return ( retval );
    }

    public Throwable getRootException()
    {
        return ( _rootException );
    }

}
