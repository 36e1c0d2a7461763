package com.sybase.security.callback;

import com.sybase.security.internal.Messages;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Default CallbackHandler for interaction with a user using NameCallback and
 * PasswordCallback
 */
public class UsernamePasswordCallbackHandler implements CallbackHandler {

    /**
     * Constructor: the credentials to be returned are passed in the
     * constructor
     */
    public UsernamePasswordCallbackHandler(String username, char[] password, boolean allowMultipleAuthentications) {
        _username = username;
        // Cloned so that clearing after use zeroes only this copy and not the caller's array; a
        // null password throws NullPointerException here.
        _password = password.clone();
        _allowMultipleAuthentications = allowMultipleAuthentications; 
        _passwordCleared = false;
    }
    
    /**
     * Constructor: the credentials to be returned are passed in the
     * constructor. The password will be cleared and cannot be used more than once.
     */
    public UsernamePasswordCallbackHandler(String username, char[] password) {
        this( username, password, false);
    }    

    /*
     * Returns object's username in NameCallbacks and password array in
     * PasswordCallbacks. Callbacks other than NameCallback and PasswordCallback
     * will throw UnsupportedCallbackException.
     */
    public void handle(Callback callbacks[]) throws IOException,
            UnsupportedCallbackException {
        // Callbacks are handled in array order; an unsupported callback throws after the earlier
        // ones were already filled.
        for (int i = 0; i < callbacks.length; i++)
            if (callbacks[i] instanceof NameCallback) {
                ((NameCallback) callbacks[i]).setName(_username);
            } else if (callbacks[i] instanceof PasswordCallback) {
                // unless multiple authentications are allowed, the password
                // can be handed out only once
                if (_passwordCleared) {
                    // Reached on any PasswordCallback after the single-use password was zeroed,
                    // whether in this call or an earlier one.
                    throw new UnsupportedCallbackException(callbacks[i], MESSAGES.format("PASSWORD_CLEARED"));
                }                
                
                PasswordCallback cb = (PasswordCallback) callbacks[i];
                // PasswordCallback.setPassword keeps its own copy, so zeroing _password below
                // leaves the callback's value intact.
                cb.setPassword(_password); 
                
                if (!_allowMultipleAuthentications) {
                    // clear the password now
                    for (int pi=0; pi<_password.length; pi++ ) _password[pi] = 0;
                    // From now on every PasswordCallback on this handler fails, while
                    // NameCallbacks still succeed.
                    _passwordCleared = true;                
                }
             
            } else {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
    }

    /**
     * Username returned in NameCallback
     */
    private final String _username;
    
    /**
     * Password returned in PasswordCallback
     */
    private final char[] _password;
    
    /**
     * is multiple authentication allowed?
     */
    private final boolean _allowMultipleAuthentications;
    
    /**
     * is the password already cleared?
     */
    private boolean _passwordCleared;
    
    /**
     * Messages
     */
    private static final Messages MESSAGES = Messages.getInstance(UsernamePasswordCallbackHandler.class);
}
