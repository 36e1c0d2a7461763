package com.sybase.security.core;

import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.BasicSecNamePrincipal;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.ProviderInfo;

import java.io.IOException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * A Pluggable Authentication Module for SYSSEC authentication that always
 * authenticates users.
 * <p>
 * Note that this module is intended only for development purposes. It
 * <b>should not be used in production environments</b>.
 * 
 */
public class NoSecLoginModule extends AbstractLoginModule implements
		ProviderInfo
{

	/** Java Logger for this class */
	private static final Logger LOG = Logger.getLogger(NoSecLoginModule.class
			.getName());

	private static final Messages MESSAGES = Messages
			.getInstance(NoSecLoginModule.class);

	/** Option used to identify what the nosec mode identity is. */
	public static final String IDENTITY_OPTION = "identity";

	/** Name of the default identity username. */
	public static final String DEFAULT_IDENTITY_OPTION = "nosec_identity";

	/**
	 * Option used to specify whether the authenticated username should be
	 * stored for authorization purposes
	 */
	public static final String USE_USERNAME_AS_IDENTITY = "useUsernameAsIdentity";

	/** Default to allow use of username as the identity */
	public static final boolean DEFAULT_USE_USERNAME_AS_IDENTITY = true;

	/** Default identity if username is unavailable */
	private String _identity;

	/** Whether use username for authorisation instead of the identity */
	private boolean _useUsername;

	/** Name of principal to add to subject */
	private String _principalName;

	/** {@inheritDoc} */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler,
			Map<String, ?> sharedState, Map<String, ?> options)
	{
		// The base class must be initialized first, because login later relies on its callback
		// handler and shared state.
		super.initialize(subject, callbackHandler, sharedState, options);

		// Retrieve the identity
		_identity = OptionMapHelper.getStringOption(options, IDENTITY_OPTION,
				DEFAULT_IDENTITY_OPTION);

		// Defaults to true, so the supplied username is preferred over the configured identity
		// unless the option turns this off.
		_useUsername = OptionMapHelper.getBooleanOption(options,
				USE_USERNAME_AS_IDENTITY, DEFAULT_USE_USERNAME_AS_IDENTITY);

	}

	/** {@inheritDoc} */
	@Override
	public boolean login() throws LoginException
	{
		try
		{
			if (_useUsername)
			{
				// This may still leave the name null when no username is supplied, and the next
				// check covers that case.
				_principalName = getUsername();
			}

			// no username provided so use identity setting.
			if (_principalName == null)
			{
				// The identity always has a value, at least the default one, so the principal name
				// is never null after this point.
				_principalName = _identity;
			}

			// ensure credentials are stored for other login modules to access.
			storeSharedCredentials();
		}
		catch (UnsupportedCallbackException e)
		{
			// The message names the callback class that was refused, which shows which prompt the
			// handler could not answer.
			String msg = MESSAGES.format("UNSUPPORTED_CALLBACK", e
					.getCallback().getClass().getName());

			throw new LoginException(msg);
		}
		catch (IOException e)
		{
			LOG.log(Level.FINE, e.getMessage(), e);
			throw new LoginException(e.getMessage());
		}
		finally
		{
			// Runs on both success and failure, so the locally held username and password are
			// cleared in every case.
			cleanupLocalCredentials();
		}

		// Login never fails unless a callback or IO error occurs; no password check is made.
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean commit()
	{
		if (_principalName != null)
		{
			// _principalName stays null only when login did not get past the credential callbacks.
			_subject.getPrincipals().add(new Principal(_principalName));
		}

		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean abort()
	{
		// A principal that commit added is taken off the subject again.
		if (_principalName != null)
		{
			_subject.getPrincipals().remove(new Principal(_principalName));
		}
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public boolean logout()
	{
		// The principal added by commit is not removed here.
		return true;
	}

	/** {@inheritDoc} */
	public String getProviderDescription()
	{
		return MESSAGES.format("NOSEC_AUTHENTICATION_PROVIDER_DESCRIPTION");
	}

	/** {@inheritDoc} */
	public String getProviderVersion()
	{
		return "Sybase Common Security Client API version 4.4.2";
	}

	/** Simple principal for simple authentication */
	public static class Principal extends BasicSecNamePrincipal
	{

		/**
		 * Construct the Principal with information about the authenticated
		 * user.
		 * 
		 * @param name
		 *            Name of the principal.
		 */
		public Principal(final String name)
		{
			super(name);
		}
	}
}
