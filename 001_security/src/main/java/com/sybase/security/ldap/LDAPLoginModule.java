/*
 * Authenticates a login against an LDAP directory. initialize builds the configuration around the
 * connection pool found in shared state, and it must run before login. login creates a query
 * helper, which borrows an admin context. The helper finds the user's DN from a client certificate
 * or a username, then either records the certificate match or binds with the password, and bind
 * errors are mapped to failure codes. On success, role, DN and username principals are added and
 * the instance and credentials are stored. The helper is closed, and local credentials are
 * cleared, once login gets past the null-callback check.
 */
package com.sybase.security.ldap;

import com.sybase.security.SecException;
import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.PasswordExpirationWarningImpl;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.ProviderServices;
import com.sybase.security.provider.SecConfigurationValidatingProvider;
import com.sybase.security.provider.SecProviderPersistence;
import com.sybase.security.provider.SecWarningImpl;

import java.io.IOException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.PartialResultException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.ldap.LdapReferralException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Login module to authenticate the credentials by connecting and performing queries to an
 * LDAP server. <br>
 */
public class LDAPLoginModule extends AbstractLoginModule implements LDAPConst,
		ProviderInfo, SecProviderPersistence, SecConfigurationValidatingProvider {

	private final static Logger LOG = Logger.getLogger( LDAPLoginModule.class.getName() );
	private final static Messages MESSAGES = Messages.getInstance( LDAPLoginModule.class );
	/**
	 * Formatted with the class name of the callback the handler could not serve, in both places
	 * login catches UnsupportedCallbackException.
	 */
	private final static Message UNSUPPORTED_CALLBACK = MESSAGES.getMessage( "UNSUPPORTED_CALLBACK" );

	/**
	 * Configuration options of this login module.
	 */
	private LDAPConfig _config;

	/**
	 * Container services
	 */
	private ProviderServices _providerServices;
	
	/**
	 * Taken from shared state in initialize and handed to the config and to each query helper that
	 * login creates.
	 */
	private LDAPConnectionPoolAdapter _ldapConnectionPool;

	@SuppressWarnings( { "unchecked", "rawtypes" } )
	public void initialize( Subject subject, CallbackHandler callbackHandler,
			Map sharedState, Map options ) {
		// Must run first: the next lines read _sharedState, which this class never assigns itself.
		super.initialize( subject, callbackHandler, sharedState, options );
		_ldapConnectionPool = LDAPTools.retrieveLDAPConnectionPool(_sharedState);
		_config = new LDAPConfig( options, LDAPLoginModule.class, _ldapConnectionPool, false );
		// activateContext, deactivateContext and storeInstance later go through this same config
		// against the shared-state map.
		_config.registerInstance( sharedState, this );
		// Used in login only to attach warnings (password expiration, role retrieval errors) to
		// this provider.
		_providerServices = ((ProviderServices) _sharedState
				.get( "CSI.providerServices" ));

		// For any property that were ignored we would want to log a warning message
		if (_config.isLdapMaxActiveOptionIgnored()) {
			String msg = MESSAGES.format("MAX_ACTIVE_CONFIG_OPTION_IGNORED");
			LOG.log(Level.WARNING, msg);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void activateContext( Map sharedState ) throws SecException {
		_config.activateInstance( sharedState, this );
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void deactivateContext( Map sharedState )
			throws SecException {
		_config.deactivateInstance( sharedState, this );
	}

	/**
	 * Authenticates the user against the LDAP server, either by client certificate or by
	 * username and password.
	 */
	public boolean login() throws LoginException {
		// Reset so that any exit before the end of the try block reports failure, even on a
		// repeated call.
		_loginSuccess = false;

		// Without a callback handler there is no name, password or certificate to read, so login
		// returns false instead of throwing.
		if (_callback == null) {
			LOG
					.fine( "No credentials provided through callback (null callback) so authentication fails" );
			return _loginSuccess;
		}
		try {
			// The constructor borrows the admin context, so a pool failure is thrown before the
			// inner try, and close is not reached for a helper that was never built.
			final LDAPQueryHelper ldq = new LDAPQueryHelper( _config, _certificateAuthenticationEnabled, _ldapConnectionPool );
			try {
				// Lets the helper ask for the name or the certificate chain only when it needs
				// them, so it decides between certificate and username mode.
				LDAPQueryHelper.CredentialCallback callback = new LDAPQueryHelper.CredentialCallback() {
					public String getName() throws UnsupportedCallbackException, IOException {
						return getUsername();
					}

					public Certificate[] getCertificateChain() {
						return LDAPLoginModule.this.getCertificateChain();
					}
				};

				// The lookup also chooses the mode: isCertificateAvailable is true once a client
				// certificate chain was supplied with certificate authentication enabled.
				String dn = ldq.lookupUserDN( callback );
				if (ldq.isCertificateAvailable()) {
					LOG.fine( "authenticating user with dn (cert): " + dn );
					// No password bind happens here; doCertificateBind only parses the DN and
					// reads the username from the search result.
					ldq.doCertificateBind( dn );
				} else { // credential based authentication
					LOG.fine( "authenticating user with dn (username/pw): " + dn );
					try {
						// Borrows a user context with the password; a rejected bind surfaces as
						// AuthenticationException.
						ldq.doCredentialBind( dn, getUsername(), getPassword() );
						// A successful bind is still refused when the user-account-control flags
						// say the account is disabled.
						if (_config._useUserAccountControlAttr && ldq.isAccountDisabled()) {
							throw new LDAPAuthenticationFailureWarning( AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_DISABLED, null );
						}
					} catch (UnsupportedCallbackException e) {
						String msg = UNSUPPORTED_CALLBACK.format( e.getCallback()
								.getClass().getName() );
						throw new LDAPAuthenticationFailureWarning(
								msg );
					} catch (AuthenticationException e) {
						LOG.log( Level.INFO, e.getMessage(), e );
						String cause = LDAPTools
								.getExceptionMessage( e );
						// Kept when none of the message or account checks below match.
						int code = AuthenticationFailureWarning.FAILURE_CODE_UNSPECIFIED;
						
						// In user-account-control mode the server's error text is searched for a
						// sub-code: "data 532" means password expired, "data 52e" means invalid
						// credentials.
						if (_config._useUserAccountControlAttr) {
							/* 532 */
							if (cause.indexOf( "AcceptSecurityContext error, data 532" ) != -1) {
								// The key is set (with a null value) and the instance stored
								// before throwing, so the expired-password mark stays in shared
								// state despite the failed login.
								_sharedState.put( SerializableSharedKeys.PASSWORD_IS_EXPIRED, null );
								_config.storeInstance( _sharedState, this );
								code = AuthenticationFailureWarning.FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE;
								throw new LDAPAuthenticationFailureWarning( code, cause );
							}
							/* 52e */
							else if (cause.indexOf( "AcceptSecurityContext error, data 52e" ) != -1) {
								code = AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS;
								throw new LDAPAuthenticationFailureWarning( code, cause );
							}
						} else {
							// Otherwise plain message text is matched; for example a cause
							// containing "Invalid Credentials" fails at once with
							// FAILURE_CODE_INVALID_CREDENTIALS.
							if (cause.indexOf( "password expired" ) != -1) {
								_sharedState.put( SerializableSharedKeys.PASSWORD_IS_EXPIRED, null );
								_config.storeInstance( _sharedState, this );
								code = AuthenticationFailureWarning.FAILURE_CODE_PASSWORD_EXPIRED_CAN_CHANGE;
								throw new LDAPAuthenticationFailureWarning( code, cause );
							} else if (cause.indexOf( "Invalid Credentials" ) != -1) {
								code = AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS;
								throw new LDAPAuthenticationFailureWarning( code, cause );
							}
						}
						
						// When no text rule threw, the account state is queried in order (expired,
						// disabled, locked), and the first match wins; the last branch is reached
						// only in user-account-control mode, when the text has "Invalid
						// Credentials" but not "data 52e".
						if (ldq.hasAccountExpired()) {
							code = AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_EXPIRED;
						} else if (ldq.isAccountDisabled()) {
							code = AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_DISABLED;
						} else if (ldq.isAccountLocked()) {
							code = AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_LOCKED;
						} else if (cause.indexOf( "Invalid Credentials" ) != -1) {
							code = AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS;
						}

						throw new LDAPAuthenticationFailureWarning( code, cause );
					} catch (InvalidAttributeValueException e) {
						LOG.log( Level.FINE, e.getMessage(), e );
						// The locked check is made only outside user-account-control mode;
						// otherwise the exception itself is wrapped.
						if (!_config._useUserAccountControlAttr) {
							if (ldq.isAccountLocked()) {
								throw new LDAPAuthenticationFailureWarning(
										AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_LOCKED, null );
							}
						}
						throw new LDAPAuthenticationFailureWarning( e );
					} catch (OperationNotSupportedException e) {
						LOG.log( Level.FINE, e.getMessage(), e );
						// Same pattern as above, with the disabled check in place of the locked
						// check.
						if (!_config._useUserAccountControlAttr) {
							if (ldq.isAccountDisabled()) {
								throw new LDAPAuthenticationFailureWarning(
										AuthenticationFailureWarning.FAILURE_CODE_ACCOUNT_DISABLED, null );
							}
						}
						throw new LDAPAuthenticationFailureWarning( e );
					}
					// Report the password expiration date as a warning
					try {
						// Fetched only after a successful password bind; any failure is logged at
						// FINE and does not fail the login.
						Date date = ldq.getPasswordExpirationDate();
						_providerServices.addWarning( this, new PasswordExpirationWarningImpl( date ) );
					} catch (Exception e) {
						LOG.log( Level.FINE, "Error retrieving password expiration date: " + e.getMessage(), e );
					}
				}
				try{
					// Runs in both modes; a NamingException becomes a provider warning and the
					// login still succeeds.
					ldq.populateSubjectRoles( _addedPrincipalSet );
				} catch (NamingException e){
					String msg = MESSAGES.format("ERROR_RETRIEVING_ROLES");
					LOG.log(Level.WARNING, msg, e);
					_providerServices.addWarning( this, new SecWarningImpl (msg ) );
				}
				// Add the dn and username principals once the roles have been retrieved
				_addedPrincipalSet.add( new LDAPDNPrincipal( dn ) );
				_addedPrincipalSet.add( new LDAPUsernamePrincipal( ldq.getAuthenticationUsername() ) );

				// Both stores run before _loginSuccess is set, so if either throws, the outer
				// handlers turn it into a failure.
				_config.storeInstance( _sharedState, this );
				storeSharedCredentials();
				_loginSuccess = true;
			} finally {
				// Returns the admin and user contexts to the pool on every path after the helper
				// was built.
				ldq.close();
			}
		} catch (LoginException e) {
			// LoginExceptions pass through unchanged, so the failure codes chosen above reach the
			// caller.
			throw e;
		} catch (LdapReferralException e) {
			LOG.log( Level.WARNING, e.getMessage(), e );
			// A referral from the server is reported with the ENABLE_REFERRAL message, with the
			// original exception attached.
			String msg = MESSAGES.format( "ENABLE_REFERRAL" );
			throw new LDAPAuthenticationFailureWarning( msg, e );
		} catch (PartialResultException e) {
			LOG.log( Level.WARNING, e.getLocalizedMessage(), e );
			String msg = MESSAGES.format( "OPERATION_NOT_COMPLETED" );
			throw new LDAPAuthenticationFailureWarning( msg, e );
		} catch (UnsupportedCallbackException e) {
			String msg = UNSUPPORTED_CALLBACK.format( e.getCallback()
					.getClass().getName() );
			throw new LDAPAuthenticationFailureWarning( msg );
		} catch (Exception ex) {
			LOG.log( Level.WARNING, ex.getMessage(), ex );
			// The connection pool wraps its own warning (such as a blank password's); it keeps its code.
			if (ex.getCause() instanceof LDAPAuthenticationFailureWarning) {
				throw (LDAPAuthenticationFailureWarning) ex.getCause();
			}
			throw new LDAPAuthenticationFailureWarning( ex );
		} finally {
			// Runs on success and on failure, so local credentials never outlive the call.
			cleanupLocalCredentials();
		}

		return _loginSuccess;
	}

	public String getProviderDescription() {
		return MESSAGES.format( "AUTHENTICATION_PROVIDER_DESCRIPTION" );
	}

	public String getProviderVersion() {
		return "Sybase Common Security Client API version 4.4.2";
	}

	public List<ConfigurationProblem> validateConfiguration( Map<String, String> configuration ) throws SecException {
		
		// Static check using the same false flag as the LDAPConfig built in initialize.
		return LDAPConfig.validateConfiguration( configuration, false );
	}

}
