/*
 * Holds the LDAP state of one login attempt, and LDAPLoginModule creates a new instance on each
 * login call. The constructor borrows an admin context from the pool. lookupUserDN then searches
 * for exactly one user entry, by certificate filter or by username filter. That search sets the
 * certificate flag, the username attribute and the search result that the bind methods read.
 * doCertificateBind or doCredentialBind then records the DN and its parsed Name, which the
 * account, expiration and role queries need. Those queries run over the admin context, and
 * userAccountControl is cached for all of them. close returns both contexts to the pool.
 */
package com.sybase.security.ldap;

import com.sybase.security.SecException;
import com.sybase.security.core.AuthenticationFailureWarning;
import com.sybase.security.internal.Message;
import com.sybase.security.internal.Messages;
import com.sybase.security.ldap.pool.LDAPConnectionPoolAdapter;
import com.sybase.security.ldap.pool.LDAPConnectionPoolException;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.CommunicationException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

class LDAPQueryHelper implements LDAPConst {

	final static private Logger LOG = Logger.getLogger( LDAPQueryHelper.class.getName() );
	final static private Messages MESSAGES = Messages.getInstance( LDAPQueryHelper.class );
	final static private Message USER_NOT_FOUND = MESSAGES.getMessage( "USER_NOT_FOUND" );
	final static private Message FILTER_NOT_UNIQUE = MESSAGES.getMessage( "FILTER_NOT_UNIQUE" );
	final static private Message NO_AUTH_SEARCH_BASE = MESSAGES.getMessage( "NO_AUTH_SEARCH_BASE" );
	final static private Message NO_CREDENTIALS_SUPPLIED = MESSAGES.getMessage( "NO_CREDENTIALS_SUPPLIED" );

	private LDAPConfig _config;
	/**
	 * Stays null unless doCredentialBind borrows it; close still passes it to the pool.
	 */
	private LdapContext _userCtx;
	/**
	 * Borrowed in the constructor and replaced when a search hits a CommunicationException.
	 */
	private LdapContext _adminCtx;
	private String _dn;
	/**
	 * Set only by the bind methods; account checks and role queries read it, so they must run
	 * after a bind.
	 */
	private Name _dnName;
	/**
	 * Cache flag for getUserAccountControl; _userAccountControl is 0 until the first fetch.
	 */
	private boolean _userAccountControlSet = false;
	private int _userAccountControl = 0;
	/**
	 * Either the callback's username or the attribute value read from the certificate search
	 * result.
	 */
	private String _authenticationUsername;
	private String _usernameAttribute;
	private boolean _certificateAvailable;
	/**
	 * The single hit of the user search; doCertificateBind reads the username attribute from it.
	 */
	private SearchResult _userRecordResults;
	private boolean _certificateAuthenticationEnabled;
	private LDAPConnectionPoolAdapter _ldapConnectionPool;

	LDAPQueryHelper( LDAPConfig config, boolean certAuthEnabled, LDAPConnectionPoolAdapter ldapConnectionPool ) throws LDAPAuthenticationFailureWarning, NamingException {
		_ldapConnectionPool = ldapConnectionPool;
		_config = config;
		_adminCtx = getCheckedAdminldapContext();
		_userCtx = null;
		_certificateAuthenticationEnabled = certAuthEnabled;
	}

	/**
	 * If the authentication was performed using a client certificate.
	 * 
	 * @return true if a client certificate is used for authentication
	 */
	boolean isCertificateAvailable() {
		return _certificateAvailable;
	}

	/**
	 * Searches the configured base and requires exactly one hit, whose name relative to the base
	 * is turned into a full DN.
	 */
	private String internalLookupUserDN( CredentialCallback callback,
			String filter, Object[] filterArgs, SearchControls controls )
			throws NamingException, LoginException,
			UnsupportedCallbackException, IOException {
		try {
			try {
				// Disable paged results to search for user DN
				if (((ExtendedLdapContext)_adminCtx).isUsePagingSet()) {
					_adminCtx.setRequestControls( LDAPTools.removePagedResultsControl( _adminCtx.getRequestControls() ) );
				}
				NamingEnumeration elist = _adminCtx.search( getSearchBase(), filter, filterArgs,
						controls );
				// No matching entry gives the same invalid-credentials code as a wrong password.
				if (!elist.hasMore()) {
					String msg = USER_NOT_FOUND.format( filter, getSearchBase() );
					throw new LDAPAuthenticationFailureWarning(
							AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS, msg );
				}
				_userRecordResults = (SearchResult) elist.next();
				// returned relative name to the search base
				String dn = LDAPTools
						.processStringFromLDAPServer( _userRecordResults.getName() )
						+ "," + getSearchBase();

				// A second hit means the filter is ambiguous; the enumeration is closed and the
				// login fails rather than picking one entry.
				if (elist.hasMore()) {
					elist.close();
					String msg = FILTER_NOT_UNIQUE.format( filter );
					throw new LDAPAuthenticationFailureWarning( msg );
				}

				return dn;
			} catch (CommunicationException ce) {
				// On connection loss the admin context is invalidated in the pool, a fresh one is
				// borrowed, and the whole lookup runs again.
				LOG.log( Level.INFO, MESSAGES.format (  "INVALIDATE_CONN_RETRY", ce.getMessage() ), ce);
				try{
					_ldapConnectionPool.invalidateLdapContext(_config, _adminCtx);
				}catch( LDAPConnectionPoolException e2 ){
					throw new LDAPAuthenticationFailureWarning( e2 );
				}
				// Cleared first, so that if re-borrowing throws, the finally block skips the
				// paging restore on the invalidated context.
				_adminCtx = null;
				_adminCtx = getCheckedAdminldapContext();
				// Caution: Unlikely corner case,however there is some risk that
				// this connection could deteriorate.
				return internalLookupUserDN( callback, filter, filterArgs,
						controls );
			}
		} finally{
			// Restores paging on the admin context after the search, whether it succeeded or
			// failed.
			if( _adminCtx != null && ((ExtendedLdapContext)_adminCtx).isUsePagingSet())
				_adminCtx.setRequestControls( LDAPTools.addPagedResultsControl( _adminCtx.getRequestControls(), true ) );
		}
	}

	String lookupUserDN( CredentialCallback callback ) throws NamingException,
			LoginException, UnsupportedCallbackException, IOException {

		// One slot, filled by the certificate path or the username path and bound to {0} in the
		// filter.
		Object[] filterArgs = new Object[1];
		String filter = null;
		_usernameAttribute = LDAPTools
				.getUsernameAttribute( _config );
		SearchControls controls = new SearchControls();
		controls.setSearchScope( _config._authenticationScope );

		// Check for a credential from a client certificate
		Certificate[] chain = callback.getCertificateChain();
		// Certificate mode needs both the setting and a supplied chain; chain[0] is used as the
		// client certificate.
		if (_certificateAuthenticationEnabled && (chain != null)) {
			filter = getCertificateAuthenticationFilter( (X509Certificate)chain[0], filterArgs );
			_certificateAvailable = true;
			// Only the username attribute is requested, because doCertificateBind reads it from
			// this result.
			if (_usernameAttribute == null) {
				// do not return default attributes
				controls.setReturningAttributes( new String[0] );
			} else {
				controls.setReturningAttributes( new String[] {_usernameAttribute} );
			}
		}

		// Falls back to the username when no certificate filter was built.
		if (filter == null) {
			// Authenticate via username/password
			String name = callback.getName();
			if (name != null) {
				if (_certificateAvailable) {
					LOG.info( MESSAGES.format( "NO_CERTIFICATE_TRYING_USERNAME" ) );
				}
				// The name is passed as a search argument instead of being spliced in; for example
				// "(uid={uid})" becomes "(uid={0})".
				filter = LDAPTools.replace( _config._authenticationFilter, "{uid}", "{0}" );
				// the search escapes its filter arguments
				filterArgs[0] = name;
				// do not return any attributes
				controls.setReturningAttributes( new String[0] );
			}
		}

		// Neither a certificate nor a name was supplied.
		if (filter == null) {
			String msg = NO_CREDENTIALS_SUPPLIED.format();
			throw new LDAPAuthenticationFailureWarning( AuthenticationFailureWarning.FAILURE_CODE_UNSPECIFIED, msg );
		}

		LOG.fine( "authentication filter = " + filter );
		// The argument is not a String when it holds the encoded certificate bytes.
		LOG.fine( "filter arg = "
				+ (filterArgs[0] instanceof String ? filterArgs[0] : "binary value") );
		return internalLookupUserDN( callback, filter, filterArgs, controls );
	}

	void close() throws LDAPConnectionPoolException {
		// The admin context is returned first, then the user context, which may be null.
		_ldapConnectionPool.returnLdapContext( _config, _adminCtx );
		_ldapConnectionPool.returnLdapContext( _config, _userCtx );
	}

	void populateSubjectRoles( Set principalSet ) throws NamingException {
		// Uses _dn from a bind, so it must be called after doCertificateBind or doCredentialBind.
		LDAPTools.populateSubjectRoles( _adminCtx, _dn, principalSet, _config );
	}

	void populateSubjectRoles( String dn, Set ldapRoles ) throws NamingException {
		LDAPTools.populateSubjectRoles( _adminCtx, dn, ldapRoles, _config );
	}

	Date getPasswordExpirationDate() throws Exception {
		// Shares the cached userAccountControl with isAccountLocked and isAccountDisabled.
		return LDAPTools.getPasswordExpirationDate(_config, _dn, _dnName, _adminCtx, getUserAccountControl());
	}

	boolean isAccountLocked() throws NamingException {
		return LDAPTools.isAccountLocked(_config, _dnName, _adminCtx, getUserAccountControl());
	}

	boolean hasAccountExpired() throws NamingException {
		return LDAPTools.hasAccountExpired( _config, _dnName, _adminCtx );
	}

	@SuppressWarnings("rawtypes")
	void doCertificateBind( String dn ) throws NamingException, SecException {
		_dn = dn;

		// Parse the dn into a Name
		NameParser ldapParser = _adminCtx.getNameParser( "" );
		_dnName = ldapParser.parse( _dn );

		_authenticationUsername = LDAPTools.getUsernameAttributeValue( _usernameAttribute,
				_userRecordResults.getAttributes() );
	}

	/**
	 * Authenticates by borrowing a user context from the pool with the password. "simple" binds as
	 * the DN, and "DIGEST-MD5" binds as the DN or as the username depending on the format setting.
	 * Any other method throws IllegalStateException.
	 */
	void doCredentialBind( String dn, String username, char[] pwd )
			throws IllegalStateException, LDAPAuthenticationFailureWarning,
			NamingException, LDAPConnectionPoolException {
		_dn = dn;
		// Parse the dn into a Name
		NameParser ldapParser = _adminCtx.getNameParser( "" );
		_dnName = ldapParser.parse( _dn );
		_authenticationUsername = username;

		if (_config._authenticationMethod.equals( "simple" )) {
			_userCtx = _ldapConnectionPool.borrowLdapContext( _config, _dn, pwd, false );
		} else if (_config._authenticationMethod
				.equals( "DIGEST-MD5" )) {
			String uid = _dn; // DN authentication format
			if (_config._digestMD5AuthenticationFormat
					.equals( "Username" )) {
				uid = _authenticationUsername;
			}
			_userCtx = _ldapConnectionPool.borrowLdapContext( _config, uid, pwd, false );
		} else {
			throw new IllegalStateException( "invalid authentication method "
					+ _config._authenticationMethod );
		}
	}

	boolean isAccountDisabled() throws NamingException {
		return LDAPTools.isAccountDisabled( _config, _dnName, _adminCtx, getUserAccountControl() );
	}

	/**
	 * Fetched at most once per helper; for example, isAccountDisabled followed by isAccountLocked
	 * query the server only once. _dnName must already be set.
	 */
	int getUserAccountControl() {
		if (!_userAccountControlSet) {
			_userAccountControl = LDAPTools.getUserAccountControl( _dnName,
					_adminCtx );
			_userAccountControlSet = true;
		}
		return _userAccountControl;
	}

	String getAuthenticationUsername() {
		return _authenticationUsername;
	}

	/**
	 * Any borrowing failure is logged and rethrown as a BIND_ERROR authentication failure.
	 */
	private LdapContext getCheckedAdminldapContext() throws LDAPAuthenticationFailureWarning {
		try {
			return _ldapConnectionPool.borrowLdapContext( _config, true );
		} catch (Exception e) {
			LOG.log( Level.WARNING, e.getMessage(), e );
			String msg = MESSAGES.format( "BIND_ERROR" );
			throw new LDAPAuthenticationFailureWarning( msg, e );
		}
	}

	/**
	 * Builds the certificate authentication filter. If a mapped attribute of the certificate
	 * subject DN is found, its value is used; otherwise the binary certificate value is used.
	 * 
	 * @param cert
	 *            the client certificate
	 * @param filterArgs
	 *            receives the filter argument
	 * @throws LoginException
	 */
	private String getCertificateAuthenticationFilter( X509Certificate cert, Object[] filterArgs )
			throws LoginException {

		// Default filter: {certattr} becomes the configured CSI.Certificate attribute, and the
		// argument is the encoded certificate.
		String filter = LDAPTools.replace(
				_config._certificateAuthenticationFilter, "{certattr}",
				_config._attributes.get( "CSI.Certificate" ) );

		try {
			filterArgs[0] = cert.getEncoded();
		} catch (CertificateEncodingException e) {
			LOG.log( Level.FINE, e.getMessage(), e );
			throw new LDAPAuthenticationFailureWarning( e );
		}
		// Check for an attribute from the certificate to attribute mapping
		if (_config._ldapAttributes.length != _config._certAttributes.length) {
			String msg = MESSAGES.format( "INCORRECT_CERTIFICATE_TO_LDAP_ATTR_MAP" );
			LOG.warning( msg );
			throw new LDAPAuthenticationFailureWarning( msg );
		}
		// The first configured certificate attribute found in the subject DN wins. For example,
		// with certAttributes {"CN"} and ldapAttributes {"uid"}, the subject "CN=user1,O=Org" sets
		// {certattr} to uid and the argument to "user1".
		if (_config._certAttributes.length != 0) {
			try {
				List dnAttrs = LDAPTools.parseDN( cert
						.getSubjectDN().getName() );
				boolean found = false;
				for (int i = 0; (i < _config._certAttributes.length) && !found; ++i) {
					String attrkey = _config._certAttributes[i];
					for (Iterator it = dnAttrs.iterator(); it.hasNext();) {
						Map map = (Map) it.next();
						// parseDN lower-cases the keys
						if (!map.containsKey( attrkey.toLowerCase() )) {
							continue;
						}
						String value = (String) map.get( attrkey.toLowerCase() );
						String ldapAttr = _config._ldapAttributes[i];
						filter = LDAPTools.replace(
								_config._certificateAuthenticationFilter,
								"{certattr}", ldapAttr );
						filterArgs[0] = value;
						found = true; // found, break out of both loops
						break;
					}
				}
			} catch (LDAPTools.ParseException e) {
				// A subject DN that cannot be parsed leaves the binary-certificate filter in
				// place.
				LOG
						.log( Level.FINE,
								"Error parsing the certificateDN. Authenticate using the certificate binary",
								e );
			}
		}
		return filter;
	}

	private String getSearchBase() throws LoginException  {
		String base = _config._authenticationSearchBase;
		// Without a search base no user can be found, so the login fails.
		if (base == null){
			throw new LDAPAuthenticationFailureWarning(NO_AUTH_SEARCH_BASE.format());
		}
		return base;
	}

	/**
	 * Callback interface for standard callbacks
	 */
	interface CredentialCallback {
		String getName() throws LoginException, UnsupportedCallbackException,
				IOException;

		Certificate[] getCertificateChain() throws LoginException, UnsupportedCallbackException,
		IOException;
	}

}
