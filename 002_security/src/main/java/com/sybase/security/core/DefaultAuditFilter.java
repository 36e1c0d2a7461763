package com.sybase.security.core;

import com.sybase.security.Decision;
import com.sybase.security.SecException;
import com.sybase.security.internal.FilterStringImpl;
import com.sybase.security.internal.Messages;
import com.sybase.security.provider.AuditFilter;
import com.sybase.security.provider.ConfigurationProblem;
import com.sybase.security.provider.OptionMapHelper;
import com.sybase.security.provider.SecConfigurationValidatingProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * A default implementation of the {@link AuditFilter} that 
 * filters audit events using a {@link FilterStringImpl}.
 * <p>
 * An <code>AuditFilter</code> is initialized using a filter String.
 * Audit events are qualified against the filter by the
 * {@link #isAuditEnabled(String, String, Decision)} method.
 * <p>
 * The implementation is configured by the following options:
 * <ul>  
 * <li><code>caseSensitiveFiltering</code> 
 * - when set to 'true' the matching of Strings uses a case sensitive match;
 * It is false by default
 * <li><code>filter</code> 
 * - the filter String to use, when not set the following is used:
 * <ul>
 * <li>(ResourceClass=core.subject,Action=authorization.role)(ResourceClass=core.subject,Action=authorization.resource)(ResourceClass=core.subject,Action=authentication)(ResourceClass=core.subject,Action=logout)(ResourceClass=core.profile)(ResourceClass=provider.*)(ResourceClass=client.*)
 * </ul>
 * </ul>
 * When the filter matches, {@link #isAuditEnabled(String, String, Decision)}
 * returns true.
 *
 */
public class DefaultAuditFilter implements AuditFilter,
		SecConfigurationValidatingProvider
{
	/**
	 * Logger.
	 */
	private static final Logger LOG = Logger.getLogger(DefaultAuditFilter.class
			.getName());

	/**
	 * Localized messages.
	 */
	private static final Messages MESSAGES = Messages.getInstance(DefaultAuditFilter.class);

	/**
	 * configuration option name for case sensitive filtering
	 */
	public static final String OPTION_CASE_SENSITIVE_FILTERING = "caseSensitiveFiltering";

	/**
	 * configuration option name for defining the default audit filter.
	 */
	public static final String OPTION_FILTER = "filter";

	/**
	 * Used when no filter option is set; each parenthesised group is one match clause, and
	 * provider.* and client.* match any resource class with those prefixes.
	 */
	public static final String OPTION_FILTER_DEFAULT = "(ResourceClass=core.subject,Action=authorization.role)"
			+ "(ResourceClass=core.subject,Action=authorization.resource)"
			+ "(ResourceClass=core.subject,Action=authentication)"
			+ "(ResourceClass=core.subject,Action=logout)"
			+ "(ResourceClass=core.profile)" + "(ResourceClass=provider.*)"
			+ "(ResourceClass=client.*)";

	/**
	 * the default instance being used for filtering
	 */
	private FilterStringImpl _filter;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.AuditFilter#isFilteringCaseSensitive()
	 */
	public boolean isFilteringCaseSensitive()
	{
		return _filter.isCaseSensitive();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.AuditFilter#init(java.util.Map)
	 */
	public void init(Map<String, ?> configuration) throws SecException
	{
		boolean caseSensitiveFiltering = OptionMapHelper.getBooleanOption(
				configuration, OPTION_CASE_SENSITIVE_FILTERING, false);
		String filterString = OptionMapHelper.getStringOption(configuration,
				OPTION_FILTER, OPTION_FILTER_DEFAULT);
		// The limit of 1000 is passed to the filter as given; validateConfiguration uses the same
		// value so a configuration that validates also initialises.
		_filter = new FilterStringImpl(
				filterString,
				caseSensitiveFiltering,
				1000);
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sybase.security.provider.AuditFilter#isAuditEnabled(java.lang.String,
	 *      java.lang.String, com.sybase.security.Decision)
	 */
	public boolean isAuditEnabled(String resourceClass, String action,
			Decision decision) throws SecException
	{
		// init must have run first; _filter is null until then.
		return _filter.matches(resourceClass, action, decision);
	}

	/* (non-Javadoc)
	 * @see com.sybase.security.provider.SecConfigurationValidatingProvider#validateConfiguration(java.util.Map)
	 */
	public List<ConfigurationProblem> validateConfiguration(
			Map<String, String> configuration) throws SecException
	{
		List<ConfigurationProblem> problemSet = new ArrayList<ConfigurationProblem>();

		boolean caseSensitiveFiltering;
		try {
			// A bad boolean value stops validation early, so the filter string is not checked in
			// that case.
			caseSensitiveFiltering = OptionMapHelper.getBooleanOption(
					configuration, OPTION_CASE_SENSITIVE_FILTERING, false);
		} catch (Throwable t) {
			String msg = MESSAGES.format("AUDIT_ERROR_VALIDATING_CONFIG", new String [] {OPTION_CASE_SENSITIVE_FILTERING, t.getLocalizedMessage()});
			LOG.warning(msg);
			ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, OPTION_CASE_SENSITIVE_FILTERING,
					msg);
			problemSet.add(cfgProblem);
			return problemSet;
		}

		String filterString = OptionMapHelper.getStringOption(configuration,
				OPTION_FILTER, OPTION_FILTER_DEFAULT);
		
		try
		{
			// The filter is built only to see whether it parses; the instance is discarded.
			new FilterStringImpl(
					filterString,
					caseSensitiveFiltering,
					1000);
		} catch (FilterStringImpl.FilterException e) {
			String msg = MESSAGES.format("AUDIT_ERROR_VALIDATING_CONFIG", new String [] {OPTION_FILTER, e.getLocalizedMessage()});
			LOG.warning(msg);
			ConfigurationProblem cfgProblem = new ConfigurationProblem(ConfigurationProblem.Severity.ERROR, OPTION_FILTER,
					msg);
			problemSet.add(cfgProblem);
		}
		
		return problemSet;
	}	
}
