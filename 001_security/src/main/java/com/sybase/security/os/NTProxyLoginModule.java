package com.sybase.security.os;

import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.BasicSecNamePrincipal;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * The Windows Proxy LoginModule implements secure proxy authentication.
 * It assumes that a privileged process has access to the login information
 * of a particular user in order to authenticate this user in another identity
 * system.
 * @hide
 */
public class NTProxyLoginModule extends AbstractLoginModule {
  private static final Logger LOG = Logger.getLogger(NTProxyLoginModule.class.getName());
  private static final Messages MESSAGES = Messages.getInstance(NTProxyLoginModule.class);

  /**
   * Domain used when none is extracted from the username.
   */
  private String _defaultDomain;
  
  /**
   * If trusted authentication is required, but the server does not have the
   * password to perform LogonUser(), authentication must occur on a machine which
   * does have the password.  
   * 
   * This option supports defining a single "authentication server" which all
   * client servers will use to perform proxy authentication.
   */
  private String _defaultAuthenticationServer;
  
    /**
  * If true, automatically extract the domain name from the username.
  * If extractDomainFromUsername is true, and no domain can be found in the
  * username, the defaultDomain name is used to perform the logonUser().
  */
  private boolean _extractDomainFromUsername;
  
  /**
   * If true, will fail login if no roles are retrieved from the operating
   * system.
   */
  private boolean _failAuthenticationIfNoRoles;

  @SuppressWarnings("unchecked")
  public void initialize(Subject subject, CallbackHandler callback, Map sharedState, Map options) {
    super.initialize(subject, callback, sharedState, options);
    
    // Both the default domain and the authentication server are null when their options are
    // absent.
    _defaultDomain = OptionMapHelper.getStringOption(options, NativeConst.PROP_NT_DEFAULTDOMAIN, null);
    _defaultAuthenticationServer = OptionMapHelper.getStringOption(options, NativeConst.PROP_NT_DEFAULTAUTHENTICATIONSERVER, null);
    _extractDomainFromUsername = OptionMapHelper.getBooleanOption(options, NativeConst.PROP_NT_EXTRACTDOMAINFROMUSERNAME, NativeConst.PROP_NT_EXTRACTDOMAINFROMUSERNAME_DEFAULT);
    _failAuthenticationIfNoRoles = OptionMapHelper.getBooleanOption(options, NativeConst.PROP_NT_FAIL_AUTHENTICATION_IF_NO_ROLES, NativeConst.PROP_NT_FAIL_AUTHENTICATION_IF_NO_ROLES_DEFAULT);
  }

  /**
   * <p>Log in locally (user based)
   * <p>Gives preference to credentials bound to the thread
   * @throws javax.security.auth.login.LoginException on unexpected login failure (e.g. configuration wrong, password wrong,
   *                                        etc).   Throws SecLoginExceptionAuthenticationFailureWarningImpl if user not authorized to login.
   */
  public boolean login() throws LoginException {

    if (_callback == null) {
      throw new LoginException(MESSAGES.format("COMMON_NO_CALLBACK"));
    }

    NTProxyAuth ntProxyAuth = null;
    try {
      final String username = getUsername();
      final char[] password = getPassword();
      
      // The default domain is used unless extraction is enabled and the username contains "@".
      String domain = _defaultDomain;
      LOG.fine("default domain: "+domain);
      
      String usernameWithoutDomain = username;
      
      if(_extractDomainFromUsername){
        int atSignLocation = 0;
        // split off the domain after the "@"
        LOG.fine("Attempting to extract domain from username...");
        // Splits at the first "@": "alice@SALES" logs on as "alice" in domain "SALES".
        atSignLocation = username.indexOf("@"); 
        if(atSignLocation!=-1){
          domain= username.substring(atSignLocation+1);
          usernameWithoutDomain = username.substring(0,atSignLocation);
          LOG.fine("authentication domain: "+domain);
          LOG.fine("usernameWithoutDomain: "+usernameWithoutDomain);
        }else{
          LOG.fine("authentication domain: "+domain);
          LOG.fine("username"+usernameWithoutDomain);
        }
      }

      //call utility routines to extract the group names from NT.
      ntProxyAuth = getLoginHelper();
      try{
            ntProxyAuth.logon(usernameWithoutDomain, password, domain);
      }catch(javax.security.auth.login.FailedLoginException e){
          LOG.warning(MESSAGES.format("AUTHENTICATION_FAILED", new Object[]{usernameWithoutDomain,domain,e.getMessage()}));
          // Rejected credentials become the module's authentication-failure warning exception, not
          // the raw FailedLoginException.
          throw new SecLoginExceptionAuthenticationFailureWarningImpl(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS);
      }
      
      // mark login as success as we have logged into the operating system successfully
      LOG.fine("Authentication successful. Checking roles");
      // Success is set once the logon returns, so by default a user with no groups still
      // authenticates.
      _loginSuccess = true;
      
      // Get the roles (groups)
      final Set<String> roles = ntProxyAuth.getGroupNames();
        if (roles.isEmpty()) {
            LOG.fine("No roles retrieved");
            // Only with failAuthenticationIfNoRoles does an empty group set fail the login, with
            // the same warning exception as the Unix module.
            if(_failAuthenticationIfNoRoles){
                LOG.warning(MESSAGES.format("LOGIN_FAILED_NO_ROLES", username));
                _loginSuccess = false;
                throw new SecLoginExceptionAuthenticationFailureWarningImpl(AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS);
            }
            
        }
        else {
          _addedPrincipalSet.add(new CommonRolePrincipal(roles));

          for (String role : roles) {
            LOG.fine(" role: " + role);
          }
        }

      if (_loginSuccess) {
        LOG.fine("Authentication succeeded for NTProxyLoginModule");

        // add a user principal
        _addedPrincipalSet.add(new NTProxyPrincipal(usernameWithoutDomain, domain));
        // This principal keeps the username exactly as supplied, including any "@domain" suffix.
        _addedPrincipalSet.add(new NtProxyUserPrincipal(username));

        // save the login helper
        _addedPrivateCredentialSet.add(new NTProxyCredential(ntProxyAuth));

        storeSharedCredentials();
      }

      return _loginSuccess;
    }
    catch (LoginException e) {
      LOG.fine(e.getMessage());
      throw e;
    }
    catch (Exception e) {
      LOG.log(Level.WARNING, e.getMessage(), e);
      throw new SecLoginExceptionAuthenticationFailureWarningImpl(e);
    }
    finally {
      // Runs on every path, including failures, to clear the locally held username and password.
      cleanupLocalCredentials();
    }
  }

    /**
     * Wrapper around class constructor to just convert
     * exceptions into LoginException.
     * @return NTProxyAuth
     * @throws LoginException if throwable thrown
     */
    private NTProxyAuth getLoginHelper() throws LoginException{
        try {
            final NTProxyAuth retval = new NTProxyAuth();
            retval.checkVersion();
            retval.setAuthenticationServer(_defaultAuthenticationServer);
            return retval;
        } catch (Error e) {
            // Only a missing class or native library becomes a LoginException; a version mismatch
            // Error still propagates.
            if( !(e instanceof NoClassDefFoundError)
                    && !(e instanceof UnsatisfiedLinkError)){
                throw e;
            }
            LOG.log(Level.SEVERE, e.getMessage(), e);
            throw new LoginException(MESSAGES.format("COMMON_MISSING_NATIVE_SHLIB"));
        }
    }
    
    /**
     * Fully qualified username Principal for JAAS-CSI.
     */
    public static class NtProxyUserPrincipal extends BasicSecNamePrincipal{
        public NtProxyUserPrincipal(final String name) {
            super(name);
        }
    }
    
}
