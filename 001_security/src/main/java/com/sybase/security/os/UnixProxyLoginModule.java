package com.sybase.security.os;

import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

/**
 * The Unix Proxy LoginModule authenticates a user proxy.
 * @hide
 */
public class UnixProxyLoginModule extends AbstractLoginModule {
    private static Logger LOG = Logger.getLogger(UnixProxyLoginModule.class.getName());
    private static final Messages MESSAGES = Messages.getInstance(UnixProxyLoginModule.class);
    
    /**
   * <p>Log in locally (user based)
   * <p>Gives preference to credentials bound to the thread
   * @throws javax.security.auth.login.LoginException on unexpected login failure (e.g. configuration wrong, password wrong,
   *                                        etc).   Throws SecLoginExceptionAuthenticationFailureWarningImpl if user not authorized to login.
   */
  public boolean login() throws LoginException{

    if(_callback==null) 
      throw new LoginException(MESSAGES.format("COMMON_NO_CALLBACK"));

    try{        
      final String username = getUsername();
      final char [] password = getPassword();
        
      //call utility routines to extract the group names from Unix.
      final UnixProxyAuth unixProxyAuth = getLoginHelper();
      unixProxyAuth.logon(username, password);
      
      // Get the roles (groups)
      final String[] roles = unixProxyAuth.getGroups();
      
      // On Unix, having no groups is itself a login failure; a null array is treated the same as
      // an empty one.
      if (roles == null || roles.length <= 0) {
        LOG.warning(MESSAGES.format("LOGIN_FAILED_NO_ROLES", username));
      }else{
        // we have some roles
        final Set<String> roleSet = new HashSet<String>();
        for(String role: roles){
          // Group names are trimmed before use, so surrounding whitespace never reaches the role
          // principal.
          roleSet.add(role.trim());
          LOG.fine(" role: \""+role.trim()+"\""); 
        }
        _loginSuccess = true;
        _addedPrincipalSet.add(new UnixProxyPrincipal(username));
        _addedPrincipalSet.add(new CommonRolePrincipal(roleSet));

        storeSharedCredentials();
      }
      
      // Reaching here without success throws instead of returning false.
      if(!_loginSuccess){
        throw new SecLoginExceptionAuthenticationFailureWarningImpl(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS);
      }
        
      LOG.fine("Authentication succeeded for UnixProxyLoginModule");
      return _loginSuccess;
        
    }catch (LoginException e){
      LOG.fine(e.getMessage());
      throw e;
    }catch(Exception e){
      LOG.log(Level.SEVERE, e.getMessage(), e);
      throw new SecLoginExceptionAuthenticationFailureWarningImpl(e);
    }
    finally{
      cleanupLocalCredentials();
    }
  }

  /**
   * Wrapper around class constructor to just convert
   * exceptions into LoginException.
   * @return UnixProxyAuth
   * @throws LoginException if throwable thrown
   */
  private UnixProxyAuth getLoginHelper() throws LoginException{
    try {
        final UnixProxyAuth retval = new UnixProxyAuth();
        
        retval.checkVersion();
        return retval;
    } catch (Error e) {
        // Only missing classes or native libraries are converted to a LoginException; other
        // errors, including a version mismatch, propagate unchanged.
        if( !(e instanceof NoClassDefFoundError)
                && !(e instanceof UnsatisfiedLinkError)){
            throw e;
        }
        LOG.log(Level.SEVERE, e.getMessage(), e);
        throw new LoginException(MESSAGES.format("COMMON_MISSING_NATIVE_SHLIB"));
    }
  }

    
}
