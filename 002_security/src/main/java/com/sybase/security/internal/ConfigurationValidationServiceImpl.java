/*
 * Parses a flat configuration map and gathers every provider entry of every kind into one list.
 * Each entry whose class implements SecConfigurationValidatingProvider is then asked to check its
 * own options. Problems come back keyed by the entry's ID; an entry with no problems gets no key,
 * so an empty map means nothing was reported.
 */
package com.sybase.security.internal;

import com.sybase.security.SecException;
import com.sybase.security.provider.ConfigurationParser;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.ConfigurationValidationService;
import com.sybase.security.provider.SecConfigurationValidatingProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's configuration validation service: asks every configured provider that is a
 * SecConfigurationValidatingProvider to check its own options.
 */
public class ConfigurationValidationServiceImpl implements ConfigurationValidationService {

	public Map<String, List<ConfigurationProblem>> validateConfiguration(Map<String, String> configuration)
			throws SecException {
		ConfigurationParser.ConfigurationProperties props = new ConfigurationParser().parseConfiguration(configuration);
		List<ConfigurationParser.ProviderConfiguration> providers = new ArrayList<ConfigurationParser.ProviderConfiguration>();
		providers.addAll(props._loginModuleEntries);
		providers.addAll(props._authorizers);
		providers.addAll(props._attributers);
		providers.addAll(props._roleMappers);
		providers.addAll(props._dataServiceProviders);
		providers.addAll(props._profilers);
		// Each audit configuration contributes three providers: destination, filter and formatter.
		for (ConfigurationParser.AuditProviderConfiguration audit : props._auditConfigurations) {
			providers.add(audit._destination);
			providers.add(audit._filter);
			providers.add(audit._formatter);
		}

		Map<String, List<ConfigurationProblem>> problems = new HashMap<String, List<ConfigurationProblem>>();
		for (ConfigurationParser.ProviderConfiguration config : providers) {
			Class<?> clz = ReflectionTools.safeForName(config.getProviderClass(), Object.class);
			// Classes that do not validate are skipped before instantiation, so only validating
			// providers are ever created.
			if (!SecConfigurationValidatingProvider.class.isAssignableFrom(clz))
				continue;
			SecConfigurationValidatingProvider provider = ReflectionTools.safeInstantiate(
					config.getProviderClass(), SecConfigurationValidatingProvider.class);
			List<ConfigurationProblem> list = provider.validateConfiguration(config.getProviderOptions());
			if (list == null || list.isEmpty())
				continue;
			// When an ID already has problems, the new ones are appended. The first list was
			// copied, so appending never changes a list a provider returned.
			List<ConfigurationProblem> known = problems.get(config.getID());
			if (known == null)
				problems.put(config.getID(), new ArrayList<ConfigurationProblem>(list));
			else
				known.addAll(list);
		}
		return problems;
	}
}
