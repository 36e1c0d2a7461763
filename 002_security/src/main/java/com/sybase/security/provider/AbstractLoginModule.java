package com.sybase.security.provider;

import com.sybase.security.internal.TinySet;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base class for JAAS LoginModule implementations.
 * 
 * <p>The abstract JAAS LoginModule supports the following configurable options:</p>
 * 
 * <p><b>useFirstPass, tryFirstPass, storePass and clearPass</b></p>
 * 
 * <p>Subclasses can retrieve the password from shared state if available by calling 
 * <code>isUseFirstPassSet()</code>, <code>isTryFirstPassSet()</code>,
 * <code>isStorePassSet()</code> and <code>isClearPassSet()</code>.  This will return
 * false by default.  The following combinations of options are legal:</p>
 * 
 * <pre>
 *      tryFirstPass = true
 *      storePass = true
 *      (tryFirstPass = true, storePass = true)
 *      useFirstPass = true
 *      clearPass = true  
 *      (useFirstPass = true, clearPass = true)
 * </pre>
 * 
 * <p><b>enableCertificateAuthentication</b></p>
 * 
 * <p>Subclasses can detect if certificate authentication is enabled by reading the
 * field <code>_certificateAuthenticationEnabled</code>.  This is false by
 * default.</p>
 * 
 */
public abstract class AbstractLoginModule implements LoginModule
{
    /** Shared state keys used to store and retrieve shared credentials. */
    public static final String USERNAME_SHARED_KEY = "javax.security.auth.login.name";
    /**
     * Both keys are read when useFirstPass or tryFirstPass is set and written only when storePass
     * is set, so modules stacked in one login context share the name and password through them.
     */
    public static final String PASSWORD_SHARED_KEY = "javax.security.auth.login.password";

    /** Option strings */
    public static final String USEFIRSTPASS_OPTION = "useFirstPass";
    public static final String TRYFIRSTPASS_OPTION = "tryFirstPass";
    public static final String STOREPASS_OPTION = "storePass";
    public static final String CLEARPASS_OPTION = "clearPass";

    /** Values passed to initialize. */
    protected Subject _subject;
    protected CallbackHandler _callback;
    protected Map<String, Object> _sharedState;
    protected Map<String, Object> _options;
    
    /** Sets of Principal and Credential waiting to be added to Subject. */
    protected Set<Principal> _addedPrincipalSet = new TinySet<Principal>(4);
    protected Set<Object> _addedPrivateCredentialSet = new TinySet<Object>(0);
    protected Set<Object> _addedPublicCredentialSet = new TinySet<Object>(0);
    
    /** Flag signalling the success of the overall login operation. */
    protected boolean _loginSuccess;
    
    /** Flag signalling the success of this login module when committed. */
    protected boolean _commitSuccess;
    
    /** Flag indicating that certificate authentication is enabled */
    protected boolean _certificateAuthenticationEnabled; 

    
    /**
     * Initialize this LoginModule.
     * 
     * <p>This implementation stores the given values and reads the
     * enableCertificateAuthentication option.  Subclasses may do anything 
     * else necessary to initialize themselves.</p>
     * 
     * @param subject           The Subject to be authenticated.
     * @param callback          A CallbackHandler for communicating with
     *                          the end user (prompting for usernames and
     *                          passwords, for example).
     * @param sharedState       State shared with other configured LoginModules.
     * @param options           Options specified in the login
     *                          Configuration for this particular
     *                          LoginModule.
     */
    public void initialize(
        Subject subject,
        CallbackHandler callback,
        Map<String, ?> sharedState,
        Map<String, ?> options
        )
    {
        // Both shared-state casts are unchecked, so a value of the wrong type in either map
        // surfaces only where it is read and cast.
        _subject = subject;
        _callback = callback;
        _sharedState = (Map<String, Object>)sharedState;
        _options = (Map<String, Object>)options;
        // The option is read once here; a later change to the options map does not alter the flag.
        _certificateAuthenticationEnabled = OptionMapHelper.getBooleanOption(options, "enableCertificateAuthentication", new Boolean("false"));
    }

    /**
     * Called by subclasses from its login method to store shared credentials in
     * the shared state map if the storePass option has been specified.
     * The <i>username</i> and <i>password</i> are stored with names
     * as defined by USERNAME_SHARED_KEY and PASSWORD_SHARED_KEY, respectively.
     * The username is retrieved through a call to <code>getUsername</code>.
     * The password is retrieved through a call to <code>getPassword</code>.  If
     * you use these methods to access the information LoginModule collected, the 
     * results are always available for storing to shared state.
     */
    protected void storeSharedCredentials()
    {
        if (isStorePassSet())
        {
            // A value already in shared state is never overwritten, so the first module to store a
            // name or password wins.
            if ((!_sharedState.containsKey(USERNAME_SHARED_KEY)) && (_retrievedUsername != null))
                _sharedState.put(USERNAME_SHARED_KEY, _retrievedUsername);
                
            if ((!_sharedState.containsKey(PASSWORD_SHARED_KEY)) && (_retrievedPassword != null))
                _sharedState.put(PASSWORD_SHARED_KEY, _retrievedPassword.clone());
        }
    }
    
    /**
     * Cleans up the copy of the username and password retrieved by this login module.
     * Subclasses should call this method once the credentials are no longer needed.
     * Otherwise, the copies will be retained longer than necessary.  The cached
     * username and password should always be cleared out and the caller should
     * remove any strong references to them as soon as they are no longer needed.
     */
    protected void cleanupLocalCredentials()
    {
        // Safe to call repeatedly; once the password is null the blanking loop is skipped.
        _retrievedUsername = null;
        if (_retrievedPassword != null)
        {
            // Each char is overwritten with a space before the reference is dropped, so a shared
            // reference to this array sees only spaces afterwards.
            for (int i=0; i < _retrievedPassword.length; i++)
                _retrievedPassword[i] = ' ';
            _retrievedPassword = null;
        }
    }
    
    /**
     * Called from abort and commit to remove the shared credentials from the
     * shared state map if the clearPass option has been specified.
     */
    protected void clearSharedCredentials()
    {
        if (isClearPassSet())
        {
            // Runs only with clearPass and removes the keys whichever module stored them.
            _sharedState.remove(USERNAME_SHARED_KEY);
            _sharedState.remove(PASSWORD_SHARED_KEY);
        }
    }
    
    /**
     * Abort the authentication.
     * 
     * @exception LoginException    All abort errors are signaled with
     *                              a LoginException.
     * @return true if this LoginModule already performed an authentication.
     */
    public boolean abort()
        throws LoginException
    {
        // Undo a commit that already copied principals and credentials into the Subject before
        // reporting the abort.
        if (_commitSuccess)
            logout();

        clearSharedCredentials();
        // Returns whether this module's own login succeeded, not whether the abort changed
        // anything.
        return _loginSuccess;
    }

    /**
     * Commit the authentication.
     * 
     * @exception LoginException    All abort errors are signaled with
     *                              a LoginException.
     * @return true if this LoginModule can perform its commit.
     */
    public boolean commit()
        throws LoginException
    {
        // Reset first so a commit after a failed login reports false and abort will not call
        // logout.
        _commitSuccess = false;
        
        // Copy all credentials and principals into the Subject.
        if (_loginSuccess)
        {
            _subject.getPrivateCredentials().addAll(_addedPrivateCredentialSet);
            _subject.getPublicCredentials().addAll(_addedPublicCredentialSet);
            _subject.getPrincipals().addAll(_addedPrincipalSet);
            // Set only after all three copies succeed; if addAll throws, abort skips logout even
            // though some items may already be in the Subject.
            _commitSuccess = true;
        }
        
        clearSharedCredentials();
        return _commitSuccess;
    }

    /**
     * Logout the subject in question.
     * 
     * @exception LoginException    All abort errors are signaled with
     *                              a LoginException.
     * @return true as this LoginModule will always succeed.
     */
    public boolean logout()
        throws LoginException
    {
        int pass;
        // Pass 0 walks the public credentials, pass 1 the private ones; only Destroyable items are
        // touched.
        for (pass=0; pass<2; pass++)
        {
            Iterator i = (pass==0) ? _addedPublicCredentialSet.iterator() : _addedPrivateCredentialSet.iterator();
            while (i.hasNext())
            {
                Object obj = i.next();
                if (obj instanceof Destroyable) 
                {
                    // A failure to destroy one credential is swallowed so the rest are still
                    // destroyed and the Subject is still emptied.
                    try 
                    {
                        ((Destroyable)obj).destroy();
                    } 
                    catch (DestroyFailedException de) 
                    {
                        /* Ignore */
                    }
                }
            }
        }

        // A read-only Subject keeps its principals and credentials; the destroy pass above still
        // runs.
        if (!_subject.isReadOnly()) 
        {
            _subject.getPrivateCredentials().removeAll(_addedPrivateCredentialSet);
            _subject.getPublicCredentials().removeAll(_addedPublicCredentialSet);
            _subject.getPrincipals().removeAll(_addedPrincipalSet);
        }
        // Always reports success, even when nothing was destroyed or removed.
        return true;
    }

    /**
     * Fetch the certificate chain from the shared state map.
     * This will return null unless a previous login module has stored a 
     * certificate chain.
     * 
     * @return The certificate chain for the previously authenticated subject.
     */
    protected Certificate[] getCertificateChain()
    {
        // The array is returned as stored, not copied, so callers must not modify it.
        Certificate[] retval = (Certificate[])_sharedState.get("CSI.login.certificate");
        // An empty chain is treated the same as no chain, so callers only need a null check.
        if (retval != null && retval.length == 0)
            retval = null;
        return retval;
    }
    
    /**
     * Stores the certificate chain to the shared state map 
     * to be used by subsequent login modules.
     * 
     * @param  certs contains the set of certificates for the authenticated user
     */
    protected void storeCertificateChain(Certificate[] certs)
    {
        // Null or empty chains are ignored and an existing chain is never replaced; a copy is
        // stored so later changes to certs do not leak into shared state.
        if (certs != null && certs.length != 0 && !_sharedState.containsKey("CSI.login.certificate"))
            _sharedState.put("CSI.login.certificate", certs.clone());
    }
        
    
    /** Cached username and password retrieved from shared memory or a CallbackHandler. */
    private String _retrievedUsername;
    private char[] _retrievedPassword;

    /** Have we done all that we need to do to get the credentials? */
    private boolean _credentialsRetrieved;
    
    /**
     * Get the username from the shared state map if it exists there.
     * 
     * <p>Subclasses may call this method to attempt to retrieve a previously username
     * saved in shared state.</p>
     * 
     * <p>This method will attempt to retrieve the username from the CallbackHandler
     * if attempts to retrieve it from shared state is unsuccessful and if the
     * options have not explicitly indicated not to prompt the user for the username.
     * In other words, if the useFirstPass option is specified and no username was saved
     * in shared state, the CallbackHandler will never be called.</p>
     * 
     * @return The username retrieved from the shared state map.
     * @throws java.io.IOException if there was a problem retrieving the data 
     *         elsewhere
     * @throws UnsupportedCallbackException if the CallbackHandler could not handle
     *         the username callback.
     */
    protected String getUsername()
        throws IOException, UnsupportedCallbackException
    {
        ensureCredentialsRetrieved();
        return _retrievedUsername;
    }

    /**
     * Get the password from the shared state map if it exists there.
     * 
     * <p>Subclasses may call this method to attempt to retrieve a previously password
     * saved in shared state.</p>
     * 
     * <p>This method will attempt to retrieve the password from the CallbackHandler
     * if attempts to retrieve it from shared state is unsuccessful and if the
     * options have not explicitly indicated not to prompt the user for the password.
     * In other words, if the useFirstPass option is specified and no password was saved
     * in shared state, the CallbackHandler will never be called.</p>
     * 
     * @return The password retrieved from the shared state map.
     * @throws java.io.IOException if there was a problem retrieving the data 
     *         elsewhere
     * @throws UnsupportedCallbackException if the CallbackHandler could not handle
     *         the password callback.
     */
    protected char[] getPassword()
        throws IOException, UnsupportedCallbackException
    {
        ensureCredentialsRetrieved();
        return _retrievedPassword;
    }
    
    /**
     * Retrieves (or tries to retrieve) username and password from the allowable sources.
     */
    private void ensureCredentialsRetrieved()
        throws IOException, UnsupportedCallbackException
    {
        if (_credentialsRetrieved)
            return;
        // Set before any lookup, so an exception from the handler is not retried on the next call
        // and the fields stay as they were left.
        _credentialsRetrieved = true;
        
        boolean useFirstPass = isUseFirstPassSet();
        boolean tryFirstPass = isTryFirstPassSet();
        
        if (useFirstPass || tryFirstPass)
        {
            /* Try to get the username and password from the shared state. */
            _retrievedUsername = (String)_sharedState.get(USERNAME_SHARED_KEY);
            char[] temp = (char[])_sharedState.get(PASSWORD_SHARED_KEY);
            // The shared array is copied so blanking the local copy does not wipe the password
            // other modules rely on.
            if (temp != null)
                temp = temp.clone();
            _retrievedPassword = temp;
        }
        
        /* Fall back to the callback handler if no username was in shared memory. */
        if (_callback != null)
        {
            /* Prompt the user unless only useFirstPass (without tryFirstPass) is set. */
            if (_retrievedUsername == null)
                if (tryFirstPass || (!useFirstPass))
                {
                    // Name and password are requested in one handle call, so both come from the
                    // same prompt.
                    NameCallback name = new NameCallback("Username");
                    PasswordCallback pw = new PasswordCallback("Password", false);
                    _callback.handle(new Callback[]{name, pw});
                    _retrievedUsername = name.getName();

                    char[] temp = pw.getPassword();
                    if (temp != null)
                        temp = temp.clone();
                    _retrievedPassword = temp;
                    // The handler's array is cleared after copying, so only this module's copy
                    // keeps the password.
                    pw.clearPassword();
                }
        }
    }
    
    /**
     * Return true if the "tryFirstPass" option is set.
     * If this option is set, a username and credentials will be retrieved
     * from shared memory if they exist.
     * 
     * @return true if "tryFirstPass" is set as an option.
     */
    protected boolean isTryFirstPassSet()
    {
        // All four option checks read the map on every call and default to false when the option
        // is absent.
        return OptionMapHelper.getBooleanOption(_options, TRYFIRSTPASS_OPTION, false);
    }
    
    /**
     * Return true if the "useFirstPass" option is set.
     * If this option is set, a username and credentials will be retrieved
     * from shared memory if they exist.
     * 
     * @return true if "useFirstPass" is set as an option.
     */
    protected boolean isUseFirstPassSet()
    {
        return OptionMapHelper.getBooleanOption(_options, USEFIRSTPASS_OPTION, false);
    }
    
    /**
     * Return true if the "clearPass" option is set.
     * If this option is set, credentials stored in shared memory will be cleared
     * after use.
     * 
     * @return true if "clearPass" is set as an option.
     */
    protected boolean isClearPassSet()
    {
        return OptionMapHelper.getBooleanOption(_options, CLEARPASS_OPTION, false);
    }
    
    /**
     * Return true if the "storePass" option is set.
     * If this option is set, the username and credentials retrieved from another source
     * will be stored in shared memory.
     * 
     * @return true if "storePass" is set as an option.
     */
    protected boolean isStorePassSet()
    {
        return OptionMapHelper.getBooleanOption(_options, STOREPASS_OPTION, false);
    }
}
