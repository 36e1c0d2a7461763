package com.sybase.security.core;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.BasicSecNamePrincipal;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderInfo;
import com.sybase.security.provider.SecConfigurationValidatingProvider;
import com.sybase.security.provider.SecLoginExceptionAuthenticationFailureWarningImpl;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * A Pluggable Authentication Module for SYSSEC authentication that authenticates a single
 * user that is statically set in this module's configuration.
 * <p>
 * The following options are read by this module:
 * <ul>
 * <li><code>username</code> - defines the user to be authenticated.</li>
 * <li><code>password</code> - defines the expected password, encoded in the format
 * produced by {@link PasswordUtils} (for example <code>{TXT}</code> clear text or a
 * salted digest).</li>
 * <li><code>roles</code> - Optional - define a comma separated set of roles to be associated to 
 * the authenticated user.</li>
 * </ul>
 */
public class PreConfiguredUserLoginModule extends AbstractLoginModule
		implements
			ProviderInfo,
			SecConfigurationValidatingProvider
{
	private static final Logger LOG = Logger
			.getLogger(PreConfiguredUserLoginModule.class.getName());

	private static final Messages MESSAGES = Messages
			.getInstance(PreConfiguredUserLoginModule.class);

	/** Options to be specified when configuring provider */

	/** Option used to define the single users name */
	public static final String PRECONFIG_USERNAME_OPTION = "username";

	/**
	 * Option used to define the encoded password associated to the configured
	 * user.
	 */
	public static final String PRECONFIG_PASSWORD_OPTION = "password";

	/**
	 * Optional Option used to defined any (comma separate) roles the user is to
	 * be associated with.
	 */
	public static final String PRECONFIG_ROLES_OPTION = "roles";

	/** Name of the configured user */
	private String _username;

	/** password associated to the User */
	private String _configuredPasswordValue;

	/** role information */
	private String _roles;

	/**
	 * Validate the configuration for this provider.
	 * 
	 * @see SecConfigurationValidatingProvider
	 */
	public List<ConfigurationProblem> validateConfiguration(
			Map<String, String> configuration) throws SecException
	{
		List<ConfigurationProblem> problemSet = new ArrayList<ConfigurationProblem>();

		String username = OptionMapHelper.getStringOption(configuration,
				PRECONFIG_USERNAME_OPTION, null);
		String encodedPassword = OptionMapHelper.getStringOption(configuration,
				PRECONFIG_PASSWORD_OPTION, null);

		// A missing or empty username is reported; when the password is absent, this is the only
		// check made.
		if (username == null || username.length() == 0)

		{
			String problemSource = "username";
			ConfigurationProblem cfgProblem = new ConfigurationProblem(
					ConfigurationProblem.Severity.ERROR, problemSource, MESSAGES
							.format("USERNAME_EMPTY"));
			problemSet.add(cfgProblem);
		}

		if (encodedPassword == null)
		{
			return problemSet; // username validity has been checked and nothing
			// else to do here
		}

		// An empty password ends validation at once, since there is no format or algorithm to
		// inspect.
		if (encodedPassword.length() == 0)
		{
			String problemSource = "password";
			ConfigurationProblem cfgProblem = new ConfigurationProblem(
					ConfigurationProblem.Severity.ERROR, problemSource, MESSAGES
							.format("PASSWORD_EMPTY"));
			problemSet.add(cfgProblem);
			return problemSet;
		}

		// Check specified password has legal encoding and algorithm
		String algorithm = PasswordUtils
				.extractEncodingAlgorithm(encodedPassword);

		// An invalid format is reported, and the algorithm check below is skipped because the
		// algorithm is null.
		if (algorithm == null)
		{
			String problemSource = "password";
			ConfigurationProblem cfgProblem = new ConfigurationProblem(
					ConfigurationProblem.Severity.ERROR, problemSource, MESSAGES
							.format("PASSWORD_INVALID_FORMAT"));
			problemSet.add(cfgProblem);
		}
		try
		{
			// TXT is not a digest algorithm, so it is not checked
			if (algorithm == null
					|| algorithm.equals(PasswordUtils.CLEARTEXT_HASH_ALGORITHM))
			{
				//
			}
			else
			{
				// Called only for its side effect: an unknown algorithm throws, and that is
				// reported as a problem.
				PasswordUtils.getMessageDigest(algorithm); // SHA 256 SHA1 etc
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			String problemSource = "password";
			ConfigurationProblem cfgProblem = new ConfigurationProblem(
					ConfigurationProblem.Severity.ERROR, problemSource, MESSAGES.format(
							"PASSWORD_INVALID_ALGORITHM", algorithm));
			problemSet.add(cfgProblem);
		}
		return problemSet;
	}

	/** {@inheritDoc} */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options)
	{

		super.initialize(subject, callbackHandler, sharedState, options);

		// Retrieve the username specified in the options.
		_username = OptionMapHelper.getStringOption(options,
				PRECONFIG_USERNAME_OPTION, null);
		_configuredPasswordValue = OptionMapHelper.getStringOption(options,
				PRECONFIG_PASSWORD_OPTION, null);
		_roles = OptionMapHelper.getStringOption(options,
				PRECONFIG_ROLES_OPTION, null);
	}

	/** {@inheritDoc} */
	@Override
	public boolean login() throws LoginException
	{
		// In simple login, always start with the login failing. The only way for
		// the
		// login to succeed is if the username and password supplied by the user
		// match
		// the ones that were defined for this provider at configuration time.
		_loginSuccess = false;

		// During the login phase it is necessary to interrogate the supplied
		// callback
		// handler for the username and password. If the callback handler is not
		// supplied
		// then log a fine message and fail the login.
		if (_callback == null)
		{
			LOG.fine("Null callback supplied to the login method");
			return _loginSuccess;
		}

		try
		{
			// Attempt to obtain the username and password information from the
			// callback handler.
			String username = getUsername();

			char[] password = getPassword();

			// An empty username or an empty password is refused before any comparison. A null
			// password array would throw here and be caught below.
			if (username == null || username.length() == 0
					|| password.length == 0)
			{
				// Not legal, to use anonymous/unauthenticated access ie without
				// a
				// password.
				LOG.fine("Anonymous authentication not supported");
				return _loginSuccess;
			}

			// checkPassword throws if no password was configured, and that surfaces through the
			// generic catch as a failure.
			if (username.equals(_username)
					&& PasswordUtils.checkPassword(password,
							_configuredPasswordValue))
			{
				// Login succeeded. Add a principal for the authenticated user.
				_addedPrincipalSet.add(new PreConfigUserPrincipal(username));
				if (_roles != null && _roles.trim().length() != 0)
				{
					// Example: " admin, user " gives the roles "admin" and "user" after trimming.
					// Duplicate roles collapse when they are added to the principal set.
					String[] assignedRoles = _roles.split(",");

					for (String role : assignedRoles)
					{
						_addedPrincipalSet.add(new PreConfigUserRolePrincipal(
								role.trim()));
					}
				}

				// Now make the client's credentials available to later login
				// modules
				storeSharedCredentials();
				_loginSuccess = true;
				LOG.fine("User " + username + " successfully authenticated");
			}
			else
			{
				// Login failed - the supplied username and/or password did not
				// match up with what was defined at provider configuration
				// time.
				throw new SecLoginExceptionAuthenticationFailureWarningImpl(
						AuthenticationFailureWarning.FAILURE_CODE_INVALID_CREDENTIALS);
			}
		}
		catch (UnsupportedCallbackException uce)
		{
			LOG.log(Level.WARNING, MESSAGES.format("UNSUPPORTED_CALLBACK", uce
					.getCallback().getClass().getName()));
			throw new SecLoginExceptionAuthenticationFailureWarningImpl(uce
					.getLocalizedMessage());
		}
		catch (LoginException e)
		{
			LOG.warning("Authentication failed " + e.getLocalizedMessage());
			// Rethrown unchanged so that the failure exception created above is not wrapped a
			// second time by the generic catch.
			throw e;
		}
		catch (Exception e)
		{
			LOG.warning("Authentication failed " + e.getLocalizedMessage());
			throw new SecLoginExceptionAuthenticationFailureWarningImpl(e
					.getLocalizedMessage());
		}
		finally
		{
			// This ensures that the username and password held locally is
			// cleared.
			cleanupLocalCredentials();
		}
		//
		// Reflect whatever has ultimately happened above in the return value.
		return _loginSuccess;
	}

	public static class PreConfigUserPrincipal extends BasicSecNamePrincipal
	{
		/**
		 * Construct the Principal with information about the authenticated
		 * user.
		 * 
		 * @param name
		 *            Name of the principal.
		 */
		public PreConfigUserPrincipal(final String name)
		{
			super(name);
		}
	}

	public static class PreConfigUserRolePrincipal implements Principal,
			Serializable, RoleCheck
	{
		private final String _name;

		PreConfigUserRolePrincipal(final String name)
		{
			_name = name;
		}

		public String getName()
		{
			return _name;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object o)
		{
			if (false == (o instanceof PreConfigUserRolePrincipal))
				return false;
			PreConfigUserRolePrincipal prin = (PreConfigUserRolePrincipal) o;
			// Equality and the hash depend only on the name, which must not be null, because
			// hashCode dereferences it.
			return prin._name.equals(_name);
		}

		@Override
		public int hashCode()
		{
			return _name.hashCode();
		}

		public boolean checkRole(String role)
		{
			return _name.equals(role);
		}

	}

	public String getProviderDescription()
	{
		return MESSAGES.format("PRECONFIGUSER_AUTHENTICATION_PROVIDER_DESCRIPTION");
	}

	public String getProviderVersion()
	{
		return "Sybase Common Security Client API version 4.4.2";
	}

}
