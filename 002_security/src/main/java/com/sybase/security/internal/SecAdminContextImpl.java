/*
 * Gives administrative access to a security context. It hands out a role-mapper admin taken from
 * the configured role mappers, and it converts the context's stored configuration to and from
 * external schemas. All schema work goes through the first ExternalConfigurationService from
 * ServiceFactory that reports supporting the schema. That service translates between its own
 * format and the internal String map. An optional ConfigurationValidationService supplies
 * problems, which are folded into the translated output.
 */
package com.sybase.security.internal;

import com.sybase.security.SecAdminContext;
import com.sybase.security.SecContext;
import com.sybase.security.SecException;
import com.sybase.security.core.RoleMapperAdmin;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ConfigurationValidationService;
import com.sybase.security.provider.ExternalConfigurationService;
import com.sybase.security.provider.RoleMapAdministrable;
import com.sybase.security.provider.RoleMapper;
import com.sybase.security.service.ServiceFactory;

import java.io.Reader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implementation of SecAdminContext.
 * 
 */
public class SecAdminContextImpl implements SecAdminContext {
	
	private static final long serialVersionUID = 3367044917629812112L;
	/**
	 * Wrapped context; its configuration, store and selectors are read directly by the methods
	 * below.
	 */
	private SecContextImpl _ctx;
    private static final Messages MESSAGES = Messages.getInstance(SecAdminContextImpl.class);


	public SecAdminContextImpl(SecContextImpl ctx) {
		_ctx = ctx;
	}
	
	/**
	 * @see com.sybase.security.SecAdminContext#getSecContext()
	 */
	public SecContext getSecContext() {
		return _ctx;
	}
	
	/**
	 * @see com.sybase.security.SecAdminContext#getRoleMapperAdmin()
	 */
	public RoleMapperAdmin getRoleMapperAdmin() {
		RoleMapper rm = null;
		
		// Scans the role mappers in configuration order and returns the admin of the first one
		// that implements RoleMapAdministrable, so later administrable mappers are not consulted;
		// null comes back when none qualifies or the list is empty or null.
		if (_ctx._config._roleMappers != null && _ctx._config._roleMappers.size() > 0) {
			Iterator<RoleMapper> it = _ctx._config._roleMappers.iterator();
			while (it.hasNext()) {
				rm = it.next();
				if (rm instanceof RoleMapAdministrable) {
					return ((RoleMapAdministrable)rm).getRoleMapperAdmin(this);
				}
			}
		}
		
		return null;
	}
	
	public Reader loadExternalConfiguration(String primarySchema)
			throws SecException {
		
		ServiceFactory svcFactory = ServiceFactory.newInstance();
		List<ExternalConfigurationService> list = svcFactory.getServiceList(ExternalConfigurationService.class);
		for (ExternalConfigurationService service : list) {
			if (service.supportsSchema(primarySchema)) {
				// Copies the context's selectors so the fresh-configuration flag is added only for
				// this read and not to the context's own map.
				Map<String, Object> selectors = new HashMap<String, Object>(_ctx._selectors);
				selectors.put("com.sybase.security.selectors.freshConfiguration", Boolean.TRUE);
				Map<String, String> internalConfig = _ctx._store.getConfiguration(selectors);
				ConfigurationValidationService validator = svcFactory.getService(ConfigurationValidationService.class);
				Map<String, List<ConfigurationProblem>> configProblems;
				// With no validator registered, the translation receives an empty problem map
				// rather than null.
				if (validator == null)
					configProblems = Collections.emptyMap();
				else
					configProblems = validator.validateConfiguration(internalConfig);
				return service.translateFromInternal(primarySchema, internalConfig, configProblems);
			}
		}
		String msg = MESSAGES.format("TRANSLATOR_UNSUPPORTED_SCHEMA", primarySchema);
		throw new SecException(msg);
	}

	public Reader storeExternalConfiguration(String primarySchema,
			Reader reader) throws SecException {
		return internalValidateAndStoreConfiguration(primarySchema, reader, true);
	}
	public Reader validateExternalConfiguration(String primarySchema,
			Reader reader) throws SecException {
		return internalValidateAndStoreConfiguration(primarySchema, reader, false);
	}
	
	/**
	 * Translates the incoming Reader to the internal map with the first supporting service, writes
	 * it only when storeConfig is set, then validates and translates back, so both public callers
	 * return the configuration in the caller's schema with any problems attached; since writing
	 * comes before validation, problems found are reported in the result rather than stopping the
	 * write.
	 */
	private Reader internalValidateAndStoreConfiguration(String primarySchema,
			Reader reader, boolean storeConfig) throws SecException{
		
		ServiceFactory svcFactory = ServiceFactory.newInstance();
		List<ExternalConfigurationService> list = svcFactory.getServiceList(ExternalConfigurationService.class);
		for (ExternalConfigurationService service : list) {
			if (service.supportsSchema(primarySchema)) {
				Map<String, String> internalConfig = service.translateToInternal(primarySchema, reader);
				if (storeConfig)
					_ctx._store.writeNewConfiguration(_ctx._selectors, internalConfig);
				ConfigurationValidationService validator = svcFactory.getService(ConfigurationValidationService.class);
				Map<String, List<ConfigurationProblem>> configProblems;
				if (validator == null)
					configProblems = Collections.emptyMap();
				else
					configProblems = validator.validateConfiguration(internalConfig);
				return service.translateFromInternal(primarySchema, internalConfig, configProblems);
			}
		}
		// Reached when no registered service supports the schema, including when none are
		// registered at all.
		String msg = MESSAGES.format("TRANSLATOR_UNSUPPORTED_SCHEMA", primarySchema);
		throw new SecException(msg);
	}
}
