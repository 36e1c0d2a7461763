package com.sybase.security.internal;

import com.sybase.security.SecConfiguration;
import com.sybase.security.SecConfiguration2;
import com.sybase.security.SecConfiguration3;
import com.sybase.security.SecException;

import java.util.Map;
import java.util.logging.Logger;

/**
 * Adapter class to convert code that uses older SecConfiguration implementations to use the newer version.
 *
 */
public class SecConfigurationAdapter implements SecConfiguration3 {
	private static final Logger LOG = Logger.getLogger(SecConfigurationAdapter.class.getName());
	private static final Messages MESSAGES = Messages.getInstance(SecConfigurationAdapter.class);
	private final SecConfiguration _configuration;

	public SecConfigurationAdapter(SecConfiguration config) {
		_configuration = config;
	}

	public SecConfiguration getAdaptedConfiguration() {
		return _configuration;
	}

	/**
	 * Retrieves the configuration options set by the system administrator in a properties-like Map format. If the
	 * underlying class implements SecConfiguration2, the selectors are passed into the underlying object's method. If
	 * it does not, the empty-selectors method is called (thus ignoring the supplied selectors).
	 * 
	 * @param selectors
	 *            a non-null Map of Strings (or Serializable Objects if there is a security policy).
	 * @return the security provider configuration options, possibly an empty Map if there are no options in the
	 *         configuration store.
	 * @throws SecException
	 *             if the options cannot be retrieved.
	 * 
	 * @see SecConfiguration#getConfiguration(Map)
	 * @see SecConfiguration2#getConfiguration(Map)
	 */
	public Map<String, String> getConfiguration(Map<String, Object> selectors) throws SecException {
		// SecConfiguration2 implementations receive the selectors; older ones cannot, so selectors
		// are dropped.
		if (_configuration instanceof SecConfiguration2)
			return ((SecConfiguration2) _configuration).getConfiguration(selectors);

		// there will be noise in the logs only if there are selectors.
		if (selectors.size() > 0)
			LOG.warning(MESSAGES.format("CONFIGADAPTER_NO_SELECTORS", new Integer(selectors.size())));
		return _configuration.getConfiguration();
	}

	/**
	 * @see com.sybase.security.SecConfiguration#getConfiguration()
	 */
	public Map<String, String> getConfiguration() throws SecException {
		return _configuration.getConfiguration();
	}

	/**
	 * Stores the configuration by throwing an exception.
	 * 
	 * @throws SecException
	 *             always
	 */
	public void writeNewConfiguration(Map<String, Object> selectors, Map<String, String> configuration)
			throws SecException {
		// The adapted interface has no write operation, so storing through this adapter always
		// fails.
		throw new SecException(MESSAGES.format("CONFIGADAPTER_CANNOT_STORE"));
	}

}
