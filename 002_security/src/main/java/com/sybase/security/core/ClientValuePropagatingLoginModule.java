package com.sybase.security.core;

import com.sybase.security.SecException;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AbstractLoginModule;
import com.sybase.security.provider.BasicSecNamePrincipal;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.NamedCredentialProvider;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.SecConfigurationValidatingProvider;
import com.sybase.security.provider.SecLoginExceptionWarningImpl;

import java.io.Serializable;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

/**
 * A LoginModule that takes the client HTTP values stored in the shared state and converts
 * the configured ones into NamedCredentials, or Username Principals, or Role Principals.
 * The configuration can specify:
 * <ul>
 * <li>A comma separated list of client values to be added as NamedCredentials.</li>
 * <li>A comma separated list of client values to be added as Name Principals.</li>
 * <li>A comma separated list of client values to be added as Role Principals.</li>
 * </ul>
 * Configured values that are not present are logged and skipped. The login fails
 * when no client HTTP values are available.
 */
public class ClientValuePropagatingLoginModule extends AbstractLoginModule
		implements SecConfigurationValidatingProvider, NamedCredentialProvider
		{
	/**
	 * Localized messages
	 */
	private static final Messages MESSAGES = Messages.getInstance(ClientValuePropagatingLoginModule.class);

	/**
	 * Logger
	 */
	private static final Logger LOG = Logger.getLogger(ClientValuePropagatingLoginModule.class.getName());

	/** 
	 * Comma separated set of A:B where A is the HTTP header to map, B is the 
	 * NamedCredential Name.
	 */
	public static final String PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING = "ClientHttpValuesAsNamedCredentials";
	/**
	 * Comma separated set of A where A is the HTTP header to map, as a Name Principal
	 */
	public static final String PROP_HTTP_VALUES_AS_NAME_PRINCIPALS = "ClientHttpValuesAsNamePrincipals";

	/**
	 * Comma separated set of A where A is the HTTP header to map, as a Role Principal
	 */
	public static final String PROP_HTTP_VALUES_AS_ROLE_PRINCIPALS = "ClientHttpValuesAsRolePrincipals";

	private String _clientValuesAsNamedCredentials;
	private String _clientValuesAsNamePrincipals;
	private String _clientValuesAsRolePrincipals;

	private Map<String, String> _namedCredentialMap;

	/**
	 * Only the credential names (right side of each A:B pair) are returned; malformed pairs are
	 * skipped here, while validateConfiguration reports them. For "h1:c1, h2 : c2,bad" the result
	 * is {c1, c2}.
	 */
	public Set<String> getCredentialNames(Map<String, String> configuration)
	{
		Set<String> retval = new HashSet<String>();

		String clientValuesAsNamedCredentials = 
			OptionMapHelper.getStringOption(configuration,PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING,null);
		if (null != clientValuesAsNamedCredentials)
		{
			String[] mappings = clientValuesAsNamedCredentials.split(",");
			for (String mapping : mappings)
			{
				String[] keyValue = mapping.split(":");
				if(keyValue.length == 2)
				{
					retval.add(keyValue[1].trim());
				}
			}
		}
		return retval;
	}
	
	/**
	 * Validate the ClientValuePropagatingLoginModule configuration - must find a valid
	 * combination of configuration values for those configurations to be set. Returns a List of
	 * the problems to report
	 */
	public List<ConfigurationProblem> validateConfiguration(Map<String, String> configuration) throws SecException
	{
		List <ConfigurationProblem> problemSet = new ArrayList<ConfigurationProblem>();

		String clientValuesAsNamedCredentials = 
			OptionMapHelper.getStringOption(configuration,PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING,null);
		
		// validate mapping string
		if (null != clientValuesAsNamedCredentials)
		{
			// Keys map header names to credential names; containsValue is used to reject two
			// headers mapped to the same credential name.
			Map<String,String> map = new HashMap<String,String>();
			String[] mappings = clientValuesAsNamedCredentials.split(",");
			for (String mapping : mappings)
			{
				String[] keyValue = mapping.split(":");
				// A pair with no colon or with more than one colon, e.g. "a:b:c", is an error.
				if(keyValue.length != 2)
				{
					String problemSource = PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING;
					ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, problemSource,
							MESSAGES.format("INVALID_MAPPING",mapping));
					problemSet.add(cfgProblem);
				} else {
					// trim whitespace on left and right of name and value
					for (int j = 0; j < keyValue.length; j++)
						keyValue[j] = keyValue[j].trim();
					
					// Only duplicate credential names are reported here; a repeated header name
					// simply overwrites, whereas getNamedCredentialMap rejects it.
					if(map.containsValue(keyValue[1]))
					{
						String problemSource = PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING;
						ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, problemSource,
								MESSAGES.format("DUPLICATE_CREDENTIAL_NAME",mapping));
						problemSet.add(cfgProblem);
					} else {
						map.put(keyValue[0],keyValue[1]);
					}
				}
			}
		}

		String clientValuesAsNamePrincipals = 
			OptionMapHelper.getStringOption(configuration,PROP_HTTP_VALUES_AS_NAME_PRINCIPALS,null);
		
		String clientValuesAsRolePrincipals = 
			OptionMapHelper.getStringOption(configuration,PROP_HTTP_VALUES_AS_ROLE_PRINCIPALS,null);
		
		// At least one of these must be set

		if(clientValuesAsNamePrincipals == null
				&&
			clientValuesAsNamedCredentials == null
				&&
			clientValuesAsRolePrincipals == null)
		{
			ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, null,
					MESSAGES.format("MISSING_CONFIG_PROPS"));
			problemSet.add(cfgProblem);
		}
		
		return problemSet;
	}


	/* (non-Javadoc)
	 * @see com.sybase.security.provider.AbstractLoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callback, Map sharedState,
			Map options)
	{
		super.initialize(subject, callback, sharedState, options);
		_clientValuesAsNamedCredentials =
			OptionMapHelper.getStringOption(options, PROP_HTTP_VALUES_TO_NAMED_CREDENTIAL_MAPPING, null);
		
		_clientValuesAsNamePrincipals =
			OptionMapHelper.getStringOption(options, PROP_HTTP_VALUES_AS_NAME_PRINCIPALS, null);
		
		_clientValuesAsRolePrincipals =
			OptionMapHelper.getStringOption(options, PROP_HTTP_VALUES_AS_ROLE_PRINCIPALS, null);
	}

	/* (non-Javadoc)
	 * @see com.sybase.security.provider.AbstractLoginModule#commit()
	 */
	@Override
	public boolean commit() throws LoginException
	{
		_subject.getPrivateCredentials().addAll(_addedPrivateCredentialSet);
		_subject.getPublicCredentials().addAll(_addedPublicCredentialSet);
		_subject.getPrincipals().addAll(_addedPrincipalSet);
		// Principals and credentials collected in login are added here even though login always
		// returns false.
		clearSharedCredentials();
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.sybase.security.provider.AbstractLoginModule#login()
	 */
	@SuppressWarnings("unchecked")
	public boolean login() throws LoginException
	{
		Map<String,String> namedCredentialMap;
		try {
			// A malformed mapping surfaces at login as a warning-type login exception rather than
			// failing initialize.
			namedCredentialMap = getNamedCredentialMap();
		} catch (SecException e) {
			throw new SecLoginExceptionWarningImpl(e);
		}

		Map<String,String> clientHttpValues = (Map <String,String>)_sharedState.get("CSI.http.propertiescookies");
		// A missing or empty value map fails the login; configured names that are merely absent
		// are logged and skipped.
		if(clientHttpValues != null && !clientHttpValues.isEmpty()) {
			

			for(String clientHttpKey:namedCredentialMap.keySet()) {
				String value = clientHttpValues.get(clientHttpKey);
				// Empty values are skipped for named credentials, but principal values below are
				// only checked for null, so an empty string still becomes a principal.
				if(value == null || value.length() == 0) {
					LOG.info(MESSAGES.format("CONFIGURED_CLIENT_VALUE_NOT_FOUND",clientHttpKey));
					continue;
				}
				String credentialName = namedCredentialMap.get(clientHttpKey);
				NamedCredentialImpl namedCredential = new NamedCredentialImpl(credentialName, value);
				_addedPublicCredentialSet.add(namedCredential);
			}

			String[] clientValNames;
			clientValNames = _clientValuesAsNamePrincipals == null 
							? new String []{}
							: _clientValuesAsNamePrincipals.split(",");
			for(String clientValue:clientValNames) {
				// Names are trimmed before lookup, so "a, b" looks up "a" and "b".
				String principalValue = clientHttpValues.get(clientValue.trim());
				if(principalValue != null) {
					_addedPrincipalSet.add(new CVPLMUserPrincipal(principalValue.trim()));
				} else {
					LOG.info(MESSAGES.format("CONFIGURED_CLIENT_VALUE_NOT_FOUND",clientValue));
				}
			}
			clientValNames = _clientValuesAsRolePrincipals == null 
								? new String []{}
								: _clientValuesAsRolePrincipals.split(",");
			for(String clientValue:clientValNames) {
				String principalValue = clientHttpValues.get(clientValue.trim());
				if(principalValue != null) {
					_addedPrincipalSet.add(new CVPLMRolePrincipal(principalValue.trim()));
				} else {
					LOG.info(MESSAGES.format("CONFIGURED_CLIENT_VALUE_NOT_FOUND",clientValue));
				}
			}
		} else {
			throw new SecLoginExceptionWarningImpl(MESSAGES.format("NO_CLIENT_HTTP_VALUES"));
		}
		// this module can never make a login
		return false;
	}


	
	/**
	 * The parsed map is cached after the first successful parse; if parsing throws, nothing is
	 * cached and the next call parses again.
	 */
	private Map <String,String> getNamedCredentialMap() throws SecException {
		if (_namedCredentialMap != null)
		{
			return _namedCredentialMap;
		}
		Map <String,String> namedCredentialMap = new HashMap <String,String> ();

		if (_clientValuesAsNamedCredentials == null)
		{
			return _namedCredentialMap = namedCredentialMap;
		}
		
		String[] mappings = _clientValuesAsNamedCredentials.split(",");
		for (String mapping : mappings)
		{
			String[] keyValue = mapping.split(":");
			if(keyValue.length != 2)
			{
				throw new SecException(MESSAGES.format("MAPPING_FORMAT_INCORRECT",mapping));
			}
			String key = keyValue[0].trim();
			String value = keyValue[1].trim();
			// Both duplicate header names and duplicate credential names throw, keeping the
			// mapping one-to-one.
			if(namedCredentialMap.containsKey(key))
			{
				throw new SecException(MESSAGES.format("DUPLICATE_VALUE_CREDENTIAL_MAP",key));
			}
			if(namedCredentialMap.containsValue(value))
			{
				throw new SecException(MESSAGES.format("DUPLICATE_VALUE_CREDENTIAL_MAP",value));
			}	
			namedCredentialMap.put(key, value);
		}
		
		return _namedCredentialMap = namedCredentialMap;
	}

	
		public static class CVPLMUserPrincipal extends BasicSecNamePrincipal {

			public CVPLMUserPrincipal(String name) {
				super(name);
			}
			
		}
		
		public static class CVPLMRolePrincipal implements Principal, Serializable, RoleCheck {

			private final String _name;

			public CVPLMRolePrincipal(String name) {
				_name = name;
			}

			public String getName() {
				return _name;
			}

			@Override
			public boolean equals(Object o) {
				if (!(o instanceof CVPLMRolePrincipal))
					return false;

				CVPLMRolePrincipal prin = (CVPLMRolePrincipal) o;

				// Equality and hash use only the name, so two role principals with the same name
				// collapse to one entry in the Subject's principal set.
				return prin._name.equals(_name);
			}

			@Override
			public int hashCode() {
				return _name.hashCode();
			}

			/**
			 * Role checks are exact, case-sensitive string matches.
			 */
			public boolean checkRole(String role) {
				return _name.equals(role);
			}
		}
}
