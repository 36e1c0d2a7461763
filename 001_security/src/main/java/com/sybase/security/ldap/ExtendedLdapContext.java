/*
 * An InitialLdapContext that also carries an admin-connection flag and a paging flag, and reports
 * its own close to DirContextTracker, which hands it a handler directly instead of wrapping it in
 * a proxy.
 */
package com.sybase.security.ldap;

import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

public class ExtendedLdapContext extends InitialLdapContext 
{
    private boolean _isAdminConnection;
    private boolean _usePaging;

    /** Set by DirContextTracker when tracking is on. */
    DirContextTracker.ProxyHandler _tracker;
    
    public ExtendedLdapContext(Hashtable<?, ?> environment, Control[] connCtls, boolean isAdminConnection) 
            throws NamingException 
    {
        super(environment, connCtls);
        _isAdminConnection = isAdminConnection;
        // Paging starts on; disablePaging is the only way to turn it off, and nothing here turns
        // it back on.
        _usePaging = true;
    }
    
    public boolean isAdminConnection()
    {
        return _isAdminConnection;
    }
    
    public void setAdminConnection(boolean isAdminConnection)
    {
        _isAdminConnection = isAdminConnection;
    }
    
    public boolean isUsePagingSet ()
    {        
        return _usePaging;
    }
    
    public void disablePaging()
    {
        _usePaging = false;
    }

    @Override
    public void close() throws NamingException
    {
        // Null when tracking is off; the handler counts only its first close, so a second close
        // does not decrement again.
        if (_tracker != null)
        {
            _tracker.closed();
        }
        super.close();
    }
}
